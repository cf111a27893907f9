/*
 * Classifies a touch press and release pair on a view as a horizontal swipe, a vertical swipe or a
 * click, using distance thresholds scaled from the screen width. Swipes of more than a quarter of
 * the width are flagged as fast.
 */
package nl.welnotix.sportscoach;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
	/**
	 * At a width of 1080 px, these are 135 px for horizontal, 90 px for vertical and 270 px for
	 * fast.
	 */
	private int MIN_SWIPE_DISTANCE_X;
	private int MIN_SWIPE_DISTANCE_Y;
	private int FAST_SWIPE_DISTANCE;
	private float downX, downY, upX, upY;

	private SwipeInterface swipeInterface;

	public interface SwipeInterface {
		void left(boolean fast);
		void right(boolean fast);
		void up(boolean fast);
		void down(boolean fast);
		void click(int x, int y);
	}

	/**
	 * The context must be an Activity, because it is cast to one to read the display metrics.
	 */
	public SwipeDetector(Context context, SwipeInterface si) {
		swipeInterface = si;

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// In pixels, as the touch events are: widthPixels already holds the density.
		int width = metrics.widthPixels;

		MIN_SWIPE_DISTANCE_X = (int) ( (float) width / 8.0f);
		MIN_SWIPE_DISTANCE_Y = (int) ( (float) width / 12.0f);
		FAST_SWIPE_DISTANCE = (int) ( (float) width / 4.0f);
	}

	/**
	 * Consumes down, move and up events and returns false for others. The horizontal check runs
	 * first, so when deltaX passes its threshold the vertical movement is ignored. Deltas are down
	 * minus up: pressing at x=100 and releasing at x=400 on a 1080 px screen gives -300, which is
	 * a fast right swipe.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();
			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// swipe horizontal?
			if(Math.abs(deltaX) > MIN_SWIPE_DISTANCE_X ) {
				// left or right
				if(deltaX < 0) {
					swipeInterface.right(Math.abs(deltaX) > FAST_SWIPE_DISTANCE ? true : false);
					return true;
				}
				if(deltaX > 0) { 
					swipeInterface.left(Math.abs(deltaX) > FAST_SWIPE_DISTANCE ? true : false);
					return true;
				}
			} else {
				// swipe vertical?
				if(Math.abs(deltaY) > MIN_SWIPE_DISTANCE_Y ) {
					// top or down
					if(deltaY < 0) {
						swipeInterface.down(Math.abs(deltaY) > FAST_SWIPE_DISTANCE ? true : false);
						return true;
					}
					if(deltaY > 0) { 
						swipeInterface.up(Math.abs(deltaY) > FAST_SWIPE_DISTANCE ? true : false);
						return true;
					}
				} else {
					// Counts as a click only when neither threshold was passed, and reports the
					// release point.
					swipeInterface.click((int)upX, (int)upY);
				}
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			return true;
		}
		return false;
	}
}
