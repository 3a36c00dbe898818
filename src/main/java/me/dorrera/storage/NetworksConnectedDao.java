/*
 * Persists per-network connection counters in the networksConnected table, keyed by bssid, behind
 * two static caches: networksMap from bssid to MetricsParams, and networksList.
 * addNetworkConnected and deleteNetworkConnected change the table first, then the map, then set
 * networksList to null so the next listNetworksConnected rebuilds it. findNetworkConnected answers
 * from the map when the key is there; otherwise it reads the table and caches the outcome, null
 * included. isNetworkThresholdReached goes through findNetworkConnected and so shares that cache.
 */
package me.dorrera.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dorrera.autoconnect.MetricsCollector;

public final class NetworksConnectedDao {

  static String TEXT_TYPE = " TEXT";
  static String INT_TYPE = " INTEGER";
  static String DOUBLE_TYPE = " REAL";
  static String COMMA_SEP = ",";
  static String PRIMARY_KEY = "PRIMARY KEY";

  /**
   * readNetworkConnected reads columns by position, so the order here fixes its indices 0 to 12.
   * The columns after lastUpdateTime are neither written nor read in this class.
   */
  public static final String createTableSql =
    "CREATE TABLE networksConnected (" + "bssid"
      + TEXT_TYPE + COMMA_SEP +
      "ssid" + TEXT_TYPE + COMMA_SEP +
      "timeRemanaing" + INT_TYPE + COMMA_SEP +
      "byteRemaining" + INT_TYPE + COMMA_SEP +
      "bytes" + INT_TYPE + COMMA_SEP +
      "thresholdReached" + INT_TYPE + COMMA_SEP +
      "byteThreshold" + INT_TYPE + COMMA_SEP +
      "timeThreshold" + INT_TYPE + COMMA_SEP +
      "firstConnection" + INT_TYPE + COMMA_SEP +
      "byteStartConnection" + INT_TYPE + COMMA_SEP +
      "byteEndConnection" + INT_TYPE + COMMA_SEP +
      "timeStartConnection" + INT_TYPE + COMMA_SEP +
      "lastUpdateTime" + INT_TYPE + COMMA_SEP +
      "connectionTimes" + INT_TYPE + COMMA_SEP +
      "connectionTimeTotal" + INT_TYPE + COMMA_SEP +
      "connectionByteTotal" + INT_TYPE + COMMA_SEP +
      "saved" + INT_TYPE + COMMA_SEP +
      "lat" + DOUBLE_TYPE + COMMA_SEP +
      "lng" + DOUBLE_TYPE + COMMA_SEP +
      "availability" + TEXT_TYPE + COMMA_SEP +
      PRIMARY_KEY + "(bssid)" +
      " )";

  public static HashMap<String, MetricsParams> networksMap = new HashMap<String, MetricsParams>();
  public static List<MetricsParams> networksList;
  /**
   * Set by the table branch of listNetworksConnected, and never cleared in this class.
   */
  static boolean networksMapLoaded;

  public static void addNetworkConnected(Context context, MetricsParams pm) {


    SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
    SQLiteDatabase db = mHelper.getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("bssid", pm.bssid);
    values.put("ssid", pm.ssid);
    values.put("timeRemanaing", pm.timeRemaining);
    values.put("byteRemaining", pm.byteRemaining);
    values.put("bytes", pm.bytes);
    values.put("lastUpdateTime", pm.lastUpdateTime);
    values.put("thresholdReached", pm.thresholdReached);
    values.put("byteThreshold", pm.byteThreshold);
    values.put("timeThreshold", pm.timeThreshold);
    values.put("firstConnection", pm.firstConnection);
    values.put("byteStartConnection", pm.byteStartConnection);
    values.put("byteEndConnection", pm.byteEndConnection);
    values.put("timeStartConnection", pm.timeStartConnection);

    // replace deletes any row with this bssid and inserts a new one. Columns not put here come
    // back null rather than keeping their earlier values.
    db.replace("networksConnected", null, values);

    db.close();

    networksList = null;

    networksMap.put(pm.bssid, pm);

  }


  public static MetricsParams findNetworkConnected(Context context, String pmBssid) {

    MetricsParams pm = null;

    // A key that maps to null counts as a hit, so a bssid once missed in the table returns null
    // until addNetworkConnected stores it.
    if (networksMap != null && pmBssid != null && networksMap.containsKey(pmBssid)) {
      pm = networksMap.get(pmBssid);
    } else if (pmBssid != null) {
      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();

      Cursor c = db.rawQuery(
        "Select * FROM networksConnected WHERE bssid = ?", new String[] {pmBssid});


      if (c.moveToFirst()) {
        c.moveToFirst();
        pm = readNetworkConnected(c);
      }

      c.close();
      db.close();

      if (networksMap == null) {
        networksMap = new HashMap<String, MetricsParams>();
      }

      networksMap.put(pmBssid, pm);
    }

    return pm;
  }

