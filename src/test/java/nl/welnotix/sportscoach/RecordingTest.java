/*
 * Drives whole user flows under Robolectric: recording a GPS track from countdown to save, the
 * voice coach's spoken cues in an interval session, and music playback with its notification and
 * call handling. Simulated fixes go through fix(), which feeds the shadow LocationManager and lets
 * the main looper run. Spoken cues are read back through spoken(), which sees only the latest
 * sentence. A nested ContentProvider answers the music test's song queries with a fixed list. The
 * activity, service, database and helpers the tests share come from AppTestBase.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppTestBase {

	/**
	 * Returns only the newest sentence of the newest TextToSpeech instance. Each assertion must
	 * therefore come before anything else is spoken, or poll with waitFor until the exact sentence
	 * appears.
	 */
	private String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** A GPS fix at the given latitude, the given seconds into the recording, at 5.5 m/s. */
	private void fix(double latitude, int seconds) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(4.0);
		location.setSpeed(5.5f);
		location.setAccuracy(5);
		// Wall-clock time and elapsed-realtime advance by the same seconds, so the spacing between
		// fixes is the same whichever clock the app reads; for example, fix(52.0, 20) lies 20 s
		// after fix(52.0, 0).
		location.setTime(1700000000000L + seconds * 1000L);
		location.setElapsedRealtimeNanos(seconds * 1000000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Lets the app's location listener handle the fix before the caller asserts on it.
		idle();
	}

	@Test
	public void recordingWithGpsIsStoredAndReported() throws Exception {
		startAtList();
		click(R.id.gpsbutton);
		assertTrue(service.GpsActive());
		TextView gps = (TextView) view(R.id.gpsbutton);
		int color = gps.getCurrentTextColor();
		// With GPS on and no fix yet, the button's text colour must change within half a second.
		idleFor(500);
		assertNotEquals(color, gps.getCurrentTextColor());
		click(R.id.playpause);
		assertEquals(View.VISIBLE, view(R.id.countdownPage).getVisibility());
		// One second into the countdown the coach has spoken 14, and 15 s later the track page
		// shows.
		idleFor(1000);
		assertEquals("14", spoken());
		idleFor(15000);
		assertEquals(View.VISIBLE, view(R.id.inTrackPage).getVisibility());
		assertEquals("Timer started", spoken());
		// Fixes 0.0001 degrees of latitude apart are about 11.1 m each, so five steps give about
		// 55.6 m, hence the check for more than 40 m. The shown speed is 5.5 m/s × 3.6 = 19.8
		// km/h.
		for (int i = 0; i < 6; i++) {
			fix(52.0 + i * 0.0001, 2 * i);
		}
		assertEquals(0xffff1144, gps.getCurrentTextColor());
		assertTrue(Float.parseFloat(text(R.id.cur_distance)) > 40);
		assertEquals("19.8", text(R.id.cur_speed));

		// The first stop only pauses, and the fix at 12 s arrives while the track is paused.
		click(R.id.stop);
		assertEquals(activity.getString(R.string.paused), text(R.id.stateString));
		fix(52.0006, 12);
		click(R.id.playpause);
		assertEquals(activity.getString(R.string.trackingstarted), text(R.id.stateString));
		fix(52.0007, 14);
		// A stop while running and a second stop while paused end the track and open the save
		// dialog.
		click(R.id.stop);
		click(R.id.stop);
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save.isShowing());
		((EditText) save.findViewById(R.id.name)).setText("Evening run");
		save.findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals(View.VISIBLE, view(R.id.tab1_passive).getVisibility());
		assertEquals("Evening run", text(R.id.metaHeader));

		// dbMetaId is read by reflection to find the row just saved.
		TrackMeta meta = db.loadTrackMeta((Integer) ReflectionHelpers.getField(activity, "dbMetaId"));
		assertEquals("Evening run", meta.name);
		assertTrue(meta.distance > 40);
		assertEquals(5.5f, meta.maxSpeed, 0.01f);
		Cursor points = db.queryCursorTrackPoints(meta.id);
		// Eight fixes were sent in all, the paused one included, yet the stored track must hold
		// seven points.
		assertEquals(7, points.getCount());
		points.close();
		// The server request is sent asynchronously, so the test waits for it before checking its
		// fields. The %02d format pads the seconds, so 9 s reads 0:09, and the track must stay
		// under one minute.
		waitFor(() -> log().contains("request=50"));
		assertTrue(log().contains("withgps=1\ttime=0:" + String.format("%02d", meta.elapsedSeconds)));
	}

	@Test
	public void voiceCoachesGpsVolumeDistanceMinutesAndIntervals() {
		// Countdown and clock announcements are turned off, so playpause starts at once and the
		// cues hold only interval and speed parts. Verbose GPS makes the first fix announce
		// itself.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("countdownCheckBox", false)
				.putBoolean("miscClockCheckBox", false).putBoolean("gpsVerboseCheckBox", true).commit();
		startAtList();
		shadowOf(activity).clickMenuItem(R.id.menuinterval);
		Dialog intervals = ShadowDialog.getLatestDialog();
		((LinearLayout) intervals.findViewById(R.id.schemelist)).getChildAt(1).performClick();
		intervals.findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("selectedInterval", 0));

		click(R.id.gpsbutton);
		fix(52.0, 0);
		assertEquals("GPS available", spoken());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("Volume up", spoken());

		click(R.id.playpause);
		assertEquals("Timer started. Interval training started. Go fast for 1 minute", spoken());
		IntervalBar bar = (IntervalBar) ((ViewGroup) view(R.id.activeBarArea)).getChildAt(0);
		assertNotNull(bar);
		// 100.1 m every 20 s: the eleventh fix of the track passes the first kilometre at 5 m/s.
		for (int i = 1; i <= 11; i++) {
			fix(52.0 + i * 0.0009, 20 * i);
		}
		assertEquals("1 kilometres", spoken());

		int metaId = ReflectionHelpers.getField(activity, "activeMetaId");
		String[] expected = { "1 minute. 20 kilometres per hour. Slow down for 1 minute",
				"12 minutes. 20 kilometres per hour. Go fast for 3 minutes",
				"13 minutes. 20 kilometres per hour. 2 minutes to go",
				"14 minutes. 20 kilometres per hour. Last minute",
				"17 minutes. 20 kilometres per hour. Interval training finished",
				"1 hour and 1 minute. 20 kilometres per hour" };
		// For each minute m the start time is set 60000·m − 100 ms back; m = 12 gives 719900 ms,
		// so the minute-12 cue falls due 100 ms later. waitFor then polls for the whole expected
		// sentence.
		int[] minutes = { 1, 12, 13, 14, 17, 61 };
		for (int i = 0; i < minutes.length; i++) {
			// Moves the coaching clock to just before the minute, as a resume after a pause does.
			service.TrackResume(System.currentTimeMillis() - (60000L * minutes[i] - 100), metaId);
			String say = expected[i];
			waitFor(() -> say.equals(spoken()));
		}
		// After the 61-minute step, the interval bar's progress field reads 61.
		assertEquals(61, (int) ReflectionHelpers.getField(bar, "progress"));

		// The service ends with speech still queued: its wake lock is let go.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		service.onDestroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** The device's songs, as MediaStore would list them. */
	public static class Songs extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Ignores the URI, selection and sort order and answers every query with the same
			// three rows. Their values fill the requested columns in order: a file name, a shared
			// second value and a path. MatrixCursor.addRow throws IllegalArgumentException unless
			// the projection has exactly three columns.
			MatrixCursor songs = new MatrixCursor(projection);
			songs.addRow(new Object[] { "first.mp3", "Band", "/music/first.mp3" });
			songs.addRow(new Object[] { "second.mp3", "Band", "/music/second.mp3" });
			// The image row is listed like the songs, but only the two mp3 paths get media info in
			// the music test.
			songs.addRow(new Object[] { "cover.jpg", "Band", "/music/cover.jpg" });
			return songs;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only: type, insert, delete and update do nothing and report no
			// rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void musicPlaysPausesSkipsAndPausesForACall() {
		// Registers Songs under the media authority, which MediaStore content URIs use, so the
		// app's song scan reads the rows above.
		Robolectric.setupContentProvider(Songs.class, "media");
		for (String song : new String[] { "/music/first.mp3", "/music/second.mp3" }) {
			// Each song gets a 180000 ms duration and no preparation delay, so ShadowMediaPlayer
			// can prepare and play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		startAtList();
		String noSongs = activity.getString(R.string.nosongsfound);
		// Keeps clicking until a title other than the no-songs text shows, since the song list may
		// not be loaded at the first click.
		waitFor(() -> {
			click(R.id.music_button);
			return !noSongs.equals(text(R.id.songtitle));
		});
		String first = text(R.id.songtitle);
		// Either song may come first, and its title shows without the .mp3 ending.
		assertTrue(first.equals("first") || first.equals("second"));
		assertTrue(service.MusicIsPlaying());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1 carries the current song title.
		assertEquals(first, shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());

		// A plain click toggles between pause and play, and a long click moves to another song.
		click(R.id.music_button);
		assertFalse(service.MusicIsPlaying());
		click(R.id.music_button);
		assertTrue(service.MusicIsPlaying());

		view(R.id.music_button).performLongClick();
		idle();
		assertFalse(first.equals(text(R.id.songtitle)));

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses the music and an idle state resumes it. idle() lets the
		// phone-state callback run after each change.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(service.MusicIsPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(service.MusicIsPlaying());
	}
}
