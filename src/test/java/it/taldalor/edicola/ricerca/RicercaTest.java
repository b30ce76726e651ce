/*
 * Runs the search screen opened from the side menu. The first test signs in, searches words, then
 * searches again from a year back, checks the highlighted snippets and checks that tapping a
 * result starts Starter with the issue and page. The second test checks the alerts for missing
 * words and bad dates and the message for no results. Dates are set through the DatePickerDialog
 * each date field opens, and every alert is read and dismissed by lastMessage. The @After hook
 * clears the token and username in AppSettings, so a login made here does not carry into later
 * tests.
 */
package it.taldalor.edicola.ricerca;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.flipper.Starter;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.edicola.Issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16, search: words and dates, highlighted results, a result opens the issue at its page. */
@RunWith(RobolectricTestRunner.class)
public class RicercaTest {

    @After
    public void signOut() {
        AppSettings.setToken(RuntimeEnvironment.getApplication(), null);
        AppSettings.setUsername(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void foundPagesShowHighlightAndOpenTheIssueAtThePage() throws Exception {
        // The restart and sign-in both come before the app starts, so the app starts logged in.
        AppRunner.restart();
        AppRunner.signIn("mario.rossi", "orizzonti1");
        EdicolaContainer container = AppRunner.start();
        View view = openSearch(container);
        ((EditText) view.findViewById(R.id.et_ricerca_parole)).setText("treni");
        view.findViewById(R.id.button_cerca).performClick();
        RecyclerView list = view.findViewById(R.id.rv_ricerca);
        // Results arrive asynchronously, so the test waits until the second row is laid out.
        AppRunner.until(() -> list.getLayoutManager().findViewByPosition(1) != null);
        // With results shown, the no-result message stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.tv_message_result).getVisibility());
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Orizzonti mensile - pag 2", ((TextView) row.findViewById(R.id.text_data_item_list)).getText().toString());
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.text_desc_ricerca_item_list)).getText();
        // The first background span marks the hit: the query "treni" marks "Treni", so matching
        // ignores case.
        BackgroundColorSpan mark = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("Treni", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());

        // a new search over a wider range shows just its own hits, in 412, 409 and 406
        search(view, today(Calendar.YEAR, -1), "festival");
        // Waiting for both the count and the third row's view, since the count can change before
        // the rows are bound.
        AppRunner.until(() -> list.getAdapter().getItemCount() == 3 && list.getLayoutManager().findViewByPosition(2) != null);
        for (int p = 0; p < 3; p++) {
            View r = list.getLayoutManager().findViewByPosition(p);
            assertEquals("Orizzonti mensile - pag 8", ((TextView) r.findViewById(R.id.text_data_item_list)).getText().toString());
            // two marked words, and the text after the second stays
            assertTrue(((TextView) r.findViewById(R.id.text_desc_ricerca_item_list)).getText().toString().contains("il festival delle luci"));
        }

        // The middle row, the second of the three hits, is tapped; the extras below must name
        // issue 409 and page 8.
        list.getLayoutManager().findViewByPosition(1).performClick();
        // Waits for the activity the tap starts.
        Intent flipper = AppRunner.waitForStarted(container, 10000);
        assertEquals(Starter.class.getName(), flipper.getComponent().getClassName());
        // The default 0 makes a missing extra fail.
        assertEquals(8, flipper.getIntExtra("pagina", 0));
        Issue issue = (Issue) flipper.getSerializableExtra("issue");
        // The issue's three codes are joined so one comparison checks them all.
        assertEquals("ORIZZ/MAIN/409", issue.getNewspaper() + "/" + issue.getEdition() + "/" + issue.getIssue());
    }

    @Test
    public void missingWordsWrongDatesAndNoMatch() throws Exception {
        EdicolaContainer container = AppRunner.start();
        View view = openSearch(container);
        // Pressing Cerca with no words.
        view.findViewById(R.id.button_cerca).performClick();
        assertEquals("Devi inserire almeno una parola", lastMessage());

        // A start date one day ahead is refused when searching.
        search(view, today(Calendar.DAY_OF_MONTH, 1), "treni");
        assertEquals("Inserire correttamente le date", lastMessage());
        // Today as the end date is still before tomorrow's start; the alert comes right after the
        // pick, with no search pressed.
        view.findViewById(R.id.datepicker_a).performClick();
        pick(Calendar.getInstance());
        assertEquals("inserire una data successiva a quella di partenza", lastMessage());

        // A month back and a word with no hits: the message shows and the list hides.
        search(view, today(Calendar.MONTH, -1), "ornitorinco");
        AppRunner.until(() -> view.findViewById(R.id.tv_message_result).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.rv_ricerca).getVisibility());

        // Back leaves the search
        container.onBackPressed();
        // Waits until the shown fragment is no longer the search screen.
        AppRunner.until(() -> !(container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof Ricerca));
    }

    /** Picks "Cerca" in the side menu and returns the search view. */
    private static View openSearch(EdicolaContainer container) {
        AppRunner.clickMenu(container, "Cerca");
        AppRunner.until(() -> container.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof Ricerca);
        return container.getSupportFragmentManager().findFragmentById(R.id.container_fragment).getView();
    }

    /** Sets the start date, types the words and presses "Cerca". */
    private static void search(View view, Calendar from, String words) {
        // The start date field opens the dialog that pick then finds as the latest one.
        view.findViewById(R.id.datepicker_da).performClick();
        pick(from);
        ((EditText) view.findViewById(R.id.et_ricerca_parole)).setText(words);
        view.findViewById(R.id.button_cerca).performClick();
    }

    private static Calendar today(int field, int amount) {
        Calendar date = Calendar.getInstance();
        // Calendar.add carries into larger fields: one day added to the 31st of a month gives the
        // 1st of the next.
        date.add(field, amount);
        return date;
    }

    private static void pick(Calendar date) {
        // The latest dialog must be the date picker; any other kind fails the cast.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and updateDate months are both zero-based, so the value passes through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the date callback and any alert it raises run.
        AppRunner.idle(100);
    }

    private static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Requiring a showing dialog keeps a dismissed alert from an earlier step from being read
        // again.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissing it means the next call sees a new dialog only.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

}
