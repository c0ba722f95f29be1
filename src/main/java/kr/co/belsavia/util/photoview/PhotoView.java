package kr.co.belsavia.util.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** The ImageView that shows the picture and zooms it with two fingers, from 1x to 4x. */
public class PhotoView extends ImageView {
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // While zoomed or zooming, the pager must not take the gesture as a page swipe.
        getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || scale > 1f);
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
