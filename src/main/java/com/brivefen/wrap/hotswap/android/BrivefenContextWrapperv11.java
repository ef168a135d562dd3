/*
 * Wraps ContextWrapper launches on the application context so that startActivity, startActivities
 * and startIntentSender follow the same policy checks as the activity wrapper. Single intents go
 * through a fixed order: a verified signed extra, the block check, the open-URL filter for intents
 * not sent to this app, then document sharing, which rewrites the intent with
 * Utility.handleIntent. Allowed intents start through ori_startActivity, and so do the warnings
 * for intents blocked in startActivity and startActivities. Because ori_startActivity forwards to
 * the superclass, those launches skip the checks. Senders are checked only against
 * BrivefenPendingIntent's remembered hashCode list.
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

@JStyletWrapper(wrappedClass="android.content.ContextWrapper")
public class BrivefenContextWrapperv11 extends ContextWrapper {
    private static final String TAG = "BrivefenContextWrapper";

    public BrivefenContextWrapperv11() {
        // The base context comes from Auth.getApplicationContext when the wrapper is constructed.
        super(Auth.getApplicationContext());
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivity", wrappedMethod = "startActivity")
    public void startActivity(Intent intent) {
        CCAPI.v(TAG, "startActivity( intent )");
        // A verified brivefen_doc_share extra lets the intent through before any filter runs. The
        // block check comes before the open-URL check.
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(
                        intent.getStringExtra("brivefen_doc_share"),
                        KeyManager.getCert()).equals(
                        "brivefen_doc_share_value")) {
            ori_startActivity(intent);
        } else if (Utility.isIntentNeedBlocked(intent)) {
            // The blocked intent is dropped and the warning starts through ori_startActivity, so
            // the warning itself is not checked.
            ori_startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else if (!Utility.isSendToMySelf(intent)
                && Utility.isOpenURLFilter(intent)) {
            // Nothing starts here. The chooser gets the method name and a one-element argument
            // array.
            OpenUrlHelper.showOpenUrlList(this, intent
                    , "startActivity", new Object[]{intent});
        } else if (!Utility.isSendToMySelf(intent)
                && Policy.SharingDocAllowed()
                && !Utility.otherExclusionFromDocShare(intent)) {
            Intent newIntent = Utility.handleIntent(intent, true);
            // Example: "allow" starts newIntent at once, "workspace" passes it to the share list
            // under the name "startActivityForResult", and any other value, null included, logs
            // and starts nothing.
            if ("allow".equals(Policy.getDocSharing())) {
                ori_startActivity(newIntent);
            } else if ("workspace".equals(Policy.getDocSharing())) {
                DocShareHelper.showDocShareList(this, newIntent, "startActivityForResult",
                        new Object[]{newIntent});
            } else {
                CCAPI.e(TAG, "policy item is wrong");
            }
        } else {
            ori_startActivity(intent);
        }
    }

    private void ori_startActivity(Intent intent) {
        // Calls the superclass directly so the checks above are not applied a second time.
        super.startActivity(intent);
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
    public void startActivities(Intent[] intents) {
        CCAPI.v(TAG, String.format("startActivities( intents.size =  %d )",
                intents == null ? 0 : intents.length));
        // The array form of the block check decides for the whole batch. On true, none of the
        // intents start and one warning is shown instead.
        if (Utility.isIntentNeedBlocked(intents)) {
            ori_startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else if (!Policy.SharingDocAllowed() && !Policy.isOpenURLFilter()) {
            ori_startActivities(intents);
        } else {
            // An intent that matches neither the URL filter nor the sharing conditions starts
            // unchanged, as in startActivity.
            for (int i = 0; i < intents.length; i++) {
                // From here each intent is launched separately through ori_startActivity rather
                // than as a batch, and intents addressed to this app skip the filters.
                if (!Utility.isSendToMySelf(intents[i])) {
                    Intent intent = intents[i];
                    if (Utility.isOpenURLFilter(intent)) {
                        OpenUrlHelper.showOpenUrlList(this, intent
                                , "startActivity", new Object[]{intent});
                    } else if (Policy.SharingDocAllowed()
                            && !Utility.otherExclusionFromDocShare(intent)) {
                        intent = Utility.handleIntent(intent, true);
                        if ("allow".equals(Policy.getDocSharing())) {
                            ori_startActivity(intent);
                        } else if ("workspace".equals(Policy.getDocSharing())) {
                            DocShareHelper.showDocShareList(this, intent
                                    , "startActivity",
                                    new Object[]{intent});
                        } else {
                            CCAPI.e(TAG, "policy item is wrong");
                        }
                    } else {
                        ori_startActivity(intent);
                    }
                } else {
                    ori_startActivity(intents[i]);
                }
            }
        }
    }

    private void ori_startActivities(Intent[] intents) {
        super.startActivities(intents);
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        CCAPI.v(TAG, "startIntentSender( ... )");

        // The id format must match what BrivefenPendingIntent stores: String.valueOf of the sender's
        // hashCode.
        boolean isIntentBlocked = BrivefenPendingIntent.isIntentBlocked(String
                .valueOf(intent.hashCode()));

        if (isIntentBlocked) {
            // This goes through the wrapped startActivity, so the warning intent is itself run
            // through the checks. On the other branch, a SendIntentException from the superclass
            // reaches the caller.
            startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else {
            ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
        }

    }

    private void ori_startIntentSender(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

}
