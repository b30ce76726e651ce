/*
 * Drives the phone's LoginFragment, opened from the "Accedi" menu entry. The first test checks the
 * authorize URL the fragment loads, hands a signed-in answer to the AndroidLogin interface first
 * after a page start on another address and then on the login URL, and later logs out from a
 * restarted container. The second test checks that the two social buttons start their sign-in
 * activities, then calls the private logUserWithSocial by reflection and reads the answer from the
 * page it loads. signOut clears token and username after every test so a session never carries
 * into the next one.
 */
package it.taldalor.edicola.edicolasmartphone;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.UUIDHandler;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.socialLogin.SocialType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20 on the phone: LoginFragment loads the login page built from the served templates; the
 * page's answer logs the user in and reloads the app; logout unbinds the device. Robolectric's
 * WebView loads nothing, so the test plays the page: it signs in at the stand-in and hands the
 * answer to the page's AndroidLogin interface.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @After
    public void signOut() {
        AppSettings.setToken(RuntimeEnvironment.getApplication(), null);
        AppSettings.setUsername(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void pageAnswerLogsInThenLogoutUnbindsTheDevice() throws Exception {
        EdicolaContainer container = AppRunner.start();
        String deviceId = UUIDHandler.getDeviceId(container);
        // The expected URLs use https although the service base URL is http, so the fragment is
        // expected to swap the scheme.
        String secure = AppRunner.service().getBaseUrl().replace("http:", "https:");
        WebView web = openLogin(container).getView().findViewById(R.id.login_webview);
        // The wait is for the percent-encoded redirect path, because the URL is set only after the
        // templates have been fetched.
        String url = waitForUrl(web, "%2Flogin%2Fredirect%2F");
        // redirect_uri is encoded as a whole, so its colon and slashes become %3A and %2F;
        // appOauthOtp is empty for a plain login.
        assertEquals(secure + "login/authorize?device_id=" + deviceId + "&redirect_uri="
                + URLEncoder.encode(secure + "login/redirect/it.taldalor.edicola/mobile/" + deviceId + "/1.0", "UTF-8")
                + "&appOauthOtp=", url);

        LoginFragment.WebLoginInterface bridge = (LoginFragment.WebLoginInterface) shadowOf(web).getJavascriptInterface("AndroidLogin");
        String answer = AppRunner.signIn("mario.rossi", "orizzonti1", deviceId);
        // After a page start on a foreign address the answer is ignored and no username is stored,
        // so the bridge only accepts answers while the last started page is the login URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/", null);
        bridge.loginResponse(answer);
        assertNull(AppSettings.getUsername(container));
        // The same answer, given after a page start on the login URL, is accepted: the username is
        // stored, the service binds the device and the header shows the user.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        bridge.loginResponse(answer);
        assertEquals("mario.rossi", AppSettings.getUsername(container));
        assertEquals("mario.rossi", AppRunner.service().getBoundUsername(deviceId));
        assertEquals("mario.rossi", AppRunner.header(container));
        AppRunner.assertReloaded(container, R.drawable.icon_logged);

        // A fresh container opened on the same session shows the profile as logged in, with a
        // logout button.
        container = AppRunner.start();
        View logged = openLogin(container).getView();
        assertEquals("Sei collegato come mario.rossi", ((TextView) logged.findViewById(R.id.logged_user_info)).getText().toString());
        logged.findViewById(R.id.logout_button).performClick();
        EdicolaContainer reloaded = container;
        // The logout reloads the app by finishing the current activity; the test waits for that
        // before checking the token and the device binding.
        AppRunner.until(reloaded::isFinishing);
        assertNull(AppSettings.getToken(container));
        assertNull(AppRunner.service().getBoundUsername(deviceId));
        assertEquals("Effettuare il login nella pagina di profilo", AppRunner.header(container));
        AppRunner.assertReloaded(container, R.drawable.icon_login);
    }

    @Test
    public void socialButtonsStartTheSdksAndTheirTokenIsExchangedForTheOtpThatSignsIn() throws Exception {
        EdicolaContainer container = AppRunner.start();
        LoginFragment login = openLogin(container);
        WebView web = login.getView().findViewById(R.id.login_webview);
        waitForUrl(web, "&appOauthOtp=");
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "dsh://openGoogleLogin"));
        assertEquals(SignInHubActivity.class.getName(), shadowOf(container).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "dsh://openFacebookLogin"));
        assertEquals(FacebookActivity.class.getName(), shadowOf(container).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // what the Facebook SDK's callback does with the token it received
        Method social = LoginFragment.class.getDeclaredMethod("logUserWithSocial", String.class, SocialType.class);
        // The method is private, so reflection opens it and calls it with a token, as the SDK
        // callback would.
        social.setAccessible(true);
        social.invoke(login, "facebook-token-mario", SocialType.FACEBOOK);
        String url = waitForUrl(web, "authorize?appOauthOtp=");
        // The OTP obtained for the token must be non-empty and followed by the device id.
        assertTrue(url, url.matches(".*authorize\\?appOauthOtp=[^&]+&device_id=.*"));

        // The page is fetched over http, where the service listens; the \A delimiter makes Scanner
        // return the whole body as one token.
        String page = new Scanner(new URL(url.replace("https:", "http:")).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The answer is embedded in the page as a script variable; group 1 captures the JSON
        // object.
        Matcher answer = Pattern.compile("var answer = (\\{.*\\});").matcher(page);
        assertTrue(answer.find());
        // The page start on that URL comes first, so the bridge accepts the answer that follows.
        client.onPageStarted(web, url, null);
        ((LoginFragment.WebLoginInterface) shadowOf(web).getJavascriptInterface("AndroidLogin")).loginResponse(answer.group(1));
        assertEquals("mario.rossi", AppSettings.getUsername(container));
        assertEquals("mario.rossi", AppRunner.service().getBoundUsername(UUIDHandler.getDeviceId(container)));
    }

    private static LoginFragment openLogin(EdicolaContainer container) {
        AppRunner.clickMenu(container, "Accedi");
        // Waits for the fragment transaction to replace the container's fragment with a
        // LoginFragment.
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LoginFragment);
        return (LoginFragment) container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private static String waitForUrl(WebView web, String part) {
        // The null check comes first, because the WebView may not have loaded any URL yet.
        AppRunner.until(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains(part));
        return shadowOf(web).getLastLoadedUrl();
    }

}
