/*
 * Wraps the app's content provider for three tables: track metadata, single track points, and
 * older V2 tracks stored as one string each. Each method builds ContentValues or a where clause
 * and hands it to the ContentResolver. Single rows are addressed either by an "_id==" clause or by
 * appending the id to the table URI. Metadata numbers such as distance and speeds are written as
 * text and parsed back into floats when a cursor row becomes a TrackMeta, so writers and readers
 * must keep that format in step. Methods that return a Cursor leave closing it to the caller.
 */
package nl.welnotix.sportscoach;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import nl.welnotix.sportscoach.db.DbContentProvider;

public class DbSportsCoach {
	private ContentResolver contentResolver;
	private static final String LOGTAG = "DbSportsCoach";
	/**
	 * Created with local debug off, so LogIt calls from this class produce no output.
	 */
	private Logger logger = new Logger(false);
	
	
	public DbSportsCoach(Context context){
		contentResolver = context.getContentResolver();
	}


	public int addTrackMeta(TrackMeta trackMeta){
		logger.LogIt(LOGTAG, "Adding track meta data");

		ContentValues values = new ContentValues();
		values.put("type", trackMeta.type);
		values.put("name", trackMeta.name);
		values.put("elapsedSeconds", trackMeta.elapsedSeconds);
		// New rows get 0 in the V2 link fields time, timeStamp and trackId.
		values.put("time", 0);
		// Floats are stored as strings by concatenation; metaAllCursorToTrackMeta parses them back
		// with Float.parseFloat.
		values.put("distance", ""+trackMeta.distance);
		values.put("avgSpeed", ""+trackMeta.avgSpeed);
		values.put("maxSpeed", ""+trackMeta.maxSpeed);
		values.put("startTime", ""+trackMeta.startTime);
		values.put("timeStamp", 0);
		values.put("trackId", 0);
		Uri uri = contentResolver.insert(DbContentProvider.CONTENT_URI_TRACKSMETADB, values);
	    // The provider returns the new row's URI, and its last path segment is the generated id,
	    // e.g. a URI ending in /17 gives 17.
	    return Integer.parseInt(uri.getLastPathSegment());		
	}

	/**
	 * Overwrites every column of the row whose id is trackMeta.id, including setting the V2 fields
	 * back to 0, and returns the number of rows the provider reports as updated.
	 */
	public int saveTrackMeta(TrackMeta trackMeta){
		logger.LogIt(LOGTAG, "Saving track meta data");
		
		ContentValues values = new ContentValues();
		values.put("type", trackMeta.type);
		values.put("name", trackMeta.name);
		values.put("elapsedSeconds", trackMeta.elapsedSeconds);
		values.put("time", 0);
		values.put("distance", ""+trackMeta.distance);
		values.put("avgSpeed", ""+trackMeta.avgSpeed);
		values.put("maxSpeed", ""+trackMeta.maxSpeed);
		values.put("startTime", ""+trackMeta.startTime);
		values.put("timeStamp", 0);
		values.put("trackId", 0);
		
		int trackMetaId = trackMeta.id;
		// The row is chosen by appending the id to the URI path instead of by a where clause.
		Uri theUri = Uri.parse("content://nl.welnotix.sportscoach.db/tracksmetadburi/" + trackMetaId);
		int num_of_rows_updated = contentResolver.update(theUri, values, null, null);
	    return num_of_rows_updated;
	
	}

	/**
	 * Reads the current row of a cursor holding all metadata columns into a new TrackMeta, so the
	 * cursor must already be positioned on a row; the V2 fields are not read here.
	 */
	public TrackMeta metaAllCursorToTrackMeta(Cursor cTracksMetaAll){
		TrackMeta trackMeta = new TrackMeta();

		trackMeta.id = cTracksMetaAll.getInt(
				cTracksMetaAll
				.getColumnIndex(
						"_id"));

		trackMeta.type = cTracksMetaAll.getInt(
				cTracksMetaAll
				.getColumnIndex(
						"type"));
		
		trackMeta.name =  cTracksMetaAll.getString(
				cTracksMetaAll
				.getColumnIndex(
						"name"));

		trackMeta.elapsedSeconds = cTracksMetaAll.getLong(
				cTracksMetaAll
				.getColumnIndex(
						"elapsedSeconds"));

		String distance = cTracksMetaAll.getString(
				cTracksMetaAll
				.getColumnIndex(
						"distance"));
		// Throws if the stored text is not a valid float; the strings written by addTrackMeta and
		// saveTrackMeta are.
		trackMeta.distance = Float.parseFloat(distance);

		String avgSpeed = cTracksMetaAll.getString(
				cTracksMetaAll
				.getColumnIndex(
						"avgSpeed"));
		trackMeta.avgSpeed = Float.parseFloat(avgSpeed);

		String maxSpeed = cTracksMetaAll.getString(
				cTracksMetaAll
				.getColumnIndex(
						"maxSpeed"));
		trackMeta.maxSpeed = Float.parseFloat(maxSpeed);

		trackMeta.startTime = cTracksMetaAll.getLong(
				cTracksMetaAll
				.getColumnIndex(
						"startTime"));
		return trackMeta;

	}

