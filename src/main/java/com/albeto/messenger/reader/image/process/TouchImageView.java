package com.albeto.messenger.reader.image.process;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable image view of the media pager: the image is fitted to the view, pinch or double tap
 * zooms it (1x to 4x) and a drag pans a zoomed image. canScrollHorizontally tells
 * ExtendedViewPager whether the image can still pan that way before the pager takes the drag.
 */
public class TouchImageView extends ImageView {
    static final float MIN_ZOOM = 1f;
    static final float MAX_ZOOM = 4f;
    static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF last = new PointF();
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = zoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM;
                zoomBy(target / zoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /** Back to the fitted, unzoomed image. */
    public void resetZoom() {
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the drawable to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        zoom = 1f;
        Drawable d = getDrawable();
        if (matrix == null) {
            return; // called by the super constructor
        }
        matrix.reset();
        int vw = getWidth(), vh = getHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((vw - scale * d.getIntrinsicWidth()) / 2f, (vh - scale * d.getIntrinsicHeight()) / 2f);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /** Width and height of the image as drawn now. */
    private float[] drawnSize() {
        Drawable d = getDrawable();
        matrix.getValues(values);
        if (d == null) {
            return new float[]{0, 0};
        }
        return new float[]{d.getIntrinsicWidth() * values[Matrix.MSCALE_X], d.getIntrinsicHeight() * values[Matrix.MSCALE_Y]};
    }

    /** Centres an image smaller than the view and keeps a larger one covering it. */
    private void keepInBounds() {
        float[] size = drawnSize();
        float tx = values[Matrix.MTRANS_X], ty = values[Matrix.MTRANS_Y];
        float dx = correction(tx, size[0], getWidth());
        float dy = correction(ty, size[1], getHeight());
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float correction(float trans, float content, float view) {
        if (content <= view) {
            return (view - content) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans + content < view) {
            return view - trans - content;
        }
        return 0;
    }

    /**
     * True while a zoomed image can still pan in that direction: a negative direction means
     * towards its left edge, a positive one towards its right edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        float width = drawnSize()[0];
        float x = values[Matrix.MTRANS_X];
        if (zoom <= MIN_ZOOM || width <= getWidth()) {
            return false;
        }
        if (direction < 0) {
            return x < -1f;
        }
        if (direction > 0) {
            return x + width > getWidth() + 1f;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the pointer that stays down goes on panning
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(stays), event.getY(stays));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInBounds();
                }
                last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }
}
