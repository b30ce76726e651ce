/*
 * Tests EdicolaContainer.apriIssue, which opens an issue. Without access it shows PaywallDialog,
 * whose offers lead to the login page or to purchase pages; the preview offer opens the reader
 * without storing anything; service error codes raise dialogs; and a downloaded issue opens while
 * the service is stopped. setUp calls FlipperTest.newDay before each test and leave calls
 * Starter.closeInterrupted after it. The helpers paywall, choose and alert poll until the dialog
 * they wait for is showing, and they read the container field, which is replaced each time a test
 * starts the app again.
 */
package it.taldalor.edicola.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import it.db.ConfigurationDB;
import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicolasmartphone.LoginFragment;
import it.taldalor.edicola.views.PaywallDialog;
import it.taldalor.edicola.webchild.WebChildFragment;
import it.taldalor.flipper.Flipper;
import it.taldalor.flipper.FlipperTest;
import it.taldalor.flipper.Starter;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.WorkaroundGson;
import it.valvatec.rest.model.auth.DataPaywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: opening an issue from the newsstand (auth call, paywall, error dialogs, downloaded issues). */
@RunWith(RobolectricTestRunner.class)
public class ApriIssueTest {

    private EdicolaContainer container;

    @Before
    public void setUp() throws Exception {
        FlipperTest.newDay();
    }

    @After
    public void leave() {
        Starter.closeInterrupted();
    }

