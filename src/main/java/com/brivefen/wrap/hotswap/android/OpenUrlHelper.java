/*
 * Restricts where an outgoing share intent may go to the packages listed by a directory content
 * provider, and lets the user choose among them. showOpenUrlList packs the intercepted intent, the
 * name of the start method and that method's arguments into an OpenUrlInfo parcel and starts this
 * activity. onCreate unpacks the parcel, gets the allowed package names through
 * getAllPackageNamesFromDirectory and getAllAppInfoFromDirectory, and matches them against
 * activities that resolve the intent. With no match a dialog explains and closes; with one match
 * it is sent at once; otherwise the user picks from a list. sendIntent stamps each Intent argument
 * with a signed extra and an explicit component, then invokeOrigMethod replays the recorded call
 * and finishes the activity.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenUrlHelper extends Activity {
    private static final String TAG = "OpenUrlHelper";
    /**
     * Extra key under which sendIntent stores the PKCS#7 signature of DOC_SHARE_MSG_VALUE; the
     * constant below is the text that gets signed, not the stored value.
     */
    public static final String DOC_SHARE_MSG = "brivefen_doc_share";
    public static final String DOC_SHARE_MSG_VALUE = "brivefen_doc_share_value";
    /**
     * Key of the OpenUrlInfo parcel in the launching intent; showOpenUrlList writes it and
     * onCreate reads it, so both must use this same key.
     */
    private static final String OpenUrlInfoStr = "DocShareInfoStr";
    /**
     * JSON array keys read by getAllAppInfoFromDirectory: regular apps and enterprise apps.
     */
    private static final String TAG_APPLIST = "applist";
    private static final String TAG_ENTAPPLIST = "entapplist";
    
    /**
     * Only builds the intent and does not start it; NEW_TASK lets the caller start it from a
     * non-activity context.
     */
    public static Intent getIntentForWarning(Context ctx) {
        Intent warningIntent = new Intent();
        warningIntent.setClass(ctx, WarningActivity.class);
        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return warningIntent;
    }
    
    /**
     * Returns null when pkgNames is null or empty, and otherwise a list that may be empty. Each
     * resolved activity whose package is in pkgNames adds one entry, either a display label or
     * "package:class". Example: an activity com.x.ViewerActivity in package com.x gives
     * "com.x:com.x.ViewerActivity".
     */
    private static List<String> getOpenInAppList(Activity activity, boolean isGetLabel, Intent intent, List<String> pkgNames)
    {
        List<String> openInAppList = null;
        
        // If pkgNames is null or empty, return null.
        if (pkgNames != null && !pkgNames.isEmpty()) {
            openInAppList = new ArrayList<String>();

            // Get all activities on the device that can handle the intent.
            PackageManager mPm = activity.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the set an
            // implicit startActivity would consider.
            List<ResolveInfo> rList = mPm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rList != null && rList.size() > 0) {
                for (int i = 0; i < rList.size(); i++) {
                    ResolveInfo info = rList.get(i);
                    // Filter the proper package names;
                    if (pkgNames.contains(info.activityInfo.packageName)) {
                        String className = info.activityInfo.name;
                        if (isGetLabel) {
                            // Label is the app name, two spaces, then the class name after its
                            // last dot, e.g. "Viewer  ViewerActivity".
                            openInAppList.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString() + "  "
                                + className.substring(className.lastIndexOf(".") + 1));
                        } else {
                            // sendIntent splits this form on ":" to rebuild the ComponentName.
                            openInAppList.add(info.activityInfo.packageName + ":" + className);
                        }
                    }
                }
            }
        }
        return openInAppList;
    }
    
    /**
     * Replays the call only for the three recognised method names with matching argument counts
     * and types; any other name or shape launches nothing. The activity is finished in every case
     * that returns normally.
     */
    private static void invokeOrigMethod(Activity activity, String methodName, Object [] params) throws IntentSender.SendIntentException {

        if (methodName.equals("startActivity") && 1 == params.length
                && params[0] instanceof Intent) {
            activity.startActivity((Intent)params[0]);
        }

        if (methodName.equals("startActivityForResult") && 2 == params.length
                && params[0] instanceof Intent && params[1] instanceof Integer) {
            activity.startActivityForResult((Intent) (params[0]), (Integer) (params[1]));
        }

        if (methodName.equals("startActivityIfNeeded") && 2 == params.length
                && params[0] instanceof Intent && params[1] instanceof Integer) {
            activity.startActivityIfNeeded((Intent) (params[0]), (Integer) (params[1]));
        }
        
        activity.finish();
    }
    
    /**
     * Pressing OK also finishes the activity, so the share ends with nothing sent.
     */
    private void notifyUserNoProperAppList() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(Utility.getString("doc_share_noAppList"))
        .setPositiveButton(Utility.getString("doc_share_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenUrlHelper.this.finish();
            }
        })
        .create().show();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
            // Parcel stored by showOpenUrlList under OpenUrlInfoStr.
            OpenUrlInfo info = getIntent().getParcelableExtra(OpenUrlInfoStr);            
            final Intent docShareIntent = info.docShareIntent;
            final Object[] docShareParams = info.docShareParams;
            final String docShareMethodName = info.docShareMethodName;
            
            List<String> pkgNames = getAllPackageNamesFromDirectory();
            // Component strings, used for sending; null when the directory returned no names.
            final List<String> list = getOpenInAppList(OpenUrlHelper.this, false, docShareIntent, pkgNames);
            // Covers both null (no allowed packages) and empty (allowed packages exist but none
            // can handle the intent).
            if (list == null || list.isEmpty()) { // Show the dialog to notify the user that there is no any
                                                  // proper application.
                notifyUserNoProperAppList();
            } else {
                // A second identical query for display labels; index i here matches index i in
                // list only because both calls filter the same query result in the same order.
                final List<String> appNamelist = getOpenInAppList(OpenUrlHelper.this, true, docShareIntent, pkgNames);

                ListView listView = new ListView(this);
                LinearLayout view = new LinearLayout(this);
                view.setOrientation(LinearLayout.VERTICAL);
                TextView tv = new TextView(this);
                tv.setText(Utility.getString("doc_share_title"));
                tv.setGravity(Gravity.CENTER);
                tv.setHeight(120);
                tv.setTextSize(20);
                view.addView(tv);
                // The title header takes list position 0, so the app at position p is index p - 1
                // in both lists.
                listView.addHeaderView(view);
                listView.setAdapter(new ArrayAdapter<String>(OpenUrlHelper.this,
                        android.R.layout.simple_expandable_list_item_1, appNamelist));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Position 0 is the title header and is ignored.
                        if (0 != position) {
                            final String compName = list.get(position - 1);
                            AlertDialog.Builder dialog = new AlertDialog.Builder(OpenUrlHelper.this);
                            dialog.setMessage(appNamelist.get(position - 1))
                                .setPositiveButton(Utility.getString("doc_share_ok"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK sends to the chosen component, while Cancel only
                                        // closes the dialog and leaves the chooser open.
                                        sendIntent(docShareParams,docShareMethodName,compName);
                                    }
                                })
                                .setNegativeButton(Utility.getString("doc_share_cancel"), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                        }
                    }
                });

                setContentView(listView);
                // With exactly one candidate the choice is skipped and the intent is sent right
                // away; sendIntent then finishes the activity.
                if(list.size() == 1)
                {
                    final String compName = list.get(0);
                    sendIntent(docShareParams,docShareMethodName,compName);
                }
            }
        
    }
    
    private void sendIntent(Object[] docShareParams, final String docShareMethodName, final String compName)
    {
        // compName has the "package:class" form built by getOpenInAppList.
        String appName = compName.split(":")[0];
        String className = compName.split(":")[1];
        
        // Every Intent in the recorded arguments is modified in place, so the replayed call
        // carries the signature and the explicit target.
        for (int i = 0; i < docShareParams.length; i++) {
            if (docShareParams[i] instanceof Intent) {
                Intent intent = (Intent)docShareParams[i];
                
                String origMsg = DOC_SHARE_MSG_VALUE;
                // Signs the fixed text with the key and certificate from KeyManager; the result
                // goes in the DOC_SHARE_MSG extra.
                String encrytMsg = NativeUtility.pkcs7Sign(origMsg, KeyManager
                        .getPrivateKey(), KeyManager.getCert());
                intent.putExtra(DOC_SHARE_MSG, encrytMsg);
                
                // The explicit component makes the launch go only to the chosen app.
                intent.setComponent(new ComponentName(appName,className));

            }
        }
        try {
            invokeOrigMethod(OpenUrlHelper.this, docShareMethodName, docShareParams);
        } catch (IntentSender.SendIntentException e) {
            CCAPI.v(TAG, "It is the SendIntentException: " + e.toString());
        }
    }
    
    private List<String> getAllPackageNamesFromDirectory() {
        List<String> ret = new ArrayList<String>();
        String directory = null;

        // Query URI on the provider named by Policy.bakedInAdaPackageName(), with this app's
        // package name and ";isAlive" in the path.
        String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/" + Auth.getApplicationContext().getPackageName() + ";isAlive";
        Uri authFileUri = Uri.parse(path);
        
        // A null cursor or one without enough rows leaves directory null, and the method returns
        // an empty list.
        Cursor result = Auth.getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);
        if (result != null && result.moveToNext()) {
            result.moveToNext();
            directory = result.getString(0);
        }

        // The column text goes through pkcs7Verify with the ADA certificate and then
        // pkcs7MsgDecrypt with this app's private key; the JSON that results is reduced to
        // comma-separated package names.
        if (!TextUtils.isEmpty(directory)) {
            String verifiedStr = NativeUtility.pkcs7Verify(directory, KeyManager.getADACert());
            String decryptedStr = NativeUtility.pkcs7MsgDecrypt(verifiedStr, KeyManager.getPrivateKey());
            String pkgNames = getAllAppInfoFromDirectory(decryptedStr);
            // The trailing comma gives no extra element: "pkg1,pkg2," splits to [pkg1, pkg2]. An
            // empty string splits to one empty name, which matches no package.
            String[] names = pkgNames.split(",");
            if (names != null && names.length > 0) {
                CCAPI.d(TAG, "app list is not empty");
                // Arrays.asList gives a fixed-size list, so callers must not add to or remove from
                // it.
                ret = Arrays.asList(names);
            }
        }
        // The cursor is closed on every path that reaches here, including when no directory was
        // read.
        if (result != null) {
            result.close();
        }
        
        return ret;
    }
    
    /*
     * Return the pkgNames, each followed by ",".
     * e.g., pkg1,pkg2,pkg3,
     */
    String getAllAppInfoFromDirectory(String directoryStr){
        
        // Maps keyed by package name, so duplicates within one array collapse to one entry; a
        // package found in both arrays is still written twice.
        HashMap<String, AppInfo> appInfoMap = new HashMap<String, AppInfo>(); 
        
        HashMap<String, AppInfo> entAppInfoMap = new HashMap<String, AppInfo>();
        
        JSONObject directoryJson = Utility.jsonSafeGetObject(directoryStr, null);
        
        JSONArray appArr = Utility.jsonSafeGetArray(directoryJson, TAG_APPLIST, null);
        if(null != appArr){
            appInfoMap.clear();
            JSONObject oneObject = null;
            for(int i=0; i< appArr.length(); i++){                
                // Each array element is turned back into text and parsed by
                // AppInfo.parseFromString; only its package name is used here.
                oneObject = (JSONObject) Utility.jsonSafeGetObject(appArr, i, null);
                AppInfo appInfo = AppInfo.parseFromString(oneObject.toString());
                appInfoMap.put(appInfo.getPackageName(), appInfo);
            }
        }
        
        JSONArray entappArr = Utility.jsonSafeGetArray(directoryJson, TAG_ENTAPPLIST, null);        
        if(null != entappArr){
            entAppInfoMap.clear();
            JSONObject oneObject = null;
            for(int i=0; i< entappArr.length(); i++){                    
                oneObject = (JSONObject) Utility.jsonSafeGetObject(entappArr, i, null);
                AppInfo appInfo = AppInfo.parseFromString(oneObject.toString());
                entAppInfoMap.put(appInfo.getPackageName(), appInfo);
            }
        }
        
        
        StringBuffer sb = new StringBuffer();
        
        // HashMap order is unspecified, so names are in no fixed order, though regular apps always
        // come before enterprise apps.
        for (Iterator<String> iterator = appInfoMap.keySet().iterator(); iterator.hasNext();) {
            String packName = iterator.next();
            sb.append(packName);
            sb.append(",");
        }
        
        for (Iterator<String> iterator = entAppInfoMap.keySet().iterator(); iterator.hasNext();) {
            String packName = iterator.next();
            sb.append(packName);
            sb.append(",");
        }
        return sb.toString();
        
    } 
    
    /**
     * Entry point that records the intercepted start call and opens the chooser; NEW_TASK is
     * needed because ctx may not be an activity.
     */
    public static void showOpenUrlList(Context ctx, Intent intent, final String methodName,
            final Object[] params) {

        final Intent i = new Intent(ctx,  com.brivefen.wrap.hotswap.android.OpenUrlHelper.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        b.putParcelable(OpenUrlInfoStr, new OpenUrlInfo(intent, methodName, params));
        i.putExtras(b);

        ctx.startActivity(i);
    }
    
    /**
     * Carries the intercepted intent, the start method's name and its arguments across the
     * activity launch.
     */
    private static class OpenUrlInfo implements Parcelable {
        public Intent docShareIntent = null;
        public String docShareMethodName = null;
        public Object[] docShareParams = null;

        public OpenUrlInfo(Intent intent, String methodName, Object[] params) {
            docShareIntent = intent;
            docShareMethodName = methodName;
            docShareParams = params;
        }

        public OpenUrlInfo(Parcel source) {
            // Fields are read in the same order writeToParcel writes them: intent, method name,
            // argument array.
            docShareIntent = source.readParcelable(OpenUrlInfo.class.getClassLoader());
            docShareMethodName = source.readString();
            docShareParams = source.readArray(OpenUrlInfo.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(docShareIntent, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            dest.writeString(docShareMethodName);
            // writeArray writes each element with Parcel.writeValue, so every argument must be a
            // type Parcel can hold, such as Intent or Integer.
            dest.writeArray(docShareParams);
        }

        public static final Parcelable.Creator<OpenUrlInfo> CREATOR = new Parcelable.Creator<OpenUrlInfo>() {
            @Override
            public OpenUrlInfo createFromParcel(Parcel source) {
                return new OpenUrlInfo(source);
            }

            @Override
            public OpenUrlInfo[] newArray(int size) {
                return new OpenUrlInfo[size];
            }
        };

    }
}
