/*
 * Defines the tracksMeta table: its name, its column names, the SQL that creates it at the current
 * schema and the upgrade step for databases below version 2. DbContentProvider calls onCreate for
 * a new database and onUpgrade when the stored version is older.
 */
package nl.welnotix.sportscoach.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TracksMetaTable {
	
	private static final String LOGTAG = "TracksMetaTable";
	public static final String TABLE_NAME = "tracksMeta";
	/**
	 * _id is the key that DbContentProvider matches for the id URIs of this table.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ELAPSEDSECONDS = "elapsedSeconds";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_AVGSPEED = "avgSpeed";
	public static final String COLUMN_MAXSPEED = "maxSpeed";
	public static final String COLUMN_STARTTIME = "startTime";
	public static final String COLUMN_TIMESTAMP = "timeStamp";
	public static final String COLUMN_TRACKID = "trackId";
	
	/**
	 * Creates the tracksMeta table.
	 * @param database the database to create the table in
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.v(LOGTAG, "Creating database");
		// startTime is included in the create SQL, so a fresh database already has the column that
		// the version-2 upgrade adds.
		database.execSQL("create table " 
				+ TracksMetaTable.TABLE_NAME + "("
				+ TracksMetaTable.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ TracksMetaTable.COLUMN_TYPE + " integer, "
				+ TracksMetaTable.COLUMN_NAME + " text, "
				+ TracksMetaTable.COLUMN_ELAPSEDSECONDS + " integer, "
				+ TracksMetaTable.COLUMN_TIME + " integer, "
				+ TracksMetaTable.COLUMN_DISTANCE + " text, "
				+ TracksMetaTable.COLUMN_AVGSPEED + " text, "
				+ TracksMetaTable.COLUMN_MAXSPEED + " text, "
				+ TracksMetaTable.COLUMN_STARTTIME + " integer, "
				+ TracksMetaTable.COLUMN_TIMESTAMP + " integer, "
				+ TracksMetaTable.COLUMN_TRACKID + " integer" 
				+ ");");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.v(LOGTAG, "Upgrading " + TABLE_NAME + " from version " 
				+ oldVersion + " to " + newVersion);
		
		// 2: added column startTime
		if (oldVersion < 2 && newVersion >= 2) {
			database.execSQL("ALTER TABLE " 
					+ TracksMetaTable.TABLE_NAME + " ADD COLUMN " 
					+ TracksMetaTable.COLUMN_STARTTIME + " TEXT;");
		}
		
	}
}
