/*
 * Broadcast receiver that checks the active network on each delivery and passes the connected
 * state to one static listener, if one is set.
 */
package com.bradanor.mobilemet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by SybeMexApplication for CONNECTIVITY_ACTION; tells the listener whether the device
 * now has a network.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so a single listener set from anywhere receives every change. Null means changes are
     * dropped.
     */
    public static ConnectionChangeListener connectionReceiverListener;

    public interface ConnectionChangeListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connected only when an active network exists and reports itself connected. Having no
        // active network counts as disconnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (connectionReceiverListener != null) {
            connectionReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }
}
