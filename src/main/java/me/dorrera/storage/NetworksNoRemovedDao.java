/*
 * Stores networks as bssid and ssid pairs in the NetworksNoRemoved table and mirrors them in the
 * static noRemovedMap. addNetworkNoRemoved writes the row and then the map entry.
 * findNetworkNoRemoved answers from the map when the key is there; otherwise it reads the table
 * and caches what it finds, null included.
 */
package me.dorrera.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public final class NetworksNoRemovedDao {

  static String TEXT_TYPE = " TEXT";
  static String COMMA_SEP = ",";
  static String PRIMARY_KEY = "PRIMARY KEY";

  public static HashMap<String, NetworkEntry> noRemovedMap =
    new HashMap<String, NetworkEntry>();

  public static final String createTableSql =
    "CREATE TABLE NetworksNoRemoved (" + "bssid"
      + TEXT_TYPE + COMMA_SEP +
      "ssid" + TEXT_TYPE + COMMA_SEP +
      PRIMARY_KEY + "(bssid)" +
      " )";

  public static void addNetworkNoRemoved(Context context, String bssid, String ssid) {
    SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
    SQLiteDatabase db = mHelper.getWritableDatabase();

    ContentValues values = new ContentValues();


    values.put("bssid", bssid);
    values.put("ssid", ssid);

    // replace keeps one row per bssid, so re-adding a bssid overwrites its ssid.
    db.replace("NetworksNoRemoved", null, values);
    db.close();

    NetworkEntry ent = new NetworkEntry();
    ent.bssid = bssid;
    ent.ssid = ssid;
    noRemovedMap.put(ent.bssid, ent);
  }

  public static NetworkEntry findNetworkNoRemoved(Context context, String bssid) {

    NetworkEntry ent = null;

    // Missing bssids are cached as null. A bssid looked up before it is added therefore stays null
    // here until addNetworkNoRemoved puts the entry.
    if (noRemovedMap != null && noRemovedMap.containsKey(bssid)) {
      ent = noRemovedMap.get(bssid);
    } else {
      SQLiteOpenHelper mHelper = new SdkDatabaseHelper(context);
      SQLiteDatabase db = mHelper.getWritableDatabase();

      // a null bssid is looked up as the text "null"
      Cursor c = db.rawQuery(
        "Select * FROM NetworksNoRemoved WHERE bssid = ?", new String[] {String.valueOf(bssid)});

      ent = new NetworkEntry();

      if (c.moveToFirst()) {
        ent.bssid = c.getString(0);
        ent.ssid = c.getString(1);
      } else {
        ent = null;
      }

      c.close();
      db.close();

      if (noRemovedMap == null) {
        noRemovedMap = new HashMap<String, NetworkEntry>();
      }

      // The cache key is the bssid as passed, so a null bssid is cached under the null key, which
      // HashMap allows.
      noRemovedMap.put(bssid, ent);
    }

    return ent;
  }

}
