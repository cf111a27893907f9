/*
 * Holds the trackPoints table name and column names and the SQL that creates the table. Its
 * upgrade step creates the table for databases below version 3.
 */
package nl.welnotix.sportscoach.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TrackPointsTable {
	
	private static final String LOGTAG = "TrackPointsTable";
	public static final String TABLE_NAME = "trackPoints";
	public static final String COLUMN_ID = "_id";
    /**
     * metaid is a plain integer column with no foreign-key constraint, and pointdata is free text.
     */
    public static final String COLUMN_METAID = "metaid";
    public static final String COLUMN_POINTDATA = "pointdata";
	
	/**
	 * Creates the trackPoints table.
	 * @param database the database to create the table in
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.v(LOGTAG, "Creating database");
		database.execSQL("create table " 
				+ TrackPointsTable.TABLE_NAME + "("
				+ TrackPointsTable.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ TrackPointsTable.COLUMN_METAID + " integer, "
				+ TrackPointsTable.COLUMN_POINTDATA + " text"
				+ ");");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.v(LOGTAG, "Upgrading " + TABLE_NAME + " from version " 
				+ oldVersion + " to " + newVersion);
		/**
		3: Added trackpoints 
		 */
		
		if (oldVersion < 3 && newVersion == 3) {
			onCreate(database);
		}
		
	}
}
