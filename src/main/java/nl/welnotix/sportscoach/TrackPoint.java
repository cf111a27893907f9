/*
 * Stores one recorded position as latitude, longitude and timestamp, and can be serialized.
 */
package nl.welnotix.sportscoach;

import java.io.Serializable;

public class TrackPoint implements Serializable {
	private static final long serialVersionUID = 1L;
	public double latitude;
	public double longitude;
	public long timeStamp;
	
	public TrackPoint(double la, double lo, long ts) {
		latitude = la;
		longitude = lo;
		timeStamp = ts;
	}
}
