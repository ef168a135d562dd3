/*
 * Intercepts the activity launch calls of android.app.Activity and routes each launch by policy. A
 * launch carrying a verified doc-share signature goes straight through, and a blocked intent opens
 * the warning screen instead. URL intents go to OpenUrlHelper's list, and document shares either
 * pass as a handled intent or go to DocShareHelper's app chooser. The annotation attributes pair
 * each public override with the ori_ method they name as the original, and every route that lets a
 * launch proceed ends in that ori_ call. The two intent-sender overrides only consult
 * BrivefenPendingIntent's block list.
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

@JStyletWrapper(wrappedClass = "android.app.Activity")
public class BrivefenActivityv1 extends Activity {
	private static final String TAG = "BrivefenActivity";

	@JStyletWrapMethod(originalMethod = "ori_startActivityForResult", wrappedMethod = "startActivityForResult")
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		CCAPI.v(TAG, String.format("startActivityForResult( intent, requestCode = %d )", requestCode));
		// Policy rules apply only when a policy is loaded or ACRTypeChecker reports a join;
		// otherwise the launch passes unchanged through the final else.
		if (Policy.getPolicy() != null || ACRTypeChecker.isACRJoin()) {
			// An intent re-sent by DocShareHelper.sendIntent carries a PKCS#7 signature of
			// DOC_SHARE_MSG_VALUE under DOC_SHARE_MSG. When verifying it with KeyManager.getCert()
			// yields exactly that value, the user has already picked the target, so the launch
			// goes out without passing through the rules below again.
			if(intent.getStringExtra(DocShareHelper.DOC_SHARE_MSG) != null){
				if (NativeUtility.pkcs7Verify(intent.getStringExtra(DocShareHelper.DOC_SHARE_MSG),
						KeyManager.getCert()).equals(DocShareHelper.DOC_SHARE_MSG_VALUE)) {
					ori_startActivityForResult(intent, requestCode);
					return;
				}
			}
			// The branches are tested in order, so a blocked intent never reaches the URL or
			// document checks, and an intent sent to this app itself skips both of those.
			if (Utility.isIntentNeedBlocked(intent)) {
				startActivity(DocShareHelper.getIntentForWarning(this));
			} else if (Utility.isSendToMySelf(intent) == false && Utility.isOpenURLFilter(intent)) {
				// The call name and original arguments are handed over so OpenUrlHelper can replay
				// the launch; nothing is started here.
				OpenUrlHelper.showOpenUrlList(this, intent, "startActivityForResult", new Object[] { intent, requestCode });
			} else if (Utility.isSendToMySelf(intent) == false &&
					Policy.SharingDocAllowed() &&
					!Utility.otherExclusionFromDocShare(intent)) {
				// In both sharing modes the result of handleIntent, not the caller's intent, is
				// what gets launched or offered in the chooser.
				Intent handledIntent = Utility.handleIntent(intent, true);

				// The doc-sharing value picks the mode: "allow" launches directly, "workspace"
				// opens the chooser limited to directory apps, and any other value only logs an
				// error and launches nothing.
				if ("allow".equals(Policy.getDocSharing())) {
					ori_startActivityForResult(handledIntent, requestCode);
				} else if ("workspace".equals(Policy.getDocSharing())) {
					DocShareHelper.showDocShareList(this, handledIntent, "startActivityForResult", new Object[] { handledIntent,requestCode });
				} else {
					CCAPI.e(TAG, "policy item is wrong");
				}
			} else {
				// Intents that match no rule, including unblocked ones sent to this app itself,
				// launch unchanged.
				ori_startActivityForResult(intent, requestCode);
			}
		} else {
			ori_startActivityForResult(intent, requestCode);
		}
	}

	private void ori_startActivityForResult(Intent intent, int requestCode) { throw new UnsupportedOperationException(); };

	@JStyletWrapMethod(originalMethod = "ori_startActivityIfNeeded", wrappedMethod = "startActivityIfNeeded")
	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		// rlt starts true and keeps that value on the blocked branch, which shows the warning
		// instead of launching; the URL list, chooser and unknown-policy branches set it to false.
		boolean rlt = true;

		CCAPI.v(TAG, String.format("startActivityIfNeeded( intent, requestCode = %d )", requestCode));

		// Unlike startActivityForResult, no check on Policy.getPolicy() or the ACR join gates
		// these rules, so they run even when no policy is loaded.
		if(intent.getStringExtra(DocShareHelper.DOC_SHARE_MSG) != null){
			if (NativeUtility.pkcs7Verify(intent.getStringExtra(DocShareHelper.DOC_SHARE_MSG),
					KeyManager.getCert()).equals(DocShareHelper.DOC_SHARE_MSG_VALUE)) {
				rlt = ori_startActivityIfNeeded(intent, requestCode);
				return rlt;
			}
		}
		if (Utility.isIntentNeedBlocked(intent)) {
			startActivity(DocShareHelper.getIntentForWarning(this));
		} else if (Utility.isSendToMySelf(intent) == false && Utility.isOpenURLFilter(intent)) {
			OpenUrlHelper.showOpenUrlList(this, intent, "startActivityIfNeeded", new Object[] { intent, requestCode });
			rlt = false;
		} else if (Utility.isSendToMySelf(intent) == false &&
				Policy.SharingDocAllowed() &&
				!Utility.otherExclusionFromDocShare(intent)) {
			Intent handledIntent = Utility.handleIntent(intent, true);
			if ("allow".equals(Policy.getDocSharing())) {
				rlt = ori_startActivityIfNeeded(handledIntent, requestCode);
			} else if ("workspace".equals(Policy.getDocSharing())) {
				DocShareHelper.showDocShareList(this, handledIntent, "startActivityIfNeeded", new Object[] { handledIntent, requestCode });
				rlt = false;
			} else {
				CCAPI.e(TAG, "policy item is wrong");
				rlt = false;
			}
		} else {
			rlt = ori_startActivityIfNeeded(intent, requestCode);
		}
		return rlt;
	}
	private boolean ori_startActivityIfNeeded(Intent intent, int requestCode) { throw new UnsupportedOperationException(); };

	@JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
	@Override
	public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		CCAPI.v(TAG, "startIntentSender( ... )");
		// The block list is keyed by the decimal string of the IntentSender's hashCode, so only an
		// entry stored under that same key form matches; a blocked sender shows the warning
		// instead of being started.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode()))) {
			startActivity(DocShareHelper.getIntentForWarning(this));
		} else {
			ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
		}
	}
	private void ori_startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException { throw new UnsupportedOperationException();}

	@JStyletWrapMethod(originalMethod = "ori_startIntentSenderForResult", wrappedMethod = "startIntentSenderForResult")
	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		CCAPI.v(TAG, "startIntentSenderForResult( ... )");
		// Same hashCode-keyed check as startIntentSender; when the warning is shown, requestCode
		// goes unused and no result will arrive.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode()))) {
			startActivity(DocShareHelper.getIntentForWarning(this));
		} else {
			ori_startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		}
	}
	private void ori_startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException { throw new UnsupportedOperationException();}

}
