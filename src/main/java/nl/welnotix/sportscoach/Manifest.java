/*
 * Declares the app's maps receive permission name as a string constant.
 */
package nl.welnotix.sportscoach;

public final class Manifest {
	  public static final class permission {
	       public static final String MAPS_RECEIVE= "nl.welnotix.sportscoach.permission.MAPS_RECEIVE";
	  } 
}
