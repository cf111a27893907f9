package nl.welnotix.sportscoach;

import android.os.Handler;

/**
 * Sends the message what to the handler every period, from start() until stop().
 */
public class MessageGenerator {
	private Handler mHandler;
	private int messageId;
	private int period;

	private Runnable generator = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(messageId);
			mHandler.postDelayed(this, period);
		}
	};

	public MessageGenerator(Handler handler, int what, int periodMs) {
		mHandler = handler;
		messageId = what;
		period = periodMs;
	}

	/**
	 * The first message comes one period after start; a second start restarts the period.
	 */
	public void start() {
		mHandler.removeCallbacks(generator);
		mHandler.postDelayed(generator, period);
	}

	public void stop() {
		mHandler.removeCallbacks(generator);
	}
}
