package com.daldaro.realcoco;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

/**
 * 회원 로그인 (쇼핑몰 로그인 페이지)
 * 로그인 페이지가 byapps://loginCert?아이디 (자동로그인: byapps://autoLoginCert?{mid,pw,tid}) 를 보내면
 * 메인 웹뷰가 회원 확인 후 byappsID를 저장하고, 이 화면은 loginSource로 돌아감.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set before this screen opens and reset to "" after each return, so a stale target is not
     * reused.
     */
    public static String loginSource = ""; // 로그인 후 돌아갈 곳 ("reload" 또는 URL)

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.activityRegistry.registerActivity(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load ordinary URLs itself.
                if (!url.startsWith("byapps://")) return false;

                String[] arr = url.replaceFirst("byapps://", "").split(Pattern.quote("?"), 2);
                if (arr[0].equals("loginCert") || arr[0].equals("autoLoginCert")) {
                    ByappsWebView main = ((MainActivity) MainActivity.appContext).webFragment.webView;
                    main.new ByappsJsBridge().callAPI(arr[0], arr.length > 1 ? arr[1] : "");
                    returnToSource(main);
                }
                return true;
            }
        });
        LangSettingsActivity.setSubContent(this, webView, R.string.settings_login);

        String home = Prefs.getString(this, "homeurl", "");
        // Only scheme and authority are kept, so any path or query on the home URL is replaced by
        // /member/login.html.
        Uri uri = Uri.parse(home.equals("") ? AppHelper.getBaseUrl(this) : home);
        webView.loadUrl(uri.getScheme() + "://" + uri.getAuthority() + "/member/login.html");
    }

    // 설정에서 온 경우 메인 새로고침, 팝업 웹뷰에서 온 경우 그 웹뷰로
    private void returnToSource(ByappsWebView main) {
        // Read from the main web view's cookies after callAPI has run.
        SettingsActivity.isLoggedIn = main.hasLoginCookies();

        // A popup web view origin gets loginSource through WebviewActivity.pendingLoad; otherwise
        // MainActivity.pendingAction is "reload" when opened from settings, or loginSource.
        if (getIntent().getBooleanExtra("fromPopview", false)) {
            WebviewActivity.pendingLoad = loginSource;
        } else {
            MainActivity.pendingAction = getIntent().getBooleanExtra("fromSettings", false) ? "reload" : loginSource;
        }
        loginSource = "";
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the login page history and closes the screen only when there is none.
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }
}
