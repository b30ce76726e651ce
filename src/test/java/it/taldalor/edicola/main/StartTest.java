package it.taldalor.edicola.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.edicola.AppRunner;
import it.valvatec.cache.AppSettings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the start: SplashScreen loads the service's data into ApplicationDS and opens EdicolaContainer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void serviceUnreachableOpensContainerOffline() throws Exception {
        // a saved login: no answer is no denial, so it stays
        AppSettings.setToken(org.robolectric.RuntimeEnvironment.getApplication(), "t");
        AppSettings.setUsername(org.robolectric.RuntimeEnvironment.getApplication(), "mario.rossi");
        // With the service stopped, the start gets no answer at all.
        AppRunner.stop();
        try {
            EdicolaContainer container = AppRunner.start();
            ApplicationDS app = (ApplicationDS) container.getApplication();
            assertTrue(app.isApplicationOffline());
            // Offline, the menu items stay null rather than empty.
            assertNull(app.getMenuItems());
            assertTrue(AppSettings.isLogged(container));
            // the network stays up: the monitor sees no change, so the app does not restart itself
            AppRunner.idle(2500);
            assertNull(shadowOf(container).getNextStartedActivity());
        } finally {
            // This runs in finally, so later tests find the service running even when an assertion
            // fails.
            AppRunner.restart();
        }
    }
}
