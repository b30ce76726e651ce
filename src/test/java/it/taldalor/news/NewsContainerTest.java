/*
 * Builds a NewsContainer over the application's news data inside the running activity's content
 * view, and checks the list, the error view and the adapter's rows. It then triggers a refresh
 * with AppRunner's service URL for news.json and the cache path, and waits for the spinner to
 * stop. A second container with no items and no URL must show the error view and no adapter.
 */
package it.taldalor.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.news.model.NewsItem;
import it.valvatec.rest.model.news.NewsData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/** Job 25: the news list (public, reached by nothing in the app) shows the given items and refreshes by pull. */
@RunWith(RobolectricTestRunner.class)
public class NewsContainerTest {

    @Test
    public void listsTheGivenItemsAndPullDownloadsTheNewsFile() {
        EdicolaContainer activity = AppRunner.start();
        ArrayList<NewsData> items = ((ApplicationDS) activity.getApplication()).getNewsData();
        String path = new File(activity.getCacheDir(), "news.json").getPath();
        ViewGroup root = activity.findViewById(android.R.id.content);
        NewsContainer news = NewsContainer.createNewsContainer(items, root, AppRunner.service().getBaseUrl() + "news.json", path);
        root.addView(news.getView());
        ListView list = news.getView().findViewById(R.id.list_news);
        ListAdapter adapter = list.getAdapter();
        assertEquals(View.GONE, news.getView().findViewById(R.id.error_news).getVisibility());
        assertEquals(items.size(), adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals(items.get(0).getTitle(), ((TextView) first.findViewById(R.id.col1_news1).findViewById(R.id.titolo_news)).getText().toString());
        // Built with only the first two items and then given all of them through setItems, the
        // adapter must still produce a row for position 8; subList needs at least two items.
        NewsAdapter longer = new NewsAdapter(activity, new ArrayList<>(items.subList(0, 2)));
        longer.setItems(items);
        assertNotNull(longer.getView(8, null, list));

        final List<NewsItem> updated = new ArrayList<>();
        news.setUpdateItemsListener(updated::addAll);
        SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipe_container);
        // The spinner is switched on by hand because calling onRefresh directly skips the pull
        // gesture that would show it; the loop below waits for it to go off.
        swipe.setRefreshing(true);
        news.onRefresh();
        // At most 100 rounds of AppRunner.idle(100); the assertFalse after the loop tells a
        // finished refresh from a loop that ran out.
        for (int i = 0; i < 100 && swipe.isRefreshing(); i++) {
            AppRunner.idle(100);
        }
        assertFalse(swipe.isRefreshing());
        // A new adapter, not the old one refilled, is expected once the refresh is done.
        assertNotSame(adapter, list.getAdapter());
        // the listener gets the items downloaded for the portrait layout
        assertEquals(items.size(), updated.size());

        NewsContainer empty = NewsContainer.createNewsContainer(null, root, null, path);
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.error_news).getVisibility());
        assertNull(((ListView) empty.getView().findViewById(R.id.list_news)).getAdapter());
    }
}
