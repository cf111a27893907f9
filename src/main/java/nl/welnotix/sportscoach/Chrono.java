/*
 * A one-second chronometer that, while started, posts a message holding the whole seconds elapsed
 * since chronoBase to a Handler. chronoBase is a start timestamp on the System.currentTimeMillis
 * clock. start schedules a Timer aligned to whole elapsed seconds, pause and stop cancel it, and
 * getTime answers according to the current state.
 */
package nl.welnotix.sportscoach;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Chrono {
	private static final long CHRONO_PERIOD = 1000;	// 1 second
	
	private static final int CHRONO_STATE_STOPPED = 0;
	private static final int CHRONO_STATE_STARTED = 1;
	private static final int CHRONO_STATE_PAUSED = 2;

	private long chronoBase;		// time in milliseconds 
	private long pauseTime;
	private Timer timer;
	private int state;
	private Handler mHandler;
	private int messageId;
	
	public Chrono(Handler handler, int msgId) {
		mHandler = handler;
		messageId = msgId;
		state = CHRONO_STATE_STOPPED;
	}
	
	public void init() {
		state = CHRONO_STATE_STOPPED;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public boolean start(long elapsedTime) {
		chronoBase = elapsedTime;
		
		state = CHRONO_STATE_STARTED;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		// First timertask is done at next whole second 
		long millis = System.currentTimeMillis() - chronoBase;
		long millis1000 = millis % 1000;
		long millisDelta = 1000 - millis1000;
		
		timer = new Timer();
		// run() executes on the Timer's thread; the Handler delivers the message on its own looper
		// thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
		        long t = System.currentTimeMillis();
		        long elapsedSecs = (t - chronoBase) / 1000;

				Bundle msgData = new Bundle();
				msgData.putLong("ChronoElapsedSecs", elapsedSecs);
				Message msg = mHandler.obtainMessage(messageId);
				msg.setData(msgData);
				msg.sendToTarget();
			}
		}, millisDelta, CHRONO_PERIOD);

		return true;
	}
	
	/**
	 * Returns the elapsed seconds at the moment of stopping; afterwards getTime returns 0.
	 */
	public long stop() {
		state = CHRONO_STATE_STOPPED;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}

    	long t = System.currentTimeMillis();
        return (t - chronoBase) / 1000;
	}

	public void pause() {
		state = CHRONO_STATE_PAUSED;
		pauseTime = System.currentTimeMillis();
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Leaves state and the timer reference unchanged.
	 */
	public void onDestroy() {
		if(timer != null) timer.cancel();
	}

	public long getTime() {
		long time = 0;
		
		switch(state) {
		case CHRONO_STATE_STOPPED:
			break;
		case CHRONO_STATE_STARTED:
	        long t = System.currentTimeMillis();
	        time = (t - chronoBase) / 1000;
			break;
		case CHRONO_STATE_PAUSED:
	        // While paused, the time stays frozen at pauseTime; pause does not move chronoBase.
	        time = (pauseTime - chronoBase) / 1000;
			break;
		}
		
		return time;
	}
	
}
