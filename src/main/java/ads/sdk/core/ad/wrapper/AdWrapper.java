/*
 * A callback interface through which an ad's host hears about show, click, close and error events,
 * plus timer ticks with the seconds left.
 */
package ads.sdk.core.ad.wrapper;

import ads.sdk.core.ad.AdError;

public interface AdWrapper {
    void onShow();

    void onClick();

    void onClose();

    void onError(AdError error);

    void onTimer(long second);
}
