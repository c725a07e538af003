/*
 * Base class for the app's Robolectric tests. start launches MainActivity, waits in real time
 * until the key bitmaps are loaded, then draws the keyboard once so the keys get positions;
 * controller, activity and keyboard are set there and cleared by stop. Touch, tap and keyAt drive
 * the keyboard through its own hit test, and field reads private state by reflection. record and
 * openList build on start to make a saved recording and open the recordings list. sampleFor and
 * rateFor compute the sample and rate the Sampler must choose.
 */
package com.tordaro.piano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSoundPool;

/** Starts MainActivity as a launcher would, on an 800x480 landscape screen with multitouch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class PianoTest {
	/** The built-in samples and the notes they are played at. */
	static final int[] SAMPLES = {R.raw.e2, R.raw.a2, R.raw.d3, R.raw.g3, R.raw.c4, R.raw.f4, R.raw.a_sharp_4,
			R.raw.d_sharp_5, R.raw.g_sharp_5, R.raw.c_sharp_6, R.raw.g_sharp_6, R.raw.e7, R.raw.c_sharp_8};
	/**
	 * Entry i here is the note at which SAMPLES[i] plays unchanged.
	 */
	static final int[] SAMPLE_NOTES = {7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 59, 67, 76};

	/**
	 * Null before start and after stop, which is how stopActivity knows whether anything still
	 * runs.
	 */
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected KeyboardView keyboard;

	/**
	 * Set before each test so the activity sees multitouch from its creation.
	 */
	@Before
	public void multitouchScreen() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
	}

	protected MainActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	protected MainActivity start(Intent intent) {
		Resources.keyBitmaps = null; // loaded again, so the wait below sees this start's loading
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Polls for up to 10 s in real time; the loading happens off the test thread.
		waitFor(() -> Resources.keyDownBitmaps[13] != null);
		keyboard = (KeyboardView) activity.findViewById(R.id.keyboard_view);
		drawKeyboard();
		return activity;
	}

	/** Drawing places the keys, as the first frame on a screen does. */
	protected void drawKeyboard() {
		keyboard.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
	}

	protected void stop() {
		// Pauses before stopping, as leaving the screen does, then drops the controller so the
		// After hook does not stop it twice.
		controller.pause().stop();
		controller = null;
	}

	@After
	public void stopActivity() {
		if (controller != null) {
			stop();
		}
	}

	static void idle() {
		// Runs the tasks posted to the main looper, including those posted by the app's other
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the condition every 10 ms and fails after 10000 ms. The final idle runs anything
	 * posted while the condition was becoming true.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(10);
		}
		idle();
	}

	/** Real time, for the app's own threads. */
	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupted sleep becomes a test failure.
			throw new AssertionError(e);
		}
		idle();
	}

	protected void touch(int action, int x, int y) {
		// One pointer, event time now, down time 0, meta state 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	protected void tap(int[] point) {
		touch(MotionEvent.ACTION_DOWN, point[0], point[1]);
		touch(MotionEvent.ACTION_UP, point[0], point[1]);
	}

	/** A point of the first row's keys of the given colour, found by the keys' own hit test. */
	protected Key keyAt(int fromX, int y, boolean white, int[] point) {
		// Steps 2 px at a time up to the 800 px screen width and keeps the first key of the wanted
		// colour. The point array is written only on success; if no key is found, it throws.
		for (int x = fromX; x < 800; x += 2) {
			Key key = keyboard.getKeyForPoint(x, y);
			if (key != null && key.isWhite == white) {
				point[0] = x;
				point[1] = y;
				return key;
			}
		}
		throw new AssertionError("no key");
	}

	/**
	 * Set by record, so tests can compare the saved events with these keys' notes.
	 */
	protected Key firstKey, secondKey;

	/** Records a tap on two keys of the keyboard, stopped from the menu, and returns it as saved. */
	protected Recording record() {
		start();
		int[] first = new int[2], second = new int[2];
		firstKey = keyAt(0, 200, true, first);
		// The second search starts 300 px right of the first hit, so the second tap lands well to
		// the right of the first.
		secondKey = keyAt(first[0] + 300, 200, true, second);
		shadowOf(activity).clickMenuItem(R.id.menu_record);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_image).getVisibility());
		tap(first);
		tap(second);
		shadowOf(activity).clickMenuItem(R.id.menu_stop);
		// Lets work posted by the stop run before the preferences are read.
		idle();
		List<String> keys = savedKeys();
		assertEquals(1, keys.size());
		return Recording.load(keys.get(0), activity);
	}

	static List<String> savedKeys() {
		List<String> keys = new ArrayList<String>();
		try {
			// The "recordings" preference holds a JSON array of recording keys. A missing entry
			// reads as "[]", an empty list, and a parse error fails the test.
			JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("recordings", "[]"));
			for (int i = 0; i < array.length(); i++) {
				keys.add(array.getString(i));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return keys;
	}

	/** Opens the list from MainActivity's menu, as the user does. */
	protected RecordingsActivity openList() {
		shadowOf(activity).clickMenuItem(R.id.menu_open);
		// Robolectric only records the started intent, so the list activity is built here from
		// that intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RecordingsActivity.class, intent).setup().get();
	}

	static ListView list(RecordingsActivity recordings) {
		ListView list = (ListView) recordings.findViewById(R.id.recordings_list_view);
		// Measuring and laying out at 800x480 makes the ListView create its rows; without this
		// getChildCount stays 0.
		list.measure(0, 0);
		list.layout(0, 0, 800, 480);
		return list;
	}

	/** The long-press menu's item at a list position. */
	static boolean longPressMenu(RecordingsActivity recordings, int item, final int position) {
		// The menu info reports the list position a long press would give, with no target view and
		// id 0.
		MenuItem menuItem = new RoboMenuItem(item) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
		return recordings.onContextItemSelected(menuItem);
	}

	static Object field(Object object, String name) {
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static ShadowSoundPool soundPool() {
		// The sound pool shadow records every play call, which the tests read back.
		return shadowOf((SoundPool) field(Sampler.instance, "soundPool"));
	}

	static float volume(int note) {
		return ((float[]) field(Sampler.instance, "noteVolume"))[note];
	}

	/** The sample the Sampler must use for a note, and the rate it plays it at. */
	static int sampleFor(int note) {
		// A linear scan for the smallest distance. The strict < keeps the lower sample on a tie:
		// note 63 is 4 from both 59 and 67 and gets index 10.
		int best = 0;
		for (int i = 1; i < SAMPLE_NOTES.length; i++) {
			if (Math.abs(SAMPLE_NOTES[i] - note) < Math.abs(SAMPLE_NOTES[best] - note)) {
				best = i;
			}
		}
		return best;
	}

	static float rateFor(int note) {
		// The rate is 2^(semitones/12); note 63 played from the sample at 59 gives 2^(4/12), about
		// 1.26.
		return (float) Math.pow(2, (note - SAMPLE_NOTES[sampleFor(note)]) / 12.0);
	}
}
