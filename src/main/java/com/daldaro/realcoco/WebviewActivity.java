/*
 * Hosts one full-screen web page whose look and behavior come from the launching Intent and from
 * stored preferences. onCreate applies the saved locale, status bar color and orientation.
 * initFromIntent then reads the extras, sets cookies and headers, builds the top bar, popup
 * buttons or bottom tab menu, and initializes and loads the ByappsWebView. Lifecycle callbacks
 * forward pause, resume, activity results and permission results to the web view, and onResume
 * also consumes the static pendingLoad. Rotation handling and the keyboard detector share the web
 * view's keepBottomSize, systemUiChanged and scrollLocked flags to decide when the bottom menu is
 * hidden or laid out again.
 */
package com.daldaro.realcoco;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class WebviewActivity extends AppCompatActivity {

    /**
     * Static reference to the most recently created instance; it serves as the context for the
     * preference reads in this class.
     */
    public static Context activityContext;
    /**
     * Consumed in onResume: "reload" reloads the page, any other non-empty value is loaded as a
     * URL, and the field is then reset to empty.
     */
    public static String pendingLoad = "";

    private String logTag = "*>WebviewActivity";
    /**
     * True for the finish popup page; there, back at the start of history does not finish the
     * activity.
     */
    private boolean isFinishPopup = false;
    private ByappsWebView webView;


    /**
     * Exit animation kind from the "ani" extra: "up" slides out downward, and anything else slides
     * out to the right.
     */
    private String animation;
    public TabMenu bottomMenu;
    public Boolean isBottom;
    public TextView topBarTitle;

    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate");

        AppHelper.activityRegistry.registerActivity(this);

        // 언어 설정
        String setLanguage =
            Prefs.getString(WebviewActivity.this, "set_lang", "");
        // set_lang holds language and country joined by an underscore, e.g. ko_KR gives
        // Locale("ko", "KR"). It is applied before setContentView so the layout's strings use it.
        if (!setLanguage.equals("")) {
            String[] lang = setLanguage.split("_");
            Locale locale = new Locale(lang[0], lang[1]);

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // 상태바 설정
        String statusColor =
            Prefs.getString(WebviewActivity.this, "status_set", "");
        // status_set may hold several |-separated values, and only the first, a color, is used;
        // Pattern.quote is needed because a bare | is regex alternation and would split between
        // every character.
        if (statusColor.equals("")) { statusColor = "#000000"; }
        String[] status_arr = statusColor.split(Pattern.quote("|"));

        if (!ServerConfig.allowRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The system bar background flag must be set for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(Color.parseColor(status_arr[0]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a light status bar color switches to dark status icons so they
            // stay visible.
            if (!AppHelper.isDarkColor(status_arr[0])) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_webview);

        // set webkit
        activityContext = this;

        // CookieSyncManager only matters below Lollipop, matching the startSync and stopSync calls
        // in onResume and onPause.
        CookieSyncManager.createInstance(this);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        // 액티비티 정보 가져오기
        initFromIntent();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();

        // The clients are detached and the reference dropped so the web view no longer calls back
        // into this activity.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView = null;

        finishActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(logTag, "onPause");

        webView.onPause();
        webView.pauseTimers();

        webView.dismissLoading();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }

    }

    @Override
    protected void onResume() {
        if (null == webView) return;

        super.onResume();

        webView.onResume();
        webView.resumeTimers();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }

        // On phones, onConfigurationChanged sets keepBottomSize in landscape; on returning in
        // portrait it is cleared and systemUiChanged is raised so the bottom menu gets laid out
        // again.
        if (webView.keepBottomSize && !AppHelper.isTabletScreen(activityContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.keepBottomSize = false;
                webView.systemUiChanged = true;
            }
        }

        if (webView.systemUiChanged) {
            webView.systemUiChanged = false;

            // The relayout runs 400 ms later and is posted to the bottom menu's own queue, and
            // only when the bottom menu is in use.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (isBottom) {
                        bottomMenu.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.updateBottomMenuLayout();
                            }
                        });
                    }
                }
            }, 400);
        }


        webView.refreshTabMenu(false);

        if (!pendingLoad.equals("")) {
            if (pendingLoad.equals("reload")) {
                webView.reload();
            } else {
                webView.loadUrl(pendingLoad);
            }

            pendingLoad = "";
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results of activities started for the page, such as the image chooser, are handled by
        // the web view.
        webView.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        webView.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!AppHelper.isTabletScreen(activityContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // ROTATION_90 and ROTATION_270 are landscape, so keepBottomSize is true there and
            // false at 0 or 180; tablets leave it unchanged.
            webView.keepBottomSize = (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180);
        }

        // While the keyboard is up, scrollLocked is true and the bottom menu is hidden, so no
        // relayout is scheduled.
        if (webView.scrollLocked) return;

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (isBottom) {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.updateBottomMenuLayout();
                        }
                    });
                }
            }
        }, 400);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {

        // Back is handled in this order: history inside an open popup window; otherwise closing
        // that popup by script; otherwise the main page's history; at the start of history the
        // activity finishes unless it is the finish popup.
        WebView nowWeb = webView;
        if (webView.popupOpened && webView.popupWebView.canGoBack()) {
            nowWeb = webView.popupWebView;
        }
        else if (webView.popupOpened) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.popupWebView.loadUrl("javascript:self.close();");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.popupWebView.evaluateJavascript("self.close()", null);
                    }
                });
            }

            return;
        }
        else if (!webView.canGoBack()) {
            if (!isFinishPopup) {
                finishActivity();
            }
            return;
        } else {
            // Cleared just before the main page steps back; the popup case navigates popupWebView
            // instead.
            webView.suppressPopup = false;
        }

        nowWeb.goBack();
    }

    private void finishActivity() {
        finish();
        // scale_up animates the activity being revealed, and the exit animation depends on the
        // "ani" extra.
        overridePendingTransition(R.anim.scale_up, animation.equals("up") ? R.anim.slide_out_down : R.anim.slide_out_right);
    }

    //---------------------------------------------------------------------------------------------

    private void initFromIntent() {
        Intent intent = getIntent();

        // intent 전달 변수
        Boolean isApi = intent.getBooleanExtra("isApi", false);
        Boolean isTopbar = intent.getBooleanExtra("isTopbar", true);
        isBottom = intent.getBooleanExtra("isBottom", false);
        Boolean finishOnClose = intent.getBooleanExtra("fromSettings", false);

        String topbarTitle = "";
        if (isTopbar && intent.hasExtra("title")) {
            topbarTitle = intent.getStringExtra("title");
        }

        String openURL = intent.getStringExtra("url");
        animation = intent.hasExtra("ani") ? intent.getStringExtra("ani") : "side";

        // The root domain of the URL is the domain the stored cookie is set for.
        String domain = AppHelper.getRootDomain(openURL);

        // set cookie
        String cookie = "";
        // Only API pages receive the saved cookie.
        if (isApi) {

            cookie = AppHelper.getPrefAndClearExpired(getApplicationContext(), "cookie");
        }

        Log.d(logTag, "openURL>>" + openURL);
        Log.d(logTag, "domain>>" + domain);
        Log.d(logTag, "isApi>>"+ isApi);
        Log.d(logTag, "cookie>>"+ cookie);

        if (!cookie.equals("")) {
            CookieManager.getInstance().setCookie(domain, cookie);
        }

        // flush writes the cookie store to persistent storage.
        CookieManager.getInstance().flush();

        // API pages always use utf-8; other pages use the txtencode preference, which also
        // defaults to utf-8.
        String encode_set = "utf-8";
        if (!isApi) {
            encode_set = Prefs.getString(activityContext, "txtencode", "utf-8");
        }

        String naviColor = Prefs.getString(activityContext, "navi_set", "");
        String tabStyle = Prefs.getString(activityContext, "tabstyle", "");
        // Without navi_set, the top bar color is the first field of tabstyle, which defaults to
        // #ffffff|default_1 and so gives #ffffff.
        if (naviColor.equals("")) {
            if (tabStyle.equals("")) { tabStyle = "#ffffff|default_1"; }
            String[] tabStyleArr = tabStyle.split(Pattern.quote("|"));
            naviColor = tabStyleArr[0];
        }


        // 뉴스-쿠폰-푸시 뱃지 숫자
        int news_badge = Prefs.getInt(activityContext, "badge_news", 0);
        int coupon_badge = Prefs.getInt(activityContext, "badge_coupon", 0);
        int push_badge = Prefs.getInt(activityContext, "badge_push", 0);

        // 뉴스 피드
        if (openURL.contains("/API6.0/news_feed.php")) {

            String settings_links = Prefs.getString(activityContext, "settings_links", "");
            topbarTitle = getString(R.string.settings_menu_news);

            if (!settings_links.equals("")) {

                // settings_links holds entries separated by {|}; the first holds title{}url, and
                // an empty or "default" field keeps the built-in value, e.g. "Notice{}default"
                // changes only the title.
                String[] settings_links_arr = settings_links.split(Pattern.quote("{|}"));

                if (!settings_links_arr[0].equals("")) {

                    // our app.
                    String[] our_link_arr = settings_links_arr[0].split(Pattern.quote("{}"));

                    if (!our_link_arr[0].equals("") && !our_link_arr[0].equals("default")) {
                        topbarTitle = our_link_arr[0];
                    }

                    if (our_link_arr.length > 1 && !our_link_arr[1].equals("") && !our_link_arr[1].equals("default")) {
                        openURL = our_link_arr[1];
                    }
                }
            }

            // A settings_menu title takes precedence over one from settings_links.
            String settings_title = findSettingsMenuValue("news");

            if (!settings_title.equals("")) {
                topbarTitle = settings_title;
            }

            if (news_badge > 0) {
                Prefs.setInt(activityContext, "badge_news", 0);
                AppHelper.updateBadge(activityContext, (coupon_badge + push_badge));
            }
        }
        // 푸시 피드
        else if (openURL.contains("/API6.0/push_feed.php")) {

            topbarTitle = getString(R.string.settings_menu_message);

            String settings_title = findSettingsMenuValue("pms");

            if (!settings_title.equals("")) {
                topbarTitle = settings_title;
            }

            if (push_badge > 0) {
                Prefs.setInt(activityContext, "badge_push", 0);
                AppHelper.updateBadge(activityContext, (news_badge + coupon_badge));
            }
        }
        // 쿠폰 피드
        else if (openURL.contains("/API6.0/app_coupon.php")) {

            topbarTitle = getString(R.string.settings_menu_coupon);

            String settings_title = findSettingsMenuValue("coupon");

            if (!settings_title.equals("")) {
                topbarTitle = settings_title;
            }

            if (coupon_badge > 0) {
                Prefs.setInt(activityContext, "badge_coupon", 0);
                AppHelper.updateBadge(activityContext, (news_badge + push_badge));
            }
        }

        // set for button
        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });


        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);

        if (isTopbar) {
            if (topbarTitle.equals("")) {
                // An empty title falls back to the points title on the reward list page, and to
                // the app name elsewhere.
                topbarTitle = openURL.contains("/API6.0/reward_list.php") ? getString(R.string.app_point_title) : getString(R.string.app_name);
            }

            topBarTitle = (TextView) findViewById(R.id.topBartitle);
            topBarTitle.setText(topbarTitle);
            topBarTitle.setSelected(true);

            // A light bar color gets dark title text and a dark back icon.
            if (!AppHelper.isDarkColor(naviColor)) {
                topBarTitle.setTextColor(AppHelper.getColorCompat(activityContext, R.color.text_default));
                closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
            }

            if (naviColor.equals("default")) {
                naviColor = "#ffffff";
            }

            // Plain white uses a background with a bottom line in place of a flat color.
            if (naviColor.equals("#ffffff")) {
                topBar.setBackgroundResource(R.drawable.line_bg_bottom);
            } else {
                topBar.setBackgroundColor(Color.parseColor(naviColor));
            }
        } else {

            topBar.setVisibility(View.GONE);
        }

        // 하단버튼 추가
        LinearLayout bottomButton = (LinearLayout) findViewById(R.id.bottomButton);
        Button closeTodayBtn = null;
        Button closePopBtn = null;

        // With neither a top bar nor a bottom menu, the page is a popup with bottom buttons. The
        // finish popup renames close to quit and sets isFinishPopup, app_popup keeps the
        // close-today button, and other pages hide it.
        if (!isTopbar && !isBottom) {
            bottomButton.setVisibility(View.VISIBLE);

            closeTodayBtn = (Button) findViewById(R.id.closeTodayBtn);
            closePopBtn = (Button) findViewById(R.id.closePopBtn);

            if (openURL.contains("/API6.0/app_finish_popup.php")) {
                isFinishPopup = true;
                closePopBtn.setText(getString(R.string.quit));
            } else if (!openURL.contains("/API6.0/app_popup.php")) {
                closeTodayBtn.setVisibility(View.GONE);
            }
        }

        ProgressBar progressBar = (ProgressBar) findViewById(isTopbar ? R.id.progress_topbar : R.id.progress_horizontal);

        // 하단 메뉴바 추가
        bottomMenu = (TabMenu) findViewById(R.id.bottomMenu);
        // The bottom menu always has the same four tabs, prev, next, reload and close, and is
        // rebuilt after they are added.
        if (isBottom) {
            bottomMenu.clearItems();
            bottomMenu.addItem("prev", "", "", 0);
            bottomMenu.addItem("next", "", "", 0);
            bottomMenu.addItem("reload", "", "", 0);
            bottomMenu.addItem("close", "", "", 0);

            bottomMenu.rebuildTabs();
        }
        else {
            bottomMenu.setVisibility(View.GONE);
        }

        // The top offset is 50 dp converted to pixels when the top bar is shown, and 0 otherwise.
        int topOffset = isTopbar ? AppHelper.dpToPx(this, 50.0F) : 0;

        // init webview
        webView = (ByappsWebView) findViewById(R.id.webview);
        // Popup pages get no progress bar, and !isApi is passed so non-API pages are treated
        // differently from API ones.
        webView.init(
            "webview",
            encode_set,
            !isTopbar && !isBottom ? null : progressBar,
            topOffset,
            !isApi,
            bottomMenu,
            isBottom,
            closeTodayBtn,
            closePopBtn
        );
        webView.finishOnClose = finishOnClose;

        webView.animType = animation;
        webView.homeUrl = openURL;

        Map<String, String> headers = new HashMap<>();
        // API pages send an Authorization header of "aid=" followed by the stored ID, "=", and the
        // member type, which defaults to 1; other pages load without extra headers.
        if (isApi) {
            headers.put("Authorization", "aid=" + Prefs.getString(activityContext, "byappsID", "") + "=" + Prefs.getString(activityContext, "mem_type","1"));
        }

        if (headers.size() > 0) {
            webView.loadUrl(openURL, headers);
        } else {
            webView.loadUrl(openURL);
        }

        // An overlay covering the whole window reports keyboard changes; while the keyboard is
        // shown, scrolling is locked and the bottom menu hidden, and both are restored when it
        // hides.
        KeyboardDetectorView keyboardDetectorView = new KeyboardDetectorView(this);
        addContentView(keyboardDetectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        keyboardDetectorView.setOnShownKeyboard(new KeyboardDetectorView.KeyboardShownListener() {
            @Override
            public void onKeyboardShown() {
                webView.scrollLocked = true;

                if (isBottom && bottomMenu.getVisibility() == View.VISIBLE) {
                    bottomMenu.setVisibility(View.GONE);
                }
            }
        });

        keyboardDetectorView.setOnHiddenKeyboard(new KeyboardDetectorView.KeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                webView.scrollLocked = false;

                if (isBottom && bottomMenu.getVisibility() == View.GONE) {
                    bottomMenu.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * settings_menu holds entries separated by {|}, each in the form type{}title. The method
     * returns the title of the first entry whose type matches, or an empty string; e.g.
     * "news{}Updates{|}pms{}Inbox" with "pms" returns "Inbox".
     */
    public String findSettingsMenuValue(String type) {

        String settingsMenu = Prefs.getString(activityContext, "settings_menu", "");

        if (!settingsMenu.equals("")) {

            String[] settingsMenus = settingsMenu.split(Pattern.quote("{|}"));

            for (int i=0; i<settingsMenus.length; i++) {

                if (!settingsMenus[i].equals("")) {

                    String[] setNamesArr = settingsMenus[i].split(Pattern.quote("{}"));

                    if (setNamesArr[0].equals(type)) {

                        return setNamesArr[1];
                    }
                }
            }
        }

        return "";
    }

    // 타이틀 수정
    public void setTopBarTitle(String title) {
        // The view is looked up on every call, so this also works when topBarTitle was never
        // assigned because the top bar is hidden.
        TextView topBartitle = (TextView) findViewById(R.id.topBartitle);
        topBartitle.setText(title);
    }

    public void handleUrl(String link) {
        // byapps scheme 처리
        if (link.startsWith("byapps://")) {

            if (link.startsWith("byapps://js_")) {
                final String js = link.replaceFirst("byapps://js_", "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(js, null);
                    }
                });

                return;
            }
            else if (link.equals("byapps://clearCache")) {
                webView.clearCache(true);
                webView.clearCacheDir(null);

                Toast.makeText(activityContext, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();

                return;
            }
            else if (link.equals("byapps://deBug")) {
                WebView.setWebContentsDebuggingEnabled(true);

                Toast.makeText(activityContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();

                return;
            }
            else {
                link = link.replaceFirst("byapps://", "http://");
            }
        }

        // Every link that reaches this point is opened with an empty referer.
        webView.openAddressWithReferer(link, "");
    }
}
