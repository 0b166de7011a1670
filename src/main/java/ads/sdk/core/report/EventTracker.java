/*
 * Sends a track report that takes its ad fields from the static AdTrackParams instead of from
 * arguments, adds the adType and event numbers, and shares the reporter's ordered queue.
 */
package ads.sdk.core.report;

import ads.sdk.core.data.AdTrackParams;

public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(int adType, int event) {
        AdStatsReporter.getInstance().send("track", AdTrackParams.posId, AdTrackParams.appId, AdTrackParams.adId,
                AdTrackParams.creativeId, AdTrackParams.volume, "adType", adType, "event", event);
    }
}
