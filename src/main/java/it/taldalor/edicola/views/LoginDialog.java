/*
 * Login dialog. A logged-in user can log out: the device is unbound on the server, then
 * AppSettings is cleared. When no user is logged in, the dialog loads a server-provided login page
 * in a WebView. The page URL is resolved in two chained background requests. The "login" action's
 * URL is stored in loginUrl and starts an "auth_redirect_url" request. The redirect template is
 * filled with device data and put into loginUrl, which is then loaded. The page reports success
 * through the AndroidLogin JavaScript bridge: token and username are saved, the LoginCallback
 * fires and the dialog dismisses.
 */
package it.taldalor.edicola.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import it.valvatec.cache.AppSettings;
import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.response.KabotoResponse;
import it.taldalor.edicola.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class LoginDialog extends DialogFragment {

    public static final String TAG = "LoginDialog";
    /**
     * Captured in onCreateDialog and used afterwards by background threads and the JavaScript
     * bridge for context, settings and UI posting.
     */
    private Activity activity;

    private WebView loginWebview;
    private TextView logoutButton;
    private TextView loggedTextView;

    private LoginCallback loginCallback;

    /**
     * Starts as the "login" template, then becomes the final URL. loginResponse compares its host
     * with the current page's host.
     */
    private String loginUrl;
    /**
     * Written on the UI thread in onPageStarted and read on the bridge thread in loginResponse,
     * hence volatile.
     */
    private volatile String pageUrl;
    private ProgressBar progress_webview;

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        final Dialog dialog = super.onCreateDialog(savedInstance);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        activity = getActivity();

        LayoutInflater inflater =  activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.login_dialog, null);
        dialog.setContentView(view);

        loginWebview = view.findViewById(R.id.login_webview);
        progress_webview = view.findViewById(R.id.progress_webview);
        progress_webview.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        logoutButton = view.findViewById(R.id.logout_button);
        loggedTextView = view.findViewById(R.id.logged_user_info);

        view.findViewById(R.id.login_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Logged-in users get the logout UI only; the WebView is never configured or loaded in
        // this branch.
        if (AppSettings.isLogged(activity)) {
            String text = activity.getResources().getString(R.string.text_logged_user);
            loggedTextView.setText(text + AppSettings.getUsername(activity));

            loggedTextView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);

            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button keeps a second tap from starting another unbind while
                    // the first one runs.
                    logoutButton.setEnabled(false);
                    loggedTextView.setVisibility(View.GONE);
                    progress_webview.setVisibility(View.VISIBLE);
                    unBindDevice();
                }
            });
        } else {
            loginWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // The WebView tag is true while the current load has no error; onReceivedError sets it
            // to false and onPageFinished reads it.
            loginWebview.setTag(true);

            WebSettings webSettings = loginWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // enable zoom
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);


            // clear cache and cookies
            loginWebview.clearCache(true);
            // Clearing cookies makes the login page open without any earlier web session.
            CookieManager.getInstance().removeAllCookie();

            // disable zoom control BUT adaptive size
            loginWebview.getSettings().setDisplayZoomControls(false);

            // Splitting on dots and taking the third segment yields the action name "login".
            loadFromAction("open.webview.login".split("\\.")[2]);
        }
        return dialog;
    }

    /**
     * The server response and any IOException are ignored. Local logout, the callback and
     * dismissal always follow, posted to the UI thread because they touch settings and the dialog.
     */
    private void unBindDevice() {
        new Thread() {
            @Override
            public void run() {
                Call<KabotoResponse> call = ApiEndPointHandler.getApiService(activity)
                        .unbindDevice(ApiEndPointHandler.getDefaultParams(activity));

                try {
                    call.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppSettings.logoutUser(activity);

                        if (loginCallback != null) {
                            loginCallback.onLoginDone();
                        }

                        dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * The network call runs on a new thread. For "login" the URL is only stored through checkUrl,
     * which starts the follow-up request. Only the auth_redirect_url answer (or any other action)
     * posts a load to the UI thread. Empty data, an IOException or a NullPointerException show
     * Utility's loading-error page.
     */
    private void loadFromAction(final String action) {
        new Thread() {
            @Override
            public void run() {
                Call<KabotoResponse> call = ApiEndPointHandler.getApiService(activity)
                        .getServiceUrl(action, ApiEndPointHandler.getDefaultParams(activity));
                try {
                    KabotoResponse kabotoResponse = call.execute().body();

                    if (kabotoResponse.getResult().getData() != null && kabotoResponse.getResult().getData().size() > 0 && kabotoResponse.getResult().getData().get(0).getUrl() != null) {
                        final String loadingUrl;
                        final String url = kabotoResponse.getResult().getData().get(0).getUrl();

                        if (action.equals("open.webview.login".split("\\.")[2]) ||
                                action.equals("open.webview.auth_redirect_url".split("\\.")[2])) {
                            loadingUrl = checkUrl(action, url);
                        } else {
                            loadingUrl = url;
                        }
                        // Nothing is loaded yet; checkUrl has already started the
                        // auth_redirect_url request, and that response delivers the page URL.
                        if (action.equals("open.webview.login".split("\\.")[2])) {
                            return; // the page loads with the auth_redirect_url answer
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadUrl(loadingUrl);
                            }
                        });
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

    /**
     * Order matters: loginUrl is stored before the redirect request is started, so it is in place
     * when the redirect answer arrives. Example: redirect "cb?d={deviceid}&t={device_type}"
     * becomes "cb?d=<id>&t=mobile" on a normal-size screen. That result replaces
     * {auth_redirect_url} in loginUrl, and any {deviceid} left there is filled too.
     */
    private String checkUrl(String action, String url) {
        if (action.equals("open.webview.login".split("\\.")[2])) {
            loginUrl = url;
            loadFromAction("open.webview.auth_redirect_url".split("\\.")[2]);
        } else if (action.equals("open.webview.auth_redirect_url".split("\\.")[2])) {
            String redirect = url;
            url = redirect.replace("{deviceid}", UUIDHandler.getDeviceId(activity))
                    .replace("{device_type}", (Utility.isNormalScreen(activity) ? "mobile" : "tablet"))
                    .replace("{app_id}", activity.getPackageName())
                    .replace("{appversion}", Utility.getAppVersion(activity));
            loginUrl = loginUrl.replace("{auth_redirect_url}", url);
            loginUrl = url = loginUrl.replace("{deviceid}", UUIDHandler.getDeviceId(activity));
        }

        return url;
    }

    /**
     * The bridge and the WebViewClient are attached just before the load. Nothing happens if the
     * WebView is null.
     */
    private void loadUrl(String url) {
        if (loginWebview != null) {
            loginWebview.addJavascriptInterface(new WebLoginInterface(activity), "AndroidLogin");
            loginWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("dsh://get.page.data/")) {
                        view.loadUrl("javascript:getPageData()");
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.setTag(false);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Records the page being loaded so loginResponse can check its host, and
                    // resets the error tag for this load.
                    pageUrl = url;
                    view.setTag(true);
                    super.onPageStarted(view, url, favicon);

                    progress_webview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A load with an error hides the WebView and shows a short toast; either way
                    // the spinner is hidden.
                    if ((boolean) view.getTag()) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                        Toast.makeText(view.getContext(), "Error, try again", Toast.LENGTH_SHORT).show();
                    }
                    progress_webview.setVisibility(View.INVISIBLE);

                    super.onPageFinished(view, url);
                }

            });
            loginWebview.loadUrl(url);
        }
    }

    /**
     * Builds a non-cancelable alert whose two buttons only dismiss it.
     */
    private void alertLoggedOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage("Per acquistare e leggere effettua il login");

        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public interface LoginCallback {

        void onLoginDone();
    }

    /**
     * Exposed to page scripts as "AndroidLogin" by loadUrl.
     */
    class WebLoginInterface {

        Context mContext;

        WebLoginInterface(Context context) {
            mContext = context;
        }

        /**
         * Runs on the WebView's JavaScript thread, not the UI thread. Nothing happens unless the
         * current page's host equals loginUrl's host, ignoring case. If the JSON does not parse,
         * the error is only logged, and the callback and dismissal still run.
         */
        @JavascriptInterface
        public void loginResponse(String json) {
            String page = pageUrl;
            if (page == null || !Uri.parse(loginUrl).getHost().equalsIgnoreCase(Uri.parse(page).getHost())) {
                return;
            }

            try {
                JSONObject payload = new JSONObject(json);

                AppSettings.setToken(activity, payload.getString("token"));
                AppSettings.setUsername(activity, payload.getString("username"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The callback and dismissal touch UI, so they are posted to the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loginCallback != null) {
                        loginCallback.onLoginDone();
                    }

                    dismiss();
                }
            });
        }
    }
}
