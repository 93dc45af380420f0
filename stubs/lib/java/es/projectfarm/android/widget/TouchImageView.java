// Stand-in for es.projectfarm.android.widget.TouchImageView (projectfarm's zoomable ImageView).
package es.projectfarm.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, zooms it with two fingers (1x to 4x) and pans it
 * with one finger while zoomed.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                        float factor = newZoom / zoom;
                        zoom = newZoom;
                        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        update();
                        return true;
                    }
                });
    }

    /** Shows the bitmap; with reset the zoom and pan go back to the fitted image. */
    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageBitmap(bitmap);
        if (reset) {
            zoom = 1f;
            zoomMatrix.reset();
        }
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
                && event.getPointerCount() == 1 && zoom > 1f) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            update();
        }
        if (index < event.getPointerCount()) {
            lastX = event.getX(index);
            lastY = event.getY(index);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1f || !imageRect()) {
            return false;
        }
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    /** Fits the image in the view, applies the zoom and keeps the image over the view. */
    private void update() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        baseMatrix.setRectToRect(rect, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        imageRect();
        float dx = rect.width() <= width ? (width - rect.width()) / 2 - rect.left
                : Math.min(0, -rect.left) + Math.max(0, width - rect.right);
        float dy = rect.height() <= height ? (height - rect.height()) / 2 - rect.top
                : Math.min(0, -rect.top) + Math.max(0, height - rect.bottom);
        zoomMatrix.postTranslate(dx, dy);
        imageRect();
        setImageMatrix(drawMatrix);
    }

    /** Computes the draw matrix and the image's rectangle in the view; false without an image. */
    private boolean imageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return true;
    }
}
