/*
 * Downloads a URL to a named file in the temporary folder, using a new thread for each call. The
 * result goes through Downloader.DownloadCallback and is posted to the main thread via AppHandler.
 * One shared instance is used.
 */
package ads.sdk.core.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import ads.sdk.core.ad.AppHandler;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /** Saves url as fileName in the temporary folder (on a device, the cache folder); calls back on the main thread. */
    public void download(String url, String fileName, Downloader.DownloadCallback callback) {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        new Thread(() -> {
            // Both streams are closed by try-with-resources before either callback is posted.
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // With a non-empty buffer, read blocks until at least one byte arrives or returns
                // -1 at end of stream, so the loop stops only at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                // The partial file is deleted so that callers don't find a truncated download.
                file.delete();
                AppHandler.handler.post(() -> callback.onFailure(e.toString()));
                return;
            }
            // This line is reached only after a complete copy, and it reports the file path as it
            // was built from the temporary folder and fileName.
            AppHandler.handler.post(() -> callback.onSuccess(file.getPath()));
        }).start();
    }
}
