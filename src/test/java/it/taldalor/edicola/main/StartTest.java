package it.taldalor.edicola.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.edicola.AppRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1, the start: SplashScreen loads the service's data into ApplicationDS and opens EdicolaContainer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void serviceUnreachableOpensContainerOffline() throws Exception {
        AppRunner.stop();
        try {
            EdicolaContainer container = AppRunner.start();
            ApplicationDS app = (ApplicationDS) container.getApplication();
            assertTrue(app.isApplicationOffline());
            assertNull(app.getMenuItems());
        } finally {
            AppRunner.restart();
        }
    }
}
