/*
 * Models one key of an 88-key keyboard. The note number fixes the key's octave, its slot within
 * the octave and whether it is white. setScale turns the scale and row height into position and
 * proportions, and draw paints the key's bitmap and optional labels. draw records the position,
 * pressed state and quality it last painted with, so non-forced calls skip unchanged keys, and
 * isHit tests touches against the rectangle from the last draw.
 */
package com.tordaro.piano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Key {
	
	/**
	 * Even modes draw unfiltered and odd modes filtered; the REDRAW modes always repaint, while LQ
	 * and HQ repaint only keys whose position, pressed state or mode parity changed.
	 */
	public static int DRAW_MODE_LQ = 0;
	public static int DRAW_MODE_HQ = 1;
	public static int DRAW_MODE_REDRAW_LQ = 2;
	public static int DRAW_MODE_REDRAW_HQ = 3;

	public int note;
	public boolean isWhite;
	public boolean isDown;
	private int octave;
	private int noteInOctave;
	
	private float scale;
	private float scaleY;
	private int top;
	private int left;
	private int height;
	private int width;
	public int pointerId;
	public boolean drawLabels;
	
	private float blackWhiteProportion;
	private int totalHeight;
	private int blackKeysHeight;
	private float x;
	private float y;
	/**
	 * Amount cut from the naturally scaled black-key height to fit the row; scaleY and
	 * topPartScale are derived from it.
	 */
	private int topCut;
	private float topPartScale;
	
	/**
	 * State from the last actual paint, which draw compares against to decide whether to repaint.
	 */
	private int oldLeft;
	private boolean oldIsDown;
	private int oldDrawMode;
	private boolean wasVisible;
	private boolean wasFullyVisible;

	public Key(int noteNumber) {
		note = noteNumber;
		pointerId = -1;
		// The offset of 9 puts note 0 at slot 9 of octave 0; note 3 gives 12, so octave 1, slot 0.
		octave = (note + 9) / 12;
		noteInOctave = (note + 9) % 12;
		isWhite = isWhite();
		// Gives a layout at scale 1 and full bitmap height until the view supplies real values.
		setScale(1.0f, Resources.WHITE_KEYS_HEIGHT);
	}
	
	public boolean isVisible() {
		// Uses left and width from the last draw, so before any draw both are 0 and the key counts
		// as visible.
		return left <= KeyboardView.screenWidth && left >= -width;
	}
	
	public boolean isFullyVisible() {
		return left + width < KeyboardView.screenWidth && left >= 0;
	}
	
	public boolean draw(Canvas canvas, int x, int y, int drawMode) {
		left = (int) this.x + x;
		top = y;
		width = (int) ((isWhite ? Resources.WHITE_KEYS_WIDTH : Resources.BLACK_KEYS_WIDTH) * scale);
		height = isWhite ? totalHeight : blackKeysHeight;
		
		// Only redraw when forced or when position, state or quality changed
		if (drawMode == DRAW_MODE_REDRAW_HQ || drawMode == DRAW_MODE_REDRAW_LQ || oldLeft != left || oldIsDown != isDown || oldDrawMode % 2 != drawMode % 2) { 
			// Keys beyond the screen plus twice the buffer margin return before the last-drawn
			// state is updated, so they repaint once they come back into range.
			if (!(left <= KeyboardView.screenWidth + KeyboardView.bufferOffset * 2 && left >= -width)) {
				return false;
			}
			
			oldLeft = left;
			oldIsDown = isDown;
			oldDrawMode = drawMode;
			
			Bitmap bitmap;
			// Falls back to the normal bitmap when no pressed bitmap exists for this slot.
			if (isDown && Resources.keyDownBitmaps[noteInOctave] != null) {
				bitmap = Resources.keyDownBitmaps[noteInOctave];
			} else {
				bitmap = Resources.keyBitmaps[noteInOctave];
			}

			// The lowest and highest notes use their own bitmaps in slots 12 and 13.
			if (note == 0) {
				if (isDown && Resources.keyDownBitmaps[12] != null) {
					bitmap = Resources.keyDownBitmaps[12];
				} else {
					bitmap = Resources.keyBitmaps[12];						
				}
			}
			if (note == 87) {
				if (isDown && Resources.keyDownBitmaps[13] != null) {
					bitmap = Resources.keyDownBitmaps[13];
				} else {
					bitmap = Resources.keyBitmaps[13];
				}
			}
			
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			int whiteKeysLongPartHeight = (int)(Resources.WHITE_KEYS_LONG_PART_HEIGHT * scaleY);
			int whiteKeysTailHeight = 20;
			int scaledWidth = (int)(bitmapWidth * scale);
			Paint paint = null;
			
			if (drawMode == DRAW_MODE_HQ || drawMode == DRAW_MODE_REDRAW_HQ) {
				paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			}
			
			
			// White keys are drawn in vertical segments, each scaled separately
			if (isWhite && scaleY != 1.0f) { 
				// k is the running destination y; each band maps source rows into initialY..k. The
				// five bands are the very top, the top part shrunk by topPartScale, a band 90 rows
				// tall, the long part shrunk by scaleY, and a 20-row tail.
				int k = 0;
				int initialY = 0;
				initialY = k;
				k += (int)(Resources.KEYS_VERY_TOP_PART_HEIGHT * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, 0, bitmapWidth, Resources.KEYS_VERY_TOP_PART_HEIGHT), 
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);
				
				initialY = k;
				k += (int)(Resources.KEYS_TOP_PART_HEIGHT * topPartScale * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, Resources.KEYS_VERY_TOP_PART_HEIGHT, bitmapWidth, 160), 
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);
				
				initialY = k;
				k += (int)(90.0f * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, 160, bitmapWidth, Resources.WHITE_KEYS_LONG_PART_Y),
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);
				
				initialY = k;
				k += (int)(whiteKeysLongPartHeight * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, Resources.WHITE_KEYS_LONG_PART_Y, bitmapWidth, 460),
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);

				initialY = k;
				k += (int)(whiteKeysTailHeight * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, 460, bitmapWidth, Resources.WHITE_KEYS_HEIGHT),
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);

			} else {
            	// Black keys, and white keys when scaleY is 1, use two bands: the top part shrunk
            	// by topPartScale, then the rest of the bitmap at plain scale.
            	int k = 0;
            	int initialY = 0;
            	
            	initialY = k;
				k += (int)(Resources.KEYS_TOP_PART_HEIGHT * topPartScale * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, 0, bitmapWidth, Resources.KEYS_TOP_PART_HEIGHT), 
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);
				
				initialY = k;
				k += (int)((bitmapHeight - Resources.KEYS_TOP_PART_HEIGHT) * scale);
				canvas.drawBitmap(bitmap, 
            			new Rect(0, Resources.KEYS_TOP_PART_HEIGHT, bitmapWidth, bitmapHeight),
            			new RectF(x + this.x, y + this.y + initialY, x + this.x + scaledWidth, y + this.y + k), paint);
            }
			
			
			
			if (isWhite && drawLabels) {
				Bitmap noteBitmap = Resources.noteLabelBitmaps[noteInOctave];
				Bitmap octaveBitmap = Resources.octaveLabelBitmaps[octave + 1];
				int octaveBitmapWidth = octaveBitmap.getWidth();
				int octaveBitmapHeight = octaveBitmap.getHeight();
				// Centres the label: a key width of 60 and a scaled label width of 40 give (20 +
				// 0.5) / 2, truncated to 10.
				int leftLabel = left + (int)(((width - (octaveBitmapWidth * scale)) + 0.5f) / 2);
				int topLabel = top + height - (int)(whiteKeysTailHeight * scale * 1.20) - (int)(octaveBitmapHeight * scale);
				if (isDown) {
					topLabel += 3;
				}
				
				Paint p = new Paint();
				if (drawMode == DRAW_MODE_HQ || drawMode == DRAW_MODE_REDRAW_HQ) {
					p.setFilterBitmap(true);
				}
				if (isDown) {
					// Multiplies each colour channel by 0xf0/0xff, slightly darkening the labels
					// while the key is pressed.
					p.setColorFilter(new LightingColorFilter(0xfff0f0f0, 0x0));
				}
				canvas.drawBitmap(octaveBitmap, null, new Rect(leftLabel, topLabel, leftLabel + (int)(octaveBitmapWidth * scale), topLabel + (int)(octaveBitmapHeight * scale)), p);
				// The note label goes into the same rectangle as the octave label, sized by the
				// octave bitmap.
				canvas.drawBitmap(noteBitmap, null, new Rect(leftLabel, topLabel, leftLabel + (int)(octaveBitmapWidth * scale), topLabel + (int)(octaveBitmapHeight * scale)), p);
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The black-key share of the row is 1 - 2.1178 × (scaled white width / row height), clamped to
	 * 0.4875..0.62; for example, a ratio of 0.2 gives 0.576. topCut is how far the natural black
	 * height exceeds that share. The top part absorbs topCut through topPartScale, and scaleY
	 * shrinks the white keys' long part by whatever remaining height must go.
	 */
	public void setScale(float f, int totalHeight) {
		scale = f;
		this.totalHeight = totalHeight;
		blackKeysHeight = (int)(Resources.BLACK_KEYS_HEIGHT * scale);
		int whiteKeysHeight = (int)(Resources.WHITE_KEYS_HEIGHT * scale);
		int whiteKeysLongPartHeightScale = (int)(Resources.WHITE_KEYS_LONG_PART_HEIGHT * scale);
		blackWhiteProportion = 1.0f - 2.1178f * (Resources.WHITE_KEYS_WIDTH * scale / totalHeight);
		
		if (blackWhiteProportion > 0.620f) {
			blackWhiteProportion = 0.620f;
		}
		if (blackWhiteProportion < 0.4875f) {
			blackWhiteProportion = 0.4875f;
		}
		
		int blackKeysHeightScaledDifferent = (int)(totalHeight * blackWhiteProportion);
		topCut = blackKeysHeight - blackKeysHeightScaledDifferent;
		int whiteKeysLongPartHeightScaleCut = whiteKeysHeight - topCut - totalHeight;
		int whiteKeysLongPartHeightScale2 = whiteKeysLongPartHeightScale - whiteKeysLongPartHeightScaleCut;
		scaleY = (float)whiteKeysLongPartHeightScale2 / whiteKeysLongPartHeightScale;
		topPartScale = 1.0f - topCut / (Resources.KEYS_TOP_PART_HEIGHT * scale);
		// Replaces the natural height with the proportional one computed above.
		blackKeysHeight = (int)(totalHeight * blackWhiteProportion);
		
		// Subtracting slot 9's offset puts note 0 at x = 0; each octave shifts the key right by
		// one scaled octave width.
		x = octave * Resources.OCTAVE_WIDTH * scale + Resources.KEY_OFFSET_X[noteInOctave] * scale - Resources.KEY_OFFSET_X[9] * scale;
		y = 0.0f;


	}

	public boolean isHit(int touchX, int touchY) {
		if (isWhite) {
			// White keys only answer below the black-key band. Black keys accept touches half
			// their width beyond each side, so their hit area is twice their drawn width.
			return touchY >= top + blackKeysHeight && touchY <= top + height  && touchX >= left && touchX < left + width;
		} else {
			return touchY >= top && touchY < top + height && touchX >= left - (width / 2) && touchX < left + (width * 3 / 2);
		}
	}

	public void onPress() {
		isDown = true;
		float gain = 1.0f;
		Sampler.instance.play(note, gain);
	}

	public void onRelease(boolean releasePhysicalKey) {
		isDown = false;
		// Notes 69 and above only clear isDown; lower notes stop the sampler only when
		// releasePhysicalKey is true.
		if (note >= 69) {
			return;
		}
		if (releasePhysicalKey) {
			Sampler.instance.stop(note);
		}
	}

	private boolean isWhite() {
		int noteInOctave = (note + 9) % 12;
		// Slots 1, 3, 6, 8 and 10 are the black keys of each octave.
		return !(noteInOctave == 1 || noteInOctave == 3 || noteInOctave == 6 || noteInOctave == 8 || noteInOctave == 10);
	}

}
