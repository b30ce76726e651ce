/*
 * Opens the news section from the side menu and inspects the HTML the News fragment loaded into
 * its WebView. The phone test checks one linked image block per item, escaping, and that no
 * double-underscore template tokens remain. It also checks that tapping a link starts an outside
 * viewer and that with no news data an error view replaces the WebView. The tablet test, under the
 * xlarge-land qualifiers, checks a full-width first item followed by left and right blocks.
 * openNews waits until the shown fragment is News before returning its view.
 */
package it.taldalor.edicola.news;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.valvatec.rest.model.news.NewsData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17, news: the served RSS items rendered through the asset templates into the WebView. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void phoneShowsEveryItemAndLinksLeaveTheApp() {
        EdicolaContainer container = AppRunner.start();
        ApplicationDS app = (ApplicationDS) container.getApplication();
        WebView web = openNews(container).findViewById(R.id.webview_news);
        String html = html(web);
        // All nine served items are checked, each by its link and enclosure image URL.
        assertEquals(9, app.getNewsData().size());
        for (NewsData item : app.getNewsData()) {
            // The match includes the newline and two-space indent, so a change to the template's
            // layout fails it.
            assertTrue(html.contains("<a class=\"news\" href=\"" + item.getLink() + "\">\n  <img src=\""
                    + item.getEnclosure().getUrl() + "\""));
        }
        // An apostrophe in a title is written as &#39;.
        assertTrue(html.contains("Rifugi aperti anche d&#39;inverno"));
        assertFalse(html.contains("__"));

        String link = app.getNewsData().get(2).getLink();
        // Returning true means the WebView does not load the link itself; an ACTION_VIEW intent
        // carrying the link is started instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent browser = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());

        // With the data cleared, reopening the section must show the error view.
        app.setNewsData(null);
        News before = (News) container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        container.apriNews();
        // Compared by identity, since the new fragment is also a News.
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) != before);
        View empty = container.getSupportFragmentManager().findFragmentById(R.id.container_fragment).getView();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.error_news).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.webview_news).getVisibility());
    }

    @Test
    public void tabletShowsFirstItemFullThenBlocksOfThree() {
        AppRunner.setQualifiers("xlarge-land");
        EdicolaContainer container = AppRunner.start();
        ApplicationDS app = (ApplicationDS) container.getApplication();
        WebView web = openNews(container).findViewById(R.id.webview_news);
        String html = html(web);
        // Only the first item gets the full-width block.
        assertTrue(html.contains("<a class=\"full\" href=\"" + app.getNewsData().get(0).getLink() + "\">"));
        for (NewsData item : app.getNewsData()) {
            // Titles are escaped as in the page; the title is the assertion message, so a failure
            // names the item.
            assertTrue(item.getTitle(), html.contains(">" + item.getTitle().replace("'", "&#39;") + "</span>"));
            // No title may sit in a hidden element.
            assertFalse(item.getTitle(), html.contains("none;\">" + item.getTitle().replace("'", "&#39;")));
        }
        // Occurrences are counted as split parts minus one. With nine items, one is full and the
        // other eight fill blocks of three as 3, 3 and 2, giving three blocks: two left and one
        // right.
        assertEquals(2, html.split("class=\"sinistra container\"").length - 1);
        assertEquals(1, html.split("class=\"destra container\"").length - 1);
        // the last block has two news: its empty slot is hidden
        assertTrue(html.contains("src='__imgSmall2'); style=\"display: none;\""));
    }

    /** The page as loaded: base64, so '#' and '%' in it stay text. */
    private static String html(WebView web) {
        // The loaded data is decoded from base64 and read as UTF-8, so accented letters survive.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static View openNews(EdicolaContainer container) {
        AppRunner.clickMenu(container, "Notizie");
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof News);
        return container.getSupportFragmentManager().findFragmentById(R.id.container_fragment).getView();
    }

}
