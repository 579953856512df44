/*
 * Custom view drawing a two-slice pie of Wi-Fi against mobile usage, with a percentage label for
 * each. updateUsage turns byte counts into slice angles and label strings, then invalidates.
 * onSizeChanged builds two square rectangles offset by 3 pixels and measures the labels. onDraw
 * draws every slice twice, a black stroke and then the fill, starting at the top (270 degrees).
 * The rectangles exist only after onSizeChanged, and the wifi and mobile arguments of the
 * three-argument constructor are not stored.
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

public class PieAnalysis extends View{
	/**
	 * Slice sweeps in degrees; after updateUsage they sum to 360 unless both are 0, which a total
	 * of 0 yields since NaN casts to 0.
	 */
	private int wifiAngle,mobileAngle;
	private int textHeight,textWidth;
	
	private int viewHeight,viewWidth;
	private RectF outerRect,innerRect;
	
	private Paint wifiPaint,mobilePaint,strokePaint;
	private String wifiText = "WIFI  0.00%", mobileText = "2G/3G 0.00%";
	private Context context ;
	
	public PieAnalysis(Context context) {
		super(context);
		this.context = context ;
		initPaints();
	}
	
	public PieAnalysis(Context context ,long wifi , long mobile){
		super(context);
		this.context = context;
		initPaints();
	}
	
	public PieAnalysis(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}
	
	private void initPaints(){
		float textSize = context.getResources().getDimension(R.dimen.sp15);
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setShadowLayer(2,2,2,Color.BLACK);

		wifiPaint = new Paint();
		wifiPaint.setColor(context.getResources().getColor(R.color.custom_pink));
		wifiPaint.setAlpha(175);
		wifiPaint.setAntiAlias(true);
		wifiPaint.setTextSize(textSize);
		
		mobilePaint = new Paint();
		mobilePaint.setColor(context.getResources().getColor(R.color.custom_yallow));
		mobilePaint.setAlpha(175);
		mobilePaint.setAntiAlias(true);
		mobilePaint.setTextSize(textSize);
	}
	
	public void updateUsage(long total, long wifi , long mobile){
		wifiAngle = (int)(((float)wifi/(float)total) * 360);
		mobileAngle = (int)(((float)mobile/(float)total) * 360);
		// The larger slice keeps its truncated angle and the smaller fills the rest to 360, so the
		// smaller one absorbs the truncation loss. For example, 667 and 333 of 1000 truncate to
		// 240 and 119, and mobile becomes 120.
		if(wifiAngle > mobileAngle) mobileAngle = 360 - wifiAngle ;
		else if(wifiAngle < mobileAngle) wifiAngle = 360 - mobileAngle;
		// A nonzero slice under 10 degrees is widened to 10 so it stays visible, and the other
		// becomes 350. For example, mobile 1 of 100 gives 3 (from 3.6), which the fill step makes
		// 4 before it is raised to 10.
		if(mobileAngle> 0 && mobileAngle < 10){
			wifiAngle = 350 ;
			mobileAngle = 10 ;
		}
		if(wifiAngle > 0 && wifiAngle < 10){
			mobileAngle = 350 ;
			wifiAngle = 10;
		}
		// The labels use the exact ratios, not the adjusted angles. A total of 0 shows 0.00%.
		float f_wifi = total == 0 ? 0 : (float)wifi/(float)total;
		float f_mobile = total == 0 ? 0 : (float)mobile/(float)total;
		wifiText = "WIFI  "+new DecimalFormat("0.00").format(f_wifi*100)+"%";
		mobileText = "2G/3G "+new DecimalFormat("0.00").format(f_mobile*100)+"%";
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A lone nonzero slice is drawn from the top with no gap. With two slices, the larger goes
		// on outerRect and starts where the smaller ends, and each is trimmed 3 degrees to leave a
		// gap. Equal nonzero slices, such as 180 and 180, fall to the final branch: Wi-Fi on
		// innerRect and mobile after it on outerRect.
		if(wifiAngle==0){
			canvas.drawArc(innerRect, 270, mobileAngle, true, strokePaint);
			canvas.drawArc(innerRect, 270, mobileAngle, true, mobilePaint);
		}else if(mobileAngle == 0){
			canvas.drawArc(outerRect, 270, wifiAngle, true, strokePaint);
			canvas.drawArc(outerRect, 270, wifiAngle, true, wifiPaint);
		}else if(wifiAngle > mobileAngle){
			canvas.drawArc(outerRect, mobileAngle+270+3, wifiAngle-3, true, strokePaint);
			canvas.drawArc(outerRect, mobileAngle+270+3, wifiAngle-3, true, wifiPaint);
			canvas.drawArc(innerRect, 270+3, mobileAngle-3, true, strokePaint);
			canvas.drawArc(innerRect, 270+3, mobileAngle-3, true, mobilePaint);
		}else if(wifiAngle < mobileAngle){
			canvas.drawArc(outerRect, wifiAngle+270+3, mobileAngle-3, true, strokePaint);
			canvas.drawArc(outerRect, wifiAngle+270+3, mobileAngle-3, true, mobilePaint);
			canvas.drawArc(innerRect, 270+3, wifiAngle-3, true, strokePaint);
			canvas.drawArc(innerRect, 270+3, wifiAngle-3, true, wifiPaint);
		}else{
			canvas.drawArc(innerRect, 270, wifiAngle, true, strokePaint);
			canvas.drawArc(innerRect, 270, wifiAngle, true, wifiPaint);
			canvas.drawArc(outerRect, wifiAngle+270, mobileAngle, true, strokePaint);
			canvas.drawArc(outerRect, wifiAngle+270, mobileAngle, true, mobilePaint);
		}
		
		// Shadows are set only around the text so the arcs drawn with these same paints stay
		// unshadowed; clearing them afterwards keeps the next onDraw's arcs plain.
		wifiPaint.setShadowLayer(5, -5, -5, Color.BLACK);
		mobilePaint.setShadowLayer(5, 5, 5, Color.BLACK);
		// The mobile label sits left of the pie near the top and the Wi-Fi label right of it near
		// the bottom.
		canvas.drawText(mobileText, outerRect.left-textWidth, textHeight + 5, mobilePaint);
		canvas.drawText(wifiText, outerRect.right, viewHeight - 5 - textHeight, wifiPaint);
		wifiPaint.clearShadowLayer();
		mobilePaint.clearShadowLayer();
	} // end mthd onDraw();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// The pie is a square of side height minus 10, centred both ways. At h=110 and w=300,
		// outer is (100,8,197,108) and inner is (100,2,200,102).
		int r = viewHeight-10;
		int center = viewWidth/2;
		int left = center - r/2;  
		int right = center + r/2;
		int top = (viewHeight - r) / 2;
		Rect bounds = new Rect() ;
		
		// Label sizes are measured from the text held at resize time: height from the Wi-Fi label
		// and width from the mobile label. Later updateUsage calls do not remeasure them.
		wifiPaint.getTextBounds(wifiText, 0, wifiText.length(), bounds);
		textHeight = bounds.height();
		
		bounds = new Rect();
		mobilePaint.getTextBounds(mobileText, 0, mobileText.length(), bounds);
		textWidth = bounds.width();
		
		outerRect =new RectF(left, top+3, right-3, top+r+3); 
		innerRect =new RectF(left, top-3, right  , top+r-3);
		invalidate(); // 重畫
	} // end mthd onSizeChanged();
}
