/*
 * Records captive networks in the dorreraCaptive table of dorreraSDK.db through SdkDatabaseHelper,
 * and copies each newly added one into a static map keyed by bssid. addCaptive writes the row
 * first and the map entry second. clearCaptive deletes the rows and then sets the map to null.
 * Each call opens and closes its own database connection.
 */
package me.dorrera.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Keeps captive networks in the dorreraCaptive table, with one row per bssid. The static entries map
 * mirrors only the networks added since the last clear.
 */
public final class CaptiveCache {

  /**
   * These fragments are joined into createTableSql once, when the class initializes. They are
   * declared above it, so they already hold their values by then. Reassigning them later does not
   * change the stored SQL.
   */
  static String COLUMN_OPEN = "open";
  static String TEXT_TYPE = " TEXT";
  static String INT_TYPE = " INTEGER";
  static String COMMA_SEP = ",";
  static String PRIMARY_KEY = "PRIMARY KEY";
  static String COLUMN_CONFIRMED = "CONFIRMED";

  public static HashMap<String, NetworkEntry> entries;

  public static final String createTableSql =
    "CREATE TABLE dorreraCaptive (" +
      "bssid" + TEXT_TYPE + COMMA_SEP +
      "ssid" + TEXT_TYPE + COMMA_SEP +
      "times" + INT_TYPE + " DEFAULT 0 " + COMMA_SEP +
      "captive" + INT_TYPE + " DEFAULT 0 " + COMMA_SEP +
      "date" + INT_TYPE + " DEFAULT 0 " + COMMA_SEP +
      COLUMN_CONFIRMED + INT_TYPE + " DEFAULT 0 " + COMMA_SEP +
      COLUMN_OPEN + INT_TYPE + " DEFAULT 0 " + COMMA_SEP +
      PRIMARY_KEY + "(bssid)" +
      " )";

  static {
    entries = new HashMap();
  }

  public static void addCaptive(Context context, String bssid, String ssid) {

    SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
    SQLiteDatabase db = mHelper.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("bssid", bssid);
    values.put("ssid", ssid);

    // replace removes any row with the same bssid and inserts one that holds only bssid and ssid.
    // As a result, times, captive, date, CONFIRMED and open fall back to their default 0 on every
    // call.
    db.replace("dorreraCaptive", null, values);
    db.close();

    NetworkEntry ent = new NetworkEntry();
    ent.bssid = bssid;
    ent.ssid = ssid;
    // clearCaptive drops the cache, so a new one is started here
    if (entries == null) {
      entries = new HashMap<String, NetworkEntry>();
    }
    entries.put(ent.bssid, ent);

  }

  public static void clearCaptive(Context context) {

    SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
    SQLiteDatabase db = mHelper.getWritableDatabase();

    Cursor c = db.rawQuery("Select * FROM dorreraCaptive", null);

    // Column 0 is bssid. Rows are deleted by bssid while the cursor walks them, and the walk ends
    // at the first row whose bssid is null.
    if (c.moveToFirst() && c.getString(0) != null) {
      db.delete("dorreraCaptive", "bssid = ?", new String[] {c
        .getString(0)});
      while (c.moveToNext() && c.getString(0) != null) {
        db.delete("dorreraCaptive", "bssid = ?", new String[] {c
          .getString(0)});
      }
    }

    c.close();
    db.close();

    entries = null;
  }

}
