/*
 * Builds a live sports track from GPS points and derives its distance and its current, average and
 * maximum speed. Each new point goes through addPoint. It is stored, then pointToTrack fills in or
 * checks its speed, fixPoints smooths it into trackFixedPoints, and calculateTrackFromFixedPoints
 * measures the result, which is reported to the TrackListener. start resets all state for a new
 * track, resume rebuilds the track from stored points, and stop writes the totals to the track's
 * meta record. When the static testingMetaId is positive, the constructor instead replays a stored
 * track through addPoint on a Handler timer and prints diagnostics.
 */
package nl.welnotix.sportscoach;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("DefaultLocale")
public class NewTrack {

	/**
	 * Size of the trailing window that incremental smoothing rebuilds on each new point;
	 * calculateTrackFromFixedPoints also uses it to limit which points count toward the averaged
	 * and maximum speed.
	 */
	private final int INCREMENTAL_LASTPART_SIZE = 20;
	/**
	 * Points in arrival order after pointToTrack has adjusted their speed or accuracy; smoothing
	 * does not alter these entries but stores copies in trackFixedPoints at the same index.
	 */
	private ArrayList<NewTrackPoint> trackPoints = new ArrayList<NewTrackPoint>();
	private ArrayList<NewTrackPoint> trackFixedPoints = new ArrayList<NewTrackPoint>();
	/**
	 * Becomes true once any point arrives with a positive speed; it then selects reported speeds
	 * over speeds derived from distance and time, both in calculateTrackFromFixedPoints and in
	 * getMapData.
	 */
	private boolean hasLocationSpeeds = false;
	/**
	 * Last point passed through pointToTrack, used for distance and time deltas; it is reset to
	 * null whenever trackPoints is cleared in start or loadPointsFromDb.
	 */
	private NewTrackPoint previouslyAddedPoint = null;
	private TrackListener trackListener = null;


	// Debug
	private static int testingMetaId = 0;
	/**
	 * Delay in ms before replay starts; PERIOD is the delay between replayed points.
	 */
	private final int TIMEOUT = 10000;
	private final int PERIOD = 100;
	private Handler mHandler;
	private int testIndex = 0;
	private int testSize = 0;
	private ArrayList<NewTrackPoint> testTrackPoints;

	public DbSportsCoach dbSportsCoach;
	private long base;
	private int trackMetaid;
	/**
	 * Last whole kilometre or mile count announced through OnRoundDistance, so the listener fires
	 * only when that count changes.
	 */
	private int prevTrackDistanceRounded;
	
	private float trackDistance;
	private float trackMaxSpeed;
	private float trackSpeed;
	private float trackAvgSpeed;
	
	/**
	 * Feeds one stored point per PERIOD ms into addPoint until all are replayed, then prints the
	 * statistics multiplied by 3.6 and clears testingMetaId, which turns off the test branches
	 * elsewhere.
	 */
	private Runnable testTimer = new Runnable() {
		public void run() {
			if (testIndex < testSize) {
				addPoint(testTrackPoints.get(testIndex++), false);
				mHandler.postDelayed(this, PERIOD);
			}
			else {
				String stat = String.format("Result d=%d  m=%.1f  a=%.1f  c=%.1f", 
						(int)trackDistance, 
						  3.6f * trackMaxSpeed,
						  3.6f * trackAvgSpeed,
						  3.6f * trackSpeed);
				System.out.println(stat);
				testingMetaId = 0;
			}
		}
	};


	public NewTrack(Context context, TrackListener listener) {
		dbSportsCoach = new DbSportsCoach(context);
		trackListener = listener;
		base = 0;
		trackMetaid = 0;
		trackDistance = 0f;
		trackMaxSpeed = 0f;
		trackSpeed = 0f;
		trackAvgSpeed = 0f;

		// For testing : replay the points of a stored track
		if (NewTrack.testingMetaId > 0) {
			loadPointsFromDb(NewTrack.testingMetaId, true);
			testIndex = 0;
			testSize = trackPoints.size();

			System.out.println("Testing " + testSize + " points");

			// The loaded list is kept for replay and a new empty list takes its place, so replayed
			// points are not appended to the list being replayed; speed state is reset for the
			// same reason.
			testTrackPoints = trackPoints;
			hasLocationSpeeds = false;
			previouslyAddedPoint = null;

			trackPoints = new ArrayList<NewTrackPoint>();

			mHandler = new Handler();
			// Removing pending callbacks first keeps a single replay timer scheduled.
			mHandler.removeCallbacks(testTimer);
			mHandler.postDelayed(testTimer, TIMEOUT);
		}
	}


