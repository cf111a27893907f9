/*
 * Draws a flip-clock countdown as two stacked rounded halves, each with a back and a front image,
 * that together show one number split at the seam. start sets the value and posts a Runnable that
 * a Handler runs every second. Each tick redraws four half-height bitmaps in place and animates
 * the upper front down before the lower front grows in. A listener hears each value down to zero,
 * where the ticks stop.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The Class Countdown.
 */
public class WidgetCountdown extends LinearLayout {

	/** The Constant COUNTDOWN_TIMEOUT. */
	private final int COUNTDOWN_TIMEOUT = 1000;

	/**
	 * Shared by every makeBitmap call, which resets its size, color and alignment each time, so
	 * all four bitmaps get the same text style.
	 */
	private Paint paint;

	/** The countdown handler. */
	private Handler countdownHandler = new Handler();

	/**
	 * One of four bitmaps, each backing one ImageView and sized width by height (half the view);
	 * makeBitmaps replaces all four, and makeBitmap redraws them in place.
	 */
	private Bitmap upperTopBm;

	private Bitmap upperBotBm;

	private Bitmap lowerTopBm;

	private Bitmap lowerBotBm;

	/** The current countdown value. */
	private int countdown = 0;

	/**
	 * In each half the top view is added after the bot view in a RelativeLayout, so it draws over
	 * it and hides it until animated.
	 */
	private ImageView upperTop;

	private ImageView upperBot;

	private ImageView lowerTop;

	private ImageView lowerBot;

	private Animation growAnimation;

	private AnimationSet shrinkAnimationSet;

	/**
	 * Receives the value shown: once from start, then after each tick down to zero.
	 */
	interface CountdownListener {
		public void OnCount(int i);
	}

	private CountdownListener countdownListener;

	/**
	 * Instantiates a new countdown.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public WidgetCountdown(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		// Values come back in the order of this array, so index 2 is layout_width and index 3 is
		// layout_height.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.id,
				android.R.attr.background,
				android.R.attr.layout_width,
				android.R.attr.layout_height});
		a.getResourceId(0, -1);
		width = a.getDimensionPixelSize(2, -1);
		height = a.getDimensionPixelSize(3, -1) / 2;
		a.recycle();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		System.out.printf("Density = " + density);

		// Integer division happens before the float conversion: a width of 205 gives corners of 20
		// and 10.
		float cornerBig = width / 10;
		float cornerSm = cornerBig / 2;

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout upper = new RelativeLayout(context);
		GradientDrawable upperGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				0xffeeeeee,
				0xffdddddd,
				0xffcccccc });
		upperGradient.setShape(GradientDrawable.RECTANGLE); // <--- required to use radius
		upperGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT); // <--- generic gradient type
		// Radii pairs go top-left, top-right, bottom-right, bottom-left, so the outer top corners
		// are rounder than the seam; the lower half mirrors this.
		upperGradient.setCornerRadii(new float[] {cornerBig, cornerBig, cornerBig, cornerBig, cornerSm, cornerSm, cornerSm, cornerSm});
		upperBot = new ImageView(getContext());
		upperBot.setBackgroundDrawable(upperGradient);
		upper.addView(upperBot, buttonParams);
		upperTop = new ImageView(getContext());
		upperTop.setBackgroundDrawable(upperGradient);
		upper.addView(upperTop, buttonParams);

		RelativeLayout lower = new RelativeLayout(context);
		GradientDrawable lowerGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				0xffcccccc,
				0xffbbbbbb,
				0xffaaaaaa});
		lowerGradient.setShape(GradientDrawable.RECTANGLE); // <--- required to use radius
		lowerGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT); // <--- generic gradient type
		lowerGradient.setCornerRadii(new float[] {cornerSm, cornerSm, cornerSm, cornerSm, cornerBig, cornerBig, cornerBig, cornerBig});
		lowerBot = new ImageView(getContext());
		lowerBot.setBackgroundDrawable(lowerGradient);
		lower.addView(lowerBot, buttonParams);
		lowerTop = new ImageView(getContext());
		lowerTop.setBackgroundDrawable(lowerGradient);
		lower.addView(lowerTop, buttonParams);

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(1, 1, 1, 1);
		addView(upper, rowParams);
		addView(lower, rowParams);

		// To set animation on new numbers
		growAnimation = new ScaleAnimation(1f, 1f, 0f, 1f);
		growAnimation.setDuration(200);
		growAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// To set animation on falling numbers
		shrinkAnimationSet = new AnimationSet(true);
		// Collapses the upper flap's height while the translate below moves it down by its own
		// height, so it folds toward the seam.
		Animation shrinkAnimation = new ScaleAnimation(1f, 1f, 1f, 0f);
		shrinkAnimation.setDuration(200);
		shrinkAnimationSet.addAnimation(shrinkAnimation);

		shrinkAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		shrinkAnimation.setDuration(200);
		shrinkAnimationSet.addAnimation(shrinkAnimation);
		// Keeps the flap collapsed after the set ends, until the next tick restarts it or start
		// clears it.
		shrinkAnimationSet.setFillAfter(true);
		shrinkAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The new number on lowerTop appears only once the upper flap is down, growing in
				// from the seam.
				lowerTop.startAnimation(growAnimation);
				lowerTop.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		paint = new Paint();
	}

	/**
	 * Start countdown.
	 *
	 * @param countdownStart
	 *            the countdown start
	 */
	public void start(int countdownStart) {
		// Dropping any pending tick and stale animations lets start be called again mid-count
		// without two timers running.
		countdownHandler.removeCallbacks(countdownTimer);
		upperTop.clearAnimation();
		lowerTop.clearAnimation();
		countdown = countdownStart;
		makeBitmaps();
		upperTop.setImageBitmap(makeBitmap(upperTopBm, "" + countdown, true));
		lowerTop.setImageBitmap(makeBitmap(lowerTopBm, "" + countdown, false));
		countdownHandler.removeCallbacks(countdownTimer);
		countdownHandler.postDelayed(countdownTimer, COUNTDOWN_TIMEOUT);

		if (countdownListener != null)
			countdownListener.OnCount(countdown);
	}

