/*
 * Records a GPS track, coaches the user by speech and plays music while the app's screen binds to
 * it. Location fixes from the GPS provider become track points while a track runs unpaused, and
 * the track's updates travel as Bundles to a Handler that the client sets. A one-second
 * chronometer tick on the main looper triggers coachMinute at each whole minute, which joins
 * elapsed time, speed, time of day and interval advice into one utterance. Speech pauses the music
 * until it is done, and errors, music and location changes reach the registered
 * ServicePartListener. The flags gpsActive, waitingForFix, trackPaused, intervalBlock and
 * intervalFinished carry state between these callbacks.
 */
package nl.welnotix.sportscoach;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

/**
 * Started and bound service that records the track from GPS, coaches by voice and plays the
 * music. MainActivity drives it through the LocalBinder and hears back through the
 * ServicePartListener and its message handler.
 */
public class ServicePart extends Service implements NewTrack.TrackListener,
		VoiceOver.VoiceOverListener, Music.MusicListener, LocationListener {

	/**
	 * Handed to ServicePartListener.OnError when VoiceOver reports an error through onError.
	 */
	public static final int ERROR_VOICE = 1;                  // The voice could not be started

	/**
	 * The chronometer's callback reads only the elapsed seconds in the message data, not this id.
	 */
	private static final int MESSAGE_ID_CHRONO = 1;           // Tick of the coaching chronometer
	private static final long GPS_MIN_TIME = 1000;            // ms between fixes
	/**
	 * Low power mode also sets a minimum distance; the normal request passes 0 m, so fixes come by
	 * time alone.
	 */
	private static final long GPS_MIN_TIME_LOWPOWER = 5000;   // ms between fixes in low power mode
	private static final float GPS_MIN_DISTANCE_LOWPOWER = 10; // m between fixes in low power mode

	/**
	 * One binder per service, returned by every onBind, so each client reaches the same instance.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * May stay null; every callback that uses it checks first.
	 */
	private ServicePartListener servicePartListener;
	/**
	 * Until SetMessageHandler is called, forward drops track and debug updates.
	 */
	private Handler messageHandler;
	private int trackMessageId;
	private int debugMessageId;
	private SharedPreferences prefs;
	private NewTrack track;
	private VoiceOver voiceOver;
	private Music music;
	private Chrono chrono;
	private Interval interval;
	private LocationManager locationManager;
	/**
	 * True only between a request and a removal of location updates; it guards removeUpdates and
	 * gates speed coaching.
	 */
	private boolean gpsActive = false;
	/**
	 * Set when updates are requested or the fix is lost, cleared by the next fix, so the arrival
	 * of a fix is announced once.
	 */
	private boolean waitingForFix = false;
	/**
	 * While true, onLocationChanged records no points, though fixes still arrive.
	 */
	private boolean trackPaused = false;
	/**
	 * Compared with block.number to tell a new block from the same one; TrackStart resets it to
	 * -1.
	 */
	private int intervalBlock;                                // Number of the interval block last announced
	/**
	 * Keeps the end of the scheme from being spoken at every later minute; TrackStart clears it.
	 */
	private boolean intervalFinished;

	/**
	 * Gives an in-process client direct access to this service object through getService.
	 */
	public class LocalBinder extends Binder {
		ServicePart getService() {
			return ServicePart.this;
		}
	}

	interface ServicePartListener {
		public void OnError(int error);
		public void OnMusicState(int musicState);
		public void OnMusicTitle(String title);
		public void OnLocWaitingForFix();
		public void OnLocAvailable();
		public void OnLocDisabled();
		public void OnSchemeMinute(int minute);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		interval = new Interval();
		track = new NewTrack(this, this);
		voiceOver = new VoiceOver(this, this);
		music = new Music(this, this);
		// The chronometer ticks every second on the main thread; each whole minute is coached.
		chrono = new Chrono(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				// The key must match the one the chronometer puts in its message.
				long elapsedSecs = m.getData().getLong("ChronoElapsedSecs");
				// Minute 0 is skipped because TrackStart speaks the start itself; 120 s gives
				// coachMinute(2), while 90 s is not a whole minute and says nothing.
				if (elapsedSecs > 0 && elapsedSecs % 60 == 0) {
					coachMinute((int) (elapsedSecs / 60));
				}
				return true;
			}
		}), MESSAGE_ID_CHRONO);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are removed only when requested, mirroring GpsToggle.
		if (gpsActive) {
			locationManager.removeUpdates(this);
			gpsActive = false;
		}
		chrono.onDestroy();
		music.close();
		voiceOver.close();
	}

	public void SetListener(ServicePartListener listener) {
		servicePartListener = listener;
	}

	/**
	 * The caller picks the message ids: OnUpdate sends trackMsgId and OnDebug sends debugMsgId to
	 * the same handler.
	 */
	public void SetMessageHandler(Handler handler, int trackMsgId, int debugMsgId) {
		messageHandler = handler;
		trackMessageId = trackMsgId;
		debugMessageId = debugMsgId;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Track

	public void TrackInit() {
		track.init();
		chrono.init();
	}

	/**
	 * The interval state is reset before coachInterval(0), so the scheme's first block is
	 * announced together with the start in a single utterance.
	 */
	public void TrackStart(long base, int metaId) {
		track.start(base, metaId);
		chrono.start(base);
		trackPaused = false;
		intervalBlock = -1;
		intervalFinished = false;
		StringBuilder says = new StringBuilder(getString(R.string.ttstimerstarted));
		if (selectedScheme() > 0) {
			says.append(". ").append(getString(R.string.ttsintervalstarted));
			coachInterval(0, says);
		}
		voiceOver.speak(says.toString());
	}

	public void TrackPause() {
		track.pause();
		chrono.pause();
		trackPaused = true;
	}

	/**
	 * Interval state is left untouched, so coaching after a resume carries on with the same block.
	 */
	public void TrackResume(long base, int metaId) {
		track.resume(base, metaId);
		chrono.start(base);
		trackPaused = false;
	}

	public void TrackStop(long elapsedSeconds) {
		chrono.stop();
		track.stop(elapsedSeconds);
	}

	public NewTrackPoint getLastTrackPoint() {
		return track.getLastPoint();
	}

	@Override
	public void OnUpdate(float currentDistance, float currentSpeed, float averageSpeed) {
		Bundle b = new Bundle();
		b.putFloat("TrackDistance", currentDistance);
		b.putFloat("CurrentSpeed", currentSpeed);
		b.putFloat("AverageSpeed", averageSpeed);
		forward(trackMessageId, b);
	}

	@Override
	public void OnRoundDistance(int currentDistance, boolean imperial) {
		// A distance of 0 is never spoken, and the preference can silence the rest.
		if (currentDistance > 0 && prefs.getBoolean("trackDistanceCheckBox", true)) {
			voiceOver.speak(currentDistance + " " + getString(imperial ? R.string.ttsmile : R.string.ttskm));
		}
	}

	@Override
	public void OnDebug(String message) {
		Bundle b = new Bundle();
		b.putString("Debug", message);
		forward(debugMessageId, b);
	}

	private void forward(int what, Bundle data) {
		if (messageHandler != null) {
			Message m = messageHandler.obtainMessage(what);
			m.setData(data);
			m.sendToTarget();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Coaching

	/**
	 * Everything said at one minute goes out as one utterance: elapsed time, speed, time of day
	 * and the interval scheme.
	 */
	private void coachMinute(int minute) {
		// Example: minute 75 gives hours 1 and minutes 15, spoken as 1 hour and 15 minutes; minute
		// 60 says 1 hour with no "and".
		StringBuilder says = new StringBuilder();
		if (prefs.getBoolean("trackMinuteCheckBox", true)) {
			int hours = minute / 60;
			int minutes = minute % 60;
			if (hours > 0) {
				says.append(hours).append(' ').append(getString(hours == 1 ? R.string.ttshour : R.string.ttshours));
				if (minutes > 0) {
					says.append(' ').append(getString(R.string.ttsand)).append(' ');
				}
			}
			if (minutes > 0) {
				says.append(minutes(minutes));
			}
		}
		// Speed is spoken only while GPS updates are requested.
		if (gpsActive && prefs.getBoolean("trackSpeedCheckBox", true)) {
			separate(says);
			if (prefs.getBoolean("miscImperialCheckBox", false)) {
				says.append(Math.round(track.getCurrentSpeed() * 2.2369f)).append(' ').append(getString(R.string.ttsmilesperhour));
			} else {
				says.append(Math.round(track.getCurrentSpeed() * 3.6f)).append(' ').append(getString(R.string.ttskmperhour));
			}
		}
		if (prefs.getBoolean("miscClockCheckBox", true)) {
			Calendar cal = Calendar.getInstance();
			// Holds the minute of the hour, so the clock is spoken only at :00, :15, :30 and :45;
			// Calendar.HOUR runs 0 to 11, hence the change of 0 to 12.
			int quarter = cal.get(Calendar.MINUTE);
			int hour = cal.get(Calendar.HOUR);
			if (hour == 0) hour = 12;
			// Quarter to names the next hour: 9:45 is quarter to 10, and 12:45 quarter to 1.
			switch (quarter) {
			case 0: separate(says).append(hour).append(' ').append(getString(R.string.ttsoclock)); break;
			case 15: separate(says).append(getString(R.string.ttsquarterpast)).append(' ').append(hour); break;
			case 30: separate(says).append(getString(R.string.ttshalfpast)).append(' ').append(hour); break;
			case 45: separate(says).append(getString(R.string.ttsquarterto)).append(' ').append(hour % 12 + 1); break;
			}
		}
		if (selectedScheme() > 0) {
			coachInterval(minute, says);
		}
		// With every part switched off and no interval scheme, nothing is spoken.
		if (says.length() > 0) {
			voiceOver.speak(says.toString());
		}
		// The listener hears every whole minute, even when nothing is said.
		if (servicePartListener != null) {
			servicePartListener.OnSchemeMinute(minute);
		}
	}

	/**
	 * A new block says how long to go fast or slow down; within a block the minutes to go, or the
	 * last minute. The end of the scheme is said once.
	 */
	private void coachInterval(int minute, StringBuilder says) {
		// A null block means the scheme has no block at this minute and is over.
		Interval.IntervalBlock block = interval.getCurrentSchemeBlock(selectedScheme(), minute);
		if (block == null) {
			if (!intervalFinished) {
				intervalFinished = true;
				separate(says).append(getString(R.string.ttsintervalfinished));
			}
		} else if (block.number != intervalBlock) {
			intervalBlock = block.number;
			// Example: a new active block with 3 minutes left says go fast for 3 minutes; later
			// minutes in the same block say 2 minutes to go, then last minute.
			separate(says).append(getString(block.active ? R.string.ttsgofastfor : R.string.ttsslowdownfor))
					.append(' ').append(minutes(block.timeLeftInBlock));
		} else if (block.timeLeftInBlock == 1) {
			separate(says).append(getString(R.string.ttslastminute));
		} else {
			separate(says).append(block.timeLeftInBlock).append(' ').append(getString(R.string.ttsminutestogo));
		}
	}

	/**
	 * Only exactly 1 takes the singular word.
	 */
	private String minutes(int n) {
		return n + " " + getString(n == 1 ? R.string.ttsminute : R.string.ttsminutes);
	}

	private StringBuilder separate(StringBuilder says) {
		// Puts ". " only between parts, never before the first, and returns the builder so calls
		// can chain.
		return says.length() > 0 ? says.append(". ") : says;
	}

	private int selectedScheme() {
		// 0 means no interval scheme is chosen, and every scheme check skips interval coaching.
		return prefs.getInt("selectedInterval", 0);
	}

	public void speak(String s, float speed) {
		voiceOver.speak(s, speed);
	}

	public void VolumeControl(boolean up) {
		if (prefs.getBoolean("miscVolumeCheckBox", true)) {
			voiceOver.speak(getString(up ? R.string.ttsvolumeup : R.string.ttsvolumedown));
		}
	}

	@Override
	public void OnInit(Locale locale) {
	}

	@Override
	public void OnSpeakStart() {
		// Music goes quiet for each utterance and comes back in OnSpeakReady.
		music.silentPause();
	}

	@Override
	public void OnSpeakReady() {
		music.silentResume();
	}

	@Override
	public void onError() {
		if (servicePartListener != null) {
			servicePartListener.OnError(ERROR_VOICE);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Music

	public void MusicToggle() {
		music.toggle();
	}

	public void MusicNext() {
		music.next();
	}

	public boolean MusicIsPlaying() {
		return music.isPlaying();
	}

	@Override
	public void OnMusicState(int musicState) {
		if (servicePartListener != null) {
			servicePartListener.OnMusicState(musicState);
		}
	}

	@Override
	public void OnMusicTitle(String title) {
		if (servicePartListener != null) {
			servicePartListener.OnMusicTitle(title);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// GPS

	public boolean GpsActive() {
		return gpsActive;
	}

	public void GpsToggle() {
		// A second call stops updates and tells the listener location is disabled.
		if (gpsActive) {
			locationManager.removeUpdates(this);
			gpsActive = false;
			waitingForFix = false;
			if (servicePartListener != null) {
				servicePartListener.OnLocDisabled();
			}
		} else if (locationManager == null || locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
			Toast.makeText(this, R.string.nogps, Toast.LENGTH_LONG).show();
		} else {
			// A disabled provider is only warned about; updates are still requested and start once
			// it is enabled.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Toast.makeText(this, R.string.gpsproviderdisabled, Toast.LENGTH_LONG).show();
			}
			if (prefs.getBoolean("gpsLowPowerCheckBox", false)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME_LOWPOWER, GPS_MIN_DISTANCE_LOWPOWER, this);
			} else {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, 0, this);
			}
			gpsActive = true;
			waitingForFix = true;
			if (servicePartListener != null) {
				servicePartListener.OnLocWaitingForFix();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix after a request or a loss vibrates, speaks and tells the listener, just
		// once.
		if (waitingForFix) {
			waitingForFix = false;
			gpsVibrate();
			gpsVerbose(R.string.ttsgpsavailable);
			if (servicePartListener != null) {
				servicePartListener.OnLocAvailable();
			}
		}
		if (prefs.getBoolean("gpsTickCheckBox", true)) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, -1f);
		}
		// Points are only recorded while a track runs unpaused.
		if (track.getMetaid() != 0 && !trackPaused) {
			// A fix without speed is stored with speed 0.
			NewTrackPoint ntp = new NewTrackPoint();
			ntp.metaid = track.getMetaid();
			ntp.latitude = location.getLatitude();
			ntp.longitude = location.getLongitude();
			ntp.speed = location.hasSpeed() ? location.getSpeed() : 0;
			ntp.accuracy = location.getAccuracy();
			ntp.timestamp = location.getTime();
			// The imperial setting goes with each point, so a change mid-track applies from the
			// next fix.
			track.addPoint(ntp, prefs.getBoolean("miscImperialCheckBox", false));
		}
	}

	/**
	 * Losing the fix waits for the next one again.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// AVAILABLE only speaks; waitingForFix is cleared by the next actual fix in
		// onLocationChanged.
		switch (status) {
		case LocationProvider.AVAILABLE:
			gpsVerbose(R.string.ttsgpsavailable);
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			gpsVerbose(R.string.ttsgpstempunavailable);
			gpsLost();
			break;
		case LocationProvider.OUT_OF_SERVICE:
			gpsVerbose(R.string.ttsgpsoutofservice);
			gpsLost();
			break;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpsVerbose(R.string.ttsgpsproviderenabled);
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpsVerbose(R.string.ttsgpsproviderdisabled);
		Toast.makeText(this, R.string.gpsproviderdisabled, Toast.LENGTH_LONG).show();
	}

	private void gpsLost() {
		// Only an active GPS that currently has its fix reacts, so repeated loss reports vibrate
		// and notify once.
		if (gpsActive && !waitingForFix) {
			waitingForFix = true;
			gpsVibrate();
			if (servicePartListener != null) {
				servicePartListener.OnLocWaitingForFix();
			}
		}
	}

	private void gpsVibrate() {
		// Vibrates for 300 ms when the preference is on, which is off by default.
		if (prefs.getBoolean("gpsVibrateCheckBox", false)) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
		}
	}

	private void gpsVerbose(int resId) {
		// Status speech is off by default.
		if (prefs.getBoolean("gpsVerboseCheckBox", false)) {
			voiceOver.speak(getString(resId));
		}
	}
}
