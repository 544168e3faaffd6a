/*
 * Answers the "getInstaller" action with the package name of the app that installed this one, read
 * through the install-source API on Android 11+ and through the older package-manager call below
 * that.
 */
package ru.kt.app;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstallerInfo extends CordovaPlugin {
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("getInstaller".equals(action)) {
            try {
                Context context = this.cordova.getActivity().getApplicationContext();
                String packageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                String installer;
                
                // getInstallerPackageName is deprecated from API 30, so the newer
                // InstallSourceInfo lookup is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11+ (API 30+)
                    InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(packageName);
                    installer = sourceInfo.getInstallingPackageName();
                } else {
                    // Android 10 and below (API < 30)
                    installer = pm.getInstallerPackageName(packageName);
                }
                
                JSONObject result = new JSONObject();
                // When no installer is recorded, the result holds an empty string rather than
                // null.
                result.put("installer", installer != null ? installer : "");
                
                callbackContext.success(result);
                return true;
            } catch (Exception e) {
                callbackContext.error("Error getting installer: " + e.getMessage());
                return true;
            }
        }
        // Any other action name returns false, which Cordova reports to JS as an invalid action.
        return false;
    }
}
