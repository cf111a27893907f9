/*
 * Defines the tracks table, which stores each track as one text value keyed by an autoincrement
 * _id, along with the SQL that creates it.
 */
package nl.welnotix.sportscoach.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TracksTable {
	
	private static final String LOGTAG = "TracksTable";
	public static final String TABLE_NAME = "tracks";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TRACKSTRING = "trackString";
	
	/**
	 * Creates the tracks table.
	 * @param database the database to create the table in
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.v(LOGTAG, "Creating database");
		database.execSQL("create table " 
				+ TracksTable.TABLE_NAME + "("
				+ TracksTable.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ TracksTable.COLUMN_TRACKSTRING + " text"
				+ ");");
	}

	/**
	 * Only logs, because the tracks table has no schema change to apply; its existing rows are
	 * kept unchanged across upgrades.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.v(LOGTAG, "Upgrading " + TABLE_NAME + " from version " 
				+ oldVersion + " to " + newVersion);
	}
}
