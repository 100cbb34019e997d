// Replacement for PhotoView (stubs/, library not served): an ImageView that zooms by pinch, from
// its fitted size up to its maximum scale, through the image matrix. Taps and long presses still
// reach the click listeners (PhotoFragment).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private float maximumScale = 3f;
    private float scale = 1f;
    // Image matrix at scale 1, taken from the layout's scale type when the first pinch starts.
    private Matrix baseMatrix;
    private boolean pinched;
    private final ScaleGestureDetector detector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                pinched = true;
                if (baseMatrix == null) {
                    baseMatrix = new Matrix(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(new Matrix(baseMatrix));
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float next = Math.max(1f, Math.min(maximumScale, scale * d.getScaleFactor()));
                Matrix matrix = new Matrix(baseMatrix);
                if (next > 1f) {
                    // Zoom around the fingers: apply the step to the current matrix.
                    matrix.set(getImageMatrix());
                    matrix.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
                }
                scale = next;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    /** Current zoom, 1 when the image is at its fitted size. */
    public float getScale() {
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        if (pinched) {
            // A pinch is no click: the view's own handling is cancelled.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) pinched = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
