package com.obdario.radioengine.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A started service that hands every intent it gets to handleMessage, which passes it on to each
 * handler added with addServiceHandler.
 */
public abstract class MultiService extends Service {

    public interface ServiceHandler {
        void handleMessage(Intent intent);
    }

    private final List<ServiceHandler> serviceHandlers = new ArrayList<>();

    /**
     * Strips the package-name prefix, so "com.obdario.START_SERVICE" becomes ".START_SERVICE".
     * Other actions come back as they are.
     */
    public static String filterActionByPackage(String action, Context context) {
        String packageName = context.getPackageName();
        if (action != null && action.startsWith(packageName)) {
            return action.substring(packageName.length());
        }
        return action;
    }

    public void addServiceHandler(ServiceHandler serviceHandler) {
        serviceHandlers.add(serviceHandler);
    }

    protected void handleMessage(Intent intent) {
        for (ServiceHandler serviceHandler : serviceHandlers) {
            serviceHandler.handleMessage(intent);
        }
    }

    /**
     * A restart after the process was killed brings no intent, and is not asked for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleMessage(intent);
        }
        return START_NOT_STICKY;
    }
}
