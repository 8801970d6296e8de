/*
 * Runs the radio playback service and offers static helpers that start or stop it through a
 * bind-then-start handshake. startService and stopService build an intent whose action is the
 * package name plus a suffix, then bind so the service gets created. Once connected, the helper
 * sends that intent as a foreground start and unbinds. handleMessage maps the action back to
 * starting playback or stopping the service. On creation the service builds a NotificationHelper,
 * which puts it in the foreground, and it releases that helper when it is destroyed or its task is
 * removed.
 */
package com.zenbenex.multiradio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenbenex.multiradio.MultiRadioApp;
import com.ice.restring.Restring;
import com.obdario.radioengine.service.MultiService;

import java.lang.ref.WeakReference;

public class MultiRadioService extends MultiService {
    public static final String START_SERVICE = ".START_SERVICE";
    public static final String STOP_SERVICE = ".STOP_SERVICE";

    private final ServiceBinder binder = new ServiceBinder();
    public NotificationHelper notificationHelper;

    /**
     * BIND_AUTO_CREATE makes the system create the service, so onCreate has already called
     * startForeground through NotificationHelper before startForegroundService is sent. The
     * connection unbinds itself right away, whether or not the binder was usable.
     */
    public static void bindService(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();

        appContext.bindService(intent, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // Only a ServiceBinder whose weak reference still holds the service counts; any
                // other binder means the intent is never sent.
                if (service instanceof ServiceBinder && ((ServiceBinder) service).getService() != null) {
                    ContextCompat.startForegroundService(appContext, intent);
                }

                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, MultiRadioService.class);
        intent.setAction(context.getPackageName() + START_SERVICE);

        bindService(context, intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, MultiRadioService.class);
        intent.setAction(context.getPackageName() + STOP_SERVICE);

        bindService(context, intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with Restring, and getResources below reads from that wrapped
        // base context.
        super.attachBaseContext(Restring.wrapContext(base));
    }

    @Override
    public Resources getResources() {
        return getBaseContext().getResources();
    }

    @Override
    protected void handleMessage(Intent intent) {
        super.handleMessage(intent);

        Log.e("handleMessage", "" + intent);

        // The switch matches the bare suffixes, while startService and stopService send the
        // package-prefixed form, so the action goes through filterActionByPackage first.
        final String action = filterActionByPackage(intent.getAction(), this);

        switch (action) {
            case START_SERVICE:
                startPlayback();
                break;

            case STOP_SERVICE:
                stopSelf();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps only a weak reference, so bindService's connection can check the service is alive
        // without the binder holding it in memory.
        binder.onBind(this);
        return binder;
    }

    private void startPlayback() {
        MultiRadioApp.getInstance().getObdarioEngine().getChannelHandler().playChannel();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because its constructor calls startForeground, which a service started with
        // startForegroundService must do soon after it starts.
        notificationHelper = new NotificationHelper(this);

        addServiceHandler(MultiRadioApp.getInstance().getObdarioEngine().getNavigationHandler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notificationHelper.release();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        notificationHelper.release();
    }

    public static class ServiceBinder extends Binder {
        private WeakReference<MultiRadioService> service;

        public MultiRadioService getService() {
            return service == null ? null : service.get();
        }

        public void onBind(MultiRadioService service) {
            this.service = new WeakReference<>(service);
        }
    }
}
