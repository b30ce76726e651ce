/*
 * Simulates losing and regaining the connection by replacing the active NetworkInfo in
 * Robolectric's ConnectivityManager shadow, then polls with AppRunner.idle until the app reacts.
 * Offline, the container must show ArchivioArretrati with a single no-local-issues page and a
 * three-entry drawer. Choosing "Online" and, separately, the network coming back must each start
 * SplashScreen.
 */
package it.taldalor.utility.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.archivioarretrati.ArchivioArretrati;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.edicola.main.SplashScreen;
import it.valvatec.rest.model.menu.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15, offline mode: the container follows the device's connectivity. */
@RunWith(RobolectricTestRunner.class)
public class CheckNetworkConnectionTest {

    @Test
    public void lostConnectionShowsLocalArchiveAndOfflineMenuOnlineReloads() {
        EdicolaContainer container = AppRunner.start();
        ApplicationDS app = (ApplicationDS) container.getApplication();

        setConnected(container, false);
        // Polls up to 50 times for isApplicationOffline, then idles once more before the views are
        // read; the assertTrue after it catches a loop that ran out.
        for (int i = 0; i < 50 && !app.isApplicationOffline(); i++) AppRunner.idle(100);
        AppRunner.idle(300);
        assertTrue(app.isApplicationOffline());
        // The cast fails with ClassCastException if the fragment in container_fragment is anything
        // but ArchivioArretrati.
        ArchivioArretrati archivio = (ArchivioArretrati) container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        assertEquals(1, archivio.mViewPager.getAdapter().getCount());
        assertEquals(Arrays.asList("Non ci sono numeri salvati in locale."), AppRunner.texts(archivio.getView()));
        ListView drawer = container.findViewById(R.id.drawer_list);
        List<String> names = new ArrayList<>();
        for (int pos = 0; pos < drawer.getAdapter().getCount(); pos++)
            names.add(((MenuItem) drawer.getAdapter().getItem(pos)).getName());
        assertEquals(Arrays.asList("Offline", "Download", "Online"), names);

        // "Online" reloads the app from its start
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        // getNextStartedActivity removes the intent it returns, so the polling loop below can only
        // see an activity started after this one.
        Intent next = shadowOf(container).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(container.isFinishing());

        // and so does the connection coming back
        setConnected(container, true);
        next = null;
        // Polls up to 50 times; if nothing starts, next stays null and the assertion below fails
        // with a NullPointerException.
        for (int i = 0; i < 50 && next == null; i++) {
            AppRunner.idle(100);
            next = shadowOf(container).getNextStartedActivity();
        }
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
    }

    private static void setConnected(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the detailed and the plain state follow the flag, on a Wi-Fi network marked
        // available, so the shadow reports either a connected network or a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
