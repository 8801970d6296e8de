/*
 * Base player fragment that shows a station logo, a title line and a volume slider, and keeps the
 * slider in step with the shared audio handler. onViewCreated binds the views and seeds the slider
 * from the master volume. Between onStart and onStop the fragment is registered as an audio
 * listener, so outside volume changes move the slider, while user drags go back to the handler
 * through onVolumeChange. New logos cross-fade in, and background requests are not applied here
 * but broadcast locally as "set_logo" intents carrying one of four extras. Titles of the form
 * "title - artist" are split and rendered as bold HTML.
 */
package com.zenbenex.multiradio.fragments.player;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.fragments.BaseFragment;
import com.obdario.R;
import com.obdario.radioengine.handlers.AudioHandler;

public class PlayerContentBaseFragment extends BaseFragment implements AudioHandler.AudioHandlerListener {
    private TextView titleView;
    private ImageView logoView;
    private SeekBar volumeBar;

    /**
     * Fetched from the app singleton when the fragment is constructed, so the engine must already
     * exist at that point.
     */
    private AudioHandler audioHandler = MultiRadioApp.getInstance().getObdarioEngine().getAudioHandler();

    private void crossFadeLogo(final ImageView imageView, final Drawable drawable){
        // The Handler binds to the calling thread's Looper, so the swap runs on a later pass of
        // that thread's loop rather than inline.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // With an image already showing, the new drawable fades over the old one for 1600
                // ms; with none, it is set directly.
                if(imageView.getDrawable() != null){
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{imageView.getDrawable(), drawable});
                    td.setCrossFadeEnabled(true);
                    imageView.setImageDrawable(td);
                    td.startTransition(1600);
                } else {
                    imageView.setImageDrawable(drawable);
            }
            }
        });
    }

    protected int getDefaultLogoRes(){
        return R.drawable.ic_default_cover_station;
    }

    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is turned into a fraction of the maximum, e.g. 30 of 100 gives 0.3. Only
            // user drags are forwarded, so setProgress calls from onStreamVolumeData (fromUser
            // false) do not loop back into the handler.
            float vol = (float) progress / seekBar.getMax();
            if (fromUser) {
                onVolumeChange(vol);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits volume callbacks to the started
        // fragment.
        audioHandler.addAudioHandlerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        audioHandler.removeAudioHandlerListener(this);
    }

    @Override
    public void onStreamVolumeData(float volLeft, boolean muted, boolean startingUp) {
        // Updates flagged as startup are ignored. Otherwise the left volume is scaled to the
        // slider and truncated, e.g. 0.5 with max 100 gives 50.
        if(!startingUp){
            volumeBar.setProgress((int)(volLeft * volumeBar.getMax()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.title);
        // A null title takes the empty branch, which clears and hides the title view until a real
        // title arrives.
        setStreamTitle(null);
        titleView.setText(null);
        // The selected state lets a marquee-ellipsized TextView scroll without holding focus.
        titleView.setSelected(true);

        logoView = view.findViewById(R.id.logo);
        logoView.setImageDrawable(null);

        volumeBar = view.findViewById(R.id.volume);
        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        // Seeds the slider from the current master volume; startingUp is passed as false so the
        // value is applied.
        onStreamVolumeData(audioHandler.getMasterVolume(), false, false);

    }

    /**
     * Subclasses can override this hook; the default sets the master volume from the 0..1
     * fraction.
     */
    protected void onVolumeChange(float vol){
        audioHandler.setMasterVolume(vol);
    }

    public void setBackgroundLogoByColor(int color) {
        // All four background setters send the same "set_logo" action and differ only in the extra
        // key (color, drawable, file or url). They need an attached fragment for getContext.
        Intent intent = new Intent("set_logo");
        intent.putExtra("color", color);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setBackgroundLogoByDrawableId(int drawableId) {
        Intent intent = new Intent("set_logo");
        intent.putExtra("drawable", drawableId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setBackgroundLogoByMedia(String mediaPath) {
        Intent intent = new Intent("set_logo");
        intent.putExtra("file", mediaPath);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setBackgroundLogoByURL(String url) {
        Intent intent = new Intent("set_logo");
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setLogo(Drawable image) {
        // Calls made while the fragment is not attached are dropped, because getResources would
        // throw in that state.
        if(!isAdded()){
            return;
        }
        if(logoView != null) {
            if (image != null) {
                crossFadeLogo(logoView, image);
            } else {
                // A transparent drawable rather than null keeps a previous drawable in place, so
                // the next logo fades in from transparent.
                logoView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            if(getResources().getBoolean(R.bool.use_player_logo_background)) {
                logoView.setBackgroundResource(R.drawable.bg_light_shadow);
            }
        }
    }

    protected void setStreamTitle(String trackTitle){
        if (!TextUtils.isEmpty(trackTitle)){
            String title = null;
            String artist = null;

            // The text is split at the first " - ", e.g. "Song - Band" gives "Song" in bold and
            // "Band" below. Any later " - " stays inside the second part.
            if(trackTitle.contains(" - ")) {
                title = trackTitle.substring(0, trackTitle.indexOf(" - "));
                artist = trackTitle.substring(trackTitle.indexOf(" - ") + 3);
            } else {
                title = trackTitle;
            }
            setStreamTitle(title, artist);
        } else {
            // Null or empty text clears the view and hides it.
            titleView.setText(trackTitle);
            titleView.setVisibility(TextUtils.isEmpty(trackTitle) ? View.GONE : View.VISIBLE);
        }

    }

    public void setTitle(CharSequence title) {
        getActivity().setTitle(title);
    }

    protected void setStreamTitle(String stream, String track){
        // The view is hidden only when both parts are empty.
        titleView.setVisibility(TextUtils.isEmpty(stream) && TextUtils.isEmpty(track) ? View.GONE : View.VISIBLE);

        if(track != null && !track.isEmpty()) {
            // The first part is shown bold, followed by an em dash on its own line and then the
            // second part. Both come from the station, so they are escaped as plain text.
            titleView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(stream) + "</b><br />\u2014<br />"
                    + TextUtils.htmlEncode(track)));
        } else {
            // With no second part, only the first part is shown, in bold.
            titleView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(stream) + "</b>"));
        }
    }
}
