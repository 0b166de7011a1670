/*
 * Plain data beans that describe one ad: the advertised app's details, plus the ad's media URLs,
 * identifiers and integer behavior flags.
 */
package ads.sdk.core.data.model.bean;

public class AdModel {
    public static class AppInfo {
        public String appName;
        public String appDesc;
        public String iconUrl;
        public String packageName;
    }

    public static class AdBean {
        /**
         * Created eagerly, so appInfo fields can be written without first checking for null.
         */
        public AppInfo appInfo = new AppInfo();
        public String coverUrl;
        public String endCardUrl;
        public String videoUrl;
        public String deepLinkUrl;
        public String landingUrl;
        public long videoDuration;
        public String adId;
        public String creativeId;
        public int volume;
        public int actionType;
        public int clickable;
        public int openAfterDelay;
        public int openOnComplete;
    }
}
