package it.taldalor.edicola;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.edicola.main.SplashScreen;
import it.taldalor.utility.UUIDHandler;
import it.valvatec.rest.model.menu.MenuItem;
import stubs.service.NewsstandService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user starts it: SplashScreen, then the activity it opens, against the service
 * stand-in on this machine.
 */
public final class AppRunner {
    private static NewsstandService service;

    private AppRunner() {
    }

    /** The stand-in of this sandbox; started before the app reads its settings. */
    public static NewsstandService service() {
        // Retrofit and OkHttp take their Android set-up (callbacks on the main thread) from this.
        System.setProperty("java.vm.name", "Dalvik");
        // Started lazily on first use, by tests and helpers alike.
        if (service == null) {
            try {
                service = NewsstandService.start();
            } catch (java.io.IOException e) {
                // Fails the test at once instead of letting the app start with no service to
                // reach.
                throw new AssertionError(e);
            }
        }
        return service;
    }

    private static boolean stopped;

    /** Stops the stand-in, so that the app finds no service. */
    public static void stop() {
        service().stop();
        stopped = true;
    }

    /** Starts the stand-in anew (a new day, no state) on the port the app was pointed at. */
    public static void restart() throws java.io.IOException {
        int port = Integer.parseInt(service().getBaseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        if (!stopped) {
            service.stop();
        }
        stopped = false;
        // Same port because the app already holds the old base url.
        service = NewsstandService.start(port);
    }

    /** Opens SplashScreen and waits for the EdicolaContainer it starts. */
    public static EdicolaContainer start() {
        service();
        // Android starts the manifest's providers with the process; Robolectric leaves them to us.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "it.taldalor.edicola.FacebookInitProvider");
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Up to 30 s for SplashScreen to finish its start-up calls and open the next activity.
        Intent next = waitForStarted(splash, 30000);
        if (next == null || !EdicolaContainer.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("SplashScreen did not open EdicolaContainer: " + next);
        }
        EdicolaContainer container = Robolectric.buildActivity(EdicolaContainer.class, next).setup().get();
        // Gives the container 1.5 s for its first loads to post their results to the main looper.
        idle(1500);
        return container;
    }

    /** Runs the main looper until the activity starts another one, or the time is up. */
    public static Intent waitForStarted(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks due now. The sleep below gives background threads real time between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep(50);
        }
        return null;
    }

    /** Runs the main looper for a while, so that work of other threads posted to it is done. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while, so even 0 ms runs the looper once.
        do {
            // Advances the paused looper clock by 50 ms, running delayed posts that fall due in
            // that span.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the app got there (10 s at most). */
    public static void until(java.util.function.BooleanSupplier done) {
        // Waits 100 rounds of about 100 ms each, about 10 s in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        // Checked once more so a condition met during the last round still passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** The login page's form: signs in at the stand-in for that device; the answer the page hands to the app. */
    public static String signIn(String username, String password, String deviceId) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(service().getBaseUrl() + "login/signin").openConnection();
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            // Only the device id is URL-encoded. Username and password must not contain &, =, + or
            // spaces.
            out.write(("username=" + username + "&password=" + password + "&device_id="
                    + java.net.URLEncoder.encode(deviceId, "UTF-8")).getBytes("UTF-8"));
        }
        // "\\A" reads the whole body as one token. An empty body throws NoSuchElementException,
        // and a 4xx or 5xx answer throws IOException from getInputStream.
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Signs in for this device: the stand-in binds it, so the next start finds the user logged in. */
    public static String signIn(String username, String password) throws java.io.IOException {
        return signIn(username, password, UUIDHandler.getDeviceId(RuntimeEnvironment.getApplication()));
    }

    /** Opens the side menu and picks the entry of that name. */
    public static void clickMenu(EdicolaContainer container, String name) {
        container.findViewById(R.id.icon_menu).performClick();
        ListView list = container.findViewById(R.id.drawer_list);
        // The adapter also holds header views. The instanceof check skips them, and positions
        // count them.
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            Object item = list.getAdapter().getItem(pos);
            if (item instanceof MenuItem && name.equals(((MenuItem) item).getName())) {
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    /** The username header of the side menu. */
    public static String header(EdicolaContainer container) {
        ListView menu = container.findViewById(R.id.drawer_list);
        // Position 0 is the header view of the wrapped adapter.
        View header = ((HeaderViewListAdapter) menu.getAdapter()).getView(0, null, menu);
        return ((TextView) header.findViewById(R.id.text_username)).getText().toString();
    }

    /** After a login or a logout: the profile button shows that icon and the app starts again from SplashScreen. */
    public static void assertReloaded(EdicolaContainer container, int profileIcon) {
        ImageView profile = container.findViewById(R.id.btn_profilo);
        // Compares the resource id the drawable was created from, not the drawable itself.
        assertEquals(profileIcon, shadowOf(profile.getDrawable()).getCreatedFromResId());
        Intent reload = shadowOf(container).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), reload.getComponent().getClassName());
        assertTrue(container.isFinishing());
    }

    /** The texts of the visible text views under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void setQualifiers(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
