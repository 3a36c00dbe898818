/*
 * Drives automatic Wi-Fi connection for the SDK. A single lazily created instance registers with
 * NetworkMonitor, and each update can fire client disconnect events, request passwords when
 * shouldRequestPassword allows, re-queue a three-minute ScanRunnable poll on a Handler, and start
 * an AutoConnectTask thread once canStartAutoconnect holds. The static fields are shared with
 * ConnectionReceiver, which reads registered and calls registerListener, shouldRequestPassword and
 * requestPasswords. Most paths are gated by the AUTOCONNECT_ENABLED flag in the SDK preferences,
 * which can only be written once SdkController is initialized. disconnectNetwork separately
 * forgets the connected network once NetworksConnectedDao reports its threshold reached.
 */
package me.dorrera.sdk.autoconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.dorrera.api.PasswordFetcher;
import me.dorrera.autoconnect.ConnectionAttempt;
import me.dorrera.autoconnect.FilterChain;
import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.autoconnect.NetworkScorer;
import me.dorrera.autoconnect.NetworkSelector;
import me.dorrera.autoconnect.filter.ClosedTypeFilter;
import me.dorrera.autoconnect.filter.EmptySsidFilter;
import me.dorrera.autoconnect.filter.OpenTypeFilter;
import me.dorrera.autoconnect.filter.SavedNetworkFilter;
import me.dorrera.autoconnect.filter.TestedIndexFilter;
import me.dorrera.autoconnect.filter.UntestedNetworkFilter;
import me.dorrera.autoconnect.model.NetworkListener;
import me.dorrera.autoconnect.model.NetworkMonitor;
import me.dorrera.autoconnect.model.NetworkState;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.connection.security.WifiUtils;
import me.dorrera.util.SdkInitializer;
import me.dorrera.listener.ConnectionReceiver;
import me.dorrera.listener.DorreraSDK;
import me.dorrera.storage.CaptiveCache;
import me.dorrera.storage.MetricsParams;
import me.dorrera.storage.NetworkEntry;
import me.dorrera.storage.NetworksConnectedDao;
import me.dorrera.storage.NetworksNoRemovedDao;

/**
 * Main class to control the auto-connection process
 */
public final class AutoConnectAgent implements NetworkMonitor.UpdateListener, NetworkListener
{

    /** Instance of the listener that monitors the networks states */
    private static AutoConnectAgent instance;

    /** Handler and task scheduled after each network update */
    private static Handler handler;
    /**
     * Replaced by every onUpdate that keeps polling; stopAutoConnect and the non-polling branch of
     * onUpdate remove it from the handler.
     */
    private static Runnable pendingTask;

    /**
     * Set by registerListener; ConnectionReceiver reads it so that its broadcasts register the
     * agent only once.
     */
    public static boolean registered = false;

    public static Set<String> pendingBssids = new HashSet<String>();

    /**
     * Set true by requestPasswords; while it is true, shouldRequestPassword returns false, so
     * neither onUpdate nor ConnectionReceiver starts a second request.
     */
    public static boolean autoConnecting = false;
    /**
     * Sets autoConnecting before the fetch starts, so shouldRequestPassword blocks overlapping
     * requests while this one runs.
     */
    public static void requestPasswords()
    {
        autoConnecting = true;
        ClearFlagListener listener = new ClearFlagListener();
        Context ctx = SdkController.getAppContext();
        if (ctx != null)
            new PasswordFetcher().start(ctx, listener);
    }


    /**
     * Re-enables AutoConnect if it is preferred, refreshes the known networks and tries to
     * connect to the best one.
     *
     * @param context Application context to use
     */
    public static void refreshNetworks(Context context)
    {
        // The lock serializes this with registerListener and stopAutoConnect, which also read or
        // replace the shared instance.
        synchronized (lock)
        {
            // setAutoConnectEnabled rewrites the AUTOCONNECT_ENABLED preference to true and starts
            // a scan; it throws when SdkController is not initialized.
            if (SdkController.isAutoConnectEnabled(context))
                setAutoConnectEnabled(context, true);

            // Without a registered instance only the preference is updated, and no refresh or
            // connection follows.
            if (AutoConnectAgent.instance != null)
            {
                // Retrieve the networks and reassess our ability to connect

                NetworkMonitor monitor = NetworkMonitor.getInstance(AutoConnectAgent.instance.appContext);

                // A manual update thread is started only when the monitor has no listeners
                // registered.
                if(monitor.listeners.isEmpty()) {
                    monitor.new UpdateThread(
                            NetworkMonitor.UpdateType.UPDATE_MANUAL,
                            monitor.getCurrentConnection(),
                            WifiMonitor.getInstance(monitor.context).getNetworks()
                    ).start();
                }

                // Reads the monitor's current list, which may still predate the update thread just
                // started.
                final List<WifiNetwork> networks = monitor.networks;

                // Connects only when there is neither an IP connection nor an association, so an
                // existing link is left alone.
                if (networks != null && isAutoConnectEnabled(context)
                        && !WifiMonitor.getInstance(context).isIpConnected()
                        && !(WifiMonitor.getInstance(context).isAssociated()))
                    AutoConnectAgent.instance.connectToBestNetwork(monitor.getCurrentConnection(), networks);

            }
        }
    }

