/*
 * Lets the user pick one installed ADA app, asks it to join this app, and checks what it returns.
 * onResume rebuilds two parallel static lists, display names and package names, which back a
 * single-choice list. The join button starts the chosen package's SingleSignOn activity for a
 * result, passing this app's cert and assertion. onActivityResult either validates the returned
 * policy, cert and assertion and opens the activity named in this screen's "activity" extra, or
 * turns a failure code into a message. Failure dialogs end the process when the user presses OK.
 */
package com.brivefen.wrap.assertion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.AuthFromProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ADAListView extends Activity {

    public static final String ADA_LIST = "adaList";
    /**
     * Codes the ADA app returns in the failedReason extra; 0 stands in when the data Intent or the
     * extra is absent.
     */
    private static final int ASSERTION_FAILD_NOT_ACCEPT_BY_SERVER = 1;
    private static final int ASSERTION_FAILD_NOT_VALID_VALUE = 2;
    private static final int ASSERTION_FAILD_NOT_ACCEPT_BY_USER = 3;
    private static final int ASSERTION_FAILD_NO_POLICY = 4;
    private static final int ASSERTION_FAILD_NOT_ALLOW_BY_SERVER = 5;
    private static final int ASSERTION_FAILD_NOT_CONNECT = 6;
    private static final int ASSERTION_FAILD_DEFAULT = 0;
    private static final String ASSERTION_FAILD_REASON = "failedReason";

    /**
     * Static, so the adapter and the selection outlive this instance. onCreate always runs before
     * onResume touches the adapter.
     */
    private static ACRListAdapter listViewAdapter;
    /**
     * -1 means nothing is chosen. onResume resets it, and the join button refuses to launch while
     * it is -1.
     */
    private static int selectPosition = -1;
    /**
     * Captured when the join button launches an app; onActivityResult uses it as the second
     * argument of the failure messages.
     */
    private static String selectAdaName = "";

    /**
     * Index i in both lists describes the same app. getADAList adds to each list exactly once per
     * ResolveInfo, and the join button relies on this to turn a row position into a package.
     */
    private static ArrayList<String> adaAppNameList = new ArrayList<String>();
    private static ArrayList<String> adaPackageNameList = new ArrayList<String>();

    /**
     * Clears and refills both lists in place, so the adapter, which holds adaAppNameList itself,
     * sees the new rows after notifyDataSetChanged. Each app is asked for its display name through
     * its DirectoryContentProvider, with this package and ";getADAName" in the path. A null
     * cursor, an empty cursor or an empty first column falls back to the application label.
     */
    private void getADAList() {
        if (!adaAppNameList.isEmpty()) {
            adaAppNameList.clear();
        }
        if (!adaPackageNameList.isEmpty()) {
            adaPackageNameList.clear();
        }

        List<ResolveInfo> rList = Utility.getInstalledADA(ADAListView.this);
        // With no ADA installed, both lists stay empty and the screen shows an empty list.
        if ((rList == null) || (rList.size() <= 0)) {
            return;
        } else {
            PackageManager mPm = getPackageManager();
            for (int i = 0; i < rList.size(); i++) {
                ResolveInfo info = rList.get(i);
                String path = "content://" + info.activityInfo.packageName + ".DirectoryContentProvider/" + getPackageName() + ";getADAName";
                Uri authFileUri = Uri.parse(path);
                Cursor result = getContentResolver().query(authFileUri,
                        null, null, null, null);

                if ((result == null) || !result.moveToFirst()) {
                    adaAppNameList.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString());
                } else {
                    String adaname = result.getString(0);
                    if (TextUtils.isEmpty(adaname)) {
                        adaAppNameList.add(info.activityInfo.applicationInfo.loadLabel(mPm).toString());
                    } else {
                        adaAppNameList.add(adaname);
                    }
                }
                adaPackageNameList.add(info.activityInfo.applicationInfo.packageName);

                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * Runs after onCreate and again on every return, including right after onActivityResult, so
     * each visit starts with no row selected.
     */
    @Override
    public void onResume() {

        getADAList();
        selectPosition = -1;
        // Clearing is enough to uncheck every row, because SparseBooleanArray returns false for a
        // missing key.
        listViewAdapter.isSelected.clear();
        listViewAdapter.listItems = adaAppNameList;
        listViewAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which is called further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#545454"));

        RelativeLayout titleView = new RelativeLayout(Auth.getApplicationContext());
        titleView.setBackgroundColor(Color.parseColor("#B5D0E5"));

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView titleName = new TextView(Auth.getApplicationContext());
        titleName.setText(Utility.getAppName(Auth.getApplicationContext().getPackageName()));
        titleName.setTextColor(Color.WHITE);
        titleName.setId(1);
        titleView.addView(titleName, titleParams);

        String btnStr = Utility.getString("assertion_join");
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btnParams.addRule(RelativeLayout.CENTER_VERTICAL);

        Button joinBtn = new Button(Auth.getApplicationContext());
        joinBtn.setText(btnStr);
        joinBtn.setSingleLine();
        joinBtn.setPadding(40, 10, 40, 10);
        titleView.addView(joinBtn, btnParams);

        layout.addView(titleView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout contentView = new LinearLayout(Auth.getApplicationContext());
        contentView.setOrientation(LinearLayout.VERTICAL);

        TextView tvHint = new TextView(Auth.getApplicationContext());
        tvHint.setText("\n" + Utility.getString("assertion_join_hint") + "\n");
        tvHint.setGravity(Gravity.LEFT);
        contentView.addView(tvHint, params);

        TextView tv = new TextView(Auth.getApplicationContext());
        tv.setText(Utility.getString("assertion_Join_available") + "\n");
        tv.setGravity(Gravity.LEFT);
        tv.setTextColor(Color.parseColor("#D0A944"));
        contentView.addView(tv, params);

        ListView listView = new ListView(this);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(Color.WHITE);
        contentView.addView(listView);

        contentView.setPadding(20, 0, 20, 0);

        layout.addView(contentView);
        setContentView(layout);

        listViewAdapter = new ACRListAdapter(this, adaAppNameList);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Rebuilds the flags so that exactly the tapped row is checked. With three apps
                // and a tap on row 1, the flags become {0:false, 1:true, 2:false} and
                // selectPosition becomes 1.
                listViewAdapter.isSelected.clear();
                for (int i = 0; i < adaAppNameList.size(); i++) {
                    if (position == i) {
                        listViewAdapter.isSelected.put(i, true);
                    } else {
                        listViewAdapter.isSelected.put(i, false);
                    }
                }

                listViewAdapter.notifyDataSetChanged();
                selectPosition = position;
            }
        });

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (selectPosition == -1) {
                    Toast toast = Toast.makeText(Auth.getApplicationContext(), Utility.getString("assertion_join_noselect_ada"), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // The row position indexes the package list, not the names, by the
                    // parallel-list rule.
                    selectAdaName = adaPackageNameList.get(selectPosition);

                    //Store requestor package version and name.
                    String versionName = "";
                    // versionName stays empty if this package can't be found.
                    try {
                        versionName = Auth.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Explicit component: the chosen package plus a fixed class name.
                    i.setComponent(new ComponentName(selectAdaName, "com.brivefen.installer.SingleSignOn"));

                    i.putExtra("joinRequester", getPackageName());
                    i.putExtra("cert", KeyManager.getCert());
                    i.putExtra("assertion", AssertionHelper.assertion);
                    i.putExtra("isACR", "true");
                    i.putExtra("appVersion", versionName);
                    i.putExtra("appName", Utility.getAppName(Auth.getApplicationContext().getPackageName()));
                    startActivityForResult(i, ADAListRequestCode);
                }
            }
        };
        joinBtn.setOnClickListener(itemClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String failedReson = Utility.getString("assertion_failed");
        MessageFormat formatter = new MessageFormat(failedReson);
        Object[] paras = new Object[]{
                Utility.getAppName(Auth.getApplicationContext().getPackageName()), Utility.getAppName(selectAdaName)};
        failedReson = formatter.format(paras);
        // The success path needs RESULT_OK, this screen's request code and a data Intent. Anything
        // else falls through to the failure-code mapping below.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == ADAListRequestCode) && (data != null)) {
            // All four extras are required; the first missing one ends in the default failure
            // dialog, built above from "assertion_failed" with this app's name as {0} and the
            // chosen ADA's name as {1}.
            String policy = data.getStringExtra("policy");
            if (policy == null) {
                showDialog(failedReson);
                return;
            }

            String adaPackage = data.getStringExtra("adaPackage");
            if (adaPackage == null) {
                showDialog(failedReson);
                return;
            }

            String adaCert = data.getStringExtra("adaCert");
            if (adaCert == null) {
                showDialog(failedReson);
                return;
            }

            String adaAssertion = data.getStringExtra("adaAssertion");
            if (adaAssertion == null) {
                showDialog(failedReson);
                return;
            }

            // The policy string must also parse as a JSON object, or the same default failure is
            // shown.
            JSONObject policyJson = Utility.jsonSafeGetObject(policy, null);
            if (policyJson == null) {
                showDialog(failedReson);
                return;
            }

            //verify ada cert
            String caCert = AssertionHelper.getCACert();
            KeyManager.setADACertInMemory(adaCert);

            boolean verifyRet = AssertionHelper.verifyMetaInfo(caCert);
            if (!verifyRet) {
                failedReson = Utility.getString("assertion_failed_not_valid_value");
                MessageFormat formatter2 = new MessageFormat(failedReson);
                Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName())};
                failedReson = formatter2.format(paras2);
                showDialog(failedReson);
                return;
            } else {
                //set policy, then verify the assertion
                Policy.disableSealedAppAPPVPNProxy(policyJson);
                AssertionHelper.setPolicyInMemory(policy);
                Policy.clearPolicy();

                boolean parseRet = AssertionHelper.parseAssertion(adaPackage, adaAssertion, caCert);
                // A rejected assertion triggers Auth.wipeCommand before the two-argument failure
                // dialog.
                if (!parseRet) {
                    Auth.wipeCommand();
                    failedReson = Utility.getString("assertion_failed");
                    MessageFormat formatter2 = new MessageFormat(failedReson);
                    Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName()), Utility.getAppName(selectAdaName)};
                    failedReson = formatter2.format(paras2);
                    showDialog(failedReson);
                    return;
                }
                //launch the requested activity
                AuthFromProvider.setLaunchFromProvider(true);
                String activityName = getIntent().getStringExtra("activity");
                AuthFromProvider.setLaunchFromProvider(true);
                // The "activity" extra may be fully qualified or relative. A name that
                // Class.forName can't load gets this package as a prefix, so "Main" becomes "<this
                // package>.Main".
                try {
                    Class.forName(activityName);
                } catch (ClassNotFoundException e) {
                    activityName = getPackageName() + "." + activityName;
                }
                // The component is explicit, so the empty action plays no part in resolving the
                // activity.
                Intent i = new Intent("");
                i.setComponent(new ComponentName(getPackageName(), activityName));
                startActivity(i);
                // Finishing removes the picker, so Back from the launched activity does not return
                // here.
                finish();
            }
            return;
        }
        // No data Intent or no failedReason extra gives 0, which matches no branch and keeps the
        // default message. Code 6 swaps in the network message without formatting.
        int flag = (data != null) ? data.getIntExtra(ASSERTION_FAILD_REASON, ASSERTION_FAILD_DEFAULT) : ASSERTION_FAILD_DEFAULT;
        // Codes 4, 3 and 5 rebuild the two-argument "assertion_failed" message; codes 1 and 2
        // build the one-argument not-valid-value message.
        if (flag == ASSERTION_FAILD_NO_POLICY) {
            failedReson = Utility.getString("assertion_failed");
            MessageFormat formatter2 = new MessageFormat(failedReson);
            Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName()), Utility.getAppName(selectAdaName)};
            failedReson = formatter2.format(paras2);

        } else if (flag == ASSERTION_FAILD_NOT_ACCEPT_BY_SERVER) {
            failedReson = Utility.getString("assertion_failed_not_valid_value");
            MessageFormat formatter2 = new MessageFormat(failedReson);
            Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName())};
            failedReson = formatter2.format(paras2);

        } else if (flag == ASSERTION_FAILD_NOT_ACCEPT_BY_USER) {
            failedReson = Utility.getString("assertion_failed");
            MessageFormat formatter2 = new MessageFormat(failedReson);
            Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName()), Utility.getAppName(selectAdaName)};
            failedReson = formatter2.format(paras2);

        } else if (flag == ASSERTION_FAILD_NOT_VALID_VALUE) {
            failedReson = Utility.getString("assertion_failed_not_valid_value");
            MessageFormat formatter2 = new MessageFormat(failedReson);
            Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName())};
            failedReson = formatter2.format(paras2);

        } else if (flag == ASSERTION_FAILD_NOT_VALID_VALUE) {
            failedReson = Utility.getString("assertion_join_reject");
            MessageFormat formatter2 = new MessageFormat(failedReson);
            Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName())};
            failedReson = formatter2.format(paras2);

        } else if (flag == ASSERTION_FAILD_NOT_ALLOW_BY_SERVER) {
            failedReson = Utility.getString("assertion_failed");
            MessageFormat formatter2 = new MessageFormat(failedReson);
            Object[] paras2 = new Object[]{Utility.getAppName(Auth.getApplicationContext().getPackageName()), Utility.getAppName(selectAdaName)};
            failedReson = formatter2.format(paras2);

        } else if (flag == ASSERTION_FAILD_NOT_CONNECT) {
            failedReson = Utility.getString("login_error_network_issue");
        }

        showDialog(failedReson);
    }

    /**
     * Pressing OK dismisses the dialog, finishes this activity and then ends the whole process
     * with System.exit(0).
     */
    private void showDialog(String warningMsg) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(warningMsg).setPositiveButton(Utility.getString("assertion_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ADAListView.this.finish();
                System.exit(0);
            }
        }).create().show();
    }

    /**
     * Single-choice adapter over the name list. The checked state lives in isSelected, not in the
     * ListView, and onResume and the item listener rewrite it.
     */
    private class ACRListAdapter extends BaseAdapter {
        /**
         * View id given to each row's CheckedTextView and used by findViewById to get it back; it
         * only needs to be unique within a row.
         */
        private final static int CHECKBOX_FLAG = 10;
        private List<String> listItems;
        private Context context;
        private SparseBooleanArray isSelected = null;

        public ACRListAdapter(Context context, List<String> listItems) {
            this.listItems = listItems;
            this.context = context;
            isSelected = new SparseBooleanArray();
            // Starts with one false entry per initial item; later lookups past these keys also
            // read false.
            for (int i = 0; i < listItems.size(); i++) {
                isSelected.put(i, false);
            }
        }

        public int getCount() {
            return listItems.size();
        }

        public Object getItem(int position) {
            return listItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * When the ListView recycles a row, convertView is reused and its ViewHolder is read from
         * the tag instead of searching the view tree. Text and checked state are always rewritten,
         * because a recycled row still shows its previous item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder ItemView;
            if (convertView == null) {
                ItemView = new ViewHolder();
                convertView = listViewLayout();
                ItemView.acrNameInfo = (CheckedTextView) convertView.findViewById(CHECKBOX_FLAG);
                convertView.setTag(ItemView);
            } else {
                ItemView = (ViewHolder) convertView.getTag();
            }

            ItemView.acrNameInfo.setText(listItems.get(position));
            ItemView.acrNameInfo.setChecked(isSelected.get(position));
            return convertView;
        }

        /**
         * Builds one row: a full-width CheckedTextView whose check mark is the theme's
         * textCheckMark drawable. The TypedArray is recycled as soon as the drawable has been
         * read.
         */
        private LinearLayout listViewLayout() {
            int[] attrs = new int[]{android.R.attr.textCheckMark};

            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            Drawable indicator = ta.getDrawable(0);
            ta.recycle();

            LinearLayout layout = new LinearLayout(context);
            CheckedTextView checkedTextView = new CheckedTextView(context);
            checkedTextView.setPadding(6, 0, 6, 0);
            checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
            checkedTextView.setCheckMarkDrawable(indicator);
            checkedTextView.setTextColor(Color.BLACK);
            checkedTextView.setTypeface(Typeface.DEFAULT);
            checkedTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            checkedTextView.setId(CHECKBOX_FLAG);
            layout.addView(checkedTextView);
            return layout;
        }

        public final class ViewHolder {
            CheckedTextView acrNameInfo;
        }
    }

    /**
     * Request code for the join launch; onActivityResult takes the success path only when a reply
     * carries this code.
     */
    public static final int ADAListRequestCode = 22;

}
