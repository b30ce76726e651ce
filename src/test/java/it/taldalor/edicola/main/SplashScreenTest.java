/*
 * Starts the app through AppRunner and checks what the start left behind in ApplicationDS,
 * SharedPreferences, AppSettings and the service. The first test covers the newsstand, attachment,
 * promo, menu, archive and news data. The second covers the login state when a user was signed in
 * before the app started. The third covers the push token stored at the service under the device
 * id. URLs are compared as the service's base URL plus a relative path, so the tests hold wherever
 * the service listens.
 */
package it.taldalor.edicola.main;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicolasmartphone.SEdicola;
import it.taldalor.utility.UUIDHandler;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.arretrati.ArchiveItem;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.rest.model.menu.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 22: SplashScreen loads the service's data and login state online, registers the push token. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void startLoadsServiceDataAndOpensContainerOnline() {
        EdicolaContainer container = AppRunner.start();
        ApplicationDS app = (ApplicationDS) container.getApplication();
        // Read once and reused for the promo and feed URLs below.
        String base = AppRunner.service().getBaseUrl();

        assertFalse(app.isApplicationOffline());
        // Online, the newsstand fragment is what fills container_fragment.
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof SEdicola);

        List<String> names = new ArrayList<>();
        for (NewsstandItem item : app.getEdicolaItems()) {
            names.add(item.getName());
        }
        // List equality, so both the names and their order must match the served data.
        assertEquals(Arrays.asList("Orizzonti", "Speciali", "Collane"), names);
        // every issue carries its edition's codes
        Issue first = app.getEdicolaItems().get(0).getEditions().get(1).getIssues().get(0);
        assertEquals("ORIZZ", first.getNewspaper());
        assertEquals("ALLEGATI", first.getEdition());
        assertEquals("Allegati", first.getEditionDescription());
        // The attachment list is keyed by the same title as the first newsstand item.
        assertEquals("Orizzonti", app.getAllegatiItems().get(0).getName());
        assertEquals(base + "promo/top.png", app.getPromo());
        assertEquals(base + "promo/bottom.png", app.getPromoBottom());

        List<String> headers = new ArrayList<>();
        for (MenuItem item : app.getMenuItems()) {
            // Only header rows are collected; their child entries are skipped.
            if (item.isHeader()) headers.add(item.getName());
        }
        assertEquals(Arrays.asList("Edicola", "Home", "Archivio", "Servizi"), headers);

        // the archive gets an "Allegati" entry after the main title
        List<String> archive = new ArrayList<>();
        for (ArchiveItem item : app.getArretrati()) {
            archive.add(item.getName());
        }
        // Three served titles become four archive entries: with newsstand items A, B, C the
        // archive reads A, Allegati, B, C.
        assertEquals(Arrays.asList("Orizzonti", "Allegati", "Speciali", "Collane"), archive);
        // The first archive entry's first edition lists eight issues.
        assertEquals(8, app.getArretrati().get(0).getEditions().get(0).getIssues().size());

        // The start also writes display labels into a private preferences file, read back here by
        // key.
        SharedPreferences prefs = container.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        assertEquals("Orizzonti", prefs.getString("label_testata", null));
        assertEquals("Gli speciali", prefs.getString("label_speciale", null));
        assertEquals("Le collane", prefs.getString("label_collana", null));

        assertEquals(base + "rss.xml", app.getFeed_url());
        // A lower bound: a feed with more items still passes, and the first item must have a
        // title.
        assertTrue(app.getNewsData().size() >= 7);
        assertNotNull(app.getNewsData().get(0).getTitle());
    }

    @Test
    public void startTakesLoginStateOfBoundDevice() throws Exception {
        // The sign-in happens before the app starts, so the login state checked below can only
        // come from what the start loads.
        AppRunner.signIn("mario.rossi", "orizzonti1");

        EdicolaContainer container = AppRunner.start();
        assertTrue(AppSettings.isLogged(container));
        assertEquals("mario.rossi", AppSettings.getUsername(container));
        assertTrue(AppSettings.getSubscribed(container));
        assertEquals(Integer.valueOf(101), AppSettings.getUserId(container));
    }

    @Test
    public void startRegistersPushTokenAtService() {
        EdicolaContainer container = AppRunner.start();
        // The sender id is a fixed constant checked as it stands.
        assertEquals("104857600123", PushReceiver.SENDER_ID);
        // The token is looked up at the service by the same device id the app reports through
        // UUIDHandler.
        String token = AppRunner.service().getPushToken(UUIDHandler.getDeviceId(container));
        assertNotNull(token);
        // The service's copy and the one the app keeps must be the same token.
        assertEquals(PushReceiver.getRegistrationID(container), token);
    }
}