	/**
	 * Receives results after each point: OnUpdate with distance in metres and the current and
	 * average speeds, OnRoundDistance when the whole km or mile count changes, and OnDebug for
	 * errors and test output.
	 */
	interface TrackListener {
		public void OnUpdate(float currentDistance, float currentSpeed, float averageSpeed);
		public void OnRoundDistance(int currentDistance, boolean imperial);
		public void OnDebug(String message);
	}
	


	/**
	 * One entry per smoothed point for drawing: its position, its averaged speed and the
	 * cumulative distance in metres from the first point.
	 */
	public class MapData {
		double latitude, longitude;
		float speed, distance;

		public MapData(double lat, double lon, float spd, float dis) {
			latitude = lat;
			longitude = lon;
			speed = spd;
			distance = dis;
		}
	}
	
	

	/**
	 * Pairs a point with its index so points can be sorted by accuracy and still be written back
	 * to their slot; compareTo puts larger accuracy values first, e.g. accuracies 40, 8 and 15
	 * sort as 40, 15, 8.
	 */
	private class PointWrapper implements Comparable<PointWrapper> {

		int num;
		NewTrackPoint ntp;

		public PointWrapper(int n, NewTrackPoint p) {
			num = n;
			ntp = p;
		}

		public int compareTo(PointWrapper another) {
			float diff = another.ntp.accuracy - this.ntp.accuracy;
			if (diff > 0) 
				return 1;
			if (diff < 0)
				return -1;
			return 0;
		}
	}

	

	

	/**
	 * Outside replay the point is handed to the database before pointToTrack changes its speed or
	 * accuracy.
	 */
	public void addPoint(NewTrackPoint ntp, boolean imperial) {

		if (testingMetaId > 0) {
			ntp.dump();
			if (previouslyAddedPoint != null) {
				float distance = previouslyAddedPoint.distanceBetween(ntp);
				long dt = previouslyAddedPoint.timeBetween(ntp);
				// 3600 * metres / ms gives km/h, e.g. 25 m in 5000 ms gives 18.0.
				float spd = 3600f * distance / dt;
				if (ntp.speed == 0) System.out.print("ZZZZZZZZZZZZZZZZZZZZZZZZ  ");
				if (dt > 5000) System.out.print("TTTTTTTTTTTTTTTTTTTTTTTT  ");
				System.out.printf("Delta = %.1f / %d (%.1f) %.1f\n", distance, dt, spd, 3.6f * ntp.speed);
			}
		}
		else
			dbSportsCoach.addTrackPoint(ntp);
		pointToTrack(ntp);

		
		long ts = 0;
		if (testingMetaId > 0) ts = System.currentTimeMillis();
		// Only the trailing window is re-smoothed here, but the whole track is re-measured
		// afterwards.
		fixPoints(true);
		calculateTrackFromFixedPoints();
		if (testingMetaId > 0) System.out.printf("Calculation took %d ms\n", (System.currentTimeMillis()-ts));
		
		if (trackListener != null)
			trackListener.OnUpdate(trackDistance, trackSpeed, trackAvgSpeed);

		float tDiv = 1000f;
		if (imperial)
			tDiv = 1609.344f;

		// Truncates to whole units, e.g. 3300 m gives 3 km but 2 miles (3300 / 1609.344 = 2.05).
		int trackDistanceRounded = (int)(trackDistance / tDiv);
		if (trackDistanceRounded != prevTrackDistanceRounded) {
			prevTrackDistanceRounded = trackDistanceRounded;
			if (trackListener != null)
				trackListener.OnRoundDistance(trackDistanceRounded, imperial);
		}
				
	}




