/*
 * Tests recording on the main screen, the saved result in the default shared preferences, and
 * RecordingsActivity's list with playback, rename, delete and the empty state. Most tests begin
 * with PianoTest.record and openList. Results are read back through savedKeys and Recording.load.
 */
package com.tordaro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordingsTest extends PianoTest {
	@Test
	public void recordingKeysAndStoppingSavesThem() {
		Recording recording = record();
		// A recording opens with a scroll event whose note field holds the keyboard's scroll
		// position as an int; each tap then adds a take event and a release event for its key.
		byte[] types = {Recording.EVENT_TYPE_SCROLL, Recording.EVENT_TYPE_TAKE_NOTE, Recording.EVENT_TYPE_RELEASE_NOTE,
				Recording.EVENT_TYPE_TAKE_NOTE, Recording.EVENT_TYPE_RELEASE_NOTE};
		int[] notes = {(int) keyboard.targetScrollX, firstKey.note, firstKey.note, secondKey.note, secondKey.note};
		assertEquals(types.length, recording.numEvents);
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], recording.eventsType[i]);
			assertEquals(notes[i], recording.eventsNote[i]);
		}
		assertEquals(activity.getString(R.string.toast_stop_recording), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_image).getVisibility());
	}

	@Test
	public void aRecordingOfMoreThanSixThousandEventsIsSavedWhole() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_record);
		KeyEvent pedal = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Each pedal press adds a down and an up event, and the opening scroll adds one more: 1 +
		// 2 * 3000 = 6001.
		for (int i = 0; i < 3000; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, pedal);
			activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, pedal);
		}
		shadowOf(activity).clickMenuItem(R.id.menu_stop);
		idle();
		assertEquals(1 + 2 * 3000, Recording.load(savedKeys().get(0), activity).numEvents);
	}

	@Test
	public void stoppingWithNothingPlayedSavesNothing() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_record);
		// Clicking the recording image also stops recording. With no key or pedal used, nothing is
		// saved.
		activity.findViewById(R.id.recording_image).performClick();
		idle();
		assertEquals(0, savedKeys().size());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_image).getVisibility());
	}

	@Test
	public void theListShowsTitleAndLengthAndATapPlaysTheRecordingBack() {
		Recording recording = record();
		// A second recording whose last event is at 75000, listed as 1:15, which is 75 seconds
		// read as milliseconds.
		Recording long_ = Recording.fromJSON("{key:'7', title:'Long one', date:7, events:[[0,1,0],[0,75000,1]]}");
		long_.save(activity);

		RecordingsActivity recordings = openList();
		ListView list = list(recordings);
		// The just-made recording is listed first and the hand-made one second.
		assertEquals(2, list.getChildCount());
		assertEquals(recording.title, ((TextView) list.getChildAt(0).findViewById(R.id.recording_title)).getText());
		assertEquals("0:00", ((TextView) list.getChildAt(0).findViewById(R.id.recording_length)).getText());
		assertEquals("1:15", ((TextView) list.getChildAt(1).findViewById(R.id.recording_length)).getText());
		assertEquals(View.GONE, recordings.findViewById(R.id.recordings_empty_text).getVisibility());

		List<?> played = (List<?>) field(soundPool(), "playedSounds");
		// A copy of the sounds played while recording; the live list keeps growing during
		// playback.
		List<Object> live = new ArrayList<Object>(played);
		// Tapping a row finishes the list with RESULT_OK and the recording's key as the
		// "recording" extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(recordings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recordings).getResultCode());
		Intent result = shadowOf(recordings).getResultIntent();
		assertEquals(recording.key, result.getStringExtra("recording"));

		// Hands the result back to MainActivity as if the list had returned. The playing image
		// shows until playback ends, and playback must repeat the recorded sounds in the same
		// order.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK, result);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playing_image).getVisibility());
		waitFor(() -> activity.findViewById(R.id.playing_image).getVisibility() == View.INVISIBLE);
		assertEquals(live, played.subList(live.size(), played.size()));
	}

	@Test
	public void renameChangesTheTitleShownAndStored() {
		Recording recording = record();
		RecordingsActivity recordings = openList();
		// Item 0 at position 0 opens the rename dialog, prefilled with the current title.
		longPressMenu(recordings, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recording.title, ((EditText) dialog.findViewById(R.id.rename_edit)).getText().toString());
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("Evening tune");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted save run before the title is reloaded.
		idle();

		assertEquals("Evening tune", Recording.load(recording.key, activity).title);
		ListView list = list(recordings);
		assertEquals("Evening tune", ((TextView) list.getChildAt(0).findViewById(R.id.recording_title)).getText());
	}

	@Test
	public void deleteRemovesItFromTheListAndThePreferences() {
		Recording recording = record();
		RecordingsActivity recordings = openList();
		// Item 1 at position 0 asks for delete confirmation.
		longPressMenu(recordings, 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(0, savedKeys().size());
		// Removes the recording's own entry under its key, not just its place in the key list.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(recording.key));
		assertEquals(0, list(recordings).getChildCount());
		assertEquals(View.VISIBLE, recordings.findViewById(R.id.recordings_empty_text).getVisibility());
	}

	@Test
	public void anEmptyListSaysSo() {
		start();
		TextView empty = (TextView) openList().findViewById(R.id.recordings_empty_text);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.no_recordings), empty.getText());
	}
}
