/*
 * Static helper that fetches a Facebook user's large profile picture over HTTP and decodes it into
 * a Bitmap. The call blocks on the network, and any failure is logged and returned as null.
 */
package com.valbetec.saywhat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public final class FacebookUtils {

    /**
     * The user id fills the %s.
     */
    private static final String PICTURE_URL = "http://graph.facebook.com/%s/picture?type=large";

    private FacebookUtils() {
    }

    /**
     * Loads the Facebook user's picture; null when it cannot be loaded.
     */
    public static Bitmap getUserPic(String userId) {
        try {
            InputStream in = new URL(String.format(PICTURE_URL, userId)).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed even when decoding throws. decodeStream returns null for
                // data it cannot decode, which also gives a null result.
                in.close();
            }
        } catch (Exception e) {
            Log.w("FacebookUtils", "Cannot load the picture: " + e);
            return null;
        }
    }
}
