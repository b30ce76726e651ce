/*
 * Draws its image through a matrix it builds itself and rebuilds that matrix whenever the frame,
 * the image or the percentage changes. The scale makes the image cover the view, and the
 * percentage only chooses where, within the leftover height, the image sits. Until the view has a
 * size and the image has an intrinsic size, the matrix is left unchanged.
 */
package it.taldalor.edicola.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that scales its image to fill the view, like centerCrop, but places the vertical crop
 * by a percentage: 0 keeps the top of the image, 0.5 the middle, 1 the bottom. Horizontally the
 * image stays centred.
 */
public class PercentageCropImageView extends ImageView
{
    /**
     * Centred until a caller sets it.
     */
    private float cropYCenterOffsetPct = 0.5f;

    public PercentageCropImageView(Context context)
    {
        super(context);
        init();
    }

    public PercentageCropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PercentageCropImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // The matrix only takes effect with this scale type, and applyCrop does nothing if a
        // caller switches to another one.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Values outside 0..1 are clamped.
     */
    public void setCropYCenterOffsetPct(float cropYCenterOffsetPct)
    {
        this.cropYCenterOffsetPct = Math.max(0f, Math.min(1f, cropYCenterOffsetPct));
        applyCrop();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b)
    {
        // The frame is set first, so applyCrop reads the new width and height.
        boolean changed = super.setFrame(l, t, r, b);
        applyCrop();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        applyCrop();
    }

    private void applyCrop()
    {
        Drawable drawable = getDrawable();
        if (drawable == null || getScaleType() != ScaleType.MATRIX)
            return;
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0)
            return;

        // The larger ratio covers both sides; a 100×200 view and a 200×200 image give scale 1, dx
        // −50, and dy 0 for any percentage, since the height leaves nothing over.
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float dx = (viewWidth - drawableWidth * scale) / 2f;
        // dy is zero or negative; a 100×100 view with a 100×300 image at 0.5 gives dy −100, which
        // shows the middle third.
        float dy = (viewHeight - drawableHeight * scale) * cropYCenterOffsetPct;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Offsets are rounded to whole pixels.
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        setImageMatrix(matrix);
    }
}
