/*
 * On tablet qualifiers, opens the login dialog from the side menu and waits for its WebView to
 * load the authorize URL. The test then calls the "AndroidLogin" JavaScript interface with what
 * AppRunner.signIn returns for this device. It checks the username in AppSettings and the binding
 * at the service, waits for the dialog to close and checks the reload with the logged icon. It
 * then starts the app again and logs out through the dialog's button, checking that the token and
 * the binding are gone. The @After hook clears the stored login for later tests.
 */
package it.taldalor.edicola.views;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.UUIDHandler;
import it.valvatec.cache.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20 on the tablet: LoginDialog loads the login page built from the served templates; the
 * page's answer (played by the test: Robolectric's WebView loads nothing) logs the user in and
 * reloads the app; logout unbinds the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @After
    public void signOut() {
        AppSettings.setToken(RuntimeEnvironment.getApplication(), null);
        AppSettings.setUsername(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void pageAnswerLogsInThenLogoutUnbindsTheDevice() throws Exception {
        AppRunner.setQualifiers("xlarge-land");
        EdicolaContainer container = AppRunner.start();
        String deviceId = UUIDHandler.getDeviceId(container);
        // The login URLs use https even when the service's base URL is http, so the expected
        // prefix swaps the scheme.
        String secure = AppRunner.service().getBaseUrl().replace("http:", "https:");
        LoginDialog dialog = openLogin(container);
        WebView web = dialog.getDialog().findViewById(R.id.login_webview);
        // The page loads asynchronously; the awaited URL holds "/login/redirect/" inside its
        // redirect_uri parameter.
        AppRunner.until(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("/login/redirect/"));
        // The device id appears twice: as device_id and again in the redirect path after the
        // tablet segment.
        assertEquals(secure + "login/authorize?device_id=" + deviceId + "&redirect_uri="
                + secure + "login/redirect/it.taldalor.edicola/tablet/" + deviceId + "/1.0", shadowOf(web).getLastLoadedUrl());
        // The page-start callback is invoked by hand before the answer, as a real page load would
        // do.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        ((LoginDialog.WebLoginInterface) shadowOf(web).getJavascriptInterface("AndroidLogin"))
                .loginResponse(AppRunner.signIn("paolo.verdi", "orizzonti3", deviceId));
        assertEquals("paolo.verdi", AppSettings.getUsername(container));
        assertEquals("paolo.verdi", AppRunner.service().getBoundUsername(deviceId));
        // Lambdas need an effectively final variable, and dialog is reassigned later, so the
        // reference is copied first.
        LoginDialog first = dialog;
        AppRunner.until(() -> !first.isAdded());
        AppRunner.assertReloaded(container, R.drawable.icon_logged);

        // After the reload the app is started again, now logged in.
        container = AppRunner.start();
        // The header shows the logged-in username.
        assertEquals("paolo.verdi", AppRunner.header(container));
        dialog = openLogin(container);
        View logged = dialog.getDialog().findViewById(R.id.logout_button);
        assertEquals("Sei collegato come paolo.verdi",
                ((TextView) dialog.getDialog().findViewById(R.id.logged_user_info)).getText().toString());
        logged.performClick();
        // Same copy for the lambda, for the second dialog.
        LoginDialog second = dialog;
        AppRunner.until(() -> !second.isAdded());
        // Logout removes the stored token and the service's binding for this device.
        assertNull(AppSettings.getToken(container));
        assertNull(AppRunner.service().getBoundUsername(deviceId));
        AppRunner.assertReloaded(container, R.drawable.icon_login);
    }

    private static LoginDialog openLogin(EdicolaContainer container) {
        AppRunner.clickMenu(container, "Accedi");
        // The dialog is found by its tag once the transaction has added it.
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);
        return (LoginDialog) container.getSupportFragmentManager().findFragmentByTag("LoginDialog");
    }

}
