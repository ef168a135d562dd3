/*
 * Applies the activity-level launch checks to a ContextWrapper whose base is the application
 * context from Auth. startActivity runs the signed-extra, block, open-URL and sharing checks in
 * that order and starts surviving intents through ori_startActivity. startIntentSender looks up
 * the sender's hashCode string in BrivefenPendingIntent's remembered list and shows the warning on
 * a match. The ori_ methods are linked by name through the JStyletWrapMethod annotations, and
 * their own bodies throw UnsupportedOperationException.
 */
package com.brivefen.wrap.hotswap.android;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

/**
 * Context-level counterpart of the activity wrapper. It applies the same signed-extra, block,
 * open-URL and sharing checks to startActivity and startIntentSender.
 */
@JStyletWrapper(wrappedClass="android.content.ContextWrapper")
public class BrivefenContextWrapperv1 extends ContextWrapper {
    private static final String TAG = "BrivefenContextWrapper";

    public BrivefenContextWrapperv1() {
        // The base context is taken from Auth.getApplicationContext at construction time.
        super(Auth.getApplicationContext());
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivity", wrappedMethod = "startActivity")
    public void startActivity(Intent intent) {
        CCAPI.v(TAG, "startActivity( intent )");

        // A verified brivefen_doc_share extra bypasses every later filter. Without the extra,
        // pkcs7Verify is never called.
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(
                        intent.getStringExtra("brivefen_doc_share"),
                        KeyManager.getCert()).equals(
                        "brivefen_doc_share_value")) {
            ori_startActivity(intent);
        } else if (Utility.isIntentNeedBlocked(intent)) {
            // Here the warning is started through ori_startActivity, so it does not pass through
            // the checks again; startIntentSender below uses startActivity instead.
            ori_startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else if (!Utility.isSendToMySelf(intent)
                && Utility.isOpenURLFilter(intent)) {
            // Only intents not addressed to this app are URL-filtered. The chooser gets the name
            // "startActivityForResult" with a one-element argument array, and nothing starts here.
            OpenUrlHelper.showOpenUrlList(this, intent,
                    "startActivityForResult", new Object[] { intent });
        } else if (!Utility.isSendToMySelf(intent)
                && Policy.SharingDocAllowed()
                && !Utility.otherExclusionFromDocShare(intent)) {
            Intent newIntent = Utility.handleIntent(intent, true);
            // "allow" starts the rewritten intent, "workspace" hands it to the share list, and any
            // other value, null included, only logs.
            if ("allow".equals(Policy.getDocSharing())) {
                ori_startActivity(newIntent);
            } else if ("workspace".equals(Policy.getDocSharing())) {
                DocShareHelper.showDocShareList(this, newIntent,
                        "startActivityForResult", new Object[] { newIntent });
            } else {
                CCAPI.e(TAG, "policy item is wrong");
            }
        } else {
            ori_startActivity(intent);
        }

    }

    private void ori_startActivity(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        CCAPI.v(TAG, "startIntentSender( ... )");

        boolean isIntentBlocked = BrivefenPendingIntent.isIntentBlocked(String
                .valueOf(intent.hashCode()));

        if (isIntentBlocked) {
            // This calls the wrapped startActivity, so the warning intent itself goes through the
            // checks above before it starts.
            startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else {
            ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
        }
    }

    private void ori_startIntentSender(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        throw new UnsupportedOperationException();
    }

}
