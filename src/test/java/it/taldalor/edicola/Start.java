/*
 * Runs the app once under Robolectric with native graphics, either as a JUnit test or from main,
 * which hands this class to JUnitCore, prints each failure's trace and exits with 0 on success or
 * 1 otherwise. The single test can set resource qualifiers before AppRunner.start builds
 * EdicolaContainer, lets queued work run, lists the texts found under the window's decor view, and
 * then draws that same view into a PNG file.
 */
package it.taldalor.edicola;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import it.taldalor.edicola.main.EdicolaContainer;

/**
 * The app's start on this machine: starts the service stand-in, opens SplashScreen in Robolectric,
 * waits for EdicolaContainer, prints its visible texts and writes a screenshot.
 * Options (system properties): start.qualifiers (e.g. xlarge-land for a tablet), start.screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // An empty string, the default, skips setQualifiers so the runner's own device
        // configuration applies; the call has to come before AppRunner.start, or the activity is
        // built without it.
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            AppRunner.setQualifiers(qualifiers);
        }
        System.out.println("Service stand-in on " + AppRunner.service().getBaseUrl());
        EdicolaContainer container = AppRunner.start();
        // Lets pending asynchronous work run before the view tree is read, so content loaded after
        // start has a chance to appear in the printed texts and in the screenshot.
        AppRunner.idle(3000);
        View root = container.getWindow().getDecorView();
        System.out.println("Visible texts of EdicolaContainer:");
        for (String text : AppRunner.texts(root)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps alpha; PNG is
        // lossless, so the quality value 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("start.screenshot", "target/screenshot.png");
        // A relative default path resolves against the working directory; try-with-resources
        // closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
