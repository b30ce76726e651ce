package it.taldalor.flipper.pager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import it.valvatec.rest.model.arricchimenti.Enrichment;
import it.taldalor.models.geometry.Geometry;

import java.util.List;

/**
 * Enrichment areas of a surface. Each enrichment's geometry is a fraction of its page; its real_
 * values are the area in the surface's page coordinates (those of the page rects), the first
 * page's enrichments on page_rect1, the second page's on page_rect2.
 */
public class FlipperSurfaceEnrichment {

    /**
     * Places the enrichment areas on the page rects; nothing until the rects are known.
     */
    public static void resizeEnrichment(FlipperSurface surface) {
        if (surface.getPage_rect1() != null)
            resize(surface.getEnrichmentsPage1(), surface.getPage_rect1());

        // In single-page mode the second page's enrichments are never placed, drawn or hit.
        // page_rect2 can be null until the surface is laid out.
        if (!surface.isSinglePage() && surface.getPage_rect2() != null)
            resize(surface.getEnrichmentsPage2(), surface.getPage_rect2());
    }

    private static void resize(List<Enrichment> enrichments, Rect page_rect) {
        if (enrichments == null)
            return;

        for (Enrichment enrichment : enrichments) {
            Geometry g = enrichment.getGeometry();
            if (g != null) {
                // Fractions become pixels, truncated toward zero and shifted by the rect origin. x
                // 0.25 on a page rect 800 wide starting at left 100 gives real_x 300.
                g.setReal_x(((int) (g.getX() * page_rect.width())) + page_rect.left);
                g.setReal_y(((int) (g.getY() * page_rect.height())) + page_rect.top);
                g.setReal_width((int) (g.getWidth() * page_rect.width()));
                g.setReal_height((int) (g.getHeight() * page_rect.height()));
            }
        }
    }

    /**
     * Draws the enrichment areas with the given paint, on the canvas already scaled and moved to
     * page coordinates.
     */
    public static void draw(FlipperSurface surface, Canvas canvas, Paint paint) {
        // Page 1 is drawn first, so where areas overlap, page 2's areas are drawn over it.
        drawAreas(surface.getEnrichmentsPage1(), canvas, paint);

        if (!surface.isSinglePage())
            drawAreas(surface.getEnrichmentsPage2(), canvas, paint);
    }

    private static void drawAreas(List<Enrichment> enrichments, Canvas canvas, Paint paint) {
        if (enrichments == null)
            return;

        for (Enrichment enrichment : enrichments) {
            Rect area = getArea(enrichment);
            if (area != null)
                canvas.drawRect(area, paint);
        }
    }

    /**
     * The enrichment whose area holds the point (page coordinates), or null.
     */
    public static Enrichment getEnrichment(FlipperSurface surface, int x, int y) {
        Enrichment enrichment = find(surface.getEnrichmentsPage1(), x, y);

        if (enrichment == null && !surface.isSinglePage())
            enrichment = find(surface.getEnrichmentsPage2(), x, y);

        return enrichment;
    }

    private static Enrichment find(List<Enrichment> enrichments, int x, int y) {
        if (enrichments == null)
            return null;

        // Where areas overlap, the first one in list order wins, and page 1 is searched before
        // page 2.
        for (Enrichment enrichment : enrichments) {
            Rect area = getArea(enrichment);
            if (area != null && area.contains(x, y))
                return enrichment;
        }
        return null;
    }

    /**
     * Area of an enrichment, null while it is not placed (no geometry or no size yet).
     */
    private static Rect getArea(Enrichment enrichment) {
        Geometry g = enrichment.getGeometry();
        // Geometry holds 0 in the real_ values until resize runs, so a zero width or height means
        // not placed. A fraction that truncates to 0 pixels is treated the same way.
        if (g == null || g.getReal_width() <= 0 || g.getReal_height() <= 0)
            return null;

        return new Rect(g.getReal_x(), g.getReal_y(), g.getReal_x() + g.getReal_width(), g.getReal_y() + g.getReal_height());
    }
}
