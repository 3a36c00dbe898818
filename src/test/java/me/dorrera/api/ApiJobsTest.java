/*
 * Robolectric tests that run the API jobs against a local ApiServer stub serving
 * stubs/networks.csv. They cover fetching, decrypting, saving and reloading the password table,
 * refused and failed fetches, a malformed entry, and the connection start and end reports. The
 * work runs on background threads, so each test polls files, static thread fields or flags with
 * short sleeps and idles the main looper between checks.
 */
package me.dorrera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.io.File;

import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.example.HostExample;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.model.SecurityInfo;
import me.dorrera.listener.DorreraSDK;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.storage.MetricsData;
import me.dorrera.stub.ApiServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {

    private ApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(0, "stubs/networks.csv");
        // The host context points at the stub's base URL before any request is made.
        context = HostExample.withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
        // Initialisation succeeds only once per process, so it runs only if needed; setAppContext
        // still swaps in this test's context either way.
        if (!SdkController.isInitialized())
            DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.DEBUG);
        SdkController.setAppContext(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesDecryptsAndSavesTheTable() throws Exception {
        new PasswordFetcher().start(context, () -> { });
        File table = new File(context.getFilesDir(), "keytable");
        // Polls up to 200 rounds of 50 ms, about 10 s, until the keytable file exists and the save
        // thread field has been cleared.
        for (int i = 0; i < 200 && (!table.exists() || EncryptionTable.saveThread != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(table.exists());
        assertEquals(2, context.getSharedPreferences("SDK", 0).getInt("PWD_NUMBER", 0));
        assertTrue(MetricsCollector.isDorreraNetwork("CityWifi", "AA-BB-CC-DD-EE-01"));
        // A BSSID that is not in the table is rejected even though its SSID matches the first
        // check.
        assertFalse(MetricsCollector.isDorreraNetwork("Other", "aa:bb:cc:dd:ee:09"));
        // The server's SSID pattern is checked on every call, not only the first.
        assertFalse(MetricsCollector.isDorreraNetwork("Other", "aa:bb:cc:dd:ee:01"));

        // The password of a scanned network is looked up by its index and decrypted.
        ScanResult scan = new ScanResult();
        scan.SSID = "CityWifi";
        scan.BSSID = "aa:bb:cc:dd:ee:01";
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // The connection-model network is wrapped in the autoconnect-model WifiNetwork; 2412 MHz
        // is the frequency of 2.4 GHz channel 1.
        WifiNetwork network = WifiNetwork.create(context, new me.dorrera.connection.model.WifiNetwork(
                scan.SSID, scan.BSSID, 2412, 3, SecurityInfo.fromScanResult(scan), -1));
        // A matching plaintext shows that the lookup found the entry and that decryption produced
        // the stub's password.
        assertEquals("city-secret-1", EncryptionTable.getPlainPassword(network));

        // The saved table is loaded again and checked against PWD_NUMBER.
        EncryptionTable.encryptionTable = null;
        EncryptionTable.loadTable();
        assertEquals(2, EncryptionTable.encryptionTable.size());
        // Raising PWD_NUMBER to 3 makes the count disagree with the two stored entries. Because
        // the failure timestamp was cleared first, a positive value afterwards shows that
        // loadTable recorded the mismatch.
        context.getSharedPreferences("SDK", 0).edit().putInt("PWD_NUMBER", 3).remove("TIMESTAMP_PWD_FAILURE").commit();
        EncryptionTable.encryptionTable = null;
        EncryptionTable.loadTable();
        assertTrue(context.getSharedPreferences("SDK", 0).getLong("TIMESTAMP_PWD_FAILURE", 0) > 0);
    }

    @Test
    public void aRefusedFetchOrANetworkFailureEndsTheFetchAsAFailure() throws Exception {
        // A key the server refuses: the fetch ends with the status "failed".
        SdkController.initialize(context, "", DorreraSDK.EnvironmentType.DEBUG);
        // The key is put back before asserting, so later tests never run with the empty one.
        boolean[] refused = {false};
        new PasswordFetcher().start(context, () -> refused[0] = true);
        for (int i = 0; i < 100 && !refused[0]; i++)
            Thread.sleep(50);
        SdkController.initialize(context, "client-key", DorreraSDK.EnvironmentType.DEBUG);
        assertTrue(refused[0]);

        // With the stub stopped, the fetch must still call back, write no keytable and set the
        // failure timestamp.
        server.stop();
        boolean[] done = {false};
        new PasswordFetcher().start(context, () -> done[0] = true);
        for (int i = 0; i < 100 && !done[0]; i++)
            Thread.sleep(50);
        assertTrue(done[0]);
        assertFalse(new File(context.getFilesDir(), "keytable").exists());
        assertTrue(context.getSharedPreferences("SDK", 0).getLong("TIMESTAMP_PWD_FAILURE", 0) > 0);
    }

    @Test
    public void anEntryWithoutItsThreeFieldsIsSkippedAndTheRestSaved() throws Exception {
        // The first entry has one field instead of three and is skipped. The second, with three
        // fields, is stored under its first field.
        EncryptionTable.updateTable(new JSONArray().put("AQ==").put("AQ==,Ag==,Aw=="), false);
        File table = new File(context.getFilesDir(), "keytable");
        // Waits until both the update thread and the save thread fields are cleared and the file
        // exists.
        for (int i = 0; i < 100 && (EncryptionTable.updateThread != null || EncryptionTable.saveThread != null || !table.exists()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(table.exists());
        assertTrue(EncryptionTable.encryptionTable.containsKey("AQ=="));
    }

    @Test
    public void reportsAConnectionAndItsEnd() throws Exception {
        // The stub answers the start report with an id under _payload._id, and the end report must
        // carry that id to succeed.
        ApiResponse start = new ConnectionStartRequest(1000L).send();
        String id = start.json.getJSONObject("_payload").getString("_id");
        MetricsData data = new MetricsData();
        data.bssid = "aa:bb:cc:dd:ee:01";
        data.id = id;
        data.endConnectionTime = 2000L;
        assertEquals("success", new ConnectionRequest(data).executeConnection().json.getString("_status"));
        // The stub keeps the end report by id, with the BSSID upper-cased and its colons turned
        // into dashes.
        assertTrue(server.connections.get(id).contains("AA-BB-CC-DD-EE-01"));
        data.id = "unknown";
        assertEquals("failed", new ConnectionRequest(data).executeConnection().json.getString("_status"));
    }
}
