/*
 * Re-exports the app's generated view ids as constants, so SDK packages can find views by these
 * names without importing the app's R class.
 */
package ads.sdk.core;

import com.talrirex.feiniao.R;

public class ViewIds {
    /**
     * Each constant equals its R.id value, so lookups match the ids declared in the app's
     * resources.
     */
    public static final int videoView = R.id.videoView;
    public static final int coverImage = R.id.coverImage;
    public static final int countdownText = R.id.countdownText;
    public static final int endCardImage = R.id.endCardImage;
    public static final int closeButton = R.id.closeButton;
    public static final int bottomLayout = R.id.bottomLayout;
    public static final int appIcon = R.id.appIcon;
    public static final int appNameText = R.id.appNameText;
    public static final int appDescText = R.id.appDescText;
    public static final int downloadButton = R.id.downloadButton;
}
