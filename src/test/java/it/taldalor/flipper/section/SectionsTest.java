package it.taldalor.flipper.section;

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

/** Job 12: the sections of the issue and their articles (issue SQLite) pick a page and the Flipper goes there. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    @Before
    public void setUp() throws Exception {
        FlipperTest.newDay();
    }

    @After
    public void leave() {
        Starter.closeInterrupted();
    }

    @Test
    public void sectionAndArticlePickThePage() throws Exception {
        Flipper flipper = FlipperTest.open(1);
        flipper.findViewById(R.id.btn_section).performClick();
        Intent intent = shadowOf(flipper).getNextStartedActivityForResult().intent;
        Activity sections = Robolectric.buildActivity(Sections.class, intent).setup().get();
        RecyclerView list = sections.findViewById(R.id.section_list);
        AppRunner.idle(300);
        assertEquals(5, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppRunner.texts(list.getChildAt(i)).contains("Viaggi"))
                list.getChildAt(i).performClick();
        // The articles of the section, from the SQLite: pages 4 and 5.
        AppRunner.idle(300);
        assertEquals(View.VISIBLE, sections.findViewById(R.id.section_back).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        FlipperTest.returnResult(flipper, intent, sections);
        assertEquals("05", FlipperTest.label(flipper));
    }
}
