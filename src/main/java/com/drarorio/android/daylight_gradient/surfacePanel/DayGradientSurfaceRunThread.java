/*
 * A background loop that draws the surface through the shared DrawerClass at most once per
 * wall-clock minute, checking once a second. redraw draws an extra frame at once on the calling
 * thread. setRunning(false) makes the loop end after its current sleep.
 */
package com.drarorio.android.daylight_gradient.surfacePanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import com.drarorio.android.daylight_gradient.DrawerClass;

public class DayGradientSurfaceRunThread extends Thread {

	Context context;
	SurfaceHolder surfaceHolder;

	/**
	 * Volatile so a flag set from another thread through setRunning is seen by run.
	 */
	volatile boolean mRun;

	Canvas mcanvas;
	DayGradientSurface msurfacePanel;

	/**
	 * The minute since the epoch of the last frame drawn. It starts at 0, so the first pass draws.
	 * For example, at 125,000 ms the time is minute 2: if lastDraw is 1, a frame is drawn and
	 * lastDraw becomes 2.
	 */
	private long lastDraw;
	private DrawerClass drawer;

	public DayGradientSurfaceRunThread(DrawerClass drawerClass,
			SurfaceHolder sholder, Context c, DayGradientSurface spanel) {
		surfaceHolder = sholder;
		context = c;
		mRun = false;
		msurfacePanel = spanel;
		 drawer=drawerClass;
	}


	void setRunning(boolean running) {

		
		mRun = running;
		
	}

	@Override
	public void run() {

		super.run();

		// redraw at most once per minute, checking every second
		while (mRun) {
			if (lastDraw < (int) (System.currentTimeMillis() / 1000 / 60)) {
				mcanvas = surfaceHolder.lockCanvas();
				// A null canvas skips the frame and leaves lastDraw as it was, so drawing is tried
				// again a second later.
				if (mcanvas != null) {
					drawer.doDraw(mcanvas);
					lastDraw = (int) (System.currentTimeMillis() / 1000 / 60);
					Log.v("DayGradientSurface", "rendered at time: "+ String.valueOf((int) (System.currentTimeMillis() / 1000 / 60)));
					surfaceHolder.unlockCanvasAndPost(mcanvas);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The canvas is unlocked only when the lock succeeded, and a failed lock is only logged.
	 */
	public void redraw() {
	    Canvas c = null;
	    try {
		c = surfaceHolder.lockCanvas();
		if (c != null) {
	        drawer.doDraw(c);
        }
	    } 
	    finally {
	       // do this in a finally so that if an exception is thrown
	       // during the above, we don't leave the Surface in an
	       // inconsistent state
	    	if(c != null){
	    		surfaceHolder.unlockCanvasAndPost(c);
	    	}
	    	else{
	    		Log.w("DayGradientSurface", "getHolder().lockCanvas() returned NULL");
	    	}
            
	    }

	}
}
