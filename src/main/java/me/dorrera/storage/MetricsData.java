/*
 * Holds the metrics of one connection as public fields, in the shape that MetricsDao writes to and
 * reads from the metricsData table.
 */
package me.dorrera.storage;

import me.dorrera.autoconnect.model.NetworkState;

public final class MetricsData {
  public long startConnectionTime;
  public String bssid;
  public String ssid;
  public long endConnectionTime;
  public long kiloBytes;
  public long duration;
  public int age;
  public String gender;
  public String country;
  public String language;
  public String mail;
  public String id;
  public boolean end;
  public String identifier;

  private NetworkState profile;

  public MetricsData(){

  }

  public MetricsData(String bssid, String ssid, long endConnectionTime, long startConnectionTime,
             long kiloBytes, long duration, String id, boolean end, int age,
             String gender, String country, String language, String mail ) {
    this.endConnectionTime = endConnectionTime;
    this.startConnectionTime = startConnectionTime;
    this.bssid = bssid;
    this.ssid = ssid;
    this.kiloBytes = kiloBytes;
    this.duration = duration;
    this.id = id;
    this.end = end;
    this.age = age;
    this.gender = gender;
    this.country = country;
    this.language = language;
    this.mail = mail;
    // The key joins bssid and start time as text. For example, bssid "ab" with start 1700 gives
    // "ab1700", and a null bssid gives "null1700". The no-argument constructor leaves identifier
    // null unless a caller sets it.
    this.identifier = bssid + startConnectionTime;

    profile = null;
  }

}
