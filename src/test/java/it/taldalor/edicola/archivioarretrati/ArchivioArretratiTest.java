/*
 * Drives the archive fragment ArchivioArretrati inside EdicolaContainer. The first test, in tablet
 * landscape, opens it from the archive button, moves to the online page, filters the grid by
 * edition through the expandable menu and taps an issue until its paywall shows. The second
 * records two downloaded issues with download, opens the local page from the Download menu entry,
 * starts the reader for one of them and deletes both through the confirmation dialog. Each test
 * starts its own container, and the helpers keep no state between calls.
 */
package it.taldalor.edicola.archivioarretrati;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import it.db.ConfigurationDB;
import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.edicola.views.PaywallDialog;
import it.taldalor.flipper.Starter;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.menu.MenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the archive of back issues (online) and of downloaded issues (local). */
@RunWith(RobolectricTestRunner.class)
public class ArchivioArretratiTest {

    @Test
    @Config(qualifiers = "xlarge-land")
    public void archiveButtonOpensBothPagesOnlineEditionChangesGridAndTapOpens() {
        EdicolaContainer container = AppRunner.start();
        container.findViewById(R.id.btn_archivio).performClick();
        AppRunner.idle(1000);
        ArchivioArretrati archivio = (ArchivioArretrati) container.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        // Two pages: after btn_download the current item is 1, the online page, so the local page
        // is at index 0.
        assertEquals(2, archivio.mViewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, container.findViewById(R.id.btn_archivo_locale).getVisibility());

        container.findViewById(R.id.btn_download).performClick();
        AppRunner.idle(1000);
        assertEquals(1, archivio.mViewPager.getCurrentItem());
        // currentPage matches pages by their left offset instead of calling
        // getChildAt(currentItem), because the order of a ViewPager's children does not follow the
        // page index.
        View online = currentPage(archivio.mViewPager);
        GridView grid = online.findViewById(R.id.gridview_archivioarretrati);
        // Before any group is expanded, the expandable menu holds only the four group titles.
        assertEquals(Arrays.asList("Rivista", "Allegati", "Speciali", "Collane"), AppRunner.texts(online.findViewById(R.id.listview_archivioarretrati)));
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("412", ((Issue) grid.getAdapter().getItem(0)).getIssue());
        // The first online cell hides its delete button, unlike the local cells below, where each
        // cell contributes an "Elimina" text.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_delete).getVisibility());

        ExpandableListView menu = online.findViewById(R.id.listview_archivioarretrati);
        // Expanding group 0 adds child rows to the list; the loop clicks the row whose text_child
        // reads "Allegati", and rows without that view, such as group headers, return null and are
        // skipped.
        menu.expandGroup(0);
        AppRunner.idle(300);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView edition = menu.getChildAt(i).findViewById(R.id.text_child);
            if (edition != null && "Allegati".equals(edition.getText().toString())) menu.getChildAt(i).performClick();
        }
        AppRunner.idle(300);
        grid = online.findViewById(R.id.gridview_archivioarretrati);
        // Choosing the edition narrows the grid from 8 issues to 4, and its first item now belongs
        // to edition ALLEGATI with code A412.
        assertEquals(4, grid.getAdapter().getCount());
        Issue tapped = (Issue) grid.getAdapter().getItem(0);
        assertEquals("ALLEGATI/A412", tapped.getEdition() + "/" + tapped.getIssue());
        assertTrue(AppRunner.texts(grid).contains(tapped.getIssueDescription()));

