package com.brivefen.wrap;

import org.json.JSONObject;

/**
 * One app entry of the workspace directory ("applist" / "entapplist"), as JSON with a
 * "packageName" key.
 */
public class AppInfo {
    private String packageName;

    /**
     * Text that is not a JSON object, or has no package name, gives an entry whose package name
     * is "".
     */
    public static AppInfo parseFromString(String json) {
        AppInfo info = new AppInfo();
        info.packageName = Utility.jsonSafeGetString(Utility.jsonSafeGetObject(json, (JSONObject) null), "packageName", "");
        return info;
    }

    public String getPackageName() {
        return packageName;
    }
}
