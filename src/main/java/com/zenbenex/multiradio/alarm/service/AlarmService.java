/*
 * Foreground service that carries the alarm schedule notification, handles an alarm when it fires,
 * and can ring the default alarm sound. Every start command goes through onStartCommand to
 * handleAction, which picks a handler from the action after filterActionByPackage. Set and cancel
 * start and end the schedule notification. Activate takes a fired alarm: it wakes the device,
 * broadcasts the event, queues the alarm's work for AlarmJobIntentService and has AlarmHandler
 * store and reschedule the alarm. Start and stop run the ringing. The flags foreground and playing
 * together decide when the notification may be removed.
 */
package com.zenbenex.multiradio.alarm.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.alarm.AlarmModel;
import com.google.gson.Gson;
import com.ice.restring.Restring;
import com.obdario.R;
import com.obdario.radioengine.service.MultiService;

public class AlarmService extends Service {
    public static String TAG = AlarmService.class.getSimpleName();
    /**
     * Shared by the schedule and ringing notifications, so each startForeground with it replaces
     * the other.
     */
    public static final int NOTIFICATION_ID = 3;
    public static final String ACTION_SET_ALARM = ".ACTION_SET_ALARM";
    public static final String ACTION_CANCEL_ALARM = ".ACTION_CANCEL_ALARM";
    public static final String ACTION_ALARM_START = ".ACTION_ALARM_START";
    public static final String ACTION_ALARM_STOP = ".ACTION_ALARM_STOP";
    public static final String ACTION_ACTIVATE = ".ACTION_ACTIVATE";
    public static final String EVENT_ALARM_ACTIVATED = ".EVENT_ALARM_ACTIVATED";
    public static final String FIELD_ALARM_TITLE = "AlarmService.FIELD_ALARM_TITLE";
    public static final String FIELD_ALARM_DATA = "AlarmService.FIELD_ALARM_DATA";
    public static final String FIELD_ALARM_ID = "AlarmService.FIELD_ALARM_ID";
    public static final String ALARM_BUNDLE = "alarm_bundle";

    private static Gson gson = new Gson();

