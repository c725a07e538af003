/*
 * Draws a scrolling keyboard of one or more rows of 88 keys into an offscreen bitmap, then copies
 * that bitmap to the screen. onSizeChanged must run first: it records the screen size in statics
 * that Key also reads and performs the first init. Later preference changes re-init from the
 * stored settings. scroll eases scrollX toward targetScrollX, and onDraw repaints every key
 * unfiltered while the position moves, once filtered when it stops, and otherwise only changed
 * keys. Lookups map touch points or pointer ids back to keys.
 */
package com.tordaro.piano;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class KeyboardView extends View implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

	private Bitmap bufferBitmap;
	public float keyboardScale;
	private int octaveWidth;
	public ArrayList<Key> keys;
	public float targetScrollX;
	public float scrollX;
	public int numRows;
	public int numKeysOnScreen;
	private Canvas bufferCanvas;
	public boolean initialized;
	public static int screenWidth;
	public static int screenHeight;
	private long lastFrameTime;
	private float fps;
	private boolean didReceiveScreenSize;
	/**
	 * Rounded scroll positions of the last two frames, which onDraw uses to detect moving and
	 * just-stopped states.
	 */
	private int oldScrollX;
	private int oldOldScrollX;	
	int sOldScrollX = -1;
	int sOldOldScrollX = -2;
	public static int bufferOffset;


	public KeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		Sampler.FADE_OUT_SPEED = Float.parseFloat(prefs.getString("releaseType", "0.2"));
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);
	}

	public void init(int numKeysOnScreen, int numRows, boolean drawLabels, float initialScrollX) {
		
		// Skipped until onSizeChanged has recorded the screen size, so preference changes before
		// that rebuild nothing.
		if (!didReceiveScreenSize) {
			return;
		}
		
		this.numKeysOnScreen = numKeysOnScreen;
		this.numRows = numRows;
		// For example, 8 keys on an 800-wide screen give 0.875, and on a 1600-wide screen 1.75.
		keyboardScale = 7.0f / numKeysOnScreen * screenWidth / 800;
		octaveWidth = (int)(Resources.OCTAVE_WIDTH * keyboardScale);
		// Each row gets its own 88 keys, with key i playing note i % 88; rebuilding drops every
		// pressed state and pointer id.
		keys = new ArrayList<Key>(numRows * 88);
		for (int i = 0; i < numRows * 88; i++) {
			Key key = new Key(i % 88);
			key.drawLabels = drawLabels;
			keys.add(key);
		}
		if (screenHeight > 0) {
			for (Key key : keys) {
				key.setScale(keyboardScale, getHeight() / numRows);
			}
		}
        bufferOffset = 0; 
		targetScrollX = initialScrollX;
        limitScroll();
        scrollToNearestKey(0);
		scrollX = targetScrollX;
		// The sentinels differ from each other, so the next onDraw always forces a full repaint:
		// LQ if the rounded scroll is not -1, HQ if it is.
		oldOldScrollX = -2;
		oldScrollX = -1;
		
		initialized = true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		int numKeysOnScreen = Integer.parseInt(sharedPreferences.getString("numKeysOnScreen", "8"));
		int numRows = sharedPreferences.getBoolean("twoRows", true) ? 2 : 1;
		boolean drawLabels = sharedPreferences.getBoolean("showLabels", true);
		init(numKeysOnScreen, numRows, drawLabels, targetScrollX);
		Sampler.FADE_OUT_SPEED = Float.parseFloat(sharedPreferences.getString("releaseType", "0.2"));
		postInvalidate();
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i("onSizeChanged", "w = " + w + ", h = " + h + ", keepScrollBarOnScreen = " + MainActivity.keepScrollBarOnScreen);
		Activity activity = (Activity)getContext();
		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		if (!didReceiveScreenSize) {
			Log.i("KeyboardView", "init!");
			didReceiveScreenSize = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			int numKeysOnScreen = Integer.parseInt(prefs.getString("numKeysOnScreen", "8"));
			int numRows = prefs.getBoolean("twoRows", true) ? 2 : 1;
			keyboardScale = 7.0f / numKeysOnScreen * screenWidth / 800;
			boolean drawLabels = prefs.getBoolean("showLabels", true);
			// The default is three octave widths plus 232, scaled and negated as scroll offsets
			// are.
			int initialScrollXDefault = -(int)((Resources.OCTAVE_WIDTH * 3 + 232) * keyboardScale);
			int initialScrollX = prefs.getInt("initialScrollX", initialScrollXDefault);
			init(numKeysOnScreen, numRows, drawLabels, initialScrollX);
			// The buffer is created once, at the first size; later size changes only rescale the
			// keys.
			bufferBitmap = Bitmap.createBitmap(getWidth() + bufferOffset * 2, getHeight(), Bitmap.Config.RGB_565);	
			bufferCanvas = new Canvas(bufferBitmap);
			oldScrollX = -1;
			
			if (MainActivity.keepScrollBarOnScreen) {
				alignScrollBar();

				// Posting runs requestLayout after the current layout pass instead of inside it.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
		}
		
		// Runs on each size change so key heights follow the view height split across the rows.
		for (Key key : keys) {
			key.setScale(keyboardScale, getHeight() / numRows);
		}
	}
	
	public void alignScrollBar() {
		if (MainActivity.keepScrollBarOnScreen) {
			float f = (float)screenWidth / 800;
			int scrollBarHeight = (int)(ScrollBar.ONSCREEN_SCROLL_BAR_KEYBOARD_HEIGHT * f);
			((View) getParent()).findViewById(R.id.scroll_bar_space).setLayoutParams(new LinearLayout.LayoutParams(screenWidth, scrollBarHeight));
			((View) getParent()).findViewById(R.id.scroll_bar_space).setVisibility(View.INVISIBLE);
			setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight - scrollBarHeight));

			layout(0, scrollBarHeight, screenWidth, screenHeight - scrollBarHeight);

		} else {
			((View) getParent()).findViewById(R.id.scroll_bar_space).setVisibility(View.GONE);
			setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

			layout(0, 0, screenWidth, screenHeight);

		}
	}
	
	/**
	 * Row r draws keys r*88 to r*88+87, shifted right by r octave widths and down by r/numRows of
	 * the height; for example, a 600-tall view with two rows puts row 1 at y 300. Returns true if
	 * any key painted.
	 */
	private boolean draw(Canvas canvas, int drawMode) {
		boolean didDraw = false;
		for (int row = 0; row < numRows; row++) {
			int rowX = (int)scrollX + octaveWidth * row;
			int rowY = getHeight() * row / numRows;
			int keyStart = row * 88;
			int keyEnd = keyStart + 88;
	
			// White keys first so the black keys are drawn on top of them
			for (int i = keyStart; i < keyEnd; i++) {
				Key key = keys.get(i);
				if (key.isWhite) {
					if (key.draw(canvas, rowX, rowY, drawMode)) {
						didDraw = true;
					}
				}
			}
	
			for (int i = keyStart; i < keyEnd; i++) {
				Key key = keys.get(i);
				if (!key.isWhite) {
					if (key.draw(canvas, rowX, rowY, drawMode)) {
						didDraw = true;
					}
				}
			}
	
		}
		return didDraw;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Rounding to whole pixels means easing steps that don't move a pixel keep the cheap HQ
		// mode.
		int scrollXInt = Math.round(scrollX) - bufferOffset;
		int drawMode = Key.DRAW_MODE_HQ;
		// Same position as last frame but not the frame before means scrolling just stopped, which
		// triggers one full filtered repaint. A changed position overrides this with an unfiltered
		// full repaint.
		if (oldScrollX == scrollXInt && oldOldScrollX != oldScrollX) {
			drawMode = Key.DRAW_MODE_REDRAW_HQ;
		}
		if (oldScrollX != scrollXInt) {
			drawMode = Key.DRAW_MODE_REDRAW_LQ;
		}
		
		// Forced modes repaint every key in range, so the buffer is cleared to black first.
		if (drawMode == Key.DRAW_MODE_REDRAW_LQ || drawMode == Key.DRAW_MODE_REDRAW_HQ) {
			Paint p = new Paint();
			p.setColor(0xff000000);
			p.setStyle(Paint.Style.FILL);
			bufferCanvas.drawRect(0, 0, screenWidth, screenHeight, p);
		}
	
		draw(bufferCanvas, drawMode); 
	
		canvas.drawBitmap(bufferBitmap, 0, 0, null);
		
		// Requests another frame while moving, so the frame after the stop gets the filtered pass.
		if (drawMode == Key.DRAW_MODE_REDRAW_LQ) {
			postInvalidate();
		}
		oldOldScrollX = oldScrollX;
		oldScrollX = scrollXInt;
 
		long time = System.currentTimeMillis();
		float frameTime = (int)(time - lastFrameTime);
		// Exponential moving average in which each new frame weighs 30%; it is logged when the
		// second changes.
		fps = 1000f / frameTime * 0.3f + fps * 0.7f;
		
		if (lastFrameTime / 1000 != time / 1000) {
			Log.i("FPS", "FPS: " + fps);
		}
		lastFrameTime = time;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public Key getKeyForPoint(int x, int y) {
		// Returns the first hit in list order, so lower indices win where hit areas overlap;
		// returns null if no key is hit.
		for (Key key : keys) {
			if (key.isHit(x, y)) {
				return key;
			}
		}

		return null;
	}

	public Key getKeyForPointerId(int pointerId) {
		int len = keys.size();
		for (int i = 0; i < len; i++) {
			Key key = keys.get(i);
			// Keys start with pointerId -1, so asking for -1 returns the first key without a
			// pointer.
			if (key.pointerId == pointerId) {
				return key;
			}
		}

		return null;
	}

	public int getFirstWhiteKey() {
	    // Worked example: with octave 700, key 100 and targetScrollX -1460, the octave column is
	    // 2, the key is (1460 - 1400) / 100 + 0.5 truncated to 1, and two rows give -7 + 14 + 1 =
	    // 8. An index of 7 wraps into the next octave.
	    int keyWidth = (int)((Resources.OCTAVE_WIDTH * keyboardScale) / 7 + 0.5f);
	    int firstOctaveCol = (int)(-targetScrollX / octaveWidth);
	    int firstX = (int)(-(targetScrollX + firstOctaveCol * octaveWidth) / (float)keyWidth + 0.5f);
	    if (firstX == 7) {
	      firstOctaveCol++;
	      firstX = 0;
	    }
	    int whiteKeyNumber = -(numRows - 1) * 7 + firstOctaveCol * 7 + firstX;
	    return whiteKeyNumber;
	}

	public int getFullWidth() {
		return (int)((Resources.OCTAVE_WIDTH * 7 + 348) * keyboardScale);
	}
	
	public void scrollToNearestKey(int direction) {
	    // Snaps targetScrollX to a white-key edge: direction -1 rounds the key index up, 1
	    // truncates, 0 rounds to nearest, and any other value uses index 0. Positions already on a
	    // multiple of the rounded key width are left alone.
	    float keyWidth = (Resources.OCTAVE_WIDTH * keyboardScale) / 7;
	    int keyWidth2 = (int)(keyWidth + 0.5f);
	    int firstOctaveCol = (int)(-targetScrollX / octaveWidth);
	    int firstX = (int)targetScrollX % keyWidth2;
	    if (firstX != 0) {
		    int x = 0;
		    if (direction == -1) {
		    	x = (int)(-(targetScrollX + firstOctaveCol * octaveWidth) / keyWidth + 1);
		    } else if (direction == 1) {
		    	x = (int)(-(targetScrollX + firstOctaveCol * octaveWidth) / keyWidth);
		    } else if (direction == 0) {
		    	x = (int)(-(targetScrollX + firstOctaveCol * octaveWidth) / keyWidth + 0.5f);
		    }
		    if (x == 7) {
		      firstOctaveCol++;
		      x = 0;
		    }
		    // Index 0 is the slot-9 key at the octave start. Indexes 1 to 6 map to slots 11, 0, 2,
		    // 4, 5 and 7, and the last five of these lie in the next octave, hence the added
		    // octave width.
		    float keyboardOffset = firstOctaveCol * octaveWidth;
		    if (x == 0) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[9] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale);
		    }
		    if (x == 1) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[11] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale);
		    }
		    if (x == 2) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[0] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale) + octaveWidth;
		    }
		    if (x == 3) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[2] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale) + octaveWidth;
		    }
		    if (x == 4) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[4] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale) + octaveWidth;
		    }
		    if (x == 5) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[5] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale) + octaveWidth;
		    }
		    if (x == 6) {
		      keyboardOffset += (Resources.KEY_OFFSET_X[7] * keyboardScale - Resources.KEY_OFFSET_X[9] * keyboardScale) + octaveWidth;
		    }
		    targetScrollX = -keyboardOffset;
		    limitScroll();
	    }
	}
	
	public void limitScroll() {
	    int totalWidth = (int)((Resources.OCTAVE_WIDTH * 7 + 348) * keyboardScale);
		// The upper bound keeps the last row, shifted right by numRows-1 octaves, from starting
		// right of the left edge. The lower bound keeps row 0's right end at or beyond the
		// screen's right edge, and it wins when the keyboard is narrower than the screen because
		// it is applied second.
		int scrollMin = (int)(-(numRows - 1) * (Resources.OCTAVE_WIDTH * keyboardScale));
	    int scrollMax = -totalWidth + screenWidth;
	    if (scrollX > scrollMin) {
	    	scrollX = scrollMin;
	    }
	    if (scrollX < scrollMax) {
	    	scrollX = scrollMax;
	    }
	    if (targetScrollX > scrollMin) {
	    	targetScrollX = scrollMin;
	    }
	    if (targetScrollX < scrollMax) {
	    	targetScrollX = scrollMax;
	    }
	}

	public void scroll() {
	    // Each call moves a fifth of the remaining distance, with a minimum step of 0.5, and snaps
	    // when closer than 0.5: d = 100 steps 20, d = 2 steps 0.5 instead of 0.4, and d = 0.3
	    // lands on the target.
	    float d = targetScrollX - scrollX;
	    float step = d / 5;
	    if (step > -0.5f && step < 0.5f && d > 0) {
	      step = 0.5f;
	    }
	    if (step > -0.5f && step < 0.5f && d < 0) {
	      step = -0.5f;
	    }

		sOldOldScrollX = sOldScrollX;
	    sOldScrollX = Math.round(scrollX) - bufferOffset;
	    if (d < 0.5 && d > -0.5) {
	      scrollX = targetScrollX;
	    } else {
	      scrollX += step;
	    }
	 
	    int n1 = Math.round(scrollX) - bufferOffset;
	    // Invalidates only when the rounded pixel position changed.
	    if (sOldScrollX != n1)  {
	      postInvalidate();
	    }
	    
	}

}
