/*
 * Checks the container activity's session rules under Robolectric. Returning after more than
 * thirty minutes in the background and tapping the logo both send the app back to SplashScreen,
 * and Back must be pressed twice in quick succession to leave. The background test builds the
 * container from the intent the splash itself starts. It then drives the lifecycle through an
 * ActivityController, setting ApplicationDS's background start time before each return.
 * assertReloaded holds the checks shared by both restart paths.
 */
package it.taldalor.edicola.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24, the session: reload after 30 minutes away, reload from the logo, back twice to leave. */
@RunWith(RobolectricTestRunner.class)
public class EdicolaContainerTest {

    @Test
    public void reloadsWhenBackAfterThirtyMinutes() {
        AppRunner.service();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The container is launched with the very intent the splash starts, so it begins in the
        // state the splash hands over.
        ActivityController<EdicolaContainer> controller =
                Robolectric.buildActivity(EdicolaContainer.class, AppRunner.waitForStarted(splash, 30000)).setup();
        EdicolaContainer container = controller.get();
        ApplicationDS app = (ApplicationDS) container.getApplication();

        // 29 minutes back is 1,740,000 ms, under the 1,800,000 ms of thirty minutes, so the
        // leave-and-return cycle below must start nothing and keep the activity open.
        app.setStarting_background_time(System.currentTimeMillis() - 29 * 60 * 1000L);
        // The whole pause, stop, restart, resume sequence is replayed, so the check runs wherever
        // in the return path the activity makes it.
        controller.pause().stop().restart().resume();
        // getNextStartedActivity pops the next intent the activity started; null means no restart
        // was triggered.
        assertNull(shadowOf(container).getNextStartedActivity());
        assertFalse(container.isFinishing());

        // 31 minutes back is 1,860,000 ms, past the thirty-minute mark, so the same cycle must now
        // restart the app.
        app.setStarting_background_time(System.currentTimeMillis() - 31 * 60 * 1000L);
        controller.pause().stop().restart().resume();
        assertReloaded(container);
    }

    @Test
    public void logoReloads() {
        EdicolaContainer container = AppRunner.start();
        container.findViewById(R.id.btn_logo).performClick();
        assertReloaded(container);
    }

    @Test
    public void backTwiceLeaves() {
        EdicolaContainer container = AppRunner.start();
        // A single press only warns with a toast; the activity stays open.
        container.onBackPressed();
        assertEquals("Premere ancora per uscire dall'applicazione", ShadowToast.getTextOfLatestToast());
        assertFalse(container.isFinishing());
        // a second press more than 2 s later counts as a first one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        container.onBackPressed();
        assertFalse(container.isFinishing());
        // This press comes right after the previous one, inside its window, so it finishes the
        // activity.
        container.onBackPressed();
        assertTrue(container.isFinishing());
        // Leaving also zeroes the stored background start time.
        assertEquals(0L, ((ApplicationDS) container.getApplication()).getStarting_background_time());
    }

    /** The app starts again from its launcher (SplashScreen) and the time away counts from now. */
    private static void assertReloaded(EdicolaContainer container) {
        // If nothing was started this is null and the next line throws, which fails the test as
        // well.
        Intent next = shadowOf(container).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // The flag is tested as a bit, so other flags on the intent do not matter.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(container.isFinishing());
        assertFalse(((ApplicationDS) container.getApplication()).checkReload());
    }
}
