/*
 * Shows an image fitted and centred in the view, then lets a pinch scale it and a drag pan it
 * through one shared Matrix. Every touch event goes to both detectors: the scale listener
 * multiplies zoom and scales the matrix about the pinch focus, and the scroll listener translates
 * it. Each then calls applyMatrix to pull the image back into place before the matrix is
 * installed. fitImage resets the matrix and zoom when the size or drawable changes, so zoom counts
 * from the fitted size.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its image and lets the user zoom it with a pinch (up to maxZoom times
 * the fitted size) and pan the zoomed image with a drag.
 */
public class TouchImageView extends ImageView {
    private float maxZoom = 3.0f;
    /**
     * Scale relative to the fitted image; onScale keeps it between 1 and maxZoom.
     */
    private float zoom = 1.0f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the pinch factor so the new zoom stays in [1, maxZoom]: at zoom 2.5 with
                // maxZoom 3, a factor of 1.5 becomes 3 / 2.5 = 1.2, giving zoom 3.
                float factor = Math.max(1.0f / zoom, Math.min(maxZoom / zoom, detector.getScaleFactor()));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distances are the previous position minus the current one, so they
                // are negated to move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returns true so the view keeps getting the rest of the gesture.
        return true;
    }

    /** Centres the image at the largest size that fits the view. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Waits until the view is laid out and the drawable has a size; onSizeChanged calls this
        // again once layout gives the view a width.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0)
            return;
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1.0f;
        setImageMatrix(matrix);
    }

    /** Keeps the zoomed image covering the view, or centred where it is smaller than the view. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
            // A mapped image no wider than the view is centred; a wider one is shifted only to
            // close a gap at an edge: with the view 100 wide and bounds from 10 to 210, min(0,
            // -10) gives -10, moving it flush to the left.
            float dx = bounds.width() <= getWidth() ? getWidth() / 2.0f - bounds.centerX()
                    : Math.min(0, -bounds.left) + Math.max(0, getWidth() - bounds.right);
            float dy = bounds.height() <= getHeight() ? getHeight() / 2.0f - bounds.centerY()
                    : Math.min(0, -bounds.top) + Math.max(0, getHeight() - bounds.bottom);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
