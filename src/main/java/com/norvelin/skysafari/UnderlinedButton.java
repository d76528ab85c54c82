/*
 * Button that can draw a bar in the tint colour under its content, spanning the middle half of its
 * width, with thickness scaled by the chart view's scale factor; setDrawUnderline switches it and
 * requests a redraw.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class UnderlinedButton extends Button {

	private boolean drawUnderline;


	public UnderlinedButton(Context context) {
		super(context);
	}

	public UnderlinedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnderlinedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The scale factor is read from the running activity's chart view on every draw, even when
		// no bar is drawn.
		float displayDensityFactor = SkySafariActivity.currentInstance.chartView.getScaleFactor();
		if (drawUnderline) {
			Paint paint = new Paint();
			float thickness = 2.0f * displayDensityFactor;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(CommonActivity.getTintColor());
			// Example: height 48 and factor 2 give thickness 4 and top 42, so the bar covers
			// 42–46; width 200 gives left 50 and right 150.
			float top = getHeight() - thickness - 1.0f * displayDensityFactor;
			int left = (int) (getWidth() / 4.0);
			int right = (int) (3.0 * getWidth() / 4.0);
			canvas.drawRect(left, top, right, top + thickness, paint);
		}
	}


	public void setDrawUnderline(boolean drawUnderline) {
		this.drawUnderline = drawUnderline;
		invalidate();
	}

}
