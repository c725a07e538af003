/*
 * Draws a strip that slides down from the top by a fraction, amount, between 0 and 1, dimming the
 * screen behind it and shading the parts of its miniature 52-white-key keyboard outside the
 * visible region. moveTo sets the fraction directly, hide lowers it on its own thread, and onDraw
 * keeps visibility in step with it. onSizeChanged stores the view size in static fields that
 * drawing uses.
 */
package com.tordaro.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ScrollBar extends View {
	public static final int SCROLL_BAR_KEYBOARD_Y = 28;
	public static final int SCROLL_BAR_KEYBOARD_HEIGHT = 92;
	public static final int ONSCREEN_SCROLL_BAR_KEYBOARD_HEIGHT = 80;

	public static int screenWidth, screenHeight;

	private int regionStart = 17;
	private int regionLength = 25;
	public boolean dimBackground = true;

	private volatile float amount = 0;

	public ScrollBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		moveTo(amount);
	}

	public void moveTo(float amt)
	{
		if (amt < 0)
			amt = 0;
		if (amt > 1)
			amt = 1;

		try {
			if (amount > 0 && amt == 0)
				setVisibility(INVISIBLE);
			if (amount == 0 && amt > 0)
				setVisibility(VISIBLE);
		}
		catch (Exception e) {
			Log.e("piano", "Error moving scrollBar: "+e);
		}

		amount = amt;
	}

	public void setVisibleRegion(int start, int length)
	{
		regionStart = start;
		regionLength = length;

		postInvalidate();
	}

	public void hide()
	{
		Thread hideThread = new Thread() {
			public void run() {
				while (amount>0) {
					// Steps of 0.1 every 16 ms take a full bar down to 0 in about ten frames.
					amount -= 0.1f;
					if (amount < 0)
						amount = 0;
					postInvalidate();

					try {
						Thread.sleep(16);
					}
					catch (InterruptedException e) {}
				}
			}
		};

		hideThread.start();
	}

	@Override
	public void onDraw(Canvas c)
	{
		super.onDraw(c);

		// hide changes amount off the UI thread and only posts a redraw, so visibility is
		// reconciled here.
		if (this.getVisibility() == VISIBLE && amount==0)
			this.setVisibility(INVISIBLE);
		if (this.getVisibility() == INVISIBLE && amount>0)
			this.setVisibility(VISIBLE);

		if (amount==0)
			return;

		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);

		c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

		if (dimBackground) {
			p.setAlpha((int)(100*amount));
			c.drawRect(0, 0, screenWidth, screenHeight, p);
		}

		// The layout is designed for an 800-pixel width, and koef rescales it.
		float koef = (float)screenWidth / 800;
		int scrollBarHeight = (int) (136.0 * koef);
		// An amount of 1 puts the top at 0; at width 1600 the height is 272, and an amount of 0.5
		// puts the top at -136, half above the screen.
		int scrollBarY = (int)((amount - 1) * scrollBarHeight);
		c.drawBitmap(Resources.scrollBarBitmap, null, new Rect(0, scrollBarY, screenWidth, scrollBarY + scrollBarHeight), new Paint(Paint.FILTER_BITMAP_FLAG));

		// The scroll bar keyboard spans 52 white keys
		int left = screenWidth * regionStart / 52;
		// At width 800 with region 17 and length 25, integer division gives left 261 and width
		// 384.
		int width = screenWidth * regionLength / 52;

		p.setAlpha(127);
		c.drawRect(0, (int)(SCROLL_BAR_KEYBOARD_Y*koef) + scrollBarY, left, (int)((SCROLL_BAR_KEYBOARD_Y + SCROLL_BAR_KEYBOARD_HEIGHT)*koef) + scrollBarY, p);
		c.drawRect(left+width, (int)(SCROLL_BAR_KEYBOARD_Y*koef) + scrollBarY, screenWidth, (int)((SCROLL_BAR_KEYBOARD_Y + SCROLL_BAR_KEYBOARD_HEIGHT)*koef) + scrollBarY, p);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		screenWidth = w;
		screenHeight = h;
	}
}
