package com.brivefen.wrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows why the app cannot go on (the "title" and "message" extras) and ends the app when the
 * user confirms. Back does nothing, so the message cannot be skipped. Ending the process matters:
 * Auth.deny has set safeIntent for the rest of the process.
 */
public class Announce extends Activity {

    public static void askUserToInstallADA(Activity ctx) {
        Intent intent = new Intent(ctx, Announce.class);
        intent.putExtra("title", Utility.getString("assertion_Join_title"));
        intent.putExtra("message", Utility.getString("join_install_ada"));
        ctx.startActivity(intent);
        ctx.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(20, 20, 20, 20);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        layout.addView(titleView);

        TextView messageView = new TextView(this);
        messageView.setText(getIntent().getStringExtra("message"));
        layout.addView(messageView);

        Button ok = new Button(this);
        ok.setText(Utility.getString("ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
                Process.killProcess(Process.myPid());
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
    }
}
