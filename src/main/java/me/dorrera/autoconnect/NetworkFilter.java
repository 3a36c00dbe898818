/*
 * Predicate used by FilterChain: returning true removes the network from the result.
 */
package me.dorrera.autoconnect;

import me.dorrera.autoconnect.model.WifiNetwork;

public interface NetworkFilter {

    boolean shouldFilter(WifiNetwork wifiNetwork);
}
