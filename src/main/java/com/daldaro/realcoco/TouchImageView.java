/*
 * ImageView that lets the user pinch-zoom from the fitted size up to maxZoom. zoom records the
 * current factor relative to the fitted image, and every change goes through the image matrix.
 * setZoom rebuilds the matrix from scratch, centred in the view, and is reapplied on every size
 * change. onScale multiplies the existing matrix around the pinch point instead.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 핀치 줌 이미지뷰: 화면에 맞춘 크기(1배)부터 maxZoom 배까지
 */
public class TouchImageView extends AppCompatImageView {
    private float maxZoom = 4f;
    /**
     * Always kept between 1 and maxZoom by both setZoom and onScale.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is needed for setImageMatrix to control how the image is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the target zoom, then turns it into a relative step. With zoom 3 and a
                // factor of 2, the target min(4, 6) = 4 gives a step of 4/3, and at a bound the
                // step becomes 1.
                float scale = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor())) / zoom;
                // Updating zoom here keeps setZoom and the next onScale in step with the matrix.
                zoom *= scale;
                Matrix matrix = new Matrix(getImageMatrix());
                // Scaling around the pinch focus keeps the point under the fingers still.
                matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public void setZoom(float scale) {
        // Out-of-range values are clamped, so setZoom(0) gives 1 and setZoom(10) gives maxZoom.
        zoom = Math.max(1f, Math.min(maxZoom, scale));
        Matrix matrix = new Matrix();
        Drawable d = getDrawable();
        if (d != null) {
            // Fits the whole drawable inside the view and centres it. Without a drawable, only the
            // zoom scale is applied.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        // Scales around the view centre, so any earlier pinch position is dropped.
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the matrix for the new size at the same zoom factor.
        setZoom(zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event, so no click or long-click listener on this view receives
        // touches.
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
