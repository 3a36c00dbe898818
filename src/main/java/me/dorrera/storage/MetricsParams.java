/*
 * A plain mutable record with public fields and no behaviour, describing one stored network row.
 * The metrics tests read a row, change its remaining time, last update time and threshold flag,
 * and then write it back through the DAO.
 */
package me.dorrera.storage;

/**
 * The per-BSSID allowance row of the connected-networks table.
 */
public class MetricsParams
{
    public String bssid;
    public String ssid;
    public long timeRemaining;
    public long byteRemaining;
    public long bytes;
    public boolean thresholdReached;
    public long byteThreshold;
    public long timeThreshold;
    public long firstConnection;
    public long byteStartConnection;
    public long byteEndConnection;
    public long timeStartConnection;
    public long lastUpdateTime;
    public int connectionTimes;
    public long connectionTimeTotal;
    public long connectionByteTotal;
    public boolean saved;
    public double lat;
    public double lng;
}