    @Test
    public void paywallOffersPurchaseWhenLoggedInElseLogin() throws Exception {
        container = AppRunner.start();
        // Not signed in: the paywall offers both login and the subscription, and its subtitle
        // names issue 412.
        Dialog paywall = paywall();
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_item_abbonamento).getVisibility());
        assertTrue(((TextView) paywall.findViewById(R.id.paywall_subtitle)).getText().toString()
                .contains(FlipperTest.issue(container, "412").getIssueDescription()));
        // Choosing an offer closes the paywall, so paywall() opens it again before the second
        // choice; without a session both offers lead to LoginFragment.
        assertTrue(choose(paywall, R.id.paywall_item_singola) instanceof LoginFragment);
        assertTrue(choose(paywall(), R.id.paywall_item_abbonamento) instanceof LoginFragment);

        // lucia.bianchi signed in (the app starts again): no subscription, so the paywall stays, with the purchase pages.
        AppRunner.signIn("lucia.bianchi", "orizzonti2");
        container = AppRunner.start();
        paywall = paywall();
        assertEquals(View.GONE, paywall.findViewById(R.id.login_button).getVisibility());
        // Signed in, the login button is gone and each offer loads its purchase page in a
        // WebChildFragment; the single copy page is specific to issue 412.
        assertEquals("https://shop.example/acquista/copia/412", page(choose(paywall, R.id.paywall_item_singola)));
        assertEquals("https://shop.example/abbonamenti/", page(choose(paywall(), R.id.paywall_item_abbonamento)));
        // A paywall array holding one empty object still parses into one item through
        // WorkaroundGson.
        assertEquals(1, new GsonBuilder().registerTypeAdapterFactory(new WorkaroundGson()).create()
                .fromJson("{\"paywall\":[{}]}", DataPaywall.class).getPaywallItems().size());
    }

    @Test
    public void previewReadsTheIssueWithoutStoringIt() throws Exception {
        container = AppRunner.start();
        paywall().findViewById(R.id.paywall_item_preview).performClick();
        Flipper flipper = FlipperTest.follow(container);
        // The preview reader shows 3 pages, against the 8 of the full issue opened in the last
        // test.
        assertEquals(3, ((ViewPager) flipper.findViewById(R.id.pager_flipper)).getAdapter().getCount());
        assertNull(new ConfigurationDB(flipper).getDownloadedIssue("ORIZZ", "MAIN", "412"));
        // Neither a database record nor timone.json is left, so the preview stores nothing.
        assertFalse(new File(flipper.getFilesDir(), "issues/ORIZZ/412/MAIN/timone.json").exists());
    }

    @Test
    public void deviceLimitAndOtherCodesShowTheirDialogs() throws Exception {
        // paolo.verdi may read on one device a day, and another phone of his read today.
        String token = new org.json.JSONObject(AppRunner.signIn("paolo.verdi", "orizzonti3", "another-phone")).getString("token");
        // An authorisation request for issue 411 sent from the other device id, with that
        // session's bearer token, answers 200 and so uses up the day's device.
        HttpURLConnection auth = (HttpURLConnection) new URL(AppRunner.service().getBaseUrl()
                + "api/v1/auth/newspaper/ORIZZ/edition/MAIN/issue/411?device_id=another-phone").openConnection();
        auth.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(200, auth.getResponseCode());

        // The same account signed in on this device, then the app restarted, so apriIssue runs
        // with a session that is over its device limit.
        AppRunner.signIn("paolo.verdi", "orizzonti3");
        container = AppRunner.start();
        container.apriIssue(FlipperTest.issue(container, "412"), 0);
        assertEquals("Hai raggiunto il numero massimo di device utilizzabili nel giorno. Attendi la mezzanotte e riprova", alert());
        // An issue code the service does not serve produces the generic error dialog.
        container.apriIssue("ORIZZ", "MAIN", "999", "Uscita inesistente", 0);
        assertEquals("Si è verificato un errore riprova più tardi", alert());
    }

    @Test
    public void downloadedIssueOpensWithTheServiceStopped() throws Exception {
        AppRunner.signIn("mario.rossi", "orizzonti1");
        container = AppRunner.start();
        // Opening 412 while signed in downloads it through the reader; going back returns to the
        // newsstand with the issue stored.
        container.apriIssue(FlipperTest.issue(container, "412"), 0);
        FlipperTest.follow(container).onBackPressed();
        assertEquals("normal", AppSettings.getSubscriptionType(container));
        // The service is stopped; the finally block restarts it even if an assertion fails, so
        // later tests still have it.
        AppRunner.stop();
        try {
            // one not downloaded needs the service: an error, then the veil is gone
            container.apriIssue(FlipperTest.issue(container, "411"), 0);
            assertEquals("Si è verificato un errore riprova più tardi", alert());
            assertEquals(View.GONE, container.findViewById(R.id.loading_view).getVisibility());
            // The second argument picks the starting page: 3 opens the stored issue labelled "03".
            container.apriIssue(FlipperTest.issue(container, "412"), 3);
            Flipper flipper = FlipperTest.follow(container);
            assertEquals(8, ((ViewPager) flipper.findViewById(R.id.pager_flipper)).getAdapter().getCount());
            assertEquals("03", FlipperTest.label(flipper));
        } finally {
            AppRunner.restart();
        }
    }

    /** The newest issue's cover tapped in the newsstand, then its paywall. */
    private Dialog paywall() {
        container.apriIssue(FlipperTest.issue(container, "412"), 0);
        // Polls up to 100 rounds of idle(100) and returns only once the dialog exists and is
        // showing.
        for (int i = 0; i < 100; i++) {
            AppRunner.idle(100);
            PaywallDialog paywall = (PaywallDialog) container.getSupportFragmentManager().findFragmentByTag(PaywallDialog.TAG);
            if (paywall != null && paywall.getDialog() != null && paywall.getDialog().isShowing())
                return paywall.getDialog();
        }
        throw new AssertionError("no paywall");
    }

    /** Taps an offer of the paywall; the fragment it opens. */
    private Fragment choose(Dialog paywall, int offer) {
        paywall.findViewById(offer).performClick();
        AppRunner.idle(600);
        // Each choice closes the paywall before its fragment is returned.
        assertFalse(paywall.isShowing());
        return container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private static String page(Fragment fragment) {
        assertTrue(fragment instanceof WebChildFragment);
        // Fails unless the offer opened a WebChildFragment; returns the last URL its WebView
        // loaded.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webchild)).getLastLoadedUrl();
    }

    /** The message of the dialog shown, which is then closed with its OK. */
    private static String alert() {
        for (int i = 0; i < 100; i++) {
            AppRunner.idle(100);
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                // OK is pressed before returning, so the dialog stops showing and the next alert()
                // call waits for a new one instead of finding this one again.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return shadowOf(alert).getMessage().toString();
            }
        }
        throw new AssertionError("no dialog");
    }
}
