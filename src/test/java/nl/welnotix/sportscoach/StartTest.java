/*
 * Stores one track, launches with no intent and lets the intro run for three seconds. It then
 * checks that the intro page is gone and that the list shows exactly that track's name.
 */
package nl.welnotix.sportscoach;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void introFadesIntoTheTrackListWithTheStoredTrack() {
		storeTrack("Morning run", 3);
		startApp(null);
		idleFor(3000);
		waitFor(() -> rowTexts().size() == 1);
		assertEquals(View.GONE, view(R.id.introPage).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tracksListPage).getVisibility());
		assertEquals(Arrays.asList("Morning run"), rowTexts());
	}
}
