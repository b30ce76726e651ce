/*
 * Opens the contacts entry from the menu, waits for the web fragment to fill the container slot,
 * and reads its WebView and navigation buttons. The test then alternates between calling the
 * WebView client as the engine would, through `visit`, and checking the buttons' alpha and
 * listeners and the shadow's navigation counts. `href` pulls links out of the page the service
 * serves, so the test uses the same urls a reader would tap.
 */
package it.taldalor.edicola.webchild;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18, web pages: a menu's open.webview.* action loads the service's url; back, forward and
 * reload follow the history; a mailto link leaves the app. Robolectric's WebView loads nothing, so
 * the test plays the engine: it reads the served page and reports its navigation to the client.
 */
@RunWith(RobolectricTestRunner.class)
public class WebChildTest {

    @Test
    public void contactsPageNavigatesAndMailtoLeavesTheApp() throws Exception {
        EdicolaContainer container = AppRunner.start();
        AppRunner.clickMenu(container, "Contatti");
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof WebChildFragment);
        View view = container.getSupportFragmentManager().findFragmentById(R.id.container_fragment).getView();
        WebView web = view.findViewById(R.id.webchild);
        View prev = view.findViewById(R.id.btn_prev), forw = view.findViewById(R.id.btn_forw);
        AppRunner.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String contatti = shadowOf(web).getLastLoadedUrl();
        assertEquals(AppRunner.service().getBaseUrl() + "web/contatti.html", contatti);

        visit(web, contatti);
        assertEquals(View.VISIBLE, web.getVisibility());
        // With only one history entry, back is dimmed to half alpha and carries no click listener.
        assertEquals(0.5f, prev.getAlpha(), 0);
        assertFalse(prev.hasOnClickListeners());

        String page = new Scanner(new URL(contatti).openStream(), "UTF-8").useDelimiter("\\A").next();
        String abbonamenti = href(page, "http");
        // False: an http link stays inside the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, abbonamenti));
        // An error is reported for the link before it loads. The `visit` that follows must still
        // leave the WebView visible.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", abbonamenti);
        visit(web, abbonamenti);
        assertEquals(View.VISIBLE, web.getVisibility());
        // With two history entries, back becomes fully opaque.
        assertEquals(1f, prev.getAlpha(), 0);
        prev.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // After going back, the client reports the first page finished; forward is now opaque and
        // back is dimmed again.
        shadowOf(web).getWebViewClient().onPageFinished(web, contatti);
        assertEquals(1f, forw.getAlpha(), 0);
        assertEquals(0.5f, prev.getAlpha(), 0);
        forw.performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        view.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // True: a mailto link is taken from the WebView and sent out as a view intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(page, "mailto")));
        Intent mail = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:clienti@orizzonti.example?subject=Richiesta informazioni&body=Salve,\nvorrei informazioni.",
                mail.getDataString());
    }

    /** What the WebView does when it opens a page: history entry, then the client's callbacks. */
    private static void visit(WebView web, String url) {
        // The entry is pushed first, so the callbacks see the new history when they set the
        // buttons.
        shadowOf(web).pushEntryToHistory(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }


    private static String href(String page, String scheme) {
        // Captures the first `href` value that starts with the scheme, up to its closing quote.
        Matcher m = Pattern.compile("href=\"(" + scheme + "[^\"]+)\"").matcher(page);
        // Fails the test if the page has no such link.
        assertTrue(m.find());
        // The page escapes ampersands as HTML, so they are turned back before the url is used.
        return m.group(1).replace("&amp;", "&");
    }
}