    /**
     *
     * Registers the AutoConnect agent as a listener of the network monitor
     *
     * @param context
     */
    @SuppressWarnings("unchecked")
    public static void registerListener(Context context)
    {
        // A null context fails here, before the lock is taken or any instance is created.
        if (context == null)
            throw new NullPointerException();

        synchronized (lock)
        {
            // Created once; later calls reuse the first instance and the application context it
            // resolved.
            if (AutoConnectAgent.instance == null)
                AutoConnectAgent.instance = new AutoConnectAgent(context);
            AutoConnectAgent.instance.registered = true;
            // Adds the instance to the monitor on every call, not only the first.
            NetworkMonitor.getInstance(AutoConnectAgent.instance.appContext).addListener(AutoConnectAgent.instance);
        }
    }

    /**
     * Disables AutoConnect and cancels the pending tasks
     */
    @SuppressWarnings("unused")
    public static void stopAutoConnect(Context context)
    {
        // This throws NullPointerException when SdkController is not initialized, and then no task
        // is cancelled.
        AutoConnectAgent.setAutoConnectEnabled(context, false);
        // Cancels the queued poll so that no ScanRunnable runs after AutoConnect is turned off.
        if (handler != null && pendingTask != null)
            handler.removeCallbacks(pendingTask);
        synchronized (lock)
        {
            if (AutoConnectAgent.instance != null)
            {

                // Once the attempt is cleared, onNetworkAvailable ignores later network events and
                // onUpdate's first disconnect check can fire again.
                AutoConnectAgent.instance.currentTask = null;
                // Long.MIN_VALUE is negative, so onUpdate stops counting the block down.
                AutoConnectAgent.instance.blockBssid(null, Long.MIN_VALUE);
            }
        }
    }

    /**
     * Guards the instance in the static entry points; onUpdate and the instance callbacks run
     * without it.
     */
    private static final Object lock = new Object();

    /** How long to wait before requesting passwords again after a failure. */
    private static final long shortFailureDelay = TimeUnit.MINUTES.toMillis(5);
    /**
     * Used instead of the five-minute delay once three or more password failures are stored.
     */
    private static final long longFailureDelay = TimeUnit.MINUTES.toMillis(30);
    /**
     * Ten minutes in nanoseconds, 600,000,000,000; onUpdate shortens a block by the same amount on
     * each idle connection update.
     */
    static final long RECONNECT_DELAY_NANOS = TimeUnit.MINUTES.toNanos(10);

    /**
     * Delay of the ScanRunnable poll queued by onUpdate: three minutes, 180,000 ms.
     */
    private static final long pollInterval = TimeUnit.MINUTES.toMillis(3);

    /** How long to wait between password requests */
    private static final long passwordRetryInterval = TimeUnit.HOURS.toMillis(24);

    long lastAttemptTime;
    /**
     * Built once in the constructor and kept for the agent's lifetime.
     */
    final FilterChain filterChain;
    final NetworkSelector networkSelector;
    /**
     * Long.MIN_VALUE means no block; onUpdate counts down only non-negative values.
     */
    private long blockUntilNanos;
    private String bssid;
    final NetworkScorer networkScorer;
    /**
     * Non-null while an attempt is in progress; its presence decides which of onUpdate's two
     * disconnect checks fires and whether onNetworkAvailable acts.
     */
    ConnectionAttempt currentTask;
    final Context appContext;
    /**
     * Non-null while an AutoConnectTask thread runs; connectToBestNetwork starts no other thread
     * until onTaskFinished clears it.
     */
    Thread connectThread;

