package it.taldalor.flipper.pager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import it.valvatec.rest.model.arricchimenti.Enrichment;
import it.taldalor.utility.DSLog;

/**
 * Gestures of one FlipperSurface: pinch zoom between MIN_ZOOM and MAX_ZOOM about the fingers,
 * pan kept inside the pages, double tap to zoom in and back, single tap on an enrichment area.
 * The surface draws with canvas.scale(scale, scale, cx, cy) about the centre (cx, cy) of the total
 * page rect and then canvas.translate(offSetX, offSetY), so a screen point s shows the page point
 * (s - c) / scale + c - offSet.
 */
public class FlipperSurfaceListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "FlipperSurfaceListener";
    // Zoom reached by a double tap on the unzoomed page.
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private static Paint debug_paint;
    private static Paint debug_text;

    private FlipperSurface mFlipperSurface;
    private boolean scaling = false;
    /**
     * Both flags are cleared through the setters. The one exception is the double tap back out,
     * which clears scaling here.
     */
    private boolean scrolling = false;

    // Last focus of a gesture, in screen coordinates (debug only).
    private PointF last_focus = new PointF(-1, -1);

    public FlipperSurfaceListener(FlipperSurface mFlipperSurface) {
        this.mFlipperSurface = mFlipperSurface;
    }

    public boolean isScaling() {
        return scaling;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /****************************************************************
     * Pinch zoom
     ****************************************************************/

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Nothing to zoom until the page rects are known.
        if (mFlipperSurface.getPage_rect_total() == null)
            return false;
        scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mFlipperSurface.getPage_rect_total() == null)
            return false;

        // The detector's factor is relative to the previous onScale event, so it multiplies the
        // current scale: 1.5 times 1.1 gives 1.65, then the value is clamped.
        float new_scale = mFlipperSurface.getScale() * detector.getScaleFactor();
        zoomTo(new_scale, detector.getFocusX(), detector.getFocusY());
        last_focus.set(detector.getFocusX(), detector.getFocusY());
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The flag stays set: FlipperSurface reads it on ACTION_UP to ask for a patch, then clears
        // it.
        DSLog.d(TAG, "SCALE END: " + mFlipperSurface.getScale());
    }

    /****************************************************************
     * Pan, taps
     ****************************************************************/

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Unzoomed there is nothing to pan: the drag is the pager's page turn.
        if (mFlipperSurface.getPage_rect_total() == null || mFlipperSurface.getScale() <= FlipperSurface.MIN_ZOOM)
            return false;

        float scale = mFlipperSurface.getScale();
        // distance is last minus current, in screen pixels; offsets are in page units.
        mFlipperSurface.setOffSetX(mFlipperSurface.getOffSetX() - distanceX / scale);
        mFlipperSurface.setOffSetY(mFlipperSurface.getOffSetY() - distanceY / scale);
        // Clamped after every step, so the pan stops at the page edges.
        checkBounds();
        last_focus.set(e2.getX(), e2.getY());
        scrolling = true;
        mFlipperSurface.invalidate();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mFlipperSurface.getPage_rect_total() == null)
            return false;

        // Any scale above MIN_ZOOM, however slight, makes a double tap reset the page rather than
        // zoom further.
        if (mFlipperSurface.getScale() > FlipperSurface.MIN_ZOOM) {
            // Back to the whole page; the patches of the zoom are dropped.
            mFlipperSurface.resetSurface();
            scaling = false;
        } else {
            // zoomTo clamps this to MAX_ZOOM.
            zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
            // Set so the ACTION_UP of this tap asks for the sharp patch.
            scaling = true;
        }
        last_focus.set(e.getX(), e.getY());
        DSLog.d(TAG, "DOUBLE TAP - SCALE: " + mFlipperSurface.getScale());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mFlipperSurface.getPage_rect_total() == null)
            return false;

        // Enrichment areas are in page coordinates, so the tap is mapped back through the current
        // zoom and pan. The int cast then truncates toward zero.
        PointF point = toPage(e.getX(), e.getY());
        Enrichment enrichment = FlipperSurfaceEnrichment.getEnrichment(mFlipperSurface, (int) point.x, (int) point.y);
        if (enrichment != null) {
            DSLog.d(TAG, "OPEN ENRICHMENT - TYPE: " + enrichment.getTypeId());
            mFlipperSurface.openEnrichment(enrichment);
            return true;
        }
        return false;
    }

    /****************************************************************
     * Geometry
     ****************************************************************/

    /**
     * Sets the scale, clamped to MIN_ZOOM..MAX_ZOOM, keeping the page point under (focusX,
     * focusY) where it is on screen, then keeps the pages inside the view.
     */
    private void zoomTo(float new_scale, float focusX, float focusY) {
        Rect total = mFlipperSurface.getPage_rect_total();
        float old_scale = mFlipperSurface.getScale();

        new_scale = Math.max(FlipperSurface.MIN_ZOOM, Math.min(new_scale, FlipperSurface.MAX_ZOOM));

        // The page point under the focus is (f - c) / scale + c - offSet, before and after.
        float dx = focusX - total.centerX();
        float dy = focusY - total.centerY();
        // Keeps (f - c) / scale + c - offSet the same before and after. With the focus 100 px
        // right of the centre, going from scale 1 to 2 changes offSetX by 100/2 - 100/1 = -50.
        mFlipperSurface.setOffSetX(mFlipperSurface.getOffSetX() + dx / new_scale - dx / old_scale);
        mFlipperSurface.setOffSetY(mFlipperSurface.getOffSetY() + dy / new_scale - dy / old_scale);
        mFlipperSurface.setScale(new_scale);

        // Near the page edges this clamp can move the focused point away from the fingers.
        checkBounds();
        mFlipperSurface.invalidate();
    }

    /**
     * Keeps the visible area inside the total page rect. Where the zoomed pages are smaller than
     * the view, they stay centred on that axis.
     */
    private void checkBounds() {
        Rect total = mFlipperSurface.getPage_rect_total();
        float scale = mFlipperSurface.getScale();

        mFlipperSurface.setOffSetX(boundOffset(mFlipperSurface.getOffSetX(), scale,
                total.centerX(), total.left, total.right, mFlipperSurface.getWidth()));
        mFlipperSurface.setOffSetY(boundOffset(mFlipperSurface.getOffSetY(), scale,
                total.centerY(), total.top, total.bottom, mFlipperSurface.getHeight()));
    }

    /**
     * On one axis the view shows page units from (0 - c) / scale + c - offset to (size - c) /
     * scale + c - offset. Both ends inside [start, end] give the range of the offset.
     */
    private float boundOffset(float offset, float scale, float center, float start, float end, float size) {
        // The left end (0 - c) / scale + c - offset >= start gives the max, and the right end
        // (size - c) / scale + c - offset <= end gives the min. With c 500, start 0, end 1000,
        // size 1000 and scale 2, the offset ranges from -250 to 250. At scale 1 both bounds are 0.
        float max = center - start - center / scale;
        float min = (size - center) / scale + center - end;

        // When the pages at this scale are narrower than the view, min is above max; the midpoint
        // centres them.
        if (min > max)
            return (min + max) / 2;
        return Math.max(min, Math.min(offset, max));
    }

    /**
     * Screen point to page coordinates, the ones of the page rects.
     */
    private PointF toPage(float x, float y) {
        Rect total = mFlipperSurface.getPage_rect_total();
        float scale = mFlipperSurface.getScale();
        return new PointF((x - total.centerX()) / scale + total.centerX() - mFlipperSurface.getOffSetX(),
                (y - total.centerY()) / scale + total.centerY() - mFlipperSurface.getOffSetY());
    }

    /****************************************************************
     * Debug
     ****************************************************************/

    /**
     * Drawn in page coordinates: the visible areas the patches are rendered for.
     */
    public void debugDrawScaled(Canvas canvas) {
        if (FlipperSurface.DEBUG) {
            Rect visible1 = mFlipperSurface.getVisible_rect1();
            Rect visible2 = mFlipperSurface.getVisible_rect2();
            if (visible1 != null)
                canvas.drawRect(visible1, debug_paint);
            // The second visible rect is drawn only for a spread, like the second page's
            // enrichments.
            if (!mFlipperSurface.isSinglePage() && visible2 != null)
                canvas.drawRect(visible2, debug_paint);
        }
    }

    /**
     * Drawn in screen coordinates: the last gesture focus and the zoom state.
     */
    public void debugDraw(Canvas canvas) {
        if (FlipperSurface.DEBUG) {
            if (last_focus.x >= 0 && last_focus.y >= 0)
                canvas.drawCircle(last_focus.x, last_focus.y, 12, debug_paint);
            canvas.drawText("SCALE: " + mFlipperSurface.getScale() + " OFFSET: " + mFlipperSurface.getOffSetX()
                    + ", " + mFlipperSurface.getOffSetY(), 10, 30, debug_text);
        }
    }

    static {
        debug_paint = new Paint();
        debug_paint.setColor(Color.RED);
        debug_paint.setStyle(Paint.Style.STROKE);
        debug_paint.setStrokeWidth(3);

        debug_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        debug_text.setColor(Color.RED);
        debug_text.setTextSize(24);
    }
}