	/**
	 * Returns the first row matching the where clause as a TrackMeta, or null when nothing
	 * matches; the cursor is closed before returning.
	 */
	private TrackMeta loadTrackMetaWhere(String where){
		TrackMeta trackMeta = null;

		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSMETADB;
		Cursor c = contentResolver.query(theUri, null, where, null, null);
		if(c.moveToNext()){
			trackMeta = metaAllCursorToTrackMeta(c);
		}
		c.close();

		return trackMeta;
	}

	public TrackMeta loadTrackMeta(int id){
		logger.LogIt(LOGTAG, "Load track with id "+id);

		String where = "_id=="+id;
		return loadTrackMetaWhere( where );
	}
	
	/**
	 * Removes only the metadata row; its points are removed separately through deleteTrackPoints.
	 */
	public void deleteTrackMeta(int trackId){
		logger.LogIt(LOGTAG, "Purge track meta");
		
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSMETADB;
		String where = "_id=="+trackId;
		contentResolver.delete(theUri, where, null);
	}


	/**
	 * Zeroes only the three V2 link fields of one metadata row, leaving the other columns as they
	 * are, and returns the updated row count.
	 */
	public int getRidOfV2Fields(int metaid){
		logger.LogIt(LOGTAG, "Get rid of V2 fields in meta data");
		
		ContentValues values = new ContentValues();
		values.put("time", 0);
		values.put("timeStamp", 0);
		values.put("trackId", 0);
		Uri theUri = Uri.parse("content://nl.welnotix.sportscoach.db/tracksmetadburi/" + metaid);
		int num_of_rows_updated = contentResolver.update(theUri, values, null, null);
	    return num_of_rows_updated;

	}

	/**
	 * Rows come back newest start time first, and the caller must close the cursor.
	 */
	public Cursor queryCursorTracksMetaIds(){
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSMETADB;
		Cursor c = contentResolver.query(theUri, new String [] { "_id"}, null, null, "startTime DESC");
		return c;
		
	}

	public Cursor queryCursorTracksMetaAll(){
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSMETADB;
		Cursor c = contentResolver.query(theUri, null, null, null, "startTime DESC");
		return c;
	}

	// Only the start times, cheaper than querying all columns
	public Cursor queryCursorTracksMetaStartTimes(){
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSMETADB;
		Cursor c = contentResolver.query(theUri, new String[]{"startTime"}, null, null, "startTime DESC");
		return c;
	}


	/**
	 * Packs one point into a pipe-separated string in the order latitude, longitude, speed,
	 * accuracy, timestamp, e.g. "52.0|4.5|3.2|8.0|1000"; cursorToTrackPoint relies on exactly this
	 * order and count. Returns the generated row id.
	 */
	public int addTrackPoint(NewTrackPoint tp){
		logger.LogIt(LOGTAG, "Adding track point");

		ContentValues values = new ContentValues();
		values.put("metaid", tp.metaid);
		String pointData = tp.latitude + "|" + tp.longitude + "|" + tp.speed + "|" + tp.accuracy + "|" + tp.timestamp;
		values.put("pointdata", pointData);
		Uri uri = contentResolver.insert(DbContentProvider.CONTENT_URI_TRACKPOINTSDB, values);
	    return Integer.parseInt(uri.getLastPathSegment());
	}	
	
	
	public void deleteTrackPoints(int metaId){
		logger.LogIt(LOGTAG, "Purge track points");
		
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKPOINTSDB;
		String where = "metaid=="+metaId;
		contentResolver.delete(theUri, where, null);		
	}
	