    private AutoConnectAgent(Context ctx)
    {
        // Resolved once from the given context and used for metrics, monitors and preference
        // checks for the agent's lifetime.
        appContext = SdkInitializer.getAppContext(ctx);

        // Filters are added in this order; only SavedNetworkFilter takes a context, and it gets
        // the caller's context rather than appContext.
        filterChain = new FilterChain();
        filterChain.addFilter(new TestedIndexFilter());
        filterChain.addFilter(new UntestedNetworkFilter());
        filterChain.addFilter(new EmptySsidFilter());
        filterChain.addFilter(new ClosedTypeFilter());
        filterChain.addFilter(new SavedNetworkFilter(ctx));
        filterChain.addFilter(new OpenTypeFilter());

        networkSelector = new NetworkSelector();
        // Starts unblocked, so the countdown in onUpdate is skipped until a block is set.
        blockUntilNanos = Long.MIN_VALUE;
        networkScorer = new NetworkScorer();
    }

    private void blockBssid( String bssid, long untilNanos )
    {
        // Stores the BSSID through WifiUtils.unquote, together with the time bound that onUpdate
        // counts down.
        this.bssid = WifiUtils.unquote(bssid);
        blockUntilNanos = untilNanos;
    }

    @Override
    public void onUpdate(NetworkMonitor.UpdateType updateType, WifiStatus connection, List<WifiNetwork> networks)
    {
        // Preference checks use the context stored in SdkController; without one the update is
        // ignored entirely.
        Context ctx = SdkController.getAppContext();

        if (ctx != null)
        {
            // Only connection updates fire events or request passwords; other update types go
            // straight to polling and the connect check.
            switch (updateType)
            {
                case UPDATE_CONNECTION:
                    // Reports a disconnect when no attempt is in progress and Wi-Fi is not
                    // connected, even while Wi-Fi stays enabled.
                    if (currentTask == null && !connection.wfconnected &&
                            DorreraSDK.eventsListener != null)
                    {
                        DorreraSDK.eventsListener.onDisconnect();
                    }
                    if( connection.wifiEnabled )
                    {
                        if (!connection.wfconnecting && !connection.wfconnected)
                        {
                            // Each idle update moves the block ten minutes earlier until it turns
                            // negative; for example, 25 minutes becomes 15, then 5, then -5, after
                            // which it is left as is.
                            if (blockUntilNanos >= 0)
                                blockBssid(bssid, blockUntilNanos - TimeUnit.MINUTES.toNanos(10));
                        }
                    }
                    else if(DorreraSDK.eventsListener != null) {
                        // Reached only with Wi-Fi off and a client listener present; metrics stop
                        // before the disconnect check runs.
                        if(MetricsCollector.isCollecting())
                            MetricsCollector.getInstance(appContext).stopMetrics();
                        // Unless the check above has reported it already.
                        if (currentTask != null || connection.wfconnected)
                            DorreraSDK.eventsListener.onDisconnect();
                    }

                    // Needs both SdkController's AutoConnect setting and a due password request;
                    // stale connected-network entries are pruned before the fetch starts.
                    if( SdkController.isAutoConnectEnabled(appContext) && shouldRequestPassword(ctx))
                    {
                        // Clean up stale connected networks before requesting passwords
                        cleanConnectedNetworks(appContext);
                        requestPasswords();
                    }

                    break;
            }

            // Polling continues only while the AUTOCONNECT_ENABLED preference is set and a
            // WifiMonitor instance exists.
            if (isAutoConnectEnabled(ctx) && WifiMonitor.getInstance(ctx) != null)
            {
                // Handler() binds to the calling thread's Looper, so onUpdate must run on a thread
                // that has one.
                // The poll posted by the previous update is cancelled, so only one stays queued.
                if (handler != null)
                    handler.removeCallbacks(pendingTask);
                handler = new Handler();
                pendingTask = new ScanRunnable(ctx);
                // Runs the ScanRunnable three minutes after the latest update, so frequent updates
                // keep pushing it back.
                handler.postDelayed(pendingTask, pollInterval );
            }
            else
            {
                // With AutoConnect off the queued poll is dropped, while the handler itself is
                // kept.
                if (handler != null && pendingTask != null)
                    handler.removeCallbacks(pendingTask);
            }

            // SdkController's setting and the preference check inside canStartAutoconnect must
            // both pass before a connection attempt starts.
            if (SdkController.isAutoConnectEnabled(appContext))
            {
                if (canStartAutoconnect(ctx))
                    connectToBestNetwork(!connection.wifiEnabled ? null : connection, networks);
            }
        }
    }

