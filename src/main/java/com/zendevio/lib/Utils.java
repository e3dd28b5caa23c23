/*
 * Downloads the image at a URL and decodes it to a Bitmap on the calling thread. It returns null
 * if the URL is malformed, the connection or read fails, or the stream cannot be decoded; only IO
 * failures are logged.
 */
package com.zendevio.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static Bitmap downloadImage(String imageUrl) {
        ZenitLog.out(TAG, "downloading image");
        Bitmap bitmap = null;

        try {
            URL url = new URL(imageUrl);
            if (url != null) {
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream in = url.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (MalformedURLException ex) {
        } catch (IOException ex) {
            ZenitLog.out(TAG, ex.getMessage());
        }
        return bitmap;
    }
}
