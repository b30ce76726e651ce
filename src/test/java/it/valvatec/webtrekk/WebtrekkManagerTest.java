/*
 * Reads the page names and parameters the app tracks, taking them from the recording Webtrekk
 * singleton. On a phone, a click on a cover dot must track that issue's name and description as a
 * signed-out user. After a subscriber's token, subscription flag and user id are saved, the next
 * dot click must carry the subscriber's entitlement and id. On an xlarge landscape tablet the
 * start itself is tracked, and a click on the second list row switches the tracked issue.
 */
package it.valvatec.webtrekk;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.webtrekk.webtrekksdk.Webtrekk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.edicola.Issue;

import static org.junit.Assert.assertEquals;

/** Job 23: the page names WebtrekkManager gives the newsstand's cover pages. */
@RunWith(RobolectricTestRunner.class)
public class WebtrekkManagerTest {

    @Test
    public void phoneCoverPageNamesFollowIssueAndSubscription() {
        EdicolaContainer container = AppRunner.start();
        List<Issue> issues = ((ApplicationDS) container.getApplication()).getEdicolaItems().get(0).getEditions().get(0).getIssues();
        LinearLayout dots = container.findViewById(R.id.issue_selector_container);

        // Dot 1 tracks the 411 name and the second issue's description; dot 0, clicked later,
        // gives 412, the same number the tablet test tracks at start.
        dots.getChildAt(1).performClick();
        Map<String, String> page = lastTracked();
        assertEquals("app.android.smartphone.it.taldalor.edicola.411.edicola.ORIZZ..sfoglio_gratis.copertina", page.get("pageName"));
        assertEquals("Edicola", page.get("cat_3"));
        assertEquals(issues.get(1).getIssueDescription(), page.get("cat_5"));
        assertEquals("non_loggato", page.get("par_statusUtente"));
        assertEquals("portrait", page.get("par_orientamento"));

        // a subscriber signed in
        AppSettings.setToken(container, "token-mario");
        AppSettings.setSubscribed(container, true);
        AppSettings.setUserId(container, 101);
        dots.getChildAt(0).performClick();
        page = lastTracked();
        assertEquals("app.android.smartphone.it.taldalor.edicola.412.edicola.ORIZZ..abbonamento.copertina", page.get("pageName"));
        assertEquals("abbonato", page.get("par_tipologiaEntitlement"));
        assertEquals("sfoglio_pagamento", page.get("par_tipologiaSfoglio"));
        assertEquals("101", page.get("par_userId"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletNewsstandTracksItsCoverPage() {
        EdicolaContainer container = AppRunner.start();
        Map<String, String> page = lastTracked();
        assertEquals("app.android.tablet.it.taldalor.edicola.412.edicola.ORIZZ..sfoglio_gratis.copertina", page.get("pageName"));
        assertEquals("landscape", page.get("par_orientamento"));

        // an issue chosen in the list is the one tracked
        RecyclerView list = container.findViewById(R.id.list_view);
        // Holder 1 exists only if that row is laid out; AppRunner.idle(1000) then runs before the
        // last request is read.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRunner.idle(1000);
        assertEquals("app.android.tablet.it.taldalor.edicola.411.edicola.ORIZZ..sfoglio_gratis.copertina", lastTracked().get("pageName"));
    }

    private static Map<String, String> lastTracked() {
        // Only the newest request counts, so whatever was tracked earlier does not matter; with
        // nothing tracked, get(-1) throws IndexOutOfBoundsException.
        List<Map<String, String>> tracked = Webtrekk.getInstance().getTrackedRequests();
        return tracked.get(tracked.size() - 1);
    }
}
