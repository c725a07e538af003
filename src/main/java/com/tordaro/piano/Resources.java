/*
 * Loads the piano's bitmaps and the current instrument's samples into static fields, and fixes the
 * pixel layout of one octave. loadResources must run before loadOtherResources, because it creates
 * the key-down array that loadOtherResources fills. loadInstrument clears the shared Sampler, then
 * feeds it either the built-in raw samples or each matching .wav in an external-storage folder,
 * turning each file name into a note number. loadWavFile decodes a raw 16-bit WAV resource into
 * shorts.
 */
package com.tordaro.piano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Resources {
	public static final int WHITE_KEYS_HEIGHT = 480;
	public static final int WHITE_KEYS_WIDTH = 116;
	public static final int WHITE_KEYS_LONG_PART_HEIGHT = 210;
	public static final int WHITE_KEYS_LONG_PART_Y = 250;
	public static final int NUM_KEYS = 12;
	public static final int BLACK_KEYS_WIDTH = 68;
	public static final int BLACK_KEYS_HEIGHT = 234;
	public static final int KEYS_TOP_PART_HEIGHT = 155;
	public static final int KEYS_VERY_TOP_PART_HEIGHT = 5;


	/**
	 * X offset of each of the 12 keys in an octave image; the 13th entry is the octave's right
	 * edge, so OCTAVE_WIDTH is 800.
	 */
	public static final int[] KEY_OFFSET_X = new int[] {0, 64, 112, 208, 227, 343, 406, 456, 538, 568, 670, 684, 800};
	public static final int OCTAVE_WIDTH = KEY_OFFSET_X[NUM_KEYS];

	public static boolean imagesLoaded = false;
	public static boolean soundsLoaded = false;

	public static Bitmap[] keyBitmaps;
	public static Bitmap[] keyDownBitmaps;
	public static Bitmap[] noteLabelBitmaps;
	public static Bitmap[] octaveLabelBitmaps;

	public static Bitmap scrollBarBitmap;




	public static void loadResources(android.content.res.Resources res)
	{
		if (keyBitmaps==null) {
			keyBitmaps = new Bitmap[NUM_KEYS+2];
			keyDownBitmaps = new Bitmap[NUM_KEYS+2];
			boolean isBlack;
			for (int i=0; i<NUM_KEYS+2; i++) {
				// Indices 1, 3, 6, 8 and 10 are the sharps of an octave starting at C, and they
				// decode as RGB_565, which has no alpha.
				isBlack = i==1 || i==3 || i==6 || i==8 || i==10;
				// Key-up and key-down drawables must alternate in resource id order, so the i-th
				// key-up image is key_00 plus 2*i.
				keyBitmaps[i] = loadBitmap(res, R.raw.key_00+i*2, isBlack?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888);
			}

			// Label ids are found by offset from the first one, so they must be consecutive.
			noteLabelBitmaps = new Bitmap[NUM_KEYS];
			for (int i=0; i<noteLabelBitmaps.length; i++)
				noteLabelBitmaps[i] = loadBitmap(res, R.raw.note_00+i, Bitmap.Config.ARGB_8888);

			octaveLabelBitmaps = new Bitmap[10];
			for (int i=0; i<octaveLabelBitmaps.length; i++)
				octaveLabelBitmaps[i] = loadBitmap(res, R.raw.octave_0 + i, Bitmap.Config.RGB_565);

			scrollBarBitmap = loadBitmap(res, R.raw.scrollbar, Bitmap.Config.ARGB_8888);
		}

		imagesLoaded = true;
	}

	public static void loadOtherResources(android.content.res.Resources res)
	{
			// This throws if loadResources has not yet allocated keyDownBitmaps.
			for (int i=0; i<NUM_KEYS+2; i++) {
				boolean isBlack = i==1 || i==3 || i==6 || i==8 || i==10;
				keyDownBitmaps[i] = loadBitmap(res, R.raw.key_00_down+i*2, isBlack?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888);
			}
	}

	public static Bitmap loadBitmap(android.content.res.Resources res, int id, Bitmap.Config bitmapConfig)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This keeps the stored pixel size instead of scaling the image to the screen density.
		options.inScaled = false;
		options.inPreferredConfig = bitmapConfig;

		return BitmapFactory.decodeResource(res, id, options);
	}

	public static Bitmap loadBitmap(android.content.res.Resources res, int id)
	{
		return loadBitmap(res, id, Bitmap.Config.ARGB_8888);
	}

	// The built-in samples and their notes; Recording mixes its wave from the same ones.
	static final int[] LOCAL_SAMPLES = {R.raw.e2, R.raw.a2, R.raw.d3, R.raw.g3, R.raw.c4, R.raw.f4, R.raw.a_sharp_4,
			R.raw.d_sharp_5, R.raw.g_sharp_5, R.raw.c_sharp_6, R.raw.g_sharp_6, R.raw.e7, R.raw.c_sharp_8};
	static final int[] LOCAL_NOTES = {7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 59, 67, 76};

	private static void loadLocalInstrument(Context context)
	{
		// LOCAL_NOTES use the same numbering as loadInstrument; for example, e2 is 2*12+4-21 = 7.
		for (int i = 0; i < LOCAL_SAMPLES.length; i++)
			Sampler.instance.addSound(context, LOCAL_SAMPLES[i], LOCAL_NOTES[i]);

		soundsLoaded = true;
	}

	public static void loadInstrument(Context context, String name)
	{
		Sampler.instance.free();

		try {
			if (name.equals("grand_piano")) {
				loadLocalInstrument(context);
				return;
			}

			Log.i("piano", "Loading "+name+"...");
			File sdCard = Environment.getExternalStorageDirectory();
			String path = sdCard.getAbsolutePath() + "/Piano For You/instruments/" + name;

			File instrumentDir = new File(path);
			// Creating the folder lets list() return an array; if that still fails, the null
			// result throws into the catch.
			instrumentDir.mkdir();
			instrumentDir.mkdirs();

			String[] list = instrumentDir.list();
			String filename;
			int octave, noteInOctave;
			for (int i=0; i<list.length; i++) {
				filename = list[i];
				// A name without an octave digit as the last character before ".wav" is skipped
				if (filename.matches(".*[0-9]\\.wav")) {
					// A single digit before ".wav" caps the octave at 9, so the highest note is
					// 9*12+12-21 = 99, within the sampler's 128 slots.
					octave = Integer.parseInt(""+filename.charAt(filename.length() - 5));

					noteInOctave = 0;
					// Only the first character counts; an uppercase or any other letter leaves the
					// value at 0, the same as c.
					char firstLetter = filename.charAt(0);
					if (firstLetter=='c')
						noteInOctave += 0;
					if (firstLetter=='d')
						noteInOctave += 2;
					if (firstLetter=='e')
						noteInOctave += 4;
					if (firstLetter=='f')
						noteInOctave += 5;
					if (firstLetter=='g')
						noteInOctave += 7;
					if (firstLetter=='a')
						noteInOctave += 9;
					if (firstLetter=='b')
						noteInOctave += 11;

					if (filename.indexOf("sharp") != -1)
						noteInOctave++;

					// For example, c_sharp_4.wav gives 4*12 + 0+1 - 21 = 28.
					int note = octave*12 + noteInOctave - 21;
					// A name that maps below note 0 has no slot in the sampler and is skipped.
					if (note >= 0)
						Sampler.instance.addSound(path+"/"+filename, note);
				}
			}
		}
		catch (Exception e) {
			// An exception ends the scan, and samples already added stay loaded.
			Log.e("piano", "loadInstrument: "+e);
			e.printStackTrace();
		}
	}

	public static short[] loadWavFile(android.content.res.Resources res, int fileId)
	{
		InputStream is = res.openRawResource(fileId);
		DataInputStream dis = new DataInputStream(is);

		short[] data = null;
		try {
			// This assumes a 44-byte header and 16-bit samples, so 1044 bytes give 500 samples.
			int available = is.available();
			int WAVE_HEADER_SIZE = 44;
			int dataSize = (available - WAVE_HEADER_SIZE) / 2;
			for (int i = 0; i < WAVE_HEADER_SIZE; i++)
				dis.read();
			data = new short[dataSize];
			// Read four 16-bit little-endian samples at a time and swap their bytes
			for (int i=0; i < dataSize / 4; i++) {
				long l1, l2, l3, l4;
				long data64;
				
				data64 = dis.readLong();

				// readLong is big-endian, so the file's first byte lands in bits 56-63; here it
				// becomes the low byte, so bytes 0x34 0x12 give 0x1234.
				l1 = (data64 >> 56) & 0xff;
				l1 = (l1 | (((data64 >> 48) & 0xff) << 8));
				data[i*4+0] = (short)l1;

				l2 = (data64 >> 40) & 0xff;
				l2 = (l2 | (((data64 >> 32) & 0xff) << 8));
				data[i*4+1] = (short)l2;

				l3 = (data64 >> 24) & 0xff;
				l3 = (l3 | (((data64 >> 16) & 0xff) << 8));
				data[i*4+2] = (short)l3;

				l4 = (data64 >> 8) & 0xff;
				l4 = (l4 | (((data64 >> 0) & 0xff) << 8));
				data[i*4+3] = (short)l4;
			}
		} catch (IOException e) {
			// On a read error the array comes back partly filled, or null if the error came before
			// it was allocated.
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}

		return data;
	}
}
