package it.taldalor.flipper.pager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Bookmark marker of a surface: a ribbon hanging from the outer top corner of the bookmarked page.
 * The bookmark is kept on the surface's real position, which is its first page, so in a spread the
 * ribbon is on the left page's left corner, on a single page on its right corner. It is drawn in
 * page coordinates, so it follows zoom and pan.
 */
public class FlipperSurfaceBookmark {

    /**
     * One paint shared by every surface, set up once in the static block.
     */
    private static Paint bookmark_paint;

    public static void draw(FlipperSurface surface, Canvas canvas) {
        Rect page_rect = surface.getPage_rect1();

        if (!surface.isHasBookmark() || page_rect == null)
            return;

        // The ribbon is 6% of the page width, twice that tall, and inset half a width from the
        // outer edge. On a page rect 1000 wide: 60 wide, 120 tall, 30 from the edge.
        float width = page_rect.width() * 0.06f;
        float height = width * 2;
        float margin = width / 2;
        float left = surface.isSinglePage() ? page_rect.right - margin - width : page_rect.left + margin;
        float top = page_rect.top;

        // Ribbon with a notch at the bottom.
        Path ribbon = new Path();
        ribbon.moveTo(left, top);
        ribbon.lineTo(left + width, top);
        ribbon.lineTo(left + width, top + height);
        // The notch tip sits half a width above the bottom corners, which cuts the tail into a V.
        ribbon.lineTo(left + width / 2, top + height - width / 2);
        ribbon.lineTo(left, top + height);
        ribbon.close();

        canvas.drawPath(ribbon, bookmark_paint);
    }

    static {
        bookmark_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bookmark_paint.setColor(Color.rgb(200, 30, 40));
        bookmark_paint.setStyle(Paint.Style.FILL);
    }
}
