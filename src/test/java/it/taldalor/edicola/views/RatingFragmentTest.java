/*
 * Drives the rating dialog through repeated launches of the main activity, steering the opening
 * counter and the two flags in the shared preferences that the container reads when it starts. The
 * first test checks on which openings the dialog appears, before and after a message has been
 * sent. The second plays the suggestion form and the store button and checks what each writes to
 * the preferences. Each test starts from `AppRunner.start()`, then counts every later `open()` as
 * one more opening, and `rating` returns null whenever the dialog is not showing.
 */
package it.taldalor.edicola.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.taldalor.edicola.AppRunner;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.UUIDHandler;
import it.valvatec.cache.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21, rating: shown by EdicolaContainer's opening counter; store link; feedback form from assets. */
@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {
    private static final String SENT = "https://webto.salesforce.com/servlet/servlet.WebToCase?encoding=UTF-8";

    @After
    public void signOut() {
        // Clears the signed-in name so the next test does not start with a user whose name is
        // prefilled into the form.
        AppSettings.setUsername(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void askedAtThirdOpeningThenEveryFiveOrFifteenAfterAMessage() {
        SharedPreferences prefs = prefs(AppRunner.start());
        // `start()` was the first opening, so this is the second and the next is the third, the
        // first that shows the dialog.
        assertNull(rating(open()));
        assertNotNull(rating(open()));
        // Setting 6 makes the next opening the 7th, which gets no dialog, and the one after it the
        // 8th, five after the third, which does.
        prefs.edit().putInt("appOpeningCounter", 6).apply();
        assertNull(rating(open()));
        assertNotNull(rating(open()));
        // With a message sent the interval grows: counter 7 makes the next opening the 8th, where
        // the five-step rule showed the dialog, but now nothing appears.
        prefs.edit().putBoolean("hasSendMessage", true).putInt("appOpeningCounter", 7).apply();
        assertNull(rating(open()));
        // 17 makes the next opening the 18th, fifteen after the third.
        prefs.edit().putInt("appOpeningCounter", 17).apply();
        assertNotNull(rating(open()));
        // After the dialog is shown the stored counter is back at 3, so the cycle starts over from
        // the third opening.
        assertEquals(3, prefs.getInt("appOpeningCounter", 0));
    }

    @Test
    public void storeRecordsTheVoteAndSuggestionFormIsSent() {
        SharedPreferences prefs = prefs(AppRunner.start());
        AppSettings.setUsername(RuntimeEnvironment.getApplication(), "lucia.bianchi");
        // 2 makes the `open()` below the third opening, so the dialog is there to be used.
        prefs.edit().putInt("appOpeningCounter", 2).apply();
        EdicolaContainer container = open();
        View view = rating(container).getView();
        view.findViewById(R.id.suggerimento_button).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.webview_layout).getVisibility());
        WebView web = view.findViewById(R.id.webview);
        // The form reaches the WebView as Base64-encoded load data, so it is decoded before its
        // fields are searched.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("value=\"lucia.bianchi\""));
        assertTrue(html.contains("value=\"" + UUIDHandler.getDeviceId(container) + "\""));
        assertTrue(html.contains("action=\"" + SENT + "\""));
        view.findViewById(R.id.invia_button).performClick();
        assertEquals("javascript:submitform();", shadowOf(web).getLastEvaluatedJavascript());
        // Robolectric's WebView loads nothing, so the test reports the submit url as finished.
        // That is what switches the dialog to its sent view and records the flag.
        shadowOf(web).getWebViewClient().onPageFinished(web, SENT);
        assertEquals(View.VISIBLE, view.findViewById(R.id.message_sent_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.header_layout).getVisibility());
        assertTrue(prefs.getBoolean("hasSendMessage", false));
        // The activity's state is saved before the delayed close runs. Idling three seconds then
        // lets that close happen, and the dialog must still be gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(container, new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(rating(container));

        // With the message flag still set, 17 again makes the next opening the 18th, which shows
        // the dialog.
        prefs.edit().putInt("appOpeningCounter", 17).apply();
        container = open();
        rating(container).getView().findViewById(R.id.consiglio_button).performClick();
        Intent store = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=it.taldalor.edicola", store.getDataString());
        assertTrue(prefs.getBoolean("hasVoted", false));
        // Counter 2 would make the next opening the third, but after a vote no dialog appears.
        prefs.edit().putInt("appOpeningCounter", 2).apply();
        assertNull(rating(open()));
    }

    /** One more opening of the app's main screen (the data SplashScreen loaded stays in ApplicationDS). */
    private static EdicolaContainer open() {
        // `setup()` runs the activity through create, start and resume; idling the main looper
        // then runs the posted work, such as showing the dialog.
        EdicolaContainer container = Robolectric.buildActivity(EdicolaContainer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    private static RatingFragment rating(EdicolaContainer container) {
        // Null when the dialog was not shown on this opening.
        return (RatingFragment) container.getSupportFragmentManager().findFragmentByTag("rating_dialog");
    }

    private static SharedPreferences prefs(Context context) {
        // Must name the same file and mode the app writes its counter and flags to, or the edits
        // above would not reach it.
        return context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
    }
}
