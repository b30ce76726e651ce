/*
 * Checks the tablet newsstand inside EdicolaContainer: an item pager with one page per newsstand
 * item, a list of the first item's issues, a related list next to it and the promo images, then
 * the attachments mode reached from the menu. Expected values are read from ApplicationDS, the
 * data the app already holds, so the views are compared against what the app received. The helpers
 * find the shown page through the pager's scroll offset, read labels from text_edizione_pager, and
 * poll until Glide has set an image.
 */
package it.taldalor.edicola.edicola;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.list.EdicolalistAdapterRecycler;
import it.taldalor.edicola.edicola.pager.EdicolaPagerAdapter;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.edicola.views.PaywallDialog;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3 and 4 on the tablet: Edicola's item pager, issue list, related list and promos; attachments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class EdicolaTest {

    @Test
    public void showsPagerListsPromosAndListClickChangesPagerIssue() {
        EdicolaContainer container = AppRunner.start();
        List<NewsstandItem> items = ((ApplicationDS) container.getApplication()).getEdicolaItems();
        // The issues of the first item's first edition feed both the issue list and the first
        // pager page.
        List<Issue> issues = items.get(0).getEditions().get(0).getIssues();
        View root = container.findViewById(R.id.container_fragment);
        ViewPager pager = root.findViewById(R.id.edicola_pager);
        RecyclerView list = root.findViewById(R.id.list_view);
        RecyclerView right = root.findViewById(R.id.right_list_view);

        assertEquals("Orizzonti - il mensile", ((TextView) root.findViewById(R.id.label_title_edicola)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(issues.size(), list.getAdapter().getItemCount());
        // Page 0 starts out labelled with the first of those issues.
        assertEquals(issues.get(0).getIssueDescription(), label(currentPage(pager)));
        assertNotNull(loaded(currentPage(pager).findViewById(R.id.itempager_img_cover)));
        assertNotNull(loaded(root.findViewById(R.id.webview_promo)));
        assertNotNull(loaded(root.findViewById(R.id.webview_promo_bottom)));
        // related: the attachment, special and series issues of the same month
        assertEquals(View.VISIBLE, right.getVisibility());
        // codes reads the related list in adapter order: attachment, special, then series.
        assertEquals(Arrays.asList("A412", "S31", "C14"), codes(right));

        // findViewHolderForAdapterPosition needs row 1 to be laid out. The click keeps the pager
        // on item 0 but swaps the issue that page shows, and the related list follows: 411 has no
        // special, so only two codes remain.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRunner.idle(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(issues.get(1).getIssueDescription(), label(currentPage(pager)));
        assertEquals(Arrays.asList("A411", "C13"), codes(right));

        // the other pages label and open the issue they show, their first one
        pager.setCurrentItem(1, false);
        AppRunner.idle(1000);
        // Page 1 shows the first issue of item 1's first edition.
        Issue speciale = items.get(1).getEditions().get(0).getIssues().get(0);
        assertEquals(speciale.getIssueDescription(), label(currentPage(pager)));
        currentPage(pager).findViewById(R.id.itempager_img_cover).performClick();
        AppRunner.idle(2000);
        DialogFragment paywall = (DialogFragment) container.getSupportFragmentManager().findFragmentByTag(PaywallDialog.TAG);
        // The paywall opened from page 1 names that page's issue, which shows the cover tap opens
        // the issue the page displays, not the one selected in the list.
        assertEquals(speciale.getIssueDescription(), paywall.getArguments().getString("ISSUE_DESCRIPTION"));

        // an item with no issues first: it gets no page; attachments: only items with that edition count
        List<NewsstandItem> shown = new ArrayList<>(items);
        // An empty NewsstandItem is placed at index 0; instantiateItem at position 0 still returns
        // the first real item's issue, so an item without issues gets no page.
        shown.add(0, new NewsstandItem());
        Object first = new EdicolaPagerAdapter(shown, container, false).instantiateItem(pager, 0);
        assertEquals(issues.get(0).getIssueDescription(), label((View) first));
        // The same three items with the third argument true give a single page.
        assertEquals(1, new EdicolaPagerAdapter(new ArrayList<>(items), container, true).getCount());
    }

    @Test
    public void menuAllegatiShowsAttachments() {
        EdicolaContainer container = AppRunner.start();
        // The expected attachments come from getAllegatiItems, first item, second edition.
        List<Issue> allegati = ((ApplicationDS) container.getApplication()).getAllegatiItems().get(0).getEditions().get(1).getIssues();

        AppRunner.clickMenu(container, "Allegati");
        AppRunner.idle(1500);

        View root = container.findViewById(R.id.container_fragment);
        ViewPager pager = root.findViewById(R.id.edicola_pager);
        RecyclerView list = root.findViewById(R.id.list_view);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(allegati.size(), list.getAdapter().getItemCount());
        assertEquals(allegati.get(0).getIssueDescription(), label(currentPage(pager)));
        // no related list: it fades out and the pager slides over its column
        RecyclerView right = root.findViewById(R.id.right_list_view);
        assertEquals(0, right.getAdapter().getItemCount());
        assertEquals(0f, right.getAlpha(), 0f);
        assertEquals(View.GONE, right.getVisibility());
        // A positive translation means the pager container has moved across into the column the
        // related list left empty.
        assertTrue(root.findViewById(R.id.pager_container).getTranslationX() > 0);

        // the newsstand answered an empty list
        ((ApplicationDS) container.getApplication()).getEdicolaItems().clear();
        AppRunner.clickMenu(container, "Edicola");
        AppRunner.idle(1500);
        assertEquals(0, ((ViewPager) container.findViewById(R.id.edicola_pager)).getAdapter().getCount());
    }

    /** The image once Glide has it from the stand-in (images are drawn at first request). */
    private static Object loaded(View image) {
        // Polls for up to 100 rounds of idle(100) and stops as soon as a drawable is set; if none
        // arrives it returns null, which the caller's assertNotNull reports.
        for (int i = 0; i < 100 && ((ImageView) image).getDrawable() == null; i++) AppRunner.idle(100);
        return ((ImageView) image).getDrawable();
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Unlike the archive test's helper, this compares against getScrollX, so it finds the
            // page actually scrolled into view once scrolling has stopped.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page in view");
    }

    private static String label(View page) {
        return ((TextView) page.findViewById(R.id.text_edizione_pager)).getText().toString();
    }

    private static List<String> codes(RecyclerView right) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < right.getAdapter().getItemCount(); i++) {
            // The cast requires the related list's adapter to be an EdicolalistAdapterRecycler; an
            // adapter with no items yields an empty list.
            codes.add(((EdicolalistAdapterRecycler) right.getAdapter()).getItem(i).getIssue());
        }
        return codes;
    }
}