    /** Clears the finished attempt's thread, so that the next update can start another. */
    static void onTaskFinished(AutoConnectAgent agent)
    {
        // Without this, connectToBestNetwork would never start another thread, since it only
        // starts one while connectThread is null.
        agent.connectThread = null;
    }

    private void connectToBestNetwork(WifiStatus connection, List<WifiNetwork> networks)
    {
        // At most one attempt thread exists per agent; calls made while one runs are dropped
        // rather than queued.
        if(connectThread == null && isAutoConnectEnabled(appContext))
        {
            // The task gets the network list and connection status of the update that triggered
            // it.
            connectThread = new Thread(new AutoConnectTask(this, networks, connection, this));
            connectThread.start();
        }
    }

    @Override
    public void onNetworkAvailable(WifiNetwork network)
    {
        // Network events are ignored when no attempt is in progress; during one, every state ends
        // the attempt, including states other than the three failures.
        if( currentTask != null )
        {
            switch (network.state)
            {
                // On any failure, metrics resume and saved networks are re-enabled. Only a wrong
                // password records the BSSID and SSID in CaptiveCache and flags the table.
                case ERROR_CONNECT:case ERROR_WRONG_PASSWORD:case ERROR_NETWORK:
                    MetricsCollector.resumeCollecting(appContext);

                    if (network != null && network.bssid != null && network.ssid != null && network.state == NetworkState.ERROR_WRONG_PASSWORD)
                    {
                        CaptiveCache.addCaptive(appContext, network.bssid, network.ssid);
                        EncryptionTable.markPasswordFailure(appContext);
                    }

                    WifiMonitor.getInstance(appContext).enableSavedNetworks();
                    break;
            }
            currentTask = null;
        }
    }

    @Override
    public void onNetworkLost(WifiNetwork network)
    {
        // Unlike onNetworkAvailable, this runs whether or not an attempt is in progress, and it
        // leaves currentTask untouched.
        MetricsCollector.resumeCollecting(appContext);

        WifiMonitor.getInstance(appContext).enableSavedNetworks();

    }

    @Override
    public boolean equals(Object o)
    {
        // Every AutoConnectAgent compares equal to every other, which matches the class-based
        // hashCode below.
        return o != null && getClass().equals(o.getClass());
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }

    /**
     * All conditions must hold: the SDK is initialized, the preference is on, the device is
     * neither IP-connected nor associated, the encryption table is non-empty with no update or
     * load running, and no ConnectionReceiver load thread is in flight. The last check keeps
     * attempts from starting while ConnectionStarter is still loading the table.
     */
    private static boolean canStartAutoconnect(Context ctx)
    {
        // Ensure the minimum prerequisites are satisfied
        return (SdkController.isInitialized()
                && isAutoConnectEnabled(ctx)
                && !WifiMonitor.getInstance(ctx).isIpConnected()
                && !WifiMonitor.getInstance(ctx).isAssociated()
                && EncryptionTable.encryptionTable != null
                && EncryptionTable.encryptionTable.size() > 0
                && EncryptionTable.updateThread == null
                && !EncryptionTable.loading
                && ConnectionReceiver.onReceiveThread == null);
    }

