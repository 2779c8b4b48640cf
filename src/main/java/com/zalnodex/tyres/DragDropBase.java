/*
 * Touch listener that drags a floating picture of a row across the screen. onTouch routes down,
 * move, up and cancel events; onDown asks the subclass through getSourceInfo which view was
 * touched, draws it into a bitmap and adds it as a panel window, onMove repositions it, and onUp
 * or onCancel remove it. The dragview field marks whether a drag is in progress, and contains lets
 * subclasses test where it was dropped.
 */
package com.zalnodex.tyres;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public abstract class DragDropBase implements View.OnTouchListener {
	View dragview = null;
	WindowManager winman;
	/**
	 * One set of layout parameters serves every drag; the top-left gravity set in the constructor
	 * makes x and y absolute screen offsets.
	 */
	WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			PixelFormat.TRANSLUCENT
	);
	int offx,offy;

	public abstract View getSourceInfo(View v, MotionEvent  me);

	public DragDropBase(Activity activity) {
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		winman = activity.getWindowManager();
	}

	@Override
	public boolean onTouch(View v, MotionEvent  me) {
		boolean result;
		switch( me.getActionMasked() ) {
		case MotionEvent.ACTION_DOWN:
			result = onDown(v, me); break;
		case MotionEvent.ACTION_UP:
			result = onUp(v, me); break;
		case MotionEvent.ACTION_MOVE:
			result = onMove(v, me); break;
		case MotionEvent.ACTION_CANCEL:
			result = onCancel(v, me); break;
		default:
			// Other actions, such as extra pointers, are not consumed.
			result = false;
		}
		return result;
	}

	// starts a drag only when touched on the left half of the row, showing a floating copy of it
	private boolean onDown(View v, MotionEvent  me) {
		boolean result = false;
		View itemview = getSourceInfo(v, me);
		if( null == itemview )
			result = false;
		else {	
			int[] screenPos = new int[2];
			itemview.getLocationOnScreen(screenPos);
			int w  = itemview.getWidth();
			int h = itemview.getHeight();
			// me.getX is relative to the listened view, so touches past the row's half width
			// return false and start no drag.
			if( me.getX() > w/2 )
				result = false;
			else {
				Bitmap dragbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// The grey fill stays visible as a one-pixel border because the row is drawn
				// through a clip inset by one pixel on each side.
				dragbitmap.eraseColor(0xFFA0A0A0);
				Canvas canvas  = new Canvas(dragbitmap);
				canvas.clipRect(1, 1, canvas.getWidth()-1, canvas.getHeight()-1);
				itemview.draw(canvas);
				dragview = new ImageView(v.getContext());
				((ImageView) dragview).setImageBitmap(dragbitmap);
				lp.x = screenPos[0];
				// The offsets keep the grab point under the finger: a row at screen x 100 touched
				// at raw x 130 gives offx 30, so a move to raw x 200 places the copy at 170.
				offx = (int)me.getRawX() - lp.x;
				lp.y = screenPos[1];
				offy = (int)me.getRawY() - lp.y;
				winman.addView(dragview, lp);
				result = true;
			}
		}
		return result;
	}

	public boolean onMove(View v, MotionEvent  me) {
		boolean result;
		if( null == dragview ) {
			result = false;
		} else {
			lp.x = (int)me.getRawX() - offx;
			lp.y = (int)me.getRawY() - offy;
			winman.updateViewLayout(dragview, lp);
			result = true;
		}
		return result;
	}

	public boolean contains(View candidate, int scrx, int scry) {
		int[] loc = new int[2];
		candidate.getLocationOnScreen(loc);
		Rect trect = new Rect();
		candidate.getDrawingRect(trect);
		// The drawing rect is in the view's own coordinates, so it is shifted by the view's screen
		// position before the point is tested.
		trect.offset(loc[0], loc[1]);
		return trect.contains(scrx, scry);
	}

	public boolean onUp(View v, MotionEvent  me) {
		boolean result ;
		if( null == dragview ) {
			result = false;
		} else {
			winman.removeView(dragview);
			dragview = null;
			result = true;
		}
		return result;
	}

	public boolean onCancel(View v, MotionEvent  me) {
		boolean result ;
		if( null == dragview ) {
			result = false;
		} else {
			winman.removeView(dragview);
			dragview = null;
			result = true;
		}
		return result;
	}
}
