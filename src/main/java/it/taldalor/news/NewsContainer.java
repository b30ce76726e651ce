/*
 * Builds and drives the news screen. A factory inflates the layout, shows either a list backed by
 * NewsAdapter or an error view, and registers the instance for swipe-to-refresh. A pull starts a
 * background thread that downloads and parses the news, then posts back to the UI thread to
 * rebuild the adapter and pass the parsed items to the optional UpdateItems listener. The refresh
 * spinner is stopped after at least one second. The item list is a static field, so every instance
 * reads the list last passed to createNewsContainer.
 */
package it.taldalor.news;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.valvatec.rest.model.news.NewsData;
import it.taldalor.news.model.NewsItem;

import java.util.ArrayList;

public class NewsContainer implements SwipeRefreshLayout.OnRefreshListener, Runnable
{
    private View view;
    private ListView listNews;
    private View refreshNews;
    private View errorView;
    private NewsAdapter newsAdapter;
    /**
     * Static: each createNewsContainer call replaces it for all instances, including the list that
     * run() rebuilds from.
     */
    private static ArrayList<NewsData> newsItems;
    private SwipeRefreshLayout swipeLayout;
    private Thread reload_thread;
    /**
     * Fixed from the orientation at creation time; run() uses it to request the items for that
     * layout.
     */
    private String layout_type;
    private UpdateItems updateItemsListener;
    private String path_news;
    private String url_news;


    public View getView()
    {
        return view;
    }



    public void setUpdateItemsListener(UpdateItems updateItemsListener)
    {
        this.updateItemsListener = updateItemsListener;
    }


    /**
     * Sets every field that onRefresh and run() read, so a bare instance from the default
     * constructor lacks them.
     */
    public static NewsContainer createNewsContainer(ArrayList<NewsData> news_items, ViewGroup root, String url_news, String path_news)
    {
        NewsContainer newsContainer = new NewsContainer();

        if (root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {

            newsContainer.layout_type = "layout_landscape";
        }
        else
        {

            newsContainer.layout_type = "layout_portrait";
        }
        newsContainer.path_news = path_news;
        newsContainer.url_news = url_news;

        // Inflated without a parent, so the caller has to attach getView() to its hierarchy
        // itself.
        newsContainer.view = LayoutInflater.from(root.getContext()).inflate(R.layout.fragment_news, null);

        newsContainer.listNews = newsContainer.view.findViewById(R.id.list_news);
        newsContainer.refreshNews = newsContainer.view.findViewById(R.id.refresh_news);
        newsContainer.errorView = newsContainer.view.findViewById(R.id.error_news);
        newsItems = news_items;
        // A null or empty list shows the error view and sets no adapter, which leaves newsAdapter
        // null until a refresh succeeds.
        if ((newsItems != null) && (newsItems.size() > 0))
        {
            newsContainer.newsAdapter = new NewsAdapter(root.getContext(), newsItems);
            newsContainer.errorView.setVisibility(View.GONE);
            newsContainer.listNews.setAdapter(newsContainer.newsAdapter);
        }
        else
        {
            newsContainer.errorView.setVisibility(View.VISIBLE);
        }
        newsContainer.refreshNews.setVisibility(View.GONE);

        newsContainer.swipeLayout =  newsContainer.getView().findViewById(R.id.swipe_container);


        // The spinner cycles through these four colours.
        newsContainer.swipeLayout.setColorScheme(R.color.edicola_news_color,
                                                 android.R.color.white,
                                                 R.color.edicola_news_color,
                                                 android.R.color.white);

        newsContainer.swipeLayout.setOnRefreshListener(newsContainer);

        return newsContainer;
    }


    @Override
    public void onRefresh()
    {
        // Each pull starts a new thread, and the reference to any earlier thread is overwritten.
        reload_thread = new Thread(this);
        reload_thread.start();
    }


    /**
     * Runs on the refresh thread, so every view change is posted to the UI thread through
     * getView().post.
     */
    @Override
	public void run()
    {
        long startElaboration = System.currentTimeMillis();
        // The parsed items of this layout go to the update listener; the adapter is rebuilt from
        // the container's own list.
        final NewsHandler newsHandler = NewsHandler.downloadAndParse(getView().getContext(), url_news, path_news, null, true);
        // A null handler or a missing file skips the rebuild, but the spinner is still stopped
        // below.
        if ((newsHandler != null) && (newsHandler.isFile_existing()))
        {
            getView().post(new Runnable()
            {

                @Override
                public void run()
                {
                    // A new NewsAdapter reruns the row layout from FULL and writes the item types
                    // again.
                    newsAdapter = new NewsAdapter(getView().getContext(), newsItems);
                    listNews.setAdapter(newsAdapter);
                    newsAdapter.notifyDataSetChanged();
                    if (updateItemsListener != null)
                        updateItemsListener.update(newsHandler.getNewsItems(layout_type));
                }
            });
        }
        // keep the refresh indicator visible for at least one second
        long millisToSleep = 1000 - (System.currentTimeMillis() - startElaboration);
        // Example: a refresh that took 300 ms sleeps 700 ms more; one that took 1500 ms gives a
        // negative value and does not sleep.
        if(millisToSleep > 0) {
            try {
                // An interrupt ends the wait early, and the spinner is stopped anyway.
                Thread.sleep(millisToSleep);
            } catch (InterruptedException ignore) {}
        }
        // Runs on every path, so the spinner stops whether or not the download succeeded.
        getView().post(new Runnable()
        {

			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
			}
		});
    }



    /**
     * Callback that receives the items parsed for the container's layout_type after a successful
     * refresh, delivered on the UI thread.
     */
    public interface UpdateItems
    {
        void update(ArrayList<NewsItem> newsItems);
    }

}
