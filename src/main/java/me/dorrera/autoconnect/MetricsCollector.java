/*
 * Tracks a Wi-Fi session on a network that isDorreraNetwork accepts, checks it against per-network
 * byte and time allowances, and calls AutoConnectAgent.disconnectNetwork once either allowance
 * runs out. One shared instance listens to WifiMonitor, and onConnectionChanged opens sessions
 * through startMetrics and closes them through stopMetrics. requestMetricsUpdate recomputes the
 * remaining allowance, stores it through NetworksConnectedDao, and reposts itself on the Handler
 * at an interval that shrinks as the allowance runs low, with an AlarmManager wake-up as a
 * backstop. The collecting flag and the collected BSSID and SSID live in the "SDK"
 * SharedPreferences, so they must be saved before the first update reads them. Start, end and
 * check tasks run on their own threads, and a non-null thread field stops a second thread of that
 * kind from starting.
 */
package me.dorrera.autoconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.dorrera.api.ApiResponse;
import me.dorrera.api.ConnectionRequest;
import me.dorrera.api.PasswordFetcher;
import me.dorrera.autoconnect.model.AutoConnect;
import me.dorrera.connection.ConnectionListener;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.listener.AlarmMetricsReceiver;
import me.dorrera.listener.DorreraSDK;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.storage.MetricsData;
import me.dorrera.storage.MetricsDao;
import me.dorrera.storage.MetricsParams;
import me.dorrera.storage.NetworksConnectedDao;
import me.dorrera.storage.NetworksNoRemovedDao;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsCollector implements ConnectionListener
{
    /**
     * 1200 seconds; it is also the fallback time limit that parseMeta and getThresholds return
     * when a network has no readable limits.
     */
    private static final long DEFAULT_TIME_LIMIT_SECONDS = TimeUnit.MINUTES.toSeconds(20);
    /**
     * Created lazily under LOCK by getInstance, getStartedInstance or startMonitoring, and shared
     * by every caller afterwards.
     */
    private static MetricsCollector instance;
    /**
     * Set to true when registerListener adds this collector to WifiMonitor.
     */
    public static boolean started = false;
    private static final long TWO_MINUTES_MS = TimeUnit.MINUTES.toMillis(2);
    private static final long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);
    private static final long TWENTY_SECONDS_MS = TimeUnit.SECONDS.toMillis(20);
    private static final long FOUR_SECONDS_MS = TimeUnit.SECONDS.toMillis(4);   
    /**
     * 500 ms, the floor for both updateInterval and sendInterval so the update task is never
     * posted more often than twice a second.
     */
    private static final long MIN_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(500);
    /**
     * Posted on handler to rerun updateMetrics; requestMetricsUpdate removes any pending copy
     * before posting again, so a repost replaces rather than adds.
     */
    private final Runnable updateRunnable = new StatusCheckTask(this);
    /**
     * Guards only the lazy creation of instance, not the collector's own state, which its
     * synchronized methods protect.
     */
    private static final Object LOCK = new Object();
    /**
     * Fallbacks for getCollectingBssid and getCollectingSsid, used only when SdkController has no
     * application context.
     */
    private String bssid;
    private String ssid;
    /**
     * Both intervals keep the values from the last pass that scheduled an update; when the
     * allowance runs out, stopMetrics is not involved and requestMetricsUpdate compares them to
     * choose the disconnect reason.
     */
    private long updateInterval;
    private long sendInterval;
    private long bytesUsed;
    private long durationMs;
    private TrafficCounter.TrafficMethod method;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the collector, so
     * updateRunnable always runs on that thread.
     */
    private Handler handler = new Handler();
    Context context;
    /**
     * Each is non-null while its worker thread runs and is reset through the clear helpers;
     * canSendMetricsEnd also requires one of them to be set.
     */
    Thread metricsStartThread;
    Thread metricsEndThread;
    Thread metricsCheckThread;

    // Helpers used by the background tasks running on their own threads

    static MetricsData updateMetricsId(MetricsCollector collector, String identifier, String id)
    {
        // Looks the stored row up by its identifier and saves it again with the new id; when no
        // row matches, nothing is written and null is returned.
        MetricsData data = MetricsDao.findMetricsData(collector.context, identifier);
        if(data != null)
        {
            data.id = id;
            MetricsDao.addMetricsData(collector.context, data);
        }
        return data;
    }

    static void sendFirstMetricsStart(MetricsCollector collector, String ssid, String bssid, long startTime, long secondsRemaining, long bytesRemaining, long bytesTotal, boolean forceConnect)
    {
        // Same as a normal start request except that isFirstUpdate is passed as true.
        collector.sendMetricsStart(ssid, bssid, startTime, secondsRemaining, bytesRemaining, bytesTotal, true, forceConnect);
    }

    static boolean deliverMetricsEnd(MetricsCollector collector, MetricsData data)
    {
        // Goes through sendMetricsEnd so the worker holds the collector's monitor for the whole
        // network call.
        return collector.sendMetricsEnd(data);
    }

    static Thread clearMetricsEndThread(MetricsCollector collector)
    {
        // Each clear helper nulls one thread field so the next request can start a fresh thread of
        // that kind; the returned value is always null.
        collector.metricsEndThread = null;
        return null;
    }

    static Thread clearMetricsCheckThread(MetricsCollector collector)
    {
        collector.metricsCheckThread = null;
        return null;
    }

    static Thread clearMetricsStartThread(MetricsCollector collector)
    {
        collector.metricsStartThread = null;
        return null;
    }

    private MetricsCollector(Context context)
    {
        // Only the context is set here; handler and updateRunnable come from field initialisers,
        // so the constructing thread must have a Looper.
        this.context = context;
    }

    private static MetricsCollector getStartedInstance(Context context)
    {
        // Unlike getInstance, this registers the listener, but only when it creates the instance;
        // an existing instance is returned unchanged.
        if(context == null)
        {
            throw new NullPointerException();
        }

        synchronized(LOCK)
        {
            if(instance == null)
            {
                instance = new MetricsCollector(context);
                instance.registerListener();
            }
        }

        return instance;
    }

    public static MetricsCollector getInstance(Context context)
    {
        // Returns the shared collector without registering it with WifiMonitor, so it receives no
        // connection events until startMonitoring runs.
        if(context == null)
        {
            throw new NullPointerException();
        }

        synchronized(LOCK)
        {
            if(instance == null)
            {
                instance = new MetricsCollector(context);
            }
        }

        return instance;
    }

    public static void startMonitoring(Context context)
    {
        // Creates the instance if needed, then registers it outside the lock on every call,
        // whether or not the instance is new.
        if(context == null)
        {
            throw new NullPointerException();
        }

        synchronized(LOCK)
        {
            if(instance == null)
            {
                instance = new MetricsCollector(context);
            }
        }

        instance.registerListener();
    }

    private void registerListener()
    {
        started = true;
        WifiMonitor.getInstance(context).addConnectionListener(this);
    }

    public static void resumeCollecting(Context context)
    {
        // Ensures a registered collector exists; the stored collecting state itself is left as it
        // is.
        MetricsCollector.getStartedInstance(context);
        isCollecting();
    }

    @Override
    public final void onConnectionChanged(WifiMonitor wifiMonitor, WifiStatus current)
    {
        // Reads the application context from SdkController rather than the field, so all of the
        // first block is skipped when none is available.
        Context context = SdkController.getAppContext();
        if(context != null && current != null && current.ssid != null && current.bssid != null)
        {
            if(AutoConnectAgent.isAutoConnectEnabled(context) && current.wfconnected)
            {
                // Connected to a different BSSID than the one being collected: record a last
                // update for the old network, cancel the pending rerun, then close that session
                // before a new one may start below.
                if(MetricsCollector.isCollecting() && getCollectingBssid() != null &&
                        !getCollectingBssid().equals(current.bssid))
                {
                    updateMetrics();
                    if(handler != null) handler.removeCallbacks(updateRunnable);
                    stopMetrics();
                }
                // Opens a session only when nothing is being collected and the BSSID has no
                // NetworksNoRemovedDao entry.
                if(!MetricsCollector.isCollecting() && NetworksNoRemovedDao.findNetworkNoRemoved(context, current.bssid) == null)
                {
                    // The "0x" SSID and the all-zero BSSID are skipped for the connect event;
                    // CONNECT_BSSID feeds the once-per-BSSID alert check in requestMetricsUpdate
                    // and is cleared in stopMetrics.
                    if(DorreraSDK.eventsListener != null && !current.ssid.equals("0x") && !current.bssid.equals("00:00:00:00:00:00")){
                        DorreraSDK.eventsListener.onConnect(current.ssid, current.bssid, isDorreraNetwork(current.ssid, current.bssid));

                        SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("CONNECT_BSSID", current.bssid);
                        editor.apply();
                    }
                    
                    // Collection starts only on recognised networks whose stored row is not
                    // already marked as past its threshold.
                    if(isDorreraNetwork(current.ssid,current.bssid) && !NetworksConnectedDao.isNetworkThresholdReached(context, current.bssid))
                    {
                        startMetrics(current.ssid, current.bssid);
                    }
                }

                // Uses current.connected, not wfconnected; starts the end and check tasks when no
                // end thread is running.
                if(current.connected && !current.ssid.equals("0x") && metricsEndThread == null)
                {
                    setMetricsEnd();
                }
            }
            else
            {
                // Auto-connect is off or the network is not wfconnected, so any open session gets
                // a final update and is closed.
                if(MetricsCollector.isCollecting())
                {
                    updateMetrics();
                    if(handler != null) handler.removeCallbacks(updateRunnable);
                    stopMetrics();
                }
            }
        }

        // Runs even when the first block was skipped; a recognised network that is no longer
        // wfconnected ends collection, but without a final updateMetrics call.
        if(current != null && current.ssid != null && current.bssid != null && isDorreraNetwork(current.ssid, current.bssid) &&
                MetricsCollector.isCollecting() && !current.wfconnected)
        {
            if(handler != null) handler.removeCallbacks(updateRunnable);
            stopMetrics();
        }
    }

    private synchronized void startMetrics(String ssid, String bssid)
    {
        // BSSIDs with a NetworksNoRemovedDao entry are ignored entirely.
        if(NetworksNoRemovedDao.findNetworkNoRemoved(context, bssid) == null)
        {
            if(isCollecting())
            {
                // Already collecting: refresh the current session first; the same BSSID keeps its
                // session unchanged, while a different one closes the old session before the new
                // one starts.
                updateMetrics();
                if(this.bssid == null || !this.bssid.equals(bssid))
                {
                    stopMetrics();
                }
                else
                {
                    return;
                }
            }

            this.ssid = ssid;
            this.bssid = bssid;
            bytesUsed = 0;
            durationMs = 0;

            // This must come before requestMetricsUpdate, which reads the collecting flag and
            // BSSID back from preferences; apply() updates the in-memory values at once, so the
            // read sees them.
            saveCollectingState(true, bssid, ssid);

            // isFirstUpdate true makes the current counter reading the session's starting byte
            // count.
            requestMetricsUpdate(context, getCurrentBytes(), true);

            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("METRICS_TO_REMOVE", ssid);
            editor.apply();

        }
    }

    public final synchronized void updateMetrics()
    {
        // Samples the traffic counter before the context fallback, then runs a regular update that
        // subtracts usage since the last stored update.
        long bytes = getCurrentBytes();

        if(context == null)
        {
            context = SdkController.getAppContext();
        }
        requestMetricsUpdate(context, bytes, false);

    }

    private void requestMetricsUpdate(Context context, long bytesTotal, boolean isFirstUpdate)
    {
        // Stays at two minutes when nothing is being collected, so the task is still reposted
        // every two minutes in that case.
        long delay = TWO_MINUTES_MS;

        if(MetricsCollector.isCollecting() && getCollectingBssid() != null)
        {
            long bytesRemaining;
            long remainingTime;
            boolean thresholdReached;
            long bytesThreshold;
            long timeThreshold;
            long timeFirstConnection;
            long bytesStartConnection;
            long timeStartConnection;
            long bytesLastUpdate;
            long timeLastUpdate;
            long defaultBytesRemaining;
            boolean creating;

            String bssid = getCollectingBssid();
            String ssid = getCollectingSsid();

            long nowTime = System.currentTimeMillis();

            // 1,200,000 ms by default; the nonzero-threshold branch below replaces it.
            long defaultRemainingTime = TimeUnit.SECONDS.toMillis(DEFAULT_TIME_LIMIT_SECONDS);
                
            ThresholdParams params = getThresholdParams(bssid);
            // No stored row for this BSSID and no start task running: report a session start.
            if(params == null && this.metricsStartThread == null)
            {
                sendMetricsStart(ssid, bssid, nowTime, 0, 0, 0, false, false);
            }
            
            // A row is reused only if it has both timestamps and was last updated today; any other
            // row is treated like a missing one.
            if(params != null && params.firstConnection != 0 && params.lastUpdateTimestamp != 0 && isSameDay(params.lastUpdateTimestamp))
            {
                remainingTime = params.timeRemaining;
                bytesRemaining = params.byteRemaining;
                bytesLastUpdate = params.bytes;
                timeLastUpdate = params.lastUpdateTimestamp;
                timeFirstConnection = params.firstConnection;
                thresholdReached = params.thresholdReached;
                timeThreshold = params.timeThreshold;
                bytesThreshold = params.byteThreshold;
                // On a first update, the session start counters restart at the current reading and
                // time, while the remaining allowance carries over from earlier today.
                bytesStartConnection = isFirstUpdate ? bytesTotal : params.byteStartConnection;
                timeStartConnection = isFirstUpdate ? nowTime : params.timeStartConnection;

                if(isFirstUpdate && this.metricsStartThread == null)
                {
                    sendMetricsStart(ssid, bssid, nowTime, 0, 0, 0, false, false);
                }

                defaultBytesRemaining = 1024*1024;
                creating = false;
            }
            else
            {
                // A stored row from an earlier day gets a new start, as a missing row does above.
                if(params != null && this.metricsStartThread == null)
                {
                    sendMetricsStart(ssid, bssid, nowTime, 0, 0, 0, false, false);
                }

                // New day or no row: fetch the limits, where weights[0] is bytes and weights[1] is
                // seconds.
                long[] weights = getThresholds(bssid);
                timeThreshold = 1000 * weights[1];
                bytesThreshold = weights[0];

                // With both limits zero, the session gets 20 minutes and 1 MiB.
                if(timeThreshold == 0 && bytesThreshold == 0)
                {
                    remainingTime = defaultRemainingTime;
                    bytesRemaining = 1024*1024;
                    defaultBytesRemaining = 1024*1024;
                }
                else
                {
                    // Example with the default limits of 20971520 bytes and 1200 s: remaining time
                    // is 1,200,000 - 2,400 = 1,197,600 ms and remaining bytes are 20,971,520 -
                    // 419,430 = 20,552,090.
                    defaultRemainingTime = weights[1] * 1000 - weights[1] * 2;
                    bytesRemaining = weights[0] - weights[0] * 2 / 100;
                    remainingTime = defaultRemainingTime;
                    defaultBytesRemaining = bytesRemaining;
                }

                // creating sends the next block down its reset branch, which reapplies the same
                // starting values.
                creating = true;
                thresholdReached = false;
                bytesStartConnection = bytesTotal;
                timeLastUpdate = nowTime;
                timeStartConnection = nowTime;
                bytesLastUpdate = 0;
                timeFirstConnection = nowTime;
            }
            
            boolean reachBytesPercent;
            boolean reachTimePercent;
            long elapsedTime;
            long elapsedBytes;

            if(isSameDay(timeLastUpdate) && !thresholdReached && !creating)
            {
                // Usage since the last stored update; on a first update the remaining allowance is
                // not reduced, and these deltas only feed the rate below.
                elapsedBytes = bytesTotal - bytesLastUpdate;

                if(!isFirstUpdate)
                {
                    bytesRemaining -= elapsedBytes;
                }

                elapsedTime = nowTime - timeLastUpdate;

                if(!isFirstUpdate)
                {
                    remainingTime -= elapsedTime;
                }

                if(!isFirstUpdate)
                {
                    // These flags use the stored session, from its start to its last update, not
                    // the current sample; exceeding either stored threshold stops scheduling.
                    long time = params.lastUpdateTimestamp - params.timeStartConnection;
                    long bytes = params.bytes - params.byteStartConnection;
                    reachTimePercent = params.timeThreshold < time;
                    reachBytesPercent = params.byteThreshold < bytes;
                }
                else
                {
                    reachBytesPercent = false;
                    reachTimePercent = false;
                }
            }
            else
            {
                // Also reached for a reused row whose thresholdReached is true: the remaining
                // values are reset, but the flag still forces delay to 0 below.
                elapsedBytes = 0;
                remainingTime = defaultRemainingTime;
                reachBytesPercent = false;
                reachTimePercent = false;
                bytesRemaining = defaultBytesRemaining;
                elapsedTime = 0;
            }

            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Scheduling continues only with more than 4 s and more than 30720 bytes left and no
            // threshold flag set; otherwise the delay-0 branch disconnects.
            if(remainingTime > FOUR_SECONDS_MS && bytesRemaining > 30720 && !thresholdReached && !reachBytesPercent && !reachTimePercent)
            {
                // The alarm fires two minutes before the time allowance ends; for example, 600,000
                // ms remaining gives now + 480,000 ms.
                long alarmTime = nowTime + remainingTime - TimeUnit.MINUTES.toMillis(2);

                Intent intent_alarm = new Intent(context, AlarmMetricsReceiver.class);
                // Request code 0 and flags 0 match the PendingIntent that cancelAlarm builds, so
                // the cancel on the next line removes any earlier alarm before this one is set.
                PendingIntent pi_alarm = PendingIntent.getBroadcast(context, 0, intent_alarm, 0);

                cancelAlarm(context);

                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pi_alarm);

                boolean timeAlert = false, bytesAlert = false;
                // With a 1,200,000 ms time threshold, the time alert triggers once remainingTime
                // drops below about 360,000 ms; bytes use the same factor.
                if(remainingTime < 0.30000000000000004 * timeThreshold)
                {
                    timeAlert = true;
                }
                if(bytesRemaining < 0.30000000000000004 * bytesThreshold)
                {
                    bytesAlert = true;
                }

                if(timeAlert || bytesAlert)
                {
                    if(DorreraSDK.eventsListener != null)
                    {
                        String biggerBssid = settings.getString("CONNECT_BSSID", null);
                        String biggerBssidPercent = settings.getString("THRESHOLD_PERCENTAGE_BSSID", null);

                        // The listener hears the alert once per BSSID: only when CONNECT_BSSID
                        // matches and none is recorded yet, or on every first update; the BSSID is
                        // then stored to suppress repeats.
                        if((biggerBssid != null && biggerBssid.equals(bssid) && biggerBssidPercent == null) || isFirstUpdate)
                        {
                            String metricsRemovedString = "time";
                            if(bytesAlert)
                            {
                                metricsRemovedString = "traffic";
                            }
                            DorreraSDK.eventsListener.onThresholdPercentageReached(ssid, bssid, metricsRemovedString);
                            editor.putString("THRESHOLD_PERCENTAGE_BSSID", bssid);
                            editor.apply();
                        }
                    }
                }
                else if(isFirstUpdate)
                {
                    // A first update with no alert clears the record so a later alert for this
                    // session can fire.
                    editor.remove("THRESHOLD_PERCENTAGE_BSSID");
                    editor.apply();
                }

                // Time related delay calculation
                delay = TWO_MINUTES_MS;
                // Example tiers: more than 360,000 ms left gives 30,000 ms; over 60,000 ms gives
                // 15,000 ms; over 20,000 ms gives 120000^0.9, about 37,255 ms; otherwise
                // 120000^0.6, about 1,115 ms.
                if(remainingTime > 3 * TWO_MINUTES_MS)
                {
                    delay = TWO_MINUTES_MS / 4;
                }
                else if(remainingTime <= 3 * TWO_MINUTES_MS && remainingTime > ONE_MINUTE_MS)
                {
                    delay = TWO_MINUTES_MS / 8;
                }
                else if (remainingTime  <= ONE_MINUTE_MS && remainingTime > TWENTY_SECONDS_MS)
                {
                    delay = (long) Math.pow(delay, 0.9);
                }
                else if(remainingTime <= TWENTY_SECONDS_MS)
                {
                    delay = (long) Math.pow(delay, 0.6);
                }

                if(delay < MIN_INTERVAL_MS)
                {
                    delay = MIN_INTERVAL_MS;
                }

                // When the delay would outlast the allowance, a quarter of the remainder is used
                // instead; for example, 30,000 ms left against a 37,255 ms delay gives 7,500 ms.
                updateInterval = delay > remainingTime ? remainingTime / 4 : delay;

                // Bytes related delay calculation
                long subs = TWO_MINUTES_MS;
                long rate;

                // The rate is in bytes per millisecond with integer division, so fewer bytes than
                // elapsed milliseconds gives 0 and subs stays at two minutes.
                if(elapsedTime != 0)
                {
                    rate = elapsedBytes / elapsedTime;
                }
                else
                {
                    rate = 0;
                }

                if(rate != 0)
                {
                    // ratio is the milliseconds left at the current rate. Examples at 100
                    // bytes/ms: 10,000,000 bytes gives 50,000 ms; 1,000,000 gives 10000^0.9, about
                    // 3,981 ms; 200,000 gives 44 ms, which is raised to 500. Exactly 500000 or
                    // 3000000 bytes take the halving branch.
                    long ratio = bytesRemaining / rate;
                    if(bytesRemaining < 3000000 && bytesRemaining > 500000)
                    {
                        subs = (long) Math.pow(ratio, 0.9);
                    }
                    else if(bytesRemaining < 500000)
                    {
                        subs = (long) Math.pow(ratio, 0.5);
                    }
                    else
                    {
                        subs = ratio / 2;
                    }
                }
                sendInterval = subs < MIN_INTERVAL_MS ? MIN_INTERVAL_MS : subs;

                // The next run comes at whichever of the time-based or traffic-based interval is
                // sooner.
                delay = Math.min(updateInterval, sendInterval);
            }
            else
            {
                // Zero marks the allowance as used up; the alarm is cancelled and nothing is
                // reposted.
                delay = 0;
                cancelAlarm(context);
            }
            
            // The row is rewritten unless a same-day row already marks the threshold as reached,
            // which keeps that row frozen for the rest of the day.
            if(params == null || !thresholdReached || !isSameDay(params.lastUpdateTimestamp))
            {
                MetricsParams paramsInsert = new MetricsParams();
                paramsInsert.bssid = bssid;
                paramsInsert.ssid = ssid;
                paramsInsert.timeRemaining = remainingTime;
                paramsInsert.byteRemaining = bytesRemaining;
                paramsInsert.bytes = bytesTotal;
                // The stored flag records whether this pass stopped scheduling.
                paramsInsert.thresholdReached = delay == 0;
                paramsInsert.byteThreshold = bytesThreshold;
                paramsInsert.timeThreshold = timeThreshold;
                paramsInsert.firstConnection = timeFirstConnection;
                paramsInsert.byteStartConnection = bytesStartConnection;
                paramsInsert.timeStartConnection = timeStartConnection;
                paramsInsert.lastUpdateTime = nowTime;
                // A fresh counter sample, which stopMetrics later subtracts from
                // byteStartConnection to get the session's traffic.
                paramsInsert.byteEndConnection = getCurrentBytes();

                NetworksConnectedDao.addNetworkConnected(context, paramsInsert);
            }

            if(delay == 0)
            {
                String removeReason = "byte";
                // updateInterval and sendInterval are not recomputed on this path, so their values
                // from the last scheduling pass decide whether time or bytes is reported.
                if(updateInterval <= sendInterval )
                {
                    removeReason = "time";
                }

                AutoConnectAgent.disconnectNetwork(context, removeReason, ssid, bssid);
            }

            if(remainingTime > TWO_MINUTES_MS)
            {
                // With more than two minutes left, the check task runs without deleting metrics,
                // unless a check thread is already running.
                checkMetricsData(false);
            }
        }

        if(delay > 0 && handler != null)
        {
            // Drops any pending run so only this delay applies.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, delay);
        }
    }

    public final synchronized void stopMetrics()
    {
        if(DorreraSDK.eventsListener != null)
        {
            // The listener is told about the disconnect before any state changes, even if nothing
            // was being collected.
            DorreraSDK.eventsListener.onDisconnect();
        }

        // The BSSID and SSID must be read before saveCollectingState clears them in preferences.
        String bssid = this.getCollectingBssid();
        String ssid = this.getCollectingSsid();
        saveCollectingState(false, null, null);

        cancelAlarm(context);

        if(context == null)
        {
            context = SdkController.getAppContext();
        }

        if(bssid != null && context != null)
        {
            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // CONNECT_BSSID survives only for a network marked as past its threshold, while the
            // alert marker is always cleared.
            if(!NetworksConnectedDao.isNetworkThresholdReached(context, bssid))
            {
                editor.remove("CONNECT_BSSID");
            }
            editor.remove("THRESHOLD_PERCENTAGE_BSSID");
            editor.apply();

            ThresholdParams params = getThresholdParams(bssid);
            if(params != null)
            {
                // Totals come from the stored row: traffic from the start and end counters,
                // duration from the session start to the last update.
                long total_bytes = params.byteEndConnection - params.byteStartConnection;
                long total_time = params.lastUpdateTimestamp - params.timeStartConnection;
                long started = params.timeStartConnection;

                MetricsData data = null;
                String identifier;
                if(bssid != null && started != 0)
                {
                    // A row keyed by BSSID plus the start time supplies the device id and profile
                    // fields; without it, they stay null or 0.
                    identifier = bssid + started;
                    data = MetricsDao.findMetricsData(context, identifier);
                }

                String deviceId = data != null ? data.id : null;
                int age = data != null ? data.age : 0;
                String gender = data != null ? data.gender : null;
                String country = data != null ? data.country : null;
                String lang = data != null ? data.language : null;
                String email = data != null ? data.mail : null;

                // The summary row is stored under the same key data, replacing or adding the
                // session record that setMetricsEnd below will try to send.
                MetricsData metricsData = new MetricsData(bssid, ssid, params.lastUpdateTimestamp, params.timeStartConnection, total_bytes, total_time, deviceId, true, age, gender, country, lang, email);
                MetricsDao.addMetricsData(context, metricsData);
            }

            // WifiMonitor is refreshed and the metrics network removed before the end and check
            // tasks start.
            WifiMonitor.getInstance(context).refresh();
            AutoConnect.removeMetricsNetwork(SdkController.getAppContext());

            setMetricsEnd();
        }
    }

    private long getCurrentBytes()
    {
        // The counting method is loaded from "pref_metrics" once, then cached in the field.
        if(method == null)
        {
            SharedPreferences prefs = context.getSharedPreferences("pref_metrics", Context.MODE_PRIVATE);
            method = TrafficCounter.TrafficMethod.fromCode(prefs.getInt("method", 0));
        }

        TrafficCounter.TrafficMethod currentMethod = method;
        TrafficCounter.TrafficSample ts;
        switch(currentMethod)
        {
            case DETECT:
            {
                // Use the first source that reports any traffic
                long trafficStatsBytes = TrafficCounter.readTrafficStatsBytes();
                if(trafficStatsBytes > 0)
                {
                    ts = new TrafficCounter.TrafficSample(trafficStatsBytes, TrafficCounter.TrafficMethod.TRAFFIC_STATS);
                    break;
                }
                long procBytes = TrafficCounter.readProcBytes();
                if(procBytes > 0)
                {
                    ts = new TrafficCounter.TrafficSample(procBytes, TrafficCounter.TrafficMethod.PROC);
                    break;
                }
                long sysBytes = TrafficCounter.readSysBytes();
                if(sysBytes > 0)
                {
                    ts = new TrafficCounter.TrafficSample(sysBytes, TrafficCounter.TrafficMethod.SYS);
                    break;
                }
                ts = new TrafficCounter.TrafficSample(0, TrafficCounter.TrafficMethod.UNSUPPORTED);
                break;
            }
            case TRAFFIC_STATS:
                ts = new TrafficCounter.TrafficSample(TrafficCounter.readTrafficStatsBytes(), TrafficCounter.TrafficMethod.TRAFFIC_STATS);
                break;
            case PROC:
                ts = new TrafficCounter.TrafficSample(TrafficCounter.readProcBytes(), TrafficCounter.TrafficMethod.PROC);
                break;
            case SYS:
                ts = new TrafficCounter.TrafficSample(TrafficCounter.readSysBytes(), TrafficCounter.TrafficMethod.SYS);
                break;
            default:
                ts = new TrafficCounter.TrafficSample(0, TrafficCounter.TrafficMethod.UNSUPPORTED);
                break;
        }

        // A detected source replaces the stored method so later calls skip detection; UNSUPPORTED
        // is never saved, so a failed detection is retried next time.
        if(ts.method != method && ts.method != TrafficCounter.TrafficMethod.UNSUPPORTED)
        {
            TrafficCounter.TrafficMethod methodToSave = ts.method;
            context.getSharedPreferences("pref_metrics", Context.MODE_PRIVATE).edit().putInt("method", methodToSave.code).apply();
            method = methodToSave;
        }

        long nowbytes = ts.bytes;
        // Negative readings are clamped to 0, so a missing counter reads as no traffic.
        if(nowbytes < 0)
        {
            nowbytes = 0;
        }

        return nowbytes;
    }

    private ThresholdParams getThresholdParams(String bssid)
    {
        MetricsParams data = null;
        ThresholdParams params = null;

        // Returns null for a null BSSID or a missing row; otherwise it copies the stored
        // MetricsParams field by field, with lastUpdateTime stored as lastUpdateTimestamp.
        if(bssid != null)
        {
            data = NetworksConnectedDao.findNetworkConnected(context, bssid);
        }

        if(data != null)
        {
            params = new ThresholdParams();
            params.timeRemaining = data.timeRemaining;
            params.byteRemaining = data.byteRemaining;
            params.bytes = data.bytes;
            params.lastUpdateTimestamp = data.lastUpdateTime;
            params.thresholdReached = data.thresholdReached;
            params.timeThreshold = data.timeThreshold;
            params.byteThreshold = data.byteThreshold;
            params.firstConnection = data.firstConnection;
            params.byteStartConnection = data.byteStartConnection;
            params.byteEndConnection = data.byteEndConnection;
            params.timeStartConnection = data.timeStartConnection;

        }

        return params;
    }

    synchronized void setMetricsEnd()
    {
        if(context != null)
        {
            // Runs the check task with deletion enabled, then the end task; each starts only if
            // its thread field is null, and nothing happens without a context.
            checkMetricsData(true);

            if(metricsEndThread == null)
            {
                metricsEndThread = new Thread(new MetricsEndTask(this));
                metricsEndThread.start();
            }
        }
    }

    private void checkMetricsData(boolean deleteMetrics)
    {
        // Not synchronized itself; each caller in this class holds the collector's monitor, which
        // keeps the null test and the start together.
        if(metricsCheckThread == null)
        {
            metricsCheckThread = new Thread(new MetricsCheckTask(this, deleteMetrics));
            metricsCheckThread.start();
        }
    }

    private synchronized boolean sendMetricsEnd(MetricsData data)
    {
        // The result stays true unless reading "_status" throws, including when nothing is sent or
        // the request fails; the stored row is deleted only on a "success" status.
        boolean sent = true;

        // canSendMetricsEnd needs one worker thread field to be set, so this sends only when
        // called while such a task is running.
        if(context != null && canSendMetricsEnd(context, data))
        {
            ConnectionRequest connectionRequest = new ConnectionRequest(data);
            ApiResponse result = connectionRequest.executeConnection();
            if(result != null)
            {
                if(result.isSuccessful())
                {
                    try
                    {
                        if(result.json.get("_status").equals("success"))
                        {
                            MetricsDao.deleteMetricsData(context, data.identifier);
                        }
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                        sent = false;
                    }
                }
            }
        }

        return sent;
    }

    final synchronized void sendMetricsStart(String ssid, String bssid, long startTime, long secondsRemaining, long bytesRemaining, long bytesTotal, boolean isFirstUpdate, boolean forceConnect)
    {
        // Skipped when there is no context, no connection, or a start task is already running; the
        // task gets a mutable one-element array whose only entry is null.
        if(context != null && isNetworkAvailable(context) && metricsStartThread == null)
        {
            String[] idMetrics = {null};
            metricsStartThread = new Thread(new MetricsStartTask(this, bssid, startTime, bytesTotal, secondsRemaining, bytesRemaining, isFirstUpdate, forceConnect, ssid, idMetrics));
            metricsStartThread.start();
        }
    }

    public static boolean isDorreraNetwork(String full_ssid, String bssid)
    {
        boolean result = false;
        String prefix;

        Context context = SdkController.getAppContext();
        // The SSID pattern is read from preferences once and cached in PasswordFetcher.apiPattern;
        // "NoNe" means no pattern is set.
        if(context != null && PasswordFetcher.apiPattern == null)
        {
            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            prefix = settings.getString("X-Dorrera-Sdk-Pattern", "NoNe");
            PasswordFetcher.apiPattern = prefix;

        }
        else
        {
            prefix = PasswordFetcher.apiPattern;
        }

        byte[] idx = EncryptionTable.computeIndex(bssid);
        // Returns false while the table is null, empty, loading or being updated, or when no index
        // can be computed for the BSSID.
        if(idx != null && EncryptionTable.encryptionTable != null && EncryptionTable.encryptionTable.size() > 0 && !EncryptionTable.loading && EncryptionTable.updateThread == null)
        {
            String key = new String(Base64.encode(idx, Base64.NO_WRAP));
            if(prefix != null && !prefix.equals("NoNe"))
            {
                // With a pattern set, the SSID must contain a match and the Base64 key must be in
                // the table; without a pattern, the key alone decides. The pattern is compiled on
                // every call.
                Pattern pat = Pattern.compile(prefix);

                if(pat != null && full_ssid != null)
                {
                    result = pat.matcher(full_ssid).find() && EncryptionTable.encryptionTable.containsKey(key);
                }
            }
            else
            {
                result = EncryptionTable.encryptionTable.containsKey(key);
            }
        }
        return result;
    }

    private static long[] parseMeta(byte[] bytes)
    {
        // The defaults are 20 MiB and 1200 s. If the JSON parses but lacks "user_limit_second",
        // limits[0] is already updated while limits[1] keeps its default.
        long[] limits = new long[]{1024*1024*20,DEFAULT_TIME_LIMIT_SECONDS};
        if(bytes != null)
        {
            String meta = new String(bytes);
            JSONObject json;
            try
            {
                json = new JSONObject(meta);
                limits[0] = json.getLong("user_limit_byte");
                limits[1] = json.getLong("user_limit_second");
            }
            catch(JSONException e)
            {
            }
        }

        return limits;
    }

    private static long[] getThresholds(String bssid)
    {
        byte[] idx;
        String key;
        // The same defaults apply when the BSSID is null, has no index, or matches no table entry.
        long[] weights = new long[]{1024*1024*20,DEFAULT_TIME_LIMIT_SECONDS};

        if(EncryptionTable.encryptionTable == null)
        {
            EncryptionTable.loadTable();
        }
        
        if(bssid != null && (idx = EncryptionTable.computeIndex(bssid)) != null)
        {
            key = new String(Base64.encode(idx, Base64.NO_WRAP));
            if(EncryptionTable.encryptionTable != null)
            {
                // A linear scan for the matching key; its salt bytes are parsed as the JSON
                // limits.
                for(String keyTable : EncryptionTable.encryptionTable.keySet())
                {
                    if(keyTable.equals(key))
                    {
                        weights = parseMeta(EncryptionTable.encryptionTable.get(keyTable).saltBytes);
                        break;
                    }
                }
            }
        }
        return weights;
    }

    public static boolean isSameDay(long date2)
    {
        // Compares year and day of year in the default time zone and locale calendar, so a
        // timestamp of 0 counts as the same day only on that calendar date.
        Date date1 = new Date(date2);
        Date date = new Date(System.currentTimeMillis());

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date);

        return ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));
    }

    static boolean isNetworkAvailable(Context context)
    {
        boolean isWifiConnected = false;

        // Wi-Fi-only mode requires an IP connection; otherwise a plain connected state is enough.
        if(SdkController.isWifiOnly(context))
        {
            isWifiConnected =  WifiMonitor.getInstance(context).isIpConnected();
        }
        else
        {
            isWifiConnected =  WifiMonitor.getInstance(context).isConnected();
        }

        return isWifiConnected;
    }
    
    private boolean canSendMetricsEnd(Context context, MetricsData metricsData)
    {
        boolean can = false;
        
        // Requires connectivity, the row's end flag, and at least one running worker thread.
        if(MetricsCollector.isNetworkAvailable(context) && metricsData.end)
        {
            if(metricsEndThread != null || metricsCheckThread != null || metricsStartThread != null)
            {
                can = true;
            }
        }
        
        return can;
    }

    private final class ThresholdParams
    {
        /**
         * An in-memory copy of one NetworksConnectedDao row, used only within a single update or
         * stop.
         */
        long timeRemaining;
        long byteRemaining;
        long bytes;
        long lastUpdateTimestamp;
        boolean thresholdReached;
        long timeThreshold;
        long byteThreshold;
        long firstConnection;
        long byteStartConnection;
        long byteEndConnection;
        long timeStartConnection;
    }

    /**
     * Stores the collecting state
     */
    private static void saveCollectingState(boolean isCollecting, String bssid, String ssid)
    {
        Context context = SdkController.getAppContext();
        if(context != null)
        {
            // Stopping passes nulls, and putString with null removes those keys; without an
            // application context, nothing is stored and the previous state remains.
            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("COLLECTING", isCollecting);
            editor.putString("BSSID_COLLECTING", bssid);
            editor.putString("SSID_COLLECTING", ssid);
            editor.apply();
        }
    }

    /**
     * Returns the current collecting state
     *
     * @return true if the SDK collects data, false otherwise
     */
    public static boolean isCollecting()
    {
        // Without an application context, this reports false whatever was stored.
        Context context = SdkController.getAppContext();
        return context != null && context.getSharedPreferences("SDK", Context.MODE_PRIVATE).getBoolean("COLLECTING", false);
    }

    final String getCollectingBssid()
    {
        String bssidCollecting;
        // The field is used only when there is no application context; otherwise the stored value,
        // possibly null, is returned.
        Context context = SdkController.getAppContext();
        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            bssidCollecting = settings.getString("BSSID_COLLECTING", null);
        }
        else
        {
            bssidCollecting = bssid;
        }

        return  bssidCollecting;
    }

    private String getCollectingSsid()
    {
        String ssidCollecting;
        // Follows the same rule as getCollectingBssid, using the SSID key and field.
        Context context = SdkController.getAppContext();
        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            ssidCollecting = settings.getString("SSID_COLLECTING", null);
        }
        else
        {
            ssidCollecting = ssid;
        }

        return ssidCollecting;
    }

    /**
     * Cancels Alarm
     */
    private void cancelAlarm(Context context)
    {
        try
        {
            // The intent targets the same receiver with request code 0 as the alarm set in
            // requestMetricsUpdate, which lets cancel match it; any exception, such as a null
            // context, is printed and ignored.
            Intent intent = new Intent(this.context,AlarmMetricsReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
