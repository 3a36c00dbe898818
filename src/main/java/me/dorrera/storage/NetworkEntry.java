package me.dorrera.storage;

/**
 * A bssid and ssid pair. The fields are package-private, so only code in me.dorrera.storage reads or
 * sets them.
 */
public final class NetworkEntry {
  String bssid;
  String ssid;
}
