package it.taldalor.flipper.pager;

import it.taldalor.utility.DSLog;

/**
 * Asks the surface for a sharp patch of the visible area once a zoom or pan has settled. The
 * request is posted with a delay, so the surface has drawn the final position (its visible rects
 * are computed in onDraw); it is dropped if the zoom or the position changed meanwhile, because
 * the gesture that changed them asks for its own patch when it ends.
 */
public class FlipperRenderPatch implements Runnable {

    private static final String TAG = "FlipperRenderPatch";
    private static final long DELAY = 250;

    private FlipperSurface mFlipperSurface;
    /**
     * Scale and offsets as they were at posting. run() compares them exactly, so any movement
     * since, however small, drops the request.
     */
    private float scale;
    private float offSetX;
    private float offSetY;

    public FlipperRenderPatch(FlipperSurface mFlipperSurface) {
        this.mFlipperSurface = mFlipperSurface;
        this.scale = mFlipperSurface.getScale();
        this.offSetX = mFlipperSurface.getOffSetX();
        this.offSetY = mFlipperSurface.getOffSetY();
        // Constructing the object is the request; nothing else has to start it.
        mFlipperSurface.postDelayed(this, DELAY);
    }

    @Override
    public void run() {
        if (scale == mFlipperSurface.getScale() && offSetX == mFlipperSurface.getOffSetX()
                && offSetY == mFlipperSurface.getOffSetY()) {
            DSLog.d(TAG, "RENDER PATCH - PAGE: " + mFlipperSurface.getRealPosition() + " SCALE: " + scale);
            mFlipperSurface.renderPatch();
        }
    }
}
