/*
 * Drives the phone side menu of a started container. It checks the row names after the username
 * header, then logs in by writing a token and username into AppSettings and calling checkUsername.
 * It clicks a row and the header and checks which fragment replaces container_fragment. The last
 * steps empty the first newsstand item's issue lists and redraw the attachment row, so the
 * adapter's getView runs on those empty cases; the test passes only if it does not throw.
 */
package it.taldalor.edicola.menu;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicolasmartphone.LoginFragment;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.edicola.webchild.WebChildFragment;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.rest.model.menu.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the side menu on the phone, its entries, username header, visibility levels and actions. */
@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    @Test
    public void listsServedSectionsAfterBuiltInsShowsLevelTwoOnceLoggedAndDispatches() {
        EdicolaContainer container = AppRunner.start();
        ListView list = container.findViewById(R.id.drawer_list);
        TextView username = container.findViewById(R.id.text_username);

        List<String> builtIn = Arrays.asList("Edicola", "Rivista", "Allegati", "Speciali", "Collane");
        List<String> served = Arrays.asList("Home", "Notizie", "Cerca", "Archivio", "Arretrati", "Download",
                "Servizi", "Accedi", "Abbonamenti", "Contatti");
        List<String> expected = new ArrayList<>(builtIn);
        // Built-in entries come first and the served sections follow, in the served order.
        expected.addAll(served);
        assertEquals(expected, names(list));
        // With no login, the header shows a prompt instead of a name.
        assertEquals("Effettuare il login nella pagina di profilo", username.getText().toString());

        // what a finished login leaves behind, then the login callback's check
        AppSettings.setToken(container, "token-mario");
        AppSettings.setUsername(container, "mario.rossi");
        // The same ListView and header are read again, so the adapter and header must refresh in
        // place.
        container.checkUsername();
        // The level-two entry appears only once logged in, appended after every other row.
        expected.add("Riscatta un codice");
        assertEquals(expected, names(list));
        assertEquals("mario.rossi", username.getText().toString());

        // The drawer is opened through its icon before a row is clicked.
        container.findViewById(R.id.icon_menu).performClick();
        // Position 0 is the header, so list positions are one more than indexes in expected:
        // "Contatti" at index 14 of the 16 names sits at position 15.
        int pos = 1 + expected.indexOf("Contatti");
        // The row view is built by the adapter itself, and the id passed equals the position.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // Idling lets the fragment transaction run before the container is inspected.
        AppRunner.idle(1000);
        Fragment shown = container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        assertTrue(shown instanceof WebChildFragment);
        // The fragment gets the entry's action string as its "action" argument.
        assertEquals("open.webview.contatti", shown.getArguments().getString("action"));

        // the username header opens the login, as its entry does
        username.performClick();
        AppRunner.idle(1000);
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LoginFragment);

        // the Allegati row is drawn with no attachment issues, then no main issues
        List<NewsstandItem> items = ((ApplicationDS) container.getApplication()).getEdicolaItems();
        items.get(0).getEditions().get(1).getIssues().clear();
        // Position 3 is "Allegati": index 2 among the built-ins, plus one for the header.
        list.getAdapter().getView(3, null, list);
        // Now the main issues are gone too, the second empty case for the same row.
        items.get(0).getEditions().get(0).getIssues().clear();
        list.getAdapter().getView(3, null, list);
    }

    /** The names of the rows after the username header. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the header row; every other item is a MenuItem.
        for (int pos = 1; pos < list.getAdapter().getCount(); pos++) {
            names.add(((MenuItem) list.getAdapter().getItem(pos)).getName());
        }
        return names;
    }
}
