/*
 * Custom view drawing a horizontal bar filled in proportion to used over total flow. A "0MB" label
 * sits at the left end, the formatted total at the right, and a percentage next to or inside the
 * filled part. All sizes and positions are computed in layoutBars, which runs only from
 * onSizeChanged, and onDraw reads the rectangles built there. setTotalFlow and setUsedFlow only
 * store values, so new figures appear only after the next size change.
 */
package com.minefen.flow_manager.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.minefen.flow_manager.R;

import java.text.DecimalFormat;

public class WaringSeekBar extends View {

	private RectF barBackground,usedBar;
	private Paint usedPaint,borderPaint,textPaint;
	private int height,width,barBottom,usedBarLength,barLength;
	private int totalLabelX,usedTextWidth,usedTextY;
	private Context context ;
	/**
	 * Both in bytes; formatFlow and the fill ratio read them as such.
	 */
	private long totalFlow,usedFlow ;
	private String usedText ;
	
	
	public WaringSeekBar(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}
	
	public WaringSeekBar( Context context, long used ,long total) {
		super(context);
		this.context = context;
		usedFlow= used ;
		totalFlow = total ;
		initPaints();
	}
	
	public WaringSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}
	
	/*
	 * 傳入以BYTE爲單位的整數，傳回帶單位的字串 
	 */
	private String formatFlow(long flow){
		String temp = null ;
		DecimalFormat df = new DecimalFormat("0");
		// 1 MiB or more shows whole MB, above 1024 bytes whole KB, otherwise bytes. The "0"
		// pattern rounds half-even, so 1536 gives "2KB", while 1024 gives "1024BYTE".
		if(flow >= 1048576L) {
			temp = df.format((((float)flow / 1024f) / 1024f))+"MB";
		}
		else if(flow > 1024L) { 
			temp = df.format((float)flow / 1024f)+"KB"; 
		}
		else {
			temp = flow+"BYTE" ;
		}
		return temp ;
	}

	private void initPaints(){
		int fontSize = (int) context.getResources().getDimension(R.dimen.sp15);
		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(2);
		
		usedPaint = new Paint();
		usedPaint.setColor(context.getResources().getColor(R.color.custom_yallow));
		usedPaint.setStyle(Paint.Style.FILL);
		usedPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(Color.GRAY);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(fontSize);
	}
	
	private void layoutBars(){
		int fontSize = (int) context.getResources().getDimension(R.dimen.sp15);
		Rect bounds = new Rect();
		textPaint.getTextBounds("0MB", 0, 3, bounds);
		int offset = bounds.width() ;
		bounds = new Rect();
		textPaint.getTextBounds(formatFlow(totalFlow),0,formatFlow(totalFlow).length(), bounds);
		int labelWidth = bounds.width();
		int labelHeight = bounds.height();
		// The bar is inset by half the "0MB" width on the left and half the total label's width on
		// the right, so the ends line up with the labels' centres. For example, a width of 300,
		// offset 30 and label width 40 give barLength 260, a background from x=15 to 280, and the
		// total label at x=255.
		barLength = (width) - offset/2 - labelWidth/2 - 5;
		barBottom = height-labelHeight -5;
		barBackground = new RectF();
		barBackground.set(offset/2, fontSize/2, barLength + labelWidth/2, barBottom - fontSize/2);
		totalLabelX = width - labelWidth - 5;
		
		// Float division, so a total of 0 gives NaN (when used is 0) or infinity instead of
		// throwing.
		Float percent =((float)usedFlow/(float)totalFlow);
		usedBarLength = (int) (barLength * percent );
		// A nonzero share too small to fill one pixel is drawn as 1% of the bar; for example, 0.2%
		// of 260 truncates to 0 and becomes 2.
		if(percent > 0 && usedBarLength == 0) usedBarLength = barLength / 100 ;
		usedText = new DecimalFormat("0.00").format(percent*100)+"%";
		bounds = new Rect();
		textPaint.getTextBounds(usedText, 0, usedText.length(),bounds);
		usedTextWidth = bounds.width();
		usedTextY = bounds.height() ;
		
		usedBar = new RectF();
		usedBar.set(offset/2+1,fontSize/2,offset/2 + usedBarLength, barBottom - fontSize/2);
		// usedTextY first holds the text height and then the baseline that centres the text
		// vertically in the bar: the bar bottom minus half the leftover height.
		usedTextY = (int) (usedBar.bottom-((usedBar.bottom-usedBar.top)-usedTextY)/2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRoundRect(usedBar, 5, 5, usedPaint);
		canvas.drawRoundRect(barBackground, 5, 5, borderPaint);
		canvas.drawText("0MB", 5, height, textPaint);
		canvas.drawText(formatFlow(totalFlow),totalLabelX, height, textPaint);
		// While the fill is under half the bar the percentage sits just past its right end;
		// otherwise it sits inside that end, so it stays within the view.
		if(usedBarLength < barLength / 2)
			canvas.drawText(usedText, usedBar.right + 5, usedTextY, textPaint);
			else
			canvas.drawText(usedText, usedBar.right - 5 - usedTextWidth, usedTextY, textPaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w ;
		height = h ;
		layoutBars();
		invalidate();
	}
	
	/**
	 * Only stored; the bar and its labels change after the next onSizeChanged, since invalidate
	 * alone does not rerun layoutBars.
	 */
	public void setTotalFlow(long totalFlow){
		this.totalFlow = totalFlow ;
	}
	
	public void setUsedFlow(long usedFlow){
		this.usedFlow = usedFlow ;
	}
	
}
