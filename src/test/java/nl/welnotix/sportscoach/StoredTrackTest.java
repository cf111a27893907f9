/*
 * Opens a stored track from the list by clicking the view whose id is the track's meta id. It
 * checks the details in metric and imperial units, the graph tab's tap-to-restyle cycle, the map
 * tab's markers, line and camera bounds, the update dialog and deletion. touch() sends raw down
 * and up events, so the graph sees either a tap or a swipe.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A stored track: viewing its details, graph and map, editing and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class StoredTrackTest extends AppTestBase {
	private int metaId;

	private void openStoredTrack() {
		metaId = storeTrack("Morning run", 4);
		startAtList();
		// List rows use the track's meta id as their view id.
		activity.findViewById(metaId).performClick();
		idle();
		assertEquals(View.VISIBLE, view(R.id.inTrackPage).getVisibility());
	}


	/** A touch that goes down at (10, 10) and up at (upX, 10): a tap where upX is 10. */
	private void touch(View v, int upX) {
		// Both events share one time, so only the horizontal distance tells a tap from a swipe.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, upX, 10, 0));
		idle();
	}

	private static void assertAt(double latitude, double longitude, LatLng position) {
		// A tolerance of 0.00001 degrees is about 1.1 m of latitude.
		assertEquals(latitude, position.latitude, 0.00001);
		assertEquals(longitude, position.longitude, 0.00001);
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void detailsGraphAndMapOfAStoredTrack() {
		openStoredTrack();
		assertEquals("Morning run", text(R.id.metaHeader));
		assertEquals("0:30", text(R.id.metaValueTime));
		assertEquals("150 m", text(R.id.metaValueDistance));
		// 150 m in 30 s is 5 m/s, or 18.0 km/h; the maximum of 21.6 km/h is 6 m/s.
		assertEquals("18.0 km/h", text(R.id.metaValueAvgSpeed));
		assertEquals("21.6 km/h", text(R.id.metaValueMaxSpeed));
		assertNotNull(((ImageView) view(R.id.passiveTypeImage)).getDrawable());

		back();
		// The track is reopened after the setting changes, so that its details are drawn again in
		// miles.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("miscImperialCheckBox", true).commit();
		activity.findViewById(metaId).performClick();
		idle();
		// 150 m is 0.093 mi, shown with two decimals; 18.0 and 21.6 km/h divided by 1.609 give
		// 11.2 and 13.4 mph.
		assertEquals("0.09 mi", text(R.id.metaValueDistance));
		assertEquals("11.2 mph", text(R.id.metaValueAvgSpeed));
		assertEquals("13.4 mph", text(R.id.metaValueMaxSpeed));

		TabHost tabs = (TabHost) view(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		LinearLayout graphArea = (LinearLayout) view(R.id.graphArea);
		waitFor(() -> graphArea.getChildCount() == 1);
		View graph = graphArea.getChildAt(0);
		assertEquals("GraphView", graph.getClass().getSimpleName());
		List<Integer> styles = new ArrayList<Integer>();
		// Each tap advances BarChartStyle by one and wraps from 3 back to 0.
		for (int i = 0; i < 4; i++) {
			touch(graphArea, 10);
			styles.add(PreferenceManager.getDefaultSharedPreferences(app).getInt("BarChartStyle", -1));
		}
		// A swipe over a third of the 960 pixel wide screen is no tap.
		touch(graphArea, 330);
		styles.add(PreferenceManager.getDefaultSharedPreferences(app).getInt("BarChartStyle", -1));
		assertEquals(List.of(1, 2, 3, 0, 0), styles);
		// A style change replaces the graph view, so the test waits for a new child.
		waitFor(() -> graphArea.getChildAt(0) != graph);

		tabs.setCurrentTab(2);
		// This map keeps the markers, polylines and camera bounds the app puts on it, so they can
		// be read back.
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() == 2);
		// One polyline of four points runs between a green start marker and a red end marker.
		// 0.00135 degrees of latitude is about 150 m, matching the distance shown.
		assertEquals(1, map.getPolylines().size());
		assertEquals(4, map.getPolylines().get(0).getPoints().size());
		assertAt(52.0, 4.0, map.getMarkers().get(0).getPosition());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.getMarkers().get(0).getIcon().hue, 0);
		assertAt(52.00135, 4.0, map.getMarkers().get(1).getPosition());
		assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMarkers().get(1).getIcon().hue, 0);
		// The camera is fitted to the track, from the start in the southwest to the end in the
		// northeast.
		assertAt(52.0, 4.0, map.getCameraBounds().southwest);
		assertAt(52.00135, 4.0, map.getCameraBounds().northeast);
	}

	@Test
	public void updateRenamesAndRetypesTheTrack() {
		openStoredTrack();
		shadowOf(activity).clickMenuItem(R.id.menuupdate);
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save.isShowing());
		EditText name = (EditText) save.findViewById(R.id.name);
		assertEquals("Morning run", name.getText().toString());
		name.setText("Long run");
		((Spinner) save.findViewById(R.id.typeSpinner)).setSelection(3);
		save.findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals("Long run", db.loadTrackMeta(metaId).name);
		assertEquals(3, db.loadTrackMeta(metaId).type);
		assertEquals("Long run", text(R.id.metaHeader));
		// Back on the list, the row must show the new name.
		back();
		waitFor(() -> rowTexts().equals(List.of("Long run")));
	}

	@Test
	public void deleteRemovesTheTrackAndItsPoints() {
		openStoredTrack();
		shadowOf(activity).clickMenuItem(R.id.menudelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming must remove both the metadata row and its points and return to the list.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(db.loadTrackMeta(metaId));
		assertEquals(false, db.hasTrackPoints(metaId));
		assertEquals(View.VISIBLE, view(R.id.tracksListPage).getVisibility());
		// The row view with the track's id must be gone, not only its text.
		waitFor(() -> rowTexts().isEmpty() && activity.findViewById(metaId) == null);
	}
}
