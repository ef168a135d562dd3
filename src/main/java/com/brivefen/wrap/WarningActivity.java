package com.brivefen.wrap;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells the user that the policy blocked sharing a document or link with another app; closes on
 * OK.
 */
public class WarningActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CopyWarning.warningView(this, Utility.getString("doc_share_blocked")));
    }
}
