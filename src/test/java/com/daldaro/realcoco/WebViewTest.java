/*
 * Exercises the main web view's client and script bridge against the stub backend. It covers page
 * calls through the app's URL scheme and the byappsJSI object, page start and finish, link
 * schemes, gated info callbacks, badge and point arithmetic, the back key, and touch and keyboard
 * handling. launch fills the fields from a launched MainActivity. call hands a URL to
 * shouldOverrideUrlLoading as a page link would. Results are read back from preferences, the
 * backend's call log, the last evaluated script, started intents, toasts and dialogs.
 */
package com.daldaro.realcoco;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main web view's client, the page's app bridge (byapps:// and byappsJSI), links and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class WebViewTest {
    private MainActivity activity;
    private ByappsWebView webView;
    private WebViewClient client;

    private void launch() throws Exception {
        activity = TestBackend.launch().get();
        webView = activity.webFragment.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * True when the client handled the URL itself, false when the web view is left to load it.
     */
    private boolean call(String url) {
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private String lastScript() { return shadowOf(webView).getLastEvaluatedJavascript(); }

    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * Empties the started list, so a later started() returns only starts made after this point.
     */
    private void drainStarted() { while (started() != null) { } }

    /**
     * from is an index into BackendStub.calls taken earlier. The list is locked while its tail is
     * read, and entries are kept when they begin with the given path.
     */
    private List<String> callsSince(int from, String path) {
        List<String> out = new ArrayList<>();
        synchronized (BackendStub.calls) {
            for (String c : BackendStub.calls.subList(from, BackendStub.calls.size())) if (c.startsWith(path)) out.add(c);
        }
        return out;
    }

    /**
     * Depth-first text of every TextView under v, one per line; other leaf views add nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Empty when there is no dialog or the latest one is dismissed, so a contains check fails
     * rather than throwing.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        launch();
        // Backend calls before this index belong to the launch and are ignored.
        int from = BackendStub.calls.size();

        // The name comes percent-encoded after the ? and is stored decoded; true means the page's
        // navigation was taken over.
        assertTrue(call("byapps://saveName?%ED%99%8D%EA%B8%B8%EB%8F%99"));
        assertEquals("홍길동", Prefs.getString(activity, "userName", ""));

        ByappsWebView.ByappsJsBridge jsi = (ByappsWebView.ByappsJsBridge) shadowOf(webView).getJavascriptInterface("byappsJSI");
        // prdNo alone sends nothing. The shopOrder after it sends one order stat that merges the
        // product number with its own fields, so there is a single call.
        jsi.callAPI("prdNo", "P001");
        jsi.callAPI("shopOrder", "\"qty\":\"2\"");
        TestBackend.settle(1500);
        List<String> stats = callsSince(from, "/API6.0/app_common_stat.php");
        assertEquals(1, stats.size());
        assertTrue(stats.get(0), stats.get(0).contains("stat_data={\"op\":\"order\",\"prdno\":\"P001\",\"qty\":\"2\"}"));

        // the order result page sends its order once; later stats still go out
        assertFalse(call("https://m.shop.example/order/order_result.html?order_id=20240101-0001"));
        // The order result page is left to load (false) while an order stat with its order_id goes
        // out; the shopStat after it is sent too, so there are three stats in all.
        TestBackend.settle(3000);
        jsi.callAPI("shopStat", "{\"op\":\"view\",\"prdno\":\"P002\"}");
        TestBackend.settle(1500);
        stats = callsSince(from, "/API6.0/app_common_stat.php");
        assertEquals(3, stats.size());
        assertTrue(stats.get(1), stats.get(1).contains("\"order_id\":\"20240101-0001\""));
        assertTrue(stats.get(2), stats.get(2).contains("\"prdno\":\"P002\""));

        // a secure page loads no insecure script; the page's deBug opens no remote debugging in a build that isn't debuggable
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(call("byapps://deBug"));
        // A deBug nested behind goMain must not turn debugging on either.
        call("byapps://goMain?byapps://deBug");
        assertFalse("Debugging Enabled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageStartAndFinish() throws Exception {
        launch();
        String url = webView.getUrl();
        Prefs.setString(activity, "app_loading_bar", "Y");
        assertTrue(webView.menuFlag); // MainActivity downloaded the page script

        // With app_loading_bar Y, page start shows the progress bar and page finish hides it
        // again.
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, webView.progressBar.getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, webView.progressBar.getVisibility());
        // Finishing the page clears menuFlag once the page script has been rebuilt.
        assertFalse(webView.menuFlag);
        assertTrue(webView.scriptContent, webView.scriptContent.contains("data-app-script")); // rebuilt from the download
        assertTrue(lastScript(), lastScript().contains("byapps://cafe24ECNUM?")); // main web view: shop number

        webView.pageType = "webview"; // other pages: the page script is the last thing run
        client.onPageFinished(webView, url);
        assertEquals(webView.scriptContent, lastScript());

        webView.progressBar = null; // no progress bar: the loading dialog, closed by byapps://loaded too
        client.onPageStarted(webView, url, null);
        assertTrue(webView.loadingDialog.isShowing());
        call("byapps://loaded");
        assertFalse(webView.loadingDialog.isShowing());
    }

    @Test
    public void linkSchemes() throws Exception {
        launch();
        drainStarted();
        // An ordinary web link is left to the web view and starts nothing.
        assertFalse(call("https://m.shop.example/product.html"));
        assertNull(started());

        // Each scheme gets its platform action and keeps the whole link as the intent's data.
        String[][] cases = {{"tel:0212345678", Intent.ACTION_DIAL}, {"mailto:help@shop.example", Intent.ACTION_SENDTO},
            {"sms:01012345678", Intent.ACTION_SENDTO}, {"geo:37.5,127.0", Intent.ACTION_VIEW}};
        for (String[] c : cases) {
            assertTrue(c[0], call(c[0]));
            Intent i = started();
            assertEquals(c[1], i.getAction());
            assertEquals(c[0], i.getDataString());
        }

        // A link to an .mp4 file is sent out with the video/mp4 type.
        call("https://m.shop.example/clip.mp4");
        assertEquals("video/mp4", started().getType());

        // intent: app installed → the app; not installed → browser_fallback_url, else the market
        String fallback = "intent://pay#Intent;scheme=shoppay;package=com.pay.app;S.browser_fallback_url=https%3A%2F%2Fm.shop.example%2Fpay;end";
        // With the target app absent, the decoded browser_fallback_url loads in the web view.
        // Without that extra, the market page for the intent's package opens instead.
        assertTrue(call(fallback));
        assertEquals("https://m.shop.example/pay", shadowOf(webView).getLastLoadedUrl());
        assertTrue(call("intent://pay#Intent;scheme=shoppay;package=com.pay.app;end"));
        assertEquals("market://details?id=com.pay.app", started().getDataString());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.pay.app";
        // Installing the package through the shadow package manager turns the same link into a
        // start of that app, with the intent's scheme.
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        assertTrue(call(fallback));
        Intent app = started();
        assertEquals("com.pay.app", app.getPackage());
        assertEquals("shoppay", app.getScheme());
        // a link naming one of the app's screens opens the app as a browser would: by package and scheme
        assertTrue(call("intent://pay#Intent;scheme=shoppay;package=com.pay.app;component=com.pay.app/.PayActivity;end"));
        app = started();
        assertNull(app.getComponent());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A known app-link scheme whose app is absent leads to that app's market page; once its
        // package is installed, the link itself is started.
        assertTrue(call("kakaolink://send?msg=1"));
        assertEquals("market://details?id=com.kakao.talk", started().getDataString());
        pkg = new PackageInfo();
        pkg.packageName = "com.kakao.story";
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        assertTrue(call("storylink://posting?post=1"));
        assertEquals("storylink://posting?post=1", started().getDataString());

        // Payment schemes whose app is missing show an install dialog instead. The first dialog is
        // dismissed, so dialogText reads the second.
        assertTrue(call("ispmobile://pay?x=1"));
        assertTrue(dialogText(), dialogText().contains("ISP 설치가 필요합니다."));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(call("paypin://pay?x=1"));
        assertTrue(dialogText(), dialogText().contains("PAYPIN 설치가 필요합니다."));
        // about:blank is taken over as well, so it never loads.
        assertTrue(call("about:blank"));
    }

    @Test
    public void infoCallbacksFollowScriptApi() throws Exception {
        launch();
        // The uid, advertising id and badge counts that the callbacks echo back.
        Prefs.setString(activity, "app_uid", "uid1");
        Prefs.setString(activity, "app_gaid", "gaid1");
        Prefs.setInt(activity, "badge_news", 2);
        Prefs.setInt(activity, "badge_push", 3);
        String[] gated = {"getUId", "getDeviceId", "getDeviceInfo", "getPackageInfo", "isPushEnable"};

        webView.loadUrl("https://m.shop.example/index.html"); // a page of another host
        Prefs.setString(activity, "script_api", "N");
        for (String api : gated) {
            // A marker script run before each call: if the call evaluates nothing, the last script
            // is still none.
            webView.evaluateJavascript("none", null);
            call("byapps://" + api + "?cb");
            assertEquals(api, "none", lastScript());
        }
        call("byapps://checkNewMessage?cb"); // not gated
        // checkNewMessage answers with badge_news, then badge_push.
        assertEquals("cb(2,3);", lastScript());

        Prefs.setString(activity, "script_api", "Y");
        for (String api : gated) {
            webView.evaluateJavascript("none", null);
            call("byapps://" + api + "?cb");
            assertTrue(api, lastScript().startsWith("cb("));
        }
        call("byapps://getDeviceInfo?cb");
        // getDeviceInfo passes app_uid and app_gaid as quoted strings; adid_prevent Y blanks the
        // second one.
        assertEquals("cb('uid1','gaid1');", lastScript());
        Prefs.setString(activity, "adid_prevent", "Y");
        call("byapps://getDeviceInfo?cb");
        assertEquals("cb('uid1','');", lastScript());

        Prefs.setString(activity, "script_api", "N"); // the backend's own pages are always answered
        // On a page of the backend's own host, the callback is answered even with script_api N.
        webView.loadUrl(TestBackend.start() + "/API6.0/news_feed.php");
        call("byapps://getDeviceId?cb");
        assertEquals("cb('uid1');", lastScript());
    }

    @Test
    public void badgeArithmetic() throws Exception {
        launch();
        // A number sets the count, add and down step it by one, anything else leaves it, and down
        // never goes below zero. The sequence is 5, 6, 5, 5, then 0 stays 0.
        call("byapps://badgeNews?5");
        assertEquals(5, Prefs.getInt(activity, "badge_news", -1));
        call("byapps://badgeNews?add");
        assertEquals(6, Prefs.getInt(activity, "badge_news", -1));
        call("byapps://badgeNews?down");
        assertEquals(5, Prefs.getInt(activity, "badge_news", -1));
        call("byapps://badgeNews?x1");
        assertEquals(5, Prefs.getInt(activity, "badge_news", -1));
        call("byapps://badgeNews?0");
        call("byapps://badgeNews?down");
        assertEquals(0, Prefs.getInt(activity, "badge_news", -1));
    }

    @Test
    public void pointRequests() throws Exception {
        launch();
        // Calls made before this index belong to the launch.
        int from = BackendStub.calls.size();
        // Without byappsID, checkAppPoint shows a dialog, and setAppPoint sends no request.
        call("byapps://checkAppPoint");
        assertTrue(dialogText(), dialogText().contains("로그인이 필요한 서비스입니다."));
        call("byapps://setAppPoint?30");
        TestBackend.settle(500);
        assertEquals(0, callsSince(from, "/API6.0/check_app_point.php").size());

        Prefs.setString(activity, "byappsID", "tester01");
        // With an ID set, the check sends op=attend with mem_id, stores the returned point total
        // and closes the loading dialog.
        call("byapps://checkAppPoint");
        TestBackend.settle(1500);
        List<String> sent = callsSince(from, "/API6.0/check_app_point.php");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("op=attend") && sent.get(0).contains("mem_id=tester01"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("출석체크"));
        int point = Prefs.getInt(activity, "apppoint", 0);
        // The total comes from the stub's reply, so only a lower bound is checked.
        assertTrue("" + point, point >= 1000);
        assertFalse(webView.loadingDialog.isShowing());

        // A non-numeric amount such as 3x is dropped. 30 goes out as op=custom with ridx=30 and
        // adds 30 to the stored points.
        call("byapps://setAppPoint?3x");
        call("byapps://setAppPoint?30");
        TestBackend.settle(1500);
        sent = callsSince(from, "/API6.0/check_app_point.php");
        assertEquals(2, sent.size());
        assertTrue(sent.get(1), sent.get(1).contains("op=custom") && sent.get(1).contains("ridx=30"));
        assertEquals("30 포인트가 적립되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(point + 30, Prefs.getInt(activity, "apppoint", 0));

        call("byapps://appointReset?999999"); // a lower answer never lowers the app's points
        // A word after checkAppPoint is sent as the op.
        call("byapps://checkAppPoint?event7");
        TestBackend.settle(1500);
        assertTrue(callsSince(from, "/API6.0/check_app_point.php").get(2).contains("op=event7"));
        call("byapps://getAppPoint?cb");
        // getAppPoint answers through the named callback with the kept total, here the larger
        // value set by appointReset.
        assertEquals("cb(999999);", lastScript());
    }

    @Test
    public void backKey() throws Exception {
        launch();
        assertEquals(0, activity.viewPager.getCurrentItem()); // landing page: two presses leave
        webView.suppressPopup = true;
        ShadowToast.reset();
        // With suppressPopup set, the first press only clears it and shows nothing; the next press
        // shows the exit toast.
        activity.onBackPressed();
        assertFalse(webView.suppressPopup);
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());

        Thread.sleep(2100); // the exit toast's two seconds (wall clock)
        activity.viewPager.setCurrentItem(1, false);
        // On the web page with history, back goes back in the web view.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        WebView popup = new WebView(activity); // a window the page opened: its own history, then closed
        webView.popupWebView = popup;
        webView.popupOpened = true;
        shadowOf(popup).setCanGoBack(true);
        // With an open popup, back moves through the popup's history. When it has none, the popup
        // is told to close itself and the main view stays put.
        activity.onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("self.close()", shadowOf(popup).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        webView.popupOpened = false;

        // no history: toast, then the finish popup of the day (PopBannerActivity), then the finish dialog
        shadowOf(webView).setCanGoBack(false);
        // Clears starts and toasts, so the three presses below are read on their own.
        drainStarted();
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The second press starts the finish popup; a third shows the finish dialog, and the
        // activity stays open.
        Intent pop = started();
        assertEquals(PopBannerActivity.class.getName(), pop.getComponent().getClassName());
        assertTrue(pop.getStringExtra("apiurl").endsWith("/API6.0/app_finish_popup.php"));
        activity.onBackPressed();
        assertTrue(dialogText(), dialogText().contains(String.format(activity.getString(R.string.back_finish_popup), activity.getString(R.string.app_name))));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void touchAndKeyboard() throws Exception {
        launch();
        activity.viewPager.setCurrentItem(1, false);
        // The web view's touch handling switches the enabled state of its SwipeRefreshLayout
        // parent.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) webView.getParent();
        long t = SystemClock.uptimeMillis();
        // A down at y 100, then moves to 300, 500 and back to 200: the first pull arms the
        // refresh, the second turns it on with a toast, and the move up turns it off again.
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertFalse(swipe.isEnabled()); // a pull down at the top arms the refresh, a second one turns it on
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
        assertTrue(swipe.isEnabled());
        assertEquals(activity.getString(R.string.pull_down), ShadowToast.getTextOfLatestToast());
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 100, 200, 0));
        assertFalse(swipe.isEnabled());

        ViewGroup content = activity.findViewById(android.R.id.content);
        View keyboard = null;
        // Finds the KeyboardDetectorView among the content view's direct children.
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof KeyboardDetectorView) keyboard = content.getChildAt(i);
        View tabs = webView.tabMenu;
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The first layout at 800 sets the full height. Shrinking to 500 hides the tabs and locks
        // scrolling, and going back to 800 undoes both.
        keyboard.layout(0, 0, 480, 800);
        keyboard.layout(0, 0, 480, 500); // the window shrinks over the keyboard
        assertEquals(View.GONE, tabs.getVisibility());
        assertTrue(webView.scrollLocked);
        keyboard.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(webView.scrollLocked);
    }
}
