/*
 * Robolectric tests that drive RewardVideoActivity end to end against a local HTTP server. The
 * server logs every request and answers with the placeholder PNG, or with 404 for /missing. Each
 * test fills a shared AdBean, opens the screen through its launch intent, then checks listener
 * events recorded by a proxy AdWrapper, started intents, and the report requests that reached the
 * server. Background threads run for real, so assertions about their effects poll with await while
 * idling the main looper. Timers are driven by advancing the looper clock.
 */
package com.talrirex.feiniao.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.talrirex.feiniao.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import ads.sdk.core.ad.AdError;
import ads.sdk.core.ad.wrapper.AdWrapper;
import ads.sdk.core.data.load.result.AdLoadResult;
import ads.sdk.core.data.model.bean.AdModel.AdBean;
import ads.sdk.core.report.ReportContext;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {
    /**
     * Serves as the body of every response, so images decode and downloads have a known length.
     */
    private static final File PNG = new File("src/main/res/drawable/placeholder.png");
    /**
     * Written by server threads while the test thread reads it, so it uses a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds each listener call as text, the method name followed by its argument, such as onTimer2
     * or onError3001.
     */
    private final List<String> events = new ArrayList<>();
    private final AdBean bean = new AdBean();
    private String base;
    private ActivityController<RewardVideoActivity> controller;
    private RewardVideoActivity screen;

    @Before
    public void setUp() throws Exception {
        // Never stopped: a stopped server can stall a report still queued from this test.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the path and query, then replies with the PNG. The status is 404 only for
        // /missing, which drives the failure cases.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().add("Connection", "close");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, PNG.length());
            Files.copy(PNG.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        // A pooled executor serves downloads, images and reports in parallel instead of one at a
        // time on the server's dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 was bound to a free port, and base is built from the port actually chosen.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ReportContext.getContext().posId = "pos1";
        ReportContext.getContext().appId = "app1";
        // Reports go to base/report/<name>, which is what assertReport matches.
        ReportContext.getContext().reportUrl = base + "/report";
        bean.videoUrl = base + "/video.mp4";
        // With 4 seconds, each one-second tick is a quarter of the video, which the progress test
        // relies on; tests change this before open when they need another value.
        bean.videoDuration = 4;
        bean.adId = "ad1";
        bean.creativeId = "cr1";
        bean.volume = 7;
        bean.landingUrl = base + "/landing";
        bean.appInfo.appName = "Game";
        bean.appInfo.appDesc = "A game";
        bean.appInfo.iconUrl = base + "/icon.png";
        bean.appInfo.packageName = "com.example.game";
        AdLoadResult.bean = bean;
        // A dynamic proxy records every AdWrapper call as its method name plus its first argument,
        // using the code when the argument is an AdError.
        AdLoadResult.listener = (AdWrapper) Proxy.newProxyInstance(AdWrapper.class.getClassLoader(), new Class[]{AdWrapper.class},
                (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : args[0] instanceof AdError ? ((AdError) args[0]).code : args[0])));
    }

    /**
     * Launches from a real caller activity, so the screen receives exactly the intent that
     * RewardVideoActivity.launch builds, then runs setup through to resumed.
     */
    private void open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RewardVideoActivity.launch(caller);
        controller = Robolectric.buildActivity(RewardVideoActivity.class, shadowOf(caller).getNextStartedActivity());
        screen = controller.setup().get();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) view(R.id.videoView));
    }

    /**
     * Sends a down event at (5,6) and then an up event at (7,8), so click paths see a complete
     * tap; the touch report check expects values derived from these.
     */
    private void touch(int id) {
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 7, 8, 0));
    }

    /**
     * Advances the main looper clock and runs every task due within that time, without waiting in
     * real time.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds). Each round runs due main-looper tasks,
     * so posts from background threads get delivered. On timeout, the message lists the requests
     * seen so far.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out " + requests, i < 500);
            Thread.sleep(10);
            idle(0);
        }
    }

    private void assertLoaded(int id) throws InterruptedException {
        await(() -> this.<ImageView>view(id).getDrawable() != null);
    }

    /**
     * Takes and consumes the next started intent, so each call returns a different one.
     */
    private Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private Intent assertLinkStarted() throws InterruptedException {
        Intent intent = started();
        assertEquals(LinkActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Passes once any recorded request has the path /report/<name>? and contains every given
     * substring.
     */
    private void assertReport(String name, String... parts) throws InterruptedException {
        await(() -> requests.stream().anyMatch(r -> r.startsWith("/report/" + name + "?") && Arrays.stream(parts).allMatch(r::contains)));
    }

    @Test
    public void showsTheAdAndReportsIt() throws Exception {
        // A duration of 0 still shows a 30 second count, as the assertion below expects.
        bean.videoDuration = 0;
        open();
        assertFalse(screen.getSupportActionBar().isShowing());
        assertEquals("Game", this.<TextView>view(R.id.appNameText).getText());
        assertEquals("A game", this.<TextView>view(R.id.appDescText).getText());
        assertEquals("30", this.<TextView>view(R.id.countdownText).getText());
        assertEquals(R.drawable.placeholder, shadowOf(this.<ImageView>view(R.id.endCardImage).getDrawable()).getCreatedFromResId());
        assertLoaded(R.id.appIcon);
        assertEquals(bean.videoUrl, video().getVideoURIString());
        // Invokes the prepared listener directly to simulate a ready player; the checks below then
        // expect playback started and exactly one onShow.
        video().getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals("[onShow]", events.toString());
        // Every report carries these five ad fields, taken from the bean and from ReportContext.
        String[] ad = {"posId=pos1", "appId=app1", "adId=ad1", "creativeId=cr1", "volume=7"};
        assertReport("show", ad);
        assertReport("track", ad);
        assertReport("loaded", ad);
        assertReport("videoStart", ad);
    }

    @Test
    public void brokenMaterialAndPlaybackErrorsFinish() {
        // A null video URL fails at open with code 3001; the second open checks that a playback
        // error gives code 3002.
        bean.videoUrl = null;
        open();
        assertEquals("[onError3001]", events.toString());
        assertTrue(screen.isFinishing());
        bean.videoUrl = base + "/video.mp4";
        open();
        // Feeds what=1 directly to the player's error listener.
        video().getOnErrorListener().onError(null, 1, 0);
        assertTrue(events.contains("onError3002"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeControlClosesAndBackDoesNot() {
        open();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        view(R.id.closeButton).performClick();
        assertTrue(screen.isFinishing());
        // The lifecycle is run through to destroy before checking that onClose appears once, after
        // onShow.
        controller.pause().stop().destroy();
        assertEquals("[onShow, onClose]", events.toString());
    }

    @Test
    public void imagesLoadFromFilesAndFailuresLeaveTheView() throws Exception {
        // A file URI covers loading from local files, while the icon points at /missing so that
        // its 404 fails.
        bean.endCardUrl = PNG.toURI().toString();
        bean.appInfo.iconUrl = base + "/missing";
        open();
        assertLoaded(R.id.endCardImage);
        // This failure shows only in the log, where ImageLoader writes the URL followed by failed.
        await(() -> ShadowLog.getLogsForTag("AdSdk").stream().anyMatch(l -> l.msg.contains("/missing failed")));
        assertNull(this.<ImageView>view(R.id.appIcon).getDrawable());
    }

    @Test
    public void countsDownThenShowsCloseAndCoverEvenWithoutReportServer() throws Exception {
        // Port 1 refuses connections, so every report fails, and the countdown must still run.
        ReportContext.getContext().reportUrl = "http://127.0.0.1:1/report";
        bean.videoDuration = 3;
        bean.coverUrl = base + "/cover.png";
        open();
        // One second in, a count of 3 reads 2.
        idle(1000);
        assertEquals("2", this.<TextView>view(R.id.countdownText).getText());
        // After three seconds the timer has finished: the close button is shown and the countdown
        // is hidden.
        idle(2000);
        assertEquals(View.VISIBLE, view(R.id.closeButton).getVisibility());
        assertEquals(View.GONE, view(R.id.countdownText).getVisibility());
        assertLoaded(R.id.coverImage);
        view(R.id.closeButton).performClick();
        controller.pause().stop().destroy();
        // onTimer carries the seconds left, 2 and then 1; finishing produces no onTimer0.
        assertEquals("[onShow, onTimer2, onTimer1, onClose]", events.toString());
    }

    @Test
    public void pauseHoldsTheCountAndDestroyStopsIt() {
        open();
        // The 300 ms that elapse before the pause are dropped, so after resume the next tick needs
        // a full 1000 ms: there is none at 900 ms and one at 1000 ms.
        idle(300);
        controller.pause();
        // lifecycleListener is called directly, in addition to the controller's own lifecycle
        // calls.
        RewardVideoActivity.lifecycleListener.onPause();
        idle(5000);
        controller.resume();
        RewardVideoActivity.lifecycleListener.onResume();
        idle(900);
        assertEquals("[onShow]", events.toString());
        idle(100);
        assertEquals("[onShow, onTimer3]", events.toString());
        RewardVideoActivity.lifecycleListener.onPause();
        idle(5000);
        RewardVideoActivity.lifecycleListener.onResume();
        idle(1000);
        assertEquals("[onShow, onTimer3, onTimer2]", events.toString());
        // After destroy, onResume must not restart the count, so no further onTimer appears within
        // 5 seconds.
        controller.pause().stop().destroy();
        RewardVideoActivity.lifecycleListener.onResume();
        idle(5000);
        assertEquals("[onShow, onTimer3, onTimer2, onClose]", events.toString());
    }

    @Test
    public void progressIsReportedByQuartersPlayed() throws Exception {
        // With a duration of 4, each second played reaches the next quarter.
        open();
        idle(1000);
        assertReport("progress25");
        idle(1000);
        assertReport("progress50");
        idle(1000);
        assertReport("progress75");
    }

    @Test
    public void clickOpensTheInstalledApp() throws Exception {
        // Registers a launcher activity for the ad's package, so that it counts as installed and
        // can be launched.
        ComponentName main = new ComponentName("com.example.game", "Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        // actionType 1 with the app installed opens that app instead of downloading it.
        bean.actionType = 1;
        open();
        touch(R.id.downloadButton);
        assertEquals("[onShow, onClick]", events.toString());
        assertEquals(main, started().getComponent());
        assertReport("touch", "coords=[5.0, 5.0, 5.0, 6.0, 6.0, 6.0, -999.0", "adId=ad1");
        assertReport("openApp", "adId=ad1");
    }

    @Test
    public void clickDownloadsAndInstallsTheApp() throws Exception {
        // Pointing the temporary folder at the app cache places the APK where the FileProvider can
        // share it.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        System.setProperty("java.io.tmpdir", cache.getPath());
        bean.actionType = 1;
        bean.deepLinkUrl = base + "/game.apk";
        open();
        touch(R.id.downloadButton);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Game"));
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file matches the PNG's size, which shows the whole body was copied.
        assertEquals(PNG.length(), new File(cache, install.getData().getLastPathSegment()).length());
        // A second tap with a URL that returns 404 must report downloadFail and leave the screen
        // open.
        bean.deepLinkUrl = base + "/missing";
        touch(R.id.downloadButton);
        assertReport("downloadFail");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deepLinkThenLandingPage() throws Exception {
        // actionType 2 opens the deep link first, and openAfterDelay makes the landing page follow
        // it.
        bean.actionType = 2;
        bean.deepLinkUrl = "game://open";
        bean.openAfterDelay = 1;
        open();
        touch(R.id.downloadButton);
        assertEquals("game://open", started().getDataString());
        idle(500);
        LinkActivity page = Robolectric.buildActivity(LinkActivity.class, assertLinkStarted()).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals(bean.landingUrl, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(R.id.downloadButton);
        assertLinkStarted();
        // With no deep link at all, the click goes straight to the landing page.
        bean.deepLinkUrl = null;
        touch(R.id.downloadButton);
        assertLinkStarted();
    }

    @Test
    public void videoTouchClicksOnlyWhenClickable() throws Exception {
        bean.actionType = 2;
        open();
        touch(R.id.videoView);
        // With clickable at 0, a tap on the video starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The bean is read live, so changing clickable after open takes effect on the next tap.
        bean.clickable = 1;
        touch(R.id.videoView);
        assertEquals("[onShow, onClick]", events.toString());
        assertLinkStarted();
    }

    @Test
    public void completionRunsTheClickWithoutCallback() throws Exception {
        bean.actionType = 3;
        bean.openOnComplete = 1;
        open();
        // Completion with openOnComplete set runs the click action but fires no onClick.
        video().getOnCompletionListener().onCompletion(null);
        assertLinkStarted();
        assertEquals("[onShow]", events.toString());
    }
}
