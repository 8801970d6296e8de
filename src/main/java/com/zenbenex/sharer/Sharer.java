/*
 * Builds a plain-text ACTION_SEND intent from ShareData and always shows it through the system
 * chooser with the given title.
 */
package com.zenbenex.sharer;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a text through the apps that take ACTION_SEND.
 */
public class Sharer {

    public static class ShareData {
        public final String appName;
        public final String title;
        public final String text;

        public ShareData(String appName, String title, String text) {
            this.appName = appName;
            this.title = title;
            this.text = text;
        }
    }

    public static void shareBroadcast(Activity activity, ShareData data, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is the app name alone when title is null, else both joined; e.g. appName
        // "Radio" and title "Song" give "Radio: Song".
        intent.putExtra(Intent.EXTRA_SUBJECT, data.title != null ? data.appName + ": " + data.title : data.appName);
        intent.putExtra(Intent.EXTRA_TEXT, data.text);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
