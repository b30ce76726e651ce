package it.taldalor.flipper.pager;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import it.taldalor.utility.DSLog;

/**
 * Pager of the flipper surfaces. While the current page is zoomed, or a pinch is going on, its
 * touches are left to the page (pan and zoom) instead of turning the page.
 */
public class FlipperPager extends ViewPager {

    private static final String TAG = "FlipperPager";
    /**
     * Lives across the events of one gesture; only a new ACTION_DOWN clears it.
     */
    private boolean pinching = false;

    public FlipperPager(Context context) {
        super(context);
    }

    public FlipperPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the given item at once, without the page-turn animation. ViewPager clamps an index
     * out of range (e.g. -1 after an orientation change) to the first or last item.
     */
    public void setStartingPosition(int position) {
        DSLog.d(TAG, "STARTING POSITION: " + position);
        setCurrentItem(position, false);
    }

    /**
     * Keeps no index of its own across a re-creation: the flipper sets the starting position,
     * converted for the new orientation, before the saved state arrives.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast holds because this class does not override onSaveInstanceState, so the state is
        // ViewPager's own SavedState. Only its super state is passed on, and the saved current
        // item is dropped.
        super.onRestoreInstanceState(((SavedState) state).getSuperState());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pinching = false;
        }
        // A second finger means a pinch on the page, not a page turn, until the gesture ends.
        if (ev.getPointerCount() > 1) {
            pinching = true;
        }

        // Checked on every event, so a zoom that starts mid-gesture takes the rest of that gesture
        // away from the pager.
        if (isCurrentSurfaceZoomed() || pinching) {
            // The end of the gesture still reaches ViewPager, so it drops its touch state.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                super.onInterceptTouchEvent(ev);
            }
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While zoomed, the pager turns down touches that reach it, so a drag never scrolls the
        // pages.
        if (isCurrentSurfaceZoomed()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The current surface is zoomed when its scale is above the minimum zoom.
     */
    private boolean isCurrentSurfaceZoomed() {
        if (getAdapter() instanceof FlipperAdapter) {
            FlipperSurface surface = ((FlipperAdapter) getAdapter()).getCurrent_surface();
            // A scale equal to MIN_ZOOM counts as not zoomed. An adapter other than FlipperAdapter
            // never blocks the page turn.
            return surface != null && surface.getScale() > FlipperSurface.MIN_ZOOM;
        }
        return false;
    }
}
