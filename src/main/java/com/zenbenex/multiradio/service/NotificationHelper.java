/*
 * Keeps one notification and the service's foreground state in step with the engine's radio,
 * track-player, recorder and channel events. The constructor registers as a listener with the
 * track player, recorder and channel handlers. It puts the service in the foreground with a
 * default notification, then syncState replays the engine's current state through the same
 * callbacks. Each callback stores titles, cover, status or recording time in fields, then
 * updateRadioState or updateMediaState decides whether to keep the service in the foreground or
 * demote it, and buildNotification renders the shared fields. notificationType remembers which
 * source last took the foreground, so a stop reported by the other source leaves the notification
 * alone.
 */
package com.zenbenex.multiradio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.ObdarioEngine;
import com.zenbenex.multiradio.UIUtils;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.adapters.helpers.BaseViewHelper;
import com.zenbenex.multiradio.domain.BitmapListener;
import com.zenbenex.multiradio.domain.ImageProvider;
import com.zenbenex.multiradio.service.handlers.ChannelHandler;
import com.obdario.R;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.handlers.RadioRecorderHandler;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.models.RadioStreamData;

import javax.inject.Inject;

public class NotificationHelper implements
        RadioPlayerHandler.RadioPlayerListener, TrackPlayerHandler.TrackPlayerListener,
        RadioRecorderHandler.RadioRecorderListener, ChannelHandler.ChannelHandlerListener {

    /**
     * Used for both startForeground and notify, so every update replaces the same single
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 2;
    /**
     * Selects the screen extra put on the content intent and which action buttons
     * buildNotification adds.
     */
    public static final int NOTIFICATION_TYPE_RADIO = 1;
    public static final int NOTIFICATION_TYPE_MEDIA = 2;

    private ObdarioEngine obdarioEngine;
    /**
     * Both statuses start as STOP, so nothing is promoted to the foreground until a source reports
     * PLAY.
     */
    private RadioPlayerHandler.RadioPlaybackStatus radioPlaybackStatus = RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STOP;
    private TrackPlayerHandler.MediaPlaybackStatus mediaPlaybackStatus = TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_STOP;

    /**
     * Set when either source reports PLAY and cleared only by hideNotification. While it is false,
     * the update methods build nothing, so events before the first playback leave only the default
     * notification.
     */
    private boolean foregroundActive;
    private Class<? extends Service> serviceClass;
    private Service service;
    /**
     * Starts as radio and is switched by whichever source begins playing. The other source's stop
     * branch checks it before demoting the service.
     */
    private int notificationType;

    private String radioTitle, trackTitle;
    private String mediaSource, mediaAuthorTrack;
    private boolean recording;
    /**
     * Shown as the notification's time with a chronometer while recording. It is stored on every
     * recorder event, even when the recording flag does not change.
     */
    private long recordingStartupTime;

    @Inject
    public ImageProvider imageProvider;

    /**
     * Shared by both sources, so the last writer wins: either the channel logo fetched
     * asynchronously or the current track's cover.
     */
    private Bitmap coverBitmap;

    public NotificationHelper(Service service) {
        this.foregroundActive = false;
        this.notificationType = NOTIFICATION_TYPE_RADIO;

        obdarioEngine = MultiRadioApp.getInstance().getObdarioEngine();

        // Must run before syncState, because the replayed onChannelInfo calls
        // imageProvider.getImage.
        MultiRadioApp.getInstance().getComponent().inject(this);

        this.service = service;
        this.serviceClass = service.getClass();

        obdarioEngine.getTrackPlayerHandler().addTrackPlayerListener(this);
        obdarioEngine.getRadioRecorderHandler().addRadioRecorderListener(this);
        obdarioEngine.getChannelHandler().addChannelHandlerListener(this);

        // At this point the titles and cover are still null and isPlaying is false, so the first
        // foreground notification has no text and is not ongoing.
        startServiceDefault();
        syncState();
    }

    private String getMediaSource() {
        return mediaSource;
    }

    private String getMediaAuthorTrack() {
        return mediaAuthorTrack;
    }

    private boolean isRadioPlaying() {
        return radioPlaybackStatus == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY;
    }

    public String getRadioTitle() {
        return radioTitle;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Replays the engine's current state so the notification is right even if playback began
     * before this helper existed. The stream-data and playback-data checks are needed because
     * onRadioInfo and onMediaPlaybackData dereference their argument, while onChannelInfo checks
     * for null itself. For example, a playing radio runs onRadioPlaybackStatus(PLAY), which calls
     * startForeground. A media status of STOP then changes nothing, because notificationType is
     * radio.
     */
    private void syncState() {
        onRadioPlaybackStatus(obdarioEngine.getChannelHandler().getRadioPlaybackStatus());

        RadioStreamData currentStreamData = obdarioEngine.getChannelHandler().getCurrentStreamData();
        if (currentStreamData != null) {
            onRadioInfo(currentStreamData, obdarioEngine.getRadioPlayerHandler().getTrackTitle());
        }

        onRecorderStatus(
                obdarioEngine.getRadioRecorderHandler().isRecording(),
                obdarioEngine.getRadioRecorderHandler().getRecordingStartupTime());

        onMediaPlaybackStatus(obdarioEngine.getTrackPlayerHandler().getMediaPlaybackStatus());

        TrackPlayerHandler.MediaPlaybackData mediaPlaybackData = obdarioEngine.getTrackPlayerHandler().getMediaPlaybackData();
        if (mediaPlaybackData != null) {
            onMediaPlaybackData(mediaPlaybackData);
        }

        onChannelInfo(obdarioEngine.getChannelHandler().getChannelInfo());
    }

    @Override
    public void onChannelInfo(ChannelHandler.ChannelInfo channelInfo) {
        // The logo loads asynchronously. When it arrives, the notification is redrawn through
        // updateRadioState with the stored radio status, which has no effect if foregroundActive
        // is false or media owns the notification and radio is not playing.
        if (channelInfo != null) {
            String logoUrl = channelInfo.channelData.logo;

            if (!TextUtils.isEmpty(logoUrl)) {
                imageProvider.getImage(logoUrl, new BitmapListener() {
                    @Override
                    public void onResponse(Bitmap bitmap, boolean isFromCache) {
                        coverBitmap = bitmap;

                        updateRadioState(radioPlaybackStatus);
                    }
                });
            }
        }
    }

    @Override
    public void onMediaPlaybackData(TrackPlayerHandler.MediaPlaybackData mediaPlaybackData) {
        MediaData currentMedia = mediaPlaybackData.currentMedia;

        // A null current media leaves the previous author, source and cover in place.
        if (currentMedia != null) {
            mediaAuthorTrack = currentMedia.getAuthorTrackString();
            mediaSource = mediaPlaybackData.currentMedia.source;

            if (currentMedia.hasCover) {
                coverBitmap = BaseViewHelper.getMediaBitmap(currentMedia);
            } else {
                // Cleared so a track without a cover does not keep showing the previous cover or
                // logo.
                coverBitmap = null;
            }

            // Uses the stored status, since this event carries only data.
            updateMediaState(mediaPlaybackStatus);
        }
    }

    @Override
    public void onMediaPositionInfo(int duration, int currentPosition) {
    }

    @Override
    public void onMediaPlaybackStatus(TrackPlayerHandler.MediaPlaybackStatus mediaPlaybackStatus) {
        this.mediaPlaybackStatus = mediaPlaybackStatus;

        updateMediaState(mediaPlaybackStatus);
    }

    @Override
    public void onMediaError(Exception error) {
    }

    @Override
    public void onRadioInfo(RadioStreamData radioStreamData, String trackTitle) {
        this.trackTitle = trackTitle;
        // radioStreamData must be non-null; the track title may be any value and is shown as the
        // content text.
        this.radioTitle = radioStreamData.radioTitle;

        updateRadioState(radioPlaybackStatus);
    }

    @Override
    public void onRadioPlaybackStatus(RadioPlayerHandler.RadioPlaybackStatus radioPlaybackStatus) {
        this.radioPlaybackStatus = radioPlaybackStatus;

        updateRadioState(radioPlaybackStatus);
    }

    @Override
    public void onRadioPlaybackData(RadioPlayerHandler.RadioPlaybackData radioPlaybackData) {
    }

    @Override
    public void onRecorderNewFileInfo(MediaData mediaData) {
    }

    @Override
    public void onRecorderStatus(boolean isRecording, long recordingStartupTime) {
        this.recordingStartupTime = recordingStartupTime;

        // The notification is rebuilt only when the recording flag flips, and it is posted with
        // notify, so foreground state is unchanged. Starting a recording passes isPlaying true,
        // which makes the notification ongoing even when nothing plays.
        if (this.recording != isRecording) {
            this.recording = isRecording;

            if (isRecording) {
                showNotification(NOTIFICATION_ID, buildNotification(notificationType, getTrackTitle(), getRadioTitle(), true, true, recordingStartupTime, coverBitmap));
            } else {
                showNotification(NOTIFICATION_ID, buildNotification(notificationType, getTrackTitle(), getRadioTitle(), isRadioPlaying(), false, recordingStartupTime, coverBitmap));
            }
        }
    }

    @Override
    public void onRecorderError(Exception error) {
    }

    @Override
    public void onPlaybackError(Throwable throwable) {
    }

    /**
     * Unregisters from the same three handlers the constructor registered with, then removes the
     * notification and foreground state.
     */
    public void release() {
        obdarioEngine.getTrackPlayerHandler().removeTrackPlayerListener(this);
        obdarioEngine.getRadioRecorderHandler().removeRadioRecorderListener(this);
        obdarioEngine.getChannelHandler().removeChannelHandlerListener(this);

        hideNotification();
    }

    /**
     * Posts or replaces the notification under the given id without changing whether the service
     * is in the foreground.
     */
    protected void showNotification(int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Builds with isPlaying false from whatever the fields hold now.
     */
    public void startServiceDefault() {
        Notification notification = buildNotification(notificationType, getTrackTitle(), getRadioTitle(), false, recording, recordingStartupTime, coverBitmap);

        service.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Traced cases: STARTING before any PLAY does nothing, because foregroundActive is still
     * false. PLAY, or STARTING after an earlier PLAY, sets the type to radio and stays in the
     * foreground with an ongoing notification. Any other status posts a non-ongoing notification
     * and leaves the foreground, but only if radio owns the notification.
     */
    private void updateRadioState(RadioPlayerHandler.RadioPlaybackStatus radioPlaybackStatus) {
        if (radioPlaybackStatus == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            foregroundActive = true;
        }

        if (foregroundActive) {
            boolean play = radioPlaybackStatus == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY || radioPlaybackStatus == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STARTING;

            if (play) {
                notificationType = NOTIFICATION_TYPE_RADIO;
                Notification notification = buildNotification(notificationType, getTrackTitle(), getRadioTitle(), true, recording, recordingStartupTime, coverBitmap);
                service.startForeground(NOTIFICATION_ID, notification);
            } else {
                if (notificationType == NOTIFICATION_TYPE_RADIO) {
                    showNotification(NOTIFICATION_ID, buildNotification(notificationType, getTrackTitle(), getRadioTitle(), false, recording, recordingStartupTime, coverBitmap));

                    // The stopForeground flag removes the notification. Before Lollipop, the
                    // paused notification just posted is removed; from Lollipop on, it stays as a
                    // dismissable notification.
                    boolean detachNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

                    service.stopForeground(detachNotification);
                }
            }
        }
    }

    /**
     * Works like updateRadioState except that only PLAY counts as playing. The media notification
     * always passes isRecording false, so no REC label or chronometer appears.
     */
    private void updateMediaState(TrackPlayerHandler.MediaPlaybackStatus mediaPlaybackStatus) {
        if (mediaPlaybackStatus == TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            foregroundActive = true;
        }

        if (foregroundActive) {
            boolean play = mediaPlaybackStatus == TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY;

            if (play) {
                notificationType = NOTIFICATION_TYPE_MEDIA;
                Notification notification = buildNotification(notificationType, getMediaAuthorTrack(), getMediaSource(), true, false, recordingStartupTime, coverBitmap);
                service.startForeground(NOTIFICATION_ID, notification);
            } else {
                if (notificationType == NOTIFICATION_TYPE_MEDIA) {
                    showNotification(NOTIFICATION_ID, buildNotification(notificationType, getMediaAuthorTrack(), getMediaSource(), false, false, recordingStartupTime, coverBitmap));

                    boolean detachNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

                    service.stopForeground(detachNotification);
                }
            }
        }
    }

    /**
     * Returns a new bitmap the size of the cover, or null for a missing or recycled input. It
     * fills white, then the theme's cover-background drawable drawn unscaled at the top-left if
     * the attribute resolves to a drawable, otherwise the theme colour, and finally the cover on
     * top.
     */
    private Bitmap buildCoverArt(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int drawableId = UIUtils.getThemeDrawableRes(service, R.style.AppTheme,
                R.attr.track_list_cover_background);
        int color = Color.WHITE;
        Bitmap bitmapBg = null;

        if (drawableId != 0) {
            bitmapBg = BitmapFactory.decodeResource(service.getResources(),
                    drawableId);
        } else {
            color = UIUtils.getThemeColor(service, R.style.AppTheme,
                    R.attr.track_list_cover_background);
        }

        Bitmap.Config bitmapConfig = bitmap.getConfig();

        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmapConfig);

        Canvas canvasResult = new Canvas(bitmapResult);

        // background
        canvasResult.drawColor(Color.WHITE);

        if (bitmapBg != null) {
            canvasResult.drawBitmap(bitmapBg, 0, 0, null);
        }

        // The colour is still white when a drawable was found or when the theme colour is white,
        // and then this second fill is skipped.
        if (color != Color.WHITE) {
            canvasResult.drawColor(color);
        }

        // bitmap
        canvasResult.drawBitmap(bitmap, 0, 0, null);

        return bitmapResult;
    }

    /**
     * The channel id is the package name, the same id the builder uses in buildNotification.
     * Creating a channel whose id already exists does not reset the user's settings, so calling
     * this on every build is allowed.
     */
    private void createChannel(NotificationManager notificationManager) {
        CharSequence name = "Radio";
        String description = "Notifications for talking";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(service.getPackageName(), name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(false);
        // No sound, vibration or lights, so frequent status updates stay silent.
        mChannel.setSound(null, null);
        mChannel.enableVibration(false);

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Called on every state change. The content intent opens MainActivity with an expand_screen
     * extra chosen by type, and a parent back stack is added. Each control is a service
     * PendingIntent with its own request code, and FLAG_CANCEL_CURRENT replaces any earlier one so
     * it carries the current intent.
     */
    private Notification buildNotification(int notificationType, String mediaTitle, String mediaSubtitle, boolean isPlaying, boolean isRecording, long recordingStartupTime, Bitmap bitmap) {
        Log.e("createNotification", mediaTitle + " " + mediaSubtitle + " " + isPlaying + " " + recordingStartupTime);

        bitmap = buildCoverArt(bitmap);
        String title = service.getString(R.string.app_name);
        Intent notificationIntent = new Intent(service, MainActivity.class);

        if (notificationType == NOTIFICATION_TYPE_MEDIA) {
            notificationIntent.putExtra("expand_screen", "track_list");
        }

        if (notificationType == NOTIFICATION_TYPE_RADIO) {
            notificationIntent.putExtra("expand_screen", "radio");
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(service, serviceClass);
        playIntent.setAction(".navigation.ACTION_PLAY");
        playIntent.setPackage(service.getPackageName());
        PendingIntent playPendingIntent = PendingIntent.getService(service, 2, playIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(service, serviceClass);
        stopIntent.setAction("navigation.ACTION_STOP");
        stopIntent.setPackage(service.getPackageName());
        PendingIntent stopPendingIntent = PendingIntent.getService(service, 3, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(service, serviceClass);
        nextIntent.setAction(".navigation.ACTION_PLAY_NEXT");
        nextIntent.setPackage(service.getPackageName());
        PendingIntent nextPendingIntent = PendingIntent.getService(service, 4, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent prevIntent = new Intent(service, serviceClass);
        prevIntent.setAction("navigation.ACTION_PLAY_PREV");
        prevIntent.setPackage(service.getPackageName());
        PendingIntent prevPendingIntent = PendingIntent.getService(service, 5, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O, where notifications need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, service.getPackageName());

        // The time is hidden by setWhen(0) and the notification is ongoing only while playing. The
        // recording block below overrides the time with the recording start.
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(mediaTitle)
                .setContentInfo(isRecording ? "REC" : "")
                .setTicker(mediaTitle)
                .setWhen(0)
                .setSound(null)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying);

        // Media gets previous, play or pause, and next, and all three stay visible in the compact
        // view through indexes 0, 1 and 2.
        if (notificationType == NOTIFICATION_TYPE_MEDIA) {
            if (isPlaying) {
                notificationBuilder.addAction(R.drawable.ic_stat_prev, "", prevPendingIntent)
                        .addAction(R.drawable.ic_stat_pause, "", stopPendingIntent)
                        .addAction(R.drawable.ic_stat_next, "", nextPendingIntent);
            } else {
                notificationBuilder.addAction(R.drawable.ic_stat_prev, "", prevPendingIntent)
                        .addAction(R.drawable.ic_stat_play, "", playPendingIntent)
                        .addAction(R.drawable.ic_stat_next, "", nextPendingIntent);
            }

            notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2));
        }

        // Radio gets a single stop or play button, shown at compact index 0.
        if(notificationType == NOTIFICATION_TYPE_RADIO) {
            if (isPlaying) {
                notificationBuilder.addAction(R.drawable.ic_stat_pause, "", stopPendingIntent);
                notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0));
            } else {
                notificationBuilder.addAction(R.drawable.ic_stat_play, "", playPendingIntent);
            }
            notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0));
        }

        // The chronometer counts up from recordingStartupTime, which setWhen reads as a wall-clock
        // time in milliseconds.
        if (isRecording) {
            notificationBuilder
                    .setUsesChronometer(true)
                    .setWhen(recordingStartupTime);
        }

        // Null when there was no cover or it had been recycled, and then no large icon is set.
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        notificationBuilder.setContentIntent(contentIntent);

        return notificationBuilder.build();
    }

    /**
     * Clearing foregroundActive makes status updates ignore the notification until the next PLAY;
     * stopForeground(true) also removes it.
     */
    private void hideNotification() {
        foregroundActive = false;

        service.stopForeground(true);
    }
}
