/*
 * Horizontal carousel that draws a list of bitmaps centred one after another, half the view width
 * apart, and lets the user drag, swipe or tap them. While a finger is down, touch events move
 * scrollX directly. On release, targetScrollX is set to an item's position, and onDraw keeps
 * calling scroll() and postInvalidate() until scrollX reaches it. bitmaps and bitmapsAplha are
 * parallel lists indexed by item, and items added with alpha 0 fade in by 30 per frame. The
 * selected position and the index passed to the click listener are both derived from scrollX
 * divided by getItemWidth(), so they depend on the current view width.
 */
package com.tordaro.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ViewScroll extends LinearLayout {
	/**
	 * Pixel offset of the carousel, where item i is centred when scrollX equals i *
	 * getItemWidth().
	 */
	private float scrollX;
	/**
	 * Position that scroll() eases scrollX toward; clipScroll keeps it within 0..getItemWidth() *
	 * (count - 1).
	 */
	private float targetScrollX;
	private int oldPointerX;
	private int oldPointerY;
	private ArrayList<Bitmap> bitmaps;
	/**
	 * Per-item alpha from 0 to 255, at the same index as bitmaps; onDraw only walks as far as the
	 * shorter list.
	 */
	private ArrayList<Integer> bitmapsAplha;
	private int pointerDownX;
	private int pointerDownY;
	private long pointerDownTime;
	private boolean isDragging;
	/**
	 * A quick swipe steps to a neighbour only if the drag itself did not already change the
	 * selected position.
	 */
	private int indexWhenTouchBegins;
	/**
	 * Called with a null parent and view; only the position argument is filled in.
	 */
	private AdapterView.OnItemClickListener itemClickListener;
	/*
	 * Minimal scroll during touch event. It is used to distinguish
	 * click and scroll. Different for different devices depends on
	 * screen resolution.
	 */
	private static int CLICK_THRESHOLD = 50;
	/*
	 * Minimal distance to handle user gesture swipe left or right
	 * as a command to select previous/next item. Device dependent.
	 */
	private static int SWIPE_GAP = 30;
	/*
	 * Maximal duration of gesture swipe. It is used to distinguish
	 * click and swipe.
	 */
	private static final int SWIPE_DELAY = 300;
	/*
	 * Finger travel distance since touch down.
	 * It is used to distinguish clicks and scrolls.
	 */
	private int shiftSinceTouchDown;
	/*
	 * Coefficient of scroll speed.
	 */
	private static final float SCROLL_SPEED = 0.25f;

	public ViewScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ViewScroll(Context context) {
		super(context);
		init();
	}
	
	private void init() {
        Log.i("viewScroll", "init");
        bitmaps = new ArrayList<Bitmap>();
        bitmapsAplha = new ArrayList<Integer>();
        // The context must be an Activity, or this cast throws ClassCastException.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        // Thresholds scale with display width relative to 800 px, so width 480 gives
        // CLICK_THRESHOLD 30 and SWIPE_GAP 18; they are static, so the latest instance sets them
        // for all.
        CLICK_THRESHOLD = display.getWidth() * 50 / 800;
        SWIPE_GAP       = display.getWidth() * 30 / 800;
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // The first item is centred at the view's centre minus scrollX, and each later item is one
        // item width further right.
        float x = getWidth() / 2  - scrollX;
        float y = getHeight() / 2;
        
        int resizedBitmapWidth  = getBitmapWidth();
        // Items are drawn as squares, stretched from the bitmap's full size.
        int resizedBitmapHeight = resizedBitmapWidth;

        // A null bitmap is not drawn, but its slot is kept, so later items stay in place.
        for (int i = 0; i < bitmaps.size() && i < bitmapsAplha.size(); i++) {
        	Bitmap bitmap = bitmaps.get(i);
        	if (bitmap != null) {
    			Paint paint = new Paint();
        		paint.setAlpha(bitmapsAplha.get(i));
        		
 		        int tx = (int)(x - resizedBitmapWidth / 2);
		        int ty = (int)(y - resizedBitmapHeight / 2) ;
		        
        		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), 
        				new Rect(tx, ty, tx + resizedBitmapWidth, ty + resizedBitmapHeight), paint);
        	}	
        	x += getItemWidth();
        } 
        

        
        // Each frame raises every unfinished alpha by 30 and requests another frame, so an item
        // starting at 0 reaches 255 on the ninth frame (240, then 270 clamped).
        for (int i = 0; i < bitmapsAplha.size(); i++) {
        	int alpha = bitmapsAplha.get(i); 
        	if (alpha < 255) {
        		alpha += 30;
        		if (alpha > 255) 
        			alpha = 255;
        		bitmapsAplha.set(i, alpha);
   				postInvalidate();
        	}
        }
        // Compared as ints so that sub-pixel leftovers end the redraw loop; while dragging, the
        // finger moves scrollX, so easing is skipped.
        if ((int)targetScrollX != (int)scrollX) {
        	if (!isDragging)
        		scroll();
        	postInvalidate();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
        int pointerCount = event.getPointerCount();
        boolean handled = true;
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) 
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        
        int pointerX = (int)event.getX(pointerIndex);
        int pointerY = (int)event.getY(pointerIndex);
        // Multi-touch gestures and an empty carousel are not consumed, and the pointer history is
        // not updated for them.
        if (pointerCount > 1) {
            handled = false;
        } else {
        	if (bitmaps.size() == 0) {
        		handled = false;
        	} else {
	            switch (action & MotionEvent.ACTION_MASK) {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_POINTER_DOWN:
	                	shiftSinceTouchDown = 0;
	                	pointerDownTime = System.currentTimeMillis();
	                	indexWhenTouchBegins = getSelectedItemPosition();
	                	pointerDownX = pointerX;
	                	pointerDownY = pointerY;
	                	isDragging = true;
	                    break;
	
	                case MotionEvent.ACTION_MOVE:
	                	int dx = pointerX - oldPointerX;
	                	// Drag moves are halved within 5 px of either end for a rubber-band feel;
	                	// only targetScrollX is clamped, so scrollX can pass the ends until
	                	// release.
	                	if (isOnTheEdge())
	                		dx = (int)(dx * 0.5f);
	                	scrollX -= dx;
	                	targetScrollX = scrollX;
	                	clipScroll();
	                	postInvalidate();
	                	
	                	int xDiff = Math.abs(pointerX - oldPointerX);
	                	int yDiff = Math.abs(pointerY - oldPointerY);
	                	// Accumulates horizontal plus vertical travel of every move event, so
	                	// wiggling counts even without net displacement.
	                	shiftSinceTouchDown += xDiff + yDiff;
	                	break;
	
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_POINTER_UP:
	                	isDragging = false;
	                	float timeFromBeginTouch = System.currentTimeMillis() - pointerDownTime;
	                	// a quick swipe moves to the neighbour item, otherwise snap to the nearest one
	                	targetScrollX = getItemWidth() * getSelectedItemPosition();
	                	// With width 800 (SWIPE_GAP 30), a release within 300 ms that is 40 px
	                	// right of the down point selects the previous item, and 40 px left
	                	// selects the next one.
	                	if (timeFromBeginTouch < SWIPE_DELAY && indexWhenTouchBegins == getSelectedItemPosition()) {
		                	if (pointerX - SWIPE_GAP > pointerDownX) {
		                		selectItemAtPosition(getSelectedItemPosition() - 1, true);
		                	}
		                	if (pointerX + SWIPE_GAP < pointerDownX) {
		                		selectItemAtPosition(getSelectedItemPosition() + 1, true);
		                	}
	                	}
	                	postInvalidate();
	                	

	                	// A short, nearly still touch counts as a tap and reports the position
	                	// computed from the current scrollX.
	                	if (timeFromBeginTouch < SWIPE_DELAY && shiftSinceTouchDown < CLICK_THRESHOLD) {
	            			if (itemClickListener != null) {
	            				itemClickListener.onItemClick(null, null, getSelectedItemPosition(), 0);
	            			}
	                	}
	                    break;
	            }
	            // Move deltas are measured against the previous handled event, not the down point.
	            oldPointerX = pointerX;
	            oldPointerY = pointerY;
        	}
        }
        return handled;
    }

	private static Bitmap bitmapFromView(View view) {
	    // Layout params width and height must be positive pixel sizes; MATCH_PARENT or
	    // WRAP_CONTENT are negative and make createBitmap throw.
	    Bitmap returnedBitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(returnedBitmap);
	        view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
	 
	    view.draw(canvas);
	    return returnedBitmap;
	}
	
	private int getItemWidth() {
		// Spacing is half the view width, so neighbouring items show on both sides of the centred
		// one.
		return getWidth() / 2;
	}		
	
    private int getBitmapWidth() {
    	// Drawn size is 37.5% of the view width, e.g. 300 px for an 800 px view.
    	return getWidth() * 375 / 1000;
    }
    
    private boolean isOnTheEdge() {
    	int offset = 5; 
    	// With a single item the range collapses to 0, so any scroll counts as being on the edge.
    	return(scrollX < offset || scrollX > getItemWidth() * (bitmaps.size() - 1) - offset);
    }

    private void scroll() {
        float MIN_SPEED = 2;
        float MAX_SPEED = 50;
        float K = SCROLL_SPEED;
    	// Jumps longer than one item lift the speed cap and lower the easing factor.
    	if (Math.abs(targetScrollX - scrollX) > getItemWidth()) {
    		MAX_SPEED = 10000;
    		K *= 0.6f;	
    	}
    	if (isOnTheEdge()) 
    		K *= 0.5f;

    	// Example with item width 400 and 400 px to go: 400 * 0.25 = 100, capped to 50; near the
    	// end, 6 px gives 1.5, raised to the 2 px minimum.
    	float floatDelta = (targetScrollX - scrollX) * K;
    	if (floatDelta > 0 && floatDelta < MIN_SPEED) {
    		floatDelta = MIN_SPEED;
    	}
    	if (floatDelta < 0 && floatDelta > -MIN_SPEED) {
    		floatDelta = -MIN_SPEED;
    	}
    	if (floatDelta > MAX_SPEED) 
    		floatDelta = MAX_SPEED;
    	if (floatDelta < -MAX_SPEED) 
    		floatDelta = -MAX_SPEED;

    	// Lands exactly on the target instead of overshooting with the minimum step.
    	if ((floatDelta > 0 && (targetScrollX - scrollX) < floatDelta) ||
    		(floatDelta < 0 && (targetScrollX - scrollX) > floatDelta)) 
    		scrollX = targetScrollX;
    	else 
    		scrollX += floatDelta;
    }
    
    private void clipScroll() {
        int maxScroll = getItemWidth() * (bitmaps.size() - 1);
        if (bitmaps.size() == 0) {
        	maxScroll = 0;
        }
        if (targetScrollX < 0) {
        	targetScrollX = 0;
        }
    	if (targetScrollX > maxScroll) {
    		targetScrollX = maxScroll;
    	}
    }

    public void setBitmap(Bitmap bitmap, int index) {
    	// The index must already exist, or set throws; the item shows at full opacity at once.
    	bitmaps.set(index, bitmap);
    	bitmapsAplha.set(index, 255);
    	postInvalidate();
    }
    
    public void setBitmapAnimated(Bitmap bitmap, int index) {
    	bitmaps.set(index, bitmap);
    	bitmapsAplha.set(index, 0);
    	postInvalidate();
    }    
    
    public void addBitmap(Bitmap bitmap) {
    	bitmaps.add(bitmap);
    	// Appended items start invisible and fade in over the next frames.
    	bitmapsAplha.add(0);
    	postInvalidate();
    }    
   
    public void clear() {
    	bitmaps.clear();
    	bitmapsAplha.clear();
    	postInvalidate();
    }    
    
    public int getSelectedItemPosition() {
        // Rounds to the nearest item: scrollX 250 with item width 400 gives 0.5 + 0.625 = 1.125,
        // so position 1; an empty list returns -1 because the upper clamp runs last.
        int position = (int)(0.5f + scrollX / getItemWidth());
    	if (position < 0) 
    		position = 0;
    	if (position > bitmaps.size() - 1) 
    		position = bitmaps.size() - 1;
    	return position;
    }
    
    public void  selectItemAtPosition(int index, boolean animated) {
    	if (index < 0) 
    		index = 0;
    	if (index > bitmaps.size() - 1) 
    		index = bitmaps.size() - 1;
        // Out-of-range indexes are clamped first, but an empty list still yields index -1 and a
        // negative target.
        targetScrollX = getItemWidth() * index;
        if (!animated)
        	scrollX = targetScrollX;
    	postInvalidate();
    }

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}    
}
