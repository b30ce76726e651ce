/*
 * Signs in against the test service, opens the redeem dialog from the menu and checks the url its
 * WebView loads, then fetches that url itself to check the page the service returns. It then hands
 * the page's close link to the WebView client and checks that the dialog closes only after a
 * delay. Both the token and the username are cleared after the test.
 */
package it.taldalor.edicola.views;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.valvatec.cache.AppSettings;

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
        // The token returned by sign-in is the one the dialog must put in its url.
        String token = new org.json.JSONObject(AppRunner.signIn("lucia.bianchi", "orizzonti2")).getString("token");
        EdicolaContainer container = AppRunner.start();
        AppRunner.clickMenu(container, "Riscatta un codice");
        // The menu action shows the dialog asynchronously, so the test waits for its tag before
        // reading it.
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentByTag("RedeemDialog") != null);
        RedeemDialog dialog = (RedeemDialog) container.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        WebView web = dialog.mRootView.findViewById(R.id.dialog_webview);
        AppRunner.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The url is the service's base url plus `redeem`, the app id, the version and the user's
        // token.
        assertEquals(AppRunner.service().getBaseUrl() + "redeem?app_id=it.taldalor.edicola&appversion=1.0&token=" + token, url);
        // The `\A` delimiter makes the scanner return the whole stream as one token.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("Account: lucia.bianchi"));
        assertTrue(page.contains("href=\"dsh://get.redeem.close/\""));

        // True means the client handles the close link itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://get.redeem.close/"));
        // The close is not immediate: the dialog is still showing here, and only four seconds of
        // idling remove it.
        assertTrue(dialog.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.isAdded());
    }


}
