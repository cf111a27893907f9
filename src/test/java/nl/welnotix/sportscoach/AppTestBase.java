package nl.welnotix.sportscoach;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity the way the host does: ServicePart created and its binder registered for
 * bindService, the manifest's permissions granted.
 */
public abstract class AppTestBase {
	protected Application app;
	protected ServicePart service;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected DbSportsCoach db;
	private static final String SERVER_LOG = "target/stand-in.log";

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		db = new DbSportsCoach(app);
		new File(SERVER_LOG).delete();
	}

	/** What the server stand-in has logged since the test began. */
	protected static String log() {
		try {
			return new String(Files.readAllBytes(Paths.get(SERVER_LOG)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	protected void startApp(Intent intent) {
		service = Robolectric.buildService(ServicePart.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServicePart.class), service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	/** Starts the app and leaves the intro through the logo tap, as its fader's end does. */
	protected void startAtList() {
		startApp(null);
		click(R.id.introLogo);
		waitFor(() -> ((LinearLayout) view(R.id.tracksList)).getChildCount() > 0);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds: AsyncTasks finish on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Presses and releases Back, as the device does. */
	protected void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	/** The name of each track row in the list. */
	protected List<String> rowTexts() {
		List<String> names = new ArrayList<String>();
		LinearLayout list = (LinearLayout) view(R.id.tracksList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.name);
			if (name != null) names.add(((TextView) name).getText().toString());
		}
		return names;
	}

	/** Stores a track whose points run north from 52.0, 4.0, one every 10 s at 5 m/s. */
	protected int storeTrack(String name, int points) {
		TrackMeta meta = new TrackMeta();
		meta.name = name;
		meta.type = 1;
		meta.elapsedSeconds = 10 * Math.max(0, points - 1);
		meta.startTime = 1700000000000L;
		meta.distance = 50 * Math.max(0, points - 1);
		meta.avgSpeed = 5;
		meta.maxSpeed = 6;
		int metaId = db.addTrackMeta(meta);
		for (int i = 0; i < points; i++) {
			NewTrackPoint p = new NewTrackPoint();
			p.metaid = metaId;
			p.latitude = 52.0 + i * 0.00045;
			p.longitude = 4.0;
			p.speed = 5;
			p.accuracy = 5;
			p.timestamp = meta.startTime + i * 10000L;
			db.addTrackPoint(p);
		}
		return metaId;
	}
}
