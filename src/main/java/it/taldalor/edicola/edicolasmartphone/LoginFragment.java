/*
 * Shows a login screen that either displays the signed-in user with a logout button or loads a
 * server-configured login page in a WebView that can hand off to Facebook or Google sign-in.
 * Service URLs are fetched by action name on background threads and kept in shared fields
 * (loginUrl, loginBaseUrl, sendOtpUrl, otp) that later steps read, so the page loads only after
 * both the login and auth_redirect_url answers arrive. A social sign-in yields a provider token
 * that is exchanged with the server for an OTP, and the page is then reloaded carrying it. The
 * page reports success through a JavaScript bridge that stores token and username; login and
 * logout both end by calling LoginCallback on the UI thread.
 */
package it.taldalor.edicola.edicolasmartphone;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import it.valvatec.cache.AppSettings;
import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.model.socialLogin.PostSocialOauthTokenRequest;
import it.valvatec.rest.model.socialLogin.SocialType;
import it.valvatec.rest.model.socialLogin.postSocialOauthTokenResponse;
import it.valvatec.rest.response.KabotoResponse;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginFragment extends Fragment {
    public static final String TAG = "LoginDialog";
    private AlertDialog.Builder builder;
    private WebView loginWebview;
    private ProgressBar progress_webview;
    /**
     * Notified on the UI thread after a web login and after logout; when null those steps finish
     * without notifying anyone.
     */
    private LoginCallback loginCallback;
    private EdicolaContainer activity;
    private TextView loggedTextView, logoutButton;
    private CallbackManager callbackManager;
    /**
     * Facebook read permissions, filled by setupFacebookCallback and passed to
     * logInWithReadPermissions when the page asks for Facebook login.
     */
    private List<String> permission = new ArrayList<>();
    private GoogleSignInClient mGoogleSignInClient;
    private static final int RC_SIGN_IN = 100;
    private String token, tokenType;
    ActivityResultLauncher<Intent> loginActivityResultLauncher;
    /**
     * Set from the base_login_url answer; logUserWithSocial uses it as the base of its API
     * service, together with sendOtpUrl as the endpoint path.
     */
    private String loginBaseUrl;
    /**
     * Holds first the raw login template, then the fully filled URL built in checkUrl; its host is
     * also what the JavaScript bridge compares the current page against.
     */
    private String loginUrl;
    private String sendOtpUrl;
    /**
     * Stays null until a social login returns an OTP; loadFromAction then inserts it as
     * appOauthOtp, otherwise it appends an empty appOauthOtp parameter.
     */
    private String otp;
    /**
     * Written by onPageStarted on the UI thread and read by the JavaScript bridge on another
     * thread, so volatile keeps the latest page visible to the bridge.
     */
    private volatile String pageUrl;

    public void setLoginCallback(LoginCallback callback) {
        this.loginCallback = callback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fullpage, null);
        activity = (EdicolaContainer) getActivity();
        loginWebview = view.findViewById(R.id.login_webview);
        progress_webview = view.findViewById(R.id.progress_webview);
        // Tints the spinner gray; the same spinner is reused as the progress indicator during
        // logout.
        progress_webview.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        logoutButton = view.findViewById(R.id.logout_button);
        loggedTextView = view.findViewById(R.id.logged_user_info);
        builder = new AlertDialog.Builder(activity);
        setupFacebookCallback();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        // Registered while the view is created so the Google sign-in intent can be launched later
        // from the WebView's link handling; a non-OK result is only logged.
        loginActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                            handleSignInResult(task);
                        } else {
                            Log.d("LOGIN", "FAILED");
                        }
                    }
                });
        // A stored login shows the user name and a logout button and never loads the WebView; only
        // the signed-out branch starts fetching login URLs.
        if (AppSettings.isLogged(activity)) {
            String text = activity.getResources().getString(R.string.text_logged_user) + AppSettings.getUsername(activity);
            loggedTextView.setText(text);
            loggedTextView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout disables the button to stop repeat taps, signs out of Google and
                    // Facebook, then unbinds the device; the local logout and callback come from
                    // unBindDevice.
                    logoutButton.setEnabled(false);
                    loggedTextView.setVisibility(View.GONE);
                    progress_webview.setVisibility(View.VISIBLE);
                    mGoogleSignInClient.signOut();
                    disconnectFromFacebook();
                    unBindDevice();
                }
            });
        } else {
            loginWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // The tag is a Boolean read by onPageFinished; it starts as true so that cast has a
            // value before any page has started.
            loginWebview.setTag(true);
            WebSettings webSettings = loginWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            // Cache and cookies are cleared so the login page opens without an earlier web
            // session.
            loginWebview.clearCache(true);
            CookieManager.getInstance().removeAllCookie();
            webSettings.setDisplayZoomControls(false);
            // split on dots takes the third part, so this requests the "login" action; its answer
            // triggers the auth_redirect_url request through checkUrl.
            loadFromAction("open.webview.login".split("\\.")[2]);
            // These two answers only fill loginBaseUrl and sendOtpUrl, which the social token
            // exchange needs; they run on their own threads in parallel with the login request.
            loadFromAction("base_login_url");
            loadFromAction("send_token_login_action");
        }
        return view;
    }

    public void disconnectFromFacebook() {
        // With no current Facebook token there is nothing to revoke, so the Graph request is
        // skipped.
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }
        // Deleting /me/permissions revokes the app's grants; only after that call completes are
        // the local token and login session cleared.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest // bisogna cancellare i permessi
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

                AccessToken.setCurrentAccessToken(null);
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    private void setupFacebookCallback() {
        // Facebook login is started from the fragment, so its result reaches onActivityResult,
        // which forwards it to this callbackManager.
        callbackManager = CallbackManager.Factory.create();
        permission.add("email");
        permission.add("public_profile");
        permission.add("openid");
        // WEB_ONLY makes Facebook authenticate in a web dialog rather than through an installed
        // Facebook app.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("LOGIN_SUCCESS", "Facebook access token received");
                        // The Facebook access token goes straight to the server exchange; the
                        // Google path gets its token asynchronously in RetrieveTokenTask first.
                        LoginFragment.this.token = loginResult.getAccessToken().getToken();
                        tokenType = "facebook";
                        logUserWithSocial(LoginFragment.this.token, SocialType.FACEBOOK);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(activity, "Operation canceled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Toast.makeText(activity, "Error in connecting to Facebook", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    private void googleSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        loginActivityResultLauncher.launch(signInIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to Facebook's callbackManager, which completes the login
        // started by logInWithReadPermissions.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed; in that case only the status code
            // is logged and no token is requested.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            new RetrieveTokenTask().execute(account.getAccount());
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Turns the signed-in Google account into an OAuth2 access token for the profile and email
     * scopes; getToken blocks, so it runs in doInBackground off the main thread.
     */
    private class RetrieveTokenTask extends AsyncTask<Account, Void, String> {
        String tokenGoogle = null;

        @Override
        protected String doInBackground(Account... accounts) {
            Account account = accounts[0];
            try {
                tokenGoogle = GoogleAuthUtil.getToken(activity, account, "oauth2:profile email");
                LoginFragment.this.token = tokenGoogle;
                tokenType = "google";
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (GoogleAuthException e) {
                Log.e(TAG, e.getMessage());
            }
            // Stays null when either exception was caught, which makes onPostExecute skip the
            // server exchange.
            return tokenGoogle;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            if (token != null) {
                logUserWithSocial(token, SocialType.GOOGLE);
            }
        }
    }

    /**
     * Sends the provider token and social type to sendOtpUrl under loginBaseUrl on a plain thread,
     * since call.execute blocks, and expects an OTP back.
     */
    private void logUserWithSocial(final String token, final SocialType social) {
        new Thread() {
            @Override
            public void run() {
                PostSocialOauthTokenRequest param = new PostSocialOauthTokenRequest(social, token);
                Call<postSocialOauthTokenResponse> call = ApiEndPointHandler.getApiService(activity, true, loginBaseUrl).logUserWithSocial(sendOtpUrl, param);
                Response<postSocialOauthTokenResponse> response;
                try {
                    response = call.execute();
                    if (response != null && response.body() != null) {
                        // Storing the OTP before requesting auth_redirect_url again lets
                        // loadFromAction see it and insert it into the reloaded page URL.
                        otp = response.body().getOtp();
                        loadFromAction("open.webview.auth_redirect_url".split("\\.")[2]);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    } else {
                        // An empty body or a failed call shows the loading error page and leaves
                        // otp unchanged.
                        Utility.showErrorLoadingPage(activity);
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    Utility.showErrorLoadingPage(activity);
                }
            }
        }.start();
    }

    private void unBindDevice() {
        new Thread() {
            @Override
            public void run() {
                // The unbind result is ignored; even when the call throws, the code continues to
                // the local logout below.
                Call<KabotoResponse> call = ApiEndPointHandler.getApiService(activity).unbindDevice(ApiEndPointHandler.getDefaultParams(activity));
                try {
                    call.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Local logout and the callback run on the UI thread after the unbind
                        // call, whatever its outcome.
                        AppSettings.logoutUser(activity);
                        if (loginCallback != null) {
                            loginCallback.onLoginDone();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Asks the server for the URL configured under an action name and routes it by action: login
     * and auth_redirect_url go through checkUrl, the other two only fill fields. Each call runs on
     * its own thread, and every failure, including a missing body or URL, is swallowed with a
     * stack trace.
     */
    private void loadFromAction(final String action) {
        new Thread() {
            @Override
            public void run() {
                Response<KabotoResponse> response;
                Call<KabotoResponse> call = ApiEndPointHandler.getApiService(activity).getServiceUrl(action, ApiEndPointHandler.getDefaultParams(activity));
                try {
                    response = call.execute();

                    // A usable answer needs a non-empty data list whose first entry has a URL;
                    // otherwise nothing is stored or loaded.
                    if (response.body().getResult().getData() != null && response.body().getResult().getData().size() > 0 && response.body().getResult().getData().get(0).getUrl() != null) {
                        String loadingUrl = response.body().getResult().getData().get(0).getUrl();
                        if (action.equals("open.webview.login".split("\\.")[2])
                                || action.equals("open.webview.auth_redirect_url".split("\\.")[2])) {
                            loadingUrl = checkUrl(action, loadingUrl);
                        } else if (action.equals("base_login_url")) {
                            loginBaseUrl = loadingUrl;
                        } else if (action.equals("send_token_login_action")) {
                            sendOtpUrl = loadingUrl;
                        }
                        // The login answer only stores the template and starts the
                        // auth_redirect_url request, so it returns here instead of loading a
                        // half-filled URL.
                        if (action.equals("open.webview.login".split("\\.")[2])) {
                            return; // the page loads with the auth_redirect_url answer
                        }
                        Uri uri = Uri.parse(loadingUrl);
                        // The redirect_uri value is URL-encoded in place inside the full URL;
                        // without that query parameter, encoding null throws and the
                        // NullPointerException handler below ends the call.
                        String redirectUri = uri.getQueryParameter("redirect_uri");
                        String redirectUriEncoded = URLEncoder.encode(redirectUri, Charsets.UTF_8.name());
                        String auth_redirect_url_encoded = loadingUrl.replace(redirectUri, redirectUriEncoded);
                        // With otp "123", ".../authorize?client_id=x&redirect_uri=..." becomes
                        // ".../authorize?appOauthOtp=123&client_id=x&redirect_uri=...", putting
                        // the OTP first after authorize?; with no OTP, "&appOauthOtp=" is appended
                        // at the end.
                        if (otp != null) {
                            loadingUrl = auth_redirect_url_encoded.replace("authorize?", "authorize?appOauthOtp=" + otp + "&");
                        } else {
                            loadingUrl = auth_redirect_url_encoded + "&appOauthOtp=";
                        }

                        final String finalLoadingUrl = loadingUrl;
                        // WebView methods must run on the UI thread, so the final URL is handed
                        // over through runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                loadUrl(finalLoadingUrl);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * For login it saves the template and chains the auth_redirect_url request; for
     * auth_redirect_url it fills device and app placeholders and nests the result into loginUrl.
     * The returned value is unchanged for login and the built login URL for auth_redirect_url.
     */
    private String checkUrl(String action, String loadingUrl) {
        if (action.equals("open.webview.login".split("\\.")[2])) {
            loginUrl = loadingUrl;
            loadFromAction("open.webview.auth_redirect_url".split("\\.")[2]);
        } else if (action.equals("open.webview.auth_redirect_url".split("\\.")[2])) {
            String auth_redirect_url = loadingUrl
                    .replace("{deviceid}", UUIDHandler.getDeviceId(activity))
                    .replace("{device_type}", (Utility.isNormalScreen(activity)) ? "mobile" : "tablet") //consideriamo solo smartphone e tablet ma si potrebbe distinguere anche smartwatch, tv, box ecc.
                    .replace("{app_id}", activity.getPackageName())
                    .replace("{appversion}", Utility.getAppVersion(activity))
                    .replace("{osver}", Build.VERSION.RELEASE)
                    .replace("{ostype}", "android");

            // On a later pass, after a social login, loginUrl already has every placeholder
            // replaced, so these replacements change nothing and the earlier built URL is reused.
            loadingUrl = loginUrl.replace("{auth_redirect_url}", auth_redirect_url);
            loadingUrl = loadingUrl.replace("{deviceid}", UUIDHandler.getDeviceId(activity));
            loadingUrl = loadingUrl.replace("{osver}", Build.VERSION.RELEASE);
            loadingUrl = loadingUrl.replace("{ostype}", "android");
            loginUrl = loadingUrl;
            //appOauthOtp parameter is added after
        }
        return loadingUrl;
    }

    /**
     * Each call attaches the JavaScript bridge as AndroidLogin and a fresh WebViewClient before
     * loading; with no WebView nothing happens.
     */
    private void loadUrl(String url) {
        if (loginWebview != null) {
            loginWebview.addJavascriptInterface(new WebLoginInterface(), "AndroidLogin");
            loginWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links with the dsh scheme are commands from the page, not navigation:
                    // page-data asks the page to run getPageData, the others start Facebook or
                    // Google sign-in, and returning true keeps the WebView from loading them.
                    if (url.contains("dsh://get.page.data/")) {
                        view.loadUrl("javascript:getPageData()");
                        return true;
                    } else if (url.contains("dsh://openFacebookLogin")) {
                        LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, permission);
                        return true;
                    } else if (url.contains("dsh://openGoogleLogin")) {
                        googleSignIn();
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Marks the load as failed so onPageFinished hides the page and shows a toast
                    // instead of the broken content.
                    view.setTag(false);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageUrl = url;
                    // Each new page starts as successful; only an error reported during its load
                    // sets the tag back to false.
                    view.setTag(true);
                    super.onPageStarted(view, url, favicon);
                    progress_webview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if ((Boolean) view.getTag()) {
                        view.setVisibility(View.VISIBLE);
                        // Scrolls the focused element, such as an input field, to the end of the
                        // visible area.
                        loginWebview.evaluateJavascript("if (document.activeElement) {" +
                                "document.activeElement.scrollIntoView({block: \"end\", inline: \"nearest\"})" +
                                "}", null);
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
     * Exposed to the page's JavaScript as AndroidLogin; its method is invoked on a WebView
     * background thread, which is why it reads pageUrl and posts the callback to the UI thread.
     */
    class WebLoginInterface {
        @JavascriptInterface
        public void loginResponse(String json) {
            String page = pageUrl;
            // The response is ignored unless the current page is https and has the same host as
            // loginUrl; a null page or loginUrl also drops it.
            if (page == null || !"https".equalsIgnoreCase(Uri.parse(page).getScheme())
                    || loginUrl == null || !Uri.parse(loginUrl).getHost().equalsIgnoreCase(Uri.parse(page).getHost())) {
                return;
            }
            try {
                JSONObject jsonObj = new JSONObject(json);
                // A JSON body missing token or username throws JSONException, which is only
                // printed, and the callback below still runs.
                AppSettings.setToken(activity, jsonObj.getString("token"));
                AppSettings.setUsername(activity, jsonObj.getString("username"));
                DSLog.v("LOGIN RESPONSE: ", jsonObj.getString("username"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (loginCallback != null) {
                        loginCallback.onLoginDone();
                    }
                }
            });
        }
    }

    /**
     * Implemented by the host to react when login or logout finishes.
     */
    public interface LoginCallback {
        void onLoginDone();
    }
}
