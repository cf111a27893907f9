/*
 * Keeps one integer identifier per install, built once from the device's Android ID or a
 * time-seeded random number, then read back from default shared preferences.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Random;

public class Uuid {
	int UUID;

	public Uuid(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		UUID = prefs.getInt("UUID", 0);
		// Zero, the default when no value is stored, marks a first run.
		if (UUID == 0) {
			String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			String UUIDstr = "UUID_";
			if (androidId != null) {
				UUIDstr += androidId.hashCode();
			} else {
				Random r = new Random(System.currentTimeMillis());
				UUIDstr += r.nextInt();
			}
			UUID = UUIDstr.hashCode();
			if (UUID < 0)
				UUID = -UUID; // UUID must be positive.
			// Write UUID for future reference.
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt("UUID", UUID);
			// commit writes synchronously, so the value is saved before the constructor returns.
			ed.commit();
		}
	}

	public int get() {
		return UUID;
	}
}
