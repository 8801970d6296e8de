/*
 * Robolectric tests of MainActivity's player screen and of the settings SubActivity opened from
 * its menu, all run on the MultiRadioApp singleton. The logo fetched for the channel must be
 * cross-faded into the logo view, set as the root background and cached as a JPEG cover file. The
 * share button must send the station's share text if it has one, else the track title, else the
 * radio title. Settings must save the split-tracks switch and the chosen records storage. A
 * ContextImpl shadow lets one test see two external storages.
 */
package com.zenbenex.multiradio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.obdario.R;
import com.zenbenex.multiradio.AppSettings;
import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.TestSupport;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.activities.SubActivity;
import com.zenbenex.multiradio.service.handlers.ChannelHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Native graphics mode gives bitmaps real pixel data, which assertLogo reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {

    /** Robolectric's ContextImpl gives one external files dir; this gives those ShadowEnvironment.addExternalDir adds. */
    @Implements(className = "android.app.ContextImpl")
    public static class ExternalDirsShadow extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // One app files dir is returned for each dir registered through
            // ShadowEnvironment.addExternalDir, built for the package com.obdario.
            return Environment.buildExternalStorageAppFilesDirs("com.obdario");
        }
    }

    @Test
    public void channelLogoIsShownWrittenAsCoverAndSetAsBackground() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView logo = activity.findViewById(R.id.logo);
        View root = activity.findViewById(R.id.main_root);
        // The cover is expected as a file named cover in AppSettings' cache dir.
        File cover = new File(MultiRadioApp.getInstance().getSettings().getCacheDir(), "cover");
        // The logo, the background and the cover file are all produced asynchronously, so the test
        // waits for all three together, within the bound of 10000.
        TestSupport.idleUntil(() -> logo.getDrawable() instanceof TransitionDrawable
                && root.getBackground() instanceof BitmapDrawable && cover.exists(), 10000);

        TransitionDrawable fade = (TransitionDrawable) logo.getDrawable();
        assertTrue(fade.isCrossFadeEnabled());
        // Layer 1 of the TransitionDrawable is the layer faded to, which should be the new logo.
        assertLogo(((BitmapDrawable) fade.getDrawable(1)).getBitmap());
        assertLogo(((BitmapDrawable) root.getBackground()).getBitmap());
        // decodeStream fills options.outMimeType, so the file's real format is checked, whatever
        // its name.
        BitmapFactory.Options options = new BitmapFactory.Options();
        try (InputStream in = new FileInputStream(cover)) {
            assertLogo(BitmapFactory.decodeStream(in, null, options));
        }
        assertEquals("image/jpeg", options.outMimeType);
    }

    /**
     * Identifies the logo by its width (96) and its centre pixel. Red, green and blue must each
     * lie within 7 of 0xC8, 0xB6 and 0xE2, the fill colour of StreamServer's logo. For example,
     * 0xFFC5B9E0 passes with differences of 3, 3 and 2. The slack allows for JPEG's lossy
     * re-encoding of the cover, and the hex pixel is the failure message.
     */
    private static void assertLogo(Bitmap bitmap) {
        assertEquals(96, bitmap.getWidth());
        int pixel = bitmap.getPixel(48, 48);
        assertTrue(Integer.toHexString(pixel), Math.abs((pixel >> 16 & 0xFF) - 0xC8) < 8
                && Math.abs((pixel >> 8 & 0xFF) - 0xB6) < 8 && Math.abs((pixel & 0xFF) - 0xE2) < 8);
    }

    @Test
    public void shareSendsStationTextElseTrackTitleElseRadioTitle() throws Exception {
        TestSupport.startServer();
        ChannelHandler channels = MultiRadioApp.getInstance().getObdarioEngine().getChannelHandler();
        // Playing and then stopping before the activity is built leaves the channel stopped, so no
        // track title competes with the station text in the first two shares.
        channels.playChannel();
        channels.stopPlaying();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent send = share(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The share text given for android: the station name plus its stream address on port 8765.
        assertEquals("Obdario FM, live: http://localhost:8765/stream128", send.getStringExtra(Intent.EXTRA_TEXT));

        // Without the android entry, the radio title is the fallback while nothing plays.
        MultiRadioApp.getInstance().getRadio().share.remove("android");
        assertEquals("Obdario FM", share(activity).getStringExtra(Intent.EXTRA_TEXT));

        channels.playChannel();
        // Once playing, the stream's metadata gives a track title, which takes precedence over the
        // radio title. Titles alternate, so either one may be current.
        TestSupport.idleUntil(() -> channels.getTrackTitle() != null, 10000);
        String title = channels.getTrackTitle();
        assertTrue(title, title.equals(TestSupport.FIRST_TITLE) || title.equals(TestSupport.SECOND_TITLE));
        assertEquals(title, share(activity).getStringExtra(Intent.EXTRA_TEXT));
        channels.stopPlaying();
    }

    /**
     * Clicks share and unwraps the chooser, since the intent actually shared is the chooser's
     * EXTRA_INTENT. getNextStartedActivity consumes the intent it returns, so each call sees only
     * its own click.
     */
    private static Intent share(MainActivity activity) {
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Builds a new MainActivity, picks the settings menu item and builds SubActivity from the
     * intent that started. A second call therefore shows what the settings saved, not the old view
     * state.
     */
    private static SubActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        return Robolectric.buildActivity(SubActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsFromMenuSaveSplitTracksAndHideThePickerWithOneStorage() {
        AppSettings settings = MultiRadioApp.getInstance().getSettings();
        SubActivity sub = openSettings();
        // Without the shadow there is a single external storage, and then the records picker row
        // is hidden.
        assertEquals(1, settings.getExternalStorages().size());
        assertEquals(View.GONE, sub.findViewById(R.id.records).getVisibility());
        SwitchCompat split = sub.findViewById(R.id.splitTracks);
        assertTrue(split.isChecked());

        split.performClick();
        assertFalse(settings.getSplitTracks());
        // A freshly opened settings screen must show the saved false, which proves the click was
        // stored and not just drawn.
        assertFalse(((SwitchCompat) openSettings().findViewById(R.id.splitTracks)).isChecked());
    }

    @Test
    @Config(shadows = ExternalDirsShadow.class)
    public void storagePickerSavesAndShowsTheChosenStorage() {
        // Registered before getExternalStorages is called, so the shadow reports two dirs and
        // settings lists two storages.
        ShadowEnvironment.addExternalDir("primary");
        ShadowEnvironment.addExternalDir("sdcard");
        AppSettings settings = MultiRadioApp.getInstance().getSettings();
        List<String> storages = settings.getExternalStorages();
        assertEquals(2, storages.size());
        ViewGroup records = openSettings().findViewById(R.id.records);
        // Child 1 of the records row is the text showing the current storage, and it starts at the
        // first storage.
        TextView chosen = (TextView) records.getChildAt(1);
        assertEquals(View.VISIBLE, records.getVisibility());
        assertEquals(storages.get(0), chosen.getText().toString());

        records.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Picking item 1 must save storages[1], update the row's text and dismiss the dialog.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(storages.get(1), settings.getRecordsStorage());
        assertEquals(storages.get(1), chosen.getText().toString());
        assertFalse(dialog.isShowing());
    }
}
