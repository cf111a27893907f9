/*
 * Holds one GPS sample with its ids, position, speed, accuracy and timestamp, and measures the
 * distance and the time to another sample.
 */
package nl.welnotix.sportscoach;

import android.location.Location;

import java.util.Calendar;

public class NewTrackPoint {

	public int id;
	public int metaid;
	public double latitude;
	public double longitude;
	public float speed;
	public float accuracy;
	public long timestamp;

	public NewTrackPoint() {
	}
	
	/**
	 * Copies every field; fixPoint relies on it so smoothing leaves the source point unchanged.
	 */
	public NewTrackPoint(NewTrackPoint tp) {
		id = tp.id;
		metaid = tp.metaid;
		latitude = tp.latitude;
		longitude = tp.longitude;
		speed = tp.speed;
		accuracy = tp.accuracy;
		timestamp = tp.timestamp;
	}


	float distanceBetween(NewTrackPoint tp) {
		float[] results = new float[1];
		// Location.distanceBetween writes the distance in metres into results[0].
		Location.distanceBetween(latitude, longitude, tp.latitude, tp.longitude, results);
		return results[0];
	}
	
	long timeBetween(NewTrackPoint tp) {
		// Absolute difference in ms, so argument order does not matter.
		long t = tp.timestamp - this.timestamp;
		if (t < 0) { t = -t; }
		return t;
	}

	public void dump() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		// Speed is printed times 3.6, which is km/h when speed is in metres per second.
		System.out.printf("NTP: %d %d - %f, %f, %.1f %.1f - %d:%02d:%02d\n", 
				id, metaid, latitude, longitude, (3.6f*speed), accuracy, 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 
				cal.get(Calendar.SECOND));
	}


}
