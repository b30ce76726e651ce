/*
 * Wires an already inflated view that holds a web view, a progress bar and back, forward and
 * reload buttons into a small in-app browser. The constructor loads a given URL. Failing that, it
 * resolves an action key to a URL through the API on a background thread and loads the result on
 * the UI thread. Each load installs a WebViewClient that does four things: it hands mailto links
 * to an external app, tracks load errors through the web view's tag, shows or hides the page when
 * loading ends, and refreshes which navigation buttons respond. Exceptions thrown while wiring the
 * views end in a toast.
 */
package it.taldalor.edicola.webchild;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.response.KabotoResponse;
import it.taldalor.edicola.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

import java.io.IOException;
import java.net.URLDecoder;

import retrofit2.Call;

public class WebChild {
    public static final String TAG = "WebChild";
    private WebView webChild;
    private ImageView btn_prev;
    private ImageView btn_forw;
    private ImageView btn_reload;
    private ProgressBar progress_webchild;
    /**
     * Used to start mail intents, post to the UI thread and load button animations.
     */
    private Activity activity;

    /**
     * A non-empty url takes precedence; with neither a url nor an action, the views are found but
     * nothing loads.
     */
    public WebChild(View v, String url, String action) {
        try {
            activity = ((Activity) v.getContext());
            progress_webchild = v.findViewById(R.id.progress_webchild);
            progress_webchild.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            webChild = v.findViewById(R.id.webchild);
            btn_forw = v.findViewById(R.id.btn_forw);
            btn_prev = v.findViewById(R.id.btn_prev);
            btn_reload = v.findViewById(R.id.btn_reload);
            btn_forw = v.findViewById(R.id.btn_forw);
            btn_prev = v.findViewById(R.id.btn_prev);
            btn_reload = v.findViewById(R.id.btn_reload);

            if (url != null && !url.equals("")) {
                loadUrl(url);
                DSLog.e(TAG, "URL: " + url);
            } else if (action != null && !action.equals("")) {
                DSLog.e(TAG, "ACTION: " + action);
                // The key is the third dot-separated part, so "a.b.key" gives "key"; fewer than
                // three parts throws ArrayIndexOutOfBoundsException, which the outer catch turns
                // into the toast.
                String[] splittedAction = action.split("\\.");
                String cachingKey = splittedAction[2];
                loadFromAction(cachingKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error loading page, check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFromAction(final String action) {

        new Thread() {
            @Override
            public void run() {
                // execute() blocks, so the request stays on this worker thread, and only the web
                // view load is posted back.
                Call<KabotoResponse> call = ApiEndPointHandler.getApiService(activity)
                        .getServiceUrl(action, ApiEndPointHandler.getDefaultParams(activity));
                try {
                    KabotoResponse response = call.execute().body();
                    // A failed call, a null body or result, an empty data list or a missing URL
                    // shows a toast.
                    if (response.getResult().getData() != null && response.getResult().getData().size() > 0) {
                        if (response.getResult().getData().get(0).getUrl() != null) {
                            String loadingUrl = response.getResult().getData().get(0).getUrl();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadUrl(loadingUrl);
                                }
                            });
                        } else {
                            Utility.showErrorLoadingPage(activity);
                        }
                    } else {
                        Utility.showErrorLoadingPage(activity);
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    Utility.showErrorLoadingPage(activity);
                }
            }
        }.start();
    }

    private void loadUrl(String url) {
        DSLog.v(TAG, "WEBCHILD URL: " + url);
        // If any of these views is missing from the layout, nothing is loaded and no listeners are
        // set.
        if (webChild != null && btn_reload != null && progress_webchild != null) {
            // Lets an https page load http subresources instead of having them blocked.
            webChild.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            webChild.loadUrl(url);
            // The tag is the success flag read in onPageFinished. It is reset to true here and
            // at each page start, so one failed page leaves later pages visible.
            webChild.setTag(true);
            // The page stays hidden until onPageFinished decides, from the tag, whether to show
            // it.
            webChild.setVisibility(View.GONE);
            webChild.getSettings().setJavaScriptEnabled(true);
            webChild.getSettings().setDomStorageEnabled(true);
            webChild.getSettings().setUseWideViewPort(true);
            webChild.getSettings().setLoadWithOverviewMode(true);
            webChild.getSettings().setBuiltInZoomControls(true);
            webChild.getSettings().setDisplayZoomControls(false);

            // Sets the starting state of the back and forward buttons before any navigation has
            // happened.
            reloadButtons(webChild);

            webChild.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("mailto:")) {
                        // URLDecoder also turns '+' into a space; for example,
                        // "mailto:x?body=Hi%3Cbr%2F%3EBye" decodes to "Hi<br/>Bye" and then
                        // becomes "Hi" and "Bye" on separate lines.
                        String decodedUrl = URLDecoder.decode(url).replace("<br/>", "\n");
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The link is consumed even when no mail app exists, so the web view never
                        // tries to load a mailto: URL.
                        return true;
                    }
                    // Returning false lets the web view load every other URL itself.
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Marks the page as failed so onPageFinished hides it
                    view.setTag(false);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    view.setTag(true);
                    super.onPageStarted(view, url, favicon);
                    progress_webchild.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (((Boolean) view.getTag())) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE, unlike GONE, keeps the web view's space in the layout.
                        view.setVisibility(View.INVISIBLE);
                        Toast.makeText(view.getContext(), "Error, try again", Toast.LENGTH_SHORT).show();
                    }
                    // Every finished navigation changes the history, so back and forward
                    // availability is recomputed here.
                    reloadButtons(view);
                    progress_webchild.setVisibility(View.INVISIBLE);
                    super.onPageFinished(view, url);
                }
            });
            // Each call to loadUrl replaces this listener, so only one reload handler is active at
            // a time.
            btn_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.abc_fade_out));
                    webChild.reload();
                }
            });
        }
    }

    /**
     * A disabled button is drawn at half alpha and loses its listener, so taps on it do nothing.
     */
    private void reloadButtons(WebView view) {
        if (view.canGoBack()) {
            Utility.setAlpha(btn_prev, 1);
            btn_prev.setOnClickListener(click_prev);
        } else {
            btn_prev.setOnClickListener(null);
            Utility.setAlpha(btn_prev, 0.5f);
        }
        if (view.canGoForward()) {
            Utility.setAlpha(btn_forw, 1);
            btn_forw.setOnClickListener(click_forw);
        } else {
            Utility.setAlpha(btn_forw, 0.5f);
            btn_forw.setOnClickListener(null);
        }
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist when the
     * constructor's loadUrl call reaches reloadButtons.
     */
    private View.OnClickListener click_prev = new View.OnClickListener() {
        public void onClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.abc_fade_out));
            webChild.goBack();
        }
    };

    private View.OnClickListener click_forw = new View.OnClickListener() {
        public void onClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.abc_fade_out));
            webChild.goForward();
        }
    };
}
