/*
 * Checks the app's server traffic: feedback and a trace reaching the request log, news text in the
 * news bar, and ads that rotate and open links. Native graphics mode lets ad images decode to real
 * pixels, which adPixel() samples to tell the two ads apart.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Feedback, news and ads, through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest extends AppTestBase {

	@Test
	public void feedbackReachesTheServer() throws Exception {
		startAtList();
		// A trace, as an ad tap sends, just before the feedback: both wait behind a busy task.
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		((Server) ReflectionHelpers.getField(activity, "server")).trace("Ad", "1");
		shadowOf(activity).clickMenuItem(R.id.menufeedback);
		assertEquals(View.VISIBLE, view(R.id.feedbackPage).getVisibility());
		((EditText) view(R.id.feedbackText)).setText("Great coach");
		// The feedback page must close with a thank-you toast while the request is still blocked,
		// so sending does not hold up the page.
		click(R.id.feedbackNegative);
		assertEquals(activity.getString(R.string.thankyou), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.tracksListPage).getVisibility());
		busy.countDown();
		// Releasing the latch lets the queued requests run. Request 70 carries the feedback, with
		// positive=0 for the negative button, and request 60 carries the trace.
		waitFor(() -> log().contains("request=70"));
		assertTrue(log().contains("request=70\tpositive=0\ttext=Great coach"));
		assertTrue(log().contains("request=60\tpar1=Ad\tpar2=1"));
	}

	@Test
	public void serverNewsScrollsInTheNewsBar() {
		startAtList();
		waitFor(() -> view(R.id.newsbar).getVisibility() == View.VISIBLE);
		assertTrue(text(R.id.newsbar).contains("***      Welcome to SportsCoach: record your first track today      ***"));
	}

	private int adPixel() {
		Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.adImage)).getDrawable()).getBitmap();
		// Reads one pixel near the corner of the shown bitmap. It casts without checking, so
		// callers first test the drawable's type, as the short-circuit && below does.
		return shown.getPixel(5, 5);
	}

	@Test
	public void adsShowInTurnAndOpenTheirPage() {
		// Clears the static ad list and the ad counter, so the rotation starts at the first ad on
		// every run.
		Ads.adsData.clear();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("addcnt", 0).commit();
		startAtList();
		waitFor(() -> Ads.adsData.size() == 2);
		shadowOf(activity).clickMenuItem(R.id.menuhelp);
		// Leaving help by the home button shows the ad page.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, view(R.id.adPage).getVisibility());
		waitFor(() -> ((ImageView) view(R.id.adImage)).getDrawable() instanceof BitmapDrawable && adPixel() == 0xff5e35b1);
		// After five seconds the next ad replaces the first one.
		idleFor(5000);
		waitFor(() -> adPixel() == 0xffff7043);

		click(R.id.adImage);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/sportscoach", opened.getDataString());

		click(R.id.tellafriend);
		// Tell a friend wraps a send intent in a chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
