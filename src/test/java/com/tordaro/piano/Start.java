/*
 * Starts MainActivity once, prints its key, row and sample counts, and draws the whole window into
 * a PNG file with native graphics so the picture has real pixels.
 */
package com.tordaro.piano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: MainActivity in Robolectric on an 800x480 landscape screen, its window drawn
 * into target/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends PianoTest {

	@Test
	public void startAndDrawTheWindow() throws Exception {
		start();
		System.out.println("Started MainActivity: " + keyboard.keys.size() + " keys in " + keyboard.numRows
				+ " rows, " + SAMPLES.length + " grand piano samples loaded");
		View window = activity.getWindow().getDecorView();
		// Sized to the decor view, so the bitmap holds the full window rather than just the
		// keyboard.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drew the " + screen.getWidth() + "x" + screen.getHeight() + " window into target/main.png");
		// Stopped here so the stop message follows it; stopActivity then finds no controller.
		stop();
		System.out.println("Stopped MainActivity");
	}
}
