package me.dorrera.sdk.autoconnect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import me.dorrera.R;
import me.dorrera.listener.DorreraSDK;

/**
 * Holds the state set by DorreraSDK: the app context, the client id (the SDK key sent with every
 * request), the environment, and the host's preferences and user profile in the "SDK"
 * preferences.
 */
public final class SdkController
{
    private static SdkController instance;
    private static Context appContext;
    private static String sdkKey;
    private static DorreraSDK.EnvironmentType environment;

    public static boolean initialize(Context context, String clientId, DorreraSDK.EnvironmentType environmentType)
    {
        setAppContext(context);
        sdkKey = clientId;
        environment = environmentType;
        return true;
    }

    public static boolean isInitialized()
    {
        return sdkKey != null;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static void setAppContext(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static String getSdkKey()
    {
        return sdkKey;
    }

    public static boolean isProduction()
    {
        return environment == DorreraSDK.EnvironmentType.PROD;
    }

    public static SdkController getInstance(Context context)
    {
        if (instance == null)
            instance = new SdkController();
        return instance;
    }

    /** Stores the flags, then starts AutoConnect when it is on and stops it when it is off. */
    public static void setPreferences(Context context, boolean autoConnect, boolean banner, boolean metrics)
    {
        context.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit()
                .putBoolean("AUTOCONNECT_PREF", autoConnect)
                .putBoolean("BANNER_PREF", banner)
                .putBoolean("STATS_PREF", metrics)
                .apply();
        if (autoConnect)
            AutoConnectAgent.refreshNetworks(context);
        else
            AutoConnectAgent.stopAutoConnect(context);
    }

    public static boolean isAutoConnectEnabled(Context context)
    {
        return context.getSharedPreferences("SDK", Context.MODE_PRIVATE).getBoolean("AUTOCONNECT_PREF", false);
    }

    public static boolean isStatsEnabled(Context context)
    {
        return context.getSharedPreferences("SDK", Context.MODE_PRIVATE).getBoolean("STATS_PREF", false);
    }

    /** The user id is kept as SDK_USER_MAIL, the owner of the connection records. */
    public static void setUser(Context context, int age, DorreraSDK.Gender gender, Locale locale, String idUser)
    {
        context.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit()
                .putInt("SDK_USER_AGE", age)
                .putString("SDK_USER_GENDER", gender == null ? null : gender.name())
                .putString("SDK_USER_COUNTRY", locale == null ? null : locale.getCountry())
                .putString("SDK_USER_LANGUAGE", locale == null ? null : locale.getLanguage())
                .putString("SDK_USER_MAIL", idUser)
                .apply();
    }

    /** True while no user id is set. */
    public static boolean isAnonymous()
    {
        return appContext == null || appContext.getSharedPreferences("SDK", Context.MODE_PRIVATE).getString("SDK_USER_MAIL", null) == null;
    }

    /** Whether a password fetch needs an IP connection: a setting of the library. */
    public static boolean isWifiOnly(Context context)
    {
        return context.getResources().getBoolean(R.bool.dorrera_wifi_only);
    }

    /** The creatorName that Android records on the configurations this app adds. */
    public static String getAppName(Context context)
    {
        return context.getPackageName();
    }

    public final class UserProfile
    {
        public int age;
        public String gender;
        public String country;
        public String language;
        public String mail;
    }
}
