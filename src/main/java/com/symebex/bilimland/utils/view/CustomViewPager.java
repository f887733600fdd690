package com.symebex.bilimland.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose swipes can be limited to one direction or turned off, and whose page scroll can
 * be slowed down.
 */
public class CustomViewPager extends ViewPager {

    /**
     * The direction of the page a swipe may bring in: right lets the user go to the next page (the
     * finger moves leftwards), left to the previous one (the finger moves rightwards).
     */
    public enum SwipeDirection {
        all, left, right, none
    }

    private SwipeDirection allowedSwipeDirection = SwipeDirection.all;
    private float initialX;
    private DurationScroller scroller;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (allowedSwipeDirection == SwipeDirection.all) return true;
        if (allowedSwipeDirection == SwipeDirection.none) return false;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float diffX = event.getX() - initialX;
            if (diffX > 0 && allowedSwipeDirection == SwipeDirection.right) return false;
            if (diffX < 0 && allowedSwipeDirection == SwipeDirection.left) return false;
        }
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        allowedSwipeDirection = direction;
    }

    public SwipeDirection getAllowedSwipeDirection() {
        return allowedSwipeDirection;
    }

    /**
     * Multiplies the duration of every page scroll by factor. Left at the normal speed if the
     * pager's private scroller cannot be replaced.
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller == null) {
            try {
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                DurationScroller newScroller =
                        new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
                scrollerField.set(this, newScroller);
                scroller = newScroller;
            } catch (Exception e) {
                return;
            }
        }
        scroller.factor = factor;
    }

    private static class DurationScroller extends Scroller {
        private double factor = 1.0;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
