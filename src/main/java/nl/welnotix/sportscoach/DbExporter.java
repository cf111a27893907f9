/*
 * Exports every stored track to a timestamped XML-style file on external storage and then offers
 * that file through a share chooser. The export starts as soon as the object is constructed.
 * onPreExecute creates the directories and picks the file name on the UI thread, and
 * doInBackground writes a header, one meta block per track with its points, and a footer.
 * onPostExecute opens the chooser if the file exists and then closes the progress dialog. Progress
 * is reported per track through publishProgress.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DbExporter {
	private static final String LOGTAG = "DbExporter";

	/**
	 * Written into the file header and into the share text so that the export format can be
	 * identified.
	 */
	private static final int DATABASE_VERSION = 3;

	Context context;
	Logger logger;
	ProgressDialog progressDialog;
	DbSportsCoach dbSportsCoach;
    
    public DbExporter(Context context) {
    	this.context = context;
    	logger = new Logger(false);
    	dbSportsCoach = new DbSportsCoach(context);
    	progressDialog = new ProgressDialog(context, context.getString(R.string.busy));
    	// Constructing the object starts the export, so it must be created on the UI thread, as
    	// AsyncTask.execute requires.
    	ExportDbTask et = new ExportDbTask();
    	et.execute(1);
    }

    class ExportDbTask extends AsyncTask<Integer, Integer, Void> {
    	OutputStream fo;
    	private String dbFileName = null;
    	
    	@Override
    	protected void onPreExecute() {
    		String dirApplications = Environment.getExternalStorageDirectory() + "/Applications/";
    		String dirSportsCoach = dirApplications + "SportsCoach/";
    		// If either directory cannot be made, dbFileName stays null: nothing is written, and
    		// onPostExecute only closes the dialog.
    		if(checkOrCreateDir(dirApplications) && checkOrCreateDir(dirSportsCoach)) {
        		logger.LogIt(LOGTAG, "SportsCoach file system OK");
    			// The name is "db" followed by a 14-digit timestamp to the second, ending in
    			// ".scdb"; Locale.US keeps the digits ASCII. Two exports in the same second hit
    			// the exists branch below.
    			dbFileName = dirSportsCoach + "db" + (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date()) + ".scdb";
    		}
    	}
        @Override
        protected Void doInBackground(Integer... arg0) {
        	if(dbFileName != null) {
        		File backupFile = new File(dbFileName);
        		try {
            		if(backupFile.exists()) {
            			logger.LogIt(LOGTAG, "Error: backup file " + dbFileName + " already exists");
            		} else {
            			if(backupFile.createNewFile()) {
                    		logger.LogIt(LOGTAG, "Created backup file  " + dbFileName);
                    		fo = new FileOutputStream(backupFile);
           	        		
           	        		// Write header
                    		fo_write("<sportscoach>\n");
    	            		fo_write("<dbversion>" + DATABASE_VERSION + "</dbversion>\n");
    	            		
    	            		// Write track data
    	            		Cursor c1 = dbSportsCoach.queryCursorTracksMetaAll();
    	            		if (c1 != null) {
    	            			int cnt = 0;
    	    	            	int numtracks = c1.getCount();
    	            	        // The count covers every cursor row, but rows for which
    	            	        // metaAllCursorToTrackMeta returns null are skipped, so there can
    	            	        // be fewer meta blocks than numtracks.
    	            	        fo_write("<numtracks>" + numtracks + "</numtracks>\n");
    	    	            	while (c1.moveToNext()) {
    	    	            		TrackMeta trackData = dbSportsCoach.metaAllCursorToTrackMeta(c1); 
    	    	            		if (trackData != null) {
        		            	        fo_write("<meta>\n");
        		            	        fo_write("<type>" + trackData.type + "</type>\n");
        		            	        // Only the name is escaped; the other values and the point
        		            	        // data are written as they are.
        		            	        fo_write("<name>" + TextUtils.htmlEncode(String.valueOf(trackData.name)) + "</name>\n");
        		            	        fo_write("<elapsedSeconds>" + trackData.elapsedSeconds + "</elapsedSeconds>\n");
        		            	        fo_write("<distance>" + trackData.distance + "</distance>\n");
        		            	        fo_write("<avgSpeed>" + trackData.avgSpeed + "</avgSpeed>\n");
        		            	        fo_write("<maxSpeed>" + trackData.maxSpeed + "</maxSpeed>\n");
        		            	        fo_write("<startTime>" + trackData.startTime + "</startTime>\n");
        		            	        
        		            	        Cursor c2 = dbSportsCoach.queryCursorTrackPoints(trackData.id);
        		            	        while (c2.moveToNext()) {
        		            	        	String data = c2.getString(c2.getColumnIndex("pointdata"));
        	        	        	        fo_write("<point>" + data + "</point>\n");
        		            	        }
        		            	        c2.close();
            	        	        
        		            	        fo_write("</meta>\n");
    	    	            			// Counts only the tracks that were written.
    	    	            			publishProgress(++cnt, numtracks);
    	    	            		}
    	    	            	}
    	    	            	c1.close();
    	            		} else {
    	            	        // A null cursor still yields a complete file that declares zero
    	            	        // tracks.
    	            	        fo_write("<numtracks>0</numtracks>\n");
    	            		}

    	            		// Write footer
            	        	fo_write("</sportscoach>\n");
                    		// The stream is closed here only on success; the catch below closes it
                    		// after an IOException.
                    		fo.close();
            			} else {
            				logger.LogIt(LOGTAG, "Error creating backup file " + dbFileName);
            			}
            		}
        		} catch (IOException e) {
        			e.printStackTrace();
        			// A backup cut short is closed and removed, so it is not offered for sharing.
        			try {
        				if (fo != null) fo.close();
        			} catch (IOException e1) {
        				e1.printStackTrace();
        			}
        			backupFile.delete();
        		}
        	}
            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... args) {
            int cnt = args[0];
            int numtracks = args[1];
            // Example: with numtracks = 4, counts 1 to 3 update the dialog and 4 closes it. If a
            // track was skipped, the count never reaches numtracks and the dialog stays open until
            // onPostExecute.
            if(cnt < numtracks) {
            	progressDialog.showProgress(cnt, numtracks);
            } else {
               	progressDialog.cancel();
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
        	if(dbFileName != null) {
        		File dbFile = new File(dbFileName);
            	// Only existence is checked: a backup cut short by an error was removed.
            	if(dbFile.exists()) {
            		logger.LogIt(LOGTAG, dbFileName + " exists");
                    Uri dbUri = Uri.fromFile(dbFile);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND); 
                    sendIntent.setType("text/plain"); 
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dbexportsubject)); 
                    sendIntent.putExtra(Intent.EXTRA_STREAM, dbUri); 
                    sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.dbexporttext) + " " + DATABASE_VERSION); 
                    context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.dbexportheader)));
            	}
        	}
        	// Runs on every path, so the dialog also closes when nothing was written.
        	progressDialog.cancel();
        }

        private void fo_write(String str) throws IOException {
       		// getBytes() without an argument uses the platform's default charset.
       		fo.write(str.getBytes());
        }
        
        /**
         * Returns true when the path already exists; mkdirs also creates any missing parent
         * directories.
         */
        private boolean checkOrCreateDir(String dirStr) {
        	boolean ok = true;
        	
        	File dir = new File(dirStr);
        	if(!dir.exists()) {
        		ok = dir.mkdirs();
        		if(ok) logger.LogIt(LOGTAG, "Creating directory " + dirStr + " succeeded");
        		else logger.LogIt(LOGTAG, "Error creating directory " + dirStr);
        	}
        	
        	return ok;
        }		
    }
}
