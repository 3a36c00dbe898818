/*
 * Static helpers for Wi-Fi data. They map signal strength to a quality from 0 to 99, derive a
 * security kind from a saved configuration, and strip quotes from names. They also report why the
 * current connection differs from a given network, and remove a saved network. connectionMismatch
 * reads the current state from WifiMonitor.
 */
package me.dorrera.connection.security;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiNetwork;
import me.dorrera.connection.model.WifiStatus;

public final class WifiUtils {
    public static int rssiToQuality(int rssi) {
        // Linear scale from -100 to -20 onto 0 to 99, truncated toward zero; for example, -60
        // gives 40 * 99 / 80 = 49.5, returned as 49.
        return rssi <= -100 ? 0 : rssi >= -20 ? 99 : (int)((rssi + 100) * 99f / 80f);
    }

    public static SecurityType securityOf(WifiConfiguration configuration) {
        if (configuration == null)
            return SecurityType.OPEN;
        // Checked in priority order: WPA_PSK, then WPA_EAP or IEEE8021X, then a non-null first WEP
        // key, else OPEN.
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            return SecurityType.PSK;
        else if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            return SecurityType.EAP;
        else if (configuration.wepKeys[0] != null)
            return SecurityType.WEP;
        else
            return SecurityType.OPEN;
    }

    public static String unquote(String text) {
        if (text != null) {
            int length = text.length();
            // Strips only a matching pair of outer quotes; a lone quote has length 1 and is
            // returned unchanged.
            if (length > 1 && text.charAt(0) == '"' && text.charAt(length - 1) == '"')
                text = text.substring(1, length - 1);
        }
        return text;
    }

    public static int connectionMismatch(Context context, WifiNetwork network) {
        WifiStatus current = WifiMonitor.getInstance(context).getState();
        // Returns 0 when the networks match, -2 for a null network, or else the code from 1 to 9
        // of the first check that fails. The current state is fetched before the null check.
        if (network == null)
            return -2;
        if (current.bssid == null)
            return 1;
        if ("00:00:00:00:00:00".equals(current.bssid))
            return 2;
        if ("00:00:00:00:00:00".equals(network.bssid))
            return 3;
        if ("0x".equals(current.ssid))
            return 4;
        if ("<unknown ssid>".equals(current.ssid))
            return 5;
        if ("0x".equals(network.ssid))
            return 6;
        if ("<unknown ssid>".equals(network.ssid))
            return 7;
        // The security kinds must match before the names are compared.
        if (current.security.type != network.security.type)
            return 8;
        String currentSsid = unquote(current.ssid);
        String networkSsid = unquote(network.ssid);
        // A null current name passes this check, so the result is 0 even when the target has a
        // name.
        if (currentSsid != null && !currentSsid.equals(networkSsid))
            return 9;
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean forgetNetwork(WifiManager manager, int networkId) {
        boolean exec = true;
        // Only on API level 21 is the hidden forget(int, ActionListener) called by reflection with
        // a null listener. On success it skips removeNetwork and saveConfiguration and returns
        // true.
        if (Build.VERSION.SDK_INT == 21 && networkId >= 0) {
            try {
                Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
                if (actionListenerClass != null) {
                    Method forget = WifiManager.class.getDeclaredMethod("forget", int.class, actionListenerClass);
                    forget.setAccessible(true);
                    forget.invoke(manager, networkId, null);
                    exec = false;
                }
            } catch (ClassNotFoundException ignore) {
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (IllegalArgumentException ignore) {
            } catch (InvocationTargetException ignore) {
            } catch (Exception ignore) {
            }
        }

        // fall back to the public API when the hidden forget call was not used
        if (exec) {
            // The configuration is saved only after removal succeeds; a failed removal returns
            // false without saving.
            if (manager.removeNetwork(networkId))
                return manager.saveConfiguration();
            return false;
        }
        return true;
    }
}
