/*
 * Runs ConfigurationDB under Robolectric on the test application's context. One test covers the
 * favourite queries, the full list and the list filtered by newspaper, edition and issue. The
 * other checks that deleting a downloaded issue removes only the row of that edition.
 */
package it.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

import it.db.models.Favorite;
import it.valvatec.rest.model.edicola.Issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 25: favourite articles (public calls nothing in the app reaches) are stored, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationDBTest {

    @Test
    public void favouritesAreStoredListedAndDeleted() {
        ConfigurationDB db = new ConfigurationDB(RuntimeEnvironment.getApplication());
        Favorite older = favourite("411", 7, "Lisbona a passo lento");
        Favorite newer = favourite("412", 3, "Treni notturni, il ritorno");
        assertTrue(db.insertFavorite(older));
        assertTrue(db.insertFavorite(newer));

        // Both favourites were inserted, yet index 0 must be the later one (issue 412, article 3).
        // The load order therefore has to put it ahead of 411.
        LinkedList<Favorite> all = db.loadFavorites();
        assertEquals(2, all.size());
        assertEquals("412", all.get(0).getIssue());
        assertEquals("Treni notturni, il ritorno", all.get(0).getHeadline());
        assertEquals(3, all.get(0).getArticle_id());
        // Filtering on ORIZZ, MAIN and 411 must find the older favourite; getFirst throws
        // NoSuchElementException if the list is empty.
        assertEquals("Lisbona a passo lento", db.loadFavorites("ORIZZ", "MAIN", "411").getFirst().getHeadline());
        assertTrue(db.isFavoriteInArchive(older));

        assertTrue(db.deleteFavorite(older));
        assertFalse(db.isFavoriteInArchive(older));
        assertTrue(db.loadFavorites("ORIZZ", "MAIN", "411").isEmpty());
        assertEquals(1, db.loadFavorites().size());
    }

    @Test
    public void deletingAnIssueKeepsOtherEditions() {
        ConfigurationDB db = new ConfigurationDB(RuntimeEnvironment.getApplication());
        // The two rows share newspaper and issue code and differ only by edition, so a delete
        // keyed without the edition would also remove WEEK.
        for (String edition : new String[]{"MAIN", "WEEK"}) {
            Issue issue = new Issue();
            issue.setNewspaper("ORIZZ");
            issue.setEdition(edition);
            issue.setIssue("410");
            db.insertDownloadedIssue(issue);
        }
        // Deletes the stored row read back from the db, not the Issue built above.
        db.deleteDownloadedIssue(db.getDownloadedIssue("ORIZZ", "MAIN", "410"));
        assertNotNull(db.getDownloadedIssue("ORIZZ", "WEEK", "410"));
    }

    /**
     * Every favourite shares newspaper ORIZZ, edition MAIN and version "1". They differ only by
     * issue, article id and headline.
     */
    private static Favorite favourite(String issue, int article, String headline) {
        Favorite f = new Favorite();
        f.setNewspaper("ORIZZ");
        f.setEdition("MAIN");
        f.setIssue(issue);
        f.setVersion("1");
        f.setArticle_id(article);
        f.setHeadline(headline);
        return f;
    }
}
