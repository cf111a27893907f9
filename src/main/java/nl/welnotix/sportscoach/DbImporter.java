/*
 * Imports tracks from a sportscoach XML file, chosen by Uri, into the local database on a
 * background thread. Load starts an AsyncTask that, in smart mode, first gathers the start times
 * of tracks already stored. It then streams the file through a SAX handler, which builds a
 * TrackMeta and its points for each meta element and writes them when that element closes. Results
 * go back through the listener: OnProgress after each finished meta, OnError with ERROR_FILE or
 * ERROR_VERSION, and OnReady when the task ends, including after an error.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DbImporter {
	private static final String LOGTAG = "DatabaseLoader";
	private Context context;
	private DbSportsCoach dbSportsCoach;
	private Logger logger;
	/**
	 * Start times of tracks already stored, filled only in smart mode. It is static, so all
	 * importer instances share it, and each smart run replaces the list instead of clearing it.
	 */
	private static ArrayList<Long> startTimes = null;
	private boolean smartImport = false;
	private DbImporterListener dbImporterListener;
	/**
	 * Codes passed to OnError: ERROR_FILE for a file that cannot be read or parsed, ERROR_VERSION
	 * for a dbversion above 3.
	 */
	public final int ERROR_FILE = 1;	
	public final int ERROR_VERSION = 2;	
	public SharedPreferences prefs; 		// used to get smartImport

	
	public DbImporter(Context c, DbImporterListener listener) {
		context = c;
		logger = new Logger(false);
		dbSportsCoach = new DbSportsCoach(c);
		dbImporterListener = listener;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call starts a separate background task, and the uri must be openable through the
	 * context's content resolver.
	 */
	public void Load(Uri uri) {
		new LoadDatabasedFromTask().execute(uri);
	}
	
	class LoadDatabasedFromTask extends AsyncTask<Uri, Void, Void> {
		/**
		 * The parser writes these on the worker thread and onProgressUpdate reads them on the main
		 * thread; reporting stays off unless numtracks gives a positive total.
		 */
		int progressTotal;
		int progressCnt;
		boolean progressReport = false;

		@Override
		protected Void doInBackground(Uri... uris) {
			Uri uri = uris[0];
			
			// When doing a 'smart' load, fetch the startTime of all tracks already in the database.
			// Then when loading, look up the startTime of the track to be loaded, and if it is in the database, skip it as it is already in there. 
			smartImport = prefs.getBoolean("miscSmartImportCheckBox", true);				

			if (smartImport) {
				// Collected up front so that each imported meta costs one list lookup instead of a
				// database query.
				Cursor c = dbSportsCoach.queryCursorTracksMetaStartTimes();
				startTimes = new ArrayList<Long>(c.getCount());		
				while (c.moveToNext()) {
					long startTime = c.getLong(c.getColumnIndex("startTime"));
					startTimes.add(Long.valueOf(startTime));
				}
				c.close();
			}
			
			// try-with-resources closes the stream whether parsing ends normally or with one of
			// the caught exceptions.
			try (InputStream is = context.getContentResolver().openInputStream(uri)) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness makes SAX fill in localName, which every comparison in the
				// handler relies on.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Never resolve external entities from the imported file
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				MyXMLHandler myXMLHandler = new MyXMLHandler();
				xr.setContentHandler(myXMLHandler);
				xr.parse(new InputSource(is));
			} catch (IOException e1) {	// Error opening or reading the file
				logger.LogIt(LOGTAG, "Error loading db from file");
				e1.printStackTrace();
				if (dbImporterListener != null) dbImporterListener.OnError(ERROR_FILE);					
			} catch (ParserConfigurationException e) { // Error from sp
				logger.LogIt(LOGTAG, "Parsing error in db file");
				e.printStackTrace();
				if (dbImporterListener != null) dbImporterListener.OnError(ERROR_FILE);					
			} catch (SAXException e) { // Error from xr.parse(new InputSource(is));
				logger.LogIt(LOGTAG, "Parsing error in db file");
				e.printStackTrace();
				if (dbImporterListener != null) dbImporterListener.OnError(ERROR_FILE);					
			} catch (NumberFormatException e) { // A number field that holds no number
				logger.LogIt(LOGTAG, "Number error in db file");
				e.printStackTrace();
				if (dbImporterListener != null) dbImporterListener.OnError(ERROR_FILE);
			}
			
			return null;
		}	
		
		@Override
		protected void onProgressUpdate(Void... values) {
			if (dbImporterListener != null) dbImporterListener.OnProgress(progressCnt, progressTotal);
		}
          
        @Override
		protected void onPostExecute(Void result) {
			// Runs after every outcome, including the error paths above, so listeners receive
			// OnReady even after OnError.
			if (dbImporterListener != null) dbImporterListener.OnReady();
		}
		
		/**
		 * Builds one track at a time. startElement resets the text buffer and creates objects,
		 * characters appends text, and endElement parses the buffer into the current meta or
		 * point; at the close of a meta element it writes the whole track.
		 */
		private class MyXMLHandler extends DefaultHandler {
			/**
			 * Set once a dbversion above 3 is read, after which every element is ignored until
			 * parsing ends.
			 */
			boolean skipOnDbError = false;
			boolean opentagfound = false;
			String currentValue="";
			/**
			 * Stays 0 until a dbversion element closes; a meta closed while this is not 2 or 3 is
			 * not stored, though it still counts toward progress.
			 */
			int dbVersion = 0;
			TrackMeta trackMeta;
			String trackString;
			ArrayList<NewTrackPoint> trackPoints;
			NewTrackPoint trackPoint;
			
			MyXMLHandler() {
				super();
				trackMeta = null;
				trackString = null;
				trackPoints = new ArrayList<NewTrackPoint>();
				trackPoint = null;
			}
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if ( ! skipOnDbError) {
					currentValue = "";
					// The first element must be the sportscoach root; anything else aborts the
					// parse with a SAXException, which is reported as ERROR_FILE.
					if ( ! opentagfound ) {
						if (!localName.equalsIgnoreCase("sportscoach")) {
							throw new SAXException("Not a sportscoach file");
						} else {
							opentagfound = true;
						}    			
					} else if (localName.equalsIgnoreCase("meta")) {
						trackMeta = new TrackMeta();
						trackString = null;
						// The point list is reused for every track, so it must be emptied here
						// before the meta's points arrive.
						trackPoints.clear();		
					} else if (localName.equalsIgnoreCase("point")) {
						trackPoint = new NewTrackPoint();
					}
				}
			}

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException 
            { 
				if ( ! skipOnDbError) {
					if (localName.equalsIgnoreCase("numtracks")) {
						progressTotal = Integer.parseInt(currentValue);
						if (progressTotal > 0) {
							progressReport = true;
							progressCnt = 0;
						}
					} else if (localName.equalsIgnoreCase("type")) {
						// These assignments go to trackMeta, so the elements are expected inside a
						// meta element that has already started.
						trackMeta.type = Integer.parseInt(currentValue);
					} else if (localName.equalsIgnoreCase("name")) {
						trackMeta.name = currentValue;
					} else if (localName.equalsIgnoreCase("elapsedSeconds")) {
						trackMeta.elapsedSeconds = Long.parseLong(currentValue);
					} else if (localName.equalsIgnoreCase("time")) { // Ignored
					} else if (localName.equalsIgnoreCase("distance")) {
						trackMeta.distance = Float.parseFloat(currentValue);
					} else if (localName.equalsIgnoreCase("avgSpeed")) { 
						trackMeta.avgSpeed = Float.parseFloat(currentValue);
					} else if (localName.equalsIgnoreCase("maxSpeed")) {
						trackMeta.maxSpeed = Float.parseFloat(currentValue);
					} else if (localName.equalsIgnoreCase("startTime")) {
						trackMeta.startTime = Long.parseLong(currentValue);
					} else if (localName.equalsIgnoreCase("timestamp")) { // Ignored
					} else if (localName.equalsIgnoreCase("track")) {
						trackString = currentValue;
					} else if (localName.equalsIgnoreCase("point")) {
						// split takes a regex, hence the escaped pipe. For example,
						// 52.1|4.3|2.5|8.0|1234 gives latitude 52.1, longitude 4.3, speed 2.5,
						// accuracy 8.0 and timestamp 1234, while any count other than five drops
						// the point silently.
						String pointdata[] = currentValue.split("\\|");
						if (pointdata.length == 5) {
							trackPoint.latitude = Float.parseFloat(pointdata[0]);
							trackPoint.longitude = Float.parseFloat(pointdata[1]);
							trackPoint.speed = Float.parseFloat(pointdata[2]);
							trackPoint.accuracy = Float.parseFloat(pointdata[3]);
							trackPoint.timestamp = Long.parseLong(pointdata[4]); 
							trackPoints.add(trackPoint);
						}
					} else if (localName.equalsIgnoreCase("dbversion")) {
						dbVersion = Integer.parseInt(currentValue);
						if (dbVersion > 3) {
							skipOnDbError = true;
							logger.LogIt(LOGTAG, "DB version error");
							if (dbImporterListener != null) dbImporterListener.OnError(ERROR_VERSION);
						}
					} else if (localName.equalsIgnoreCase("meta")) {
						// If we are in smart import mode, check if this one already exists in the DB
						if (smartImport && startTimes != null && startTimes.contains(trackMeta.startTime)) {
							logger.LogIt(LOGTAG, "Skip already existing track: " + trackMeta.startTime);
						} else {
							// Version 2 files hold the track as a single string parsed by
							// OldTrack; its points carry no speed or accuracy, so both are stored
							// as 0.
							if (dbVersion == 2) {
								logger.LogIt(LOGTAG, "Adding meta - V2");
								int metaid = dbSportsCoach.addTrackMeta(trackMeta);
								if (trackString != null) {
									logger.LogIt(LOGTAG, "Adding track - V2");
									OldTrack oldTrack = new OldTrack(trackString);
									ArrayList<TrackPoint> oldTrackPoints = oldTrack.getTrackPoints();
									// Now fill up the trackpoints for the old track
									for (TrackPoint tp : oldTrackPoints) {
										NewTrackPoint ntp = new NewTrackPoint();
										ntp.metaid = metaid;
										ntp.latitude = tp.latitude;
										ntp.longitude = tp.longitude;
										ntp.speed = 0;
										ntp.accuracy = 0;
										ntp.timestamp = tp.timeStamp;
										dbSportsCoach.addTrackPoint(ntp);
									}
								}
							} else if (dbVersion == 3) {
								logger.LogIt(LOGTAG, "Adding meta - V3");
								int metaid = dbSportsCoach.addTrackMeta(trackMeta);
								// These points were collected from point elements since this meta
								// opened, and each gets the new row's id before it is inserted.
								for (NewTrackPoint ntp : trackPoints) {
									ntp.metaid = metaid;
									dbSportsCoach.addTrackPoint(ntp);
								}
							}
						}
						// Counted for every closed meta, including skipped ones, so the count can
						// reach numtracks.
						if (progressReport) {
							progressCnt++;
							publishProgress();
						}
					}
				}
            }
                        
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
        	    // SAX may deliver one text node in several chunks, so chunks are appended until
        	    // the next startElement resets the buffer.
        	    if (length > 0) {
        	    	String tagchars = new String(ch, start, length);
        	    	currentValue += tagchars;
        	    }
            }
		}
	}
	interface DbImporterListener {
		public void OnError(int error);
		public void OnProgress(int cnt, int total);
		public void OnReady();		
	}

}