	/**
	 * Replaces all in-memory points with those stored for metaid. With dumb set the points are
	 * kept exactly as stored; otherwise each goes through pointToTrack, as during recording.
	 * trackFixedPoints is left empty, so fixPoints must run before the track is measured.
	 */
	public void loadPointsFromDb(int metaid, boolean dumb) {

		System.out.println("loadPointsFromDb : " + metaid);

		trackPoints.clear();
		trackFixedPoints.clear();
		hasLocationSpeeds = false;
		previouslyAddedPoint = null;

		Cursor c = dbSportsCoach.queryCursorTrackPoints(metaid);
		while (c.moveToNext()) {
			NewTrackPoint ntp = dbSportsCoach.cursorToTrackPoint(c);
			if (dumb)
				trackPoints.add(ntp);
			else
			pointToTrack(ntp);
		}
		c.close();
	}
	
	
	/**
	 * Appends a point after reconciling its speed with the distance and time since the previous
	 * point.
	 */
	private void pointToTrack(NewTrackPoint ntp) {

		

		// Handle speed fixing
		if (ntp.speed > 0) {
			hasLocationSpeeds = true;
			// Calculate accuracy factor and apply to accuracy
			if (previouslyAddedPoint != null) {
				long dt = previouslyAddedPoint.timeBetween(ntp);
				if (dt > 0) {
					float distance = previouslyAddedPoint.distanceBetween(ntp);
					// Metres over ms, times 1000, gives metres per second, comparable with the
					// reported speed.
					float spd = 1000f * distance / dt;
					// The ratio of the two speeds, made at least 1, inflates the accuracy value so
					// that fixPoints smooths disagreeing points harder; e.g. reported 5 m/s with
					// derived 10 m/s or 2.5 m/s gives factor 2, and accuracy 8 becomes 16.
					float factor = spd / ntp.speed;
					if (factor < 1f)
						factor = 1f / factor;
					ntp.accuracy *= factor;
				}
			}
		}
		else {
			if (ntp.speed <= 0 && previouslyAddedPoint != null) {
				if (testingMetaId > 0) 
					System.out.println("++++++++++++++++++++++  REPAIR");
				long dt = previouslyAddedPoint.timeBetween(ntp);
				// Calculate speed from distance and time from previously added point
				if (dt > 0) {
					float distance = previouslyAddedPoint.distanceBetween(ntp);
					// A missing speed is replaced by the derived one; with no previous point, or
					// zero elapsed time, it becomes 0.
					ntp.speed = 1000f * distance / dt;
				}
				else
					ntp.speed = 0;
			}
			else
				ntp.speed = 0;
		}

		trackPoints.add(ntp);
		previouslyAddedPoint = ntp;
		

	}

	/**
	 * Clears only base and trackMetaid; points and statistics remain.
	 */
	public void init() {
		base = 0;
		trackMetaid = 0;
	}
	
	/**
	 * Begins a new track; every point list and statistic is reset, including the maximum speed and
	 * the announced round distance.
	 */
	public void start(long b, int mid) {
		base = b;
		trackMetaid = mid;
		trackPoints.clear();
		trackFixedPoints.clear();
		hasLocationSpeeds = false;
		previouslyAddedPoint = null;
		trackDistance = 0f;
		prevTrackDistanceRounded = 0;
		trackMaxSpeed = 0f;
		trackSpeed = 0f;
		trackAvgSpeed = 0f;
	}
	
	/**
	 * Rebuilds an existing track from the database with a full, non-incremental smoothing pass;
	 * trackMaxSpeed is not reset here and can only grow.
	 */
	public void resume(long b, int mid) {
		base = b;
		trackMetaid = mid;
		loadPointsFromDb(trackMetaid, false);
		fixPoints(false);
		calculateTrackFromFixedPoints();
	}
	
	/**
	 * Current speed is zeroed only when a listener exists; otherwise trackSpeed is left as it was.
	 */
	public void pause() {
		// Set current speed to zero, update listener
		if (trackListener != null) {
			trackSpeed = 0;
			trackListener.OnUpdate(trackDistance, trackSpeed, trackAvgSpeed);
		}
	}
	
	/**
	 * trackMetaid is cleared whether or not the meta record was found and saved.
	 */
	public void stop(long el) {
		// Save post statistics to database
		TrackMeta trackMeta = dbSportsCoach.loadTrackMeta(trackMetaid);
		if (trackMeta != null) {
			trackMeta.elapsedSeconds = el;
			trackMeta.distance = trackDistance;
			trackMeta.maxSpeed = trackMaxSpeed;
			trackMeta.avgSpeed = trackAvgSpeed;
			dbSportsCoach.saveTrackMeta(trackMeta);
		}
		else
			if (trackListener != null)
				trackListener.OnDebug("Error saving track details");
		
		trackMetaid = 0;
	}

