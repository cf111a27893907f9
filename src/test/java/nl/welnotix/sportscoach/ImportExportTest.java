/*
 * Checks importing a track file opened with the app, exporting the whole database and upgrading
 * version 2 tracks, all through a running MainActivity. openWith writes the file to a temporary
 * folder, starts the activity with it as VIEW data and confirms a given number of dialogs.
 * Database work happens off the main thread, so every check first waits through waitFor for the
 * expected counts of tracks and points. storedNames and pointCount read the database directly, and
 * v2Track builds track data in the version 2 form.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.welnotix.sportscoach.db.DbContentProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest extends AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The first track has the same start time that storeTrack gives every track, while the second
	 * starts later; the tracks have 1 and 2 points.
	 */
	private static final String V3_FILE = "<sportscoach>\n<dbversion>3</dbversion>\n<numtracks>2</numtracks>\n"
			+ "<meta>\n<type>1</type>\n<name>Already here</name>\n<elapsedSeconds>20</elapsedSeconds>\n"
			+ "<distance>100.0</distance>\n<avgSpeed>5.0</avgSpeed>\n<maxSpeed>6.0</maxSpeed>\n"
			+ "<startTime>1700000000000</startTime>\n<point>52.0|4.0|5.0|5.0|1700000000000</point>\n</meta>\n"
			+ "<meta>\n<type>2</type>\n<name>Imported</name>\n<elapsedSeconds>20</elapsedSeconds>\n"
			+ "<distance>100.0</distance>\n<avgSpeed>5.0</avgSpeed>\n<maxSpeed>6.0</maxSpeed>\n"
			+ "<startTime>1700000900000</startTime>\n<point>52.0|4.0|5.0|5.0|1700000900000</point>\n"
			+ "<point>52.0009|4.0|5.0|5.0|1700000920000</point>\n</meta>\n</sportscoach>\n";

	/**
	 * Names come in the cursor's order, and the list assertions depend on it.
	 */
	private List<String> storedNames() {
		List<String> names = new ArrayList<String>();
		Cursor c = db.queryCursorTracksMetaAll();
		while (c.moveToNext()) {
			names.add(db.metaAllCursorToTrackMeta(c).name);
		}
		c.close();
		return names;
	}

	/**
	 * A null clause counts every point in the database.
	 */
	private int pointCount(String where) {
		Cursor c = db.queryCursorTrackPointsWhere(where);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Opens the app with the file as its data and answers OK to the dialogs it asks. */
	private void openWith(String content, int dialogs) throws Exception {
		File file = folder.newFile("tracks.scdb");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		startApp(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, MainActivity.class));
		// Each round confirms the newest dialog with its positive button; smart import asks once,
		// full import twice.
		for (int i = 0; i < dialogs; i++) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	/** Serialized, gzip'd and Base64'd TrackPoints, the way version 2 kept a track. */
	static String v2Track(int points) throws Exception {
		// Points step 0.0009 degrees north and 20 s apart, so 3 points end at 52.0018 and
		// 1600000040000.
		ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
		for (int i = 0; i < points; i++) {
			list.add(new TrackPoint(52.0 + i * 0.0009, 4.0, 1600000000000L + i * 20000L));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(list);
		out.close();
		return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	@Test
	public void smartImportSkipsTracksAlreadyStored() throws Exception {
		storeTrack("Local", 2);
		openWith(V3_FILE, 1);
		// Smart import skips the file's first track as it matches Local, so 2 local points plus 2
		// imported make 4.
		waitFor(() -> storedNames().size() == 2 && pointCount(null) == 4);
		assertEquals(List.of("Imported", "Local"), storedNames());
		// Local got id 1, so the imported track has id 2, which equals the count of ids.
		assertEquals(2, pointCount("metaid==" + db.queryCursorTracksMetaIds().getCount()));
	}

	@Test
	public void fullImportReplacesAllTracks() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("miscSmartImportCheckBox", false).commit();
		storeTrack("Local", 2);
		openWith(V3_FILE, 2);
		// Full import drops Local and takes both file tracks, 1 + 2 = 3 points.
		waitFor(() -> storedNames().size() == 2 && !storedNames().contains("Local") && pointCount(null) == 3);
		assertEquals(List.of("Imported", "Already here"), storedNames());
	}

	@Test
	public void version2FileBringsItsTrackPoints() throws Exception {
		openWith("<sportscoach><dbversion>2</dbversion><numtracks>1</numtracks><meta><type>0</type>"
				+ "<name>Old run</name><elapsedSeconds>40</elapsedSeconds><distance>200.0</distance>"
				+ "<avgSpeed>5.0</avgSpeed><maxSpeed>5.0</maxSpeed><startTime>1600000000000</startTime>"
				+ "<track>" + v2Track(3) + "</track></meta></sportscoach>", 1);
		waitFor(() -> pointCount(null) == 3);
		assertEquals(List.of("Old run"), storedNames());
		// The only track in a fresh database has id 1.
		Cursor c = db.queryCursorTrackPoints(1);
		c.moveToLast();
		NewTrackPoint last = db.cursorToTrackPoint(c);
		c.close();
		assertEquals(52.0018, last.latitude, 0.0001);
		assertEquals(1600000040000L, last.timestamp);
	}

	@Test
	public void versionAboveThreeIsRefused() throws Exception {
		openWith(V3_FILE.replace("<dbversion>3", "<dbversion>4"), 1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.dberror) + " 2", ShadowToast.getTextOfLatestToast());
		assertEquals(0, storedNames().size());
	}

	@Test
	public void exportWritesEveryTrackAndSharesTheFile() throws Exception {
		// The ampersand and angle brackets must come back unchanged when the exported file is
		// parsed as XML.
		storeTrack("Fast & <far>", 2);
		storeTrack("Second", 3);
		startAtList();
		shadowOf(activity).clickMenuItem(R.id.menuexport);
		Intent[] chooser = new Intent[1];
		// The lambda stores the intent in an array because it can assign only to an effectively
		// final holder.
		waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Applications/SportsCoach"), file.getParentFile());
		// The name is db followed by 14 digits and the scdb extension.
		assertTrue(file.getName().matches("db\\d{14}\\.scdb"));
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(content.startsWith("<sportscoach>\n<dbversion>3</dbversion>\n<numtracks>2</numtracks>"));
		NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("name");
		assertEquals(Set.of("Fast & <far>", "Second"), Set.of(names.item(0).getTextContent(), names.item(1).getTextContent()));
		// Two tracks of 2 and 3 points give 5 point elements.
		assertEquals(5, content.split("<point>").length - 1);
	}

	@Test
	public void version2TracksAreUpgradedOnStart() throws Exception {
		// A track with no points whose trackId is then pointed at version 2 data through the
		// content provider, so it counts as a version 2 track.
		int metaId = storeTrack("Old", 0);
		ContentValues values = new ContentValues();
		values.put("trackId", db.addTrackData(v2Track(4)));
		app.getContentResolver().update(Uri.parse(DbContentProvider.CONTENT_URI_TRACKSMETADB_TXT + "/" + metaId), values, null, null);
		startApp(null);
		waitFor(() -> !db.hasV2Tracks());
		// After the upgrade the 4 points belong to the track and its trackId is cleared to 0.
		assertEquals(4, pointCount("metaid==" + metaId));
		Cursor c = db.queryCursorTracksMetaAll();
		c.moveToFirst();
		assertEquals(0, c.getInt(c.getColumnIndex("trackId")));
		c.close();
	}
}
