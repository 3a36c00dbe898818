/*
 * Connection listener attached for the duration of one attempt. On each change it reads the
 * supplicant state. A disconnect that follows a handshake state settles the attempt as a wrong
 * password. Once IP is connected, the state is COMPLETED and the network matches, it detaches
 * itself and calls onConnectResult.
 */
package me.dorrera.autoconnect;

import android.net.wifi.SupplicantState;

import me.dorrera.autoconnect.model.NetworkState;
import me.dorrera.connection.ConnectionListener;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.connection.security.WifiUtils;

final class StateListener implements ConnectionListener {

    final ConnectionAttempt attempt;

    StateListener(ConnectionAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void onConnectionChanged(WifiMonitor monitor, WifiStatus status) {
        SupplicantState newState = monitor.getSupplicantState();
        // a drop during the handshake means the key was rejected
        if (newState == SupplicantState.DISCONNECTED && (this.attempt.lastState == SupplicantState.FOUR_WAY_HANDSHAKE || this.attempt.lastState == SupplicantState.GROUP_HANDSHAKE)) {
            this.attempt.setResult(NetworkState.ERROR_WRONG_PASSWORD);
            return;
        }
        // Updated only on paths that do not fail, so the next change is compared with the latest
        // state.
        this.attempt.lastState = newState;
        if (monitor.isIpConnected() && newState == SupplicantState.COMPLETED && WifiUtils.connectionMismatch(this.attempt.context, this.attempt.network) == 0) {
            // Removing itself first stops later changes from reporting the same attempt again.
            monitor.removeListener(this);
            this.attempt.onConnectResult();
        }
    }
}
