/*
 * Tests the phone newsstand in EdicolaContainer: an issue pager with one page per issue and a row
 * of dot images whose colour marks the selected page. The first test swipes with a fake drag, then
 * taps a cover and waits for the loading view to clear and the paywall to appear; the second opens
 * attachments and another title from the menu and checks the pager follows the chosen list. Pages
 * are found by their label text, because a ViewPager keeps only the pages near the current one as
 * children.
 */
package it.taldalor.edicola.edicolasmartphone;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.edicola.views.PaywallDialog;
import it.valvatec.rest.model.edicola.Issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Jobs 2 and 4 on the phone: the issue pager of SEdicola, and its attachments mode from the menu. */
@RunWith(RobolectricTestRunner.class)
public class SEdicolaTest {

    @Test
    public void showsFirstItemIssuesSwipesAndOpensTappedCover() {
        EdicolaContainer container = AppRunner.start();
        // The pager is filled from the first edition of item 0.
        List<Issue> issues = firstEdition(container, 0);
        View root = container.findViewById(R.id.container_fragment);
        ViewPager pager = root.findViewById(R.id.edicola_pager);
        LinearLayout dots = root.findViewById(R.id.issue_selector_container);

        assertEquals("Orizzonti", ((TextView) root.findViewById(R.id.label_title_edicola)).getText().toString());
        // The dot row holds one dot per page, so both counts are 5.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertSelectedDot(dots, 0);
        assertNotNull(loaded(page(pager, issues.get(0)).findViewById(R.id.itempager_img_cover)));

        // swipe to the next issue
        pager.beginFakeDrag();
        // Dragging left by 70% of the width goes past the halfway point, so endFakeDrag settles on
        // the next page; with a width of 480 the drag is -336 pixels.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        AppRunner.idle(1500);
        assertEquals(1, pager.getCurrentItem());
        assertSelectedDot(dots, 1);
        View cover = page(pager, issues.get(1)).findViewById(R.id.itempager_img_cover);
        assertNotNull(loaded(cover));

        // not logged in: the authorisation answers no access, so the paywall follows
        cover.performClick();
        View loading = container.findViewById(R.id.loading_view);
        // The loading view shows as soon as the cover is tapped, before the authorisation call has
        // answered.
        assertEquals(View.VISIBLE, loading.getVisibility());
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) AppRunner.idle(100);
        // One more idle after the view hides lets the paywall fragment be added before it is
        // looked up.
        AppRunner.idle(300);
        assertEquals(View.GONE, loading.getVisibility());
        assertNotNull(container.getSupportFragmentManager().findFragmentByTag(PaywallDialog.TAG));
    }

    @Test
    public void menuOpensAttachmentsAndOtherTitles() {
        EdicolaContainer container = AppRunner.start();
        View root = container.findViewById(R.id.container_fragment);

        AppRunner.clickMenu(container, "Allegati");
        AppRunner.idle(1000);
        // In this mode the pager shows item 0's second edition taken from getEdicolaItems.
        List<Issue> allegati = ((ApplicationDS) container.getApplication()).getEdicolaItems().get(0).getEditions().get(1).getIssues();
        ViewPager pager = root.findViewById(R.id.edicola_pager);
        assertEquals(allegati.size(), pager.getAdapter().getCount());
        LinearLayout dots = root.findViewById(R.id.issue_selector_container);
        dots.getChildAt(2).performClick(); // the third attachment, not the third main issue
        AppRunner.idle(500);
        assertSelectedDot(dots, 2);
        assertNotNull(page(pager, allegati.get(2)));

        AppRunner.clickMenu(container, "Collane");
        AppRunner.idle(1000);
        // Switching title replaces the pager's content, so the pager is looked up again from the
        // root.
        pager = root.findViewById(R.id.edicola_pager);
        assertEquals("Le collane", ((TextView) root.findViewById(R.id.label_title_edicola)).getText().toString());
        assertNotNull(page(pager, firstEdition(container, 2).get(0)));
    }

    /** The cover's image once Glide has it from the stand-in (covers are drawn at first request). */
    private static Object loaded(View cover) {
        // Up to 100 rounds of idle(100); null is returned if no drawable has arrived by then.
        for (int i = 0; i < 100 && ((ImageView) cover).getDrawable() == null; i++) AppRunner.idle(100);
        return ((ImageView) cover).getDrawable();
    }

    private static List<Issue> firstEdition(EdicolaContainer container, int item) {
        return ((ApplicationDS) container.getApplication()).getEdicolaItems().get(item).getEditions().get(0).getIssues();
    }

    /** The pager's page that shows the issue's label. */
    private static View page(ViewPager pager, Issue issue) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only pages currently held as children are compared, so an issue far from the current
            // page is not found.
            if (issue.getIssueDescription().equals(((TextView) page.findViewById(R.id.text_edizione_pager)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page for " + issue.getIssue());
    }

    private static void assertSelectedDot(LinearLayout dots, int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int color = ((GradientDrawable) ((ImageView) dots.getChildAt(i)).getDrawable()).getColor().getDefaultColor();
            // The selected dot is opaque white, the others the same white at alpha 0x80; the
            // message names the dot that failed.
            assertEquals("dot " + i, i == selected ? 0xFFFFFFFF : 0x80FFFFFF, color);
        }
    }
}
