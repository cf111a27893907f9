package nl.welnotix.sportscoach;

import android.content.Context;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class VoiceOver {
	private TextToSpeech tts = null;
	private Locale locale = Locale.US;
	private VoiceOverListener voiceOverListener = null;
	private final boolean useWakeLock = true;

	private int wakeLockCounter;

	public VoiceOver(Context context, VoiceOverListener listener) {
		wakeLockCounter = 0;
		voiceOverListener = listener;
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
				if (status == TextToSpeech.SUCCESS) {
					// Prefer the device's default language, fall back to US english.
					// Note that a language may not be available, and the result will indicate this.
					locale = Locale.getDefault();
					int result = tts.isLanguageAvailable(locale);
					switch (result) {
					// Any result other than the three "available" codes falls back to Locale.US.
					default:
						System.out.println("Locale " + locale + " NOT SUPPORTED, use " + Locale.US);
						locale = Locale.US;
						tts.setLanguage(locale);
						break;
					case TextToSpeech.LANG_AVAILABLE:
					case TextToSpeech.LANG_COUNTRY_AVAILABLE:
					case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
						tts.setLanguage(locale);
						break;
					}
					voiceOverListener.OnInit(locale);
				} else if (status == TextToSpeech.ERROR) {
					// Initialization failed.
					voiceOverListener.onError();
				}
			}
		});

		if (useWakeLock)
			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				// Each completed utterance undoes one speak(String) increment; the lock is
				// released once none remain.
				if (useWakeLock)
					synchronized (VoiceOver.this) { // The same lock as speak
						wakeLockCounter--;
						if (wakeLockCounter <= 0) {
							if (wl != null) {
								wl.release();
								wl = null;
							}
						}
					}
				voiceOverListener.OnSpeakReady();
			}
		});

		speakParams = new HashMap<String, String>();
		// The completion listener only fires for utterances given an utterance id, so every speak
		// call passes these params.
		speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
	}

	PowerManager pm;
	PowerManager.WakeLock wl = null;
	HashMap<String, String> speakParams;

	protected void speak(String s) {
		voiceOverListener.OnSpeakStart();
		if (useWakeLock)
			synchronized (this) {
				// One partial wake lock is shared by all queued utterances, keeping the CPU awake
				// until the last completes.
				if (wl == null) {
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceOver");
					wl.acquire();
				}
				wakeLockCounter++;
			}
		if (tts != null) {
			tts.setSpeechRate(0.8f);
			// QUEUE_ADD appends after speech already queued.
			tts.speak(s, TextToSpeech.QUEUE_ADD, speakParams);
		}
	}

	/**
	 * Drops queued speech (QUEUE_FLUSH) and takes no wake lock.
	 */
	protected void speak(String s, float speed) {
		voiceOverListener.OnSpeakStart();
		if (tts != null) {
			tts.setSpeechRate(speed);
			tts.speak(s, TextToSpeech.QUEUE_FLUSH, speakParams);
		}
	}

	/**
	 * After close, speak only notifies the listener and says nothing. Queued speech is dropped, and
	 * no completion follows, so the wake lock is released here.
	 */
	public void close() {
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		synchronized (this) {
			wakeLockCounter = 0;
			if (wl != null) {
				wl.release();
				wl = null;
			}
		}
	}

	interface VoiceOverListener {
		public void OnInit(Locale locale);
		public void OnSpeakStart();
		public void OnSpeakReady();
		public void onError();
	}

}
