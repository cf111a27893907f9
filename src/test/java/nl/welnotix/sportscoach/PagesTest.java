/*
 * Drives MainActivity through its pages: settings, the help and guide pages, Back handling, a
 * screen turn while recording and a recreate showing a stored track. Each test starts at the track
 * list through startAtList or with a stored track from storeTrack, then acts through menu items,
 * clicks and key events. Page checks use showing, which only asks whether a page's view is
 * visible.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, navigation between the pages, a turn while recording and a recreate. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTestBase {


	private boolean showing(int page) {
		return view(page).getVisibility() == View.VISIBLE;
	}

	@Test
	public void settingsKeepEveryBoxStyleAndUnits() {
		int metaId = storeTrack("Run", 2);
		startAtList();
		shadowOf(activity).clickMenuItem(R.id.menusettings);
		assertTrue(showing(R.id.settingsPage));
		// Boxes and defaults pair up by index; each click must flip the preference named by the
		// box's resource entry name.
		int[] boxes = { R.id.countdownCheckBox, R.id.countdownSpeakingCheckBox, R.id.trackMinuteCheckBox,
				R.id.trackSpeedCheckBox, R.id.trackDistanceCheckBox, R.id.gpsLowPowerCheckBox, R.id.gpsVibrateCheckBox,
				R.id.gpsTickCheckBox, R.id.gpsVerboseCheckBox, R.id.miscClockCheckBox, R.id.miscVolumeCheckBox,
				R.id.miscImperialCheckBox, R.id.miscSmartImportCheckBox };
		boolean[] defaults = { true, true, true, true, true, false, false, true, false, true, true, false, true };
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = (CheckBox) view(boxes[i]);
			assertEquals(defaults[i], box.isChecked());
			box.performClick();
			assertEquals(!defaults[i], prefs.getBoolean(activity.getResources().getResourceEntryName(boxes[i]), defaults[i]));
		}

		((Spinner) view(R.id.styleSpinner)).setSelection(2);
		idle();
		assertEquals(2, prefs.getInt("style", 0));
		// Choosing style 2 must recolor the whole page at once.
		assertEquals(0xffcc3366, ((ColorDrawable) view(R.id.entirePage).getBackground()).getColor());

		back();
		waitFor(() -> rowTexts().size() == 1);
		TextView info = (TextView) activity.findViewById(metaId).findViewById(R.id.info);
		// The imperial box was switched on above, so a 2-point track of 50 m and 10 s shows as
		// 0:10 / 0.03 mi.
		waitFor(() -> info.getText().toString().equals("0:10 / 0.03 mi"));
	}

	@Test
	public void homeBackAndMenuMoveBetweenThePages() {
		startAtList();
		// Home opens the help page, and a second Home returns to the list.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(showing(R.id.helpPage));
		assertTrue(text(R.id.productInfo).startsWith("SportsCoach - V 3.0"));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(showing(R.id.tracksListPage));

		shadowOf(activity).clickMenuItem(R.id.menuguide);
		assertTrue(showing(R.id.guidePage));
		assertEquals(6, ((LinearLayout) view(R.id.guideList)).getChildCount());
		back();
		assertTrue(showing(R.id.tracksListPage));

		// The first Back on the list only shows a toast; the second finishes the activity.
		back();
		assertEquals(activity.getString(R.string.pressagain), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTurnKeepsTheRecordingAndARecreateKeepsTheStoredTrack() {
		// With the countdown off, playpause starts recording at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("countdownCheckBox", false).commit();
		int metaId = storeTrack("Evening run", 3);
		startAtList();
		click(R.id.playpause);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Width and height are swapped to mimic a turn of the device.
		landscape.screenWidthDp = landscape.screenHeightDp;
		landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(landscape);
		idle();
		// The same instance shows the turn was handled without recreating the activity, so
		// recording stays on.
		assertSame(activity, controller.get());
		assertEquals(activity.getString(R.string.trackingstarted), text(R.id.stateString));
		click(R.id.stop);
		// A second stop opens the save dialog, which is cancelled.
		click(R.id.stop);
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save.isShowing());
		save.findViewById(R.id.cancelButton).performClick();
		idle();

		back();
		// Each row of the list carries its track's metaId as its view id.
		activity.findViewById(metaId).performClick();
		idle();
		((TabHost) view(android.R.id.tabhost)).setCurrentTab(1);
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(showing(R.id.inTrackPage));
		assertEquals("Evening run", text(R.id.metaHeader));
		// Three points 50 m apart give 100 m, shown in metric as imperial is off by default.
		assertEquals("100 m", text(R.id.metaValueDistance));
		assertEquals(1, ((TabHost) view(android.R.id.tabhost)).getCurrentTab());
		LinearLayout graphArea = (LinearLayout) view(R.id.graphArea);
		waitFor(() -> graphArea.getChildCount() == 1);
	}
}
