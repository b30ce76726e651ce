/*
 * Follows a bought issue from the newsstand's open request through Starter, which starts the
 * download and then opens Flipper, to the files left on disk once the Downloader reaches its
 * maximum progress. A second test runs a `RendererThread` on a PDF that is not there and checks
 * that an interrupt ends it. Each test ends by closing any Starter work left running.
 */
package it.taldalor.flipper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import it.db.ConfigurationDB;
import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.download.RendererThread;
import it.taldalor.sfogliatore.R;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.timone.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 8: an issue the user may read is downloaded (Starter, Downloader, Renderer, PDFUtility) and opened. */
@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    @After
    public void leave() {
        // Stops any download still running so the next test starts without it.
        Starter.closeInterrupted();
    }

    @Test
    public void boughtIssueIsDownloadedRenderedAndOpenedOnTheAskedPage() throws Exception {
        // lucia.bianchi has no subscription; she bought issue 410.
        FlipperTest.newDay();
        // The purchase is granted before signing in and starting, so the issue is already bought
        // when the app first asks the service.
        AppRunner.service().grantPurchase("lucia.bianchi", "ORIZZ", "MAIN", "410");
        AppRunner.signIn("lucia.bianchi", "orizzonti2");
        EdicolaContainer container = AppRunner.start();

        // The page number is 1-based, so the Flipper opens on "06".
        container.apriIssue(FlipperTest.issue(container, "410"), 6);
        Activity starter = Robolectric.buildActivity(Starter.class, AppRunner.waitForStarted(container, 10000)).setup().get();
        // A bought copy without a subscription is recorded as a single copy.
        assertEquals("single_copy", AppSettings.getSubscriptionType(container));
        Intent next = AppRunner.waitForStarted(starter, 60000);
        assertEquals(Flipper.class.getName(), next.getComponent().getClassName());
        AppRunner.idle(100);
        ProgressBar progress = starter.findViewById(R.id.loader_progressbar);
        // Starter has moved its progress bar at least three steps by the time it starts the
        // Flipper.
        assertTrue(progress.getProgress() >= 3);
        assertTrue(starter.isFinishing());

        Flipper flipper = Robolectric.buildActivity(Flipper.class, next).setup().get();
        assertEquals("06", ((TextView) flipper.findViewById(R.id.text_flipper)).getText().toString());
        Downloader downloader = Downloader.getInstance(flipper, null);
        for (int i = 0; i < 600 && downloader.getProgress() < downloader.getMaxProgress(); i++)
            AppRunner.idle(100);
        // 27 for this eight-page issue: three steps per page plus three more.
        assertEquals(8 * 3 + 3, downloader.getProgress());
        AppRunner.idle(200);
        // The download progress view is removed from the window once the download completes.
        assertEquals(null, flipper.getWindow().getDecorView().findViewById(R.id.download_progress));

        Issue stored = new ConfigurationDB(flipper).getDownloadedIssue("ORIZZ", "MAIN", "410");
        assertNotNull(stored);
        assertTrue(new File(stored.getCoverHigh()).isFile());
        // Issue files live under `issues/<code>/<issue>/<edition>/1/` in the app's files folder.
        String folder = flipper.getFilesDir() + "/issues/ORIZZ/410/MAIN/1/";
        assertTrue(new File(folder, "sqlite.db").isFile());
        for (int page = 0; page < 8; page++) {
            assertTrue(new File(folder, page + "_thumb.jpg").isFile());
            // The page image rendered from the password-protected PDF: A5 proportions, the
            // issue's colour in the top band of the page.
            Bitmap image = BitmapFactory.decodeFile(folder + page + "_low.jpg");
            assertNotNull(image);
            // Height over width of 595 to 420, the A5 portrait ratio, within 0.01.
            assertEquals(595f / 420f, (float) image.getHeight() / image.getWidth(), 0.01f);
            int top = image.getPixel(image.getWidth() / 2, 5);
            // Pure white adds up to 765, so a sum under 600 shows the top band is coloured and not
            // left blank.
            assertTrue(Color.red(top) + Color.green(top) + Color.blue(top) < 600);
        }
    }

    @Test
    public void failingRenderStopsOnInterrupt() throws Exception {
        // The PDF does not exist, so rendering fails, and the thread must still end when it is
        // interrupted.
        Thread worker = new Thread(new RendererThread("t", new Page(), "none.pdf", "low"));
        worker.start();
        Thread.sleep(100);
        worker.interrupt();
        // Waits at most five seconds before checking that the thread has ended.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
