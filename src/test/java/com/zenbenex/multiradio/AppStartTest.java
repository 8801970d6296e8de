/*
 * Launches MainActivity with the launcher's intent, starts the service by hand, then waits until
 * the title view shows text before any check. It asserts the activity title, that the radio player
 * is in PLAY and that the play button is shown. It then prints the visible texts of the window
 * depth first, draws the window into a bitmap, and stops the radio so playback does not carry into
 * other tests.
 */
package com.zenbenex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdario.R;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.service.MultiRadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start as Android runs it, against the stand-in stream server: MainActivity from the
 * launcher, then its service. Prints what the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launchShowsThePlayerWithTheStation() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Robolectric does not run services on its own, so the service is created and given one
        // start command whose action is the package name plus START_SERVICE.
        Robolectric.buildService(MultiRadioService.class,
                new Intent().setAction(activity.getPackageName() + MultiRadioService.START_SERVICE)).create().startCommand(0, 1);
        // Waits up to 10000 ms until the title view has text, so the checks below see a started
        // station.
        TestSupport.idleUntil(() -> ((TextView) activity.findViewById(R.id.title)).getText().length() > 0, 10000);

        assertEquals("Obdario FM", activity.getTitle().toString());
        assertEquals(RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY,
                MultiRadioApp.getInstance().getObdarioEngine().getRadioPlayerHandler().getRadioPlaybackStatus());
        assertTrue(activity.findViewById(R.id.play).isShown());

        View decor = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder("Title: " + activity.getTitle() + "\n");
        printTexts(decor, screen);
        System.out.println(screen);
        // Native graphics mode makes draw produce real pixels; the decor must already be laid out,
        // since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MultiRadioApp.getInstance().getObdarioEngine().getRadioPlayerHandler().stopRadioPlayer();
    }

    private static void printTexts(View view, StringBuilder screen) {
        // Only shown, non-empty texts are kept, each on one line because its newlines become
        // spaces.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