	public long getBase() { return base; }
	public int getMetaid() { return trackMetaid;}
	public float getCurrentSpeed() { return trackSpeed; }
	public float getDistance() { return trackDistance; }
	

	public float getAverageSpeed() { 
		return trackAvgSpeed; 
	}

	public float getMaxSpeed() { return trackMaxSpeed; }




	public NewTrackPoint getLastPoint() {
		if (trackPoints.size() > 0)
			return trackPoints.get(trackPoints.size() - 1);
		else
			return null;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<NewTrackPoint> getTrackPoints() {
		return trackPoints;
	}

	public void dump() {
		System.out.println("dump size = " + trackPoints.size());
		for (NewTrackPoint t : trackPoints) {
			t.dump();
		}
	}

	public String stats2String() {
		String stat = String.format("Result d=%d  m=%.1f  a=%.1f  c=%.1f", 
				(int)trackDistance, 
				  3.6f * trackMaxSpeed,
				  3.6f * trackAvgSpeed,
				  3.6f * trackSpeed);
		return stat;
	}


	/**
	 * Speeds come from reported point speeds when any were present, otherwise from distance and
	 * time to the previous point; both pass through a fresh SpeedAverager. The first entry has
	 * distance 0 and, in the derived case, speed 0.
	 */
	public ArrayList<MapData> getMapData() {
		SpeedAverager speedAverager = new SpeedAverager();
		ArrayList<MapData> mapData = new ArrayList<MapData>();
		NewTrackPoint prevPoint = null;
		float totDistance = 0;
		float spd = 0;
		if (hasLocationSpeeds) {
			for (NewTrackPoint tp : trackFixedPoints) {
				float distance = 0;
				if (prevPoint != null) {
					distance = prevPoint.distanceBetween(tp);
				}
				totDistance += distance;
				spd = speedAverager.average(tp.speed, tp.timestamp);
				MapData m = new MapData(tp.latitude, tp.longitude, spd, totDistance);
				mapData.add(m);
				prevPoint = tp;
			}
		}
		else {
			for (NewTrackPoint tp : trackFixedPoints) {
				float distance = 0;
				if (prevPoint != null) {
					distance = prevPoint.distanceBetween(tp);
					long dt = prevPoint.timeBetween(tp);
					// A zero time step counts as speed 0 instead of dividing by zero.
					spd = speedAverager.average(dt == 0 ? 0f : 1000f * distance / dt, tp.timestamp);
				}
				totDistance += distance;
				MapData m = new MapData(tp.latitude, tp.longitude, spd, totDistance);
				mapData.add(m);
				prevPoint = tp;
			}
		}

		return mapData;
	}


	/**
	 * Rebuilds trackFixedPoints from trackPoints and pulls each interior point toward the midpoint
	 * of its neighbours. Incremental mode keeps earlier entries and rebuilds only the trailing
	 * window, e.g. with 50 points indices 30 to 49. Full mode rebuilds every index. With two or
	 * fewer points nothing changes.
	 */
	public void fixPoints(boolean incremental) {

		int num = trackPoints.size();
		if (num <= 2) return;

		ArrayList<PointWrapper> pointWrappers = new ArrayList<PointWrapper>();

		int start = 0;
		if (incremental) {
			start = Math.max(0, num - INCREMENTAL_LASTPART_SIZE);
			if (trackFixedPoints.size() > 0)
				trackFixedPoints.subList(start, trackFixedPoints.size()).clear();
		}
		else {
			trackFixedPoints.clear();
		}

		for (int i = start; i < num; i++) {
			trackFixedPoints.add(trackPoints.get(i));

			// The first and last points of the range are copied unchanged and serve only as
			// neighbours.
			if (i > start && i < (num - 1)) {
				PointWrapper pw = new PointWrapper(i, trackPoints.get(i));
				pointWrappers.add(pw);
			}
		}

		// Points with the largest accuracy values are smoothed first; fixes are written in place,
		// so points handled later use already smoothed neighbours.
		Collections.sort(pointWrappers);

		for (int i = 0; i < pointWrappers.size(); i++) {
			int j = pointWrappers.get(i).num;
			// fixPoint returns a copy, so the entry in trackPoints keeps its raw position.
			trackFixedPoints.set(j, fixPoint(
					trackFixedPoints.get(j - 1), 
					trackFixedPoints.get(j), 
					trackFixedPoints.get(j + 1)));
		}
	}

	// Given three consecutive points.
	private NewTrackPoint fixPoint(NewTrackPoint p1, NewTrackPoint p2, NewTrackPoint p3) {

		// Blends the middle point toward its neighbours' midpoint with weight r, which falls from
		// 1.0 for accuracy below 5 to 0.1 for 100 and above. For accuracy 12, r = 0.8, giving 80%
		// of p2 and 20% of the midpoint; the other fields are copied from p2.
		NewTrackPoint fix = new NewTrackPoint(p2);

		double midLat = (p1.latitude + p3.latitude) / 2.0;
		double midLon = (p1.longitude + p3.longitude) / 2.0;

		// Based on accuracy weighed average
		double r;
		double a = p2.accuracy;
		if (a < 5) {
			r = 1.0;
		} 
		else if (a < 10) {
			r = 0.9;
		} 
		else if (a < 15) {
			r = 0.8;
		} 
		else if (a < 20) {
			r = 0.7;
		}
		else if (a < 30) {
			r = 0.6;
		}
		else if (a < 40) {
			r = 0.5;
		}
		else if (a < 60) {
			r = 0.4;
		}
		else if (a < 80) {
			r = 0.3;
		}
		else if (a < 100) {
			r = 0.2;
		} 
		else  {
			r = 0.1;
		}

		fix.latitude = p2.latitude * r + (1 - r) * midLat;
		fix.longitude = p2.longitude * r + (1 - r) * midLon;

		return fix;
	}



	/**
	 * Recomputes distance, current speed and average speed over all fixed points with a new
	 * SpeedAverager, and raises trackMaxSpeed when a larger averaged speed appears. With fewer
	 * than three points every value is left unchanged.
	 */
	public void calculateTrackFromFixedPoints() {

		SpeedAverager speedAverager = new SpeedAverager();
		float totDistance = 0f;
		float spd = 0f;

		int num = trackFixedPoints.size();
		if (num <= 2) return;

		long totTime = trackFixedPoints.get(num - 1).timestamp - trackFixedPoints.get(0).timestamp;

		if (hasLocationSpeeds) {
			NewTrackPoint prevTp = null;
			// Only points with index above num - INCREMENTAL_LASTPART_SIZE feed the averager and
			// the maximum, e.g. indices 6 to 24 with 25 points; below 20 points, all are used.
			int countdown = num - INCREMENTAL_LASTPART_SIZE; // skip pts for max spd
			for (NewTrackPoint ntp : trackFixedPoints) {
				if (prevTp != null) {
					float distance = ntp.distanceBetween(prevTp);
					totDistance += distance;
				}

				if (countdown-- < 0) {
					spd = speedAverager.average(ntp.speed, ntp.timestamp);

					if (trackMaxSpeed < spd) {
						trackMaxSpeed = spd;
					}
				}

				prevTp = ntp;
			}
			
		}
		else {
			for (int i = 0; i < num - 1; i++) {

				NewTrackPoint p1 = trackFixedPoints.get(i);
				NewTrackPoint p2 = trackFixedPoints.get(i + 1);

				float distance = p1.distanceBetween(p2);
				totDistance += distance;

				long dt = p1.timeBetween(p2);

				// Each pair's speed is stamped with the later point's time.
				spd = speedAverager.average(dt == 0 ? 0f : 1000f * distance / dt, p2.timestamp);
				if (trackMaxSpeed < spd) {
					trackMaxSpeed = spd;
				}
			}
		}

		trackDistance = totDistance;
		// Average speed is the total distance over the span from the first to the last timestamp,
		// in metres per second.
		trackAvgSpeed = 1000f * totDistance / totTime;
		trackSpeed = spd;
		if (NewTrack.testingMetaId > 0) {
			speedAverager.dump();
			String stat = stats2String();
			System.out.println(stat);
			if (trackListener != null)
				trackListener.OnDebug(stat);
		}
	}



}
