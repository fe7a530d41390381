/*
 * Runs the real app screen under Robolectric against a live serial device for a set time, to be
 * watched by hand rather than asserted. The main looper is paused, so the loop advances it in step
 * with real time while the serial reader delivers data. Each pass prints only the views whose text
 * changed. The screen is drawn to a bitmap before STOP, so the saved image shows the running
 * state.
 */
package com.example.jasslintest;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host:
 * mvn -q test -Dtest=MainActivityRun -DCOM1=/tmp/COM1 -Dport=COM1 -Dfactory=3 -Dseconds=10
 * picks the port and factory, clicks START, runs for the given seconds printing what changes on
 * the screen, clicks STOP, ends the activity and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityRun {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(Arrays.asList(MainActivity.list).indexOf(System.getProperty("port", "COM1")));
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(Arrays.asList(MainActivity.Factorylist).indexOf(System.getProperty("factory", "1")));
        // Runs what the spinner selections left on the main looper before START is clicked, so the
        // click sees the chosen port and factory.
        shadowOf(Looper.getMainLooper()).idle();
        View button = activity.findViewById(R.id.button);
        button.performClick();

        int[] ids = {R.id.textTitle, R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4,
                R.id.textView5, R.id.textView6, R.id.textView7, R.id.button, R.id.textv};
        String[] shown = new String[ids.length];
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            // The real sleep gives the serial thread time to read. idleFor then moves the paused
            // main looper's clock by the same 100 ms and runs what became due.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < ids.length; i++) {
                String text = ((TextView) activity.findViewById(ids[i])).getText().toString();
                if (text.equals(shown[i])) continue;
                // Of the log, only what was appended.
                System.out.println(shown[i] != null && text.startsWith(shown[i]) ? text.substring(shown[i].length()).trim() : text);
                shown[i] = text;
            }
        }

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels; drawing before STOP and destroy
        // keeps the last running screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The second click is STOP, and the printed label shows what the button went back to.
        button.performClick();
        System.out.println(((TextView) button).getText());
        controller.pause().stop().destroy();
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
