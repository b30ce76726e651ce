/*
 * Inflates a layout holding a WebView and an error view, shows one or the other depending on
 * whether the HTML string is empty, and loads the HTML into the WebView. createNewsContainer does
 * all the setup in one pass and returns the holder, whose getView gives the inflated root. Links
 * tapped inside the page are handed to the given activity as view intents instead of being loaded
 * in place.
 */
package it.taldalor.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

public class NewsWebView
{
    private View view;
    private WebView wvNews;
    private View errorView;


    public NewsWebView ( )
    {

    }

    public View getView ()
    {
        return view;
    }

    public static NewsWebView createNewsContainer (String htmlNews,ViewGroup parent,Activity activity)
    {

        NewsWebView container = new NewsWebView();
        // parent is used only for its context; with a null root the inflated view is not attached,
        // so the caller must add getView to a container itself.
        container.view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.fragment_newswebview, null);
        container.errorView = container.view.findViewById (R.id.error_news);
        container.wvNews = container.view.findViewById (R.id.webview_news);
        // htmlNews must not be null because equals is called on it; an empty string shows the
        // error view, and the load below still runs in both branches.
        if(!htmlNews.equals (""))
        {
            container.wvNews.setVisibility (View.VISIBLE);
            container.errorView.setVisibility (View.GONE);
        }
        else
        {
            container.wvNews.setVisibility (View.GONE);
            container.errorView.setVisibility (View.VISIBLE);
        }
        WebView.setWebContentsDebuggingEnabled(true);
        container.wvNews.getSettings ().setJavaScriptEnabled (true);
        container.wvNews.getSettings ().setDomStorageEnabled (true);
        container.wvNews.getSettings ().setLoadWithOverviewMode(true);

        // Swallow move events so the news page cannot be scrolled
        container.wvNews.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch (View v, MotionEvent event)
            {
                // Returning false for every other action lets taps reach the WebView, so links can
                // still be followed.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // Links are opened outside the app
        container.wvNews.setWebViewClient (new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                activity.startActivity(browserIntent);
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(browserIntent);
                return true;
            }
        });

        // Sent as base64, so characters such as '#' and '%' in the HTML are not read as URL syntax.
        container.wvNews.loadData (Base64.encodeToString (htmlNews.getBytes (StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");


        return container;
    }
}
