/*
 * Global mutable ad identifiers that EventTracker reads when it sends a track report, so they must
 * be set before tracking.
 */
package ads.sdk.core.data;

public class AdTrackParams {
    public static String posId;
    public static String appId;
    public static String adId;
    public static String creativeId;
    public static int volume;
}
