/*
 * A single shared mutable holder for the position id, the app id and the base URL that
 * AdStatsReporter sends reports to.
 */
package ads.sdk.core.report;

public class ReportContext {
    private static final ReportContext CONTEXT = new ReportContext();

    public String posId;
    public String appId;
    public String reportUrl;

    public static ReportContext getContext() {
        return CONTEXT;
    }
}
