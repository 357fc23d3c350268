/*
 * Full-screen image that follows the finger once a vertical move exceeds the system touch slop. On
 * release it reports an exit if vertical travel is over 300 pixels, snaps back otherwise, or
 * reports a tap if no drag began. Positions use raw screen coordinates relative to the ACTION_DOWN
 * point, and the view moves by translation only.
 */
package com.renvevex.tzapp.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可拖动的大图：轻点时回调 OnTapListener，拖动超过阈值松手时回调 OnExitListener，否则复位
 */
public class DragPhotoView extends AppCompatImageView {
    /**
     * Pixels of vertical travel at release needed to exit: a dy of -350 exits, while 250 snaps
     * back.
     */
    private static final int EXIT_DISTANCE = 300;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;
    private OnExitListener exitListener;
    private OnTapListener tapListener;

    public DragPhotoView(Context context) {
        this(context, null);
    }

    public DragPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnExitListener(OnExitListener listener) {
        this.exitListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Computed before the switch from the previous down point; on ACTION_DOWN these values are
        // stale, and that branch does not use them.
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only vertical movement can start a drag; after that the view follows both axes.
                // With a slop of 16 and dy of 20 a drag starts and the view translates by (dx,
                // 20).
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    setTranslationX(dx);
                    setTranslationY(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (tapListener != null) {
                        tapListener.onTap(this);
                    }
                } else if (Math.abs(dy) > EXIT_DISTANCE && exitListener != null) {
                    // Without an exit listener, a long drag snaps back like a short one. The last
                    // two arguments receive the view's width and height.
                    exitListener.onExit(this, getTranslationX(), getTranslationY(), getWidth(), getHeight());
                } else {
                    setTranslationX(0);
                    setTranslationY(0);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setTranslationX(0);
                setTranslationY(0);
                dragging = false;
                return true;
            // Pointer actions other than the four above go to the default handling.
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnExitListener {
        void onExit(DragPhotoView view, float exitX, float exitY, float bitmapX, float bitmapY);
    }

    public interface OnTapListener {
        void onTap(DragPhotoView view);
    }
}
