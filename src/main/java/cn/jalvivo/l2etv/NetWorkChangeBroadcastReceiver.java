/*
 * Reports whether the active network is connected wifi, either on demand through isWifi or, once
 * listen registers a receiver for connectivity broadcasts, to a listener after each broadcast.
 */
package cn.jalvivo.l2etv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is wifi, and tells a listener of every connectivity change.
 */
public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {

    public interface OnNetWorkChange {
        void onStateChange(boolean wifi);
    }

    OnNetWorkChange onNetWorkChange;

    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info and so false; a connected non-wifi network such as
        // mobile data also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * onNetWorkChange hears isWifi after each change, until the returned receiver is unregistered.
     */
    public static NetWorkChangeBroadcastReceiver listen(Context context, OnNetWorkChange onNetWorkChange) {
        NetWorkChangeBroadcastReceiver receiver = new NetWorkChangeBroadcastReceiver();
        receiver.onNetWorkChange = onNetWorkChange;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is worked out again from the current network rather than read from the intent,
        // so the listener always gets the present wifi state.
        onNetWorkChange.onStateChange(isWifi(context));
    }
}
