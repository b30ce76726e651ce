package it.taldalor.edicola.views;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.UUIDHandler;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.menu.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19, redeem: the service's redeem url with its placeholders filled; the page's link closes it. */
@RunWith(RobolectricTestRunner.class)
public class RedeemDialogTest {

    @After
    public void signOut() {
        AppSettings.setToken(RuntimeEnvironment.getApplication(), null);
        AppSettings.setUsername(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void redeemPageLoadsForTheUserAndItsLinkClosesTheDialog() throws Exception {
        String token = signIn("lucia.bianchi", "orizzonti2");
        EdicolaContainer container = AppRunner.start();
        ListView menu = container.findViewById(R.id.drawer_list);
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            if (item instanceof MenuItem && "Riscatta un codice".equals(((MenuItem) item).getName())) {
                menu.performItemClick(null, i, i);
            }
        }
        until(() -> container.getSupportFragmentManager().findFragmentByTag("RedeemDialog") != null);
        RedeemDialog dialog = (RedeemDialog) container.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        WebView web = dialog.mRootView.findViewById(R.id.dialog_webview);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(AppRunner.service().getBaseUrl() + "redeem?app_id=it.taldalor.edicola&appversion=1.0&token=" + token, url);
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("Account: lucia.bianchi"));
        assertTrue(page.contains("href=\"dsh://get.redeem.close/\""));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://get.redeem.close/"));
        assertTrue(dialog.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.isAdded());
    }

    /** Runs the main looper until the app got there (10 s at most). */
    private static void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppRunner.idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in at the stand-in for this device, as the login page does, and keeps the answer. */
    private static String signIn(String username, String password) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.service().getBaseUrl() + "login/signin").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password + "&device_id="
                    + URLEncoder.encode(UUIDHandler.getDeviceId(app), "UTF-8")).getBytes("UTF-8"));
        }
        String json = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        String token = new org.json.JSONObject(json).getString("token");
        AppSettings.setToken(app, token);
        AppSettings.setUsername(app, username);
        return token;
    }
}
