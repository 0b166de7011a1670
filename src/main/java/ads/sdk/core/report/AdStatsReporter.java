/*
 * Builds report URLs from ReportContext.reportUrl, the ad identifiers and any extra key-value
 * pairs, then sends them from one background thread, so callers never block. Each public report
 * method fixes the path name and its extra pairs, then delegates to send. Failures and HTTP error
 * codes are only logged, never retried.
 */
package ads.sdk.core.report;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.sdk.core.util.Logger;

/** Sends each report as a GET to reportUrl/name?key=value&..., in order, off the main thread. */
public class AdStatsReporter {
    private static final AdStatsReporter INSTANCE = new AdStatsReporter();

    /**
     * A single worker thread keeps the order of delivery, so a slow or unreachable server holds up
     * every later report by up to the connect and read timeouts combined (20 seconds).
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static AdStatsReporter getInstance() {
        return INSTANCE;
    }

    /** more: key, value, key, value... */
    void send(String name, String posId, String appId, String adId, String creativeId, int volume, Object... more) {
        // reportUrl is read on the calling thread, so a report goes to the URL that was set when
        // it was queued, even if that URL changes before it is sent.
        String reportUrl = ReportContext.getContext().reportUrl;
        executor.execute(() -> {
            try {
                // appendPath adds name as one encoded path segment; for example, a base of
                // .../report with name show gives .../report/show.
                Uri.Builder builder = Uri.parse(reportUrl).buildUpon().appendPath(name);
                // The five ad fields come first in every query. A null value is sent as the text
                // null, because String.valueOf is used.
                Object[] ad = {"posId", posId, "appId", appId, "adId", adId, "creativeId", creativeId, "volume", volume};
                // more must hold an even number of items. With an odd count, pairs[i + 1] throws
                // out of bounds, the catch below logs it, and the report is not sent.
                for (Object[] pairs : new Object[][]{ad, more}) {
                    for (int i = 0; i < pairs.length; i += 2) {
                        // The builder query-encodes keys and values; for example, volume 7 becomes
                        // volume=7.
                        builder.appendQueryParameter((String) pairs[i], String.valueOf(pairs[i + 1]));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(builder.toString()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // getResponseCode performs the request; the response body is never read.
                int code = connection.getResponseCode();
                connection.disconnect();
                // A status of 400 or more is only logged.
                if (code >= 400) {
                    Logger.info("report " + name + ": HTTP " + code);
                }
            } catch (Exception e) {
                // Every exception, including a refused connection, is caught here, so the executor
                // thread survives and later reports still go out.
                Logger.info("report " + name + " failed: " + e);
            }
        });
    }

    public void reportShow(String posId, String appId, int type, String adId, String creativeId, int volume) {
        // Adds type after the five ad fields.
        send("show", posId, appId, adId, creativeId, volume, "type", type);
    }

    public void reportTouch(int kind, String posId, String appId, int type, float p1, float p2, float p3, float p4,
                            float p5, float p6, float p7, float p8, float p9, float p10, float p11, float p12,
                            float p13, float p14, float p15, float p16, String adId, String creativeId, int volume) {
        // The sixteen floats are sent, in parameter order, as a single coords value in
        // Arrays.toString form, such as [5.0, 6.0, ...].
        float[] coords = {p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16};
        send("touch", posId, appId, adId, creativeId, volume, "kind", kind, "type", type, "coords", Arrays.toString(coords));
    }

    public void reportVideoComplete(int playVolume, String posId, String appId, String adId, String creativeId, int volume) {
        // playVolume is sent alongside the ad's own volume field.
        send("videoComplete", posId, appId, adId, creativeId, volume, "playVolume", playVolume);
    }

    /**
     * These one-line methods send only the ad fields and differ only in path name.
     */
    public void reportLoaded(String posId, String appId, String adId, String creativeId, int volume) { send("loaded", posId, appId, adId, creativeId, volume); }
    public void reportOpenApp(String posId, String appId, String adId, String creativeId, int volume) { send("openApp", posId, appId, adId, creativeId, volume); }
    public void reportDownloadStart(String posId, String appId, String adId, String creativeId, int volume) { send("downloadStart", posId, appId, adId, creativeId, volume); }
    public void reportDownloadFail(String posId, String appId, String adId, String creativeId, int volume) { send("downloadFail", posId, appId, adId, creativeId, volume); }
    public void reportDownloadSuccess(String posId, String appId, String adId, String creativeId, int volume) { send("downloadSuccess", posId, appId, adId, creativeId, volume); }
    public void reportInstallStart(String posId, String appId, String adId, String creativeId, int volume) { send("installStart", posId, appId, adId, creativeId, volume); }
    public void reportDeepLink(String posId, String appId, String adId, String creativeId, int volume) { send("deepLink", posId, appId, adId, creativeId, volume); }
    public void reportDeepLinkFail(String posId, String appId, String adId, String creativeId, int volume) { send("deepLinkFail", posId, appId, adId, creativeId, volume); }
    public void reportClose(String posId, String appId, String adId, String creativeId, int volume) { send("close", posId, appId, adId, creativeId, volume); }
    public void reportVideoStart(String posId, String appId, String adId, String creativeId, int volume) { send("videoStart", posId, appId, adId, creativeId, volume); }
    public void reportVideoError(String posId, String appId, String adId, String creativeId, int volume) { send("videoError", posId, appId, adId, creativeId, volume); }
    public void reportErrorFinish(String posId, String appId, String adId, String creativeId, int volume) { send("errorFinish", posId, appId, adId, creativeId, volume); }
    public void reportVideoCompleteEnd(String posId, String appId, String adId, String creativeId, int volume) { send("videoCompleteEnd", posId, appId, adId, creativeId, volume); }
    public void reportProgress25(String posId, String appId, String adId, String creativeId, int volume) { send("progress25", posId, appId, adId, creativeId, volume); }
    public void reportProgress50(String posId, String appId, String adId, String creativeId, int volume) { send("progress50", posId, appId, adId, creativeId, volume); }
    public void reportProgress75(String posId, String appId, String adId, String creativeId, int volume) { send("progress75", posId, appId, adId, creativeId, volume); }
}
