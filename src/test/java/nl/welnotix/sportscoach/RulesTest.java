/*
 * Works on the database, provider and model classes directly, not through the activity. Provider
 * calls go through the app's ContentResolver. NewTrack is fed points built by point(), with a
 * listener that copies each callback into local arrays. Importer tests write an XML file to a
 * temporary folder and block in load() until OnReady.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.welnotix.sportscoach.db.DbContentProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The provider and its upgrade, NewTrack's distances, speeds and smoothing, and the importer's
 * checks: faults that would not show on a page.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// ---- DbContentProvider

	@Test
	public void idUrisAddressOneRowAndNarrowTheSelection() {
		ContentResolver resolver = app.getContentResolver();
		// Two rows are stored, so a selection that escaped its id would reach the second one.
		int first = storeTrack("First", 0);
		int second = storeTrack("Second", 0);
		Uri firstUri = Uri.parse(DbContentProvider.CONTENT_URI_TRACKSMETADB_TXT + "/" + first);

		Cursor c = resolver.query(Uri.parse(DbContentProvider.CONTENT_URI_TRACKSMETADB_TXT + "/" + second), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Second", db.metaAllCursorToTrackMeta(c).name);
		c.close();

		ContentValues rename = new ContentValues();
		rename.put("name", "Renamed");
		// The selection only narrows the id, even with an OR in it.
		assertEquals(0, resolver.update(firstUri, rename, "name=? or name=?", new String[] { "Nobody", "Second" }));
		assertEquals(1, resolver.update(firstUri, rename, "name=?", new String[] { "First" }));
		assertEquals("Renamed", db.loadTrackMeta(first).name);
		assertEquals(0, resolver.delete(firstUri, "name=? or name=?", new String[] { "Nobody", "Second" }));
		assertEquals(1, resolver.delete(firstUri, null, null));
		assertNull(db.loadTrackMeta(first));
		assertEquals("Second", db.loadTrackMeta(second).name);

		// The AssertionError is not of the caught type, so it fails the test if delete accepts the
		// non-numeric id.
		try {
			resolver.delete(Uri.parse(DbContentProvider.CONTENT_URI_TRACKSMETADB_TXT + "/last"), null, null);
			throw new AssertionError("a non-numeric id is no row");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aVersionOneDatabaseIsUpgradedWithTheStartTime() {
		// Builds a version 1 schema by hand, without a start time column, where the app's database
		// file lives. storeTrack then opens it through the app, which must upgrade it, fill
		// startTime and keep the points readable.
		File file = app.getDatabasePath("sportscoach.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table tracksMeta(_id integer primary key autoincrement, type integer, name text, "
				+ "elapsedSeconds integer, time integer, distance text, avgSpeed text, maxSpeed text, timeStamp integer, "
				+ "trackId integer);");
		old.execSQL("create table tracks(_id integer primary key autoincrement, trackString text);");
		old.setVersion(1);
		old.close();
		int metaId = storeTrack("Upgraded", 2);
		assertEquals(1700000000000L, db.loadTrackMeta(metaId).startTime);
		assertEquals(true, db.hasTrackPoints(metaId));
	}

	// ---- NewTrack

	private static NewTrackPoint point(double latitude, double longitude, long seconds, float accuracy) {
		// Speed is left at its default, metaid is fixed at 1, and seconds become milliseconds
		// after 1700000000000.
		NewTrackPoint p = new NewTrackPoint();
		p.metaid = 1;
		p.latitude = latitude;
		p.longitude = longitude;
		p.accuracy = accuracy;
		p.timestamp = 1700000000000L + seconds * 1000;
		return p;
	}

	@Test
	public void distanceAndSpeedsOfAKnownTrack() {
		// The callbacks copy into final locals that the anonymous listener can write to.
		List<Integer> roundDistances = new ArrayList<Integer>();
		float[] update = new float[3];
		NewTrack track = new NewTrack(app, new NewTrack.TrackListener() {
			public void OnUpdate(float distance, float speed, float average) {
				update[0] = distance;
				update[1] = speed;
				update[2] = average;
			}

			public void OnRoundDistance(int distance, boolean imperial) {
				roundDistances.add(distance);
			}

			public void OnDebug(String message) {
			}
		});
		track.start(0, 1);
		// 0.0009 degrees of latitude is 100.1 m, walked every 20 s: 5 m/s.
		for (int i = 0; i < 12; i++) {
			track.addPoint(point(52.0 + i * 0.0009, 4.0, i * 20, 5), false);
		}
		// Twelve points give eleven 100.1 m steps, 1101 m in all, and OnRoundDistance fires once,
		// at the first kilometre.
		assertEquals(1101, update[0], 2);
		assertEquals(5.0, update[1], 0.05);
		assertEquals(5.0, update[2], 0.05);
		assertEquals(List.of(1), roundDistances);
		assertEquals(5.0, track.getMaxSpeed(), 0.05);

		// Stopping at 220 s, the last point's time, and then resuming must keep the distance
		// instead of starting again from zero.
		track.stop(220);
		track.resume(0, 1);
		assertEquals(1101, track.getDistance(), 2);
	}

	@Test
	public void anInaccuratePointIsPulledTowardsItsNeighbours() {
		// A null listener is accepted here, because the test only reads the smoothed map data.
		NewTrack track = new NewTrack(app, null);
		track.start(0, 1);
		track.addPoint(point(52.0, 4.0, 0, 5), false);
		track.addPoint(point(52.0009, 4.0009, 20, 50), false);
		track.addPoint(point(52.0018, 4.0, 40, 5), false);
		// Accuracy 50 keeps 0.4 of the point and takes 0.6 of its neighbours' midpoint.
		assertEquals(4.00036, track.getMapData().get(1).longitude, 0.000001);
		assertEquals(52.0009, track.getMapData().get(1).latitude, 0.000001);
	}

	// ---- DbImporter

	/** Imports a version 3 file with one track holding these points; returns the error reported, or 0. */
	private int load(String points) throws Exception {
		File file = folder.newFile();
		// Each point is latitude|longitude|speed|accuracy|timestamp, as the checks below read
		// back.
		Files.write(file.toPath(), ("<sportscoach><dbversion>3</dbversion><meta><name>Run</name>"
				+ "<startTime>1700000000000</startTime>" + points + "</meta></sportscoach>").getBytes(StandardCharsets.UTF_8));
		// Load returns before the import is done, so waitFor polls ready. error stays 0 unless
		// OnError is called.
		boolean[] ready = new boolean[1];
		int[] error = new int[1];
		new DbImporter(app, new DbImporter.DbImporterListener() {
			public void OnError(int code) {
				error[0] = code;
			}

			public void OnProgress(int cnt, int total) {
			}

			public void OnReady() {
				ready[0] = true;
			}
		}).Load(Uri.fromFile(file));
		waitFor(() -> ready[0]);
		return error[0];
	}

	@Test
	public void onlyPointsWithFiveFieldsAreImported() throws Exception {
		// Only the first point has five filled fields. The point with an empty fifth field and the
		// point with three fields must both be left out.
		load("<point>52.5|4.25|3.5|8.0|1700000001000</point><point>1|2|3|4|</point><point>1|2|3</point>");
		Cursor c = db.queryCursorTrackPointsWhere(null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		NewTrackPoint p = db.cursorToTrackPoint(c);
		c.close();
		assertEquals(52.5, p.latitude, 0.0001);
		assertEquals(4.25, p.longitude, 0.0001);
		assertEquals(3.5f, p.speed, 0);
		assertEquals(8.0f, p.accuracy, 0);
		assertEquals(1700000001000L, p.timestamp);
	}

	@Test
	public void aBlankNumberIsAFileError() throws Exception {
		// An empty field in the middle of a five-field point is reported as error 1 instead of
		// being skipped.
		assertEquals(1, load("<point>52.5|4.25||8.0|1700000001000</point>"));
	}

	@Test
	public void theSmartImportSettingDecidesWhetherKnownStartTimesAreSkipped() throws Exception {
		// storeTrack gives its track the start time 1700000000000, the same as the file's. With
		// the setting at its default the import is skipped; with it off a second track is
		// imported.
		storeTrack("Stored", 0);
		load("");
		assertEquals(1, db.queryCursorTracksMetaIds().getCount());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("miscSmartImportCheckBox", false).commit();
		load("");
		assertEquals(2, db.queryCursorTracksMetaIds().getCount());
	}
}
