/*
 * Writes verbose log lines only when both the shared static switch and the per-instance switch are
 * on; the two-argument constructor changes the tag and global switch for every instance.
 */
package nl.welnotix.sportscoach;

import android.util.Log;

public class Logger {
	static String logTag = "Logger";
	static boolean logGlobalDebug = false;
	boolean logLocalDebug = true;
	
	public Logger(){	
		// Standard TAG, static, no local
	}
	
	public Logger( String t, boolean debug ){
		logTag = t;
		logGlobalDebug = debug;
		logLocalDebug = true;
	}
	
	public Logger( boolean debug ){
		// TAG inherited, local debug
		logLocalDebug = debug;
	}
	
	public void LogIt( String tag, String msg ){
		if(logGlobalDebug && logLocalDebug){
			Log.v(logTag, tag+" - "+msg);
		}
	}
}
