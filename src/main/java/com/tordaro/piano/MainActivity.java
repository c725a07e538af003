/*
 * Runs the on-screen piano: it reads the scroll-mode and vibration preferences, starts the
 * Sampler, loads the chosen instrument on a background thread, and turns touches into either key
 * presses or keyboard scrolling. While recording, each press, release, scroll and pedal change is
 * appended to a Recording; playback replays those events on a worker thread by comparing their
 * times with the elapsed time. While running is true, a background loop posts scrollTask to the
 * main-thread handler every 16 ms, and that task advances the view's scroll and syncs the scroll
 * bar. isPlaying, currentRecording and pedalDown are shared between the main thread and the
 * playback thread, so stopPlaying does its work through the handler.
 */
package com.tordaro.piano;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordaro.widgets.ViewScroll;

/**
 * The activity is itself the Runnable for the scroll loop, the click listener for the recording
 * and playing indicators, and the listener for instrument selection and download.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, Runnable, View.OnClickListener, Instruments.InstrumentSelectListener, Instrument.OnDownloadInstrumentListener {
	public static final boolean IS_FULL = false;
	public static final String PRO_VERSION_URL = "market://details?id=com.tordaro.pianofull";
	/**
	 * Put into the notification's intent extras and checked in onCreate, where it sends the user
	 * to the store page instead of the keyboard.
	 */
	private static final int NOTIFICATION_PLEASE_RATE = 1;
	public static final String BUILD_IN_INSTRUMENT = "grand_piano"; // build-in instrument

	/**
	 * The accumulated trackball X must pass this magnitude before one scroll step is taken.
	 */
	private static final float TRACKBALL_SCROLL_SPEED = 0.25f;

	/**
	 * Request codes let onActivityResult tell the recordings list apart from the buy page.
	 */
	public static final int REQUEST_CODE_OPEN_RECORDING = 123;
	public static final int REQUEST_CODE_BUY_INSTRUMENT = 555;

	private KeyboardView view;
	private ScrollBar scrollBar;

	/**
	 * Last coordinates of the pointer that caused an event, used for per-move deltas in
	 * onTouchEvent.
	 */
	private int previousX, previousY;
	/**
	 * displacement adds horizontal and vertical movement since the last down; in hidden-scrollbar
	 * mode it gates scrolling. displacementX adds horizontal movement only and is reset when the
	 * direction flips after passing 20.
	 */
	private int displacementX, displacement;
	private int direction, oldDirection;
	/**
	 * Set on a single-pointer down near the top or on the on-screen bar; while true, moves scroll
	 * the keyboard instead of playing keys.
	 */
	private boolean scrollAllowed;
	/**
	 * Running scroll position built up from drag deltas and copied into view.targetScrollX on
	 * every move.
	 */
	private float scrollBarScrollX;
	private float trackballScrollX;
	public static boolean keepScrollBarOnScreen = false;
	private boolean scrollWithDrag;
	private boolean scrollHelpShowed;

	/**
	 * Created on the main thread in onCreate, so it must exist before onResume starts the loop or
	 * stopPlaying posts to it.
	 */
	private Handler handler;
	private boolean vibrate;
	/**
	 * Limits vibration to at most one buzz per 80 ms.
	 */
	private long lastVibrateTime;

	/**
	 * Volatile because the loop thread reads it while the main thread writes it.
	 */
	private volatile boolean running;

	/**
	 * Does nothing until the view is initialized. The visible region counts the keys on screen
	 * plus 7 per extra row; for example, 10 keys and 2 rows give 17.
	 */
	private Runnable scrollTask = new Runnable() {
		public void run() {
			if (view.initialized) {
				view.scroll();
				scrollBar.setVisibleRegion(view.getFirstWhiteKey(), view.numKeysOnScreen + (view.numRows - 1) * 7);
			}
		}
	};

	// variables for recording stuff
	private boolean isRecording;
	/**
	 * Volatile because the playback thread loops while it is true and stopPlaying clears it on the
	 * main thread.
	 */
	private volatile boolean isPlaying;
	private Recording currentRecording;
	/**
	 * Wall-clock start of playback; each event fires once the time elapsed since then passes the
	 * event's time.
	 */
	private long playStartTime;
	/**
	 * Every key release passes !pedalDown to onRelease, so while the pedal is held, releases get
	 * false.
	 */
	private boolean pedalDown;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Log.i("piano", "MainActivity.onCreate");
		
		// check extras
		Bundle extras = getIntent().getExtras();
		// An activity opened from the rate notification carries notification_id; any other value,
		// or none, leaves the default 0.
		if (extras != null) {
			int id = extras.getInt("notification_id", 0);
			if (id == NOTIFICATION_PLEASE_RATE) {
				// open market
				try {
					String url = "market://details?id=" + getPackageName();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} catch (Exception ex) {
					// Any failure to open the store, such as no app handling the market URI, is
					// only logged.
					Log.i("Piano", "" + ex);
				}

				// finish() does not return, so the rest of onCreate still runs before the activity
				// closes.
				finish();
			}
		}
		
		// Multitouch devices default to the hidden scroll bar; others keep it on screen.
		String defaultScrollMode = "scrollbar_on_screen";
		if (Utils.hasMultitouch(getApplicationContext())) {
			defaultScrollMode = "hidden_scrollbar";
		}
		
		// read preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String scrollMode = prefs.getString("scrollMode", defaultScrollMode);
		// A stored "default" maps to the device default chosen above.
		if ("default".equals(scrollMode)) {
			scrollMode = defaultScrollMode;
		}
		// Drag mode wins over an on-screen bar; "hidden_scrollbar" leaves both flags false.
		scrollWithDrag = "scroll_drag".equals(scrollMode);
		keepScrollBarOnScreen = "scrollbar_on_screen".equals(scrollMode) && !scrollWithDrag;

		scrollBar = (ScrollBar) findViewById(R.id.scroll_bar);

		this.view = (KeyboardView) findViewById(R.id.keyboard_view);
		Resources.loadResources(getBaseContext().getResources());

		// keep scrollbar on screen
		if (keepScrollBarOnScreen) {
			// The on-screen bar is undimmed and moved to the same position that
			// onSharedPreferenceChanged uses.
			scrollBar.dimBackground = false;
			scrollBar.moveTo(0.64f);
		}

		new Sampler();
		// end, onResume and stopPlaying all reach the sampler through Sampler.instance.
		Sampler.instance.start();
		new JitterSensor(this);

		handler = new Handler();

		vibrate = prefs.getBoolean("vibrate", false);
		
		scrollHelpShowed = prefs.getBoolean("scroll_help_showed", false);
		// The scroll hint appears only until the user has pulled the hidden bar down once, and
		// never in on-screen mode.
		if (!scrollHelpShowed && !keepScrollBarOnScreen) {
			findViewById(R.id.help_scroll).setVisibility(View.VISIBLE);
		}

		// register for pref changes
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// set volume keys to control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// recording stuff
		findViewById(R.id.recording_image).setOnClickListener(this);
		findViewById(R.id.playing_image).setOnClickListener(this);
		
		// load instrument
		String instrumentName = prefs.getString("selected_instrument", BUILD_IN_INSTRUMENT);
		
		// The instrument loads on a low-priority thread so onCreate returns without waiting.
		Thread thread = new Thread() {
           	public void run() {
            	// load instrument
        		Resources.loadInstrument(getBaseContext(), instrumentName);
        		
        		Resources.loadOtherResources(getBaseContext().getResources());
           	}
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

	}

	/**
	 * Finishes the sampler and saves any recording in progress directly, without going through the
	 * handler; it runs from onStop and from the back key.
	 */
	public void end() {
		Sampler.instance.finish();
		
		if (isRecording) {
			currentRecording.trim();
			currentRecording.save(getApplicationContext());
		}
	}

	/**
	 * Runs for a change to any key; it re-reads both settings, but touches the UI only when
	 * keepScrollBarOnScreen flips.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		vibrate = prefs.getBoolean("vibrate", false);
		
		// scroll mode
		boolean oldKeepScrollBarOnScreen = keepScrollBarOnScreen;
		
		String defaultScrollMode = "scrollbar_on_screen";
		if (Utils.hasMultitouch(getApplicationContext())) {
			defaultScrollMode = "hidden_scrollbar";
		}
		String scrollMode = prefs.getString("scrollMode", defaultScrollMode);
		if ("default".equals(scrollMode)) {
			scrollMode = defaultScrollMode;
		}
		scrollWithDrag = "scroll_drag".equals(scrollMode);
		keepScrollBarOnScreen = "scrollbar_on_screen".equals(scrollMode) && !scrollWithDrag;

		// has changed, update UI
		if (keepScrollBarOnScreen != oldKeepScrollBarOnScreen) {
			
			if (keepScrollBarOnScreen) {
				// keep scrollbar on screen
				scrollBar.dimBackground = false;
				scrollBar.moveTo(0.64f);
			} else {
				// hide scrollbar
				scrollBar.dimBackground = true;
				scrollBar.moveTo(0.0f);
			}

			// update paddings
			new Handler().post(new Runnable() {
				public void run() {
					KeyboardView view = MainActivity.this.view;
					
					view.alignScrollBar();
					view.requestLayout();
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// called when open recording activity returns
		case REQUEST_CODE_OPEN_RECORDING:
			if (resultCode == Activity.RESULT_OK) {
				// data is read only on RESULT_OK; a missing recording name is ignored.
				String recordingToPlay = data.getStringExtra("recording");
				if (recordingToPlay != null) {
					playRecording(Recording.load(recordingToPlay, getApplicationContext()));
				}
			}
			break;

			// called when buy instrument returns
		case REQUEST_CODE_BUY_INSTRUMENT:
			// check result
			if (resultCode == Activity.RESULT_OK) {
				// check if has purchased
				boolean purchased = data.getBooleanExtra("purchased", false);
				if (purchased) {
					// select instrument
					Instrument instrument = Instruments.getInstrument(data.getStringExtra("instrument_name"));
					// A purchased instrument goes through the same selection path as a tap in the
					// list.
					onSelectInstrument(instrument);
				}
			}
			break;
		}
	}

	/**
	 * Restarts the sampler and starts a new scroll-loop thread on every resume; the earlier thread
	 * exits once onStop has cleared running.
	 */
	protected void onResume() {
		super.onResume();

		Sampler.instance.start(); // start sampler again

		running = true;
		new Thread(this).start(); // start ui thread
	}

	protected void onStop() {
		// get preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The rate notification is shown once, because the flag is written true just below
		// whatever its value.
		if (!prefs.getBoolean("please_rate_notification_showed", false)) {
			showStatusBarNotification();
		}

		// save preferences
		SharedPreferences.Editor edit = prefs.edit();
		// The scroll position is stored as an int under initialScrollX.
		edit.putInt("initialScrollX", (int) this.view.targetScrollX);
		edit.putBoolean("please_rate_notification_showed", true);
		edit.commit();

		// Playback is stopped, the sampler finished and the loop stopped, in that order, before
		// super.onStop.
		stopPlaying();
		end(); // finish sampler

		running = false; // stop ui thread

		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Record is offered only when idle, and Stop only while recording or playing.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.menu_record);
		mi.setVisible(!isRecording && !isPlaying);

		menu.findItem(R.id.menu_stop).setVisible(isRecording || isPlaying);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Posted to the handler so the playback thread can call it too; the indicator views are
	 * changed only on the main thread.
	 */
	private void stopPlaying() {
		handler.post(new Runnable() {
			public void run() {
				if (isRecording) {
					isRecording = false;
					// Recordings with one event or none are dropped without saving.
					if (currentRecording.numEvents > 1) {
						currentRecording.trim();
						currentRecording.save(getApplicationContext());
					}
					currentRecording = null;

					// remove blinking
					findViewById(R.id.recording_image).clearAnimation();
					findViewById(R.id.recording_image).setVisibility(View.INVISIBLE);

					Toast.makeText(getApplicationContext(), R.string.toast_stop_recording, Toast.LENGTH_SHORT).show();
				}

				if (isPlaying) {
					isPlaying = false;
					currentRecording = null;

					// remove blinking
					findViewById(R.id.playing_image).clearAnimation();
					findViewById(R.id.playing_image).setVisibility(View.INVISIBLE);
					
					Sampler.instance.stop();
				}
			}
		});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_record:
			isRecording = true;
			currentRecording = Recording.newRecording();
			currentRecording.startRecording();
			// The blink repeats forever in reverse until stopPlaying clears the animation.
			currentRecording.addEvent((int) this.view.targetScrollX, Recording.EVENT_TYPE_SCROLL); // add current scroll, so we know what we were playing

			// set blinking
			ImageView recordingImage = (ImageView) findViewById(R.id.recording_image);
			recordingImage.setVisibility(View.VISIBLE);
			Animation blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
			blinkAnimation.setRepeatCount(Animation.INFINITE);
			blinkAnimation.setRepeatMode(Animation.REVERSE);
			recordingImage.startAnimation(blinkAnimation);

			break;

		case R.id.menu_stop:
			stopPlaying();
			break;

		case R.id.menu_open:
			// open recording activity
			startActivityForResult(new Intent(this, RecordingsActivity.class), REQUEST_CODE_OPEN_RECORDING);
			break;

		case R.id.menu_instruments:
			showInstruments();
			break;

		case R.id.menu_settings:
			// open preferences
			startActivity(new Intent(this, OptionsActivity.class));
			break;

		case R.id.menu_about:
			// show about screen
			startActivity(new Intent(this, AboutActivity.class));
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	private Instruments instruments;

	/**
	 * A snapshot of the keyboard covers the screen, and after 50 ms the instrument list is shown;
	 * the Instruments object is created once and reused.
	 */
	private void showInstruments() {
		setCover();

		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (instruments == null) {
					// create select instrument view
					instruments = new Instruments();
				}
				instruments.setInstrumentSelectListener(MainActivity.this);
				instruments.show(getApplicationContext(), (ViewScroll) findViewById(R.id.viewScroll), findViewById(R.id.progress_bar));
			}
		}, 50);
	}
	
	/**
	 * Needs instruments to be non-null; it is called only after showInstruments has created it.
	 */
	private void removeInstruments() {
		instruments.hide();
		
		// remove cover
		removeCover();
	}

	/**
	 * This defined as instrumentSelectListener. Called when user selected an instrument.
	 */
	public void onSelectInstrument(Instrument instrument) {

		// check if purchased
		if (instrument.isPurchased(getApplicationContext())) {
			removeInstruments();
			// check if downloaded
			if (!instrument.isDownloaded()) {
				// check sd space
				long freeSpace = Utils.getFreeSpace();
				// The threshold is 3 * 1024 * 1024 = 3,145,728.
				if (freeSpace < 3 * 1024 * 1024) {
					// no space left on sd
					Toast.makeText(getApplicationContext(), R.string.error_free_space, Toast.LENGTH_LONG).show();
				} else {
					// download instrument
					instrument.setOnDownloadListener(this);
					instrument.download(this);
				}
			} else {
				// is downloaded. load instrument and update prefs.
				onDownloadInstrument(instrument);
			}
		} else {
			// not purchased, show buy page
			Intent i = new Intent(this, InstrumentDetailsActivity.class);
			i.putExtra("instrument_name", instrument.name);
			startActivityForResult(i, REQUEST_CODE_BUY_INSTRUMENT);
		}
	}

	/**
	 * Defined as OnDownloadInstrumentListener. This called when instrument downloaded.
	 */
	public void onDownloadInstrument(final Instrument instrument) {
		// load instrument in background
        Thread thread = new Thread() {
           	public void run() {
        		Resources.loadInstrument(getApplicationContext(), instrument.name);
           	}
        };
        thread.start();
        
		// update prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("selected_instrument", instrument.name);
		edit.commit();
				
		Toast.makeText(getApplicationContext(), "" + instrument.title, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Draws the current keyboard into an RGB_565 bitmap of the view's size and shows it on the
	 * cover view in place of the live keyboard.
	 */
	private void setCover() {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		view.draw(c);
		findViewById(R.id.cover_image_view).setBackgroundDrawable(new BitmapDrawable(b));
		view.setVisibility(View.GONE);
		findViewById(R.id.cover_image_view).setVisibility(View.VISIBLE);
	}

	private void removeCover() {
		view.setVisibility(View.VISIBLE);
		View coverView = findViewById(R.id.cover_image_view);
		coverView.setVisibility(View.GONE);
	}

	/**
	 * Unlike the recording blink, this animation gets no infinite repeat count. The worker thread
	 * polls about once per millisecond.
	 */
	private void playRecording(final Recording recording) {
		this.currentRecording = recording;
		this.playStartTime = System.currentTimeMillis();

		isPlaying = true;

		ImageView playingImage = (ImageView) findViewById(R.id.playing_image);
		playingImage.setVisibility(View.VISIBLE);
		Animation blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
		playingImage.startAnimation(blinkAnimation);

		Thread thread = new Thread() {
			public void run() {
				// Playback stops either at the last event or when stopPlaying clears isPlaying;
				// both paths end in stopPlaying on the main thread. The thread keeps its own
				// reference, as stopPlaying clears currentRecording.
				while (isPlaying && recording.currentEvent < recording.numEvents) {
					int timeSinceStart = (int) (System.currentTimeMillis() - playStartTime);

					int eventNote = recording.eventsNote[recording.currentEvent];
					int eventTime = recording.eventsTime[recording.currentEvent];
					byte eventType = recording.eventsType[recording.currentEvent];

					// An event fires only once the elapsed time is strictly past its time. One
					// event is handled per pass, so overdue events catch up one per pass.
					if (timeSinceStart > eventTime) {
						if (eventType == Recording.EVENT_TYPE_SCROLL) {
							view.targetScrollX = eventNote;
						}

						if (eventType == Recording.EVENT_TYPE_TAKE_NOTE || eventType == Recording.EVENT_TYPE_RELEASE_NOTE) {
							// When the key at the stored note is not visible and there are more
							// than 88 keys, the key 88 further on is used; -1 is not shifted.
							int index = eventNote;
							if (index != -1 && !view.keys.get(index).isVisible() && view.keys.size() > 88) {
								index += 88;
							}
							if (eventType == Recording.EVENT_TYPE_TAKE_NOTE) {
								view.keys.get(index).onPress();
							}
							if (eventType == Recording.EVENT_TYPE_RELEASE_NOTE) {
								view.keys.get(index).onRelease(!pedalDown);
							}
						}

						if (eventType == Recording.EVENT_TYPE_PRESS_PEDAL) {
							pedalDown = true;
						}
						if (eventType == Recording.EVENT_TYPE_RELEASE_PEDAL) {
							releasePedal();
						}

						// postInvalidate is used because this runs off the main thread.
						view.postInvalidate();
						recording.currentEvent++;
					}

					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}

				// finished
				stopPlaying();
			}
		};
		thread.start();
	}

	/**
	 * Clears the pedal first, so each key that is not held gets onRelease(true).
	 */
	private void releasePedal() {
		pedalDown = false;

		// release all dampeners

		int numKeys = view.keys.size();

		for (int i = 0; i < numKeys; i++) {
			Key key = view.keys.get(i);
			if (!key.isDown) {
				key.onRelease(!pedalDown);
			}
		}
	}

	/**
	 * Back closes the instrument list if it is showing, otherwise ends and finishes. The D-pad
	 * centre acts as the sustain pedal and is recorded with note -1.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (instruments != null && instruments.showed) {
				// close instruments
				removeInstruments();
			} else {
				// finish if user pressed cancel
				end();
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			pedalDown = true;

			if (isRecording) {
				currentRecording.addEvent(-1, Recording.EVENT_TYPE_PRESS_PEDAL);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Only the D-pad centre is consumed; other keys return false without reaching super.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			releasePedal();

			if (isRecording) {
				currentRecording.addEvent(-1, Recording.EVENT_TYPE_RELEASE_PEDAL);
			}
			
			result = true;
		}

		return result;
	}
	
	/**
	 * Ignored while the pedal is down. For example, two events of 0.15 sum to 0.30, which passes
	 * 0.25 and gives one step. Each step moves two thirds of a scaled white key, snaps to the
	 * nearest key and resets the sum.
	 */
	public boolean onTrackballEvent (MotionEvent ev) {
		boolean result = false;
		if (ev.getX() != 0 && !pedalDown) {
			trackballScrollX += ev.getX();
			// Positive trackball X lowers targetScrollX; negative X raises it.
			if (trackballScrollX > TRACKBALL_SCROLL_SPEED) {
				view.targetScrollX -= view.keyboardScale * Resources.WHITE_KEYS_WIDTH * 2.0f / 3.0f;
				view.scrollToNearestKey(0);
				trackballScrollX = 0;
			}
			if (trackballScrollX < -TRACKBALL_SCROLL_SPEED) {
				view.targetScrollX += view.keyboardScale * Resources.WHITE_KEYS_WIDTH * 2.0f / 3.0f;
				view.scrollToNearestKey(0);
				trackballScrollX = 0;
			}
			
			view.postInvalidate();
			result = true;
		}
		
		return result;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int pointerCount = ev.getPointerCount();
		
		// Index of the pointer that caused the action, taken from the action's pointer-id bits.
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerId = ev.getPointerId(pointerIndex); // id of the pointer that caused the event
		int x = (int) ev.getX(pointerIndex); // coords of that pointer
		int y = (int) ev.getY(pointerIndex);
		
		// During a scroll, events from any pointer other than id 0 are swallowed.
		if (scrollAllowed && pointerId > 0) {
			return true; // break if not first pointer tries to scroll
		}

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (pointerId == 0) {
				previousX = x;
				previousY = y;
			}
			
			// Screen width relative to 800; a 480-wide screen gives 0.6.
			float scaleKoef = KeyboardView.screenWidth / 800.0f;
			int scrollBarHeight = (int)(ScrollBar.ONSCREEN_SCROLL_BAR_KEYBOARD_HEIGHT * scaleKoef);
			
			// A scroll starts only for a single pointer in the top 6% of the screen; with a height
			// of 800 that means y < 48.
			scrollAllowed = pointerCount == 1 && y < KeyboardView.screenHeight * 0.06;	
			displacementX = 0;
			displacement = 0;
			
			if (scrollAllowed) {
				scrollBarScrollX = view.targetScrollX;
			}
			
			// initiate scroll of keyboard view from scrollbar
			if (pointerCount == 1 
					&& keepScrollBarOnScreen 
					&& y < scrollBarHeight) {
				scrollAllowed = true;

				int keyWidth = (int)(Resources.OCTAVE_WIDTH * view.keyboardScale);
				int fullWidth = (int)((view.numKeysOnScreen + (view.numRows - 1) * 7) * Resources.WHITE_KEYS_WIDTH * view.keyboardScale);
				scrollBarScrollX = -x * view.getFullWidth() / KeyboardView.screenWidth + fullWidth / 2 - (view.numRows - 1) * keyWidth;

				view.targetScrollX = scrollBarScrollX;
				view.scrollToNearestKey(0);
				view.limitScroll();				
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Releases the key held by the lifting pointer and clears its ownership, so the
			// pointer id can be reused.
			Key upKey = view.getKeyForPointerId(pointerId);
			if (upKey != null) {
				upKey.onRelease(!pedalDown);

				upKey.pointerId = -1;

				if (isRecording) {
					currentRecording.addEvent(upKey.note, Recording.EVENT_TYPE_RELEASE_NOTE);
				}
			}
			// At the end of a scroll the keyboard snaps to a key; the bar hides only in hidden
			// mode, and the final position is recorded.
			if (scrollAllowed) {
				view.scrollToNearestKey(0);

				if (!keepScrollBarOnScreen && !scrollWithDrag) {
					scrollBar.hide();
				}

				if (isRecording) {
					currentRecording.addEvent((int) view.targetScrollX, Recording.EVENT_TYPE_SCROLL);
				}
			}

			view.postInvalidate();
			return true;

		// Moves fall through to the shared code below; other actions return without updating the
		// previous coordinates.
		case MotionEvent.ACTION_MOVE:
			break;

		default:
			return true;
		}

		// down and move events both go on here
		if (scrollAllowed) {
			// Only pointer 0 on its own may scroll.
			if (pointerCount == 1 && pointerId == 0) {
				// scroll keyboard view
				if (displacement > KeyboardView.screenHeight / 5 || keepScrollBarOnScreen || scrollWithDrag) {
					
					// Drag mode moves the keyboard with the finger and does not snap.
					if (scrollWithDrag) {
						scrollBarScrollX += x - previousX;
						view.targetScrollX = scrollBarScrollX;
					} else {
						// Other modes invert the motion and scale it by the full width over the
						// screen width. Slow moves are damped: 1 px gives a quarter, 2-3 px a
						// half, 4 px three quarters. For example, a 3 px move with a full width of
						// 2400 on an 800-wide screen gives 9, then 4.5.
						float delta = (previousX - x) * view.getFullWidth() / KeyboardView.screenWidth;
						// fix scroll sensivity
						if (Math.abs(previousX - x) < 2) {
							delta *= 0.25;
						} else if (Math.abs(previousX - x) < 4) {
							delta *= 0.5;
						} else if (Math.abs(previousX - x) < 5) {
							delta *= 0.75;
						}
						
						scrollBarScrollX += delta;
						view.targetScrollX = scrollBarScrollX;
						
						view.scrollToNearestKey(0);
					}

					view.limitScroll();
				}

				// move scroll bar
				if (!keepScrollBarOnScreen && !scrollWithDrag) {
					// The bar follows the finger down: with a screen height of 800, y = 192 gives
					// 0.8.
					float scrollBarAmount = y / (KeyboardView.screenHeight * 0.3f);
					scrollBar.moveTo(scrollBarAmount);

					scrollBar.setVisibleRegion(view.getFirstWhiteKey(), view.numKeysOnScreen + (view.numRows - 1) * 7);

					// disable scroll help when moved scrollbar down
					if (scrollBarAmount > 0.8f && !scrollHelpShowed) {
						findViewById(R.id.help_scroll).setVisibility(View.INVISIBLE);
						scrollHelpShowed = true;

						// save preferences
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("scroll_help_showed", true);
						edit.commit();

						Toast.makeText(getApplicationContext(), R.string.toast_check_scroll_modes, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			// handle play multitouch
			for (int i = 0; i < pointerCount; i++) {
				int currentPointerId = ev.getPointerId(i);
				int currentX = (int) ev.getX(i);
				int currentY = (int) ev.getY(i) - view.getTop();

				// subtract top to translate the touch to view coordinates
				Key currentKey = view.getKeyForPoint(currentX, currentY);
				Key oldKey = view.getKeyForPointerId(currentPointerId);

				// stop previous note
				if (oldKey != null && oldKey != currentKey) {
					oldKey.onRelease(!pedalDown);

					oldKey.pointerId = -1;

					if (isRecording) {
						currentRecording.addEvent(oldKey.note, Recording.EVENT_TYPE_RELEASE_NOTE);
					}
				}

				// play current note
				if (currentKey != null && currentKey.pointerId != currentPointerId) {
					currentKey.pointerId = currentPointerId;
					currentKey.onPress();

					if (isRecording) {
						currentRecording.addEvent(currentKey.note, Recording.EVENT_TYPE_TAKE_NOTE);
					}

					// vibrate
					if (vibrate) {
						// Vibrates for 25 ms, at most once per 80 ms.
						if (System.currentTimeMillis() - lastVibrateTime > 80) {
							Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vib.vibrate(25);

							lastVibrateTime = System.currentTimeMillis();
						}
					}
				}
			}
		}

		// This bookkeeping uses the pointer that caused the event and runs after both the scroll
		// and the play branch.
		displacementX += Math.abs(x - previousX);
		displacement += Math.abs(x - previousX) + Math.abs(y - previousY);
		direction = previousX > x ? 1 : -1;
		previousX = x;
		previousY = y;
		if (displacementX > 20) {
			if (oldDirection != direction) {
				displacementX = 0;
			}
		}

		oldDirection = direction;

		view.postInvalidate();

		return true;
	}

	/**
	 * Loops about every 16 ms, posting scrollTask, until running is cleared.
	 */
	public void run() {
		// ui thread for scrollBar
		while (running) {
			handler.post(scrollTask);

			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A tap on either blinking indicator stops recording or playback.
	 */
	public void onClick(View v) {
		if (v == findViewById(R.id.recording_image)) {
			stopPlaying();
		}

		if (v == findViewById(R.id.playing_image)) {
			stopPlaying();
		}

	}

	/**
	 * Tapping the notification relaunches MainActivity with notification_id set to
	 * NOTIFICATION_PLEASE_RATE, which onCreate turns into the store page; auto-cancel removes the
	 * notification when tapped.
	 */
	public void showStatusBarNotification() {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.notification_icon;
		CharSequence tickerText = "Please, rate. Thank you!";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = "Piano For You";
		CharSequence contentText = "Please, rate and send feedback. Thanks!";

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("notification_id", NOTIFICATION_PLEASE_RATE);
		// FLAG_UPDATE_CURRENT makes an existing pending intent take these extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// This id only identifies the notification for NotificationManager; it is separate from
		// the extra value checked in onCreate.
		int NOTIFICATION_ID = 123;

		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
