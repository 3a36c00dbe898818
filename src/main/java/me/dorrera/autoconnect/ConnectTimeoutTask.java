/*
 * Timer task that ends a connection attempt as failed when it fires: it detaches the attempt's
 * Wi-Fi callback and reports ERROR_CONNECT.
 */
package me.dorrera.autoconnect;

import java.util.TimerTask;

import me.dorrera.autoconnect.model.NetworkState;
import me.dorrera.connection.WifiMonitor;

public final class ConnectTimeoutTask extends TimerTask {

    final ConnectionAttempt attempt;

    public ConnectTimeoutTask(ConnectionAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        WifiMonitor.getInstance(this.attempt.context).removeListener(this.attempt.wifiCallback);
        // setResult ignores this once the attempt has finished, so a timeout that fires after
        // success changes nothing.
        this.attempt.setResult(NetworkState.ERROR_CONNECT);
    }
}
