/*
 * A static hand-off of the current ad and its event listener; each value stays until it is
 * overwritten, so only one ad is held at a time.
 */
package ads.sdk.core.data.load.result;

import ads.sdk.core.ad.wrapper.AdWrapper;
import ads.sdk.core.data.model.bean.AdModel.AdBean;

public class AdLoadResult {
    public static AdBean bean;
    public static AdWrapper listener;
}
