/*
 * Draws a horizontally scrollable bar chart of daily traffic from a TrafficReport onto a
 * translucent SurfaceView, with day and year/month labels and two arrow buttons at the screen
 * edges. Drawing happens off the UI thread: surfaceChanged sizes the layout with initLayout and
 * starts a DailyReportThread. That thread locks the surface, sets scaleMax through computeScale,
 * calls onDraw and steps scrollOffset while an arrow is held. onTouchEvent starts a new thread for
 * each arrow press, and stopScroll clears its running flag. The thread reads the package-private
 * holder, usageSource, scaleMax and scrollDirection, and an older thread exits once drawThread no
 * longer refers to it.
 */
package com.minefen.flow_manager.View;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.data.TrafficReport;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DayReportView extends SurfaceView implements
		SurfaceHolder.Callback {
	/**
	 * Package-private so the draw thread can poll isReady on it before it settles the scale.
	 */
	TrafficReport usageSource;
	/**
	 * Fetched once in the constructor; computeScale reads indexes 0 through reportLength, so it
	 * must hold at least reportLength + 1 values.
	 */
	private long[] usageData;
	private int reportLength;
	// Drawing surface parameters
	private int viewWidth;
	private int viewHeight;
	private int topPadding;
	private int bottomPadding;
	// And drawing paramters related
	private int labelGap;
	private int barWidth;
	private int chartBottom;
	/**
	 * Pixel height that a full-scale bar maps to, chartBottom minus topPadding; kept as a double
	 * so the division by 100 in drawBar keeps its fraction.
	 */
	private double chartHeight;
	/**
	 * Half a bar; a quarter of it, one eighth of barWidth, is trimmed from each side of every bar.
	 */
	private int barPadding;
	// Maximum scroll distance
	private int maxScroll;
	// Paints
	private Paint valuePaint;
	private Paint highlightPaint;
	private Paint axisPaint;
	private Paint labelPaint;
	private Paint dayPaint;
	// Bitmap of scroll arrow
	private Bitmap rightArrows[];
	/**
	 * Index 0 holds the unselected image and index 1 the selected one; leftPressed and
	 * rightPressed pick between them.
	 */
	private Bitmap leftArrows[];
	// State parameters
	int scaleMax;
	// Scrolling state
	private final byte stateIdle = 0;
	/**
	 * Set while the right arrow is held; the thread then calls scrollLeft each frame, bringing
	 * higher-indexed, older days into view.
	 */
	final byte stateScrollRight = 1;
	/**
	 * Set while the left arrow is held; the thread then calls scrollRight, moving back toward
	 * today's bar at the left edge.
	 */
	final byte stateScrollLeft = 2;
	/**
	 * Written on the UI thread and read by the draw thread each frame; stopMode and stateIdle
	 * share the value 0.
	 */
	byte scrollDirection = stateIdle;
	// Scroll mode
	private final byte stopMode = 0;
	private final byte runMode = 1;
	// Touch state
	private int touchX;
	/**
	 * 1 while that arrow is held, otherwise 0.
	 */
	private byte leftPressed = 0;
	private byte rightPressed = 0;
	// Distance of scrolling of chart
	private int scrollOffset;
	// Thread
	SurfaceHolder holder;
	/**
	 * The newest draw thread; each thread loops only while this field still refers to it, so
	 * assigning a new thread retires the old one after its current frame.
	 */
	volatile DailyReportThread drawThread;
	// Parent activity
	private Main activity = null;
	// Related constancts
	private final int[] monthNumbers = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	public DayReportView(Main parentActivity, TrafficReport source) {
		super(parentActivity);

		// Get related data
		activity = parentActivity;
		usageData = source.getDailyFlow();
		usageSource = source;

		// Configure surface
		this.setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}

	/**
	 * Picks the largest unit the value strictly exceeds, so exactly 1024 prints as 1024B;
	 * 1,500,000 bytes is 1.43 MiB and prints as 1M, and only gigabytes get two decimals, as in
	 * 2.00G for 2,147,483,648.
	 */
	private String formatBytes(double bytes) {
		String str;

		if (bytes > 1073741824) {
			DecimalFormat df = new DecimalFormat("0.00");
			str = df.format(bytes / 1024 / 1024 / 1024) + "G";
		} else if (bytes > 1048576) {
			DecimalFormat df = new DecimalFormat("0");
			str = df.format(bytes / 1024 / 1024) + "M";
		} else if (bytes > 1024) {
			DecimalFormat df = new DecimalFormat("0");
			str = df.format(bytes / 1024) + "K";
		} else {
			DecimalFormat df = new DecimalFormat("0");
			str = df.format(bytes) + "B";
		}

		return str;
	}

	/**
	 * Maps megabytes to height so that scaleMax * 100 MB fills chartHeight: with scaleMax 3, a 150
	 * MB entry gives posY = chartHeight - 50 * chartHeight / 100. Bar index spans barWidth *
	 * (index - 1) to barWidth * index plus scrollOffset, inset by barPadding / 4 on each side; for
	 * barWidth 50, bar 1 covers x 6 to 44. Tall bars are clamped to start at 2 * topPadding, and
	 * zero entries draw neither label nor bar.
	 */
	private void drawBar(int index, Canvas canvas, Paint paint) {
		double value = usageData[index];
		float posY = 0;
		posY = (float) (chartHeight - value / 1024 / 1024 / scaleMax
				* (chartHeight / 100));

		if (value != 0) {
			// Draw upper label
			if (posY < topPadding + topPadding)
				posY = topPadding + topPadding;
			canvas.drawText(formatBytes(value), barWidth * (index - 1)
					+ barPadding / 4 + scrollOffset, posY - labelGap, paint);

			// Draw bar
			canvas.drawRect(barWidth * (index - 1) + barPadding / 4
					+ scrollOffset, posY, barWidth * index - barPadding / 4
					+ scrollOffset, chartBottom, paint);
		}
	}

	/**
	 * Needs viewWidth and viewHeight from surfaceChanged and runs on every size change, rebuilding
	 * bitmaps and paints; fourteen bars fit across the view.
	 */
	private void initLayout() {
		int dateTextSize = activity.getResources().getDimensionPixelSize(
				R.dimen.sp10);
		labelGap = activity.getResources().getDimensionPixelSize(R.dimen.sp05);
		bottomPadding = activity.getResources().getDimensionPixelSize(
				R.dimen.sp17);
		reportLength = Integer.parseInt(activity
				.getString(R.string.date_report_len));
		barWidth = viewWidth / 14;
		// Integer division: with reportLength 28 the chart can move two view widths left, and with
		// 27 only one.
		maxScroll = viewWidth * (reportLength / 14);
		barPadding = barWidth / 2;
		topPadding = activity.getResources().getDimensionPixelSize(R.dimen.sp30);
		chartBottom = viewHeight - bottomPadding;
		chartHeight = chartBottom - topPadding;

		// Create bitmaps
		rightArrows = new Bitmap[2];
		leftArrows = new Bitmap[2];
		rightArrows[0] = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.report_right_unselect);
		rightArrows[1] = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.report_right_select);
		leftArrows[0] = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.report_left_unselect);
		leftArrows[1] = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.report_left_select);

		// Set up paint
		valuePaint = new Paint();
		highlightPaint = new Paint();
		axisPaint = new Paint();
		labelPaint = new Paint();
		dayPaint = new Paint();
		valuePaint.setTextSize(dateTextSize);
		highlightPaint.setTextSize(dateTextSize);
		axisPaint.setTextSize(dateTextSize);
		// Year/month text is as tall as topPadding and has its baseline at topPadding, so it fills
		// the band above the chart.
		labelPaint.setTextSize(topPadding);
		dayPaint.setTextSize(bottomPadding - 5);
		valuePaint.setColor(activity.getResources()
				.getColor(R.color.custom_pink));
		highlightPaint.setColor(activity.getResources().getColor(
				R.color.custom_yallow));
		axisPaint.setColor(Color.WHITE);
		labelPaint.setColor(Color.WHITE);
		dayPaint.setColor(Color.WHITE);
		valuePaint.setAntiAlias(true);
		highlightPaint.setAntiAlias(true);
		axisPaint.setAntiAlias(true);
		labelPaint.setAntiAlias(true);
		dayPaint.setAntiAlias(true);
		valuePaint.setAlpha(175);
		highlightPaint.setAlpha(175);
		labelPaint.setAlpha(175);
		dayPaint.setAlpha(175);
		valuePaint.setShadowLayer(2, 2, 2, Color.BLACK);
		highlightPaint.setShadowLayer(2, 2, 2, Color.BLACK);
		labelPaint.setShadowLayer(2, 2, 2, Color.BLACK);
		dayPaint.setShadowLayer(2, 2, 2, Color.BLACK);
	}

	/**
	 * Returns the full chart height in hundreds of megabytes plus one step: a largest entry of 250
	 * MB gives 250 / 100 = 2, plus 1, so 3 and a 300 MB ceiling; an all-zero array gives 1. Index
	 * 0 is included although onDraw never draws it.
	 */
	final int computeScale() {
		long max = 0;

		long value;

		// Loop through the array
		for (int i = 0; i <= reportLength; i++) {
			value = usageData[i];
			if (value > max)
				max = value;
		}

		// Compute scale
		return (int) (max / 1024 / 1024 / 100) + 1;
	}

	/**
	 * Steps 10 pixels per frame; scrollOffset stays between -maxScroll and 0 and is added to every
	 * chart x coordinate, while the arrows stay fixed.
	 */
	final void scrollLeft() {
		scrollOffset = scrollOffset - 10;

		// Boundary check
		if (scrollOffset <= maxScroll * -1)
			scrollOffset = maxScroll * -1;
	}

	final void scrollRight() {
		scrollOffset = scrollOffset + 10;

		// Boundary check
		if (scrollOffset >= 0)
			scrollOffset = 0;
	}

	/**
	 * Does nothing before a draw thread exists; otherwise clears the scroll state and arrow
	 * highlights and clears the thread's running flag.
	 */
	public void stopScroll() {
		if (drawThread != null) {
			scrollDirection = stopMode;
			leftPressed = 0;
			rightPressed = 0;
			drawThread.setRunning(false);
		}
	}

	/**
	 * Runs on the draw thread with a locked canvas, cleared to transparent first because the
	 * surface is translucent. Odd indexes get highlightPaint and a day label, one day earlier per
	 * step starting with today at bar 1; even indexes get valuePaint and no label.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Clear canvas
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw
		Calendar cal = Calendar.getInstance();
		int year;
		int month;
		int day;
		String monthBuffer = "";
		int offset = 0;
		// Starting one day ahead makes the first pass of the loop land on today.
		cal.add(Calendar.DATE, 1);
		for (int i = 1; i <= reportLength; i = i + 2) {
			cal.add(Calendar.DATE, -1);
			year = cal.get(Calendar.YEAR);
			// Calendar months are 0-based; monthNumbers turns them into 1 to 12.
			month = monthNumbers[cal.get(Calendar.MONTH)];
			day = cal.get(Calendar.DATE);

			// Draw year/month
			if (i == 1) {
				canvas.drawText(
						" " + String.format("%04d", year) + "/"
								+ String.format("%02d", month), 0 + scrollOffset, topPadding,
						labelPaint);
				offset = 0;
			}
			
			if (i != 1 && !monthBuffer.equals(String.format("%02d", month))) {
				// offset grows by 2 per dated bar since the last label; at 4 or less the new label
				// moves to barWidth * (i + 3) to keep clear of the previous one. Example: on the
				// 1st, bar 1 labels this month and bar 3 starts the previous month with offset 2,
				// so its label goes at barWidth * 6 instead of barWidth * 2.
				if (offset <= 4) {
					canvas.drawText(
							" " + String.format("%04d", year) + "/"
									+ String.format("%02d", month),
							barWidth * (i + 3) + scrollOffset, topPadding,
							labelPaint);
				} else {
					canvas.drawText(
							" " + String.format("%04d", year) + "/"
									+ String.format("%02d", month),
							barWidth * (i - 1) + scrollOffset, topPadding,
							labelPaint);
				}
				offset = 0;
			}

			monthBuffer = String.format("%02d", month);
			
			offset = offset + 2;

			// Draw date
			canvas.drawText(String.format("%02d", day),
					barWidth * (i - 1) + barWidth / 5 * 3 + scrollOffset,
					chartBottom + bottomPadding - 5, dayPaint);

			drawBar(i, canvas, highlightPaint);
		}

		for (int i = 2; i <= reportLength; i = i + 2) {
			drawBar(i, canvas, valuePaint);
		}

		// Draw separate line
		canvas.drawLine(0, chartBottom, maxScroll, chartBottom, axisPaint);
		// Arrows ignore scrollOffset, so they stay at the screen edges, vertically centred on half
		// of chartBottom.
		canvas.drawBitmap(leftArrows[leftPressed], 0, chartBottom / 2
				- leftArrows[leftPressed].getHeight() / 2, axisPaint);
		canvas.drawBitmap(rightArrows[rightPressed], viewWidth
				- rightArrows[rightPressed].getWidth(), chartBottom / 2
				- leftArrows[rightPressed].getHeight() / 2, axisPaint);
	}

	/**
	 * A press within an arrow's width starts a new running thread, replacing any earlier one. A
	 * move of 5 pixels or more from the previous event stops scrolling, as do lifting and
	 * cancelling; since touchX is reset on every move, drift is measured per event, not in total.
	 * Returning true keeps the gesture's later events coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Getting the initial x-coordinate during pressing state
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = (int) event.getX();
			if (event.getX() < leftArrows[leftPressed].getWidth()) {
				scrollDirection = stateScrollLeft;
				leftPressed = 1;
				drawThread = new DailyReportThread(this);
				drawThread.setRunning(true);
				drawThread.start();
			} else if (event.getX() > viewWidth
					- rightArrows[rightPressed].getWidth()) {
				scrollDirection = stateScrollRight;
				rightPressed = 1;
				drawThread = new DailyReportThread(this);
				drawThread.setRunning(true);
				drawThread.start();
			}
		}

		// When the action is of motion event
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Calculate the difference between the original x-coordinate and the
			// x-coordinate
			int diff = (int) (event.getX() - touchX);
			// Small movements are ignored, a larger one stops the scrolling
			if (diff > -5 && diff < 5);
			// We do no operation
			else {
				stopScroll();
			}
			touchX = (int) event.getX();
		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopScroll();
		}
		return true;
	}

	/**
	 * Redraws the chart from its TrafficReport on a new draw thread, which recomputes the scale.
	 */
	public void reload() {
		// Not set running, so the thread draws only until a frame sees the report ready; it needs
		// initLayout to have run first.
		drawThread = new DailyReportThread(this);
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		viewWidth = width;
		viewHeight = height;
		initLayout();

		// Takes over from any earlier thread, which exits after its current frame.
		drawThread = new DailyReportThread(this);
		drawThread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Resetting scrollOffset makes a recreated surface open on today's bar again.
		drawThread.running = false;
		scrollDirection = stateIdle;
		scrollOffset = 0;
	}
}
