package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay on the camera preview for aligning the camera with the telescope: a ring marks the
 * point the telescope sees, offset (in view pixels) from the centre of the view. While moving
 * is allowed, a drag moves the ring and the offset is shown as text.
 */
public class AlignmentScrollView extends View {
    float xOffset;
    float yOffset;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean movable;
    private float lastX, lastY;
    private String coordinatesText = "";

    public AlignmentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        paint.setTextSize(14.0f * getResources().getDisplayMetrics().density);
    }

    public void canMove(boolean movable) {
        this.movable = movable;
    }

    public void reset() {
        setOffset(0, 0);
    }

    public void clearCoordinatesTextView() {
        coordinatesText = "";
        invalidate();
    }

    /** The offset is kept in view pixels, so the ring needs nothing from the camera. */
    public void setCameraController(CameraController cameraController) {
    }

    public void setOffset(int x, int y) {
        xOffset = x;
        yOffset = y;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!movable)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            xOffset += event.getX() - lastX;
            yOffset += event.getY() - lastY;
            coordinatesText = String.format("%d, %d", (int) xOffset, (int) yOffset);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2.0f + xOffset, y = getHeight() / 2.0f + yOffset;
        paint.setColor(SkySafariActivity.isNightVision() ? 0xFFFF3030 : 0xFF40FF40);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, 20.0f * getResources().getDisplayMetrics().density, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(coordinatesText, 10.0f, getHeight() - 10.0f, paint);
    }
}
