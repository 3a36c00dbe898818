/*
 * Keeps an ordered list of network filters and returns the networks that none of them rejects. A
 * network is dropped as soon as one filter's shouldFilter returns true, so later filters are not
 * asked. With no filters, every network passes in input order.
 */
package me.dorrera.autoconnect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.dorrera.autoconnect.model.WifiNetwork;

public final class FilterChain {

    private List<NetworkFilter> filters = new ArrayList<>();

    public final synchronized void addFilter(NetworkFilter filter) {
        this.filters.add(filter);
    }

    /**
     * Synchronized with addFilter so the list cannot change during iteration; the result is a new
     * list and the input is left untouched.
     */
    public final synchronized List<WifiNetwork> filter(Collection<WifiNetwork> networks) {
        List<WifiNetwork> filtered;
        filtered = new ArrayList<>();
        for (WifiNetwork network : networks) {
            boolean isFiltered = false;
            for (NetworkFilter filter : this.filters) {
                if (!filter.shouldFilter(network)) {
                    continue;
                } else {
                    isFiltered = true;
                    break;
                }
            }
            if (!isFiltered) {
                filtered.add(network);
            }
        }
        return filtered;
    }
}
