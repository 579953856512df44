/*
 * Draws a scrollable bar chart of monthly traffic from a TrafficReport on a translucent
 * SurfaceView, with month numbers under the bars, year labels above and arrow buttons at both
 * edges. surfaceChanged runs initLayout and starts a MonthlyReportThread, which sets scaleMax via
 * computeScale, calls onDraw on a locked canvas and steps scrollOffset while an arrow is held.
 * Touching an arrow starts a new running thread; moving, lifting or cancelling clears the scroll
 * state and stops it. The thread reads the package-private holder, usageSource, scaleMax and
 * scrollDirection, and an older thread exits once drawThread points elsewhere.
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

public class MonthReportView extends SurfaceView implements
		SurfaceHolder.Callback {
	TrafficReport usageSource;
	private Bitmap[] leftArrows;
	private Bitmap[] rightArrows;
	/**
	 * Fetched once from getMonthlyFlow; computeScale reads indexes 0 through reportLength, so it
	 * needs reportLength + 1 entries.
	 */
	private long[] usageData;
	private Main activity = null;
	SurfaceHolder holder;
	// Drawing surface parameters
	private int viewWidth;
	private int viewHeight;
	private int topPadding;
	private int bottomPadding;
	// And drawing paramters related
	private int textOffset;
	private int barWidth;
	private int chartBottom;
	private double chartHeight;
	private int barPadding;
	/**
	 * Furthest leftward scroll in pixels, set in initLayout to half of reportLength in bar widths.
	 */
	private int maxScroll;
	// Paints
	private Paint valuePaint;
	private Paint highlightPaint;
	private Paint axisPaint;
	private Paint labelPaint;
	private Paint dayPaint;
	// State parameters
	int scaleMax;
	/**
	 * Bar count, parsed from a string resource in initLayout; stays 0 until then.
	 */
	private int reportLength;
	// Scrolling state
	private final byte stateIdle = 0;
	/**
	 * MonthlyReportThread calls scrollLeft in stateScrollRight, scrollRight in stateScrollLeft,
	 * and holds still in any other state.
	 */
	final byte stateScrollRight = 1;
	/**
	 * Set while the left arrow is held, making the thread call scrollRight back toward offset 0,
	 * where the current month sits at the left edge.
	 */
	final byte stateScrollLeft = 2;
	byte scrollDirection = stateIdle;
	// Scroll mode
	private final byte stopMode = 0;
	private final byte runMode = 1;
	// Touch state
	private int touchX;
	/**
	 * Index into the arrow bitmap arrays: 1 while that arrow is held, otherwise 0.
	 */
	private byte leftPressed = 0;
	private byte rightPressed = 0;
	// Distance of scrolling
	private int scrollOffset;
	// Thread object
	volatile MonthlyReportThread drawThread;
	// Month numbers
	private final int[] monthNumbers = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	/**
	 * Top Z-order with a translucent format lets cleared areas show what lies behind the surface;
	 * layout waits for surfaceChanged, when the size is known.
	 */
	public MonthReportView(Main parentActivity, TrafficReport source) {
		super(parentActivity);

		// Get related data
		activity = parentActivity;
		usageData = source.getMonthlyFlow();
		usageSource = source;

		// Configure surface
		this.setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}

	/**
	 * Same unit steps as the daily view: 5,000 bytes is 4.88 KiB and prints as 5K, and
	 * 3,221,225,472 bytes prints as 3.00G.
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
	 * With scaleMax 2, 200 MB fills chartHeight and a 50 MB month gives posY = chartHeight - 25 *
	 * chartHeight / 100. The value label sits textOffset above posY, which is clamped to 2 *
	 * topPadding; months with zero usage draw nothing.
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
					+ barPadding / 4 + scrollOffset, posY - textOffset, paint);

			// Draw bar
			canvas.drawRect(barWidth * (index - 1) + barPadding / 4
					+ scrollOffset, posY, barWidth * index - barPadding / 4 + scrollOffset,
					chartBottom, paint);
		}
	}

	/**
	 * Twelve bars span the view; with reportLength 24, maxScroll is 12 bar widths, about one view
	 * width.
	 */
	public void initLayout() {
		int monthTextSize = activity.getResources().getDimensionPixelSize(
				R.dimen.sp10);
		textOffset = activity.getResources().getDimensionPixelSize(R.dimen.sp05);
		bottomPadding = activity.getResources().getDimensionPixelSize(
				R.dimen.sp17);
		reportLength = Integer.parseInt(activity
				.getString(R.string.month_report_len));
		barWidth = viewWidth / 12;
		maxScroll = barWidth * (reportLength / 2);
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
		valuePaint.setTextSize(monthTextSize);
		highlightPaint.setTextSize(monthTextSize);
		axisPaint.setTextSize(monthTextSize);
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
		// Label and month text get a shadow blur of 5, wider than the 2 on bar values.
		labelPaint.setShadowLayer(5, 2, 2, Color.BLACK);
		dayPaint.setShadowLayer(5, 2, 2, Color.BLACK);
	}

	/**
	 * Acts only once a draw thread exists; this view's own touch handler repeats these steps
	 * inline instead of calling it.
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
	 * Moves 10 pixels per call, never past -maxScroll; with barWidth 60, six frames shift the
	 * chart by one bar.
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
	 * A largest month of 1,024 MB gives 1024 / 100 = 10, plus 1, so 11 and an 1,100 MB ceiling; an
	 * all-zero array gives 1.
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
	 * Bar 1 is the current month and each later odd index one month earlier, drawn with
	 * highlightPaint and a month number; even indexes use valuePaint and get no label.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Clear canvas
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw
		Calendar cal = Calendar.getInstance();
		int year;
		int month;
		int offset = 0;
		String yearBuffer = "";
		// One month ahead so the first decrement in the loop lands on the current month.
		cal.add(Calendar.MONTH, 1);
		for (int i = 1; i <= reportLength; i = i + 2) {
			cal.add(Calendar.MONTH, -1);
			year = cal.get(Calendar.YEAR);
			month = monthNumbers[cal.get(Calendar.MONTH)];

			// Draw year
			if (i == 1) {
				canvas.drawText(" " + String.format("%04d", year),
						0 + scrollOffset, topPadding, labelPaint);
				offset = 0;
			}

			if (i != 1 && !yearBuffer.equals(String.format("%04d", year))) {
				// offset grows by 2 per dated bar; below 3 means the last label was on the
				// preceding dated bar, so the new one moves to barWidth * (i + 1). Example: in
				// January, bar 1 shows this year and bar 3, December, shows last year at barWidth
				// * 4 instead of barWidth * 2.
				if (offset < 3) {
					canvas.drawText(" " + String.format("%04d", year),
							barWidth * (i + 1) + scrollOffset, topPadding,
							labelPaint);
				} else {
					canvas.drawText(" " + String.format("%04d", year),
							barWidth * (i - 1) + scrollOffset, topPadding,
							labelPaint);
				}
				offset = 0;
			}
			
			yearBuffer = String.format("%04d", year);
			offset = offset + 2;

			// Draw month
			canvas.drawText(String.format("%02d", month),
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
	 * A press on an arrow also takes one 10-pixel step at once, before the new thread draws its
	 * first frame. The move, up and cancel branches call setRunning on drawThread directly, so
	 * they rely on surfaceChanged having created one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Getting the initial x-coordinate during pressing state
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = (int) event.getX();
			if (event.getX() < leftArrows[leftPressed].getWidth()) {
				scrollDirection = stateScrollLeft;
				scrollRight();
				leftPressed = 1;
				invalidate();

				drawThread = new MonthlyReportThread(this);
				drawThread.setRunning(true);
				drawThread.start();
			} else if (event.getX() > viewWidth
					- rightArrows[rightPressed].getWidth()) {
				scrollDirection = stateScrollRight;
				scrollLeft();
				rightPressed = 1;
				invalidate();

				drawThread = new MonthlyReportThread(this);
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
				// A move of 5 pixels or more from the previous event ends the scroll; touchX is
				// reset every move, so the threshold applies per event.
				scrollDirection = stopMode;
				leftPressed = 0;
				rightPressed = 0;
				invalidate();
				drawThread.setRunning(false);
			}
			touchX = (int) event.getX();
		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			scrollDirection = stopMode;
			leftPressed = 0;
			rightPressed = 0;
			invalidate();
			drawThread.setRunning(false);
		}

		return true;
	}

	/**
	 * Redraws the chart from its TrafficReport on a new draw thread, which recomputes the scale.
	 */
	public void reload() {
		// Not set running, so this thread stops after the first frame drawn with the report ready;
		// initLayout must already have run.
		drawThread = new MonthlyReportThread(this);
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		viewWidth = width;
		viewHeight = height;
		initLayout();

		// Takes over from any earlier thread, which exits after its current frame.
		drawThread = new MonthlyReportThread(this);
		drawThread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Resetting scrollOffset makes a recreated surface open on the current month.
		drawThread.running = false;
		scrollDirection = stateIdle;
		scrollOffset = 0;
	}
}
