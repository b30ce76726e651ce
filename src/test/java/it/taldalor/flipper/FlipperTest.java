package it.taldalor.flipper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import it.db.ConfigurationDB;
import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.flipper.pager.FlipperPager;
import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.sfogliatore.R;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: reading issue 411 (8 pages) of the subscribed mario.rossi in the Flipper; its helpers serve the tests of jobs 8, 11-13. */
@RunWith(RobolectricTestRunner.class)
public class FlipperTest {

    /**
     * Shared so a test can reopen an issue from the same main screen after leaving the Flipper.
     */
    private static EdicolaContainer container;

    @Before
    public void setUp() throws Exception {
        newDay();
    }

    /**
     * A new day for the service (each test is a new device, and a user may read on two a day), and
     * no download left running by an earlier test.
     */
    public static void newDay() throws Exception {
        // Downloads still running are closed before the service restarts, so none outlives its
        // test.
        Starter.closeInterrupted();
        AppRunner.restart();
    }

    @After
    public void leave() {
        Starter.closeInterrupted();
    }

    @Test
    public void portraitPagesAndLandscapeSpreads() throws Exception {
        // The page is 1-based. In portrait it shows alone.
        Flipper flipper = open(5);
        assertEquals("05", label(flipper));
        assertTrue(surface(flipper).isSinglePage());
        swipe(flipper);
        assertEquals("06", label(flipper));
        assertNotNull(shown(flipper).getPage_bitmap1());

        // In landscape the same intent opens a spread pairing even/odd pages: page 5 gives "04 /
        // 05", page 3 gives "02 / 03".
        AppRunner.setQualifiers("+land");
        ActivityController<Flipper> turned = Robolectric.buildActivity(Flipper.class, flipper.getIntent()).setup();
        Flipper land = turned.get();
        assertEquals("04 / 05", label(land));
        FlipperSurface spread = shown(land);
        assertNotNull(spread.getPage_bitmap2());
        // The two pages of a spread touch: left page's right edge = right page's left edge.
        assertEquals(spread.getPage_rect1().right, spread.getPage_rect2().left);
        // Two turns from 04/05 go to 06/07, then 08, the last of 8 pages, alone.
        swipe(land);
        swipe(land);
        assertEquals("08", label(land));
        assertTrue(shown(land).isSinglePage());

        // turning the device keeps the page
        AppRunner.setQualifiers("+port");
        Flipper port = turned.recreate().get();
        assertEquals("08", label(port));
        // The idle lets the jump settle before the activity is recreated.
        port.gotoRealPage(3);
        AppRunner.idle(500);
        AppRunner.setQualifiers("+land");
        assertEquals("02 / 03", label(turned.recreate().get()));
    }