    public static boolean shouldRequestPassword(Context ctx) {

        // Stays false unless every check below passes, which includes a null context.
        boolean status = false;

        if (ctx != null) {

            SharedPreferences preferences = ctx.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            long nextRequestTime;
            long nextRetryTime;
            long currentTime = System.currentTimeMillis();
            // Zero defaults mean that no request or failure timestamp has been recorded yet.
            long lastTimestamp = preferences.getLong("TIMESTAMP_PWD", 0);
            long lastTimestampFailure = preferences.getLong("TIMESTAMP_PWD_FAILURE", 0);
            int numberFailurePwd = preferences.getInt("NUMBER_PWD_FAILURE", 0);

            // With the Wi-Fi-only setting an IP connection is required; otherwise
            // WifiMonitor.isConnected decides.
            boolean hasWifi = (SdkController.isWifiOnly(ctx)
                    ? WifiMonitor.getInstance(ctx).isIpConnected()
                    : WifiMonitor.getInstance(ctx).isConnected());

            long retryTime;

            // Example: two stored failures give a 300,000 ms retry delay, and three give 1,800,000
            // ms.
            if (numberFailurePwd < 3) {
                retryTime = shortFailureDelay;
            } else {
                retryTime = longFailureDelay;
            }

            if (hasWifi && !autoConnecting && SdkController.isInitialized()) {

                // Without a recorded failure the next request is due 24 hours after TIMESTAMP_PWD;
                // with one, the failure delay counted from TIMESTAMP_PWD_FAILURE applies instead.
                // With both timestamps at 0, nextRequestTime is 86,400,000 ms, long past, so a
                // first request is due at once.
                nextRequestTime = lastTimestamp + passwordRetryInterval;
                nextRetryTime = lastTimestampFailure + retryTime;

                if ((lastTimestampFailure == 0 && currentTime > nextRequestTime)
                        || (lastTimestampFailure != 0 && currentTime > nextRetryTime)) {
                    // More than 3 MB of free storage is required
                    float memoryRequired = 3.0f;

                    // Compute the available space
                    // ------------------------------------------------------------------------
                    File path = new File(Environment.getExternalStorageDirectory().getPath());
                    // Free space is measured on the external storage directory.
                    StatFs stat = new StatFs(path.getPath());
                    final float megAvailable;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        long blockSize = stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();
                        // Example: 1,000 available blocks of 4,096 bytes give 4,096,000 bytes,
                        // about 3.9 MB, which passes the 3 MB check.
                        megAvailable = (availableBlocks * blockSize) / 1048576.0f;
                    } else {
                        //noinspection deprecation
                        megAvailable = ((long) stat.getBlockSize() * stat.getAvailableBlocks()) / 1048576.0f;
                    }

                    // If there is enough free space, a password request may proceed
                    // ------------------------------------------------------------------------
                    if (megAvailable > memoryRequired) {
                        status = true;
                    }
                }
            }

        }
        return status;
    }

    /**
     * Disconnnect the last connected network if it reaches the threshold percentage
     * and removes it.
     *
     * @param context Application context to use
     * @param thresholdPercentage the percentage of threshold that the network has used.
     * @param ssid the SSID of a network
     * @param bssid the MAC Address of the network
     */
    public static void disconnectNetwork(Context context, String thresholdPercentage, String ssid, String bssid)
    {
        // Refreshes the monitor first so that the state read next reflects the current connection.
        WifiMonitor.getInstance(context).refresh();

        final WifiStatus connection = WifiMonitor.getInstance(context).getState();
        // Nothing happens when Wi-Fi is not connected.
        if (connection.wfconnected)
        {
            WifiNetwork network = WifiNetwork.create(context, connection);
            // ssid and bssid must be non-null here, since equals is called on them once the
            // connected network is known.
            if (network != null && network.bssid != null && network.ssid != null &&
                    ssid.equals(network.ssid) && bssid.equals(network.bssid))
            {

                // The id read before updateNetworkId decides whether removal is tried and matches
                // configurations on API 23 and up. The refreshed id is the one forgotten.
                int networkId = network.networkId;

                // A network already listed as not removable, or one whose threshold is not
                // reached, is left connected.
                NetworkEntry noRemovedEntry = NetworksNoRemovedDao.findNetworkNoRemoved(context, network.bssid);
                if (noRemovedEntry == null && NetworksConnectedDao.isNetworkThresholdReached(context, network.bssid))
                {

                    network.updateNetworkId(context);
                    boolean removed = false;

                    // A negative id, as read before the refresh, skips removal and goes straight
                    // to the not-removable branch.
                    if (networkId >= 0)
                        removed = WifiUtils.forgetNetwork(WifiMonitor.getInstance(context).getWifiManager(), network.networkId);

                    if (removed)
                    {

                        // Notify client app
                        SharedPreferences preferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
                        String lastBssid = preferences.getString("CONNECT_BSSID", null);
                        // The client is notified only when the removed BSSID is the one recorded
                        // as last connected and a listener exists; otherwise both keys stay.
                        if (lastBssid != null && lastBssid.equals(bssid))
                        {
                            if (DorreraSDK.eventsListener != null)
                            {
                                // Notify client app
                                DorreraSDK.eventsListener.onThresholdReached(ssid, bssid, thresholdPercentage);
                                // Reset and update record for the last network connected
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.remove("CONNECT_BSSID");
                                editor.remove("THRESHOLD_PERCENTAGE_BSSID");
                                editor.apply();

                            }
                        }
                        // Persists the removal, resets lastConfigTime to Long.MIN_VALUE, triggers
                        // a scan and starts a manual update so that listeners see the new network
                        // list.
                        WifiMonitor.getInstance(context).getWifiManager().saveConfiguration();
                        WifiMonitor.getInstance(context).lastConfigTime = Long.MIN_VALUE;
                        WifiMonitor.getInstance(context).getWifiManager().startScan();

                        NetworkMonitor monitor = NetworkMonitor.getInstance(context);
                        monitor.new UpdateThread(
                                NetworkMonitor.UpdateType.UPDATE_MANUAL,
                                monitor.getCurrentConnection(),
                                WifiMonitor.getInstance(monitor.context).getNetworks())
                                .start();
                    } else {

                        // From API 23 on, removing a network created by another app fails,
                        // so such a network is marked as not removable

                        final boolean onAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

                        // Below API 23 every failed removal marks the network as not removable.
                        if (onAndroidM)
                        {
                            List<WifiConfiguration> netConfs = WifiMonitor.getInstance(context).getWifiManager().getConfiguredNetworks();
                            if (netConfs != null)
                            {
                                for (WifiConfiguration config : netConfs)
                                {
                                    if (networkId == config.networkId)
                                    {
                                        try
                                        {
                                            // The creator is read by reflection from the public
                                            // creatorName field; a missing field or an access
                                            // error is only printed, and the network is not
                                            // marked.
                                            java.lang.reflect.Field field = WifiConfiguration.class.getField("creatorName");

                                            String creatorName = (String) field.get(config);
                                            String appName = SdkController.getAppName(context);
                                            // Only a network created by an app with a different
                                            // name is marked; a null name on either side leaves it
                                            // unmarked.
                                            if (creatorName != null && appName != null && !creatorName.equals(appName))
                                                NetworksNoRemovedDao.addNetworkNoRemoved(context, bssid, ssid);
                                        }
                                        catch (IllegalAccessException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        catch (NoSuchFieldException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        else
                            NetworksNoRemovedDao.addNetworkNoRemoved(context, bssid, ssid);
                    }
                }
            }
            else
            {
                // A connected network that does not match, or cannot be read, causes the requested
                // SSID and BSSID to be marked as not removable.
                NetworksNoRemovedDao.addNetworkNoRemoved(context, bssid, ssid);
            }
        }
    }

    private static void setAutoConnectEnabled(Context context, boolean isEnable)
    {
        // Throws before writing, so the preference never changes on an uninitialized SDK.
        if (!SdkController.isInitialized())
            throw new NullPointerException("Identification key must be set before starting AutoConnect!");

        SharedPreferences preferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("AUTOCONNECT_ENABLED", isEnable);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isAutoConnectEnabled sees the new value immediately.
        edit.apply();

        if (isEnable)
            WifiMonitor.getInstance(context).getWifiManager().startScan();
    }

    public static boolean isAutoConnectEnabled(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
        // Defaults to false, so AutoConnect stays off until setAutoConnectEnabled has written the
        // flag.
        return preferences.getBoolean("AUTOCONNECT_ENABLED", false);
    }

    private static void cleanConnectedNetworks(Context context)
    {

        String currentSsid = null;

        if (context != null)
        {
            // Determine the current SSID if connected
            if (WifiMonitor.getInstance(context).isIpConnected())
            {
                // Unquoted so that it can be compared with n.ssid below.
                currentSsid = WifiUtils.unquote(WifiMonitor.getInstance(context).getSsid());
            }

            // This fixed string is used when no SSID is known, so the comparison below never runs
            // against null.
            String currentNetwork = "******______*******";

            if ( currentSsid != null )
                currentNetwork = currentSsid;

            List<MetricsParams> connectedNetworks = NetworksConnectedDao.listNetworksConnected(context);

            // A null or empty list leaves storage unchanged.
            if ( connectedNetworks != null && connectedNetworks.size() > 0 )
            {
                // Entries with a null BSSID, or matching the current SSID, are kept. Of the rest,
                // those with update time 0 are kept, and those from another day per
                // MetricsCollector.isSameDay are deleted.
                for ( MetricsParams n : connectedNetworks )
                {
                    // Skip invalid entries and the current network
                    if (n == null || n.bssid == null || currentNetwork.equals(n.ssid) )
                        continue;

                    // Remove entries with a timestamp from another day
                    if ( n.lastUpdateTime != 0 && !MetricsCollector.isSameDay(n.lastUpdateTime) )
                        NetworksConnectedDao.deleteNetworkConnected(context, n.bssid);
                }
            }
        }
    }

}
