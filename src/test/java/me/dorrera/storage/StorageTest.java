/*
 * Checks the storage layer against the database Robolectric provides. Rows written through the
 * DAOs are read back after their in-memory maps are cleared, and deleting a row clears its
 * threshold flag. The metrics row is found under a key joining two constructor values. A second
 * test resets the maps and loaded flags, as a new process would start, and checks that lists still
 * include earlier rows. A third checks the table's BSSID index and the same-day rule.
 */
package me.dorrera.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.sdk.autoconnect.EncryptionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void daosRoundTripThroughTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        MetricsParams row = new MetricsParams();
        row.bssid = "aa:bb:cc:dd:ee:01";
        row.ssid = "CityWifi";
        row.timeRemaining = 60000;
        row.thresholdReached = true;
        row.lastUpdateTime = System.currentTimeMillis();
        NetworksConnectedDao.addNetworkConnected(context, row);
        // With networksMap cleared, the read below has to show what reached the database.
        NetworksConnectedDao.networksMap.clear();
        MetricsParams read = NetworksConnectedDao.findNetworkConnected(context, row.bssid);
        assertEquals(60000, read.timeRemaining);
        assertTrue(NetworksConnectedDao.isNetworkThresholdReached(context, row.bssid));
        // Delete returns true for an existing row; afterwards the threshold check gives false, as
        // for an unknown BSSID.
        assertTrue(NetworksConnectedDao.deleteNetworkConnected(context, row.bssid));
        assertFalse(NetworksConnectedDao.isNetworkThresholdReached(context, row.bssid));

        // An unmarked BSSID gives null before the add.
        assertNull(NetworksNoRemovedDao.findNetworkNoRemoved(context, "aa:bb:cc:dd:ee:02"));
        NetworksNoRemovedDao.addNetworkNoRemoved(context, "aa:bb:cc:dd:ee:02", "Park");
        assertNotNull(NetworksNoRemovedDao.findNetworkNoRemoved(context, "aa:bb:cc:dd:ee:02"));

        // The row is then found under "ab1000", the first argument followed by the fourth.
        MetricsData data = new MetricsData("ab", "CityWifi", 0, 1000, 0, 0, null, false, 30, "FEMALE", "FR", "fr", null);
        MetricsDao.addMetricsData(context, data);
        assertEquals("CityWifi", MetricsDao.findMetricsData(context, "ab1000").ssid);
        assertTrue(MetricsDao.deleteMetricsData(context, "ab1000"));
        // After deletion the same key finds nothing.
        assertNull(MetricsDao.findMetricsData(context, "ab1000"));
    }

    @Test
    public void listsHoldRowsStoredBeforeThisProcess() {
        Context context = RuntimeEnvironment.getApplication();
        MetricsDao.addMetricsData(context, new MetricsData("ab", "CityWifi", 0, 1000, 0, 0, "7", true, 30, "FEMALE", "FR", "fr", null));
        MetricsParams row = new MetricsParams();
        row.bssid = "aa:bb:cc:dd:ee:01";
        NetworksConnectedDao.addNetworkConnected(context, row);
        // Clearing both maps and resetting their loaded flags leaves the earlier rows only in the
        // database, as at the start of a new process.
        MetricsDao.metricsMap.clear();
        MetricsDao.metricsMapLoaded = false;
        NetworksConnectedDao.networksMap.clear();
        NetworksConnectedDao.networksMapLoaded = false;

        MetricsDao.addMetricsData(context, new MetricsData("cd", "CityWifi", 0, 2000, 0, 0, null, false, 30, "FEMALE", "FR", "fr", null));
        // One row stored before the reset plus one after: the list must load the old row too,
        // giving 2, not 1.
        assertEquals(2, MetricsDao.listMetricsData(context).size());
        MetricsParams next = new MetricsParams();
        next.bssid = "aa:bb:cc:dd:ee:02";
        NetworksConnectedDao.addNetworkConnected(context, next);
        // The same holds for connected networks: the old BSSID and the new one.
        assertEquals(2, NetworksConnectedDao.listNetworksConnected(context).size());
    }

    @Test
    public void indexIgnoresBssidFormAndDayRuleHoldsAtZero() {
        // The lower-case colon form and the upper-case dash form of one BSSID must give equal
        // indexes; Arrays.equals compares the arrays' contents.
        assertTrue(java.util.Arrays.equals(EncryptionTable.computeIndex("aa:bb:cc:dd:ee:01"),
                EncryptionTable.computeIndex("AA-BB-CC-DD-EE-01")));
        // A null BSSID yields a null index.
        assertNull(EncryptionTable.computeIndex(null));
        assertTrue(MetricsCollector.isSameDay(System.currentTimeMillis()));
        // Time 0, the epoch, is not today.
        assertFalse(MetricsCollector.isSameDay(0));
    }
}