    @Test
    public void pinchZoomRendersSharpPatchAndKeepsTheTouches() throws Exception {
        Flipper flipper = open(3);
        FlipperPager pager = flipper.findViewById(R.id.pager_flipper);
        FlipperSurface page = shown(flipper);
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two fingers spread apart diagonally, from 200 to 540 pixels.
        float d = 70;
        pager.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x - d, y - d));
        // Second finger: pointer index 1 goes in the action's index bits.
        pager.dispatchTouchEvent(touch(t, t += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, y - d, x + d, y + d));
        // d runs from 70 to 190 in steps of 10, 12 moves. The finger distance grows about 2.7
        // times, hence scale > 1.5.
        for (; d < 190; d += 10)
            pager.dispatchTouchEvent(touch(t, t += 20, MotionEvent.ACTION_MOVE, x - d, y - d, x + d, y + d));
        pager.dispatchTouchEvent(touch(t, t += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, y - d, x + d, y + d));
        pager.dispatchTouchEvent(touch(t, t += 10, MotionEvent.ACTION_UP, x - d, y - d));
        assertTrue(page.getScale() > 1.5f);
        // Drawn once first. The invalidation flag is cleared so the later check sees only the
        // redraw after the patch.
        draw(flipper);
        shadowOf(page).clearWasInvalidated();
        // Waits up to 100 × 100 ms for the sharp patch.
        for (int i = 0; i < 100 && page.getPatch_bitmap1() == null; i++)
            AppRunner.idle(100);
        Bitmap patch = page.getPatch_bitmap1();
        assertNotNull(patch);
        // The page is drawn again with its patch.
        AppRunner.idle(200);
        assertTrue(shadowOf(page).wasInvalidated());
        // Patch width = visible width × scale, within 2 px of rounding.
        assertEquals(page.getVisible_rect1().width() * page.getScale(), patch.getWidth(), 2);
        assertTrue(patch.getWidth() > page.getVisible_rect1().width());
        int drawn = 0;
        // Samples every 10th pixel in both directions, counting fully opaque, non-white ones.
        for (int px = 0; px < patch.getWidth(); px += 10)
            for (int py = 0; py < patch.getHeight(); py += 10)
                drawn += patch.getPixel(px, py) >>> 24 == 0xff && (patch.getPixel(px, py) & 0xffffff) != 0xffffff ? 1 : 0;
        // The page's PDF drawn into it: opaque, not blank.
        assertTrue(drawn > 100);

        // A drag on the zoomed page pans it instead of turning the page.
        float offset = page.getOffSetX();
        // Drag from 0.3 to 0.7 of the width. The current item stays 2 (0-based, page 3).
        drag(pager, 0.3f, 0.7f);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(page.getOffSetX() > offset);

        // A double tap goes back to the whole page.
        tap(pager, x, y);
        tap(pager, x, y);
        assertEquals(1f, page.getScale(), 0f);
        assertNull(page.getPatch_bitmap1());
    }

    @Test
    public void bookmarkIsKeptAndReopeningLandsOnIt() throws Exception {
        Flipper flipper = open(5);
        flipper.findViewById(R.id.btn_bookmark).performClick();
        ConfigurationDB db = new ConfigurationDB(flipper);
        // The bookmark is stored as the 1-based page, as a string.
        assertEquals("5", db.loadBookmark("ORIZZ", "411", "MAIN").getPage());
        assertEquals(1, ribbons(surface(flipper)));

        flipper.onBackPressed();
        // Asked page 0 opens at the bookmark.
        container.apriIssue(issue(container, "411"), 0);
        flipper = follow(container);
        assertEquals("05", label(flipper));
        assertEquals(1, ribbons(shown(flipper)));
        // A second click removes the bookmark and its ribbon.
        flipper.findViewById(R.id.btn_bookmark).performClick();
        assertNull(db.loadBookmark("ORIZZ", "411", "MAIN"));
        assertEquals(0, ribbons(surface(flipper)));
    }

    // ---- helpers ----

    /** mario.rossi (subscribed) opens issue 411 at the 1-based page from the newsstand, as a cover or a search result does. */
    public static Flipper open(int page) throws Exception {
        // Sign-in must come before start, so the newsstand is loaded for a subscriber.
        AppRunner.signIn("mario.rossi", "orizzonti1");
        container = AppRunner.start();
        container.apriIssue(issue(container, "411"), page);
        return follow(container);
    }


    /** The newsstand's issue, as its cover hands it to apriIssue. */
    public static Issue issue(EdicolaContainer container, String code) {
        for (NewsstandItem item : ((ApplicationDS) container.getApplication()).getEdicolaItems())
            for (Edition edition : item.getEditions())
                for (Issue issue : edition.getIssues())
                    if (issue.getIssue().equals(code))
                        return issue;
        // Fails loudly rather than return null when the code is absent.
        throw new AssertionError("issue " + code + " not in the newsstand");
    }

    /** Starter, then the Flipper it opens; waits until the whole issue is downloaded and the page is shown. */
    public static Flipper follow(Activity from) {
        // First the Starter intent (10 s), then the Flipper intent it starts (60 s).
        Activity starter = Robolectric.buildActivity(Starter.class, AppRunner.waitForStarted(from, 10000)).setup().get();
        Intent next = AppRunner.waitForStarted(starter, 60000);
        assertEquals(Flipper.class.getName(), next.getComponent().getClassName());
        Flipper flipper = Robolectric.buildActivity(Flipper.class, next).setup().get();
        Downloader downloader = Downloader.getInstance(flipper, null);
        // Up to 600 × 100 ms = 60 s for the whole issue.
        for (int i = 0; i < 600 && downloader.getProgress() < downloader.getMaxProgress(); i++)
            AppRunner.idle(100);
        assertEquals(downloader.getMaxProgress(), downloader.getProgress());
        shown(flipper);
        return flipper;
    }

    private static FlipperSurface surface(Flipper flipper) {
        return ((FlipperAdapter) ((FlipperPager) flipper.findViewById(R.id.pager_flipper)).getAdapter()).getCurrent_surface();
    }

    /** The current surface once its page images are loaded and placed. */
    public static FlipperSurface shown(Flipper flipper) {
        // Up to 100 × 100 ms. A spread also needs its second page placed.
        for (int i = 0; i < 100; i++) {
            AppRunner.idle(100);
            FlipperSurface s = surface(flipper);
            if (s != null && s.getPage_rect1() != null && (s.isSinglePage() || s.getPage_rect2() != null))
                return s;
        }
        throw new AssertionError("page not shown");
    }

    public static String label(Flipper flipper) {
        return ((TextView) flipper.findViewById(R.id.text_flipper)).getText().toString();
    }

    /** The window drawn, as the screen does after an invalidate. */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Bookmark ribbons (the only paths a surface draws) in one drawing of the surface. */
    private static int ribbons(FlipperSurface surface) {
        final int[] paths = {0};
        // Counts drawPath calls by overriding them in a Canvas subclass. The count sits in an
        // array because the anonymous class can only capture final variables.
        surface.draw(new Canvas(Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                paths[0]++;
            }
        });
        return paths[0];
    }

    /** A page turn: the drag, then the frames of its scroll. */
    public static void swipe(Flipper flipper) {
        FlipperPager pager = flipper.findViewById(R.id.pager_flipper);
        drag(pager, 0.8f, 0.2f);
        // A scroll advances only when drawn, so each frame is drawn until scrollX reaches
        // currentItem × width, at most 40 × 50 ms.
        for (int i = 0; i < 40 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); i++) {
            AppRunner.idle(50);
            draw(flipper);
        }
        shown(flipper);
    }

    /** A finger moved across the pager from fromX to toX (fractions of its width). */
    private static void drag(View pager, float fromX, float toX) {
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, fromX * pager.getWidth(), y));
        // Ten moves 15 ms apart, then up at 160 ms.
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(touch(t, t + i * 15, MotionEvent.ACTION_MOVE, (fromX + (toX - fromX) * i / 10) * pager.getWidth(), y));
        pager.dispatchTouchEvent(touch(t, t + 160, MotionEvent.ACTION_UP, toX * pager.getWidth(), y));
    }

    /** A single tap in the middle of the first enrichment area of the current page. */
    public static void tapEnrichment(Flipper flipper) {
        android.graphics.Rect r = shown(flipper).getPage_rect1();
        tap(flipper.findViewById(R.id.pager_flipper), r.exactCenterX(), r.top + r.height() * (0.78f + 0.035f));
        AppRunner.idle(500);
    }

    /**
     * Down and up 50 ms apart. Two calls within the idle make a double tap.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y));
        AppRunner.idle(100);
    }

    private static MotionEvent touch(long down, long time, int action, float... xy) {
        // xy holds x,y pairs. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids 0..n-1 match the pointer indexes used in the action bits.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Single-precision coordinates (1, 1), no meta or button state, from the touchscreen.
        return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The picker has finished with its result; the Flipper gets it. */
    public static void returnResult(Flipper flipper, Intent intent, Activity picker) {
        // The result is delivered only for a picker that called finish.
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        shadowOf(flipper).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        AppRunner.idle(300);
    }
}
