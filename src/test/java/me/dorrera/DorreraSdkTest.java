/*
 * Robolectric test of the public DorreraSDK entry points: initialisation, the preference flags
 * that turn auto-connect on and off, the Wi-Fi broadcast receiver, and the stored user profile.
 * State is static or kept in the "SDK" preferences, so each step's assertions depend on the calls
 * before it.
 */
package me.dorrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.listener.ConnectionReceiver;
import me.dorrera.listener.DorreraSDK;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.sdk.autoconnect.SdkController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorreraSdkTest {

    @Test
    public void initializePreferencesAndUser() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.DEBUG));
        // A second initialise must return false and keep the first key and the DEBUG environment,
        // as the next two asserts check.
        assertFalse(DorreraSDK.initialize(context, "other", DorreraSDK.EnvironmentType.PROD));
        assertEquals("client-key", SdkController.getSdkKey());
        assertFalse(SdkController.isProduction());

        DorreraSDK.setPreferences(context, true, false, true);
        assertTrue(AutoConnectAgent.isAutoConnectEnabled(context));
        assertTrue(SdkController.isStatsEnabled(context));
        DorreraSDK.setPreferences(context, false, false, false);
        assertFalse(AutoConnectAgent.isAutoConnectEnabled(context));
        // Off, a Wi-Fi broadcast starts nothing; on, it registers the agent and the metrics.
        new ConnectionReceiver().onReceive(context, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertFalse(AutoConnectAgent.registered || MetricsCollector.started);
        DorreraSDK.setPreferences(context, true, false, true);
        new ConnectionReceiver().onReceive(context, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(AutoConnectAgent.registered && MetricsCollector.started);

        // Locale.FRANCE must be stored as country FR and language fr. The stored id must make
        // isAnonymous false, since isAnonymous reads SDK_USER_MAIL through the app context.
        DorreraSDK.setUser(context, 30, DorreraSDK.Gender.FEMALE, Locale.FRANCE, "user@mail.example");
        SharedPreferences prefs = context.getSharedPreferences("SDK", 0);
        assertEquals(30, prefs.getInt("SDK_USER_AGE", 0));
        assertEquals("FR", prefs.getString("SDK_USER_COUNTRY", null));
        assertEquals("fr", prefs.getString("SDK_USER_LANGUAGE", null));
        assertFalse(SdkController.isAnonymous());
    }
}
