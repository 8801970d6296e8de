/*
 * Saves a bitmap to a file path as JPEG or PNG at quality 90, a value PNG ignores since it is
 * lossless.
 */
package com.zenbenex.multiradio.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapHelper {

    public static boolean writeBitmapJPG(Bitmap bitmap, String path) {
        return writeBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
    }

    public static boolean writeBitmapPNG(Bitmap bitmap, String path) {
        return writeBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
    }

    private static boolean writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        // FileOutputStream creates or overwrites the file, and try-with-resources closes it; false
        // comes either from compress or from an IOException, which is logged.
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e(BitmapHelper.class.getName(), "can't write " + path + ": " + e);
            return false;
        }
    }
}
