/*
 * Holds the state of one Wi-Fi connection attempt and settles its outcome at most once. Connectors
 * fill in network, listener, timer and wifiCallback. The state listener calls onConnectResult when
 * the link is up, and a timeout task calls setResult with an error. setResult, guarded by the
 * finished flag, detaches the callback, cancels the timer, stores and persists the state on the
 * network, and posts the listener notification to the main thread.
 */
package me.dorrera.autoconnect;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.os.Handler;

import java.util.Timer;

import me.dorrera.autoconnect.model.NetworkListener;
import me.dorrera.autoconnect.model.NetworkState;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.ConnectionListener;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.security.WifiUtils;

public final class ConnectionAttempt {
    public NetworkListener listener;
    public WifiNetwork network;
    public Timer timer;
    /**
     * Last supplicant state seen; StateListener compares a new state against it to spot a drop
     * during the handshake.
     */
    SupplicantState lastState;
    ConnectionListener wifiCallback;
    /**
     * Set by the first setResult call; every later call returns without effect.
     */
    private boolean finished;
    public long startNanos = 0;
    // holds the connect start time until the result arrives, then the elapsed time
    public long connectNanos = -1;
    public Context context;
    public Handler handler;
    public long timeoutMillis;

    public static final class AttemptPhase {

        public static final int PHASE_START = 1;

        public static final int PHASE_CONNECT = 2;

        public static final int PHASE_WAIT = 3;
        private static final int[] PHASES;

        static {
            PHASES = new int[]{PHASE_START, PHASE_CONNECT, PHASE_WAIT};
        }

        protected AttemptPhase() {
        }
    }

    public ConnectionAttempt(Context ctx) {
        if (ctx == null) {
            throw new NullPointerException();
        }
        this.context = ctx;
        // Built on the main looper, so listener notifications posted here run on the main thread.
        this.handler = new Handler(this.context.getMainLooper());
        // Default timeout of 20000 ms, that is 20 seconds.
        this.timeoutMillis = 20000L;
    }

    public final void onConnectResult() {
        // The start time becomes an elapsed time only when one was recorded; the initial -1 is
        // left as is. A start of 1000 ns read at 5000 ns gives 4000 ns.
        if (this.connectNanos > 0) {
            this.connectNanos = System.nanoTime() - this.connectNanos;
        }
        cancelTimer(this.timer);
        // A zero result from connectionMismatch is taken as success; any other value reports
        // ERROR_CONNECT.
        if (WifiUtils.connectionMismatch(this.context, this.network) == 0) {
            setResult(NetworkState.ONLINE);
        } else {
            setResult(NetworkState.ERROR_CONNECT);
        }
    }

    /**
     * Synchronized because the timer thread and the Wi-Fi callback can both try to settle the same
     * attempt.
     */
    public final synchronized void setResult(NetworkState result) {
        if (!this.finished) {
            this.finished = true;
            WifiMonitor.getInstance(this.context).removeListener(this.wifiCallback);
            cancelTimer(this.timer);
            this.network.state = result;
            this.network.refreshFlags(this.context);
            this.network.persist(this.context);
            if (result == NetworkState.ONLINE && this.listener != null && this.network != null) {
                this.listener.onNetworkLost(this.network);
            }
            if (this.listener != null) {
                // The listener is notified on the handler's main thread and not on the caller's
                // thread.
                this.handler.post(new NotifyListenerTask(this));
            }
        }
    }

    private static void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }
}