    /**
     * Both locks are created in onCreate. The activation lock is a full lock that also turns the
     * screen on; the ring lock is partial and held only below Android M while alarms are
     * scheduled.
     */
    private PowerManager.WakeLock activationWakeLock, ringWakeLock;
    /**
     * Holds only the ringing auto-stop, so removeCallbacksAndMessages(null) cancels exactly that.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set between a set and a cancel command. playing is set between ring start and stop, and
     * stopForegroundIfIdle removes the notification only when both are false.
     */
    private boolean foreground;
    private MediaPlayer mediaPlayer;
    private boolean playing;
    /**
     * The last schedule description, reused by stopRinging to bring the schedule notification
     * back.
     */
    private String title;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by Restring, and getResources below returns the base
        // context's resources, so strings resolve through that wrapper.
        base = Restring.wrapContext(base);
        super.attachBaseContext(base);
    }

    /**
     * Uses startForegroundService, so the service must call startForeground soon after;
     * beginForeground does that for this action.
     */
    public static void activateAlarm(Context context, String description) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_SET_ALARM);
        intent.putExtra(AlarmService.FIELD_ALARM_TITLE, description);
        ContextCompat.startForegroundService(context, intent);
    }

    private void stopForegroundIfIdle() {
        if(!foreground && !playing) {
            stopForeground(true);
        }
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_CANCEL_ALARM);
        ContextCompat.startForegroundService(context, intent);
    }

	/**
	 * If the app is already exempt, opens the battery optimization settings list; if not, asks the
	 * user to exempt this package. Any RuntimeException, such as having no activity to handle the
	 * intent, is swallowed and nothing opens.
	 */
	public static void checkBatteryOptimization(Context context) {
	try {
			Intent intent = new Intent();
			String packageName = context.getPackageName();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(packageName)) {
				Log.e("checkBattery", "true");
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			} else {
				Log.e("checkBattery", "false");
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
			}
			context.startActivity(intent);
		} catch (RuntimeException e) {

		}
	}

 	/**
 	 * Called from onStartCommand, so every command runs on the main thread.
 	 */
 	protected void onHandleIntent(Intent intent) {
		handleAction(intent);
	}

	/**
	 * A null intent or action does nothing; unknown actions fall through the switch.
	 */
	private void handleAction(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				switch(MultiService.filterActionByPackage(action, this)) {
					case ACTION_SET_ALARM:
						beginForeground(intent);
						break;
					case ACTION_CANCEL_ALARM:
						handleAlarmCancel(intent);
						break;
					case ACTION_ALARM_START:
						startRinging();
						break;
					case ACTION_ALARM_STOP:
						stopRinging();
						break;
					case ACTION_ACTIVATE:
						handleAlarmActivated(intent);
						break;
				}
			}
		}
	}

	private void stopRinging() {
		playing = false;
		// Drops the pending one-minute auto-stop so it cannot fire after a manual stop.
		handler.removeCallbacksAndMessages(null);
		releaseMediaPlayer();
		// The ringing notification replaced the schedule one, which comes back if still wanted.
		if(foreground) {
			startForeground(NOTIFICATION_ID, buildNotification(title));
		}
		stopForegroundIfIdle();
	}

	private void releaseMediaPlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onHandleIntent(intent);
		// The system does not recreate the service after killing it unless commands are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * Stores the title for later use by stopRinging, then shows the schedule notification. Below
	 * Android M the partial ring lock stays held until handleAlarmCancel.
	 */
	private void beginForeground(Intent intent) {
		title = intent.getStringExtra(FIELD_ALARM_TITLE);
		foreground = true;
		startForeground(NOTIFICATION_ID, buildNotification(title));
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			acquireRingWakeLock();
		}
	}

	/**
	 * The isHeld check keeps the reference-counted lock at a count of one, so the single delayed
	 * release in handleAlarmActivated frees it.
	 */
	private void acquireWakeLock() {
		if(activationWakeLock != null) {
			if (!activationWakeLock.isHeld()) {
				activationWakeLock.acquire();
				Log.e("wakeLockAcquire", "wakeLockAcquire");
			}
		}
	}

    private void acquireRingWakeLock() {
        // Has no null check; onCreate always runs before any start command, so the lock exists by
        // then.
        if (!ringWakeLock.isHeld()) {
            ringWakeLock.acquire();
            Log.e("wakeLockAcquire", "wakeLockAcquire");
        }
    }

	private void releaseWakeLock() {
		if(activationWakeLock != null) {
			if (activationWakeLock.isHeld()) {
				activationWakeLock.release();
				Log.e("wakeLockRelease", "wakeLockRelease");
			}
		}
	}

	private void releaseRingWakeLock() {
		if (ringWakeLock.isHeld()) {
			ringWakeLock.release();
			Log.e("wakeLockRelease", "wakeLockRelease");
		}
	}

    private void handleAlarmCancel(Intent intent) {
        // Started with startForegroundService, so a service that is not in the foreground yet
        // enters it before it leaves it again.
        if(!foreground && !playing) {
            startForeground(NOTIFICATION_ID, buildNotification(null));
        }
        foreground = false;
        // Releases the ring lock that beginForeground took on the same Android versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            releaseRingWakeLock();
        }
        stopForegroundIfIdle();
    }

    /**
     * The wake lock is taken first and kept for 5000 ms, so the screen and CPU stay on while the
     * work is queued. checkActivity runs before the alarm is broadcast, queued and passed to
     * setupAlarm, so all three see its result. setupAlarm also stores the alarm and reschedules
     * every alarm. new Handler() binds to the current thread's looper, which is the main looper
     * here because commands run from onStartCommand.
     */
    private void handleAlarmActivated(Intent intent) {
        Log.e(AlarmService.class.getName(), "alarm activated " + intent);
        Bundle bundle = intent.getBundleExtra(ALARM_BUNDLE);
        if(bundle != null) {
            AlarmModel alarm = (AlarmModel) bundle.getSerializable(FIELD_ALARM_DATA);
            if (alarm != null) {
                acquireWakeLock();
                alarm.checkActivity();
                broadcastActivation(alarm.getId(), alarm);
                Intent i = alarm.getIntent(this);
                if(i != null) {
                    AlarmJobIntentService.enqueue(this, i);
                }
                MultiRadioApp.getInstance().getAlarmHandler().setupAlarm(alarm);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                    }
                }, 5000);
            }
        }
    }

	private void startRinging() {
		playing = true;
		// Ringing stops by itself after 60000 ms, which is one minute, unless stopRinging runs
		// first. A repeated start drops the earlier start's auto-stop.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopRinging();
			}
		}, 60000);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		releaseMediaPlayer();
		// TYPE_ALARM gives the default alarm sound's URI; the previous player is released first so
		// two players never loop at once.
		mediaPlayer = MediaPlayer.create(this, alarmSound);
		// create returns null when the alarm sound is unset or cannot be loaded.
		if(mediaPlayer != null) {
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
		// Uses the schedule notification's id, so the ringing notification replaces the schedule one.
		startForeground(NOTIFICATION_ID, buildAlarmNotification(getString(R.string.section_alarm_clock)));
	}

    /**
     * The package-prefixed action matches the filter that AlarmHelper registers; the alarm goes in
     * as a Serializable extra.
     */
    private void broadcastActivation(int id, AlarmModel alarmModel) {
        Intent intent = new Intent();
        intent.setAction(getPackageName() + EVENT_ALARM_ACTIVATED);
        intent.putExtra(FIELD_ALARM_ID, id);
        intent.putExtra(FIELD_ALARM_DATA, alarmModel);
        sendBroadcast(intent);
    }

    /**
     * Same silent channel and tap target as buildNotification, plus one action that sends this
     * package's ACTION_ALARM_STOP to the service. MediaStyle shows that action, at index 0, in the
     * compact view. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0.
     */
    public Notification buildAlarmNotification(String name) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager, "Radio Alarm");
        }
        androidx.core.app.NotificationCompat.Builder builder;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("expand_screen", "alarm");

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        taskStackBuilder.addNextIntent(notificationIntent);
        PendingIntent contentIntent =
                taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        String intentActionStop = getPackageName()+ ACTION_ALARM_STOP;
        Intent stopIntent = new Intent(this, AlarmService.class);
        stopIntent.setAction(intentActionStop);
        stopIntent.setPackage(getPackageName());
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,  stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder = new androidx.core.app.NotificationCompat.Builder(this, "Radio Alarm")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(name)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(null)
                .setWhen(0)
                .setContentInfo("")
                .setTicker(name)
                .addAction(R.drawable.ic_stat_pause, "", stopPendingIntent)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(new int[] {0}))
                .setOngoing(true);


        return builder.build();
    }

    /**
     * Schedule notification with no action; a null name, as sent by handleAlarmCancel, leaves the
     * content text empty.
     */
    public Notification buildNotification(String name) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager, "Radio Alarm");
        }
        androidx.core.app.NotificationCompat.Builder builder;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("expand_screen", "alarm");

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        taskStackBuilder.addNextIntent(notificationIntent);
        PendingIntent contentIntent =
                taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        builder = new androidx.core.app.NotificationCompat.Builder(this, "Radio Alarm")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(name)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(null)
                .setWhen(0)
                .setContentInfo("")
                .setTicker(name);

        return builder.build();
    }

    @Override
    public Resources getResources() {
        return getBaseContext().getResources();
    }

    /**
     * Called on every build. Creating a channel again with the same id does not reset its
     * importance. The channel has no sound, lights or vibration, so the only ringing comes from
     * the MediaPlayer.
     */
    private void createNotificationChannel(NotificationManager notificationManager, String channelId) {
        String channelName = "Radio Alarm";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        notificationChannel.setDescription("Notifications for talking");
        notificationChannel.enableLights(false);
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Matches by class name. On Android O and later, getRunningServices lists only the caller's
     * own services, which still includes this one.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AlarmService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the full lock is acquired.
        activationWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "obdario:alarm_wake_lock");
        ringWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdario:alarm_wake_lock1");
    }
}
