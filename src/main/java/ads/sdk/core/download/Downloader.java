package ads.sdk.core.download;

public class Downloader {
    /**
     * DownloadManager calls both methods on the main thread.
     */
    public interface DownloadCallback {
        void onFailure(String error);

        void onSuccess(String path);
    }
}
