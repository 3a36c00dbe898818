/*
 * Answers true when the network's SSID is null or the empty string, since TextUtils.isEmpty
 * reports both as empty.
 */
package me.dorrera.autoconnect.filter;

import android.text.TextUtils;

import me.dorrera.autoconnect.NetworkFilter;
import me.dorrera.autoconnect.model.WifiNetwork;

/**
 * Filters networks without SSID
 */
public final class EmptySsidFilter implements NetworkFilter {
    @Override
    public boolean shouldFilter(WifiNetwork network) {
        return TextUtils.isEmpty(network.ssid);
    }
}
