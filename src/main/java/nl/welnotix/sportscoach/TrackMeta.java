/*
 * Holds summary values of one track: id, activity type, name, duration, distance, speeds and start
 * time. It can be built empty, copied from another instance, or reset with clear.
 */
package nl.welnotix.sportscoach;

public class TrackMeta {
	int id;
	int type;
	String name;
	long elapsedSeconds;
	float distance;
	float avgSpeed;
	float maxSpeed;
	long startTime;

	/**
	 * Values for type. They are instance fields, so reading them needs an object.
	 */
	public final int TYPE_NOTSET = 0;
	public final int TYPE_WALKING = 1;
	public final int TYPE_RUNNING = 2;
	public final int TYPE_CYCLING = 3;
	public final int TYPE_SAILING = 4;
	public final int TYPE_SKIING = 5;
	public final int TYPE_DRIVING = 6;
	public final int TYPE_OTHER = 7;
	
	public TrackMeta () {
		id = 0;
		type = 0;
		name = " ";
		elapsedSeconds = 0;
		distance = 0;
		avgSpeed = 0;
		maxSpeed = 0;
		startTime = 0;
	}
	
	/**
	 * Copies every field and makes a new String for the name, so copyFrom.name must not be null.
	 */
	public TrackMeta (TrackMeta copyFrom) {
		id = copyFrom.id;
		type = copyFrom.type;
		name = new String(copyFrom.name);
		elapsedSeconds = copyFrom.elapsedSeconds;
		distance = copyFrom.distance;
		avgSpeed = copyFrom.avgSpeed;
		maxSpeed = copyFrom.maxSpeed;
		startTime = copyFrom.startTime;
	}
	
	public void clear() {
		id = 0;
		type = 0;
		name = " ";
		elapsedSeconds = 0;
		distance = 0;
		avgSpeed = 0;
		maxSpeed = 0;
		startTime = 0;
	}
}
