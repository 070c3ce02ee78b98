/*
 * Drives the app's start-up against the stub backend and checks what it leaves behind: stored
 * settings, the pager, the splash, notice and push-consent chain, server and app popups, the
 * finish popup, forced expiry and launcher shortcuts. Each test launches MainActivity through
 * TestBackend, which turns the looper until the init request is answered. It then builds each
 * follow-up activity from an intent main started, so each intent must be read before the next step
 * starts more. The answer helper feeds the stored init response, with chosen keys changed, back
 * into handleInitResponse, and keeps its edits in the answer field for the rest of the test.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class StartupTest {
    /**
     * The init response as last edited by answer(): null until its first call, which copies the
     * stored applogData. JUnit makes a new instance per test, so edits carry over only within one
     * test.
     */
    private String answer;

    /** Start-up job (the launch's and the stand-in's test too): the stand-in's settings stored, pager and home page, splash → notice → push consent. */
    @Test
    public void startupStoresSettingsBuildsPagerAndRunsSplashNoticeAndPushConsent() throws Exception {
        String base = TestBackend.start();
        MainActivity main = TestBackend.launch().get();
        TestBackend.settle(2000); // 스플래시 이미지 다운로드

        // Each entry of BackendStub.calls starts with the path, then a space and the brace that
        // opens its parameters, so this proves the init request went out.
        assertTrue(BackendStub.calls.toString().contains("/API6.0/app_log.php {"));
        assertEquals(base + "/shop/index.html", Prefs.getString(main, "homeurl", ""));
        // Tabs are split by {|} and each tab's fields by {}; here every tab has a name only, with
        // an empty URL and image.
        assertEquals("home{}{}{|}prev{}{}{|}next{}{}{|}cart{}{}{|}settings{}{}", Prefs.getString(main, "tab_menu_sets", ""));
        assertEquals("Y", Prefs.getString(main, "expire", ""));
        assertEquals(2, Prefs.getInt(main, "splash_showtime", 0));
        assertEquals(Color.parseColor("#222222"), main.getWindow().getStatusBarColor());
        assertEquals(2, main.viewPager.getAdapter().getCount()); // app_landing Y: 랜딩 + 웹
        assertTrue(main.pagerAdapter.getItem(0) instanceof LandingFragment);
        assertEquals(base + "/shop/index.html", shadowOf(main.webFragment.webView).getLastLoadedUrl());
        assertTrue(new File(Prefs.getString(main, "newsplash", "")).exists());

        // started() drains every start main made during launch and keeps the splash intent, so the
        // other launch starts are off the plain list afterwards.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started(main, SplashActivity.class)).setup().get();
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) splash.findViewById(R.id.splashImage)).getScaleType());
        // Two seconds of looper time match the stored splash_showtime of 2, after which the splash
        // has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());

        // The notice is started for a result, so it is read from the for-result record, together
        // with its request code.
        ShadowActivity.IntentForResult notice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NoticeActivity.class.getName(), notice.intent.getComponent().getClassName());
        assertEquals(1001, notice.requestCode);
        NoticeActivity noticeActivity = Robolectric.buildActivity(NoticeActivity.class, notice.intent).setup().get();
        noticeActivity.findViewById(R.id.noticeConfirmBtn).performClick();
        assertEquals("Y", Prefs.getString(main, "notice_confirm", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(noticeActivity).getResultCode());

        // Robolectric does not route the notice's result to main on its own, so it is handed back
        // by hand; receiving RESULT_OK is what moves the chain on to the push-consent dialog.
        shadowOf(main).receiveResult(notice.intent, Activity.RESULT_OK, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof CustomDialog && consent.isShowing());
        consent.findViewById(R.id.bt_right).performClick(); // 동의
        // Gives the push-state request that agreeing sends time to be answered.
        TestBackend.settle(3000);
        assertTrue(Prefs.getBoolean(main, "pushEnable", false) && Prefs.getBoolean(main, "ps1", false)
                && Prefs.getBoolean(main, "ps2", false) && Prefs.getBoolean(main, "ps4", false));
        // (?s) lets .* cross the breaks between logged calls, and [^}]* keeps push_agree=1 inside
        // the same call's braces as push_state.php, so a flag sent in another call cannot satisfy
        // the match.
        assertTrue(BackendStub.calls.toString().matches("(?s).*/API6\\.0/push_state\\.php \\{[^}]*push_agree=1.*"));
    }

    /** Server popup before app popup, the banner's click, "not today" for it and for the finish popup. */
    @Test
    public void popupChoiceClickAndNotToday() throws Exception {
        String base = TestBackend.start();
        MainActivity main = TestBackend.launch().get();
        // The launch should have started the banner popup, whose extras carry the image to show
        // and the popup API used to report clicks.
        Intent pop = started(main, PopBannerActivity.class);
        assertEquals(base + "/img/popup.png", pop.getStringExtra("imgurl"));
        assertEquals(base + "/API6.0/app_popup.php", pop.getStringExtra("apiurl"));
        PopBannerActivity banner = Robolectric.buildActivity(PopBannerActivity.class, pop).setup().get();
        // Clicking the image reports click_pop, sets the tracking code, loads the product page in
        // the main web view and turns the pager from the landing page (0) to the web page (1).
        banner.findViewById(R.id.popImage).performClick();
        TestBackend.settle(3000);
        assertTrue(BackendStub.calls.toString().matches("(?s).*/API6\\.0/app_popup\\.php \\{[^}]*op=click_pop.*"));
        assertEquals("pop_1", ((ByappsApplication) main.getApplication()).trackingCode);
        assertEquals(base + "/shop/product.html?no=P001", shadowOf(main.webFragment.webView).getLastLoadedUrl());
        assertEquals(1, main.viewPager.getCurrentItem());
        assertTrue(banner.isFinishing());

        // A fresh banner from the same intent, this time closed for the rest of the day.
        banner = Robolectric.buildActivity(PopBannerActivity.class, pop).setup().get();
        banner.findViewById(R.id.closeTodayBtn).performClick();
        // notToday holds today's date, so re-running the init answer opens no popup: not with the
        // stored answer, and not with an empty spop_idx and appopup Y.
        assertEquals(AppHelper.getTodayDate(), Prefs.getString(main, "notToday", ""));
        assertNull(answer(main));
        assertNull(answer(main, "spop_idx", "", "appopup", "Y"));

        Prefs.remove(main, "notToday");
        // With the flag removed and spop_idx still empty from the previous call, the app popup
        // opens as a web window on app_popup.php. Setting spop_idx to 1 while appopup stays Y
        // gives the server banner instead, so the server popup wins.
        Intent appPopup = answer(main);
        assertEquals(WebviewActivity.class.getName(), appPopup.getComponent().getClassName());
        assertEquals(base + "/API6.0/app_popup.php", appPopup.getStringExtra("url"));
        assertEquals(PopBannerActivity.class.getName(), answer(main, "spop_idx", "1").getComponent().getClassName());

        // From the landing page, two back presses reach the finish popup, whose apiurl is the
        // finish-popup API.
        main.viewPager.setCurrentItem(0, false);
        main.onBackPressed();
        main.onBackPressed();
        Intent finishPop = shadowOf(main).getNextStartedActivity();
        assertEquals(base + "/API6.0/app_finish_popup.php", finishPop.getStringExtra("apiurl"));
        banner = Robolectric.buildActivity(PopBannerActivity.class, finishPop).setup().get();
        banner.findViewById(R.id.closeTodayBtn).performClick();
        // Its not-today goes to notToday_rp and leaves the start popup's notToday empty, so the
        // two flags are kept apart.
        assertEquals(AppHelper.getTodayDate(), Prefs.getString(main, "notToday_rp", ""));
        assertEquals("", Prefs.getString(main, "notToday", ""));
        // Re-runs the init answer: the helper clears the started list first and takes the start it
        // causes off it, so the check below sees only what the back presses start.
        answer(main);
        main.onBackPressed();
        main.onBackPressed();
        // With the finish popup declined for today, the second press starts nothing and shows the
        // finish confirmation instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog); // 종료 확인
    }

    /** One page without landing; expiry over update; shortcut icons by URL words. */
    @Test
    public void onePageUpdateTypesExpiryAndShortcutIcons() throws Exception {
        // The first launch only stores app_landing N, which the second launch reads before it
        // builds the pager.
        Prefs.setString(TestBackend.launch().get(), "app_landing", "N"); // 지난 실행에서 랜딩을 끈 경우
        MainActivity main = TestBackend.launch().get();
        assertEquals(1, main.viewPager.getAdapter().getCount());
        assertTrue(main.pagerAdapter.getItem(0) instanceof MainFragment);

        // expiry stays in force: with a pending update the service-end dialog shows, not the update dialog
        answer(main, "updatever", "9.9", "forceupdate", "force1", "spop_idx", "", "addshortcut", "Y",
                "appshortcut", "a{}http://h/Basket.html{|}b{}http://h/coupon{|}c{}http://h/myshop/order/list{|}d{}http://h/myshop/index{|}e{}http://h/index.html{|}f");
        // The answer above asks for a forced update to 9.9 and for both kinds of shortcut.
        // appshortcut joins a label and a URL with {} and separates entries with {|}, and the last
        // entry, f, has no URL.
        Dialog end = ShadowDialog.getLatestDialog();
        // Not cancelable, so the positive button is the only way out.
        assertTrue(end instanceof AlertDialog && end.isShowing() && !shadowOf(end).isCancelable());
        assertEquals(main.getString(R.string.service_end), ((TextView) end.findViewById(android.R.id.message)).getText().toString());

        // addshortcut Y adds one pinned shortcut; each appshortcut entry that has a URL becomes a
        // dynamic one.
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals(5, shortcuts.getDynamicShortcuts().size()); // "f" without its URL is left out
        // Icons follow words in the URL: Basket gives the cart icon, coupon the coupon icon,
        // myshop/order the order icon, myshop/index the my-page icon, and anything else, such as
        // index.html, the plain icon.
        Map<String, Integer> icons = new HashMap<>();
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) icons.put(s.getShortLabel().toString(), s.getIcon().getResId());
        assertEquals(R.drawable.icon_shortcut_cart, (int) icons.get("a"));
        assertEquals(R.drawable.icon_shortcut_coupon, (int) icons.get("b"));
        assertEquals(R.drawable.icon_shortcut_order, (int) icons.get("c"));
        assertEquals(R.drawable.icon_shortcut_mypage, (int) icons.get("d"));
        assertEquals(R.drawable.icon_shortcut, (int) icons.get("e"));

        ((AlertDialog) end).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets any work posted by the click run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** The latest start of an activity of this class, among all the app started (all taken off the list). */
    private static Intent started(Activity a, Class<?> cls) {
        Intent found = null;
        // Polls until the list is empty, so no start leaks into later checks, and keeps the first
        // matching intent the polling yields. Returns null when nothing matches or nothing was
        // started.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (found == null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    /** handleInitResponse with the stand-in's last answer changed by key/value pairs, as at a new start; returns the activity it opens. */
    private Intent answer(MainActivity main, String... kv) throws Exception {
        // Seeds from the init response the app stored under applogData; later calls build on the
        // edits made before.
        if (answer == null) answer = Prefs.getString(main, "applogData", "");
        JSONObject response = new JSONObject(answer);
        // Only the first element of result is edited. kv must hold key-value pairs: an odd count
        // makes the loop read past the end of the array.
        JSONObject r = response.getJSONArray("result").getJSONObject(0);
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        answer = response.toString();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The loop above empties the started list, so the return value can only be a start made by
        // this call; isRunning is set to true before every call.
        ByappsApplication.isRunning = true;
        main.handleInitResponse(answer);
        // 1.5 s of looper time lets delayed work from the handler, such as a popup or a dialog,
        // run. After that the most recent start is returned, or null if there is none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return shadowOf(main).getNextStartedActivity();
    }
}
