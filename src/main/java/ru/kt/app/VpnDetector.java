/*
 * Answers the "isVpnActive" action by checking whether the device's currently active network
 * carries a VPN transport.
 */
package ru.kt.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class VpnDetector extends CordovaPlugin {
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("isVpnActive".equals(action)) {
            boolean isVpnActive = checkVpn();
            try {
                JSONObject result = new JSONObject();
                result.put("isVpnActive", isVpnActive);
                callbackContext.success(result);
            } catch (Exception e) {
                callbackContext.error("Error checking VPN: " + e.getMessage());
            }
            // The action is always handled here; only a failure while building the JSON result is
            // reported as an error.
            return true;
        }
        return false;
    }
    
    /**
     * The lookup stops early at the first missing piece (service, active network or its
     * capabilities), so false means no VPN was detected, not that none exists.
     */
    private boolean checkVpn() {
        try {
            Context context = this.cordova.getActivity().getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (cm == null) return false;
            
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;
            
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception e) {
            // Any exception, for example from an unavailable activity, is also treated as no VPN.
            return false;
        }
    }
}
