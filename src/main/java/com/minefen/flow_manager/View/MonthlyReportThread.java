package com.minefen.flow_manager.View;

import android.graphics.Canvas;

/**
 * Draws MonthReportView frames on its own thread.
 */
class MonthlyReportThread extends Thread {
	final MonthReportView view;
	volatile boolean running = false;

	MonthlyReportThread(MonthReportView drawView) {
		super();
		view = drawView;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		Canvas canvas;
		Boolean firstRun = true;
		
		do {
			canvas = view.holder.lockCanvas(null);

			try {
				// Before motion is started, compute the scale information
				if (firstRun) {
					// The scale is recomputed on every frame until one starts with the data ready.
					firstRun = !view.usageSource.isReady();
					view.scaleMax = view.computeScale();
				}

				view.onDraw(canvas);

				// Do specific motion while an arrow is held
				if (view.scrollDirection == view.stateScrollRight) {
					view.scrollLeft();
				} else if (view.scrollDirection == view.stateScrollLeft) {
					view.scrollRight();
				}
			} catch (Exception e) {
				// Any failure, including a null canvas, ends the thread's own run. The loop still
				// repeats until a frame has started with the data ready, unless the surface is gone.
				// Once the view has started a newer thread, this one ends after its frame.
				running = false;
			} finally {
				if (canvas != null) {
					view.holder.unlockCanvasAndPost(canvas);
				}
			}
		} while ((running || firstRun && canvas != null) && view.drawThread == this);
	}
}
