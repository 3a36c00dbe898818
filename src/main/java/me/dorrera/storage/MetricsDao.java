/*
 * Persists MetricsData records in the metricsData table, keyed by identifier, and keeps two static
 * caches over it: metricsMap from identifier to record, and metricsList. Writes and deletes change
 * the table first, then update the map, then set metricsList to null so the next listing rebuilds
 * it. A lookup answers from the map when the key is there; otherwise it reads the table and stores
 * the outcome, null included, in the map. metricsMapLoaded records that a full table read has
 * happened, after which listing can answer from the map alone.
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

public final class MetricsDao {

  static String TEXT_TYPE = " TEXT";
  static String INT_TYPE = " INTEGER";
  static String COMMA_SEP = ",";
  static String PRIMARY_KEY = "PRIMARY KEY";

  /**
   * readMetrics reads columns by position, so the order here fixes the indices 0 to 13 it uses.
   * availability, the fifteenth column, is neither written nor read in this class.
   */
  public static final String createTableSql =
    "CREATE TABLE metricsData (" + "bssid"
      + TEXT_TYPE + COMMA_SEP +
      "ssid" + TEXT_TYPE + COMMA_SEP +
      "endConnectionTime" + INT_TYPE + COMMA_SEP +
      "startConnectionTime" + INT_TYPE + COMMA_SEP +
      "kiloBytes" + INT_TYPE + COMMA_SEP +
      "duration" + INT_TYPE + COMMA_SEP +
      "id" + TEXT_TYPE + COMMA_SEP +
      "end" + INT_TYPE + COMMA_SEP +
      "age" + INT_TYPE + COMMA_SEP +
      "gender" + TEXT_TYPE + COMMA_SEP +
      "country" + TEXT_TYPE + COMMA_SEP +
      "language" + TEXT_TYPE + COMMA_SEP +
      "mail" + TEXT_TYPE + COMMA_SEP +
      "identifier" + TEXT_TYPE + COMMA_SEP +
      "availability" + TEXT_TYPE + COMMA_SEP +
      PRIMARY_KEY + "(identifier)" +
      " )";

  public static HashMap<String, MetricsData> metricsMap = new HashMap<String, MetricsData>();
  public static List<MetricsData> metricsList;
  /**
   * Set only by the table branch of listMetricsData, and never cleared in this class.
   */
  static boolean metricsMapLoaded;

  public static void addMetricsData(Context context, MetricsData metricsData) {

    SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
    SQLiteDatabase db = mHelper.getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("bssid", metricsData.bssid);
    values.put("ssid", metricsData.ssid);
    values.put("endConnectionTime", metricsData.endConnectionTime);
    values.put("startConnectionTime", metricsData.startConnectionTime);
    values.put("kiloBytes", metricsData.kiloBytes);
    values.put("duration", metricsData.duration);
    values.put("id", metricsData.id);
    values.put("end", metricsData.end);
    values.put("age", metricsData.age);
    values.put("gender", metricsData.gender);
    values.put("country", metricsData.country);
    values.put("language", metricsData.language);
    values.put("mail", metricsData.mail);
    values.put("identifier", metricsData.identifier);

    // replace deletes any row with the same identifier and inserts this one. A record re-added
    // under the same identifier therefore overwrites the earlier row, and availability is left
    // null.
    db.replace("metricsData", null, values);

    db.close();

    // Dropping the list makes the next listMetricsData rebuild it, either from the map or from the
    // table, so this record is included.
    metricsList = null;

    metricsMap.put(metricsData.identifier, metricsData);

  }

  public static MetricsData findMetricsData(Context context, String metricsIdenfier) {

    MetricsData metricsData = null;

    // A key that maps to null counts as a hit. An identifier once missed in the table therefore
    // returns null here until addMetricsData stores a record for it.
    if (metricsMap != null && metricsIdenfier != null && metricsMap.containsKey(metricsIdenfier)) {
      metricsData = metricsMap.get(metricsIdenfier);
    } else if (metricsIdenfier != null) {
      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();

      Cursor c = db.rawQuery(
        "Select * FROM metricsData WHERE identifier = ?", new String[] {metricsIdenfier});

      if (c.moveToFirst()) {
        c.moveToFirst();
        metricsData = readMetrics(c);
      }

      c.close();
      db.close();

      if (metricsMap == null) {
        metricsMap = new HashMap<String, MetricsData>();
      }

      metricsMap.put(metricsIdenfier, metricsData);
    }

    return metricsData;

  }

  /**
   * Sources are tried in order: the cached list, then the map, then the table. Once the table has
   * been read into the map, a map holding any entry answers alone and the table is not read again.
   * Cached nulls from failed lookups are skipped. Returns null when both caches and the table are
   * empty.
   */
  public static List<MetricsData> listMetricsData(Context context) {
    // This local shadows the static field of the same name. The table branch returns its rows
    // without storing them in the static list, so the next call builds that list from the map
    // instead.
    List<MetricsData> metricsList = null;

    if (MetricsDao.metricsList != null) {
      metricsList = MetricsDao.metricsList;
    } else if (metricsMapLoaded && metricsMap != null && metricsMap.size() > 0) {
      MetricsDao.metricsList = new ArrayList<MetricsData>();
      ArrayList<MetricsData> listMetrics = new ArrayList<MetricsData>(metricsMap.values());

      if (listMetrics.size() > 0) {
        for (MetricsData n : listMetrics) {
          if (n != null) {
            MetricsDao.metricsList.add(n);
          }
        }
      }

      metricsList = MetricsDao.metricsList;

    } else {

      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();

      Cursor c = db.rawQuery("Select * FROM metricsData", null);

      List<MetricsData> networksList = new ArrayList<MetricsData>();

      // With no rows, the local stays null: null is returned and the map gains nothing, although
      // metricsMapLoaded still becomes true.
      if (c.moveToFirst()) {
        networksList.add(readMetrics(c));

        while (c.moveToNext()) {
          networksList.add(readMetrics(c));
        }


        metricsList = networksList;
      }

      c.close();
      db.close();
      metricsMapLoaded = true;

      if (metricsList != null) {

        if (metricsMap == null) {
          metricsMap = new HashMap<String, MetricsData>();
        }

        for (MetricsData n : metricsList) {
          metricsMap.put(n.identifier, n);
        }
      }
    }

    return metricsList;
  }


  public static boolean deleteMetricsData(Context context, String metricsIdentifier) {

    boolean isMetricsDataRemoved = false;

    if (metricsIdentifier != null) {
      String query = "Select * FROM metricsData WHERE identifier = ?";

      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();

      Cursor c = db.rawQuery(query, new String[] {metricsIdentifier});

      MetricsData data = new MetricsData();

      if (c.moveToFirst()) {
        db.delete("metricsData",
          "identifier = ?", new String[] {metricsIdentifier});

        isMetricsDataRemoved = true;
      }

      c.close();
      db.close();

      // The map entry is removed only when a table row was deleted, so a null cached by an earlier
      // failed lookup stays in place.
      if (isMetricsDataRemoved && metricsMap != null && metricsMap.containsKey(metricsIdentifier)) {
        metricsMap.remove(metricsIdentifier);
      }

      // The list is dropped even when nothing was deleted.
      metricsList = null;
    }

    return isMetricsDataRemoved;
  }

  /**
   * Expects a cursor positioned on a row of Select * from metricsData. end is stored as an
   * integer, and any non-zero value reads back as true.
   */
  private static MetricsData readMetrics(Cursor c) {
    MetricsData metricsData = new MetricsData();
    metricsData.bssid = c.getString(0);
    metricsData.ssid = c.getString(1);
    metricsData.endConnectionTime = c.getLong(2);
    metricsData.startConnectionTime = c.getLong(3);
    metricsData.kiloBytes = c.getLong(4);
    metricsData.duration = c.getLong(5);
    metricsData.id = c.getString(6);
    metricsData.end = c.getInt(7) != 0;
    metricsData.age = c.getInt(8);
    metricsData.gender = c.getString(9);
    metricsData.country = c.getString(10);
    metricsData.language = c.getString(11);
    metricsData.mail = c.getString(12);
    metricsData.identifier = c.getString(13);

    return metricsData;
  }

}
