/*
 * Uses the Flipper helpers to open the subscribed user's issue at page 2 and tap its enrichment
 * area, checking that a link activity starts and that its WebView loads the service's page. Two
 * page turns later a second tap must start the gallery, whose pager, counter label and first image
 * are then checked. Before each test the service starts a new day, and afterwards any running
 * download is closed.
 */
package it.taldalor.flipper.enrichments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.edicola.AppRunner;
import it.taldalor.flipper.Flipper;
import it.taldalor.flipper.FlipperTest;
import it.taldalor.flipper.Starter;
import it.taldalor.flipper.enrichments.gallery.EGallery;
import it.taldalor.sfogliatore.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a tap on an enrichment area of a page opens its link (ELink) or its gallery (EGallery). */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentsTest {

    @Before
    public void setUp() throws Exception {
        // A new service day, so the daily limit on reading devices is not used up by earlier
        // tests.
        FlipperTest.newDay();
    }

    @After
    public void leave() {
        Starter.closeInterrupted();
    }

    @Test
    public void enrichmentTapOpensLinkAndGallery() throws Exception {
        Flipper flipper = FlipperTest.open(2);
        FlipperTest.tapEnrichment(flipper);
        // Taking the next started intent consumes it, so the gallery's intent is read fresh after
        // the second tap.
        Intent link = shadowOf(flipper).getNextStartedActivity();
        assertEquals(ELink.class.getName(), link.getComponent().getClassName());
        // The activity is built from the captured intent so its WebView loads the enrichment's
        // url.
        Activity eLink = Robolectric.buildActivity(ELink.class, link).setup().get();
        WebView web = eLink.findViewById(R.id.webview_enrichment);
        assertEquals(AppRunner.service().getBaseUrl() + "web/approfondimento.html", shadowOf(web).getLastLoadedUrl());

        // Two portrait page turns take the reader from page 2 to page 4, where the gallery area
        // is.
        FlipperTest.swipe(flipper);
        FlipperTest.swipe(flipper);
        FlipperTest.tapEnrichment(flipper);
        Intent gallery = shadowOf(flipper).getNextStartedActivity();
        assertEquals(EGallery.class.getName(), gallery.getComponent().getClassName());
        Activity eGallery = Robolectric.buildActivity(EGallery.class, gallery).setup().get();
        ViewPager images = eGallery.findViewById(R.id.pager_gallery);
        // The gallery on this page holds three images, and the label counts from the first.
        assertEquals(3, images.getAdapter().getCount());
        assertEquals("1 / 3", ((TextView) eGallery.findViewById(R.id.text_gallery)).getText().toString());
        // The first image arrives from the service's url (else the placeholder or the error colour stays).
        ImageView first = (ImageView) images.getChildAt(0);
        // Polls for up to ten seconds, in steps of 100 ms, until the image is neither missing nor
        // a plain colour.
        for (int i = 0; i < 100 && (first.getDrawable() == null || first.getDrawable() instanceof ColorDrawable); i++)
            AppRunner.idle(100);
        assertFalse(first.getDrawable() instanceof ColorDrawable);
    }
}
