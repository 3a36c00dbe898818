/*
 * Started service that passes Wi-Fi events, named by action strings, to the WifiMonitor singleton:
 * a signal change, new scan results or a state change. It cannot be bound.
 */
package me.dorrera.connection.system;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import me.dorrera.connection.WifiMonitor;

public class ConnectionService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which handleIntent ignores.
        return START_STICKY;
    }

    /**
     * Synchronized on the service, so this instance never handles two intents at once.
     */
    private synchronized void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        switch (action) {
            case "me.dorrera.connection.RSSI":
                // Integer.MIN_VALUE is passed when the intent carries no RSSI extra.
                WifiMonitor.getInstance(this).setRssi(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE));
                break;
            case "me.dorrera.connection.SCAN_RESULT":
                WifiMonitor.getInstance(this).refreshScanResults();
                break;
            case "me.dorrera.connection.STATE_CHANGED":
                WifiMonitor.getInstance(this).refresh();
                break;
            default:
                new UnsupportedOperationException("unsupported action " + action);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("bind not supported");
    }
}
