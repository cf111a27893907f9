/*
 * Runs the whole app screen. One activity swaps between the intro, track list, guide, countdown,
 * track view, ad, feedback, help and settings pages by setting appMode and calling showUI, which
 * hides every page and then shows the one that mode selects. Recording is a state machine in
 * trackingState, driven by the Play/Pause and Stop buttons through enterState; it runs the local
 * Chrono, forwards start, pause, resume and stop to the bound ServicePart, and creates and updates
 * track metadata rows in DbSportsCoach. The service and Chrono report back on the UI thread
 * through the static messageHandler and the ServicePart listener. Stored tracks are listed by
 * TracksShowTask in the background, and opening one runs TrackLoaderTask, whose points, bounds and
 * speeds are shared fields that DrawGraphTask and DrawMapTask wait for before drawing. Settings
 * live in the default SharedPreferences through the put/get helpers.
 */
package nl.welnotix.sportscoach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

/**
 * Holds all UI and recording state in instance fields; the static non-constant fields are
 * mServicePart, messageHandler, adIndex and numAds, so those are shared with any later instance of
 * this activity.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends FragmentActivity {

	private static final String LOGTAG = "Main";              // Logfile tag
	/**
	 * Read once from Uuid in onCreate; its only use here is the one-off "Started" trace sent after
	 * the first track list is built.
	 */
	private int UUID;                                         // Unique user ID, Universally Unique Identifier (UUID)
	/**
	 * Request code passed with the ad, store and share intents.
	 */
	private final int RESULT_AD = 1;                          // Request code for started activities
	private Logger logger;                                    // Logging class
	public SharedPreferences prefs;                           // Shared preferences
	private LinearLayout entirePage;        					// Entire page
	private LinearLayout introPage;                           // Intro page
	private LinearLayout tracksListPage;                      // Tracks page
	private LinearLayout guidePage;                           // Guide page
	private LinearLayout countdownPage;                       // Countdown page
	private LinearLayout inTrackPage;                         // Intrack page
	private LinearLayout adPage;                              // Ad page
	private LinearLayout feedbackPage;                        // Feedback page
	private LinearLayout settingsPage;                        // Settings page
	private ScrollView settingsScroller;         		    	// Settings scroller
	private LinearLayout helpPage;                            // Help page
	private ScrollView helpScroller;         		            // Help scroller
	private LinearLayout trackingControls;                    // Tracking controls
	private LinearLayout activeBarArea;                       // Area containing active interval bar
	private ScrollView tracksScroller;         	      		// Tracks scroller
	private LinearLayout tracksList;                          // Tracks list
	private LinearLayout detailsTabActive;                    // Details tab when creating or updating a track
	private ScrollView detailsTabPassive;                     // Details tab (when show previously recorded tracks)
	private TabHost mTabHost;                                 // Used tabhost
	/**
	 * Becomes true once TracksShowTask has rebuilt the visible rows and false after a track is
	 * deleted; rowListener ignores taps while it is false, so a row whose track was just removed
	 * cannot be opened.
	 */
	private boolean tracksListValid=false;                    // Indicates the shown tracks list is valid
	private IntervalBar intervalBar=null;                     // Interval progress bar while recording
	private TextView metaHeader;                              // Meta-text label, track name
	private TextView metaDistance;                            // Meta-text label, total distance of the track
	private TextView metaAvgSpeed;                            // Meta-text label, average speed
	private TextView metaMaxSpeed;                            // Meta-text label, maximum speed
	private TextView metaValueTime;                           // Meta-text, total duration
	private TextView metaValueDistance;                       // Meta-text, total distance
	private TextView metaValueAvgSpeed;                       // Meta-text, average speed
	private TextView metaValueMaxSpeed;                       // Meta-text, maximum speed
	private ImageView passiveTypeImage;                       // Image denoting the track type (run, cycling, ...)
	private WidgetCountdown widgetCountdown;                  // Countdown timer when recording starts
	private CheckBox countdownCheckBox;                       // Check box, show countdown before recording or not
	private CheckBox countdownSpeakingCheckBox;               // Check box, speaking countdown or a beep
	private CheckBox trackMinuteCheckBox;                     // Check box, tell elapsed minutes during recording
	private CheckBox trackSpeedCheckBox;                      // Check box, tell current speed
	private CheckBox trackDistanceCheckBox;                   // Check box, tell distance
	private CheckBox gpsLowPowerCheckBox;                     // Check box, use only low power
	private CheckBox gpsVibrateCheckBox;                      // Check box, use vibration
	private CheckBox gpsTickCheckBox;                         // Check box, use ticking sound
	private CheckBox gpsVerboseCheckBox;                      // Check box, 'say' the state of the GPS
	private CheckBox miscClockCheckBox;                       // Check box, show a chronometer of the recording session
	private CheckBox miscVolumeCheckBox;                      // Check box, use the volume buttons to tweak the Music volume
	private CheckBox miscImperialCheckBox;                    // Check box, imperial or metric measurements
	private CheckBox miscSmartImportCheckBox;                 // Check box, smart database merging when importing
	private Spinner styleSpinner;                             // Spinner for setting the style
	private LinearLayout graphArea;                           // Graph area
	private TextView graphsHeader;                            // Graph title
	private SwipeDetector swipe;                              // Swipe detector on the graph
	private int chartStyle;                                   // Chart style, changed by clicking the graph
	private TextView mapHeader;                               // Map notice
	private GoogleMap googleMap;                              // GoogleMap instance
	private TextView mStateString;                            // Text representing the current state, like started, paused...
	private TextView mGpsButton;                              // GPS button
	private ImageView mMusicButton;                           // Music button
	private ImageView mPlayPause;                             // Play/Pause button
	private ImageView mStop;                                  // Stop button
	private TextView mSongTitle;                              // Songtitle text
	private TextView curTime;                                 // Current time in chronometer
	private TextView curDistance;                             // Current distance
	private TextView curSpeed;                                // Current speed
	private TextView curAvgSpeed;                             // Current average speed
	private TextView curDistanceHeader;                       // Label distance
	private TextView curSpeedHeader;                          // Label speed
	private TextView curAvgSpeedHeader;                       // Label avg speed
	private TextView newsBar;                                 // News bar
	private TextView introBanner;                             // Intro banner text
	private Animation introFader;                             // Fader for the introduction
	private ImageView introLogo;                              // Introduction logo
	private Interval interval;                                // Container class of all intervals
	/**
	 * Index into the Interval schemes, where 0 means no interval; row taps in the interval dialog
	 * change it, but only the dialog's save button writes it to the "selectedInterval" preference,
	 * and showUI reloads it from there.
	 */
	private int selectedInterval;                             // Selected interval scheme
	private Chrono chrono;                                    // Chronometer
	private Vibrator vibrator;                                // Vibrator
	/**
	 * Wall-clock millisecond value that Chrono measures from; each resume moves it forward by the
	 * paused span, so now minus chronoBase stays the active time.
	 */
	private long chronoBase;                                  // Start timestamp of chronometer in milliseconds
	private long chronoPauseStart;                            // Timestamp where the chronometer was paused in milliseconds
	private Dialog saveDialog;                                // Save dialog instance
	private EditText saveEtName;                              // Edit text for track name when saving
	private Spinner saveTypeSpinner;                          // Spinner for choosing different types of tracks
	private String[] typeIcons;                               // List of type icons (resources)
	private Button saveSaveButton;                            // Save button, saving current track from recording
	private Button saveCancelButton;                          // Cancel button, not saving, go back to recording
	/**
	 * Assigned when coaching starts from INIT or COUNTDOWN, cleared to 0 once the save dialog is
	 * answered, and compared with row ids to mark and reopen the live track.
	 */
	private int activeMetaId;                                 // Active Meta ID when recording
	/**
	 * Id of the stored track shown in INTRACK_DB mode; the update and delete menu items act on it,
	 * and delete resets it to 0.
	 */
	private int dbMetaId;                                     // Past recorded meta ID
	/**
	 * Tab index, kept in step with the TabHost by onTabChanged and saved across rotation.
	 */
	private int currentTab;                                   // Current active tab
	private int inTrack;                                      // Are we looking at an active track (INTRACK_CURRENT) or previous (INTRACK_DB)
	/**
	 * Set by the first Back press on the list page and cleared by button presses through
	 * ButtonPressed, so only two Back presses in a row leave the app.
	 */
	private boolean UserWantsToQuit = false;                  // For confirmation that user wants to quit
	/**
	 * Every appMode change is followed by showUI; menuUpdate also relies on INTRO and LIST being
	 * the two lowest values when it picks the action bar icon.
	 */
	private int appMode = APPMODE_INTRO;                      // Start with the intro when entering app
	private TelephonyManager mgr;                             // Telephony manager
	public ProgressDialog progressDialog;                     // Spinning wheel while importing database
	private ImageView adImage;                                // Ad image
	private Ads ads;                                          // Ad Image loader
	private Uri attachmentUri;                                // Attached uri starting the app
	/**
	 * checkLength and checkElapsedSeconds hold the row count and the first row's seconds from the
	 * last list build; TracksShowTask skips rebuilding while both still match, and setting
	 * checkLength to -1 forces a full rebuild.
	 */
	long checkElapsedSeconds= -1;                             // Current elapsed seconds in old track list
	int checkLength= -1;                                      // Current length of old track list
	private DbSportsCoach dbSportsCoach;                      // SportsCoach database
	private LinearLayout schemeList;                          // Schemes list
	private ImageView[] checkBoxes;                           // Check images list
	private Dialog intervalDialog;                            // Interval dialog instance
	private Button intervalSaveButton;                        // Save button, set interval parameters
	private Button intervalCancelButton;                      // Cancel button, reject interval parameters
	private EditText feedbackText;                            // Feedback text
	private static final int TAB_DETAILS=0;                   // Top tab details
	private static final int TAB_GRAPH=1;                     // Top tab graph
	private static final int TAB_MAP=2;                       // Top tab map
	private static final String TABTAG_DETAILS="D";           // TabTag detail
	private static final String TABTAG_GRAPH="G";             // TabTag graph
	private static final String TABTAG_MAP="M";               // TabTag map
	private static final int MESSAGE_ID_CHRONO = 1;           // Message from the Chronometer
	private static final int MESSAGE_ID_BLINK =2;             // Blink GPS button due to no fix
	private static final int MESSAGE_ID_TRACK =3;             // Track data update
	private static final int MESSAGE_ID_DEBUG =4;             // Some debug message
	private static final int STATE_NONE = 0;                  // No state
	private static final int STATE_INIT = 1;                  // Init to state
	private static final int STATE_COUNTDOWN = 2;             // Counting down before starting
	private static final int STATE_COACH = 3;                 // While tracking, untill STOP
	private static final int STATE_COACH_PAUSE = 4;           // Paused while tracking
	private static final int STATE_SAVE = 5;                  // End tracking, saving metadata
	private static final int INTRACK_CURRENT=0;               // Current In-Track (while recording)
	private static final int INTRACK_DB=1;                    // Current In-Track (previous recorded)
	private static final int APPMODE_INTRO=0;                 // Introduction
	private static final int APPMODE_LIST=1;                  // Showing the list of tracks
	private static final int APPMODE_GUIDE=2;                 // Guide tour
	private static final int APPMODE_COUNTDOWN=3;             // Countdown before starting
	private static final int APPMODE_INTRACK=4;               // In track, either current or previous recorded
	private static final int APPMODE_AD=5;                    // Ad page
	private static final int APPMODE_FEEDBACK=6;              // Feedback
	private static final int APPMODE_HELP=7;                  // Help
	private static final int APPMODE_SETTINGS=8;              // Settings
	private static final int COLOR_INACTIVE = 0xff33b5e5;     // Color for inactive texts
	private static final int COLOR_GPSDISABLED = 0xffffffff;  // Color of the GPS button if GPS is switched off
	private static final int COLOR_GPSENABLED  = 0xffff1144;  // Color of the GPS button if GPS is switched on
	private static final int COLOR_LISTDIVIDER = 0xffcceeff;  // Color of the divider lines between tracks in the list
	private static final int STYLE_FILLED = 0;                // Style for Graph
	private static final int STYLE_LINE = 1;                  // Style for Graph
	private static final int STYLE_DOTS = 2;                  // Style for Graph
	private static final int STYLE_CONNECTEDDOTS = 3;         // Style for Graph
	private static final int STYLE_MIN = STYLE_FILLED;        // Minimum value
	private static final int STYLE_MAX = STYLE_CONNECTEDDOTS; // Maximum value
	private static final int NOTIFICATION_ID_SONG = 1;        // Notification ID
	private static final int GRAPH_BACKGROUND=0xffddeeff;     // Color of the graph background
	private static final int GRAPH_FILL=0xffbbddff;           // Color of the filled area below the graph
	private static final int GRAPH_LINE=0xff4466ff;           // Color of the graph line
	private static final int GRAPH_DOT=0xff00c8c8;            // Color of the graph dots
	/**
	 * Static so the listeners can reach the service; set in onServiceConnected and cleared in
	 * onServiceDisconnected, so calls through it assume the binding made in onStart has connected.
	 */
	public static ServicePart mServicePart=null;              // Instance of the ServicePart class
	private Server server;                                    // Server class
	/**
	 * Notification objects built once in onCreate and reused by OnMusicTitle to post the current
	 * song under NOTIFICATION_ID_SONG.
	 */
	NotificationManager mNotificationManager;
	Notification notification;
	PendingIntent contentIntent;
	private final int AD_TIMEOUT = 5000;	          // Ad timeout in milliseconds
	/**
	 * adIndex and numAds are static and are also saved in onSaveInstanceState, so the ad rotation
	 * carries on where it was after a rotation.
	 */
	private static int adIndex = 0;                           // Current ad that is shown
	private static int numAds = 0;                            // Number of ads that are loaded and can be shown
	private Handler adHandler = new Handler();                // Handler for the ads
	private boolean adsOk = true;                             // If the ads are OK to be shown
	private Runnable adUpdateTimer = new Runnable() {         // The runnable that changes ads by timer
		@Override
		public void run() {
			// adsOk turns false when ad loading fails, which stops the rotation; showAd sets it
			// true again before it shows the ad page.
			if (adsOk) {
				// Wraps around, e.g. with 3 ads the index goes 0, 1, 2, 0.
				adIndex++;
				if (adIndex>=numAds) adIndex = 0; // Start over again
				ads.loadImage(adIndex);
				// The timer re-posts itself only while the ad page is shown, so leaving that page
				// ends the rotation after one more image.
				if (appMode==APPMODE_AD) adHandler.postDelayed(this, AD_TIMEOUT);
			}
		}
	};
	/**
	 * Null until the server delivers news; showUI shows the news bar only once it is set.
	 */
	private String newsString;
	/**
	 * Placed before the first message and after each message, so the scrolling news loops with
	 * this text between items.
	 */
	private final String NEWSSEPARATOR="      ***      ";
	/**
	 * Holds one of the STATE_ values; enterState is the only writer, and it writes only after the
	 * new state's actions have run.
	 */
	private int trackingState = STATE_NONE;                   // State in which we are running
	/**
	 * Flips on each blink message so the GPS button alternates between the disabled and enabled
	 * colors.
	 */
	private boolean gpsBlinkToggle;
	private MessageGenerator gpsBlinker;                      // Message generator to blink the GPS button
	/**
	 * Ensures the "Started" trace goes out once per activity instance, after the first list build.
	 */
	private boolean contactedServer=false;
	/**
	 * Created in onCreate on the UI thread, so messages from Chrono, gpsBlinker and ServicePart
	 * are handled there; it has to exist before Chrono and MessageGenerator are built.
	 */
	private static Handler messageHandler;                    // The handler for receiving messages from other classes

	// ------------------------------------------------------------------------------------------------------------------------------------

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the action bar, looks up the views, wires the listeners and dialogs, creates the
		// message handler before the objects that post to it, and starts the service so it runs
		// apart from the binding made in onStart. Nothing here calls mServicePart directly; the
		// first tracking state is entered when the binding connects.
		super.onCreate(savedInstanceState);

		logger = new Logger("SportsCoach", false);
		logger.LogIt(LOGTAG, "On Create");

		// Get unique user identifier
		UUID = (new Uuid(this)).get();

		// Get shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Set up vibrator
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Setup database
		dbSportsCoach = new DbSportsCoach(this);

		// The action bar exists from API 11; requestWindowFeature has to run before setContentView
		// below, or Android throws.
		if (Build.VERSION.SDK_INT>=11) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);

			// Set up the action bar
			try {
				// getActionBar and setHomeButtonEnabled are looked up by reflection so the code
				// builds and runs on older APIs that lack them; any failure is only logged, and
				// the screen then works without the home button.
				Method getActionBar = getClass().getMethod("getActionBar");
				Object actionBar = getActionBar.invoke(this);
				if (actionBar!=null) {
					Class<?> actionBarClass = actionBar.getClass();
					// setHomeButtonEnabled is called only from API 14, where it makes the icon
					// deliver android.R.id.home to onOptionsItemSelected.
					if (Build.VERSION.SDK_INT>=14) {
						final Method m2 = actionBarClass.getMethod("setHomeButtonEnabled", boolean.class);
						m2.invoke(actionBar, true);
					}
				}
			} catch (final IllegalArgumentException e) {
				logger.LogIt(LOGTAG, "Ill arg error");
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				logger.LogIt(LOGTAG, "Ill access error");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				logger.LogIt(LOGTAG, "Invok error");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				logger.LogIt(LOGTAG, "No such method error");
				e.printStackTrace();
			}
		}

		setContentView(R.layout.activity_main);

		// Link page visibilities
		entirePage = (LinearLayout) findViewById(R.id.entirePage);
		introPage= (LinearLayout) findViewById(R.id.introPage);
		tracksListPage = (LinearLayout) findViewById(R.id.tracksListPage);
		guidePage = (LinearLayout) findViewById(R.id.guidePage);
		countdownPage = (LinearLayout) findViewById(R.id.countdownPage);
		inTrackPage = (LinearLayout) findViewById(R.id.inTrackPage);
		adPage = (LinearLayout) findViewById(R.id.adPage);
		feedbackPage = (LinearLayout) findViewById(R.id.feedbackPage);
		settingsPage = (LinearLayout) findViewById(R.id.settingsPage);
		settingsScroller = (ScrollView) findViewById(R.id.settingsScroller);
		helpPage = (LinearLayout) findViewById(R.id.helpPage);
		helpScroller = (ScrollView) findViewById(R.id.helpScroller);
		tracksScroller = (ScrollView) findViewById(R.id.tracksScroller);
		tracksList = (LinearLayout) findViewById(R.id.tracksList);
		detailsTabActive= (LinearLayout) findViewById(R.id.tab1_active);
		detailsTabPassive= (ScrollView) findViewById(R.id.tab1_passive);
		activeBarArea = (LinearLayout) findViewById(R.id.activeBarArea);
		trackingControls = (LinearLayout) findViewById(R.id.trackingControls);

		// Set up intro page
		introLogo = (ImageView) findViewById(R.id.introLogo);
		// Tapping the logo skips the rest of the intro animation and goes straight to the track
		// list.
		introLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appMode = APPMODE_LIST;
				showUI();
			}
		});
		introBanner= (TextView) findViewById(R.id.introBanner);
		introFader = AnimationUtils.loadAnimation(MainActivity.this, R.anim.introfader);  
		// showUI starts introFader on the banner in APPMODE_INTRO; when the animation ends the app
		// moves to the list, the same result as tapping the logo.
		introFader.setAnimationListener(new AnimationListener() {
			@Override  
			public void onAnimationEnd(Animation animation) {
				appMode = APPMODE_LIST;
				showUI();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});  

		// Set up check boxes on settings page
		countdownCheckBox = (CheckBox) findViewById(R.id.countdownCheckBox);
		countdownSpeakingCheckBox = (CheckBox) findViewById(R.id.countdownSpeakingCheckBox);
		trackMinuteCheckBox = (CheckBox) findViewById(R.id.trackMinuteCheckBox);
		trackSpeedCheckBox = (CheckBox) findViewById(R.id.trackSpeedCheckBox);
		trackDistanceCheckBox = (CheckBox) findViewById(R.id.trackDistanceCheckBox);
		gpsLowPowerCheckBox = (CheckBox) findViewById(R.id.gpsLowPowerCheckBox);
		gpsVibrateCheckBox = (CheckBox) findViewById(R.id.gpsVibrateCheckBox);
		gpsTickCheckBox = (CheckBox) findViewById(R.id.gpsTickCheckBox);
		gpsVerboseCheckBox = (CheckBox) findViewById(R.id.gpsVerboseCheckBox);
		miscClockCheckBox = (CheckBox) findViewById(R.id.miscClockCheckBox);
		miscVolumeCheckBox = (CheckBox) findViewById(R.id.miscVolumeCheckBox);
		miscImperialCheckBox = (CheckBox) findViewById(R.id.miscImperialCheckBox);
		miscSmartImportCheckBox = (CheckBox) findViewById(R.id.miscSmartImportCheckBox);
		styleSpinner = (Spinner) findViewById(R.id.styleSpinner);
		styleSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int position, long rowId) {
				// In settings mode showUI sets the adapter and selection again, which fires this
				// listener; writing and redrawing only when the position differs from the stored
				// "style" keeps that from looping. This style picks the page colors in showUI, not
				// the graph's chartStyle.
				if (position!=getInt("style",STYLE_FILLED)) {
					putInt("style", position);
					showUI();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Each box writes its own preference key at once. When the settings page opens, showUI
		// reads the keys back with defaults, and its setChecked calls fire these listeners only
		// when a box's state changes, which then store the value just read.
		countdownCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("countdownCheckBox", isChecked);
			}
		});

		countdownSpeakingCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("countdownSpeakingCheckBox", isChecked);
			}
		});

		trackMinuteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("trackMinuteCheckBox", isChecked);
			}
		});

		trackSpeedCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("trackSpeedCheckBox", isChecked);
			}
		});

		trackDistanceCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("trackDistanceCheckBox", isChecked);
			}
		});

		gpsLowPowerCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("gpsLowPowerCheckBox", isChecked);
			}
		});

		gpsVibrateCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("gpsVibrateCheckBox", isChecked);
			}
		});

		gpsTickCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("gpsTickCheckBox", isChecked);
			}
		});

		gpsVerboseCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("gpsVerboseCheckBox", isChecked);
			}
		});

		miscClockCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("miscClockCheckBox", isChecked);
			}
		});

		miscVolumeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("miscVolumeCheckBox", isChecked);
			}
		});

		miscImperialCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("miscImperialCheckBox", isChecked);
				// Toggling units resets the fast check so the list is rebuilt with distances in
				// the new unit.
				checkLength=-1; // The list shows distances, so it is rebuilt in the new units
			}
		});

		miscSmartImportCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putBoolean("miscSmartImportCheckBox", isChecked);
			}
		});


		// Setup tabs
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is needed before adding tabs to a TabHost found by id rather than hosted in a
		// TabActivity.
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec(TABTAG_DETAILS).setIndicator(getString(R.string.details)).setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec(TABTAG_GRAPH).setIndicator(getString(R.string.graph)).setContent(R.id.tab2));
		mTabHost.addTab(mTabHost.newTabSpec(TABTAG_MAP).setIndicator(getString(R.string.map)).setContent(R.id.tab3));

		// On a fresh start currentTab is still 0 here; onRestoreInstanceState applies the saved
		// tab later.
		mTabHost.setCurrentTab(currentTab); // Restore to last tab
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				logger.LogIt(LOGTAG, "OnTabChanged " + tabId);
				// Tab tags map to the TAB_ indexes, which follow the order the tabs were added, so
				// showUI can compare getCurrentTab with them.
				if (TABTAG_DETAILS.equals(tabId)) currentTab=TAB_DETAILS;
				else if (TABTAG_GRAPH.equals(tabId)) currentTab=TAB_GRAPH;
				else if (TABTAG_MAP.equals(tabId)) currentTab=TAB_MAP;
				showUI();
			}
		});

		// Setup details tab
		metaHeader = (TextView) findViewById(R.id.metaHeader);
		metaDistance = (TextView) findViewById(R.id.metaDistance);
		metaAvgSpeed = (TextView) findViewById(R.id.metaAvgSpeed);
		metaMaxSpeed = (TextView) findViewById(R.id.metaMaxSpeed);
		metaValueTime = (TextView) findViewById(R.id.metaValueTime);
		metaValueDistance = (TextView) findViewById(R.id.metaValueDistance);
		metaValueAvgSpeed = (TextView) findViewById(R.id.metaValueAvgSpeed);
		metaValueMaxSpeed = (TextView) findViewById(R.id.metaValueMaxSpeed);

		// Set up image showing track type
		passiveTypeImage  = (ImageView) findViewById(R.id.passiveTypeImage);

		// Set up Graph area
		graphsHeader = (TextView) findViewById(R.id.graphsHeader);
		graphArea = (LinearLayout) findViewById(R.id.graphArea);

		// Set up swipe listener on the graph
		swipe = new SwipeDetector(this, swipeListener);
		// Touches on the graph go to swipeListener, where only a click acts: it cycles the drawing
		// style.
		graphArea.setOnTouchListener(swipe);
		// Graph drawing style, kept apart from the "style" preference that colors the pages.
		chartStyle=getInt("BarChartStyle", STYLE_FILLED);

		// Set up Map area
		mapHeader = (TextView) findViewById(R.id.mapHeader);
		SupportMapFragment myMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap can return null when the map cannot be created; DrawMapTask checks for that and
		// shows the nomap text instead.
		googleMap = myMapFragment.getMap();

		// Set up countdown timer
		widgetCountdown = (WidgetCountdown) findViewById(R.id.countdown);
		widgetCountdown.setListener(new WidgetCountdown.CountdownListener() {
	    @Override
			public void OnCount(int countdown) {
				System.out.println("Countdown = "+countdown);
				// A count of zero or below ends the countdown: chronoBase is set to now and
				// coaching starts, and enterState creates the new track because trackingState is
				// still COUNTDOWN.
				if (countdown<=0) {
					long now = System.currentTimeMillis();
					chronoBase=now;
					enterState(STATE_COACH);
				} else {
					// Each remaining count is spoken through the service, or a key click is played
					// when speaking is off; speaking is on by default.
					if (prefs.getBoolean("countdownSpeakingCheckBox", true)) {
						mServicePart.speak(""+countdown,1.1f);
					} else {
						((AudioManager)getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, -1f);
					}
				}
			}
		});

		// Link bottom area visibilities
		mStateString = (TextView) findViewById(R.id.stateString);
		mSongTitle= (TextView) findViewById(R.id.songtitle);
		curTime = (TextView) findViewById(R.id.cur_time);
		curDistance = (TextView) findViewById(R.id.cur_distance);
		curSpeed = (TextView) findViewById(R.id.cur_speed);
		curAvgSpeed = (TextView) findViewById(R.id.cur_avgspeed);
		curDistanceHeader = (TextView) findViewById(R.id.cur_distance_header);
		curSpeedHeader = (TextView) findViewById(R.id.cur_speed_header);
		curAvgSpeedHeader = (TextView) findViewById(R.id.cur_avgspeed_header);

		// Get type icons
		typeIcons = getResources().getStringArray(R.array.typesIcons);

		// Setup Save dialog
		saveDialog = new Dialog(this);
		// Window features have to be requested before setContentView on the dialog.
		saveDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		saveDialog.setContentView(R.layout.savedialog);
		saveDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appimg);
		saveDialog.setTitle(getString(R.string.save));
		// Keeps the keyboard open so the generated name can be edited straight away.
		saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Not cancelable, so the dialog closes only through save or cancel; after a recording both
		// buttons keep the track and return to STATE_INIT.
		saveDialog.setCancelable(false);
		saveEtName = (EditText)saveDialog.findViewById(R.id.name);
		saveTypeSpinner = (Spinner)saveDialog.findViewById(R.id.typeSpinner);
		ArrayAdapter<String> typeadapterS = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.trackTypes));
		typeadapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		saveTypeSpinner.setAdapter(typeadapterS);
		saveSaveButton = (Button)saveDialog.findViewById(R.id.saveButton);
		saveCancelButton = (Button)saveDialog.findViewById(R.id.cancelButton);
		saveSaveButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Save button pressed");
				if (vibrator!=null) vibrator.vibrate(100);

				// inTrack tells what is being saved: the recording that was just stopped (CURRENT)
				// or a stored track opened for editing from the update menu (DB).
				switch (inTrack) {
				case INTRACK_CURRENT:
					int curTrackType = saveTypeSpinner.getSelectedItemPosition();
					// The chosen type is remembered as the default type of the next recording.
					putInt("curTrackType", curTrackType);
					TrackMeta trackMeta = dbSportsCoach.loadTrackMeta(activeMetaId);
					trackMeta.name = saveEtName.getText().toString();
					trackMeta.type = curTrackType;
					dbSportsCoach.saveTrackMeta(trackMeta);
					metaHeader.setText(trackMeta.name);

					// Save activeMetaId in case of rotation
					dbMetaId= activeMetaId;
					activeMetaId=0; // Must be zero before asking for a new track
					(new TrackLoaderTask()).execute(dbMetaId);
					// The view switches to the stored track whose points TrackLoaderTask is now
					// loading for the graph and map.
					inTrack= INTRACK_DB;
					// Resets Chrono and the service's track, so the next Play starts a fresh
					// recording.
					enterState(STATE_INIT);
					break;
				case INTRACK_DB:
					trackMeta = dbSportsCoach.loadTrackMeta(dbMetaId);
					trackMeta.name = saveEtName.getText().toString();
					trackMeta.type = saveTypeSpinner.getSelectedItemPosition();
					dbSportsCoach.saveTrackMeta(trackMeta);
					metaHeader.setText(trackMeta.name);
					// Refreshes the details tab with the edited name and type icon.
					showMeta(dbMetaId);
					break;
				}
				// Forces the next list build to redo every row, because a rename keeps the count
				// and the first row's seconds, and would otherwise pass the fast check.
				checkLength=-1;
				saveDialog.cancel();
			}
		});
		saveCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Cancel button pressed");
				if (vibrator!=null) vibrator.vibrate(100);

				switch (inTrack) {
				case INTRACK_CURRENT:
					// Cancel after a recording keeps the track under its generated name; it only
					// skips the renaming.
					TrackMeta trackMeta = dbSportsCoach.loadTrackMeta(activeMetaId);
					metaHeader.setText(trackMeta.name);

					// Save activeMetaId in case of rotation
					dbMetaId= activeMetaId;
					activeMetaId=0; // Must be zero before asking for a new track
					(new TrackLoaderTask()).execute(dbMetaId);
					inTrack= INTRACK_DB;
					enterState(STATE_INIT);
					break;
				// When editing a stored track, cancel changes nothing.
				case INTRACK_DB:
					break;
				}
				saveDialog.cancel();
			}
		});

		// Setup Interval dialog
		intervalDialog = new Dialog(this);
		intervalDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		intervalDialog.setContentView(R.layout.intervaldialog);
		intervalDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appimg);
		intervalDialog.setTitle(getString(R.string.intervaltraining));
		schemeList = (LinearLayout)intervalDialog.findViewById(R.id.schemelist);
		intervalSaveButton = (Button)intervalDialog.findViewById(R.id.saveButton);
		intervalCancelButton = (Button)intervalDialog.findViewById(R.id.cancelButton);
		intervalSaveButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Interval Save button pressed");
				if (vibrator!=null) vibrator.vibrate(100);
				// Only this button stores the selection; the next showUI builds the interval bar
				// from the stored value.
				putInt("selectedInterval", selectedInterval);
				intervalDialog.cancel();
				showUI();
			}
		});
		// Cancel leaves the stored selection as it was; fillIntervalDialog reads it again the next
		// time the dialog opens.
		intervalCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Interval Cancel button pressed");
				if (vibrator!=null) vibrator.vibrate(100);
				intervalDialog.cancel();
			}
		});

		// Setup interval class
		interval = new Interval();

		// Create GPS button
		mGpsButton = (TextView) findViewById(R.id.gpsbutton);
		mGpsButton.setSoundEffectsEnabled(true);
		mGpsButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ButtonPressed logs the press and also cancels a pending quit from the first Back
				// press.
				ButtonPressed("GPS");
				// GpsToggle runs in the service; showUI then shows or hides the speed and distance
				// fields according to GpsActive.
				mServicePart.GpsToggle();
				showUI();
			}
		});

		// PlayPause button pressed
		mPlayPause= (ImageView) findViewById(R.id.playpause);
		mPlayPause.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonPressed("Play/Pause");
				// States without a transition keep newState equal to the current state, and
				// enterState still runs and redraws.
				int newState = trackingState;
				long now = System.currentTimeMillis();
				switch (trackingState) {
				case STATE_NONE: break;
				case STATE_INIT:
					// The countdown is on by default; when it is off, coaching starts at once with
					// chronoBase set to now.
					if (prefs.getBoolean("countdownCheckBox", true)) {
						newState = STATE_COUNTDOWN;
						// OnCount receives the remaining count, and coaching starts in that
						// listener once the count reaches zero.
						widgetCountdown.start(15);
					} else {
						chronoBase=now;
						newState = STATE_COACH;
					}
					break;
				// Pressing during the countdown aborts it and returns to the list without creating
				// a track.
				case STATE_COUNTDOWN:
					widgetCountdown.stop();
					appMode=APPMODE_LIST;
					newState = STATE_INIT;
					break;
				case STATE_COACH:
					// Records when the pause began, for the resume in the next case.
					chronoPauseStart=now; 
					newState = STATE_COACH_PAUSE;
					break;
				case STATE_COACH_PAUSE:
					// Example: started at 1,000,000 ms, paused at 1,060,000 and resumed at
					// 1,090,000; paused is 30,000, so chronoBase becomes 1,030,000 and the clock
					// resumes at 60 s of active time.
					long paused = now-chronoPauseStart;
					chronoBase+=paused; 
					newState = STATE_COACH;
					break;
				case STATE_SAVE: break;
				}
				enterState(newState);
			}
		});

		// Stop button pressed
		mStop= (ImageView) findViewById(R.id.stop);
		mStop.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonPressed("Stop");
				int newState = trackingState;
				long now = System.currentTimeMillis();
				switch (trackingState) {
				// Without a running track, Stop simply re-initializes.
				case STATE_NONE:
				case STATE_INIT:
					newState = STATE_INIT;
					break;
				case STATE_COUNTDOWN:
					widgetCountdown.stop();
					appMode=APPMODE_LIST;
					newState = STATE_INIT;
					break;
				// Stop while coaching only pauses; a second Stop from the paused state ends the
				// track and opens the save dialog.
				case STATE_COACH:
					chronoPauseStart=now; 
					newState = STATE_COACH_PAUSE;
					break;
				case STATE_COACH_PAUSE:
					newState = STATE_SAVE;
					break;
				case STATE_SAVE: newState = STATE_INIT; break;
				}
				enterState(newState);
			}
		});

		// Set up music button
		mMusicButton = (ImageView) findViewById(R.id.music_button);
		// Music commands go straight to the service; the button image changes only when the
		// service reports the new state through OnMusicState.
		mMusicButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonPressed("Music");
				mServicePart.MusicToggle();
			}
		});
		mMusicButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press skips to the next song; returning true keeps the same press from
				// also counting as a click and toggling playback.
				ButtonPressed("Music-Long");
				mServicePart.MusicNext();
				return true;
			}
		});

		// Message handler
		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				// Runs on the UI thread. Values arrive in the message Bundle under fixed keys;
				// returning false lets the Handler's own empty handleMessage run as well.
				Bundle b = m.getData();
				float dis,cur,avg;
				long sec,min,hour;

				switch (m.what) {
				case MESSAGE_ID_CHRONO:

					// Example: 3725 s gives sec 5, then 62 minutes split into min 2 and hour 1,
					// shown as 1:02:05; under an hour, 125 s shows 02:05.
					long elapsed =b.getLong("ChronoElapsedSecs");
					sec = elapsed%60;
					elapsed = elapsed/60;
					min = elapsed%60;
					hour = elapsed/60;

					if (hour>0)
						curTime.setText(String.format("%d:%02d:%02d",hour,min,sec));
					else
						curTime.setText(String.format("%02d:%02d",min,sec));
					break;
				case MESSAGE_ID_TRACK:

					// The service sends meters and m/s; conversion happens here on each update, so
					// a change of units shows with the next message.
					dis =b.getFloat("TrackDistance",0f);
					cur =b.getFloat("CurrentSpeed",0f);
					avg =b.getFloat("AverageSpeed",0f);

					// The headers are rewritten on each message so they follow the units setting.
					if (prefs.getBoolean("miscImperialCheckBox", false)) {
						// Imperial units
						curDistanceHeader.setText(getString(R.string.metaDistance)+" (mi)");
						curSpeedHeader.setText(getString(R.string.metaCurSpeed)+" (mi/h)");
						curAvgSpeedHeader.setText(getString(R.string.metaAvgSpeed)+" (mi/h)");

						dis = dis/1609.344f; // Meters -> Miles
						cur = cur*2.2369f;   // m/s -> mph
						avg = avg*2.2369f;   // m/s -> mph
					} else {
						// Metric units
						curDistanceHeader.setText(getString(R.string.metaDistance)+" (m)");
						curSpeedHeader.setText(getString(R.string.metaCurSpeed)+" (km/h)");
						curAvgSpeedHeader.setText(getString(R.string.metaAvgSpeed)+" (km/h)");

						cur = cur*3.6f;      // m/s -> km/h
						avg = avg*3.6f;      // m/s -> km/h
					}
					// Distance shows whole units only, so 1.4 mi shows as 1; speeds keep one
					// decimal, e.g. 3 m/s shows 10.8 km/h or 6.7 mi/h.
					curDistance.setText(String.format("%.0f", dis));
					curSpeed.setText(String.format("%.1f", cur));
					curAvgSpeed.setText(String.format("%.1f", avg));
					break;
				case MESSAGE_ID_BLINK:
					// Switches between the two colors on each message, so the button blinks while
					// the service waits for a GPS fix.
					mGpsButton.setTextColor(gpsBlinkToggle?COLOR_GPSDISABLED:COLOR_GPSENABLED);
					gpsBlinkToggle = !gpsBlinkToggle;
					break;
				case MESSAGE_ID_DEBUG:

					// Debug text from the service replaces the song title line.
					String debug =b.getString("Debug");
					mSongTitle.setText(debug);
					break;
				}
				return false;
			}
		});

		// Initialize the Chronometer. WARNING: do this AFTER messageHandler has been instantiated!!
		chrono = new Chrono(messageHandler, MESSAGE_ID_CHRONO);

		// Posts MESSAGE_ID_BLINK with 500 as its period; OnLocWaitingForFix starts it, and it
		// stops when the location becomes available or disabled.
		gpsBlinker = new MessageGenerator(messageHandler, MESSAGE_ID_BLINK, 500);

		// Set stream control to media, we want the volume change of the music to be controlled
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start the service if available
		if (startService(new Intent(this,ServicePart.class)) == null) {
			// startService returns null when no matching service is found. Starting it here,
			// besides binding in onStart, keeps the service running when the activity unbinds in
			// onStop; onDestroy stops it.
			logger.LogIt(LOGTAG, "Error starting discovery service");
		}

		// Set up contentIntent for call-back
		Intent notificationIntent = new Intent(this,MainActivity.class);
		// SINGLE_TOP makes a notification tap reuse this activity when it is already on top,
		// instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Create the notification object
		notification = new Notification(R.drawable.appimg, getString(R.string.app_name), System.currentTimeMillis());
		// The song notification goes away when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Get the notification manager
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// Listen to some events
		if (mgr != null) {
			// Call state changes let phoneStateListener pause and resume music around incoming
			// calls; onDestroy removes the listener.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		server = new Server(this, serverListener);

		// Shown by the importer listener while an attached database is imported.
		progressDialog = new ProgressDialog(this,getString(R.string.busy));

		// Ads reports the ad count and each loaded image through adLoaderListener; loading starts
		// in onStart.
		ads = new Ads(this, adLoaderListener);
		adImage = (ImageView) findViewById(R.id.adImage);
		adImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vibrator!=null) vibrator.vibrate(100);
				// With no ads loaded, a tap on the placeholder image just returns to the list.
				if (numAds>0) { // Make sure there is at least one ad
					// Reports which ad was tapped before opening it.
					server.trace("Ad",""+adIndex);
					Ads.AdData adData = Ads.adsData.get(adIndex);
					// An ad names either a store package, opened with a market URI and on failure
					// through the web store page, or a plain URL; an ad with neither does nothing.
					if (adData.market!=null) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="+adData.market));
							startActivityForResult(intent,RESULT_AD);					
						} catch (Exception e) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+adData.market));
							startActivityForResult(intent,RESULT_AD);					
						}						
					} else if (adData.url!=null) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(adData.url));
						startActivityForResult(intent,RESULT_AD);					
					}
				} else {
					appMode = APPMODE_LIST;
					showUI();					
				}
			}
		});

		Button tellafriend = (Button) findViewById(R.id.tellafriend);
		tellafriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Tell a friend button press");
				server.trace("TellAfriend","");

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tellafriend_subject));
				// The store link for this app is appended to the share text; the chooser lets the
				// user pick the sending app.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tellafriend_body)+"https://play.google.com/store/apps/details?id=nl.welnotix.sportscoach\n\n");
				startActivityForResult(Intent.createChooser(intent, "Send message..."),RESULT_AD);
			}
		});

		feedbackText = (EditText)findViewById(R.id.feedbackText);
		Button feedbackPositive = (Button) findViewById(R.id.feedbackPositive);
		feedbackPositive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Feedback positive");
				// Sends the chosen rating with the typed text, then returns to the list.
				server.feedback(true, feedbackText.getText().toString());
				appMode = APPMODE_LIST;
				showUI();
				Toast.makeText(MainActivity.this,getText(R.string.thankyou), Toast.LENGTH_SHORT).show();
			}
		});

		Button feedbackNegative = (Button) findViewById(R.id.feedbackNegative);
		feedbackNegative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.LogIt(LOGTAG,"Feedback negative");
				server.feedback(false, feedbackText.getText().toString());
				appMode = APPMODE_LIST;
				showUI();
				Toast.makeText(MainActivity.this,getText(R.string.thankyou), Toast.LENGTH_SHORT).show();
			}
		});

		// Fallback shown if the package lookup fails.
		String versionName = "1.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView pinfo = (TextView) findViewById(R.id.productInfo);
		pinfo.setText(getString(R.string.app_name)+" - V "+versionName
				+"\n"+getString(R.string.company)+"\n"+getString(R.string.website));

		newsBar  = (TextView) findViewById(R.id.newsbar);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	private void enterState(int newState) {
		// Performs the entry actions of a tracking state and redraws. The cases read trackingState
		// as the state being left, which is why it is updated only after the switch; the click
		// handlers have already adjusted chronoBase or chronoPauseStart for the move.
		logger.LogIt(LOGTAG, "Entering state "+newState+" from state "+trackingState);

		long elapsedSeconds=0;
		switch (newState) {
		case STATE_NONE: break;
		case STATE_INIT:
			// INIT resets the clock display, Chrono and the service's track, ready for Play.
			mPlayPause.setImageResource(android.R.drawable.ic_media_play);
			chrono.init();
			mServicePart.TrackInit();
			curTime.setTextColor(COLOR_INACTIVE);
			curTime.setText("00:00");
			mStateString.setText(R.string.app_name);
			break;
		case STATE_COUNTDOWN:
			appMode = APPMODE_COUNTDOWN;
			break;
		case STATE_COACH:
			// Only a start from INIT or COUNTDOWN creates a new metadata row; a resume from pause
			// keeps writing to activeMetaId.
			if (trackingState==STATE_INIT || trackingState==STATE_COUNTDOWN) {
				// Starting from scratch (not a pause)
				TrackMeta trackMeta = new TrackMeta();
				trackMeta.startTime = System.currentTimeMillis();

				Calendar cal = Calendar.getInstance();
				// Default name from the local start time, e.g. on 5 March at 7:04 it reads "5 Mar
				// - 7:04", with month names from the default locale.
				trackMeta.name = String.format("%d %s - %d:%02d",
						cal.get(Calendar.DAY_OF_MONTH),
						(new DateFormatSymbols()).getShortMonths()[cal.get(Calendar.MONTH)],
						cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE));

				// Uses the type chosen in the last save dialog, or 0 if none was chosen.
				trackMeta.type= getInt("curTrackType", 0);
				// The returned id ties the service's recorded points and the later save to this
				// row.
				activeMetaId = dbSportsCoach.addTrackMeta(trackMeta);
			}
			// Starting or resuming always jumps to the live track page.
			appMode = APPMODE_INTRACK;
			inTrack = INTRACK_CURRENT;
			mStateString.setText(R.string.trackingstarted);
			mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
			// Chrono counts from chronoBase; after a pause that base has already been moved
			// forward by the paused span.
			chrono.start(chronoBase);
			// Tells the service whether to continue the paused track or begin recording a new one.
			if (trackingState==STATE_COACH_PAUSE) {
				mServicePart.TrackResume(chronoBase,activeMetaId);
			} else {
				mServicePart.TrackStart(chronoBase,activeMetaId);
			}
			curTime.setTextColor(Color.WHITE);
			break;
		case STATE_COACH_PAUSE:
			mStateString.setText(R.string.paused);
			mPlayPause.setImageResource(android.R.drawable.ic_media_play);
			chrono.pause();
			mServicePart.TrackPause();
			curTime.setTextColor(COLOR_INACTIVE);
			break;
		case STATE_SAVE:
			// chrono.stop returns the elapsed seconds that go to the service and to the server
			// report.
			elapsedSeconds = chrono.stop();
			mServicePart.TrackStop(elapsedSeconds);
			mStateString.setText(R.string.trackingstopped);
			// Prefills the save dialog with the stored name and type.
			TrackMeta trackMeta = dbSportsCoach.loadTrackMeta(activeMetaId);
			saveEtName.setText(trackMeta.name);
			saveEtName.setSelectAllOnFocus(true);
			saveTypeSpinner.setSelection(trackMeta.type);
			saveDialog.show();			
			// Report the completed track to the server
			NewTrackPoint trackPoint= mServicePart.getLastTrackPoint();
			// The last track point gives the position sent with the completion report; without
			// one, the report flags no location and sends zeros.
			if (trackPoint!=null) {
				server.completed(true,elapsedSeconds,trackPoint.latitude, trackPoint.longitude);
			} else {
				server.completed(false,elapsedSeconds,0,0);
			}
			break;
		}
		// Assigned after the switch so the cases above see the previous state.
		trackingState=newState;
		showUI();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Show the correct UI 

	private void showUI() {

		// Redraws everything from appMode, inTrack, the current tab and the preferences: applies
		// the color style, hides every page and the controls, shows what the mode needs, refreshes
		// its content and finally updates the menu. It is called after nearly every state change,
		// so each branch rebuilds what it shows.
		int bgColor    = 0xff0099cc; // Blue
		int bgGradient = R.drawable.gradient_blue;
		// The "style" preference uses the same four values as the graph styles, but here it only
		// picks a background color and gradient; an unknown value keeps blue.
		switch (prefs.getInt("style", STYLE_FILLED)) {
		case STYLE_FILLED: bgColor = 0xff0099cc; bgGradient = R.drawable.gradient_blue; break; // Blue
		case STYLE_LINE: bgColor = 0xff444444; bgGradient = R.drawable.gradient_black; break;  // Black
		case STYLE_DOTS: bgColor = 0xffcc3366; bgGradient = R.drawable.gradient_pink; break;   // Pink
		case STYLE_CONNECTEDDOTS: bgColor = 0xffdaa520; bgGradient = R.drawable.gradient_gold; break; // Gold
		}
		entirePage.setBackgroundColor(bgColor);
		newsBar.setBackgroundColor(bgColor);
		settingsScroller.setBackgroundResource(bgGradient);
		helpScroller.setBackgroundResource(bgGradient);
		tracksScroller.setBackgroundResource(bgGradient);
		detailsTabActive.setBackgroundResource(bgGradient);
		detailsTabPassive.setBackgroundResource(bgGradient);

		// Every page starts hidden, so only the page for the current mode ends up visible.
		introPage.setVisibility(LinearLayout.GONE);
		tracksListPage.setVisibility(LinearLayout.GONE);
		guidePage.setVisibility(LinearLayout.GONE);
		countdownPage.setVisibility(LinearLayout.GONE);
		inTrackPage.setVisibility(LinearLayout.GONE);
		adPage.setVisibility(LinearLayout.GONE);
		feedbackPage.setVisibility(LinearLayout.GONE);
		helpPage.setVisibility(LinearLayout.GONE);
		settingsPage.setVisibility(LinearLayout.GONE);
		trackingControls.setVisibility(LinearLayout.GONE);
		newsBar.setVisibility(LinearLayout.GONE);

		switch (appMode) {
		case APPMODE_INTRO:
			introPage.setVisibility(LinearLayout.VISIBLE);
			// The end of the intro animation switches to the list; the list build starts now so it
			// is ready by then.
			introBanner.startAnimation(introFader);
			showAllTracks();
			break;
		case APPMODE_LIST:
			tracksListPage.setVisibility(LinearLayout.VISIBLE);
			trackingControls.setVisibility(LinearLayout.VISIBLE);
			showAllTracks();
			// The news bar shows only once news has arrived; setSelected lets its marquee scroll.
			if (newsString!=null) {
				newsBar.setVisibility(LinearLayout.VISIBLE);
				newsBar.setSelected(true);
			}
			break;
		case APPMODE_GUIDE:
			guidePage.setVisibility(LinearLayout.VISIBLE);
			// The guide list is rebuilt on each visit, one full-size text view per guide string.
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			tvParams.setMargins(20,10,20,10);
			LinearLayout guideList = (LinearLayout) findViewById(R.id.guideList);
			guideList.removeAllViews();
			String[] guideTexts = getResources().getStringArray(R.array.guideTexts);
			for (int i=0; i<guideTexts.length; i++)
			{
				TextView tv = new TextView(this);
				tv.setText(guideTexts[i]);
				// Backgrounds are found by name: step1 for the first text, step2 for the second,
				// and so on; a missing drawable gives id 0, which leaves the view without a
				// background.
				int resid = getResources().getIdentifier("step"+(i+1), "drawable", getPackageName());
				tv.setBackgroundResource(resid);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(30);
				tv.setPadding(10, 0, 10, 0);
				guideList.addView(tv,tvParams);
			}
			break;
		case APPMODE_COUNTDOWN:
			countdownPage.setVisibility(LinearLayout.VISIBLE);
			trackingControls.setVisibility(LinearLayout.VISIBLE);
			break;
		case APPMODE_INTRACK:
			inTrackPage.setVisibility(LinearLayout.VISIBLE);
			switch (inTrack) {
			// Any value other than INTRACK_DB is treated as the live recording.
			default: // INTRACK_CURRENT
				detailsTabActive.setVisibility(LinearLayout.VISIBLE);
				detailsTabPassive.setVisibility(LinearLayout.GONE);
				// In STATE_SAVE the controls stay hidden while the save dialog is open.
				trackingControls.setVisibility(trackingState!=STATE_SAVE?LinearLayout.VISIBLE:LinearLayout.GONE);
				// INVISIBLE keeps the layout space of the speed and distance fields when GPS is
				// off, so the page does not shift when it turns on.
				int GPSVisible = mServicePart.GpsActive()?View.VISIBLE:View.INVISIBLE;
				curDistanceHeader.setVisibility(GPSVisible);
				curSpeedHeader.setVisibility(GPSVisible);
				curAvgSpeedHeader.setVisibility(GPSVisible);
				curDistance.setVisibility(GPSVisible);
				curSpeed.setVisibility(GPSVisible);
				curAvgSpeed.setVisibility(GPSVisible);
				// The interval bar is rebuilt on every redraw from the stored scheme; 0 means no
				// interval and hides the bar area.
				selectedInterval=getInt("selectedInterval",0);
				if (selectedInterval>0) {
					activeBarArea.setVisibility(LinearLayout.VISIBLE);
					activeBarArea.removeAllViews();
					int totalMinutes=interval.getSchemeTime(selectedInterval);
					// The bar is scaled to this scheme's own total minutes so it fills the width,
					// unlike the dialog rows, which share one scale.
					intervalBar = new IntervalBar(this, totalMinutes, interval.maxBlockSize, interval.getScheme(selectedInterval));
					// Restores progress after the rebuild from chrono.getTime()/60 in integer
					// division, e.g. 150 gives 2; later updates arrive through OnSchemeMinute.
					int elapsedMinutes = (int) (chrono.getTime()/60);
					intervalBar.setProgress(elapsedMinutes);
					activeBarArea.addView(intervalBar);
				} else {
					activeBarArea.setVisibility(LinearLayout.GONE);
					intervalBar = null;
				}

				// The live track has no graph or map here; those tabs only explain that with a
				// toast.
				switch (mTabHost.getCurrentTab()) {
				case TAB_DETAILS:
					break;
				case TAB_GRAPH:
					graphsHeader.setText(prefs.getBoolean("miscImperialCheckBox", false)?R.string.speedimp:R.string.speed);
					Toast.makeText(MainActivity.this,getString(R.string.nocurrentgraphs), Toast.LENGTH_LONG).show();
					break;
				case TAB_MAP:
					Toast.makeText(MainActivity.this,getString(R.string.nocurrentmaps), Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case INTRACK_DB:
				detailsTabActive.setVisibility(LinearLayout.GONE);
				detailsTabPassive.setVisibility(LinearLayout.VISIBLE);
				trackingControls.setVisibility(LinearLayout.GONE);
				// Refreshes the details of the stored track on every redraw, whichever tab is
				// open.
				showMeta(dbMetaId);
				switch (mTabHost.getCurrentTab()) {
				case TAB_DETAILS:
					if (newsString!=null) {
						newsBar.setVisibility(LinearLayout.VISIBLE);
						newsBar.setSelected(true);
					}
					break;
				case TAB_GRAPH:
					graphsHeader.setText(prefs.getBoolean("miscImperialCheckBox", false)?R.string.speedimp:R.string.speed);
					// Drawing is requested only when the track has stored points; the draw task
					// then waits until TrackLoaderTask has prepared the data.
					if (dbSportsCoach.hasTrackPoints(dbMetaId)) {
						RequestDrawGraph(0);
					} else {
						Toast.makeText(MainActivity.this,getString(R.string.nogpsdata), Toast.LENGTH_LONG).show();
					}
					break;
				case TAB_MAP:
					if (dbSportsCoach.hasTrackPoints(dbMetaId)) {
						RequestDrawMap(0);
					} else {
						Toast.makeText(MainActivity.this,getString(R.string.nogpsdata), Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
			break;
		case APPMODE_AD:
			adPage.setVisibility(LinearLayout.VISIBLE);
			if (numAds>0) {
				// Removing pending runs first keeps a single rotation chain even when showUI runs
				// several times on the ad page; the first image loads at once.
				adHandler.removeCallbacks(adUpdateTimer);
				adHandler.postDelayed(adUpdateTimer, 0);
			} else {
				// With no ads loaded, a large app image is shown, and tapping it returns to the
				// list.
				adImage.setImageResource(R.drawable.appimg_big);
			}
			break;
		case APPMODE_FEEDBACK:
			feedbackPage.setVisibility(LinearLayout.VISIBLE);
			break;
		case APPMODE_HELP:
			helpPage.setVisibility(LinearLayout.VISIBLE);
			break;
		case APPMODE_SETTINGS:
			// Boxes are refreshed from the stored preferences, using the same defaults as the
			// places in this class that read those settings.
			countdownCheckBox.setChecked(getBoolean("countdownCheckBox", true));
			countdownSpeakingCheckBox.setChecked(getBoolean("countdownSpeakingCheckBox", true));
			trackMinuteCheckBox.setChecked(getBoolean("trackMinuteCheckBox", true));
			trackSpeedCheckBox.setChecked(getBoolean("trackSpeedCheckBox", true));
			trackDistanceCheckBox.setChecked(getBoolean("trackDistanceCheckBox", true));
			gpsLowPowerCheckBox.setChecked(getBoolean("gpsLowPowerCheckBox", false));
			gpsVibrateCheckBox.setChecked(getBoolean("gpsVibrateCheckBox", false));
			gpsTickCheckBox.setChecked(getBoolean("gpsTickCheckBox", true));
			gpsVerboseCheckBox.setChecked(getBoolean("gpsVerboseCheckBox", false));
			miscClockCheckBox.setChecked(getBoolean("miscClockCheckBox", true));
			miscVolumeCheckBox.setChecked(getBoolean("miscVolumeCheckBox", true));
			miscImperialCheckBox.setChecked(getBoolean("miscImperialCheckBox", false));
			miscSmartImportCheckBox.setChecked(getBoolean("miscSmartImportCheckBox", true));
			String[] stringArray = getResources().getStringArray(R.array.styles);
			ArrayAdapter<String> styleAdapterS = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, stringArray);
			styleAdapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// A new adapter is set on each visit; setSelection then fires the listener, whose
			// equality check keeps it from redrawing again.
			styleSpinner.setAdapter(styleAdapterS);
			styleSpinner.setSelection(getInt("style", STYLE_FILLED));
			settingsPage.setVisibility(LinearLayout.VISIBLE);
			break;
		}
		// The menu contents depend on appMode and inTrack, so they are refreshed after each
		// redraw.
		menuForceUpdate();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Show metadata of the given track
	private void showMeta(int id) {
		// Fills the details tab of a stored track from its metadata row. Distance and speeds are
		// stored in meters and m/s and converted here; they are shown only when the track has GPS
		// points, while the duration is always shown.
		TrackMeta trackMeta = dbSportsCoach.loadTrackMeta(id);
		metaHeader.setText(trackMeta.name);

		// A type outside typeIcons leaves the previous image in place.
		if (trackMeta.type>=0 && trackMeta.type<typeIcons.length) {
			Drawable drawable = getResources().getDrawable(getResources().getIdentifier(typeIcons[trackMeta.type], "drawable", this.getPackageName()));
			passiveTypeImage.setImageDrawable(drawable);
		}

		// Seconds are split into hours, minutes and seconds, e.g. 95 s gives 0, 1, 35 and shows
		// 1:35, while 3725 s shows 1:02:05.
		long sec = trackMeta.elapsedSeconds%60;
		long elapsed = trackMeta.elapsedSeconds;
		elapsed = elapsed/60;
		long min = elapsed%60;
		long hour = elapsed/60;

		if (dbSportsCoach.hasTrackPoints(trackMeta.id)) {
			if (prefs.getBoolean("miscImperialCheckBox", false)) {
				metaValueDistance.setText(String.format("%.2f mi", trackMeta.distance/1609.344f));
				metaValueAvgSpeed.setText(String.format("%.1f %s", trackMeta.avgSpeed*2.2369f,getString(R.string.mph)));
				metaValueMaxSpeed.setText(String.format("%.1f %s", trackMeta.maxSpeed*2.2369f,getString(R.string.mph)));
			} else {
				// Metric distance switches from meters to kilometers at 1000, e.g. 850 shows "850
				// m" and 2500 shows "2.50 km"; imperial always uses miles.
				if (trackMeta.distance<1000) {
					metaValueDistance.setText(String.format("%.0f m", trackMeta.distance));
				} else {
					metaValueDistance.setText(String.format("%.2f km", trackMeta.distance/1000.f));
				}
				metaValueAvgSpeed.setText(String.format("%.1f %s", trackMeta.avgSpeed*3.6f,getString(R.string.kmh)));
				metaValueMaxSpeed.setText(String.format("%.1f %s", trackMeta.maxSpeed*3.6f,getString(R.string.kmh)));
			}
			metaDistance.setVisibility(View.VISIBLE);
			metaAvgSpeed.setVisibility(View.VISIBLE);
			metaMaxSpeed.setVisibility(View.VISIBLE);
			metaValueDistance.setVisibility(View.VISIBLE);
			metaValueAvgSpeed.setVisibility(View.VISIBLE);
			metaValueMaxSpeed.setVisibility(View.VISIBLE);
		} else {
			metaDistance.setVisibility(View.GONE);
			metaAvgSpeed.setVisibility(View.GONE);
			metaMaxSpeed.setVisibility(View.GONE);
			metaValueDistance.setVisibility(View.GONE);
			metaValueAvgSpeed.setVisibility(View.GONE);
			metaValueMaxSpeed.setVisibility(View.GONE);
		}

		if (hour>0) {
			metaValueTime.setText(String.format("%d:%02d:%02d",hour,min,sec));
		} else {
			metaValueTime.setText(String.format("%d:%02d",min,sec));
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Handle the list of tracks

	TracksShowTask tsTask=null;
	/**
	 * Rows built by TracksShowTask in the background and read by its onPostExecute; the run
	 * counter keeps a second task from refilling it in the meantime.
	 */
	ArrayList<TrackRow> trackRows = new ArrayList<TrackRow>();
	int taskRuncount=-1;                                      // Pending runs of the tracks task, -1 when no task is running

	/**
	 * Folds list refreshes into at most one running TracksShowTask. A call while a task runs adds
	 * one more pass instead of a second task. Example: the first call sets 1. The task reads 1,
	 * leaves 0 and builds. A call during that build sets 1 again, so the task builds once more.
	 * The next read of 0 ends the loop, and onPostExecute sets -1, or starts the next task when a
	 * call came after the loop ended.
	 */
	private void showAllTracks() {
		logger.LogIt(LOGTAG, "ShowAllTracks");
		boolean creatNewTask = true;
		// Locks the activity, the same monitor TracksShowTask uses, so this check and update
		// cannot interleave with the task's read of the counter.
		synchronized(this) {
			if (taskRuncount>=0) {
				// A task is still running, let it run once more
				taskRuncount++;
				creatNewTask = false;
			} else {
				taskRuncount = 1;
			}
		}
		if (creatNewTask) {
			TracksShowTask tsTask = new TracksShowTask();
			tsTask.execute();
		}
	}

	/**
	 * Reads all track metadata in doInBackground, turns each row into display strings, and
	 * rebuilds the visible list in onPostExecute only if some pass changed the rows. Each loop
	 * pass consumes one pending run of taskRuncount.
	 */
	class TracksShowTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * Loop flag, refreshed from taskRuncount at the start of each pass.
		 */
		boolean running = true;
		/**
		 * Set by any pass that cleared and rebuilt trackRows; it stays true for the rest of the
		 * task so onPostExecute redraws.
		 */
		boolean changed = false;

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Integer... params) {

			// Get imperial / metric units
			boolean imperial = prefs.getBoolean("miscImperialCheckBox", false);

			// Setup the time format and speed format
			Calendar cal = Calendar.getInstance();
			// Today's year and day of year, taken once, decide how much of each start time is
			// shown.
			int year = cal.get(Calendar.YEAR);
			int yearDay = cal.get(Calendar.DAY_OF_YEAR);

			running = true;
			while (running) {
				long now = System.currentTimeMillis();

				// Check status of the task
				synchronized(MainActivity.this) {
					// Checked and decremented under the same lock as showAllTracks. Reading 0
					// ends the loop; onPostExecute still reads trackRows.
					running = taskRuncount>0;
					if (running) taskRuncount--;
				}
				if (!running) break;

				// Read all tracks information
				Cursor c = dbSportsCoach.queryCursorTracksMetaAll();
				// num is compared with checkLength in the fast check; with zero rows the loop
				// below never runs.
				int num = c.getCount();
				boolean first=true;
				boolean notReady = true;
				// An empty table never reaches the first-row check below, so the last track's
				// delete has to clear the rows here.
				if (num==0 && checkLength!=0) {
					trackRows.clear();
					changed = true;
				}
				// notReady turns false on a fast-check match and stops reading further rows.
				while (c.moveToNext() && notReady) {
					TrackRow tr = new TrackRow();
					tr.meta = dbSportsCoach.metaAllCursorToTrackMeta(c);

					// Check for changes in the tracks list
					if (first) {
						// Check for a fast exit by looking at the first track info
						first=false;
						// Example: 12 tracks with the first at 1800 s, both as last time, means
						// the list is unchanged, so reading stops and trackRows is kept; a new
						// track, a deletion or a longer first track clears the rows and rebuilds
						// them all.
						if (num==checkLength && tr.meta.elapsedSeconds==checkElapsedSeconds) {
							notReady = false;
						} else {
							trackRows.clear();
							changed = true;
						}
					}

					if (notReady) {
						// Show elapsed time
						long sec = tr.meta.elapsedSeconds%60;
						long elapsed = tr.meta.elapsedSeconds;
						elapsed = elapsed/60;
						long min = elapsed%60;
						long hour = elapsed/60;

						String infoText;
						if (hour>0) {
							infoText = String.format(Locale.US, "%d:%02d:%02d", hour, min, sec);
						} else {
							infoText = String.format(Locale.US, "%d:%02d", min, sec);
						}

						// A track without distance shows only its duration, e.g. "25:10"; with
						// distance it becomes e.g. "25:10 / 4.21 km".
						if (tr.meta.distance>0) {
							if (imperial) {
								infoText += String.format(" / %.2f mi", tr.meta.distance/1609.344f);
							} else if (tr.meta.distance<1000) {
								infoText += String.format(" / %.0f m", tr.meta.distance);
							} else {
								infoText += String.format(" / %.2f km", tr.meta.distance/1000.f);
							}
						}
						tr.infoText = infoText;

						String timeText="";
						if (tr.meta.startTime>0) {
							cal.setTimeInMillis(tr.meta.startTime);
							// A start time from another year shows day, month and year; from
							// another day this year, day, month and time; from today, only the
							// time.
							if (cal.get(Calendar.YEAR)!=year) {
								timeText = String.format("%d %s\n%d",
										cal.get(Calendar.DAY_OF_MONTH),
										(new DateFormatSymbols()).getShortMonths()[cal.get(Calendar.MONTH)],
										cal.get(Calendar.YEAR));
							} else if (cal.get(Calendar.DAY_OF_YEAR)!=yearDay) {
								timeText = String.format("%d %s\n%d:%02d",
										cal.get(Calendar.DAY_OF_MONTH),
										(new DateFormatSymbols()).getShortMonths()[cal.get(Calendar.MONTH)],
										cal.get(Calendar.HOUR_OF_DAY),
										cal.get(Calendar.MINUTE));
							} else {
								timeText = String.format("%d:%02d",
										cal.get(Calendar.HOUR_OF_DAY),
										cal.get(Calendar.MINUTE));
							}
						}

						tr.timeText = timeText;
						trackRows.add(tr);
					}
				}
				c.close();

				// Stores this pass's result for the next fast check; an empty list stores -1 for
				// the seconds.
				checkLength=trackRows.size();
				checkElapsedSeconds=(checkLength==0?-1:trackRows.get(0).meta.elapsedSeconds);
				logger.LogIt(LOGTAG, "... processing "+(System.currentTimeMillis()-now));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The views are touched only when rows changed or the list is still empty, so a redraw
			// with an unchanged list keeps the existing views.
			if (changed) {
				long now = System.currentTimeMillis();
				tracksList.removeAllViews();
				boolean first=true;
				for (TrackRow tr : trackRows) {
					if (first) {
						first=false;
					} else {
						View dividerView = new View(MainActivity.this);
						// A 2-pixel divider goes between rows, never before the first.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2);
						dividerView.setBackgroundColor(COLOR_LISTDIVIDER);
						tracksList.addView(dividerView, lp);						
					}
					addRow(tr);
				}
				tracksListValid=true;
				logger.LogIt(LOGTAG, "All tracks showed "+(System.currentTimeMillis()-now));
				// With fewer than 10 tracks, the guided tour entry is added at the end of the
				// list.
				if (trackRows.size()<10) {
					addTourGuide();
				}
			} else if (tracksList.getChildCount()==0) {
				// Do not check tracks list validity, it could just be not there yet
				addTourGuide();
			}
			// Sent once, with the UUID and the number of listed tracks.
			if (!contactedServer) {
				contactedServer=true;
				server.trace("Started","UUID = "+UUID+", #"+trackRows.size());
			}
			// Only now may another task refill trackRows.
			synchronized(MainActivity.this) {
				if (taskRuncount>0) new TracksShowTask().execute(); else taskRuncount=-1;
			}
		}
	
	}


	// ------------------------------------------------------------------------------------------------------------------------------------
	// Add a row to the list of tracks
	void addRow(TrackRow tr) {
		// Inflates one track row and appends it to tracksList. The row's view id is the track's
		// metadata id, which rowListener reads back to open it.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.trackrow, null);

		row.setId(tr.meta.id);
		row.setOnClickListener(rowListener);

		ImageView ivType = (ImageView) row.findViewById(R.id.typeImage);
		TextView tvName = (TextView) row.findViewById(R.id.name);
		TextView tvInfo = (TextView) row.findViewById(R.id.info);
		TextView tvStartTime = (TextView) row.findViewById(R.id.starttime);

		if (tr.meta.type>=0 && tr.meta.type<typeIcons.length) {
			// Import the icons when in the resource folder
			Drawable drawable = getResources().getDrawable(getResources().getIdentifier(typeIcons[tr.meta.type], "drawable", this.getPackageName()));
			ivType.setImageDrawable(drawable);
		}
		tvName.setText(tr.meta.name);
		// The track being recorded is marked in red with a recording note instead of its stats.
		if (tr.meta.id==activeMetaId) {
			tvName.setTextColor(Color.RED);
			tvInfo.setTextColor(Color.RED);
			tvInfo.setText(getString(R.string.recording));
		} else {
			tvInfo.setText(tr.infoText);
		}
		tvStartTime.setText(tr.timeText);
		tracksList.addView(row);
	}

	OnClickListener rowListener = 
			new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Taps are ignored until a list build has completed after the last delete.
			if (tracksListValid) {
				int id = v.getId();
				logger.LogIt(LOGTAG,"Pressing row " + id);

				if (vibrator!=null) vibrator.vibrate(100);
				// Tapping the live recording returns to its page with its current state; any other
				// row opens stored mode and starts loading its points for the graph and map.
				if (id==activeMetaId) {
					// Return to activeMetaId
					inTrack= INTRACK_CURRENT;
				} else {
					// Not the activeMetaId
					dbMetaId= id;
					(new TrackLoaderTask()).execute(dbMetaId);
					inTrack= INTRACK_DB;
				}

				// Show the tab with In-Track funtions
				appMode = APPMODE_INTRACK;
				showUI();
			}
		}

	};

	/**
	 * Display strings for one list row, computed in the background so onPostExecute only has to
	 * build views.
	 */
	private class TrackRow {
		String timeText;
		String infoText;
		TrackMeta meta;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	private void addTourGuide() {
		// Appends a tappable guide image and caption below the tracks; tapping opens the guide
		// page.
		ImageView tourIcon = new ImageView(this);
		tourIcon.setImageResource(R.drawable.guide_big);
		tourIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appMode = APPMODE_GUIDE;
				showUI();
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 0);
		TextView tourText = new TextView(this);
		tourText.setText(R.string.guidedtour);
		tourText.setGravity(Gravity.CENTER_HORIZONTAL);
		tourText.setTextSize(20);	
		tracksList.addView(tourIcon,lp);
		tracksList.addView(tourText);
		
	}

	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// Graphics

	private ArrayList<NewTrack.MapData> graphMapData;
	/**
	 * These graph and map fields are written by TrackLoaderTask in the background and read by the
	 * draw tasks once graphicsDataLoaded is true.
	 */
	private int graphNumPoints;
	float graphMaxSpeed=0;
	float graphTotDistance=0;
	/**
	 * False while TrackLoaderTask computes the data; both draw tasks poll it before drawing.
	 */
	boolean graphicsDataLoaded=false;
	/**
	 * Created afresh on each load, even for a track without points.
	 */
	PolylineOptions mapPolyline=null;
	LatLng mapStart=null, mapStop=null;

	// ------------------------------------------------------------------------------------------------------------------------------------

	private final LinkedList<Long> graphDrawList = new LinkedList<Long>();
	/**
	 * Set when a DrawGraphTask starts and cleared at the end of its background work, so requests
	 * in between only queue and are served by the running task.
	 */
	private boolean GraphDrawTaskBusy=false;
	private void RequestDrawGraph(long ts) {
		// Queues the request; the task only counts queued values and never reads them.
		synchronized(graphDrawList) {
			graphDrawList.addFirst(ts);
			graphDrawList.notifyAll();
		}
		if (!GraphDrawTaskBusy) {
			GraphDrawTaskBusy=true;
			DrawGraphTask dgt = new DrawGraphTask();
			dgt.execute(0,1);
		}
	}


	// ------------------------------------------------------------------------------------------------------------------------------------
	// GraphDraw Task
	class DrawGraphTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {

			// Waits in 100 ms steps until the data is loaded, then drops all queued requests at
			// once, so a burst of requests gives a single redraw in onPostExecute.
			while (graphDrawList.size()>0) {
				if (!graphicsDataLoaded) {
					// Loading data, wait for the event going off
					SystemClock.sleep(100);
				} else {
					// Peform all graphics requests
					synchronized(graphDrawList) {
						while (graphDrawList.size()>0) {
							graphDrawList.removeLast();
						}
					}
				}
			}
			// Cleared before onPostExecute runs, so a request arriving now starts a new task that
			// draws again.
			GraphDrawTaskBusy=false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The view is rebuilt from the shared fields each time, so it shows the most recently
			// loaded track.
			GraphView graphView = new GraphView(MainActivity.this, graphNumPoints, graphMapData, graphMaxSpeed, graphTotDistance);
			graphArea.removeAllViews();
			graphArea.addView(graphView);
		}

		// ------------------------------------------------------------------------------------------------------------------------------------

		class GraphView extends View {
			/**
			 * Values copied at construction; speeds are in m/s and distances in meters.
			 */
			private int numpoints;
			ArrayList<NewTrack.MapData> graphMapData;
			private float maxSpeed;
			private float totDistance;
			/**
			 * Screen density scales the label text size.
			 */
			private float density;
			private Paint paint;

			public GraphView(Context context, int numpoints, ArrayList<NewTrack.MapData> graphMapData, float maxSpeed, float totDistance) {
				super(context);
				this.numpoints    = numpoints;
				this.graphMapData = graphMapData;
				this.maxSpeed     = maxSpeed;
				this.totDistance  = totDistance;
				this.density = getResources().getDisplayMetrics().density;
				logger.LogIt(LOGTAG, "Screen density = "+density);
				paint = new Paint();
			}

			@SuppressLint("DefaultLocale")
			protected void onDraw(Canvas canvas) {
				// Example: density 2 gives 22-pixel text and a 24-pixel line height.
				int TEXTSIZE = (int) (11*density);
				int FONTHEIGHT = TEXTSIZE+2;
				int WINDOW_H = this.getHeight()-1;
				int WINDOW_W = this.getWidth()-1;
				logger.LogIt(LOGTAG, "Window W/H = "+WINDOW_W+"/"+WINDOW_H);
				int BASELINE_Y  = WINDOW_H;

				paint.setStrokeWidth(2);
				paint.setColor(Color.GREEN);
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize(TEXTSIZE);

				// The label baseline sits 25 pixels above the bottom edge, and the plot runs from
				// y 10 down to 15 pixels above that baseline.
				BASELINE_Y-= 25;
				int POINTS_MIN=10;
				int POINTS_MAX=BASELINE_Y-15;
				int POINTS_HEIGHT = POINTS_MAX-POINTS_MIN;
				int LABELS_Y = BASELINE_Y+FONTHEIGHT/2;
				int i,x,y;

				// Convert to km/h or mph locally, the stored value stays in m/s for later redraws
				float maxSpeed;
				// Converts to the unit chosen when the track was loaded; the bottom distance label
				// reads the preference at draw time instead.
				if (mapImperial) maxSpeed = this.maxSpeed*2.2369f;
				else maxSpeed = this.maxSpeed*3.6f;
				float grid;
				// Picks a round grid step so that four steps cover the top speed, e.g. 10.8 km/h
				// (3 m/s) falls under 12 and gets step 3, giving lines at 0, 3, 6, 9 and 12.
				if (maxSpeed<4f) grid = 1;
				else if (maxSpeed<8f) grid = 2;
				else if (maxSpeed<12f) grid = 3;
				else if (maxSpeed<16f) grid = 4;
				else if (maxSpeed<20f) grid = 5;
				else if (maxSpeed<40f) grid = 10;
				else if (maxSpeed<60f) grid = 15;
				else if (maxSpeed<80f) grid = 20;
				else if (maxSpeed<100f) grid = 25;
				else if (maxSpeed<120f) grid = 30;
				else if (maxSpeed<160f) grid = 40;
				else if (maxSpeed<200f) grid = 50;
				else grid = maxSpeed/4.f;

				// Pixels per displayed unit; pointScale folds in the unit factor so raw m/s speeds
				// plot directly. Example: a 240-pixel plot with step 3 gives scale 20 and
				// pointScale 72, so 2 m/s sits 144 pixels above the baseline.
				float scale = POINTS_HEIGHT/(4.f*grid);
				float pointScale = scale;
				if (mapImperial) pointScale = pointScale*2.2369f;
				else pointScale = pointScale*3.6f;

				// Left axis leaves room for the widest speed label
				String label = String.format("%d",(int)(4*grid));
				// The axis sits just right of the label for the top grid value, the widest label
				// shown.
				int labelWidth = (int)paint.measureText(label);
				int leftAxis = labelWidth+4;
				int POINTS_WIDTH=WINDOW_W-leftAxis;

				paint.setColor(GRAPH_BACKGROUND);
				canvas.drawRect(new RectF(leftAxis,POINTS_MIN,WINDOW_W,POINTS_MAX), paint);
				paint.setColor(Color.GRAY);
				canvas.drawLine(leftAxis,POINTS_MIN,leftAxis,POINTS_MAX, paint);
				canvas.drawLine(WINDOW_W,POINTS_MIN,WINDOW_W,POINTS_MAX, paint);

				// The path starts at the bottom left, goes through every point, carries the last
				// speed to the right edge and closes along the baseline, so it can be filled.
				Path polyLine = new Path();
				y=POINTS_MAX;
				polyLine.moveTo(leftAxis,y);

				for (NewTrack.MapData m : graphMapData) {
					// x is the point's share of the total distance; totDistance is the last
					// point's distance, so the last point lands at the right edge.
					x=leftAxis+(int)(POINTS_WIDTH*m.distance/totDistance);
					y=POINTS_MAX - (int)(m.speed*pointScale);
					polyLine.lineTo(x,y);
				}
				x=leftAxis+POINTS_WIDTH;
				polyLine.lineTo(x,y);
				polyLine.lineTo(x,POINTS_MAX);
				polyLine.lineTo(leftAxis,POINTS_MAX);
				// STYLE_FILLED falls through to STYLE_LINE to outline the fill, and
				// STYLE_CONNECTEDDOTS falls through to STYLE_DOTS to add dots over the line.
				switch (chartStyle) {
				case STYLE_FILLED:
					paint.setColor(GRAPH_FILL);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawPath(polyLine, paint);
				case STYLE_LINE:
					paint.setColor(GRAPH_LINE);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawPath(polyLine, paint);
					break;
				case STYLE_CONNECTEDDOTS:
					paint.setColor(GRAPH_LINE);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawPath(polyLine, paint);
				case STYLE_DOTS:
					paint.setColor(GRAPH_DOT);
					for (NewTrack.MapData m : graphMapData) {
						x=leftAxis+(int)(POINTS_WIDTH*m.distance/totDistance);
						y=POINTS_MAX - (int)(m.speed*pointScale);
						canvas.drawCircle(x,y,4, paint);
					}
					break;
				}

				paint.setStrokeWidth(0);

				// Five horizontal grid lines with labels from 0 to four grid steps, right-aligned
				// against the axis.
				for (i=0; i<5; i++) {
					y=POINTS_MAX-(int)(i*grid*scale);
					paint.setColor(Color.GRAY);
					canvas.drawLine(leftAxis,y,WINDOW_W,y, paint);
					label = String.format("%d",(int)(i*grid));
					paint.setColor(Color.WHITE);
					canvas.drawText(label,leftAxis-2,y+FONTHEIGHT/2, paint);
				}

				// Show total distance at the bottom
				if (prefs.getBoolean("miscImperialCheckBox", false)) {
					if (totDistance<1609.344f) label = String.format("%d m",(int)(totDistance));
					else label = String.format("%.2f mi",(totDistance/1609.344f));
				} else {
					if (totDistance<1000.f) label = String.format("%d m",(int)(totDistance));
					else label = String.format("%.2f km",(totDistance/1000.f));
				}
				paint.setColor(Color.WHITE);			
				canvas.drawText(label,WINDOW_W,LABELS_Y, paint);

			}
		}
	}


	// ------------------------------------------------------------------------------------------------------------------------------------

	private SwipeDetector.SwipeInterface swipeListener = new SwipeDetector.SwipeInterface() {
		@Override
		public void up(boolean fast) {}
		@Override
		public void down(boolean fast) {}
		@Override
		public void right(boolean fast) {}
		@Override
		public void left(boolean fast) {}
		@Override
		public void click(int x, int y) {
			// Each click cycles the style and wraps from the last to the first, e.g. 3 becomes 0;
			// the choice is stored and the graph redrawn.
			chartStyle++;
			if (chartStyle>STYLE_MAX) {
				chartStyle=STYLE_MIN;
			}
			putInt("BarChartStyle", chartStyle);
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, -1f);
			RequestDrawGraph(0);
		}
	};

	// ------------------------------------------------------------------------------------------------------------------------------------


	private final LinkedList<Long> mapDrawList = new LinkedList<Long>();
	private boolean MapDrawTaskBusy=false;
	/**
	 * Queues the same way as RequestDrawGraph, with its own list and busy flag.
	 */
	private void RequestDrawMap(long ts) {
		synchronized(mapDrawList) {
			mapDrawList.addFirst(ts);
			mapDrawList.notifyAll();
		}
		if (!MapDrawTaskBusy) {
			MapDrawTaskBusy=true;
			DrawMapTask dmt = new DrawMapTask();
			dmt.execute(0,1);
		}
	}


	// ------------------------------------------------------------------------------------------------------------------------------------
	// MapDraw Task
	class DrawMapTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {

			// Uses the same wait-then-drain loop as DrawGraphTask, so many requests give one map
			// redraw.
			while (mapDrawList.size()>0) {
				if (!graphicsDataLoaded) {
					// Loading data, wait for the event going off
					SystemClock.sleep(100);
				} else {
					// Peform all graphics requests
					synchronized(mapDrawList) {
						while (mapDrawList.size()>0) {
							mapDrawList.removeLast();
						}
					}
				}
			}
			MapDrawTaskBusy=false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Without a map instance, the nomap text is shown in its place.
			if (googleMap!=null && mapPolyline!=null) {
				if (googleMap!=null && mapPolyline!=null) {
					mapHeader.setVisibility(View.GONE);
					logger.LogIt(LOGTAG, "Google map exists");
					googleMap.clear();
					// Clears earlier markers and lines, then adds a green start marker, the route
					// and a red end marker.
					MarkerOptions mo = new MarkerOptions().position(mapStart).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					googleMap.addMarker(mo);
					googleMap.addPolyline(mapPolyline);
					// Moves the camera so the track's bounding box fits with 80 pixels of padding.
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(mapSouthWest,mapNorthEast),80));
					mo = new MarkerOptions().position(mapStop).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					googleMap.addMarker(mo);
				} else {
					mapHeader.setVisibility(View.VISIBLE);
					mapHeader.setText(R.string.nogpsdata);
				}
			} else {
				mapHeader.setVisibility(View.VISIBLE);
				mapHeader.setText(R.string.nomap);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Load data required for graphics from the database and prepare for drawing
	LatLng mapNorthEast, mapSouthWest;
	/**
	 * Units setting captured by TrackLoaderTask; GraphView uses it for its speed axis.
	 */
	boolean mapImperial;

	/**
	 * Loads one stored track's points in the background and derives the shared graph and map data.
	 * Row taps, the save dialog and a restore after rotation start it, and the draw tasks wait for
	 * its graphicsDataLoaded flag.
	 */
	class TrackLoaderTask extends AsyncTask<Integer, Void, Void> {
		int metaid;
		NewTrack track=null;

		@Override
		protected Void doInBackground(Integer... params) {
			metaid=params[0];
			track = new NewTrack(MainActivity.this, null);
			// Points are loaded and passed through fixPoints before the map data is taken from
			// them.
			track.loadPointsFromDb(metaid, false);
			track.fixPoints(false);
			prepareGraphicsDrawing(track);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			logger.LogIt(LOGTAG, "Track data loaded");
		}

		private void prepareGraphicsDrawing(NewTrack track) {
			// Runs on the background thread and writes fields that the draw tasks read.
			mapImperial= prefs.getBoolean("miscImperialCheckBox", false);
			graphMapData=track.getMapData();
			graphNumPoints=graphMapData.size();
			graphMaxSpeed =0f;
			graphTotDistance=0f;
			// Held false while the fields are rewritten, so a draw task waits instead of using
			// half-updated data.
			graphicsDataLoaded=false;
			mapPolyline =new PolylineOptions().width(5).color(Color.RED);
			if (graphNumPoints>0) {
				// Start values beyond the coordinate ranges, so the first point replaces all four.
				double latMin=180, lonMin=180, latMax=-180, lonMax=-180;
				NewTrack.MapData m = graphMapData.get(0);
				mapStart = new LatLng(m.latitude, m.longitude);
				graphMaxSpeed=0f;
				for (int i=0; i<graphNumPoints; i++) {
					m=graphMapData.get(i);
					if (m.latitude<latMin) latMin=m.latitude;
					if (m.latitude>latMax) latMax=m.latitude;
					if (m.longitude<lonMin) lonMin=m.longitude;
					if (m.longitude>lonMax) lonMax=m.longitude;
					if (m.speed>graphMaxSpeed) graphMaxSpeed=m.speed;
					mapPolyline.add(new LatLng(m.latitude, m.longitude));
				}
				// After the loop m is the last point, which gives the end marker and the total
				// distance.
				mapStop = new LatLng(m.latitude, m.longitude);
				graphTotDistance=m.distance;
				mapNorthEast= new LatLng(latMax, lonMax);
				mapSouthWest= new LatLng(latMin, lonMin);
			}
			// Set even for a track without points, so waiting draw tasks stop waiting and draw.
			graphicsDataLoaded=true;
			logger.LogIt(LOGTAG,"graphNumPoints = "+graphNumPoints+", maxSpeed = "+graphMaxSpeed);

		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	private void ButtonPressed(String button){
		// The GPS, play/pause, stop and music buttons pass through here, which also cancels a
		// pending quit from the first Back press.
		logger.LogIt(LOGTAG, "Button "+button+" pressed");
		UserWantsToQuit=false;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public void putInt(String name, int value) {
		// commit writes synchronously, so the value is stored when this returns.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(name, value);
		ed.commit();
	}

	public int getInt(String name, int defaultvalue) {
		return prefs.getInt(name, defaultvalue);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public void putBoolean(String name, boolean value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(name, value);
		ed.commit();
	}

	public boolean getBoolean(String name, boolean defaultvalue) {
		return prefs.getBoolean(name, defaultvalue);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	private void importDatabase(boolean purgeFirst) {
		// With purgeFirst, the current tracks are deleted before the attachment is read; otherwise
		// the import goes into the existing database. DbImporter reports back through
		// dbImporterListener.
		if (purgeFirst) {
			logger.LogIt(LOGTAG, "Purge previous database");
			dbSportsCoach.purgeDatabase();
		}
		logger.LogIt(LOGTAG, "Import Database from attachment");
		DbImporter databaseUrlLoader  = new DbImporter(this, dbImporterListener);
		databaseUrlLoader.Load(attachmentUri);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Interval dialog handling

	private void fillIntervalDialog() {
		// Rebuilds one row per scheme, row 0 being the no-interval row, and ticks the stored
		// choice; the stored index has to be below the scheme count.
		schemeList.removeAllViews();
		checkBoxes = new ImageView[interval.getNumberOfSchemes()];
		for (int i=0; i<interval.getNumberOfSchemes(); i++) {
			addSchemeRow(i);
		}
		selectedInterval=getInt("selectedInterval", 0);			
		checkBoxes[selectedInterval].setImageResource(android.R.drawable.checkbox_on_background);
	}

	void addSchemeRow(int id) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.schemerow, null);

		// The row id is the scheme index, used by the click handler and as the checkBoxes index.
		row.setId(id);
		row.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				int id = v.getId();
				logger.LogIt(LOGTAG,"Pressing row " + id);
				if (vibrator!=null) vibrator.vibrate(100);

				// Moves the tick from the previous choice to the tapped row; nothing is stored
				// until the save button is pressed.
				checkBoxes[selectedInterval].setImageResource(android.R.drawable.checkbox_off_background);
				selectedInterval = id;
				checkBoxes[selectedInterval].setImageResource(android.R.drawable.checkbox_on_background);
			}

		});

		checkBoxes[id] = (ImageView) row.findViewById(R.id.checkImage);
		LinearLayout barArea = (LinearLayout) row.findViewById(R.id.barArea);
		TextView tvTime = (TextView) row.findViewById(R.id.time);

		// Row 0 shows the no-interval text instead of a bar and a time.
		if (id==0) {
			TextView textView = new TextView(this);
			textView.setText(R.string.nointerval);
			barArea.addView(textView);
			tvTime.setVisibility(View.GONE);
		} else {
			int[] scheme = interval.getScheme(id);
			// All dialog bars are built with the same interval.maxTotalTime, so their lengths are
			// on one scale.
			IntervalBar intervalBar = new IntervalBar(this, interval.maxTotalTime, interval.maxBlockSize, scheme);
			barArea.addView(intervalBar);
			String s = String.valueOf(interval.getSchemeTime(id));
			tvTime.setText(s+" "+getString(R.string.minutesshort));
		}		
		schemeList.addView(row);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Listener for ServicePart events

	ServicePart.ServicePartListener mServicePartListener = new ServicePart.ServicePartListener() {
		@Override
		public void OnError(int error) {
			// Service errors are shown only by their number.
			Toast.makeText(getApplicationContext(), "Error "+error, Toast.LENGTH_LONG).show();
		}
		@Override
		public void OnMusicState(int musicState) {
			// Anything other than started or paused means no music.
			switch (musicState) {
			// Started shows the title in white and paused dims it; any other state means no music
			// and clears the title.
			case Music.MUSIC_STARTED :
				mMusicButton.setImageResource(R.drawable.music_on);
				mSongTitle.setTextColor(Color.WHITE);
				break;
			case Music.MUSIC_PAUSED :
				mMusicButton.setImageResource(R.drawable.music_off);
				mSongTitle.setTextColor(COLOR_INACTIVE);
				break;
			default :
				mMusicButton.setImageResource(R.drawable.music_none);
				mSongTitle.setText(null);
				break;
			}
		}

		@Override
		public void OnMusicTitle(String title) {
			mSongTitle.setText(title);

			// Outside the live track page, and on a stored track's page, the title is also shown
			// as a toast.
			if (appMode!=APPMODE_INTRACK || inTrack == INTRACK_DB)
				Toast.makeText(MainActivity.this, title, Toast.LENGTH_LONG).show();

			CharSequence contentTitle = getString(R.string.app_name) + " - " + getString(R.string.songtitle);
			CharSequence contentText = title;

			// The same notification object is updated and posted again under one id, so each new
			// song replaces the previous entry.
			notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);

			// Pass the notification to the NotificationManager:
			mNotificationManager.notify(
					MainActivity.NOTIFICATION_ID_SONG, // NotificationID allows you update the notification later on.
					notification);
		}

		@Override
		public void OnLocWaitingForFix() {
			logger.LogIt(LOGTAG, "OnLocWaitingForFix");
			// The GPS button blinks until a fix or a disable event arrives.
			gpsBlinker.start();
		}

		@Override
		public void OnLocAvailable() {
			logger.LogIt(LOGTAG, "OnLocAvailable");
			gpsBlinker.stop();
			mGpsButton.setTextColor(COLOR_GPSENABLED);
		}
		@Override
		public void OnLocDisabled() {
			logger.LogIt(LOGTAG, "OnLocDisabled");
			gpsBlinker.stop();
			mGpsButton.setTextColor(COLOR_GPSDISABLED);
		}

		@Override
		public void OnSchemeMinute(int elapsedMinutes) {
			// The bar exists only while a live track page with an interval scheme is shown;
			// otherwise minute updates are dropped.
			if (intervalBar!=null) {
				intervalBar.setProgress(elapsedMinutes);
			}
		}
	}; 


	// ------------------------------------------------------------------------------------------------------------------------------------
	// Connection with ServicePart

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Hooks up the listener and forwards track and debug messages to messageHandler before
			// any state is entered.
			mServicePart = ((ServicePart.LocalBinder)service).getService();
			mServicePart.SetListener(mServicePartListener);
			mServicePart.SetMessageHandler(messageHandler,MESSAGE_ID_TRACK,MESSAGE_ID_DEBUG); // Parts to be forwarded
			// The first connection enters STATE_INIT; on later reconnects, e.g. after onStop and
			// onStart, the current state is kept and only redrawn.
			if (trackingState==STATE_NONE) enterState(STATE_INIT); else showUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Set to null only on an unexpected disconnect; unbinding in onStop does not call
			// this.
			mServicePart = null;
		}
	};

	// ------------------------------------------------------------------------------------------------------------------------------------

	boolean musicMutedByCall=false;

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing pauses playing music and remembers that; when the line is idle again, music
			// is toggled back only if the call paused it. Off-hook changes nothing, so music stays
			// paused during the call.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (mServicePart.MusicIsPlaying()) {
					mServicePart.MusicToggle();
					musicMutedByCall=true;
				}
			}
			else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (musicMutedByCall) {
					mServicePart.MusicToggle();
					musicMutedByCall=false;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	// ------------------------------------------------------------------------------------------------------------------------------------

	Server.ServerListener serverListener = new Server.ServerListener() {
		@Override
		public void onready(int request,int intval,String strval) {
			logger.LogIt(LOGTAG, "Server ready with request "+request);
		}

		@Override
		public void onerror(int error, int request) {
			logger.LogIt(LOGTAG, "Server error "+error+" on request "+request);
		}

		@Override
		public void onwarning(int warning, int request) {
			logger.LogIt(LOGTAG, "Server warning "+warning+" on request "+request);
		}

		@Override
		public void onnews() {
			// News messages are loaded now
			fillNews();
			// News has arrived from the server; the bar text is rebuilt and the UI redrawn so it
			// shows.
			showUI();
		}

	};

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Database import progress

	DbImporter.DbImporterListener dbImporterListener = new DbImporter.DbImporterListener() {
		@Override
		public void OnReady() {
			progressDialog.cancel();
		}
		@Override
		public void OnProgress(int cnt,int total) {
			// A count reaching the total ends the progress display and redraws the current page.
			if (cnt<total) {
				progressDialog.showProgress(cnt, total);
			} else {
				progressDialog.cancel();
				showUI();
			}
		}
		@Override
		public void OnError(final int error) {
			// DbImporter reports errors from its worker thread, and a toast needs the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this,getString(R.string.dberror)+" "+error, Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	Ads.AdLoaderListener adLoaderListener = new Ads.AdLoaderListener() {
		// Keeps the count that the ad timer wraps around and that decides whether a tap opens an
		// ad.
		@Override
		public void OnReady(int num) {
			// The number of ads available
			numAds = num;
		}
		@Override
		public void OnImage(Bitmap bm) {
			adImage.setImageBitmap(bm);
		}
		// Stops the rotation timer from loading further images.
		@Override
		public void OnError(int error) {
			// Something went wrong loading the ads
			adsOk = false;
		}
	};

	// ------------------------------------------------------------------------------------------------------------------------------------

	private boolean showAd() {
		// Counts down "addcnt" on each call and shows the ad page when it reaches zero, returning
		// whether it did. Example with the default 5: five calls store 4, 3, 2, 1, 0 and show
		// nothing; the sixth shows the ad and stores a new count.
		boolean doit = true; // Assume the ad is shown
		int cnt = getInt("addcnt", 5);
		logger.LogIt(LOGTAG, "Ad countdown = "+cnt);
		if (cnt<=0) {
			appMode = APPMODE_AD;
			adsOk = true;
			showUI();

			// E.g. a stored 2 means two more calls without an ad and an ad on the third.
			cnt = 2+ (new Random(System.currentTimeMillis())).nextInt(3); // Next ad after 2 to 4 more requests
			putInt("addcnt", cnt);
		} else {
			cnt--;
			putInt("addcnt", cnt);
			doit = false; // No ad this time
		}
		return doit;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	private void fillNews() {
		// Builds "SEP first SEP second SEP" from the server's messages; with no messages,
		// newsString and the bar keep their old value.
		if (server.newsMessages.size()>0) {
			newsString=NEWSSEPARATOR;
			synchronized (server.newsMessages) { // Filled by the server's background task
				for (Server.NewsData s : server.newsMessages) {
					newsString+=(s.text+NEWSSEPARATOR);
				}
			}
			newsBar.setText(newsString);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Menu

	MenuItem miInterval=null, miUpdate, miDelete, miSettings;

	/**
	 * Shows or hides menu items for the current page and sets the action bar icon. The items are
	 * known only after onCreateOptionsMenu, so the first part is skipped until then.
	 */
	public void menuUpdate() {
		if (miInterval!=null) {
			boolean lookingAtDbTrack = appMode==APPMODE_INTRACK && inTrack==INTRACK_DB;
			boolean intervalOn = prefs.getInt("selectedInterval", 0)>0;
			// The interval item is hidden on a stored track and on the ad page; update and delete
			// appear only on a stored track.
			miInterval.setVisible(!lookingAtDbTrack && appMode!=APPMODE_AD);
			miInterval.setChecked(intervalOn);
			miInterval.setIcon(intervalOn?R.drawable.interval_on:R.drawable.interval);
			miUpdate.setVisible(lookingAtDbTrack);
			miDelete.setVisible(lookingAtDbTrack);
			miSettings.setVisible(appMode!=APPMODE_SETTINGS);
		}
		if (Build.VERSION.SDK_INT>=14) {
			try {
				Method getActionBar = getClass().getMethod("getActionBar");
				Object actionBar = getActionBar.invoke(this);
				if (actionBar!=null) {
					Class<?> actionBarClass = actionBar.getClass();
					final Method m2 = actionBarClass.getMethod("setIcon", int.class);
					// INTRO and LIST show the app icon; every other mode shows a left arrow, where
					// the home button leads toward the list.
					m2.invoke(actionBar, appMode<=APPMODE_LIST ? R.drawable.appimg : R.drawable.left);
				}
			} catch (final NoSuchMethodException e) {
				e.printStackTrace();
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown and after invalidateOptionsMenu, keeping item visibility
		// current.
		menuUpdate();
		return true;
	}

	@SuppressLint("NewApi")
	public void menuForceUpdate() {
		if (Build.VERSION.SDK_INT>=11) {
			// From API 11 the action bar menu is rebuilt through onPrepareOptionsMenu; older
			// versions update the items directly.
			invalidateOptionsMenu();
		} else {
			menuUpdate();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Item references kept for menuUpdate, which skips them until they are set here.
		miInterval=menu.findItem(R.id.menuinterval);
		miUpdate=menu.findItem(R.id.menuupdate);
		miDelete=menu.findItem(R.id.menudelete);
		miSettings=menu.findItem(R.id.menusettings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
		// Home on the list opens help, on the ad page returns to the list, and elsewhere goes to
		// the list, sometimes by way of an ad.
		case android.R.id.home:
			switch (appMode) {
			case APPMODE_LIST: appMode = APPMODE_HELP; break;
			case APPMODE_AD:
				appMode = APPMODE_LIST;
				break;
			default:
				appMode = showAd()?APPMODE_AD:APPMODE_LIST;
				break;
			}
			showUI();
			result=true;
			break;
		case R.id.menuinterval:
			logger.LogIt(LOGTAG, "Interval Menu");
			fillIntervalDialog();
			intervalDialog.show();
			result=true;
			break;
		case R.id.menuupdate:
			logger.LogIt(LOGTAG, "Update track");
			// Opens the save dialog for the stored track; its save button takes the INTRACK_DB
			// path.
			TrackMeta trackMeta = dbSportsCoach.loadTrackMeta(dbMetaId);
			saveEtName.setText(trackMeta.name);
			saveEtName.setSelectAllOnFocus(true);
			saveTypeSpinner.setSelection(trackMeta.type);
			saveDialog.show();
			result=true;
			break;
		case R.id.menusettings:
			appMode = APPMODE_SETTINGS;
			showUI();
			result=true;
			break;
		case R.id.menudelete:
			logger.LogIt(LOGTAG, "Delete track");

			// Ask for confirmation before deleting
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setTitle(getString(R.string.deletetrack)+"..."
					).setMessage(getString(R.string.areyousure)
					).setIcon(R.drawable.appimg).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							logger.LogIt(LOGTAG, "Really delete track "+dbMetaId);
							// Points are deleted before the metadata row; the list is marked
							// invalid until it is rebuilt, so its rows cannot be tapped in the
							// meantime.
							dbSportsCoach.deleteTrackPoints(dbMetaId);
							dbSportsCoach.deleteTrackMeta(dbMetaId);
							dbMetaId=0;
							tracksListValid=false;
							appMode=APPMODE_LIST;
							showUI();
						}
					});
			alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			result=true;
			break;
		case R.id.menuexport:
			logger.LogIt(LOGTAG, "Export database");
			new DbExporter(this);
			result=true;
			break;
		case R.id.menufeedback:
			appMode = APPMODE_FEEDBACK;
			showUI();
			result=true;
			break;
		case R.id.menuguide:
			appMode = APPMODE_GUIDE;
			showUI();
			result=true;
			break;
		case R.id.menuhelp:
			appMode = APPMODE_HELP;
			showUI();
			result=true;
			break;
		default:
			logger.LogIt(LOGTAG, "Unknown menu item?s");
			result=super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	// ------------------------------------------------------------------------------------------------------------------------------------
	// Keys

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the pages toward the list and needs two presses to leave from the list;
		// volume keys are also passed to the service.
		boolean handledSufficiently = false; // Do not handle sufficiently
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (appMode) {
			case APPMODE_LIST:
				// The first Back arms the quit and shows a hint; a second Back with no button
				// press in between falls through to the default action.
				if (!UserWantsToQuit) {
					UserWantsToQuit=true;
					Toast.makeText(MainActivity.this,getString(R.string.pressagain), Toast.LENGTH_LONG).show();
					handledSufficiently=true;
				}
				break;
			case APPMODE_INTRACK:
				// Leaving a track may show an ad first
				appMode = showAd()?APPMODE_AD:APPMODE_LIST;
				// Leaving a track page may show the ad page first.
				showUI();
				handledSufficiently=true;
				break;
			default:
				appMode = APPMODE_LIST;
				showUI();
				handledSufficiently=true;
				break;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			logger.LogIt(LOGTAG, "Volume up");
			// Volume keys go to the service and still reach the default handling, since
			// handledSufficiently stays false.
			mServicePart.VolumeControl(true);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			logger.LogIt(LOGTAG, "Volume down");
			mServicePart.VolumeControl(false);
			break;
		default: break;
		}
		// A key handled here returns false without calling super, so the default Back action does
		// not run.
		return handledSufficiently?false:super.onKeyDown(keyCode, event);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onStart() {
		// Runs database maintenance when needed, offers to import an attached database, starts
		// loading ads and binds to the service; the binding's connection then enters the first
		// tracking state.
		super.onStart();
		logger.LogIt(LOGTAG, "On Start");

		// Maintain the database when V2 tracks are still present
		if (dbSportsCoach.hasV2Tracks()) {
			logger.LogIt(LOGTAG, "Still have V2 tracks");
			// DbMaintainer handles tracks still stored in the older V2 format.
			new DbMaintainer(this);
		}

		Intent intent = getIntent();
		
		attachmentUri = intent.getData();
		if (attachmentUri!=null) {
			// Check in preferences if this attachment was received before
			int hashcode = intent.hashCode();
			// The launching intent's hash is stored so that the same intent seen again, e.g. on a
			// later onStart, does not offer the import twice.
			int prev_hashcode = getInt("hashcode", 0);
			logger.LogIt(LOGTAG, "Intent recieved with hashcode "+hashcode);
			if (hashcode!=prev_hashcode) {
				putInt("hashcode",hashcode);
				logger.LogIt(LOGTAG, "Intent recieved of type "+intent.getType());
				logger.LogIt(LOGTAG, "Intent recieved with uri "+attachmentUri);				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(getString(R.string.dbimport)+"..."
						).setIcon(R.drawable.appimg).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Smart import goes ahead at once; otherwise a second confirmation
								// is asked, because the existing tracks are purged first.
								if (prefs.getBoolean("miscSmartImportCheckBox", true)) {
									importDatabase(false);									
								} else {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
									alertDialogBuilder.setTitle(getString(R.string.dbimport)+"..."
											).setMessage(getString(R.string.areyousure)
											).setIcon(R.drawable.appimg).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int id) {
													importDatabase(true);
												}
											});
									alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
										}
									});
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
								}
							}
						});
				alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});

				// The warning text matches the import mode chosen in settings.
				if (prefs.getBoolean("miscSmartImportCheckBox", true)) {
					alertDialogBuilder.setMessage(getString(R.string.dbimportwarningsmart));					
				} else {
					alertDialogBuilder.setMessage(getString(R.string.dbimportwarning));
				}
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} else {
			logger.LogIt(LOGTAG, "Not started from mail for DB import");
		}

		ads.load();
		// Bound on every start and unbound in onStop; BIND_AUTO_CREATE creates the service if it
		// is not running.
		bindService(new Intent(this, ServicePart.class), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// For orientation changes

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOGTAG, "onSaveInstanceState");
		// Saves the ids, clock bases, page and tab so that a rotation restores the same view and
		// timing.
		outState.putInt("activeMetaId",activeMetaId);
		outState.putInt("dbMetaId",dbMetaId);
		outState.putLong("chronoBase",chronoBase);
		outState.putLong("chronoPauseStart",chronoPauseStart);
		outState.putInt("appMode",appMode);
		outState.putInt("inTrack",inTrack);
		outState.putInt("currentTab",currentTab);
		outState.putInt("adIndex",adIndex);
		outState.putInt("numAds",numAds);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(LOGTAG, "onRestoreInstanceState");
		// Defaults cover a missing bundle entry: a clock base of now, a pause start equal to the
		// base, the list page and stored mode.
		activeMetaId=savedInstanceState.getInt("activeMetaId",0);
		chronoBase=savedInstanceState.getLong("chronoBase",System.currentTimeMillis());
		chronoPauseStart=savedInstanceState.getLong("chronoPauseStart",chronoBase);
		appMode=savedInstanceState.getInt("appMode",APPMODE_LIST);
		inTrack=savedInstanceState.getInt("inTrack",INTRACK_DB);
		dbMetaId=savedInstanceState.getInt("dbMetaId",0);
		// A stored track's page loads its points again, as a row tap does, for its graph and map.
		if (appMode==APPMODE_INTRACK && inTrack==INTRACK_DB) (new TrackLoaderTask()).execute(dbMetaId);
		currentTab=savedInstanceState.getInt("currentTab",TAB_DETAILS);
		// The tab host is set here because onCreate ran with the default tab.
		mTabHost.setCurrentTab(currentTab);
		adIndex=savedInstanceState.getInt("adIndex",0);
		numAds=savedInstanceState.getInt("numAds",0);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		logger.LogIt(LOGTAG, "On Resume");
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
		logger.LogIt(LOGTAG, "On Pause");
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onStop() {
		super.onStop();
		logger.LogIt(LOGTAG, "On Stop");
		// Pairs with bindService in onStart; the service keeps running because it was also started
		// with startService.
		unbindService(mServiceConn);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.LogIt(LOGTAG, "On Destroy");
		// Chrono is shut down first, then the service is told to clean up and is stopped; the
		// telephony listener is removed last.
		chrono.onDestroy();
		if (mServicePart!=null) {
			mServicePart.onDestroy();
			// Indeed need to stop it explicitly
			stopService(new Intent(getBaseContext(), ServicePart.class));
		}

		if (mgr != null) {
			// LISTEN_NONE stops the call-state callbacks.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
}
