package me.dorrera.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every DAO in this package builds a new helper per call and closes the database when the call
 * ends.
 */
public final class SdkDatabaseHelper extends SQLiteOpenHelper {


  // If you change the database schema, you must increment the database version.
  private static final int DATABASE_VERSION = 1;

  private static final String DATABASE_NAME = "dorreraSDK.db";

  public SdkDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs only when dorreraSDK.db does not exist yet. It creates all four tables, each with a unique
   * index on its key column.
   */
  @Override
  public final void onCreate(SQLiteDatabase db) {
    db.execSQL(NetworksConnectedDao.createTableSql);
    db.execSQL(CaptiveCache.createTableSql);
    db.execSQL(NetworksNoRemovedDao.createTableSql);
    db.execSQL(MetricsDao.createTableSql);
    db.execSQL("CREATE UNIQUE INDEX bssid ON networksConnected (bssid)");
    db.execSQL("CREATE UNIQUE INDEX bssidNoPassword ON dorreraCaptive (bssid)");
    db.execSQL("CREATE UNIQUE INDEX bssidNoRemoved ON NetworksNoRemoved (bssid)");
    db.execSQL(" CREATE UNIQUE INDEX identifier ON metricsData (identifier)");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
