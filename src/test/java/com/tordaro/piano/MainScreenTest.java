/*
 * Tests of the main keyboard screen. Each test starts MainActivity through PianoTest, feeds touch,
 * key, trackball or accelerometer events into the activity, then checks the keyboard view's fields
 * and the Sampler's sound pool and per-note volume array. Expected samples and playback rates come
 * from PianoTest's sampleFor and rateFor. Checks that depend on the app's own threads first call
 * pause, which sleeps in real time and then runs the main looper's pending tasks.
 */
package com.tordaro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

public class MainScreenTest extends PianoTest {

	@Test
	public void startShowsTheKeyboardAndLoadsTheGrandPiano() {
		start();
		// Two rows of the full 88 keys give 176 key objects.
		assertEquals(2, keyboard.numRows);
		assertEquals(2 * 88, keyboard.keys.size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.help_scroll).getVisibility());
		// Playing each sample at its own note must give rate 1.0, since rateFor gives 2^(0/12)
		// there; get(0) is the first playback recorded for that resource.
		for (int i = 0; i < SAMPLES.length; i++) {
			Sampler.instance.play(SAMPLE_NOTES[i]);
			assertEquals(1.0f, soundPool().getResourcePlaybacks(SAMPLES[i]).get(0).rate, 0.0001f);
		}
	}

	@Test
	public void twoFingersPlayTheNearestSamplesAndLiftingFadesThem() {
		start();
		int[] white = new int[2], black = new int[2];
		// keyAt scans rightwards from x=400 and fills each array with the hit point it found, one
		// at y=200 for a white key and one at y=80 for a black key.
		Key whiteKey = keyAt(400, 200, true, white);
		Key blackKey = keyAt(400, 80, false, black);

		touch(MotionEvent.ACTION_DOWN, white[0], white[1]);
		// The action joins ACTION_POINTER_DOWN with pointer index 1 in the index bits, so the
		// second pointer, at the black key's point, is the one going down.
		MotionEvent second = twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), white, black);
		activity.dispatchTouchEvent(second);

		assertTrue(whiteKey.isDown && blackKey.isDown);
		for (Key key : new Key[] {whiteKey, blackKey}) {
			ShadowSoundPool.Playback playback = soundPool().getResourcePlaybacks(SAMPLES[sampleFor(key.note)]).get(0);
			// For example, note 20 is nearest the sample at note 22, so it must play at 2^(-2/12),
			// about 0.891.
			assertEquals(rateFor(key.note), playback.rate, 0.0001f);
		}

		// Lifts pointer 1 first and then the last finger, in the order a real two-finger release
		// produces.
		activity.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), white, black));
		touch(MotionEvent.ACTION_UP, white[0], white[1]);
		// The fade runs outside the test thread, so real time must pass before the volumes fall
		// below 1.
		pause(200);
		assertFalse(whiteKey.isDown || blackKey.isDown);
		assertTrue(volume(whiteKey.note) < 1 && volume(blackKey.note) < 1);
	}

	/**
	 * Builds one event carrying two pointers with ids 0 and 1. Down time and event time are 0;
	 * meta state, button state, device, edge flags, source and flags are 0; x and y precision are
	 * 1.
	 */
	private static MotionEvent twoPointers(int action, int[] first, int[] second) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			// Pointer 0 takes the first point and pointer 1 the second.
			int[] point = i == 0 ? first : second;
			coords[i].x = point[0];
			coords[i].y = point[1];
		}
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragFromTheTopScrollsTheKeyboardAndTheScrollBar() {
		start();
		ScrollBar scrollBar = (ScrollBar) activity.findViewById(R.id.scroll_bar);
		float before = keyboard.targetScrollX;

		// Starts the drag at y=10, near the top edge, then moves left in two 100 px steps; the
		// keyboard is expected to scroll right.
		touch(MotionEvent.ACTION_DOWN, 400, 10);
		touch(MotionEvent.ACTION_MOVE, 300, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 200);

		assertTrue(keyboard.targetScrollX > before);
		assertEquals(View.VISIBLE, scrollBar.getVisibility());
		// regionStart is private to the scroll bar, so it is read by reflection; it must follow
		// the keyboard's first white key.
		assertEquals(keyboard.getFirstWhiteKey(), field(scrollBar, "regionStart"));
		// The help text stays only until the first scroll.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.help_scroll).getVisibility());
		touch(MotionEvent.ACTION_UP, 200, 200);

		// the trackball scrolls too
		float afterDrag = keyboard.targetScrollX;
		activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
		assertTrue(keyboard.targetScrollX < afterDrag);
	}

	@Test
	public void pedalKeepsReleasedNotesSoundingUntilItIsReleased() {
		start();
		int[] point = new int[2];
		Key key = keyAt(400, 200, true, point);

		// DPAD_CENTER held down acts as the pedal, so the tapped and released key stays at full
		// volume after 200 ms.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		tap(point);
		pause(200);
		assertEquals(1.0f, volume(key.note), 0);

		// Releasing the pedal lets the already released note fade.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		pause(200);
		assertTrue(volume(key.note) < 1);
	}

	@Test
	public void firstStopPostsTheRateNotificationWhichOpensTheMarket() {
		// Fetched before start so the shadow's count covers what the stops post.
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		start();
		// The first start and stop cycle posts one notification. After cancelAll, a second cycle
		// posts none.
		stop();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		notifications.cancelAll();
		start();
		stop();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// An extra notification_id of 1 makes the activity open the market view and finish.
		fromNotification.putExtra("notification_id", 1);
		start(fromNotification);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.tordaro.piano", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFinishesWhenNoCarouselIsShown() {
		start();
		// With no carousel shown, back finishes the activity instead of closing something.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accelerometerJitterSetsTheVolumeWithinItsBounds() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before start so the activity finds it when it starts
		// listening.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		start();
		// With no shaking yet, jitter 0 gives the lower bound of 0.1.
		assertEquals(0.1f, Sampler.instance.getVolumeForJitter(0), 0.0001f);

		float[] volumes = new float[3];
		// Three rounds of ten readings, alternating between the shake value and 0 on all three
		// axes. Rounds 0 and 1 shake by 2 and round 2 by 100. State is not reset between rounds,
		// so the second round of the same shake must raise the volume further.
		for (int step = 0; step < 3; step++) {
			float shake = step == 2 ? 100 : 2;
			for (int i = 0; i < 10; i++) {
				float value = i % 2 == 0 ? shake : 0;
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[] {value, value, value}).build());
			}
			volumes[step] = Sampler.instance.getVolumeForJitter(0);
		}
		assertTrue(volumes[0] > 0.1f && volumes[1] > volumes[0]);
		// The large shake drives the volume to its upper bound of 1.0.
		assertEquals(1.0f, volumes[2], 0.0001f);
	}
}
