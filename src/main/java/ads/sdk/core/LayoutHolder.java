/*
 * Names the reward video activity layout resource as a constant for SDK code.
 */
package ads.sdk.core;

import com.talrirex.feiniao.R;

public class LayoutHolder {
    public static final int LAYOUT_FULL_SCREEN_VIDEO = R.layout.activity_reward_video;
}
