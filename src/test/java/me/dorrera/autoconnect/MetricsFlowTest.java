package me.dorrera.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.util.concurrent.TimeUnit;

import me.dorrera.example.HostExample;
import me.dorrera.listener.AlarmMetricsReceiver;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.storage.MetricsParams;
import me.dorrera.storage.NetworksConnectedDao;
import me.dorrera.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetricsFlowTest {

    private static final String CITY = "aa:bb:cc:dd:ee:01";

    /** Metrics from the connection on: alarm updates, percentage event, new day, used up, roaming. */
    @Test
    public void alarmsCountTheDaysAllowanceAndDisconnectWhenItIsUsedUp() throws Exception {
        ApiServer server = new ApiServer(0, "stubs/networks.csv");
        try {
            HostExample host = new HostExample();
            Context context = HostExample.withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
            host.run(context, "stubs/scan.csv");

            // The collector's alarm goes to the manifest's AlarmMetricsReceiver, which updates the row.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
            assertEquals(AlarmMetricsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            long lastUpdate = lastUpdateAfterTheCheck(context);
            alarm.operation.send();
            HostExample.idle();
            assertTrue(NetworksConnectedDao.findNetworkConnected(context, CITY).lastUpdateTime > lastUpdate);

            // So does the collector's own update (StatusCheckTask), due 30 s later.
            lastUpdate = lastUpdateAfterTheCheck(context);
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertTrue(NetworksConnectedDao.findNetworkConnected(context, CITY).lastUpdateTime > lastUpdate);

            // Under 30% of the hour left: the percentage event, once.
            fireWithRow(context, TimeUnit.MINUTES.toMillis(15), System.currentTimeMillis(), false);
            fireWithRow(context, TimeUnit.MINUTES.toMillis(14), System.currentTimeMillis(), false);
            assertEquals(1, host.events.stream().filter("onThresholdPercentageReached time"::equals).count());

            // A row last updated yesterday and used up: the day's allowance starts again from the
            // meta, and the day's session is started on the server.
            int starts = starts(server);
            MetricsParams row = fireWithRow(context, 0, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1), true);
            assertEquals(3600 * 998, row.timeRemaining, 1000);
            assertFalse(row.thresholdReached);
            for (int i = 0; i < 100 && starts(server) == starts; i++)
                HostExample.idle();
            assertTrue(server.requests.toString(), starts(server) > starts);

            // A meta with no limits at all gives the default 20 minutes.
            String index = Base64.encodeToString(EncryptionTable.computeIndex(CITY), Base64.NO_WRAP);
            EncryptionTable.encryptionTable.get(index).saltBytes = "{\"user_limit_byte\":0,\"user_limit_second\":0}".getBytes();
            row = fireWithRow(context, 0, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1), true);
            assertEquals(1200000, row.timeRemaining);
            assertFalse(row.thresholdReached);

            // Under four seconds left: the network is disconnected and forgotten, and the host told.
            row = fireWithRow(context, 3000, System.currentTimeMillis(), false);
            assertTrue(row.thresholdReached);
            assertTrue(host.events.toString(), host.events.contains("onThresholdReached time"));
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
                assertFalse(configuration.SSID, configuration.SSID.contains("CityWifi"));

            // Forgotten, the network drops and the radio roams to an entry without limits in its
            // meta: the session ends, the new one is started and gets the defaults of 20 MiB and
            // 20 minutes.
            starts = starts(server);
            HostExample.connect(context, "CityWifi-Park", "aa:bb:cc:dd:ee:02", -1);
            HostExample.broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            for (int i = 0; i < 100 && starts(server) == starts; i++)
                HostExample.idle();
            assertTrue(host.events.toString(), host.events.contains("onDisconnect"));
            assertTrue(server.requests.toString(), starts(server) > starts);
            MetricsParams park = NetworksConnectedDao.findNetworkConnected(context, "aa:bb:cc:dd:ee:02");
            assertEquals(20 * 1024 * 1024, park.byteThreshold);
            assertEquals(1200000, park.timeThreshold);
        } finally {
            server.stop();
        }
    }

    private static int starts(ApiServer server) {
        return server.requests.toString().split("POST /1.1/connection ", -1).length - 1;
    }

    /** Waits for the collector's check, a thread that updates the row too; then a moment passes. */
    private static long lastUpdateAfterTheCheck(Context context) throws Exception {
        Thread check = MetricsCollector.getInstance(context).metricsCheckThread;
        if (check != null)
            check.join(10000);
        Thread.sleep(20);
        return NetworksConnectedDao.findNetworkConnected(context, CITY).lastUpdateTime;
    }

    /** Sets the stored row of CityWifi once the check is done; then the alarm's broadcast arrives. */
    private static MetricsParams fireWithRow(Context context, long timeRemaining, long lastUpdateTime, boolean reached) throws Exception {
        lastUpdateAfterTheCheck(context);
        MetricsParams row = NetworksConnectedDao.findNetworkConnected(context, CITY);
        row.timeRemaining = timeRemaining;
        row.lastUpdateTime = lastUpdateTime;
        row.thresholdReached = reached;
        NetworksConnectedDao.addNetworkConnected(context, row);
        new AlarmMetricsReceiver().onReceive(context, null);
        return NetworksConnectedDao.findNetworkConnected(context, CITY);
    }
}
