/*
 * Draws a histogram of an int array as one vertical line per bin, each scaled against the largest
 * bin to at most fullHeight pixels, with bin-number labels under the baseline. updateData stores
 * the array and triggers a new measure and draw. onSizeChanged sets the plot width to 90 percent
 * of the view width, and onDraw centers the plot by offsetting each x by half the unused width.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class HistogramView extends View {

    private Paint paint;

    private int plotWidth;
    private int plotHeight;

    int fullHeight = 400;
    int[] data;

    public HistogramView(Context context) {
        super(context);
        initialize();
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        int color = ContextCompat.getColor(getContext(), R.color.btn_text_celestron);
        paint.setColor(color);
        paint.setStrokeWidth(1.0f);
        paint.setTextSize(48.0f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until updateData supplies a non-empty array.
        if (data == null || data.length == 0)
            return;
        int maxValue = -1;
        for (int i = 0; i < data.length; i++) {
           if (data[i] > maxValue)
               maxValue = data[i];
        }
        for (int i = 0; i < data.length; i++) {
            // With a 1000 px wide view and 256 bins, plotWidth is 900, the offset is 50, and bin
            // 128 lands at x 500.
            int x = (int)((getWidth() - plotWidth) / 2.0f) + (int)((1.0f*i/data.length)*plotWidth);

            // The largest bin draws a full 400 px line from y 0 to 400, and a bin at a quarter of
            // the maximum draws 100 px from y 300; if every bin is 0 the float division gives NaN,
            // which casts to 0, so each line has zero length.
            int len = (int)(fullHeight*1.0f*data[i]/maxValue);
            canvas.drawLine(x, fullHeight-len, x, fullHeight, paint);
        }
        // axis labels every 51 bins
        for (int i = 0; i < data.length; i += 51) {
            int x = (int)((getWidth() - plotWidth) / 2.0f) + (int)((1.0f*i/data.length)*plotWidth);
            // Labels sit 40 px below the baseline, inside the fullHeight + 60 height requested in
            // onMeasure.
            int y = fullHeight + 40;
            canvas.drawText("" + i, x, y, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        plotWidth = (int)(0.9f*getWidth());
        plotHeight = (int)(0.9f*getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 0);
        int h = resolveSizeAndState(getPaddingBottom() + getPaddingTop() + (fullHeight + 60), heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    public void updateData(int[] data) {
        // The array is kept by reference, so later changes the caller makes to it show on the next
        // draw.
        this.data = data;
        requestLayout();
        invalidate();
    }
}
