/*
 * Exposes three SQLite tables (track metadata, tracks and track points) through content URIs under
 * one authority. A static UriMatcher maps each table path, and that path followed by a numeric id,
 * to an integer code. query, insert, update and delete switch on that code to pick the table and,
 * for id URIs, to add an _id condition. All four share the one DatabaseHelper built in onCreate,
 * so onCreate must have run first. Writes notify the content resolver so cursors registered by
 * query can reload, and DatabaseHelper hands schema creation and upgrades to the three table
 * classes.
 */
package nl.welnotix.sportscoach.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class DbContentProvider extends ContentProvider {
	
	public static final String CONTENT_URI_TRACKSMETADB_TXT = "content://nl.welnotix.sportscoach.db/tracksmetadburi";
	public static final Uri CONTENT_URI_TRACKSMETADB = Uri.parse(CONTENT_URI_TRACKSMETADB_TXT);
	public static final String CONTENT_URI_TRACKSDB_TXT = "content://nl.welnotix.sportscoach.db/tracksdburi";
	public static final Uri CONTENT_URI_TRACKSDB = Uri.parse(CONTENT_URI_TRACKSDB_TXT);
	public static final String CONTENT_URI_TRACKPOINTSDB_TXT = "content://nl.welnotix.sportscoach.db/trackpointsdburi";
	public static final Uri CONTENT_URI_TRACKPOINTSDB = Uri.parse(CONTENT_URI_TRACKPOINTSDB_TXT);
	
	private static final String DATABASE_NAME = "sportscoach.db";
	/**
	3: Added trackPoints
	*/
	public static final int DATABASE_VERSION = 3;
	
	/**
	 * Shared by every operation; SQLiteOpenHelper opens the file lazily, so creating or upgrading
	 * the schema happens on the first getWritableDatabase call rather than when the helper is
	 * built.
	 */
	private DatabaseHelper database;
	
	private static final String AUTHORITY = "nl.welnotix.sportscoach.db";
	private static final String TRACKSMETADB_PATH = "tracksmetadburi";
	private static final String TRACKSDB_PATH = "tracksdburi";
	private static final String TRACKPOINTSDB_PATH = "trackpointsdburi";

	/**
	 * Match codes returned by uriMatcher; they only need to differ from each other and from
	 * UriMatcher.NO_MATCH (-1).
	 */
	private static final int TRACKSMETADB = 10;
	private static final int TRACKSMETADB_ID = 20;
	private static final int TRACKSDB = 30;
	private static final int TRACKSDB_ID = 40;
	private static final int TRACKPOINTSDB = 50;
	private static final int TRACKPOINTSDB_ID = 60;
	
	/**
	 * Static, so the rules are registered once per class load and shared by every provider
	 * instance.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, TRACKSMETADB_PATH, TRACKSMETADB);
		// The # wildcard matches only a numeric segment, so tracksmetadburi/7 gives
		// TRACKSMETADB_ID while tracksmetadburi/abc gives no match and every operation throws.
		uriMatcher.addURI(AUTHORITY, TRACKSMETADB_PATH + "/#", TRACKSMETADB_ID);
		uriMatcher.addURI(AUTHORITY, TRACKSDB_PATH, TRACKSDB);
		uriMatcher.addURI(AUTHORITY, TRACKSDB_PATH + "/#", TRACKSDB_ID);
		uriMatcher.addURI(AUTHORITY, TRACKPOINTSDB_PATH, TRACKPOINTSDB);
		uriMatcher.addURI(AUTHORITY, TRACKPOINTSDB_PATH + "/#", TRACKPOINTSDB_ID);
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; no database file is opened or created at this point.
		database = new DatabaseHelper(getContext());
		return false;
	}
	
	/**
	 * Deletes rows from the table chosen by the URI. For a single-row URI the id condition is
	 * joined with AND to any caller selection, in parentheses, so the selection can only narrow
	 * the match. Unknown URIs throw before anything is deleted or notified.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsDeleted = 0;
		switch (uriMatcher.match(uri)) {
		case TRACKSMETADB:
			rowsDeleted = sqlDB.delete(TracksMetaTable.TABLE_NAME, selection,
					selectionArgs);
			break;
		case TRACKSMETADB_ID:
			// For .../tracksmetadburi/7 the id is "7", so the clause becomes _id=7, or _id=7 and
			// (selection) with selectionArgs bound only to the caller's placeholders.
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(TracksMetaTable.TABLE_NAME,
						TracksMetaTable.COLUMN_ID + "=" + id, null);
			} else {
				rowsDeleted = sqlDB.delete(TracksMetaTable.TABLE_NAME,
						TracksMetaTable.COLUMN_ID + "=" + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
		case TRACKSDB:
			rowsDeleted = sqlDB.delete(TracksTable.TABLE_NAME, selection,
					selectionArgs);
			break;
		case TRACKSDB_ID:
			String id1 = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(TracksTable.TABLE_NAME,
						TracksTable.COLUMN_ID + "=" + id1, null);
			} else {
				rowsDeleted = sqlDB.delete(TracksTable.TABLE_NAME,
						TracksTable.COLUMN_ID + "=" + id1 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
		case TRACKPOINTSDB:
			rowsDeleted = sqlDB.delete(TrackPointsTable.TABLE_NAME, selection,
					selectionArgs);
			break;
		case TRACKPOINTSDB_ID:
			String id2 = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(TrackPointsTable.TABLE_NAME,
						TrackPointsTable.COLUMN_ID + "=" + id2, null);
			} else {
				rowsDeleted = sqlDB.delete(TrackPointsTable.TABLE_NAME,
						TrackPointsTable.COLUMN_ID + "=" + id2 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Runs even when no row was deleted, so observers of this URI may be told to reload
		// although nothing changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = 0;
		Uri _uri = null;
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// Only table URIs are accepted here; an id URI such as tracksdburi/5 has no case and falls
		// to the default throw.
		switch (uriMatcher.match(uri)) {
		case TRACKSMETADB:
			 id = sqlDB.insert(TracksMetaTable.TABLE_NAME, null, values);
			 // SQLiteDatabase.insert returns -1 on failure, which leaves _uri null so nothing is
			 // notified and null is returned; a new row 12 in tracks instead yields
			 // .../tracksdburi/12.
			 if (id > 0)
				 _uri = ContentUris.withAppendedId(DbContentProvider.CONTENT_URI_TRACKSMETADB, id);
			break;
		case TRACKSDB:
			 id = sqlDB.insert(TracksTable.TABLE_NAME, null, values);
			 if (id > 0)
				 _uri = ContentUris.withAppendedId(DbContentProvider.CONTENT_URI_TRACKSDB, id);
			break;
		case TRACKPOINTSDB:
			 id = sqlDB.insert(TrackPointsTable.TABLE_NAME, null, values);
			 if (id > 0)
				 _uri = ContentUris.withAppendedId(DbContentProvider.CONTENT_URI_TRACKPOINTSDB, id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies the new row's URI rather than the table URI that was passed in.
		if (_uri != null)
			getContext().getContentResolver().notifyChange(_uri, null);
		return _uri;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// For id URIs, appendWhere puts the _id condition inside the builder, which ANDs it with
		// the caller's selection when the query runs, so the selection can only narrow the match.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case TRACKSMETADB:
			queryBuilder.setTables(TracksMetaTable.TABLE_NAME);
			break;
		case TRACKSMETADB_ID:
			queryBuilder.setTables(TracksMetaTable.TABLE_NAME);
			queryBuilder.appendWhere(TracksMetaTable.COLUMN_ID + "="
					+ uri.getLastPathSegment());
			break;
		case TRACKSDB:
			queryBuilder.setTables(TracksTable.TABLE_NAME);
			break;
		case TRACKSDB_ID:
			queryBuilder.setTables(TracksTable.TABLE_NAME);
			queryBuilder.appendWhere(TracksTable.COLUMN_ID + "="
					+ uri.getLastPathSegment());
			break;
		case TRACKPOINTSDB:
			queryBuilder.setTables(TrackPointsTable.TABLE_NAME);
			break;
		case TRACKPOINTSDB_ID:
			queryBuilder.setTables(TrackPointsTable.TABLE_NAME);
			queryBuilder.appendWhere(TrackPointsTable.COLUMN_ID + "="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The writable handle is also used for reading; the first such call on a new or outdated
		// file triggers DatabaseHelper.onCreate or onUpgrade.
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registers the cursor on the request URI, which is what update and delete notify, so a
		// later change to it makes the cursor report a change.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = 0;
		switch (uriMatcher.match(uri)) {
		case TRACKSMETADB:
			rowsUpdated = sqlDB.update(TracksMetaTable.TABLE_NAME, 
					values,
					selection,
					selectionArgs);
			break;
		case TRACKSMETADB_ID:
			// Same id handling as delete: with no selection only the _id clause is used and
			// selectionArgs are dropped, since that clause has no placeholders.
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(TracksMetaTable.TABLE_NAME, 
						values,
						TracksMetaTable.COLUMN_ID + "=" + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update(TracksMetaTable.TABLE_NAME, 
						values,
						TracksMetaTable.COLUMN_ID + "=" + id 
						+ " and (" 
						+ selection + ")",
						selectionArgs);
			}
			break;
		case TRACKSDB:
			rowsUpdated = sqlDB.update(TracksTable.TABLE_NAME, 
					values,
					selection,
					selectionArgs);
			break;
		case TRACKSDB_ID:
			String id1 = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(TracksTable.TABLE_NAME, 
						values,
						TracksTable.COLUMN_ID + "=" + id1, 
						null);
			} else {
				rowsUpdated = sqlDB.update(TracksTable.TABLE_NAME, 
						values,
						TracksTable.COLUMN_ID + "=" + id1 
						+ " and (" 
						+ selection + ")",
						selectionArgs);
			}
			break;
		case TRACKPOINTSDB:
			rowsUpdated = sqlDB.update(TrackPointsTable.TABLE_NAME, 
					values,
					selection,
					selectionArgs);
			break;
		case TRACKPOINTSDB_ID:
			String id2 = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(TrackPointsTable.TABLE_NAME, 
						values,
						TrackPointsTable.COLUMN_ID + "=" + id2, 
						null);
			} else {
				rowsUpdated = sqlDB.update(TrackPointsTable.TABLE_NAME, 
						values,
						TrackPointsTable.COLUMN_ID + "=" + id2 
						+ " and (" 
						+ selection + ")",
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// As in delete, this notifies even when rowsUpdated is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}
	
	/**
	 * Reached only through the database field; its callbacks fan out to the three table classes in
	 * a fixed order.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// Runs only when the database file does not exist yet and builds all three tables at
			// the current schema, so a new install never goes through any upgrade step.
			TracksMetaTable.onCreate(database);
			TracksTable.onCreate(database);
			TrackPointsTable.onCreate(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.v("DbContentProvider",
					"Upgrading database from version " 
					+ oldVersion + " to "
					+ newVersion);
			// Called when the stored version is below DATABASE_VERSION, and each table class
			// decides which of its own steps apply; going from 1 to 3, the meta table adds its
			// column and the points table is created.
			TracksMetaTable.onUpgrade(database, oldVersion, newVersion);
			TracksTable.onUpgrade(database, oldVersion, newVersion);
			TrackPointsTable.onUpgrade(database, oldVersion, newVersion);
		}
	}
}
