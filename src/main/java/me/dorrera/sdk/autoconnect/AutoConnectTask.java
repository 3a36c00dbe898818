package me.dorrera.sdk.autoconnect;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;

import java.util.List;
import java.util.Timer;

import me.dorrera.autoconnect.ConnectTimeoutTask;
import me.dorrera.autoconnect.ConnectionAttempt;
import me.dorrera.autoconnect.DelayedAttempt;
import me.dorrera.autoconnect.NetworkSelector;
import me.dorrera.autoconnect.PasswordConnector;
import me.dorrera.autoconnect.model.AutoConnect;
import me.dorrera.autoconnect.model.ExtendedNetworkListener;
import me.dorrera.autoconnect.model.NetworkListener;
import me.dorrera.autoconnect.model.NetworkState;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiStatus;

/**
 * One auto-connect pass over a scan result list. Every branch of run ends with
 * AutoConnectAgent.onTaskFinished, including early exits.
 */
final class AutoConnectTask implements Runnable {

    final AutoConnectAgent manager;

    final List scanResults;

    final WifiStatus target;

    final NetworkListener source;

    AutoConnectTask(final AutoConnectAgent manager, final List list, final WifiStatus current, final NetworkListener source) {
        this.manager = manager;
        this.scanResults = list;
        this.target = current;
        this.source = source;
    }

    @Override
    public final void run() {
        // A supplicant that is not yet COMPLETED restarts the reconnect delay window used below.
        // This holds even if this pass then exits early.
        final SupplicantState state = WifiMonitor.getInstance(this.manager.appContext).getSupplicantState();
        if (state != null && state != SupplicantState.COMPLETED) {
            this.manager.lastAttemptTime = System.nanoTime();
        }
        // An attempt that is already in flight wins. This pass only reports that it finished.
        if (this.manager.currentTask != null) {
            AutoConnectAgent.onTaskFinished(this.manager);
        }
        else if (this.scanResults == null) {
            AutoConnectAgent.onTaskFinished(this.manager);
        }
        else if (this.target == null) {
            AutoConnectAgent.onTaskFinished(this.manager);
        }
        else if (!this.target.connecting && !this.target.wfconnecting
                || this.target.connected && !this.target.wifi && "00:00:00:00:00:00".equals(this.target.bssid)) {
            // A Wi-Fi connection to a BSSID this agent did not auto-connect counts as manual.
            // Replacing it is throttled further down.
            final boolean manualConnection = this.target.wfconnected && this.target.bssid != null && !AutoConnect.isAutoConnected(this.target.bssid);
            WifiStatus currentStatus;
            // Selection works on a snapshot of the status. If cloning is unsupported it falls back
            // to the live object.
            try {
                currentStatus = (WifiStatus)this.target.clone();
            }
            catch (CloneNotSupportedException ex) {
                currentStatus = this.target;
            }
            final List<WifiNetwork> candidates = this.manager.filterChain.filter(this.scanResults);
            if (!candidates.isEmpty()) {
                // Sets currentLevel on each candidate, which selectBest then compares.
                this.manager.networkScorer.scoreAll(candidates);
            }
            // Null when no candidate beats the current connection. Candidates may be empty here.
            final WifiNetwork best = NetworkSelector.selectBest(currentStatus, candidates);
            if (best != null) {
                // A network with no saved configuration (networkId < 0) is marked as tested.
                best.tested = (best.networkId < 0);
                if (!best.connected) {
                    // A manual connection is only overridden once RECONNECT_DELAY_NANOS has passed
                    // since lastAttemptTime. Without a manual connection, the attempt starts
                    // immediately.
                    if (!manualConnection || System.nanoTime() > this.manager.lastAttemptTime + AutoConnectAgent.RECONNECT_DELAY_NANOS) {
                        this.manager.currentTask = new ConnectionAttempt(this.manager.appContext);
                        final ConnectionAttempt attempt = this.manager.currentTask;
                        final NetworkListener listener = this.source;
                        attempt.startNanos = System.nanoTime();
                        if (attempt.network != null) {
                            throw new IllegalArgumentException(" connection has already been requested");
                        }
                        attempt.network = best;
                        attempt.listener = listener;
                        // With Wi-Fi off, nothing is configured and the attempt ends with
                        // ERROR_CONNECT.
                        if (WifiMonitor.getInstance(attempt.context).isWifiEnabled()) {
                            // The configuration is prepared and saved before findConfiguration, so
                            // the lookup below can see it.
                            best.prepareConfiguration(attempt.context);
                            best.saveConfiguration(attempt.context);
                            if (best.connected) {
                                attempt.onConnectResult();
                            } else {
                                attempt.timer = new Timer();
                                // The timeout is armed before the password request, so the attempt
                                // ends even if the password never arrives.
                                attempt.timer.schedule(new ConnectTimeoutTask(attempt), attempt.timeoutMillis);
                                final int progress = ConnectionAttempt.AttemptPhase.PHASE_CONNECT;
                                // Progress is only posted to listeners that implement
                                // ExtendedNetworkListener.
                                if (attempt.listener != null && attempt.listener instanceof ExtendedNetworkListener) {
                                    attempt.handler.post(new DelayedAttempt(attempt, progress));
                                }
                                attempt.connectNanos = System.nanoTime();
                                final WifiConfiguration configuration = WifiMonitor.getInstance(attempt.context)
                                        .findConfiguration(attempt.network.ssid, attempt.network.security.type);
                                // -1 when no stored configuration matches the SSID and security
                                // type.
                                final int[] networkId = {configuration == null ? -1 : configuration.networkId};
                                EncryptionTable.requestPlainPassword(attempt.network, new PasswordConnector(attempt, networkId));
                            }
                        } else {
                            attempt.setResult(NetworkState.ERROR_CONNECT);
                        }
                    }
                }
            }
            AutoConnectAgent.onTaskFinished(this.manager);
        }
        else {
            AutoConnectAgent.onTaskFinished(this.manager);
        }
    }
}
