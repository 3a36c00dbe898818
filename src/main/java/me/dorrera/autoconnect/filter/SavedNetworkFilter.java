/*
 * Delegates the decision to NetworksConnectedDao.isNetworkThresholdReached, keyed by the network's
 * BSSID and using the Context captured at construction.
 */
package me.dorrera.autoconnect.filter;

import android.content.Context;

import me.dorrera.autoconnect.NetworkFilter;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.storage.NetworksConnectedDao;

/**
 * Filters networks whose BSSID is reported by NetworksConnectedDao
 */
public final class SavedNetworkFilter implements NetworkFilter {
    /**
     * Kept for the life of the filter and passed on each shouldFilter call.
     */
    private Context context;

    public SavedNetworkFilter(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldFilter(WifiNetwork network) {
        return NetworksConnectedDao.isNetworkThresholdReached(context, network.bssid);
    }
}
