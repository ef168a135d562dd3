/*
 * Shows an in-app chooser that restricts a document share to apps listed in a signed, encrypted
 * directory, then re-issues the intercepted launch to the picked app. showDocShareList packs the
 * intent, the intercepted method name and its arguments into a DocShareInfo parcel and starts this
 * activity. onCreate maps the intent's MIME type or file extension to wrapped "symc-" types using
 * two asset JSON maps, reads the allowed package names from the directory provider, and lists
 * matching activities. sendIntent retargets and signs the saved intents so the wrapper lets them
 * through, and invokeOrigMethod replays the call and finishes.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivefen.wrap.AppInfo;
import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.WarningActivity;
import com.brivefen.wrap.assertion.KeyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocShareHelper extends Activity {

	/**
	 * The extra key and the plain text that sendIntent signs; the wrappers let a launch through
	 * when verifying the extra yields exactly this value.
	 */
	public static final String DOC_SHARE_MSG = "brivefen_doc_share";
	public static final String DOC_SHARE_MSG_VALUE = "brivefen_doc_share_value";

	private static final String DocShareInfoStr = "DocShareInfoStr";
	private static final String TAG = "DocShareHelper";

	/**
	 * Inserted right after the slash of a MIME type by addWrapMineType; getOpenInAppList queries
	 * activities for these wrapped types.
	 */
	public static final String BRIVEFEN_WRAP_MINETYPE_HEAD = "symc-";

	//According to directory definiton
	private static final String TAG_APPLIST = "applist";
	private static final String TAG_ENTAPPLIST = "entapplist";

	private static List<String> symcDocTypeList = null; 
	/**
	 * Both maps load once at class initialisation from the app's assets, and each is null if its
	 * asset is missing or is not valid JSON. The ME map is looked up by MIME type, and the EM map
	 * by file extension, giving an array of MIME types.
	 */
	private static JSONObject typeShiftMapME = loadTypeShiftFile("typeShiftME.json");
	private static JSONObject typeShiftMapEM = loadTypeShiftFile("typeShiftEM.json");

	/**
	 * The list listener stores the clicked row position here, with the header counted as 0.
	 * DocShareItemClickList is rebuilt on each getOpenInAppList call with one MIME type per listed
	 * activity, in row order.
	 */
	private static int DocShareItemClickIndex = -1;
	private static List<String> DocShareItemClickList = null;

	/*
	 * load type ShiftMap file
	 */
	public static JSONObject loadTypeShiftFile(String fileName) {
		// Lines are joined with newlines; any IOException or JSONException is logged and null is
		// returned, and both streams are closed in finally.
		InputStream in = null;
		BufferedReader rd = null;
		try {
			in = Auth.getApplicationContext().getAssets().open(fileName);
			rd = new BufferedReader(new InputStreamReader(in));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				total.append(line + "\n");
			}
			return new JSONObject(total.toString());
		} catch (IOException e) {
			CCAPI.e(TAG, "IOException : "+e);
		} catch (JSONException e) {
			CCAPI.e(TAG, "JSONException : "+e);
		} finally {
			Utility.closeStream(in, rd);
		}
		return null;
	}

	public static String addWrapMineType(String mineType) {
		// Example: application/pdf has its slash at index 11, so symc- goes in at 12, giving
		// application/symc-pdf; a type with no slash gets symc- at the front because indexOf
		// returns -1.
		StringBuilder buf = new StringBuilder(mineType);
		int index = mineType.indexOf("/");
		buf.insert(index+1, BRIVEFEN_WRAP_MINETYPE_HEAD);
		return buf.toString();
	}

	/*
	 * According to the mine type or the file extension to get the symcDocTypeList
	 */
	public static List<String> getSymcDocType(Intent intent) {
		List<String> list = new ArrayList<String>();
		String intentMineType = intent.getType();

		// A MIME type found as a key in the ME map yields a single wrapped type and skips the
		// extension lookup.
		JSONArray jaME = Utility.jsonSafeGetArray(typeShiftMapME, intentMineType, null);
		if(jaME != null){
			list.add(addWrapMineType(intentMineType));
			return list;
		}

		String uri = intent.getDataString();
		// Without a data URI there is no extension to look up, so null is returned, which onCreate
		// treats as no suitable app.
		if(uri == null){
			return null;
		}

		int lastIndex = uri.lastIndexOf(".");
		String extensionType = uri.substring(++lastIndex);

		// Every pass looks up the same key. A matching array returns all its types wrapped, no
		// match ends in null after the loop, and a bad array entry returns null.
		for(int i = 0; i < typeShiftMapEM.length(); i++){	    	
			JSONArray ja = Utility.jsonSafeGetArray(typeShiftMapEM, extensionType, null);
			if(ja != null){
				try {
					for(int j = 0; j < ja.length(); j ++){
						list.add(addWrapMineType(ja.getString(j)));
					}
				} catch (JSONException e) {
					CCAPI.d(TAG,"DocShareHelper create JSONException ");
					return null;
				}
				return list;
			}
		}
		return null;
	}

	public static Intent getIntentForWarning(Context ctx) {
		// FLAG_ACTIVITY_NEW_TASK lets callers start the warning from any Context, not only from an
		// activity.
		Intent notifyDocBlockIntent = new Intent();
		notifyDocBlockIntent.setClass(ctx, WarningActivity.class);
		notifyDocBlockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return notifyDocBlockIntent;
	}

	private static ArrayList<String> getOpenInAppList(Activity activity, boolean isGetLabel, List<String> docType, Intent intent, List<String> pkgNames) {
		// A missing or empty allow list returns null, which onCreate shows as no suitable app. The
		// caller's intent is changed here: its type is set to each wrapped type in turn, keeping
		// the data URI, and it is left at the last one.
		if(pkgNames == null || pkgNames.isEmpty()){
			return null;
		}
		
		Uri uri = intent.getData();
		ArrayList<String> nameList = new ArrayList<String>();
		PackageManager mPm = activity.getPackageManager();

		DocShareItemClickList = new ArrayList<String>();

		// Each resolved activity whose package is allowed adds one row and records its MIME type
		// at the same index in DocShareItemClickList; an activity matching several types appears
		// once per type.
		for (int j = 0; j < docType.size(); j++) {
			intent.setDataAndType(uri, docType.get(j));
			List<ResolveInfo> rList = mPm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (rList == null || rList.size() <= 0) {
				continue;
			}
			for (int i = 0; i < rList.size(); i++) {
				ResolveInfo info = rList.get(i);
				String modulePkg = info.activityInfo.packageName;
				if(!pkgNames.contains(modulePkg)){
					continue;
				}

				DocShareItemClickList.add(docType.get(j));
				String className = info.activityInfo.name;
				// Display rows are the app label plus the class name after the last dot; launch
				// rows are pkg:class, which sendIntent splits at the colon.
				if (isGetLabel) {
					String label = info.activityInfo.applicationInfo.loadLabel(mPm).toString();
					String simpleclass = className.substring(className.lastIndexOf(".") + 1);
					nameList.add(label + "  " + simpleclass);
				} else {
					nameList.add(modulePkg + ":" + className);
				}
			}
		}
		return nameList;
	}

	private static void invokeOrigMethod(Activity activity, String methodName, Object[] docShareParams) throws IntentSender.SendIntentException {

		// A call is replayed only when the name, argument count and argument types all match; the
		// Integer checks rely on the wrappers boxing requestCode into the array. When nothing
		// matches, nothing is launched, but the activity still finishes.
		if (methodName.equals("startActivity")
				&& docShareParams.length == 1 
				&& docShareParams[0] instanceof Intent) {
			activity.startActivity((Intent) docShareParams[0]);
		}

		if (methodName.equals("startActivityForResult")
				&& docShareParams.length == 2
				&& docShareParams[0] instanceof Intent
				&& docShareParams[1] instanceof Integer) {	

			activity.startActivityForResult((Intent) docShareParams[0], ((Integer)docShareParams[1]).intValue());
		}

		if (methodName.equals("startActivityIfNeeded")
				&& docShareParams.length == 2
				&& docShareParams[0] instanceof Intent
				&& docShareParams[1] instanceof Integer) {	

			activity.startActivityIfNeeded((Intent) docShareParams[0], ((Integer)docShareParams[1]).intValue());
		}

		activity.finish();
	}

	/**
	 * Shown when no wrapped type or no allowed app matches; pressing OK closes the chooser
	 * activity.
	 */
	private void notifyUserNoProperAppList() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(Utility.getString("doc_share_noAppList"))
		.setPositiveButton(
				Utility.getString("doc_share_ok"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DocShareHelper.this.finish();
					}

				}).create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity expects the DocShareInfo extra that showDocShareList adds.
		final DocShareInfo d = getIntent().getParcelableExtra(DocShareInfoStr);
		final Intent docShareIntent = d.docShareIntent;
		final Object[] docShareParams = d.docShareParams;
		final String docShareMethodName = d.docShareMethodName;

		symcDocTypeList = getSymcDocType(docShareIntent);

		if (symcDocTypeList == null) {
			notifyUserNoProperAppList();
			return;
		}

		final List<String> pkgNames = getAllPackageNamesFromDirectory();
		// The first call, with isGetLabel false, builds the pkg:class names used for launching.
		// The second call builds display labels and rebuilds DocShareItemClickList from the same
		// queries, so index i in each list refers to the same activity.
		final ArrayList<String> list = getOpenInAppList(this, false, symcDocTypeList, docShareIntent, pkgNames);
		if(list != null && !list.isEmpty()){
			ListView listView = new ListView(this);
			LinearLayout view = new LinearLayout(this);
			view.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(this);
			tv.setText(Utility.getString("doc_share_title"));
			tv.setGravity(Gravity.CENTER);
			tv.setHeight(120);
			tv.setTextSize(20);
			view.addView(tv);

			// The title is a header view, so every row position is one above its list index.
			listView.addHeaderView(view);

			final ArrayList<String> appNamelist = getOpenInAppList(this, true, symcDocTypeList, docShareIntent, pkgNames);

			listView.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_expandable_list_item_1, appNamelist));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Position 0 is the title header and is ignored; position 1 maps to index 0 of
					// list, appNamelist and DocShareItemClickList.
					if (position != 0) {
						final String compName = list.get(position - 1);
						DocShareItemClickIndex = position;
						AlertDialog.Builder dialog = new AlertDialog.Builder(DocShareHelper.this);
						dialog.setMessage(appNamelist.get(position-1)).setPositiveButton(
								Utility.getString("doc_share_ok"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The type is read through the static click index rather
										// than the captured position, so it follows the latest row
										// clicked before OK.
										sendIntent(docShareParams, docShareMethodName, compName, DocShareItemClickList
												.get(DocShareItemClickIndex - 1));

									}

								})
								.setNegativeButton(Utility.getString("doc_share_cancel"),
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}

								}).create().show();
					}
				}
			});

			this.setContentView(listView);
			// With exactly one allowed activity the share is sent at once, without waiting for a
			// click, after the list has been set as content.
			if (list.size() == 1) {
				String compName = list.get(0);
				sendIntent(docShareParams, docShareMethodName, compName, DocShareItemClickList.get(0));
			}
		}else{
			notifyUserNoProperAppList();
		}
	}

	private void sendIntent(Object[] docShareParams, String docShareMethodName, String compName, String type) {
		// compName is pkg:class from getOpenInAppList; for example,
		// com.example.viewer:com.example.viewer.ViewActivity splits into the package and the class
		// for ComponentName.
		String appName = compName.split(":")[0];
		String className = compName.split(":")[1];
		
		// Every Intent in the saved arguments is retyped to the chosen wrapped type, signed and
		// pinned to the chosen component; the signature is what makes the wrapper's verify check
		// pass the replayed launch through unchanged.
		for(int i = 0; i < docShareParams.length; i++) {
			if (docShareParams[i] instanceof Intent) {
				Intent intent = (Intent)docShareParams[i];
				Uri uri = intent.getData();		

				intent.setDataAndType(uri, type);

				String encrytMsg  = NativeUtility.pkcs7Sign(DOC_SHARE_MSG_VALUE, KeyManager.getPrivateKey(), KeyManager.getCert());

				intent.putExtra(DOC_SHARE_MSG, encrytMsg);

				intent.setComponent(new ComponentName(appName, className));
			}
		}
		try {
			invokeOrigMethod(DocShareHelper.this, docShareMethodName, docShareParams);
		} catch (IntentSender.SendIntentException e) {
			// A SendIntentException is only logged.
			CCAPI.v(TAG,	"It is the SendIntentException: "+e.toString());
		}
	}

	/*
	 * Get the allowed package name from directory
	 */
	private List<String> getAllPackageNamesFromDirectory() {
		String directory = null;
		List<String> ret = new ArrayList<String>();
		String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/" + Auth.getApplicationContext().getPackageName() + ";isAlive";

		Uri authFileUri = Uri.parse(path);

		Cursor result = Auth.getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);

		if (result != null) {
			// The cursor is advanced twice before column 0 is read. When the cursor is null or
			// empty, directory stays null and an empty list is returned.
			if (result.moveToNext()) {
				result.moveToNext();

				directory = result.getString(0);
			}
		}

		if (!TextUtils.isEmpty(directory)) {
			// The directory text is first verified against the ADA certificate, then the verified
			// payload is decrypted with this app's private key, giving the JSON that
			// getAllAppInfoFromDirectory parses.
			String verifiedStr = NativeUtility.pkcs7Verify(directory, KeyManager.getADACert());

			String decryptedStr = NativeUtility.pkcs7MsgDecrypt(verifiedStr, KeyManager.getPrivateKey());

			directory = decryptedStr;

			// split drops the trailing empty string left by the final comma, so "a,b," gives [a,
			// b]; Arrays.asList returns a fixed-size list.
			String[] pkgNames = getAllAppInfoFromDirectory(directory).split(",");
			if (pkgNames != null && pkgNames.length > 0) {
				CCAPI.d(TAG, "app list is not empty");
				ret = Arrays.asList(pkgNames);
			}
		}

		if (result != null) {
			result.close();
		}

		return ret;
	}

	/**
	 * Packages are deduplicated within applist and within entapplist by their own maps, but a
	 * package present in both appears twice. Output order follows HashMap iteration rather than
	 * JSON order, and every name, including the last, is followed by a comma.
	 */
	String getAllAppInfoFromDirectory(String directoryStr) {
		HashMap<String, AppInfo> appInfoMap = new HashMap<String, AppInfo>();

		HashMap<String, AppInfo> entAppInfoMap = new HashMap<String, AppInfo>();

		JSONObject directoryJson = Utility.jsonSafeGetObject(directoryStr, null);

		JSONArray appArr = Utility.jsonSafeGetArray(directoryJson, TAG_APPLIST, null);

		int arrlen = 0;

		if (appArr != null) {
			appInfoMap.clear();
			arrlen = appArr.length();

			for (int i = 0; i < arrlen; ++i) {
				// Each entry is turned back into JSON text and parsed into an AppInfo keyed by its
				// package name, so a later entry with the same package replaces the earlier one.
				JSONObject appInfoJson = (JSONObject) Utility.jsonSafeGetObject(appArr, i, null);

				AppInfo appInfo = AppInfo.parseFromString(appInfoJson.toString());

				appInfoMap.put(appInfo.getPackageName(),appInfo);
			}
		}

		JSONArray entappArr = Utility.jsonSafeGetArray(directoryJson, TAG_ENTAPPLIST, null);

		if(entappArr != null){
			entAppInfoMap.clear();
			arrlen = entappArr.length();

			for(int i = 0; i < arrlen; i++){
				JSONObject appInfoJson = (JSONObject)Utility.jsonSafeGetObject(entappArr, i, null);

				AppInfo appInfo = AppInfo.parseFromString(appInfoJson.toString());

				entAppInfoMap.put(appInfo.getPackageName(), appInfo);
			}
		}

		StringBuffer sb = new StringBuffer();

		Set<String> keySet = appInfoMap.keySet();

		Iterator<String> it = keySet.iterator();

		while (it.hasNext()) {
			String packName = it.next();	  

			sb.append(packName);
			sb.append(",");
		}

		keySet = entAppInfoMap.keySet();
		it = keySet.iterator();

		while (it.hasNext()) {
			String packName = it.next();

			sb.append(packName);
			sb.append(",");
		}

		return sb.toString();
	}

	/**
	 * Called by the wrappers with the intent to share and the call's arguments; NEW_TASK lets a
	 * non-activity Context start the chooser.
	 */
	public static void showDocShareList(Context ctx, Intent intent, String methodName, Object[] params) {
		Intent i = new Intent(ctx, DocShareHelper.class);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle b = new Bundle();

		b.putParcelable(DocShareInfoStr, new DocShareInfo(intent, methodName, params));

		i.putExtras(b);

		ctx.startActivity(i);
	}

	/**
	 * Carries the intercepted call across the activity start; the read order in the Parcel
	 * constructor must match writeToParcel: intent, method name, then argument array.
	 */
	private static class DocShareInfo implements Parcelable {

		public Intent docShareIntent = null;
		public String docShareMethodName = null;
		public Object[] docShareParams = null;		

		public DocShareInfo(Intent intent, String name, Object[] params) {
			docShareIntent = intent;
			docShareMethodName = name;
			docShareParams = params;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public DocShareInfo(Parcel src) {
			docShareIntent = src.readParcelable(DocShareInfo.class.getClassLoader());
			docShareMethodName = src.readString();
			// readArray only restores elements Parcel can write, such as the Intent and Integer
			// the wrappers pass.
			docShareParams = src.readArray(DocShareInfo.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(docShareIntent, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			dest.writeString(docShareMethodName);
			dest.writeArray(docShareParams);

		}

		public static final Parcelable.Creator<DocShareInfo> CREATOR = new Creator<DocShareInfo>() {

			@Override
			public DocShareInfo createFromParcel(Parcel source) {
				return new DocShareInfo(source);
			}

			@Override
			public DocShareInfo[] newArray(int size) {
				return new DocShareInfo[size];
			}
		};
	}
}