        // not signed in: the authorisation of the tapped issue answers no access, so its paywall shows
        grid.getChildAt(0).performClick();
        AppRunner.idle(2000);
        DialogFragment paywall = (DialogFragment) container.getSupportFragmentManager().findFragmentByTag(PaywallDialog.TAG);
        // The paywall receives the tapped issue's description under ISSUE_DESCRIPTION, which ties
        // the dialog to the first cell.
        assertEquals(tapped.getIssueDescription(), paywall.getArguments().getString("ISSUE_DESCRIPTION"));
        // The cover image of the tapped cell has been loaded by the time the paywall is up.
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.item_cover)).getDrawable());
    }

    @Test
    public void localPageListsDownloadsOpensAndDeletesAfterAsking() {
        EdicolaContainer container = AppRunner.start();
        ConfigurationDB db = new ConfigurationDB(container);
        // Issue 412 is recorded first and 411 second; the grid below lists them in that same
        // order.
        File folder412 = download(container, db, "412", "Orizzonti n. 412");
        File folder411 = download(container, db, "411", "Orizzonti n. 411");

        // the served entry with a selection past the one title stored locally lands on the last title
        for (MenuItem item : ((ApplicationDS) container.getApplication()).getMenuItems())
            if ("Download".equals(item.getName())) item.setSelectedItemId(1);
        // clickMenu opens the entry whose name is "Download", after its selected item id was set
        // to 1 by the loop above.
        AppRunner.clickMenu(container, "Download");
        AppRunner.idle(1000);
        View local = ((ArchivioArretrati) container.getSupportFragmentManager().findFragmentById(R.id.container_fragment)).getView();
        GridView grid = local.findViewById(R.id.gridview_archivioarretrati);
        // Only one title is listed in the local menu, because both recorded issues share newspaper
        // ORIZZ and edition MAIN.
        assertEquals(Arrays.asList("Rivista"), AppRunner.texts(local.findViewById(R.id.listview_archivioarretrati)));
        // Each cell gives two texts, its issue description and its delete button's label, so two
        // downloads produce four entries.
        assertEquals(Arrays.asList("Orizzonti n. 412", "Elimina", "Orizzonti n. 411", "Elimina"), AppRunner.texts(grid));

        // a downloaded issue opens with no authorisation call
        grid.getChildAt(1).performClick();
        // The click on cell 1, issue 411, starts Starter at once; getNextStartedActivity returns
        // that intent, and its "issue" extra is the tapped Issue.
        Intent flipper = shadowOf(container).getNextStartedActivity();
        assertEquals(Starter.class.getName(), flipper.getComponent().getClassName());
        assertEquals("411", ((Issue) flipper.getSerializableExtra("issue")).getIssue());

        // First delete attempt on 412 is answered with the negative button, so the folder must
        // still exist afterwards.
        grid.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Conferma eliminazione issue", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(folder412.exists());
        // Second attempt confirms with the positive button; the deletion then removes both the
        // database record and the folder.
        grid.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(300);
        assertNull(db.getDownloadedIssue("ORIZZ", "MAIN", "412"));
        assertFalse(folder412.exists());
        // Only the 411 cell is left, and it has moved to position 0, which the next delete relies
        // on.
        assertEquals(Arrays.asList("Orizzonti n. 411", "Elimina"), AppRunner.texts(grid));

        grid.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(300);
        assertFalse(folder411.exists());
        // Once the last download is removed the grid is hidden, and the page's only text left is
        // the empty-state message.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(Arrays.asList("Non ci sono numeri salvati in locale."), AppRunner.texts(local));
    }

    /** What Starter leaves after downloading an issue: its folder and its database record. */
    private static File download(EdicolaContainer container, ConfigurationDB db, String code, String description) {
        // Folder layout is issues/<newspaper>/<issue>/<edition>/, with a subfolder "1" that
        // matches setVersion("1"); mkdirs creates the whole chain in one call.
        File folder = new File(container.getFilesDir(), "issues/ORIZZ/" + code + "/MAIN/");
        new File(folder, "1").mkdirs();
        Issue issue = new Issue();
        issue.setNewspaper("ORIZZ");
        issue.setNewspaperDescription("Orizzonti");
        issue.setEdition("MAIN");
        issue.setEditionDescription("Orizzonti mensile");
        issue.setIssue(code);
        issue.setIssueDescription(description);
        issue.setVersion("1");
        // The cover path points into the version folder, although no image file is written there.
        issue.setCoverLow(new File(folder, "1/cover_low.jpg").getPath());
        db.insertDownloadedIssue(issue);
        return folder;
    }

    /** The page laid out at the pager's current item (its scroll may still be under way). */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page lies at left = index × pager width; with a width of 1280 and current item 1,
            // the child whose left is 1280 is returned.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return pager.getChildAt(i);
        }
        // Throwing instead of returning null makes an absent page fail the test right here, with a
        // clear message.
        throw new AssertionError("no page in view");
    }
}
