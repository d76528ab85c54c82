package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A telescope slew control of the scope panel: the left pad moves the vertical axis (up/down),
 * the right pad the horizontal axis (left/right), and the tilt-to-slew button, while on, turns
 * device tilt away from the attitude it had when switched on into motion. A held half, or a tilt
 * beyond a few degrees, marks the scope controller as moving.
 */
public class SplitSlewPad extends View {
    /** Tilt (as the sine of the angle) below which tilt-to-slew does not move. */
    private static final float TILT_DEAD_ZONE = 0.08f;

    boolean isLeftPad;
    boolean isTiltToSlew;
    ScopeController scopeController;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pressedHalf = -1;
    private boolean tilting;
    private float[] tiltReference;

    public SplitSlewPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        int tint = CommonActivity.getTintColor();
        paint.setColor(isEnabled() ? tint : (tint & 0x00FFFFFF) | 0x60000000);
        if (isTiltToSlew) {
            paint.setStyle(tilting ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2.0f, w / 20.0f));
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 3, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        for (int half = 0; half < 2; half++) {
            paint.setAlpha((half == pressedHalf ? 255 : 160) * (isEnabled() ? 255 : 0x60) / 255);
            Path arrow = new Path();
            float s = Math.min(w, h) / 6;
            float cx = isLeftPad ? w / 2 : (half == 0 ? w / 4 : 3 * w / 4);
            float cy = isLeftPad ? (half == 0 ? h / 4 : 3 * h / 4) : h / 2;
            float dir = half == 0 ? -1 : 1;
            if (isLeftPad) {
                arrow.moveTo(cx, cy + dir * s);
                arrow.lineTo(cx - s, cy - dir * s);
                arrow.lineTo(cx + s, cy - dir * s);
            } else {
                arrow.moveTo(cx + dir * s, cy);
                arrow.lineTo(cx - dir * s, cy - s);
                arrow.lineTo(cx - dir * s, cy + s);
            }
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        int action = event.getActionMasked();
        if (isTiltToSlew) {
            if (action == MotionEvent.ACTION_UP) {
                if (tilting)
                    stopTiltToSlew();
                else
                    tilting = true;
                invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            pressedHalf = isLeftPad ? (event.getY() < getHeight() / 2 ? 0 : 1) : (event.getX() < getWidth() / 2 ? 0 : 1);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressedHalf = -1;
        }
        if (scopeController != null)
            scopeController.moving = pressedHalf >= 0;
        invalidate();
        return true;
    }

    /** Fed with each gravity update while tilt-to-slew is on. */
    public void gravityChanged(SensorFusion sensorFusion) {
        if (!tilting)
            return;
        // Row 2 of the rotation matrix is the up direction in device coordinates.
        float[] up = { sensorFusion.smoothedAccMagSensorMatrix[6], sensorFusion.smoothedAccMagSensorMatrix[7] };
        if (tiltReference == null)
            tiltReference = up;
        float dx = up[0] - tiltReference[0], dy = up[1] - tiltReference[1];
        if (scopeController != null)
            scopeController.moving = Math.abs(dx) > TILT_DEAD_ZONE || Math.abs(dy) > TILT_DEAD_ZONE;
    }

    public void stopTiltToSlew() {
        tilting = false;
        tiltReference = null;
        if (scopeController != null)
            scopeController.moving = false;
        invalidate();
    }
}
