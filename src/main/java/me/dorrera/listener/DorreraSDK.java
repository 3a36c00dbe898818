/*
 * Static client entry point that forwards initialization, preferences and user data to
 * SdkController. It also holds the single EventsListener that AutoConnectAgent reports disconnects
 * and reached thresholds to. addEventsListener replaces any earlier listener, and callers check
 * the field for null before each event.
 */
package me.dorrera.listener;

import android.content.Context;

import java.util.Locale;

import me.dorrera.sdk.autoconnect.SdkController;

public class DorreraSDK
{

    // Server environment
    public enum EnvironmentType
    {
        PROD,
        DEBUG
    }

    public enum Gender
    {
        MALE,
        FEMALE
    }


    public static EventsListener eventsListener = null;

    public static boolean initialize(Context appContext, String clientId, EnvironmentType environment)
    {
        // Returns false without initializing again when the SDK is already initialized; otherwise
        // returns the result of SdkController.initialize.
        return !SdkController.isInitialized() && SdkController.initialize( appContext, clientId, environment);
    }

    public static void setPreferences(Context appContext, boolean autoConnectEnable, boolean bannerEnable, boolean metricsEnable)
    {
        SdkController.setPreferences(appContext, autoConnectEnable, bannerEnable, metricsEnable);
    }

    public static void setUser(Context appContext, int age, Gender gender, Locale locale , String idUser)
    {
        SdkController.setUser(appContext, age, gender,locale, idUser);
    }




    public static void addEventsListener(EventsListener eventsListener)
    {
        DorreraSDK.eventsListener = eventsListener;
    }

    /**
     * Plain data holder with public fields and no behavior.
     */
    public static class network
    {
        /** Network BSSID */
        public String bssid=null;

        /** Network SSID */
        public String ssid=null;

        /** Timestamp  */
        public int date;

        /** Amount of wifi data bytes used */
        public double totalBytes;

        /** Time passed in ms */
        public long totalTime;

        /** Latitude */
        public double lat;

        /** Longitude */
        public double lng;
    }

}