	/**
	 * Stop coundown.
	 */
	public void stop() {
		// Only the front views are cleared; the back views keep their last images.
		countdownHandler.removeCallbacks(countdownTimer);
		upperTop.setImageBitmap(null);
		lowerTop.setImageBitmap(null);
	}

	/** The countdown timer. */
	private Runnable countdownTimer = new Runnable() {
		@Override
		public void run() {
			// From start(3), ticks go 3 to 2, 2 to 1 and 1 to 0, and the listener hears 3, 2, 1,
			// 0; a tick at zero does nothing.
			if (countdown >= 1) {
				upperTop.setImageBitmap(makeBitmap(upperTopBm, "" + countdown, true));
				// The old number goes on the upper front and lower back, and the new one on the
				// upper back and lower front, which stays GONE until the shrink ends.
				lowerBot.setImageBitmap(makeBitmap(lowerBotBm, "" + countdown, false));
				countdown--;
				upperBot.setImageBitmap(makeBitmap(upperBotBm, "" + countdown, true));
				lowerTop.setImageBitmap(makeBitmap(lowerTopBm, "" + countdown, false));
				lowerTop.setVisibility(View.GONE);
				upperTop.startAnimation(shrinkAnimationSet);
				if (countdown > 0)
					countdownHandler.postDelayed(this, COUNTDOWN_TIMEOUT);
				if (countdownListener != null)
					countdownListener.OnCount(countdown);
			}
		}
	};

	public void setListener(CountdownListener listener) {
		countdownListener = listener;
	}

	private void makeBitmaps() {
		upperTopBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		upperBotBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		lowerTopBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		lowerBotBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Make bitmap.
	 *
	 * @param text
	 *            the text
	 * @return the bitmap
	 */
	private Bitmap makeBitmap(Bitmap bitmap, String text, boolean upper) {
		// With height 100 the font is 150 and y is (int)(150 / 2.5) = 60; the upper half adds
		// height to get 160, so both baselines meet at 160 in the stacked frame and each bitmap
		// shows its part of one digit.
		float fontSize = height * 1.5f;
		// Clear the bitmap through a canvas
		Canvas bc = new Canvas(bitmap);

		bc.drawARGB(0, 0, 0, 0);
		Paint transparentPaint = new Paint();
		// CLEAR zeroes the pixels under the rect, erasing the previous number, since each bitmap
		// is reused every tick.
		transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		Rect transRect = new Rect(0, 0, width, height);
		bc.drawRect(transRect, transparentPaint);

		paint.setTextSize(fontSize);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		int y = (int) (fontSize / 2.5);
		if (upper) {
			y += height;
		}
		bc.drawText(text, width / 2, y, paint);
		return bitmap;
	}

	int width, height;

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		// Later makeBitmap calls draw into the new bitmaps; the views keep the old ones until
		// start or the next tick sets them.
		height = h / 2;
		makeBitmaps();
	}

}
