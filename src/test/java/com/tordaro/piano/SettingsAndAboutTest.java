/*
 * Tests the settings screen and the about screen. Settings opens OptionsActivity from the menu
 * over a running keyboard and changes values directly on its Preference objects. Each test then
 * checks the keyboard view, the scroll bar, the Sampler's fade speed or the vibrator. The about
 * screen must show the version and open the pro version's store page.
 */
package com.tordaro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsAndAboutTest extends PianoTest {
	private OptionsActivity options;

	/** Menu Settings opens OptionsActivity over the running keyboard. */
	private void openSettings() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
	}

	private void choose(String key, String value) {
		((ListPreference) options.findPreference(key)).setValue(value);
		// Runs the reactions the change posts to the main looper before the test checks them.
		idle();
	}

	private void check(String key, boolean checked) {
		((CheckBoxPreference) options.findPreference(key)).setChecked(checked);
		idle();
		drawKeyboard(); // the rebuilt keys are placed at the next frame
	}

	@Test
	public void settingsShowTheSixPreferences() {
		openSettings();
		PreferenceScreen screen = options.getPreferenceScreen();
		String[] keys = {"numKeysOnScreen", "twoRows", "showLabels", "releaseType", "vibrate", "scrollMode"};
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], screen.getPreference(i).getKey());
		}
		// Keys on screen defaults to "8".
		assertEquals("8", ((ListPreference) screen.getPreference(0)).getValue());
	}

	@Test
	public void keysOnScreenAndTwoRowsRebuildTheKeyboard() {
		openSettings();
		choose("numKeysOnScreen", "12");
		assertEquals(12, keyboard.numKeysOnScreen);
		// 12 keys on screen gives a scale of 7/12, about 0.583.
		assertEquals(7f / 12, keyboard.keyboardScale, 0.0001f);
		check("twoRows", false);
		assertEquals(1, keyboard.numRows);
		// One row holds the 88 keys, half the two-row count.
		assertEquals(88, keyboard.keys.size());
	}

	@Test
	public void scrollBarOnScreenKeepsItShownAndHiddenScrollbarHidesIt() {
		openSettings();
		View scrollBar = activity.findViewById(R.id.scroll_bar);
		choose("scrollMode", "scrollbar_on_screen");
		assertEquals(View.VISIBLE, scrollBar.getVisibility());
		// A scroll bar kept on screen pushes the keyboard down to top 80; the hidden mode gives 0.
		assertEquals(80, keyboard.getTop());
		choose("scrollMode", "hidden_scrollbar");
		assertEquals(View.INVISIBLE, scrollBar.getVisibility());
		assertEquals(0, keyboard.getTop());
	}

	@Test
	public void releaseTypeSetsTheFadeOutSpeed() {
		openSettings();
		// "0.1" selects the long fade and "0" selects no release. Both are set on Sampler's static
		// field, which later tests also see.
		choose("releaseType", "0.1");
		assertEquals(Sampler.FADE_OUT_SPEED_LONG, Sampler.FADE_OUT_SPEED, 0);
		choose("releaseType", "0");
		assertEquals(Sampler.FADE_OUT_SPEED_DONT_RELEASE, Sampler.FADE_OUT_SPEED, 0);
	}

	@Test
	public void vibrateMakesAKeyPressVibrate() {
		openSettings();
		check("vibrate", true);
		int[] point = new int[2];
		keyAt(400, 200, true, point);
		tap(point);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow vibrator records the length of the last vibration, 25 ms per key press.
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void aboutShowsTheVersionAndOffersTheProVersion() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_title)).getText());
		// Checks only the version name at the end of the text.
		assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith(" 1.0"));
		about.findViewById(R.id.get_pro_version_button).performClick();
		Intent market = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MainActivity.PRO_VERSION_URL, market.getDataString());
	}
}