  /**
   * The table branch returns only rows with firstConnection 0, ordered by timeThreshold
   * descending. Once the table has been read into the map, the map branch returns every non-null
   * cached entry in HashMap order, whatever its firstConnection. Returns null when no row matches.
   */
  public static List<MetricsParams> listNetworksConnected(Context context) {

    // Unlike MetricsDao.listMetricsData, every branch here writes the static field. A table result
    // is therefore kept and returned by later calls until an add or a delete drops it.
    if (NetworksConnectedDao.networksList != null) {
      networksList = NetworksConnectedDao.networksList;
    } else if (networksMapLoaded && networksMap != null && networksMap.size() > 0) {
      networksList = new ArrayList<MetricsParams>();

      ArrayList<MetricsParams> listMetrics = new ArrayList<MetricsParams>(networksMap.values());

      if (listMetrics.size() > 0) {

        for (MetricsParams n : listMetrics) {
          if (n != null) {
            networksList.add(n);
          }
        }

      }

      NetworksConnectedDao.networksList = networksList;

    } else {

      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();


      Cursor c = db.rawQuery(
        "Select * FROM networksConnected WHERE firstConnection =  0 ORDER BY timeThreshold DESC",
        null);

      networksList = new ArrayList<MetricsParams>();

      if (c.moveToFirst()) {

        networksList.add(readNetworkConnected(c));

        while (c.moveToNext()) {

          networksList.add(readNetworkConnected(c));

        }

      } else {
        // When no row matches, the map gains nothing. While the map stays empty, each later call
        // reads the table again.
        networksList = null;
      }

      c.close();
      db.close();
      networksMapLoaded = true;

      if (networksList != null) {

        if (networksMap == null) {
          networksMap = new HashMap<String, MetricsParams>();
        }

        for (MetricsParams n : networksList) {
          // Rows loaded here replace any map entries with the same bssid, including cached nulls.
          networksMap.put(n.bssid, n);
        }
      }
    }

    return NetworksConnectedDao.networksList;
  }

  public static boolean isNetworkThresholdReached(Context context, String pmBssid) {
    boolean isConnected = false;

    MetricsParams network = NetworksConnectedDao.findNetworkConnected(context, pmBssid);

    // Returns false for an unknown bssid or a cleared flag. Otherwise the answer is
    // MetricsCollector.isSameDay applied to lastUpdateTime.
    if (network != null && network.thresholdReached) {
      isConnected =
        MetricsCollector.isSameDay(network.lastUpdateTime);
    }

    return isConnected;
  }

  public static boolean deleteNetworkConnected(Context context, String pmBssid) {

    boolean isNetworkConnectedRemoved = false;

    if (pmBssid != null) {
      String query = "Select * FROM networksConnected WHERE bssid = ?";

      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();

      Cursor c = db.rawQuery(query, new String[] {pmBssid});

      // The select only checks that a row exists, so the method returns true exactly when a row
      // with this bssid was deleted.
      if (c.moveToFirst()) {
        db.delete("networksConnected",
          "bssid = ?", new String[] {pmBssid});
        isNetworkConnectedRemoved = true;
      }

      c.close();
      db.close();

      // The list is dropped even when nothing was deleted. The map entry, cached nulls included,
      // is removed only after a delete.
      networksList = null;

      if (isNetworkConnectedRemoved && networksMap != null && networksMap.containsKey(pmBssid)) {
        networksMap.remove(pmBssid);
      }
    }
    return isNetworkConnectedRemoved;

  }

  private static MetricsParams readNetworkConnected(Cursor c) {
    MetricsParams m = new MetricsParams();
    m.bssid = c.getString(0);
    m.ssid = c.getString(1);
    m.timeRemaining = c.getLong(2);
    m.byteRemaining = c.getLong(3);
    m.bytes = c.getLong(4);
    // thresholdReached is stored as an integer, and any non-zero value reads back as true.
    m.thresholdReached = c.getLong(5) != 0;
    m.byteThreshold = c.getLong(6);
    m.timeThreshold = c.getLong(7);
    m.firstConnection = c.getLong(8);
    m.byteStartConnection = c.getLong(9);
    m.byteEndConnection = c.getLong(10);
    m.timeStartConnection = c.getLong(11);
    m.lastUpdateTime = c.getLong(12);

    return m;
  }


}
