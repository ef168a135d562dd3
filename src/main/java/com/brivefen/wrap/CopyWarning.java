package com.brivefen.wrap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tells the user that the policy blocked a copy to the clipboard; closes on OK.
 */
public class CopyWarning extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(warningView(this, Utility.getString("copy_blocked")));
    }

    /**
     * The message with an OK button that finishes the activity.
     */
    static View warningView(final Activity activity, String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(20, 20, 20, 20);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        layout.addView(messageView);

        Button ok = new Button(activity);
        ok.setText(Utility.getString("ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        layout.addView(ok);
        return layout;
    }
}
