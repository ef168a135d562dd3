/*
 * Intercepts an activity's launch calls and decides, from the current policy, what happens to each
 * intent. It may start unchanged, be replaced by a warning screen, be handed to the open-URL or
 * document-share chooser, or be rewritten by Utility.handleIntent before starting. Each wrapped
 * public method runs its checks and then calls a private ori_ method, named in its
 * JStyletWrapMethod annotation, which forwards to the Activity superclass. IntentSender launches
 * are checked differently: BrivefenPendingIntent keeps a short list of hashCode strings for
 * senders it chose to remember, and a match shows the warning instead.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass="android.app.Activity")
public class BrivefenActivityv11 extends Activity {

    /**
     * Log tag passed to every CCAPI call in this class.
     */
    private static final String TAG = "BrivefenActivity";
    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityForResult", wrappedMethod = "startActivityForResult")
    public void startActivityForResult(Intent intent, int requestCode) {
        CCAPI.v(TAG, String.format("startActivityForResult( intent, requestCode = %d )", requestCode));

        // With no policy loaded and isACRJoin false, the intent starts with no checks at all. Any
        // other combination runs the chain below.
        if (Policy.getPolicy() == null && ACRTypeChecker.isACRJoin() == false) {
            ori_startActivityForResult(intent, requestCode);
        } else {
            // An intent whose brivefen_doc_share extra verifies against KeyManager's certificate to
            // the expected value goes through unchanged. This test runs first, so such intents
            // skip every later filter. A missing extra stops the test before pkcs7Verify is
            // called.
            if (intent.getStringExtra("brivefen_doc_share") != null
                    && NativeUtility.pkcs7Verify(
                            intent.getStringExtra("brivefen_doc_share"),
                            KeyManager.getCert()).equals(
                            "brivefen_doc_share_value")) {
                ori_startActivityForResult(intent, requestCode);
            } else if (Utility.isIntentNeedBlocked(intent)) {
                // A blocked intent is dropped and the warning intent is started through this
                // activity's startActivity instead, so requestCode is not used.
                startActivity(DocShareHelper
                        .getIntentForWarning(this));
            } else if (!Utility.isSendToMySelf(intent)
                    && Utility.isOpenURLFilter(intent)) {
                // Only intents not addressed to this app reach the URL filter. The chooser
                // receives the method name and the original arguments, and nothing starts here
                // directly.
                OpenUrlHelper.showOpenUrlList(this, intent,
                        "startActivityForResult", new Object[] { intent,
                                requestCode });
            } else if (!Utility.isSendToMySelf(intent)
                    && Policy.SharingDocAllowed()
                    && !Utility.otherExclusionFromDocShare(intent)) {
                // handleIntent runs before docSharing is read, so even the error branch has
                // already built newIntent. Example: "allow" starts newIntent directly, "workspace"
                // passes it to the share list, and any other value, null included, only logs and
                // starts nothing.
                Intent newIntent = Utility.handleIntent(intent, true);
                if ("allow".equals(Policy.getDocSharing())) {
                    ori_startActivityForResult(newIntent, requestCode);
                } else if ("workspace".equals(Policy.getDocSharing())) {
                    DocShareHelper.showDocShareList(this, newIntent,
                            "startActivityForResult", new Object[] { newIntent,
                                    requestCode });
                } else {
                    CCAPI.e(TAG, "policy item is wrong");
                }
            } else {
                // Intents sent to this app itself, excluded from sharing, or arriving while
                // sharing is not allowed start unchanged.
                ori_startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Named as originalMethod in the annotation above: the framework's own launch.
     */
    private void ori_startActivityForResult(Intent intent, int requestCode) {
        // Calling super here skips the override above, so the checks do not run a second time.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityIfNeeded", wrappedMethod = "startActivityIfNeeded")
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        CCAPI.v(TAG, String.format("startActivityIfNeeded( intent, requestCode = %d )", requestCode));
        // Starts true. Branches that show a chooser or hit an unknown policy value set it false,
        // while the blocked branch leaves it true after starting the warning.
        boolean resultValid = true;

        // Unlike startActivityForResult, there is no null-policy shortcut, so every call runs this
        // chain in the same order.
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(
                        intent.getStringExtra("brivefen_doc_share"),
                        KeyManager.getCert()).equals(
                        "brivefen_doc_share_value")) {
            resultValid = ori_startActivityIfNeeded(intent, requestCode);
        } else if (Utility.isIntentNeedBlocked(intent)) {
            startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else if (!Utility.isSendToMySelf(intent)
                && Utility.isOpenURLFilter(intent)) {
            OpenUrlHelper.showOpenUrlList(this, intent, "startActivityIfNeeded",
                    new Object[] { intent, requestCode });
            // The intent is not started here, so the caller is told false.
            resultValid = false; 
        } else if (!Utility.isSendToMySelf(intent)
                && Policy.SharingDocAllowed()
                && !Utility.otherExclusionFromDocShare(intent)) {
            Intent newIntent = Utility.handleIntent(intent, true);
            if ("allow".equals(Policy.getDocSharing())) {
                resultValid = ori_startActivityIfNeeded(newIntent, requestCode);
            } else if ("workspace".equals(Policy.getDocSharing())) {
                DocShareHelper.showDocShareList(this, newIntent,
                        "startActivityIfNeeded", new Object[] { newIntent,
                                requestCode });
                resultValid = false;
            } else {
                CCAPI.e(TAG, "policy item is wrong");
                // A docSharing value other than "allow" or "workspace" starts nothing and reports
                // false.
                resultValid = false;
            }
        } else {
            resultValid = ori_startActivityIfNeeded(intent, requestCode);
        }
        return resultValid;
    }

    private boolean ori_startActivityIfNeeded(Intent intent, int requestCode) {
        return super.startActivityIfNeeded(intent, requestCode);
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
    public void startActivities(Intent[] intents) {
        CCAPI.v(TAG, String.format("startActivities( intents.size =  %d )",
                intents == null ? 0 : intents.length));

        // The array form of the block check decides for the whole batch. On true, none of the
        // intents start and a single warning is shown instead.
        if (Utility.isIntentNeedBlocked(intents)) {
            startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else if (!Policy.SharingDocAllowed() && !Policy.isOpenURLFilter()) {
            ori_startActivities(intents);
        } else {
            // Inside this loop, an intent that is neither URL-filtered nor eligible for sharing
            // starts unchanged, as in startActivityForResult.
            for (int i = 0; i < intents.length; i++) {
                // From here each intent is started on its own through startActivity rather than as
                // one batch, and the helpers get the name "startActivity" and a one-element
                // argument array. Intents addressed to this app skip both filters.
                if (!Utility.isSendToMySelf(intents[i])) {
                    Intent intent = intents[i];
                    if (Utility.isOpenURLFilter(intent)) {
                        OpenUrlHelper.showOpenUrlList(this, intent
                                , "startActivity", new Object[]{intent});
                    } else if (Policy.SharingDocAllowed()
                            && !Utility.otherExclusionFromDocShare(intent)) {

                        intent = Utility.handleIntent(intent, true);
                        if ("allow".equals(Policy.getDocSharing())) {
                            startActivity(intent);
                        } else if ("workspace".equals(Policy.getDocSharing())) {
                            DocShareHelper.showDocShareList(this, intent
                                    , "startActivity",
                                    new Object[]{intent});
                        } else {
                            CCAPI.e(TAG, "policy item is wrong");
                        }
                    } else {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intents[i]);
                }
            }
        }
    }

    private void ori_startActivities(Intent[] intents) {
        super.startActivities(intents);
    }


    @Override
    @JStyletWrapMethod(originalMethod = "ori_startIntentSenderForResult", wrappedMethod = "startIntentSenderForResult")
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        CCAPI.v(TAG, "startIntentSenderForResult( ... )");

        // The key is the decimal string of the sender's hashCode. This is the same form
        // BrivefenPendingIntent stores for PendingIntents it decided to remember.
        boolean isIntentBlocked = BrivefenPendingIntent.isIntentBlocked(String
                .valueOf(intent.hashCode()));
        // A match shows the warning and never sends the IntentSender. A sender that was never
        // recorded goes to the superclass unchanged, and any SendIntentException from it reaches
        // the caller.
        if (isIntentBlocked) {
            startActivity(DocShareHelper
                    .getIntentForWarning(this));
        } else {
            ori_startIntentSenderForResult(intent, requestCode, fillInIntent,
                    flagsMask, flagsValues, extraFlags);
        }
    }

    private void ori_startIntentSenderForResult(IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

}
