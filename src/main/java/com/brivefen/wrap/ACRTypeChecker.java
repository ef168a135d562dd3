/*
 * Decides at launch whether the app runs wrapped ("partner") or as a plain app ("saran"), and is
 * itself the activity that asks the user to choose. A launching activity calls isACRLaunch. If the
 * assertion is wrong, that call blocks the workspace. If joining is not required and no join or
 * choice has happened yet, it closes the caller and opens this activity. onCreate shows the choice
 * dialog only when Utility.getInstalledADA lists something; otherwise it picks "saran" at once.
 * The choice lives in the static acrType and isBtnClick, so the relaunched activity gets past
 * isACRLaunch without being asked again.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brivefen.wrap.assertion.AssertionHelper;

import java.text.MessageFormat;

/**
 * Dialog that asks the user whether the app should run as a wrapped app.
 */
public class ACRTypeChecker extends Activity {

	public static final String ACR_TYPE_SARAN = "saran";
	public static final String ACR_TYPE_PARTNER = "partner";

	/**
	 * Stays null until a choice is made; runAsWrappedApp counts null as wrapped, so the app is
	 * wrapped by default. Being static, it lasts as long as the process.
	 */
	private static String acrType = null;

	public static Application ACRTypeCheckerMe;

	public static boolean isACRJoin() {

		// Either source is enough: the policy file from ADA exists, or
		// AssertionHelper.brivefen_policy has been set.
		boolean fromADAJoin = Utility.isFileExist(AssertionHelper.policyFromADA);
		boolean fromBrivefenJoin = (AssertionHelper.brivefen_policy != null);

		return fromADAJoin || fromBrivefenJoin;
	}

	/**
	 * Returns true when the user is asked how to run the app, or when the app
	 * runs wrapped and its assertion check fails.
	 **/
	public static boolean isACRLaunch(Activity activity) {

		boolean doAssertionCheck = false;

		if (AssertionHelper.hasAssertion(activity)) {

			if (!AssertionHelper.isCorrectAssertion()) {

				String joinAttack = Utility.getString("assertion_join_reject");
				// MessageFormat fills placeholder {0} of the localized template with the app name;
				// the method then returns false.
				MessageFormat mft = new MessageFormat(joinAttack);
				String curAPPName = Utility.getAppName(activity.getPackageName());
				Object[] paras = { curAPPName };
				joinAttack = mft.format(paras);
				Auth.secureWorkspaceBlock(activity, joinAttack);
				return doAssertionCheck;
			}

			// Allow normal pass without auth.
			if (AssertionHelper.getJoinRequiredField().equals("false")) {

				// isBtnClick breaks the loop: once the dialog has set it, the relaunched activity
				// is not sent back to the dialog.
				if (!isACRJoin() && !isBtnClick) {
					askUser(activity);
					return true;
				}
			}
		}

		// For "saran" the assertion check is skipped and false is returned.
		if (runAsWrappedApp()) {
			doAssertionCheck = !Auth.doAssertionCheck(activity);
		}
		return doAssertionCheck;
	}

	public static boolean ACRfinishLaunch() {

		boolean doAssertionCheck = runAsWrappedApp() && !Auth.isAuthenticated();
		return doAssertionCheck;
	}

	public static boolean ACRDestroyLaunch() {

		if (runAsWrappedApp()) {
			Initializer.onDestroy();
			return !Auth.isAuthenticated();
		}
		return false;
	}

	public static String getAcrType() {
		return acrType;
	}

	public static boolean runAsWrappedApp() {
		// Worked cases: null gives true, "partner" gives true, "saran" gives false.
		return acrType == null || !acrType.equals(ACRTypeChecker.ACR_TYPE_SARAN);
	}

	public static void askUser(Activity activity) {

		Intent i = new Intent(activity, ACRTypeChecker.class);
		// startOrigActivity later rebuilds the caller's class from this name to relaunch it.
		i.putExtra("activity", activity.getLocalClassName());
		activity.startActivity(i);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// With at least one installed entry the user chooses; with none there is nothing to join,
		// so the plain mode is chosen.
		if (Utility.getInstalledADA(this).size() > 0) {
			generateUI();
		} else {
			// ADA not installed, run as normal app
			startOrigActivity(ACRTypeChecker.ACR_TYPE_SARAN);
		}

	}

	public static boolean isBtnClick = false;

	// Stores the user's choice and relaunches the activity that asked for it,
	// so the user is not asked again.
	private void startOrigActivity(String acrTypeInput) {

		acrType = acrTypeInput;
		isBtnClick = true;
		String myClassName = getIntent().getStringExtra("activity");
		try {
			// getLocalClassName may return a name relative to the package; if it does not load as
			// given, the package is prefixed, so "Main" becomes "<package>.Main".
			Class.forName(myClassName);
		} catch (ClassNotFoundException e) {
			myClassName = getPackageName() + "." + myClassName;
		}
		Intent i = new Intent("");
		i.setComponent(new ComponentName(getPackageName(), myClassName));
		startActivity(i);
		finish();
	}

	private void generateUI() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(Utility.getString("assertion_run_as_normal", this))
				.setPositiveButton(Utility.getString("assertion_ok", this), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// OK selects the wrapped mode; Cancel below selects the plain one.
						startOrigActivity(ACRTypeChecker.ACR_TYPE_PARTNER);
					}
				}).setNegativeButton(Utility.getString("assertion_cancel", this), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startOrigActivity(ACRTypeChecker.ACR_TYPE_SARAN);
					}
				}).create().show();
	}

}
