/*
 * Checks the thumbnail picker: the first page is bookmarked, and the thumbnail button starts
 * Thumbnails for a result. The test builds that activity from the requested intent, checks the
 * bookmark mark, clicks the seventh thumbnail and returns the result, after which the Flipper's
 * label must read "07".
 */
package it.taldalor.flipper.thumbnail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import it.taldalor.sfogliatore.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the thumbnail strip of the Flipper picks a page and the Flipper goes there. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {

    @Before
    public void setUp() throws Exception {
        FlipperTest.newDay();
    }

    @After
    public void leave() {
        Starter.closeInterrupted();
    }

    @Test
    public void thumbnailPicksThePage() throws Exception {
        Flipper flipper = FlipperTest.open(1);
        // The bookmark is set before the strip is opened, so that Thumbnails, built afterwards,
        // can show it on position 0.
        flipper.findViewById(R.id.btn_bookmark).performClick();
        flipper.findViewById(R.id.btn_thumbnail).performClick();
        Intent intent = shadowOf(flipper).getNextStartedActivityForResult().intent;
        Activity thumbnails = Robolectric.buildActivity(Thumbnails.class, intent).setup().get();
        RecyclerView strip = thumbnails.findViewById(R.id.thumbnail_container);
        AppRunner.idle(300);
        // the bookmarked first page carries the mark
        assertEquals(View.VISIBLE, strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_bookmark).getVisibility());
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // strip is scrolled to 6 and idled before that holder is asked for.
        strip.scrollToPosition(6);
        AppRunner.idle(300);
        strip.findViewHolderForAdapterPosition(6).itemView.performClick();
        FlipperTest.returnResult(flipper, intent, thumbnails);
        // Adapter position 6 is zero-based, hence page seven and the label "07".
        assertEquals("07", FlipperTest.label(flipper));
    }
}
