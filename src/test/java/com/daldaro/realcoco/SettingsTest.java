package com.daldaro.realcoco;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the value under key from every MenuAdapter row in order. A row without that key
     * contributes the text "null" through String.join, which is why callers strip "null".
     */
    private static String rows(ListView list, String key) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((MenuAdapter) list.getAdapter()).getItem(i).get(key));
        return String.join(",", out);
    }

    /**
     * Position of the first row with that type, or -1 when there is none; tests use > 0 and < 0 as
     * present and absent.
     */
    private static int row(ListView list, String type) {
        return Arrays.asList(rows(list, "type").split(",")).indexOf(type);
    }

    private static boolean called(String path, String... parts) {
        // The log is copied before iterating because background threads may append while it is
        // read. A call matches when it starts with path and contains every part; with no parts,
        // the prefix alone is enough.
        for (String c : new ArrayList<>(BackendStub.calls)) {
            boolean all = c.startsWith(path);
            for (String p : parts) all &= c.contains(p);
            if (all) return true;
        }
        return false;
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails the assertion on a wrong class; if nothing was started, getComponent on null throws
     * instead.
     */
    private Intent opened(Class<?> cls) {
        Intent i = next();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Loads a shop page and keeps its cookies as a web view would: cookies it sets are stored, expired ones dropped. */
    private static void loadShopPage(String url) throws Exception {
        // The jar keys cookies by name and keeps insertion order, storing each value as
        // "name=value" ready for setCookie.
        Map<String, String> jar = new LinkedHashMap<>();
        String had = CookieManager.getInstance().getCookie(url);
        // CookieManager returns cookies as "a=1; b=2", so splitting on "; " and then on "="
        // recovers each name.
        if (had != null) for (String c : had.split("; ")) jar.put(c.split("=")[0], c);
        URLConnection page = new URL(url).openConnection();
        // Header keys are scanned from index 1 because index 0 is the status line, whose key is
        // null; the loop stops at the first null key after that.
        for (int i = 1; page.getHeaderFieldKey(i) != null; i++) {
            if (!page.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) continue;
            for (HttpCookie c : HttpCookie.parse(page.getHeaderField(i))) {
                // An expired cookie, such as one sent with Max-Age=0 by a logout page, removes the
                // stored cookie of that name.
                if (c.hasExpired()) jar.remove(c.getName());
                else jar.put(c.getName(), c.getName() + "=" + c.getValue());
            }
        }
        // All cookies are cleared before the jar is written back, so removed cookies do not
        // linger.
        CookieManager.getInstance().removeAllCookies(null);
        for (String c : jar.values()) CookieManager.getInstance().setCookie(url, c);
    }

    private static View content(Activity a) {
        // The first child of the content frame is the root view set by setContentView.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void settingsListIsBuiltAndRowTapsDoTheirAction() throws Exception {
        BackendStub.calls.clear();
        MainActivity main = TestBackend.launch().get();
        String base = TestBackend.start();
        Prefs.setString(app, "public_ip", "203.0.113.20");
        Prefs.setString(app, "byappsID", "tester01");
        Prefs.setBoolean(app, "auto_login", true);
        SettingsActivity.isLoggedIn = false;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        ListView list = (ListView) s.findViewById(R.id.listview);

        // Section rows separate the groups; with auto_login on and isLoggedIn false, the account
        // row is "login".
        assertEquals("section,news,pms,coupon,cscenter,section,login,push,section,link,link,section,lang,section,version,section,debug", rows(list, "type"));
        // Only the two link rows carry icons; the others yield empty after "null" is stripped.
        assertEquals(",,,,,,,,,delivery,link1,,,,,,", rows(list, "icon").replace("null", ""));
        View cs = list.getAdapter().getView(row(list, "cscenter"), null, list);
        // The title pads the label and number with non-breaking spaces, which are turned into
        // plain spaces before matching.
        assertTrue(((TextView) cs.findViewById(R.id.row_title)).getText().toString().replace('\u00a0', ' ').matches("고객센터 +02-000-0000"));
        assertEquals(View.VISIBLE, list.getAdapter().getView(row(list, "news"), null, list).findViewById(R.id.row_new).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(row(list, "link"), null, list).findViewById(R.id.row_icon).getVisibility());
        assertEquals("한국어", ((TextView) list.getAdapter().getView(row(list, "lang"), null, list).findViewById(R.id.row_sub)).getText().toString());

        shadowOf(list).performItemClick(row(list, "news"));
        assertEquals(base + "/API6.0/news_feed.php", next().getStringExtra("url"));
        shadowOf(list).performItemClick(row(list, "cscenter"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL + " tel:02-000-0000", dial.getAction() + " " + dial.getData());
        shadowOf(list).performItemClick(row(list, "link"));
        assertEquals(base + "/shop/index.html?go=myshop/order/list", next().getStringExtra("url"));
        shadowOf(list).performItemClick(row(list, "login"));
        assertTrue(opened(LoginActivity.class).getBooleanExtra("fromSettings", false));
        shadowOf(list).performItemClick(row(list, "lang"));
        opened(LangSettingsActivity.class);
        shadowOf(list).performItemClick(row(list, "debug"));
        opened(SettingsDebugActivity.class);

        // 푸시 스위치 켜기 → pushEnable, push_state.php; 상세 → NotiSettingsActivity
        View push = list.getAdapter().getView(row(list, "push"), null, list);
        ((Switch) push.findViewById(R.id.row_switch)).performClick();
        assertTrue(Prefs.getBoolean(app, "pushEnable", false));
        push.findViewById(R.id.row_more).performClick();
        opened(NotiSettingsActivity.class);

        // 버전: 최신 버전이면 7번 탭한 뒤의 탭에서 테스터 등록 (알림 받기 켜짐)
        for (int i = 0; i < 8; i++) shadowOf(list).performItemClick(row(list, "version"));
        TestBackend.settle(1500);
        // Turning the push switch on sends push_state with an empty op and push_agree=1.
        assertTrue(called("/API6.0/push_state.php", "op=,", "push_agree=1"));
        assertTrue(called("/API6.0/register_tester.php", "mem_id=tester01"));

        // 로그인 상태가 바뀌면 복귀 시 로그아웃 행 → 로그아웃은 쇼핑몰 로그인을 지우고 메인 웹뷰에서 로그아웃 URL
        SettingsActivity.isLoggedIn = true;
        // Pausing and resuming rebuilds the list, which now shows a logout row in place of login.
        c.pause().resume();
        shadowOf(list).performItemClick(row(list, "logout"));
        assertEquals("", Prefs.getString(app, "byappsID", ""));
        assertTrue(shadowOf(main.webFragment.webView).getLastLoadedUrl().endsWith("/exec/front/Member/logout/"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void languageChangeIsStoredAndApplied() throws Exception {
        TestBackend.start();
        LangSettingsActivity a = Robolectric.buildActivity(LangSettingsActivity.class).setup().get();
        ListView list = (ListView) content(a);
        // Six languages are listed, and Korean at position 0 is checked under the ko-rKR
        // qualifier.
        assertEquals(6, list.getCount());
        assertEquals(0, list.getCheckedItemPosition()); // ko

        // Position 2 stores "ja_KR", switches the default and resource locale to Japanese, and
        // restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        shadowOf(list).performItemClick(2);
        assertEquals("ja_KR", Prefs.getString(app, "set_lang", ""));
        assertEquals("ja", Locale.getDefault().getLanguage());
        assertEquals("ja", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue((opened(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("設定", ((TextView) s.findViewById(R.id.topBartitle)).getText().toString());

        shadowOf(list).performItemClick(4);
        assertEquals("zh_TW", Prefs.getString(app, "set_lang", ""));
        // Position 4 stores "zh_TW", whose short code is "tw".
        assertEquals("tw", AppHelper.getLanguageShort(app));
        // The default Locale belongs to the whole JVM, so it is put back so later tests are not
        // affected.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void notiSwitchesAreStoredAndSent() throws Exception {
        BackendStub.calls.clear();
        TestBackend.launch();
        NotiSettingsActivity a = Robolectric.buildActivity(NotiSettingsActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) content(a);
        // keys and ops are parallel: each switch's preference key and the op value it sends to
        // push_state.php.
        String[] keys = {"ps1", "ps2", "ps3", "ps4", "ps_etiquette", "ps_reminder", "ps_retarget"};
        String[] ops = {"ps1", "ps2", "ps3", "ps4", "etiquette", "reminder", "retarget"};
        assertEquals(keys.length, layout.getChildCount());

        for (int i = 0; i < keys.length; i++) {
            Switch sw = (Switch) layout.getChildAt(i);
            // Etiquette and reminder default to on; every other switch defaults to off.
            boolean was = Prefs.getBoolean(app, keys[i], keys[i].equals("ps_etiquette") || keys[i].equals("ps_reminder"));
            assertEquals(keys[i], was, sw.isChecked());
            sw.performClick();
            assertEquals(keys[i], !was, Prefs.getBoolean(app, keys[i], was));
        }
        TestBackend.settle(1500);
        for (int i = 0; i < keys.length; i++) {
            // The trailing comma after the op value stops one op from matching another that begins
            // with the same text.
            assertTrue(ops[i], called("/API6.0/push_state.php", "op=" + ops[i] + ","));
        }
        // Etiquette was on by default, so the click turned it off and sent push_agree=0.
        assertTrue(called("/API6.0/push_state.php", "op=etiquette,", "push_agree=0"));
        assertFalse(Prefs.getBoolean(app, "ps_etiquette", true));
        assertTrue(Prefs.getBoolean(app, "ps_retarget", false));
    }

    @Test
    public void debugStageIsStored() throws Exception {
        TestBackend.start();
        SettingsDebugActivity a = Robolectric.buildActivity(SettingsDebugActivity.class).setup().get();
        ListView list = (ListView) content(a);
        // RELEASE sits at position 0; position 1 stores "ALPHA" in app_dev and closes the screen.
        assertEquals(0, list.getCheckedItemPosition()); // RELEASE

        shadowOf(list).performItemClick(1);
        assertEquals("ALPHA", Prefs.getString(app, "app_dev", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginStoresTheMemberAndReturnsAndAutoLoginInjectsItsRequest() throws Exception {
        BackendStub.calls.clear();
        ActivityController<MainActivity> mc = TestBackend.launch();
        String base = TestBackend.start();
        // 앱이 심는 쿠키(bars_uuid 등)의 만료일: 한국어 기기에서도 쿠키 날짜 형식
        assertEquals(7 * 86400, HttpCookie.parse("Set-Cookie: bars_uuid=x; expires=" + AppHelper.getCookieExpires(7 * 86400)).get(0).getMaxAge(), 5);
        LoginActivity.loginSource = "reload";
        ActivityController<LoginActivity> ac = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = ac.get();
        WebView web = (WebView) content(a);
        assertEquals(base + "/member/login.html", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://saveName?x"));
        assertFalse(a.isFinishing());
        // 등록되지 않은 회원: 쇼핑몰 로그인 쿠키 없음 → 설정의 행은 로그인 그대로
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://loginCert?nobody01"));
        TestBackend.settle(1500);
        assertTrue(called("/API6.0/login_cert_self.php", "app_op=cert", "mem_id=nobody01"));
        assertEquals("", Prefs.getString(app, "byappsID", ""));
        // With loginSource "reload", the main activity is left the pending action "reload".
        assertEquals("reload", MainActivity.pendingAction);
        assertTrue(a.isFinishing());
        ac.pause().stop().destroy(); // 닫힌 창은 화면 목록(finishAll)에서 빠짐
        assertFalse(AppHelper.activityRegistry.activities.containsValue(a));
        // Auto-login is on but there is no shop login cookie, so settings still offer login and
        // not logout.
        Prefs.setBoolean(app, "auto_login", true);
        ListView list = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.listview);
        assertTrue(row(list, "login") > 0 && row(list, "logout") < 0);

        // 팝업 웹뷰에서 온 (자동 로그인) 로그인은 그 웹뷰로 돌아감; 쇼핑몰 로그인 페이지가 준 로그인 쿠키가 있으면 로그인 상태
        loadShopPage(base + "/member/login.html?member_id=tester01&member_passwd=pw1&auto=on");
        LoginActivity.loginSource = base + "/shop/product.html?no=P001";
        Intent fromPop = new Intent(app, LoginActivity.class).putExtra("fromPopview", true);
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class, fromPop).setup().get();
        // The autoLoginCert payload is URL-encoded JSON. The login screen marks the user as logged
        // in and queues loginSource for the popup web view.
        shadowOf((WebView) content(b)).getWebViewClient().shouldOverrideUrlLoading((WebView) content(b), "byapps://autoLoginCert?" + URLEncoder.encode("{\"mid\":\"tester01\",\"pw\":\"pw1\",\"tid\":\"1\"}", "UTF-8"));
        assertEquals(base + "/shop/product.html?no=P001", WebviewActivity.pendingLoad);
        assertTrue(SettingsActivity.isLoggedIn);
        TestBackend.settle(1500);
        assertEquals("tester01", Prefs.getString(app, "byappsID", ""));

        // 자동로그인: 저장된 아이디/비밀번호로 쇼핑몰 로그인 요청 삽입 (byapps://autoLogin), 30분 뒤 복귀 시 SNS 로그인
        ByappsWebView mainWeb = mc.get().webFragment.webView;
        // The login parameter format is id field | password field | extra pair, assembled into a
        // form body for the shop login.
        Prefs.setString(app, "shop_login_param", "member_id|member_passwd|keep=1");
        mainWeb.new ByappsJsBridge().callAPI("autoLogin", "");
        TestBackend.settle(1500);
        String js = shadowOf(mainWeb).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("fetch('" + base + "/shop/index.html?login'") && js.contains("body:'member_id=tester01&member_passwd=pw1&keep=1'"));
        // & = + % 가 든 비밀번호도 폼 인코딩되어 쇼핑몰에 그대로 전달
        Prefs.setString(app, "shop_key", AppHelper.encrypt("p&w=1+%", Prefs.getString(app, "shop_login_key", "")));
        mainWeb.new ByappsJsBridge().callAPI("autoLogin", "");
        TestBackend.settle(1500);
        js = shadowOf(mainWeb).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("body:'member_id=tester01&member_passwd=p%26w%3D1%2B%25&keep=1'"));

        // With no stored password, auto-login on resume takes the SNS login URL instead.
        Prefs.setString(app, "shop_key", "");
        Prefs.setString(app, "sns_login_url", base + "/sns");
        Prefs.setBoolean(app, "auto_login", true);
        Field loadTime = MainActivity.class.getDeclaredField("lastLoadTime");
        loadTime.setAccessible(true);
        // lastLoadTime is set 1801 s back, one second past 30 minutes, so the resume counts as a
        // return after 30 minutes.
        loadTime.set(mc.get(), System.currentTimeMillis() / 1000 - 1801);
        mc.pause().resume();
        TestBackend.settle(1500);
        assertTrue(shadowOf(mainWeb).getLastEvaluatedJavascript().contains("'" + base + "/sns?returnUrl='"));
        assertEquals("", MainActivity.pendingAction);

        // 로그아웃: 메인 웹뷰가 쇼핑몰(대역 서버)의 로그아웃 페이지로 가고 로그인 쿠키가 지워짐 → 설정 탭에서 로그인 행;
        // 다른 회원으로 다시 로그인하면 로그아웃 행과 그 적립금
        ListView rows = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.listview);
        // Logging out points the main web view at the shop's logout URL; loading it applies the
        // stub's expiring cookies.
        shadowOf(rows).performItemClick(row(rows, "logout"));
        assertEquals(base + "/shop/index.html?logout", shadowOf(mainWeb).getLastLoadedUrl());
        loadShopPage(shadowOf(mainWeb).getLastLoadedUrl());
        // openSettings recomputes isLoggedIn from the cookies, which are now gone.
        mainWeb.openSettings();
        assertFalse(SettingsActivity.isLoggedIn);
        loadShopPage(base + "/member/login.html?member_id=tester02&member_passwd=pw2");
        LoginActivity c = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("fromSettings", true)).setup().get();
        shadowOf((WebView) content(c)).getWebViewClient().shouldOverrideUrlLoading((WebView) content(c), "byapps://loginCert?tester02");
        TestBackend.settle(1500);
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(row((ListView) again.findViewById(R.id.listview), "logout") > 0);
        // tester02's points, as the stub backend returns them, appear as "5 PT".
        assertEquals("5 PT", ((TextView) again.findViewById(R.id.point)).getText().toString());
        // Static state is put back so later tests start logged out with nothing pending.
        MainActivity.pendingAction = "";
        WebviewActivity.pendingLoad = "";
        SettingsActivity.isLoggedIn = false;
    }

    @Test
    public void menuIsBuiltFromSettingsMenuLinksOrNullAndLinkIconsCycle() throws Exception {
        TestBackend.start();
        Prefs.setBoolean(app, "auto_login", false);
        Prefs.setInt(app, "badge_news", 2);
        Prefs.setInt(app, "badge_push", 3);
        // Entries are split on "{|}" and fields on "{}". An entry with an empty type is dropped. A
        // cscenter entry that has a phone number and label is shown with the number in bold.
        Prefs.setString(app, "settings_menu", "news{}소식{|}cscenter{}https://cs.example/{|}cscenter{}070-1111-2222{}상담{|}{}skip{|}coupon{}쿠폰");
        ListView list = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.listview);
        assertEquals("section,news,cscenter,cscenter,coupon,section,push,section,version,section", rows(list, "type"));
        // Padding uses &nbsp; entities and the version row shows 1.0 in bold.
        assertEquals(",소식,고객센터,상담 &nbsp; &nbsp; &nbsp; <b>070-1111-2222</b>,쿠폰,,알림 받기,,현재 버전 <b>1.0</b>,", rows(list, "list"));
        // Only the news and coupon rows carry a "new" value; every other row has none.
        assertEquals("null,1,null,null,0,null,null,null,null,null", rows(list, "new"));
        assertEquals(0, Prefs.getInt(app, "badge_push", -1)); // pms 없음 → 초기화
        assertEquals(2, Prefs.getInt(app, "badge_news", -1));

        // settings_links: 0 새소식 제목, 1 쿠폰(N 숨김), 2~ 링크 (일반 링크만 link1~4 순환, 주소 없는 링크는 빠짐)
        Prefs.setString(app, "settings_menu", "");
        Prefs.setString(app, "settings_links", "새 소식{|}N{|}A{}http://a.example{|}B{}http://b.example{|}F{}https://facebook.com/x"
                + "{|}G{}{|}C{}http://c.example{|}D{}http://d.example{|}E{}http://e.example");
        list = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.listview);
        assertEquals("section,news,pms,section,push,section,link,link,link,link,link,link,section,version,section", rows(list, "type"));
        assertEquals("새 소식", ((MenuAdapter) list.getAdapter()).getItem(1).get("list"));
        // Plain links take link1 to link4 in turn and wrap back to link1. The facebook URL gets
        // its own icon and does not advance the cycle. G has no address and is dropped, which
        // leaves six link rows; "N" at index 1 hides the coupon row.
        assertEquals("link1,link2,facebook,link3,link4,link1", rows(list, "icon").replace("null,", "").replace(",null", ""));

        // "null": 기본 메뉴 없음, 배지 초기화
        Prefs.setString(app, "settings_menu", "null");
        Prefs.setString(app, "settings_links", "");
        list = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.listview);
        assertEquals("section,push,section,version,section", rows(list, "type"));
        // "null" drops the default menu and also resets badge_news.
        assertEquals(0, Prefs.getInt(app, "badge_news", -1));
    }

    @Test
    public void loginRuleDecidesThePointBoxAndItsTap() throws Exception {
        TestBackend.start();
        Prefs.setBoolean(app, "loginPoint", true);
        // 1234567 is shown with grouping separators as "1,234,567 PT".
        Prefs.setInt(app, "apppoint", 1234567);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        TextView title = (TextView) s.findViewById(R.id.point_title);
        TextView point = (TextView) s.findViewById(R.id.point);

        // 아이디 없음 → 로그인 필요, 탭하면 로그인
        assertEquals("로그인이 필요합니다   - ", title.getText().toString());
        s.findViewById(R.id.myPoint).performClick();
        opened(LoginActivity.class);

        // 자동로그인 켜짐(기본값): 아이디가 있어도 isLoggedIn이어야 로그인 상태
        Prefs.setString(app, "byappsID", "tester01");
        SettingsActivity.isLoggedIn = false;
        c.pause().resume();
        assertEquals("로그인이 필요합니다   - ", title.getText().toString());
        SettingsActivity.isLoggedIn = true;
        c.pause().resume();
        assertEquals("적립금   - ", title.getText().toString());
        assertEquals("1,234,567 PT", point.getText().toString());

        // 자동로그인 꺼짐: 아이디만 있으면 로그인 상태 → 적립금 내역
        SettingsActivity.isLoggedIn = false;
        Prefs.setBoolean(app, "auto_login", false);
        Prefs.setInt(app, "apppoint", 999);
        c.pause().resume();
        assertEquals("999 PT", point.getText().toString());
        s.findViewById(R.id.myPoint).performClick();
        assertTrue(next().getStringExtra("url").endsWith("/API6.0/reward_list.php"));

        // 로그인 포인트 꺼짐 + 0 포인트 → 포인트 칸 숨김
        Prefs.setBoolean(app, "loginPoint", false);
        Prefs.setInt(app, "apppoint", 0);
        SettingsActivity t = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With loginPoint off and 0 points, the whole point box is GONE.
        assertEquals(View.GONE, t.findViewById(R.id.myPoint).getVisibility());
    }
}
