/*
 * Converts tracks stored as one string per track into separate track point rows, on a background
 * thread started as soon as a DbMaintainer is constructed. For each meta row, the old track string
 * is parsed, its points are inserted with speeds derived from neighbouring points, and then the
 * old track and its V2 fields are removed. Progress is shown in a dialog that closes when the task
 * ends.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * This class takes care of the database maintenance tasks
 */
public class DbMaintainer {
	private static final String LOGTAG = "DbMaintainer";
	private ProgressDialog progressDialog;
	private DbSportsCoach dbSportsCoach;
	private Logger logger;

	public DbMaintainer(Context context) {
		logger = new Logger();
		dbSportsCoach = new DbSportsCoach(context);
		progressDialog = new ProgressDialog(context, context.getString(R.string.converting));
		UpgradeDb2to3Task u23t = new UpgradeDb2to3Task();
		u23t.execute(1);
	}
	
	class UpgradeDb2to3Task extends AsyncTask<Integer, Integer, Void> {
		
		@Override
		protected void onPreExecute() { 
			logger.LogIt(LOGTAG, "DB upgrade from 2 to 3"); 
        	
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			// Go through all track metas and convert any V2 track found
			Cursor c1 = dbSportsCoach.queryCursorTracksMetaAll();
			if (c1 == null) return null;
			int cnt = 0;
			int numtracks = c1.getCount();
			while (c1.moveToNext() ) {
				int metaid = c1.getInt(c1.getColumnIndex("_id"));
				int trackid = c1.getInt(c1.getColumnIndex("trackId"));
				String tdata = dbSportsCoach.loadTrack(trackid);
				// Metas without a stored track string are left unchanged but still count toward
				// progress.
				if (tdata != null) {
					logger.LogIt(LOGTAG, "Track found in dB for meta " + metaid);
					NewTrackPoint prevPoint = null;
					SpeedAverager speedAverager = new SpeedAverager();
					OldTrack t = new OldTrack(tdata);
					ArrayList<TrackPoint> oldTps = t.getTrackPoints();
					float speed;
					for (TrackPoint tp : oldTps) {
						NewTrackPoint ntp = new NewTrackPoint();
						ntp.metaid = metaid;
						ntp.latitude = tp.latitude;
						ntp.longitude = tp.longitude;
						ntp.accuracy = 0;
						ntp.timestamp = tp.timeStamp;
						if (prevPoint != null) {
							float dist = prevPoint.distanceBetween(ntp);
							long tim = prevPoint.timeBetween(ntp);
							// Speed is the distance over the time gap, scaled by 1000, so a
							// distance of 10 over a gap of 2000 gives 5, which the averager then
							// smooths; a zero gap gives 0 instead of an infinite float result.
							speed = (tim == 0) ? 0 : 1000*dist / tim;
							ntp.speed = speedAverager.average(speed, ntp.timestamp);
						} else {
							ntp.speed = 0;
						}
						dbSportsCoach.addTrackPoint(ntp);
						prevPoint = ntp;
					}
					// The old track is deleted only after all of its points have been inserted.
					logger.LogIt(LOGTAG, "Delete track in dB where trackid = " + trackid);
					dbSportsCoach.deleteTrack(trackid);
					logger.LogIt(LOGTAG, "Get rid of V2 fields in metaid = " + metaid);
					dbSportsCoach.getRidOfV2Fields(metaid);
				}
				publishProgress(++cnt, numtracks);
			}
			c1.close();
			dbSportsCoach.removeV2Tracks();
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... args)
        {
			int cnt = args[0];
			int numtracks = args[1];
			// The dialog closes when the last track is reported; onPostExecute closes it as well,
			// which covers an empty or null cursor.
			if (cnt < numtracks ) {
				progressDialog.showProgress(cnt, numtracks);			
			} else {
				progressDialog.cancel();
			}
        }
        
		@Override
        protected void onPostExecute(Void result)
        {
			progressDialog.cancel();
        }
	}
}
