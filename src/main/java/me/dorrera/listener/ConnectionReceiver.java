package me.dorrera.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import me.dorrera.api.PasswordFetcher;
import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.system.ConnectionService;
import me.dorrera.util.LocationTracker;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.sdk.autoconnect.SdkController;

/**
 * Listener for connection related broadcasts from the platform. These broadcasts are relayed to
 * the {@link me.dorrera.connection.system.ConnectionService}.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    /**
     * Non-null while a ConnectionStarter is loading the encryption table. ConnectionStarter sets
     * it back to null once it has relayed the broadcast. Both the receiver's branches and
     * AutoConnectAgent.canStartAutoconnect wait while it is set.
     */
    public static Thread onReceiveThread = null;
    /**
     * This method is invoked whenever the app receives an intent that matches with any of the
     * actions from which we want to be notified.
     *
     * @param context Application context from which this method is being called.
     * @param intent  Intent containing the received broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Sanitize just in case to avoid any nasty crashes
        if (intent == null || intent.getAction() == null) {
            return; // if there's no intent, there's nothing to do
        }

        // The default is the state-changed action. Only scan results get their own action, so any
        // other broadcast action is relayed as a state change.
        String receivedIntentType = "me.dorrera.connection.STATE_CHANGED";

        switch (intent.getAction()) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                receivedIntentType = "me.dorrera.connection.SCAN_RESULT";
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                break;
            default:
                break;
        }

        // With a null context nothing else runs, and the broadcast is not relayed to
        // ConnectionService.
        if (context != null) {
            SdkController.setAppContext(context); // make sure context is stored
            // Listeners are started lazily on every broadcast while AutoConnect is enabled. The
            // started and registered flags keep each one from being started twice.
            if( AutoConnectAgent.isAutoConnectEnabled(context))
            {
                if(MetricsCollector.isCollecting())
                    MetricsCollector.getInstance(context).updateMetrics();
                if(!LocationTracker.started)
                    LocationTracker.start();
                if(!AutoConnectAgent.registered)
                    AutoConnectAgent.registerListener(context);
                if(!MetricsCollector.started)
                    MetricsCollector.startMonitoring(context);
            }

            // The table is saved but not in memory, no table thread is busy, and the device is not
            // IP-connected. The table is loaded on a background thread, which then relays the
            // broadcast, so the receiver itself returns right away.
            if (EncryptionTable.isTableSaved()
                    && onReceiveThread == null
                    && AutoConnectAgent.isAutoConnectEnabled(context)
                    && !WifiMonitor.getInstance(context).isIpConnected()
                    && EncryptionTable.encryptionTable == null
                    && !EncryptionTable.loading
                    && EncryptionTable.updateThread == null
                    && EncryptionTable.saveThread == null) {

                (onReceiveThread = new Thread(new ConnectionStarter(this, context, receivedIntentType, intent))).start();

            } else if (onReceiveThread == null
                    && AutoConnectAgent.isAutoConnectEnabled(context)
                    && EncryptionTable.encryptionTable != null
                    && !EncryptionTable.loading
                    && EncryptionTable.updateThread == null) {

                // The table is already in memory and idle, so the broadcast is relayed directly.
                context.startService(new Intent(context, ConnectionService.class)
                        .setAction(receivedIntentType)
                        .putExtras(intent));
            } else if( AutoConnectAgent.shouldRequestPassword(context)
                    && WifiMonitor.getInstance(context).isIpConnected()
                    &&AutoConnectAgent.isAutoConnectEnabled(context)
                    && !EncryptionTable.isTableSaved()
                    && SdkController.isInitialized()
                    && EncryptionTable.updateThread == null
                    && EncryptionTable.saveThread == null
                    && !PasswordFetcher.fetching ) {
                    // No saved table, Wi-Fi is up, a password request is due and none is being
                    // fetched. A password fetch is started instead, and this broadcast is not
                    // relayed to ConnectionService.
                    AutoConnectAgent.requestPasswords();
            }
            else
            {
                // Every other case relays the broadcast, even while a table thread is busy or the
                // load thread is running.
                context.startService(new Intent(context, ConnectionService.class)
                    .setAction(receivedIntentType)
                    .putExtras(intent));

            }
        }

    }

}
