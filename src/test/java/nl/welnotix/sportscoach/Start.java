/*
 * Launches MainActivity, with a view intent for the file named by the scdb property when one is
 * set, and waits until the track list shows. It then prints the visible pages, each track row and
 * the message of any showing dialog, and saves the drawn window as target/start.png.
 */
package nl.welnotix.sportscoach;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as it runs on these machines, under Robolectric, optionally opening
 * the .scdb file named by -Dscdb. Run with `mvn -q test -Dtest=Start [-Dscdb=file.scdb]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
	/**
	 * Only these pages are checked, so a page missing here is never printed.
	 */
	private static final int[] PAGES = { R.id.introPage, R.id.tracksListPage, R.id.guidePage, R.id.countdownPage,
			R.id.inTrackPage, R.id.adPage, R.id.feedbackPage, R.id.settingsPage, R.id.helpPage };

	@Test
	public void start() throws Exception {
		String scdb = System.getProperty("scdb");
		Intent intent = new Intent(app, MainActivity.class);
		if (scdb != null && !scdb.isEmpty()) {
			// The path is made absolute, so a relative name resolves against the working
			// directory.
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(scdb).getAbsoluteFile()));
		}
		startApp(intent);
		idleFor(3000);
		waitFor(() -> view(R.id.tracksListPage).getVisibility() == View.VISIBLE);
		idleFor(1000);
		for (int page : PAGES) {
			if (view(page).getVisibility() == View.VISIBLE) {
				System.out.println("Page: " + activity.getResources().getResourceEntryName(page));
			}
		}
		for (String row : rowTexts()) {
			System.out.println("Track: " + row);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			// A dialog with its own layout may have no android.R.id.message view, in which case an
			// empty message is printed.
			System.out.println("Dialog: " + (message != null ? message.getText() : ""));
		}
		View screen = activity.getWindow().getDecorView();
		// Native graphics mode makes draw produce real pixels. A window width or height of zero
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
	}
}
