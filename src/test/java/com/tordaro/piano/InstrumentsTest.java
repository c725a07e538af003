/*
 * Robolectric tests of the instrument carousel, purchases and downloads, run against a local HTTP
 * server that serves the catalogue from stubs/catalogue. Before each test the server starts and
 * the reported free space is set; after it the server stops. start, stop, idle, waitFor, field,
 * soundPool, keyboard and activity come from PianoTest. showInstruments opens the carousel from
 * the menu and waits for the progress bar to hide. choose selects an item and taps the carousel
 * centre. assertPlaysDownloaded keeps playing two notes until the sound pool has played the
 * downloaded files.
 */
package com.tordaro.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tordaro.stubs.CatalogueServer;
import com.tordaro.stubs.Store;
import com.tordaro.widgets.ViewScroll;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class InstrumentsTest extends PianoTest {
	private HttpServer server;
	private ViewScroll carousel;

	@Before
	public void startCatalogueServer() throws Exception {
		server = CatalogueServer.start(new File("stubs/catalogue"), CatalogueServer.PORT);
		// 1000 blocks of 4 KiB is 4096000 bytes. tooLittleFreeSpaceDownloadsNothing lowers this to
		// 700 blocks.
		freeSpace(1000); // blocks of 4 KiB
	}

	@After
	public void stopCatalogueServer() {
		server.stop(0);
	}

	private static void freeSpace(int blocks) {
		// Total, free and available block counts all get the same value for the external storage
		// root.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Menu Instruments, then waits for the carousel to fill or fail. */
	private void showInstruments() {
		shadowOf(activity).clickMenuItem(R.id.menu_instruments);
		// Lets the menu click run before the carousel view is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		carousel = (ViewScroll) activity.findViewById(R.id.viewScroll);
		waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
	}

	private void choose(int position) {
		// Centres the item without animation, so the tap at x 400 on the 800-pixel-wide carousel
		// lands on it.
		carousel.selectItemAtPosition(position, false);
		long now = SystemClock.uptimeMillis();
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 240, 0));
		idle();
	}

	private String selectedInstrument() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("selected_instrument", null);
	}

	private static File folder(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Piano For You/instruments/" + name);
	}

	/** Waits until the instrument's samples are loaded: c4 and a_sharp_4 play at their notes. */
	private static void assertPlaysDownloaded(String name) {
		String folder = folder(name).getAbsolutePath();
		waitFor(() -> {
			// Playing is repeated on each poll because the downloaded samples may not be loaded
			// yet.
			Sampler.instance.play(27);
			Sampler.instance.play(37);
			return soundPool().wasPathPlayed(folder + "/c4.wav") && soundPool().wasPathPlayed(folder + "/a_sharp_4.wav");
		});
	}

	@Test
	public void theCarouselListsTheCatalogueAndBackClosesIt() {
		start();
		showInstruments();
		assertEquals(View.VISIBLE, carousel.getVisibility());
		// One bitmap per catalogue entry, read from the carousel's private field.
		assertEquals(3, ((List<?>) field(carousel, "bitmaps")).size());
		assertEquals("Harpsichord", Instruments.getInstrument("harpsichord").title);

		// Back closes only the carousel: the keyboard returns and the activity keeps running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, carousel.getVisibility());
		assertEquals(View.VISIBLE, keyboard.getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aPictureFilledInLaterKeepsItsSlotAndTheCentredOneIsTheSelected() {
		start();
		showInstruments();
		carousel.clear();
		// A null first slot models a picture not yet filled in. Slot 1's bitmap must still be
		// drawn centred at x 400 of the 800-pixel width.
		carousel.addBitmap(null);
		carousel.addBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		carousel.selectItemAtPosition(1, false);
		final List<Rect> drawn = new ArrayList<Rect>();
		carousel.onDraw(new Canvas() {
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(dst);
			}
		});
		assertEquals(800, carousel.getWidth());
		assertEquals(400, drawn.get(0).centerX());
	}

	@Test
	public void aShortDragThatIsNeitherTapNorSwipeSnapsBackToTheItem() {
		start();
		showInstruments();
		carousel.selectItemAtPosition(1, false);
		long now = SystemClock.uptimeMillis();
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
		// Moving 20 pixels left and 40 down before release must count as neither a tap, so the
		// carousel stays open, nor a swipe, so the scroll target stays at 400.
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 380, 280, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 380, 280, 0));
		assertEquals(View.VISIBLE, carousel.getVisibility());
		assertEquals(400f, (Float) field(carousel, "targetScrollX"), 0);
	}

	@Test
	public void choosingTheGrandPianoReloadsTheBuiltInSamples() {
		start();
		showInstruments();
		// Cleared first so the wait below sees the reload that choosing item 0 triggers.
		Resources.soundsLoaded = false;
		choose(0);
		waitFor(() -> Resources.soundsLoaded);
		assertEquals(MainActivity.BUILD_IN_INSTRUMENT, selectedInstrument());
		assertEquals(View.GONE, carousel.getVisibility());
		Sampler.instance.play(27);
		assertTrue(soundPool().wasResourcePlayed(R.raw.c4));
	}

	@Test
	public void aFreeInstrumentIsDownloadedLoadedAndLoadedAgainAtTheNextStart() {
		start();
		showInstruments();
		choose(1);
		assertPlaysDownloaded("electric_piano");
		// One file per sample is written, so this entry's folder ends up with 4 files.
		assertEquals(4, folder("electric_piano").list().length);
		assertEquals("electric_piano", selectedInstrument());

		stop();
		start();
		assertPlaysDownloaded("electric_piano");
	}

	@Test
	public void tooLittleFreeSpaceDownloadsNothing() {
		// 700 blocks of 4 KiB, 2867200 bytes, is too little for this download: the result is an
		// error toast and no .wav files.
		freeSpace(700);
		start();
		showInstruments();
		choose(1);
		assertEquals(activity.getString(R.string.error_free_space), ShadowToast.getTextOfLatestToast());
		assertFalse(Instruments.getInstrument("electric_piano").isDownloaded());
	}

	@Test
	public void aPaidInstrumentIsBoughtAtTheStoreBeforeItIsDownloaded() {
		start();
		showInstruments();
		choose(2);
		// A paid instrument that is not bought yet opens InstrumentDetailsActivity for a result
		// instead of downloading.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("harpsichord", intent.getStringExtra("instrument_name"));
		ActivityController<InstrumentDetailsActivity> details = Robolectric.buildActivity(InstrumentDetailsActivity.class, intent).setup();
		InstrumentDetailsActivity detailsActivity = details.get();
		assertTrue(((TextView) detailsActivity.findViewById(R.id.instrument_title_text_view)).getText().toString().startsWith("Harpsichord"));
		View buy = detailsActivity.findViewById(R.id.instrument_buy_button);

		// Store refuses the first purchase, so the details screen stays open with an error toast.
		// After markPaid the same click succeeds.
		buy.performClick();
		assertEquals(activity.getString(R.string.error_purchasing), ShadowToast.getTextOfLatestToast());
		assertFalse(detailsActivity.isFinishing());

		Store.markPaid("harpsichord");
		buy.performClick();
		assertTrue(detailsActivity.isFinishing());
		Intent result = shadowOf(detailsActivity).getResultIntent();
		assertTrue(result.getBooleanExtra("purchased", false));
		// Passing the result back to the main activity starts the download and selects the
		// instrument.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
		assertPlaysDownloaded("harpsichord");
		assertEquals("harpsichord", selectedInstrument());
	}

	@Test
	public void aCatalogueThatCannotBeLoadedIsReported() {
		// With the server stopped the catalogue request fails, so the carousel is hidden and the
		// loading error is toasted.
		server.stop(0);
		start();
		showInstruments();
		assertEquals(View.GONE, carousel.getVisibility());
		assertEquals(activity.getString(R.string.error_loading_instruments), ShadowToast.getTextOfLatestToast());
	}
}
