/*
 * Smooths speed readings with a moving average over a 30-second time window. It also keeps a
 * histogram of how many readings each window held. Each average call trims readings older than the
 * window from the front, adds the new reading and returns the mean. dump and printStatistics print
 * the window and the histogram to standard output.
 */
package nl.welnotix.sportscoach;

import java.util.ArrayList;

public class SpeedAverager {
	
	/**
	 * The window is 30 seconds, or 30000 ms, and the histogram has one slot per second of window
	 * length.
	 */
	private final int SPEED_AGE_SEC = 30;
	private final long SPEED_AGE = SPEED_AGE_SEC * 1000;
	
	private ArrayList<SpeedPoint> speedPoints;
	
	int statistics[] = new int[SPEED_AGE_SEC];
	
	public SpeedAverager() {
		speedPoints = new ArrayList<SpeedPoint>();
		initStatistics();
	}
	
	/**
	 * Only the oldest readings at the front are dropped, so times must be passed in non-decreasing
	 * order. For example, with speeds 2, 4, 6 at 0, 10000 and 20000 ms, a call with 8 at 35000
	 * drops the first (older than 5000) and returns (4+6+8)/3 = 6. The new reading is always
	 * added, so there is no division by zero.
	 */
	public float average(float speed, long time) {
		float sum = 0;
		int sumcount = 0;
		float av = 0.0f;
		long old = time - SPEED_AGE;
		
		while(speedPoints.size() > 0) {
			if(speedPoints.get(0).timestamp < old)
				speedPoints.remove(0);
			else
				break;
		}
		speedPoints.add(new SpeedPoint(speed, time));
		
		for (SpeedPoint sp : speedPoints) {
            sum += sp.speed;
            sumcount ++;
        }
		// Counts readings per window size: 3 readings bump slot 3, and 30 or more share slot 29.
		// Slot 0 never increases.
		statistics[sumcount < SPEED_AGE_SEC ? sumcount : SPEED_AGE_SEC - 1]++;
        av = sum / sumcount;

        return av;
	}
	
	/**
	 * Speeds are multiplied by 3.6 for printing, so 10 prints as 36.0. An empty window prints NaN
	 * for the mean.
	 */
	public void dump() {
		String saString = "";
		float sum = 0;
		int sumcount = 0;
		float av = 0.0f;

		for (SpeedPoint sp : speedPoints) {
			saString += String.format(" %.1f", sp.speed * 3.6f);
            sum += sp.speed;
            sumcount ++;
        }
        av = sum / sumcount;

        System.out.printf("SpeedAverager:%s : %d = %.1f\n", saString, sumcount, av * 3.6f);
	}
	
	public void initStatistics() {
		for(int i = 0; i < statistics.length; i++)
			statistics[i] = 0;
	}
	
	public void printStatistics() {
		System.out.println("Speed Averager - Statistics:");
		for(int i = 0; i < statistics.length; i++)
			System.out.printf("%d: %d\n", i, statistics[i]);
		System.out.println("");
	}

	private class SpeedPoint {
		float speed;
		long timestamp;
		
		public SpeedPoint(float sp, long t) {
			speed = sp;
			timestamp = t;
		}
	}
	
	int index;
	int filled;
	int size;
}
