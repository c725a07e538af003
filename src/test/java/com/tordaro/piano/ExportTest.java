/*
 * Robolectric tests of exporting a recording from the recordings list: saving a WAV, setting a
 * ringtone, and a write that fails. export long-presses the first row with a menu item id, waits
 * for the expected toast and checks that the progress dialog has closed. record, openList,
 * longPressMenu, waitFor and activity come from PianoTest. MediaProvider is registered under the
 * media store authority so the ringtone row the export inserts can be checked.
 */
package com.tordaro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ExportTest extends PianoTest {
	/**
	 * The same ids as RecordingsActivity's MENU_SAVE_WAV and MENU_SET_RINGTONE.
	 */
	private static final int SAVE_AS_WAV = 2, SET_AS_RINGTONE = 3;

	/** The media store, which Robolectric does not have: it keeps the last inserted row. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can read the row after the export thread inserted it.
		 */
		static ContentValues inserted;

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Returns row id 1 under the given URI; the export then sets this URI as the default
			// ringtone.
			return ContentUris.withAppendedId(uri, 1);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "Piano For You");
	}

	private void export(int item, String toast) {
		longPressMenu(openList(), item, 0);
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saveAsWavWritesTheMixedRecording() throws Exception {
		Recording recording = record();
		// The slash and the colon become underscores in the file name expected on the next line.
		recording.rename("Tune 1/2: take", activity);
		File file = new File(folder(), "Tune 1_2_ take.wav");
		export(SAVE_AS_WAV, "Saved to " + file.getPath());

		ByteBuffer wave = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The mix runs one second past the recording: 2000 ms gives 44100 × 3 = 132300 samples of
		// 2 bytes each.
		int samples = (int) (44100f * (recording.getLength() / 1000f + 1));
		assertEquals("RIFF", new String(wave.array(), 0, 4));
		assertEquals("WAVEfmt ", new String(wave.array(), 8, 8));
		assertEquals(1, wave.getShort(20)); // PCM
		assertEquals(1, wave.getShort(22)); // mono
		assertEquals(44100, wave.getInt(24));
		assertEquals(16, wave.getShort(34));
		assertEquals("data", new String(wave.array(), 36, 4));
		// The data chunk size is in bytes, and the file is that size plus the 44-byte header.
		assertEquals(samples * 2, wave.getInt(40));
		assertEquals(44 + samples * 2, wave.capacity());

		int loud = 0;
		// Within the first 4410 samples, a tenth of a second, some sample must exceed 1000 in
		// absolute value.
		for (int i = 0; i < 4410; i++) {
			loud = Math.max(loud, Math.abs(wave.getShort(44 + i * 2)));
		}
		assertTrue(loud > 1000);
	}

	/** The loudest sample of the mix between two times in seconds. */
	private static int peak(byte[] mix, double from, double to) {
		ByteBuffer samples = ByteBuffer.wrap(mix).order(ByteOrder.LITTLE_ENDIAN);
		int peak = 0;
		// Indices count samples at 44100 per second, each read as two little-endian bytes, so 0.25
		// to 0.45 s starts at sample 11025 and ends near 19845.
		for (int i = (int) (from * 44100); i < to * 44100; i++) {
			peak = Math.max(peak, Math.abs(samples.getShort(i * 2)));
		}
		return peak;
	}

	@Test
	public void thePedalKeepsAReleasedNoteInTheMixUntilItIsReleased() {
		String note = "[27,1,0],[27,100,1]";
		String pedal = "[-1,1,2]," + note + ",[-1,500,3]";
		android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
		byte[] plain = Recording.fromJSON("{key:'1', title:'t', date:1, events:[" + note + "]}").getWave(resources, null);
		byte[] held = Recording.fromJSON("{key:'2', title:'t', date:2, events:[" + pedal + "]}").getWave(resources, null);
		assertEquals(0, peak(plain, 0.25, 0.45));
		assertTrue(peak(held, 0.25, 0.45) > 1000);
		assertEquals(0, peak(held, 0.65, 1.4));
	}

	@Test
	public void setAsRingtoneMakesTheExportTheDefaultRingtone() {
		// Registers MediaProvider under the media store authority so the export's insert reaches
		// it.
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
		Recording recording = record();
		export(SET_AS_RINGTONE, "Ringtone set");

		String path = new File(folder(), recording.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + ".wav").getAbsolutePath();
		assertEquals(path, MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
		// The ringtone setting must be a URI under the external audio content URI, such as that
		// URI with MediaProvider's /1 appended.
		assertTrue(ringtone, ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void aFolderThatCannotBeWrittenToastsAnError() throws Exception {
		record();
		// With a file at the folder's path, mkdirs cannot create the folder, so opening the WAV
		// for writing throws IOException.
		new FileOutputStream(folder()).close(); // a file where the folder should be
		export(SAVE_AS_WAV, "Error writing file");
	}
}
