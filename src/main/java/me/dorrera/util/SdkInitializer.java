/*
 * Supplies the install-wide device id and the library version string, both read through the
 * application context stored in SdkController.
 */
package me.dorrera.util;

import android.content.Context;

import java.util.UUID;

import me.dorrera.R;
import me.dorrera.sdk.autoconnect.SdkController;

/**
 * Context, install id and version of the library.
 */
public final class SdkInitializer
{
    private static String deviceId;

    public static Context getAppContext(Context context)
    {
        return context.getApplicationContext();
    }

    /** A random id made on first use and kept in the "SDK" preferences. */
    public static synchronized String getDeviceId()
    {
        Context context = SdkController.getAppContext();
        // The id is cached after the first successful lookup. Without a context nothing is cached
        // and null is returned, so a later call tries again.
        if (deviceId == null && context != null)
        {
            deviceId = context.getSharedPreferences("SDK", Context.MODE_PRIVATE).getString("DEVICE_ID", null);
            // A UUID is generated only when the preferences hold none, which happens once per
            // install. apply writes it asynchronously, and synchronized stops two threads from
            // creating different ids.
            if (deviceId == null)
            {
                deviceId = UUID.randomUUID().toString();
                context.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit().putString("DEVICE_ID", deviceId).apply();
            }
        }
        return deviceId;
    }

    public static ClientInfo getClientInfo()
    {
        ClientInfo info = new ClientInfo();
        info.version = SdkController.getAppContext().getString(R.string.dorrera_sdk_version);
        return info;
    }

    public static final class ClientInfo
    {
        public String version;
    }
}