	/**
	 * Rebuilds a point from the current cursor row, returning null when the point data does not
	 * split into exactly five fields.
	 */
	public NewTrackPoint cursorToTrackPoint(Cursor cTrackPoints){
		NewTrackPoint ntp = new NewTrackPoint();
		ntp.id = cTrackPoints.getInt(
				cTrackPoints
				.getColumnIndex(
						"_id"));
		ntp.metaid = cTrackPoints.getInt(
				cTrackPoints
				.getColumnIndex(
						"metaid"));

		String pointDataString = cTrackPoints.getString(
				cTrackPoints
				.getColumnIndex(
						"pointdata"));
		// The pipe is escaped because split takes a regular expression.
		String[] pointData = pointDataString.split("\\|");
		if (pointData.length == 5) {
			ntp.latitude = Float.parseFloat(pointData[0]);
			ntp.longitude = Float.parseFloat(pointData[1]);
			ntp.speed = Float.parseFloat(pointData[2]);
			ntp.accuracy = Float.parseFloat(pointData[3]);
			ntp.timestamp = Long.parseLong(pointData[4]);
		} else {
			ntp = null;
		}
		
		return ntp;
	}
	
	public Cursor queryCursorTrackPointsWhere(String where){
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKPOINTSDB;
		// Sorted by ascending _id; the caller must close the cursor.
		Cursor c = contentResolver.query(theUri, null, where, null, "_id");
		return c;
		
	}
	public Cursor queryCursorTrackPoints(int metaid){
		String where = "metaid=="+metaid;
		return queryCursorTrackPointsWhere(where);
	}

	/**
	 * Runs a full query only to count this track's rows, then closes the cursor.
	 */
	public boolean hasTrackPoints(int metaid){
		Cursor c;
		
		String where = "metaid=="+metaid;
		c = queryCursorTrackPointsWhere(where);
		boolean hasPoints = c.getCount() > 0;
		c.close();
		return hasPoints;
	}

	
	
	// Old V2 track data, returns the id of the inserted row
	public int addTrackData(String trackData){	
		logger.LogIt(LOGTAG, "Adding track data");
		
		ContentValues values = new ContentValues();
		values.put("trackString", trackData);
		Uri uri = contentResolver.insert(DbContentProvider.CONTENT_URI_TRACKSDB, values);
	    return Integer.parseInt(uri.getLastPathSegment());
	}


	/**
	 * Replaces the stored string of the V2 track row with this id and returns the updated row
	 * count.
	 */
	public int updateTrackData(int trackid, String trackString){
		logger.LogIt(LOGTAG, "Updating track data");

		ContentValues values = new ContentValues();
		values.put("trackString", trackString);
		Uri theUri = Uri.parse("content://nl.welnotix.sportscoach.db/tracksdburi/" + trackid);
		int num_of_rows_updated = contentResolver.update(theUri, values, null, null);
	    return num_of_rows_updated;	
	}

	/**
	 * Returns the trackString of the first matching V2 row, or null when nothing matches.
	 */
	public String loadTrackWhere(String where){
		String track = null;

		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSDB;
		Cursor c = contentResolver.query(theUri, null, where, null, null);
		if(c.moveToNext()){
			track = (c.getString(
				c.getColumnIndex(
						"trackString")));
		}
		c.close();

		
		return track;
		
	}

	public String loadTrack(int trackId){
		String track = "";
		
		String where = "_id=="+trackId;
		// The empty initial value is always replaced here, so a missing track yields null, not an
		// empty string.
		track = loadTrackWhere(where);
		
		return track;
	}
	
	public void deleteTrack(int trackId){
		logger.LogIt(LOGTAG, "Purge track data");
		
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSDB;
		String where = "_id=="+trackId;
		contentResolver.delete(theUri, where, null);				
	}

	public boolean hasV2Tracks(){
		Uri theUri = DbContentProvider.CONTENT_URI_TRACKSDB;
		Cursor c = contentResolver.query(theUri, null, null, null, null);
		int numOfV2Tracks = c.getCount();
		c.close();
		return numOfV2Tracks > 0;
	}


	public void removeV2Tracks(){
		contentResolver.delete(DbContentProvider.CONTENT_URI_TRACKSDB, null, null);
	}	
	
	/**
	 * A null where clause matches every row, so all three tables are emptied.
	 */
	public void purgeDatabase(){
		contentResolver.delete(DbContentProvider.CONTENT_URI_TRACKSDB , null , null);		
		contentResolver.delete(DbContentProvider.CONTENT_URI_TRACKSMETADB , null , null);		
		contentResolver.delete(DbContentProvider.CONTENT_URI_TRACKPOINTSDB , null , null);		
	}	
	
}
