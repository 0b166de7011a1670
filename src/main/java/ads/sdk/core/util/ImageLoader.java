/*
 * Downloads an image on a new thread, decodes it with BitmapFactory, and sets it on the view
 * through the main-thread handler. Any failure, including a body that is not an image, is only
 * logged and leaves the view unchanged.
 */
package ads.sdk.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ads.sdk.core.ad.AppHandler;

public class ImageLoader {
    public static void load(Context context, String url, ImageView view) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode, and throwing here sends
                // that case to the same log line as network errors.
                if (bitmap == null) {
                    throw new IOException("not an image");
                }
                AppHandler.handler.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                Logger.info("image " + url + " failed: " + e);
            }
        }).start();
    }
}
