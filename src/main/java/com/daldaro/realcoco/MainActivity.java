/*
 * Runs the app's main screen, which wraps the shop's web pages in a pager of web and landing
 * fragments and handles startup, server settings, push, shortcuts, popups and login injection
 * around them. onCreate sets the locale and orientation, stores itself in the static appContext,
 * builds the pager from cached settings if there are any, then opens the splash, gathers device
 * identifiers and posts the app log. The server reply goes through handleInitResponse, which saves
 * preferences, decides on popups, updates and cache clearing, and then calls onSettingsLoaded to
 * act on them. Most methods reach the page through webFragment.webView, which exists only after
 * setupPager has run, so many calls sit inside catch-all blocks. The lifecycle callbacks resend
 * the log when the day changes, repeat auto-login after half an hour, and forward results and back
 * presses to the web view.
 */
package com.daldaro.realcoco;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메인액티비티
 *
 */
public class MainActivity extends AppCompatActivity implements InstallReferrerStateListener {

    /**
     * Set to this activity in onCreate before anything else uses it, and cast back to MainActivity
     * in updateBadges callers and onNewIntent, so it is null until the first onCreate and always
     * points at the latest instance.
     */
    public static Context appContext;
    private String logTag = "*>MainActivity";

    /**
     * Read in onResume: "reload" reloads the main web view, and any other non-empty value is
     * passed to AppHelper.goMainWeb. It is then reset to "" so it runs once.
     */
    public static String pendingAction = ""; // 열릴 URL 임시 저장 변수
    /**
     * Opened by openPendingUrl after a 1.5 second delay and reset to "" once opened.
     */
    private String pendingOpenUrl = "";

    /**
     * Assigned in onCreate from the main_viewpager layout; setupPager gives it its adapter.
     */
    public CustomViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    /**
     * Assigned only in setupPager, so it stays null until either onCreate finds cached settings or
     * the first server reply arrives, and onDestroy sets it back to null.
     */
    public MainFragment webFragment;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 2000 ms of it leads to finishing.
     */
    private long lastBackPressTime;
    /**
     * Stays "init" until onSettingsLoaded first stores today's date. onResume skips the badge
     * refresh while it is "init" and resends the app log once the stored date differs from today.
     */
    private String lastLaunchDate = "init";
    private RelativeLayout topLayout;
    private TabMenu bottomMenu;

    /**
     * Set by handleInitResponse only when the server's updatever is later than the installed
     * version; onSettingsLoaded then shows the update dialog unless the service has expired.
     */
    private boolean hasUpdate = false;
    /**
     * Server "forceupdate" value: "force1" gives a single update button, "force2" gives update
     * plus quit, and anything else gives an optional yes/no prompt.
     */
    private String forceUpdateType = "";
    /**
     * Shared by the update prompt and the exit confirmation in handleBackPressFinish; each builder
     * dismisses or overwrites the previous instance.
     */
    private CustomDialog updateDialog;
    private CustomDialog popupDialog;

    /**
     * Set when the server asks for the app popup page and no banner popup is configured;
     * onSettingsLoaded consumes it once and resets it.
     */
    private boolean appPopupPending = false;
    /**
     * When true, onSettingsLoaded opens no banner or popup page, so a page opened from a push,
     * shortcut or the notice screen is not covered by a popup.
     */
    private boolean suppressPopup = false;

    /**
     * Set when the server's clear_cache token differs from the stored clearDate; onSettingsLoaded
     * then clears the web view cache.
     */
    private boolean clearCacheFlag = false;
    /**
     * Makes the finish-popup page open at most once per activity instance, so a later back press
     * falls through to the exit confirmation.
     */
    private boolean finishPopupShown = false;

    /**
     * The banner shown at start (from spop_* fields); openPopBanner clears the idx, url and image
     * fields after launching it.
     */
    private String popupIdx = "";
    private String popupImage = "";
    private String popupUrl = "";
    /**
     * The banner shown on exit (from epop_* fields); handleBackPressFinish shows it once and then
     * clears all three fields.
     */
    private String extraPopupIdx = "";
    private String extraPopupImage = "";
    private String extraPopupUrl = "";

    /**
     * Epoch seconds of the last injected login script, or -1 if none has run yet; onResume repeats
     * auto-login only once it is more than 1800 seconds old.
     */
    private long lastLoadTime = -1;

    /**
     * Connected in onCreate with this activity as listener; the connection is closed at the end of
     * onInstallReferrerSetupFinished.
     */
    private InstallReferrerClient referrerClient;
    /**
     * Request code for the notice screen started from showStartupNotice; its result reaches the
     * web view through onActivityResult.
     */
    private int noticeRequestCode = 1001;

    /**
     * Set only when setupPager builds the two-page layout, so updateBadges skips it in the
     * single-page layout.
     */
    private LandingFragment menuFragment = null;

    /**
     * 화면회전 감지
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        // Fires whenever the accelerometer-rotation setting changes; the observer is registered in
        // onResume and removed in onPause, onUserLeaveHint and onDestroy, and only while
        // ServerConfig.allowRotation is on.
        @Override
        public void onChange(boolean selfChange) {
            // 회전 상태 저장
            ((ByappsApplication) getApplication()).rotation = getWindowManager().getDefaultDisplay()
                    .getRotation();

            // The current display rotation is saved in the application object first, so it is
            // already current when AppHelper.applyOrientation runs.
            AppHelper.applyOrientation(MainActivity.this);

        }
    };

    /**
     * 팝업 배너 표시
     *
     * @param sIdx            팝업설정 인덱스
     * @param sUrl            팝업클릭시 열릴 URL
     * @param sImg            팝업이미지
     * @param sLogUrl         로그전송용URL
     */
    private void openPopBanner(String sIdx, String sUrl, String sImg, String sLogUrl) {
        // Starts PopBannerActivity with the popup index, target URL, image URL and log endpoint as
        // extras; the banner screen itself handles display and click logging.
        Intent popupActivity = new Intent(appContext, PopBannerActivity.class);
        popupActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        popupActivity.putExtra("openidx", sIdx);
        popupActivity.putExtra("openurl", sUrl);
        popupActivity.putExtra("imgurl", sImg);
        popupActivity.putExtra("apiurl", sLogUrl);
        startActivity(popupActivity);

        // Only the start-banner fields are cleared, which stops onSettingsLoaded from opening the
        // same banner again; the exit-banner fields are cleared by handleBackPressFinish instead.
        popupIdx = "";
        popupUrl = "";
        popupImage = "";
    }

    /**
     * FCM 등록&토큰 가져오기
     */
    private void fetchPushToken() {
        // Asks Firebase for the instance token; a non-empty token goes to sendPushToken, which
        // posts it only when it differs from the stored device_id, and then the push topics are
        // subscribed. Failures and exceptions are ignored, so a missing token just leaves the
        // stored one in place.
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String sPushID = instanceIdResult.getToken();
                            if (sPushID != null && !sPushID.equals("")) {
                                sendPushToken(sPushID);
                                updatePushTopics(true);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * (구)카페24 자동로그인
     */
    private void loginCafe24Shop() {
        // Reads the stored member id, the encrypted password and its key; the password is
        // decrypted only when present.
        String sId = Prefs.getString(getApplicationContext(), "byappsID", "");
        String sPw = Prefs.getString(getApplicationContext(), "shop_key", "");
        final String sLoginKey = Prefs.getString(getApplicationContext(), "shop_login_key", "");
        if (!sPw.equals("")) {
            try {
                // If decryption throws, sPw keeps the stored encrypted text, because the
                // assignment never happens.
                sPw = AppHelper.decrypt(sPw, sLoginKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With both id and password it runs the two-step login below; with only an id it falls
        // back to openSnsLogin; with no id nothing happens.
        if (!sId.equals("") && !sPw.equals("")) {
            final String sUserAgent = System.getProperty("http.agent");
            // Builds the JSON auth string by hand; JSONObject.quote wraps each credential in
            // quotes and escapes quotes and backslashes inside it, so the string stays valid JSON.
            final String sReqParams = "{\"adminLoginForm::member_id\":" + JSONObject.quote(sId)
                    + ",\"adminLoginForm::member_passwd\":" + JSONObject.quote(sPw)
                    + ",\"adminLoginForm::check_save_id\":\"\"}";
            final String sLoginId = sId;
            final String sLoginPw = sPw;

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String sAuthResult) {
                    // A non-empty reply is taken as the encrypted auth string: it is saved as
                    // shop_token and posted to shop_login_exe, or to the fixed default endpoint
                    // when that preference is empty. An empty reply falls back to the plain form
                    // login.
                    if (!sAuthResult.equals("")) {
                        Prefs.setString(getApplicationContext(), "shop_token", sAuthResult);
                        String sClientID = Prefs
                                .getString(getApplicationContext(), "shop_client_id", "");
                        String sUri = Prefs
                                .getString(getApplicationContext(), "shop_login_exe", "");
                        if (sUri.equals("")) {
                            sUri = "https://m.shop.example/openapi/member/v2/login/";
                        }
                        final String sLoginUrl = sUri;

                        // shop_no defaults to "1" from mem_type. The marker suffix is glued
                        // straight onto the user agent with no separator, so it becomes part of
                        // app_user_agent, and only the encrypted string is URL-encoded.
                        String sParams = "shop_no=" + Prefs.getString(getApplicationContext(), "mem_type", "1")
                                + "&client_id=" + sClientID
                                + "&app_user_agent=" + System.getProperty("http.agent")
                                + "from@APP_BYAPPS_ANDROID"
                                + "&encrypted_str=" + AppHelper.urlEncode(sAuthResult);
                        injectLoginRequest(sLoginUrl, sParams, "reload", 1000);
                    } else {
                        // Fallback: posts the id and password as a form to the relative login
                        // path, so the page's own origin receives them, and reloads on success.
                        injectLoginRequest("/exec/front/Member/login/",
                                "member_id=" + AppHelper.urlEncode(sLoginId) + "&member_passwd=" + AppHelper.urlEncode(sLoginPw), "reload",
                                1000);
                    }
                }
            };
            // A failed encryption request takes the same plain form-login fallback as an empty
            // reply.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    injectLoginRequest("/exec/front/Member/login/",
                            "member_id=" + AppHelper.urlEncode(sLoginId) + "&member_passwd=" + AppHelper.urlEncode(sLoginPw), "reload",
                            1000);
                }
            };

            // POSTs auth_string and auth_mode=encrypt as form fields, sending the device's
            // http.agent as the User-Agent.
            StringRequest request = new StringRequest(Request.Method.POST,
                    "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php", listener, errorListener) {
                @Override
                protected java.util.Map<String, String> getParams() {
                    java.util.Map<String, String> params = new java.util.HashMap<String, String>();

                    params.put("auth_string", sReqParams);
                    params.put("auth_mode", "encrypt");

                    return params;
                }

                @Override
                public java.util.Map<String, String> getHeaders() {
                    java.util.Map<String, String> headers = new java.util.HashMap<String, String>();

                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("User-Agent", sUserAgent);

                    return headers;
                }

            };
            RequestManager.getInstance(appContext).getRequestQueue().add(request);
        } else if (!sId.equals("")) {
            openSnsLogin();
        }
    }

    /**
     * 쿠키 설정
     *
     * @param sNameVal 쿠키 이름,값
     * @param iTime    쿠키 유지일수
     */
    private void setCookie(String sNameVal, int iTime) {
        // Sets a cookie on the root domain of homeurl, falling back to AppHelper.getBaseUrl when
        // homeurl is empty, and flushes it so it is stored right away.
        CookieManager cookieManager = CookieManager.getInstance();

        String sUrl = Prefs.getString(appContext, "homeurl", "");
        if (sUrl.equals("")) {
            sUrl = AppHelper.getBaseUrl(appContext);
        }
        sUrl = AppHelper.getRootDomain(sUrl);

        // Days become seconds before the expiry string is built; for example 7 days gives
        // 7*60*60*24 = 604800 seconds.
        String sExpires = AppHelper.getCookieExpires(iTime * 60 * 60 * 24);
        cookieManager.setCookie(sUrl, sNameVal + "; expires=" + sExpires);
        cookieManager.flush();
    }

    /**
     * 스플래시이미지 로드(리소스 연결) / 임시 저장
     *
     * @param sUrl 스플래시URL
     * @param sName 스플래시 구분
     */
    private void loadSplashImage(final String sUrl, final String sName) {
        // Any URL containing ".gif" is streamed byte for byte by SplashDownloadTask so the
        // animation survives. Other images are decoded by Volley and written again as PNG by
        // saveSplashBitmap.
        if (sUrl.contains(".gif")) {
            SplashDownloadTask task = new SplashDownloadTask();
            task.execute(sUrl);
        } else {

            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    saveSplashBitmap(bitmap);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            // Max width and height of 0 ask Volley for the full-size bitmap without downscaling;
            // errors are ignored, so savedsplash stays unchanged and refreshSplash tries again on
            // the next settings load.
            ImageRequest request = new ImageRequest(sUrl, listener, 0, 0,
                    ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);

            RequestManager.getInstance(appContext).getRequestQueue().add(request);
        }

    }

    /**
     * 스플래시 비트맵 저장 / 임시 적용구성 / 적용-임시 저장
     *
     * @param bm 비트맵
     */
    private void saveSplashBitmap(Bitmap bm) {
        // Writes into the app's private files directory, creating it if needed and overwriting any
        // earlier splash.png.
        String path = getFilesDir().getAbsolutePath();
        File sd = new File(path);
        if (!sd.exists()) {
            sd.mkdirs();
        }
        File file = new File(path + "/splash.png");
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 has no effect on PNG, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            // newsplash points at the saved file, and savedsplash records the splash URL read at
            // this moment, which refreshSplash compares against to skip repeat downloads.
            String sSplash = Prefs.getString(appContext, "splash", "");
            Prefs.setString(appContext, "newsplash", path + "/splash.png");
            Prefs.setString(appContext, "savedsplash", sSplash);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 스플래시액티비티 열기
     */
    private void openSplashActivity() {
        // Shows the splash screen over this activity while startup work continues in the
        // background.
        Intent tSplash = new Intent(appContext, SplashActivity.class);
        tSplash.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        MainActivity.this.startActivity(tSplash);
    }


    /**
     * 기기 Anddroid ID 수집&저장
     *
     * @param isLogging 로그저장여부
     */
    private void storeAndroidId(Boolean isLogging) {
        // Saves ANDROID_ID as app_uid and as a seven-day bars_uuid cookie; any exception leaves
        // both unset.
        Log.d(logTag, "storeOpenUDID:" + isLogging);
        try {
            String sUid = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Prefs.setString(appContext, "app_uid", sUid);
            setCookie("bars_uuid=" + sUid, 7);
        } catch (Exception e) {

        }

        // Only the call from onSettingsLoaded passes true, which happens when app_uid was still
        // empty after the first reply; the log is then resent so the server receives the id.
        // initStartup passes false because onCreate calls sendAppLog right after it.
        if (isLogging) {
            openPendingUrl();
            sendAppLog(); // 앱로그
        }
    }

    /**
     * 푸시 토픽 구독/해지 처리
     *
     * @param isOn 구독여부
     */
    private void updatePushTopics(Boolean isOn) {
        // Subscribing adds four topics: the base topic, its language variant, and the trigger
        // topic plus its language variant. Unsubscribing removes only the base topic and its
        // language variant.
        String sLang = AppHelper.getLanguageShort(appContext);
        try {

            if (isOn) {
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID"); // byapps topic
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID-" + sLang);

                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID" + "-trigger"); // 추가 topic
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-YOUR_APP_ID-trigger" + "-" + sLang);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-YOUR_APP_ID"); // byapps topic
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-YOUR_APP_ID-" + sLang);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 열기 URL 열기(푸시 및 단축아이콘 타입)
     */
    private void openPendingUrl() {
        // Does nothing while pendingOpenUrl is empty. Otherwise it sets suppressPopup so no popup
        // opens over the target page, waits 1500 ms, opens the URL in WebviewActivity and clears
        // it.
        if (!pendingOpenUrl.equals("")) {
            suppressPopup = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.openWebView(pendingOpenUrl);
                    pendingOpenUrl = "";
                }
            }, 1500);
        }
    }

    /**
     * 페이지 설정 처리
     *
     * @param sExpose 랜딩 사용 여부
     */
    private void setupPager(String sExpose) {
        // "Y" builds the two-page adapter (web plus landing) with an offscreen limit of 1, so both
        // fragments stay alive; any other value builds only the web page. webFragment and
        // menuFragment are assigned only here.
        if (sExpose.equals("Y")) {
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), 2);
            webFragment = pagerAdapter.getWebFragment();
            menuFragment = pagerAdapter.getLandingFragment();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(1);
        } else {
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), 1);
            webFragment = pagerAdapter.getWebFragment();
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * 동적 단축아이콘 설정(api 26)
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void updateDynamicShortcuts() {
        // The appShortcut preference holds entries separated by "{|}", each "title{}url". For
        // example "Cart{}/basket{|}News{}/news" gives two shortcuts with ids appshortcut0 and
        // appshortcut1 and the cart and news icons.
        String sShortcut = Prefs.getString(appContext, "appShortcut", "");
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);


        Intent intent = new Intent(appContext, MainActivity.class);

        // Pattern.quote is needed because braces and the pipe are regex metacharacters in
        // String.split.
        String[] sSplit = sShortcut.split(Pattern.quote("{|}"));

        List<ShortcutInfo> shortcuts = new ArrayList<>();

        for (int i = 0; i < sSplit.length; i++) {
            if (!sSplit[i].equals("")) {
                String[] sSplit2 = sSplit[i].split(Pattern.quote("{}"));
                // Entries missing a title or a URL are skipped, but i still advances, so shortcut
                // ids follow entry positions rather than a running count.
                if (sSplit2.length > 1 && !sSplit2[0].equals("") && !sSplit2[1].equals("")) { // 제목, URL
                    int iResId = R.drawable.icon_shortcut;
                    // The icon comes from the first keyword that matches, checked in this order;
                    // for example "/mypage/order_list" gets the order icon because "order" is
                    // tested before "mypage". A URL with no keyword keeps the generic icon.
                    String sSplitLower = sSplit2[1].toLowerCase();
                    if (sSplitLower.contains("cart") || sSplitLower.contains("basket")) {
                        iResId = R.drawable.icon_shortcut_cart;
                    } else if (sSplitLower.contains("coupon")) {
                        iResId = R.drawable.icon_shortcut_coupon;
                    } else if (sSplitLower.contains("push")) {
                        iResId = R.drawable.icon_shortcut_push;
                    } else if (sSplitLower.contains("news")) {
                        iResId = R.drawable.icon_shortcut_news;
                    } else if (sSplitLower.contains("settings")) {
                        iResId = R.drawable.icon_shortcut_settings;
                    } else if (sSplitLower.contains("delivery") || sSplitLower.contains("ship")) {
                        iResId = R.drawable.icon_shortcut_delivery;
                    } else if (sSplitLower.contains("order")) {
                        iResId = R.drawable.icon_shortcut_order;
                    } else if (sSplitLower.contains("mypage") || sSplitLower.contains("myshop")) {
                        iResId = R.drawable.icon_shortcut_mypage;
                    }
                    // Each shortcut starts MainActivity with ACTION_MAIN and an openurl extra,
                    // which onNewIntent turns into the page to open.
                    ShortcutInfo new_shortcut = new ShortcutInfo.Builder(appContext, "appshortcut" + i)
                            .setIntent(intent.setAction(Intent.ACTION_MAIN)
                                    .putExtra("openurl", "" + sSplit2[1]))
                            .setShortLabel("" + sSplit2[0])
                            .setIcon(Icon.createWithResource(appContext, iResId))
                            .build();

                    shortcuts.add(new_shortcut);
                }
            }
        }

        // Replaces the whole dynamic set; an empty preference splits into one empty entry, giving
        // an empty list that removes all dynamic shortcuts.
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * 홈화면 단축아이콘 추가
     */
    private void addHomeShortcut() {
        // On API 26 and later it asks the launcher to pin a shortcut, if pinning is supported,
        // using the app name as the shortcut id. Older versions send the legacy install-shortcut
        // broadcast with duplicates turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent shortcutIntent = new Intent(appContext, MainActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(appContext, getString(R.string.app_name))
                                .setIntent(shortcutIntent)
                                .setShortLabel(getString(R.string.app_name))
                                .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_launcher))
                                .build();
                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(pinShortcutInfo);

                // The broadcast PendingIntent is passed so the launcher can report success;
                // nothing in this class receives that broadcast.
                PendingIntent successCallback = PendingIntent.getBroadcast(
                        appContext, 0, pinnedShortcutCallbackIntent, 0);
                shortcutManager
                        .requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
            }
        } else {
            String appPackage = appContext.getPackageName();

            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(appContext, appPackage + ".MainActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher));
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            sendBroadcast(intent);
        }
    }


    /**
     * Shows the prompt for the server's updatever (default "1.0"), first dismissing any update
     * dialog that is still showing so two never stack.
     */
    private void showUpdateDialog() {
        String updateVer = Prefs.getString(appContext, "updatever", "1.0");
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        // force1: one button that opens the store and closes the dialog.
        if (forceUpdateType.equals("force1")) { // update only
            updateDialog = new CustomDialog(appContext,
                    getString(R.string.app_name),
                    String.format(getString(R.string.update_version_force), updateVer), "",
                    Gravity.CENTER, getString(android.R.string.yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarketPage();

                            updateDialog.dismiss();

                        }

                    });
        } else if (forceUpdateType.equals("force2")) {// update & quit
            updateDialog = new CustomDialog(appContext,
                    getString(R.string.app_name),
                    String.format(getString(R.string.update_version_force), updateVer),
                    Gravity.CENTER, getString(android.R.string.yes), getString(R.string.quit),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarketPage();

                        }

                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    finish();
                }

            });
        } else {//select update
            updateDialog = new CustomDialog(appContext,
                    getString(R.string.app_name),
                    String.format(getString(R.string.update_version), updateVer), Gravity.CENTER,
                    getString(android.R.string.yes), getString(android.R.string.no),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarketPage();

                            updateDialog.dismiss();

                        }

                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();

                }

            });
        }
        updateDialog.show();
    }

    /**
     * 구글플레이 호환성체크
     *
     * @return boolean
     */
    private boolean checkPlayServices() {
        // Returns true only on ConnectionResult.SUCCESS. A message showing the result code appears
        // only when the error can be resolved by the user; other failures return false silently.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(appContext);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                MainActivity.this.showMessage(
                        "Google Play is Not available(" + result + ")", false);
            }

            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any listed su binary, su-manager package directory or hidden su path
     * exists.
     */
    private static boolean hasSuBinary() {

        String[] places = {"/sbin/su", "/system/su", "/system/bin/su", "/system/sbin/su",
                "/system/xbin/su", "/system/xbin/mu", "/system/bin/.ext/.su",
                "/system/usr/su-backup", "/data/data/com.noshufou.android.su",
                "/system/app/Superuser.apk", "/system/app/su.apk", "/system/bin/.ext",
                "/system/xbin/.ext", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

        for (String where : places) {
            if (new File(where).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * First tries to run su directly; if that throws, it falls back to isDeviceRooted. A detected
     * root shows a dialog that cannot be cancelled and closes the activity. It uses appContext, so
     * it has to run after onCreate has set it.
     */
    private void showRootWarning() {
        boolean rooted = false;

        try {
            Runtime.getRuntime().exec("su");
            rooted = true;
        } catch (Exception e) {
            // Exception means that it was not possible to run su,
            // in short your device is not rooted (as far as this method can tell)
        }

        if (!rooted) {
            rooted = isDeviceRooted();
        }

        if (rooted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.rooting_check))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
        }
    }

    /**
     * Short-circuits in order: file check, running su, which su, then test-keys in the build tags.
     */
    public static boolean isDeviceRooted() {
        return hasSuBinary() || canRunSu() || hasSuViaWhich() || hasTestKeys();
    }

    /**
     * Counts as rooted whenever the su process starts, whatever its exit status; both Errors and
     * Exceptions mean not rooted.
     */
    private static boolean canRunSu() {

        try {
            Runtime.getRuntime().exec("su");
            return true;
        } catch (Error | Exception e) {
            return false;
        }
    }

    /**
     * Any line of output from which means su is on the path; the process is destroyed in finally
     * on every route out.
     */
    private static boolean hasSuViaWhich() {

        java.lang.Process process = null;
        try {

            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * test-keys in Build.TAGS marks a build signed with test keys rather than release keys.
     */
    private static boolean hasTestKeys() {

        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * SNS로그인 겸용 자동로그인 처리
     */
    private void openSnsLogin() {
        // Runs only when sns_login_url is set, loading that URL in a hidden iframe through
        // injectLoginRequest after one second, with the current page passed as returnUrl.
        final String sLoginUrl = Prefs.getString(appContext, "sns_login_url", "");
        if (!sLoginUrl.equals("")) {
            String sHomeUrl = Prefs.getString(appContext, "homeurl", "");
            if (sHomeUrl.equals("")) {
                sHomeUrl = AppHelper.getBaseUrl(appContext);
            }
            injectLoginRequest(sLoginUrl, "", "sns", 1000);
        }
    }

    /**
     * 스플래시이미지 재적용
     */
    private void refreshSplash() {
        // Downloads the splash again only when a splash URL is set and differs from the URL
        // recorded at the last successful save.
        String sSplashUrl = Prefs.getString(appContext, "splash", "");
        String sSavedSplash = Prefs.getString(appContext, "savedsplash", "");
        if (!sSplashUrl.equals("") && !sSplashUrl.equals(sSavedSplash)) {
            loadSplashImage(sSplashUrl, "Splash");
        }
    }


    /**
     * 개별 페이지용 스크립트 다운로드
     */
    private void downloadInjectScript() {
        // POSTs the app id, uid, language and versions to the script endpoint. A non-empty reply
        // is stored as inject_js_set, and after 500 ms the web view's menuFlag is set on its own
        // thread. Errors are ignored.
        final String sUid = Prefs.getString(appContext, "app_uid", "");
        final String sLang = AppHelper.getLanguageShort(appContext);
        final String sAppVer = AppHelper.getAppVersion(appContext);
        Log.d(logTag, "download_inject_script:" + ServerConfig.serverUrl + ServerConfig.appScriptPath);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    Prefs.setString(appContext, "inject_js_set", response);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Both catch blocks cover webFragment or its web view still being null
                            // when the delayed task runs.
                            try {
                                webFragment.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            webFragment.webView.menuFlag = true;
                                        } catch (Exception e) {

                                        }

                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    }, 500);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        StringRequest request = new StringRequest(
                Request.Method.POST,
                ServerConfig.serverUrl + ServerConfig.appScriptPath, listener, errorListener) {
            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<String, String>();

                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", sUid);
                params.put("app_os", "android");
                params.put("app_lang", sLang);
                params.put("byapps_ver", "6.0");
                params.put("app_ver", sAppVer);

                return params;
            }

            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<String, String>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The stored cookie string (expired entries are dropped by getPrefAndClearExpired)
                // is sent only when non-empty, and each reply's Set-Cookie value replaces it
                // below.
                if (!AppHelper.getPrefAndClearExpired(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppHelper.getPrefAndClearExpired(appContext, "cookie"));
                }

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                String sCookies = networkResponse.headers.get("Set-Cookie");
                AppHelper.saveStringPref(appContext, "cookie", sCookies);
                return super.parseNetworkResponse(networkResponse);
            }
        };
        RequestManager.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * 종료확인창
     */
    private void handleBackPressFinish() {
        // Chooses one exit action in priority order: the exit banner (shown once, then cleared),
        // the finish-popup page (once per instance, and not if dismissed today), a yes/no exit
        // dialog when finish_popup is on, or else the double-press rule.
        Boolean finishAppExtraPop = Prefs.getBoolean(appContext, "finish_app_popup", false);
        Boolean finishAppPop = Prefs.getBoolean(appContext, "finish_popup", false);
        String sNotTodayFinish = Prefs.getString(appContext, "notToday_rp", "");

        if (!extraPopupIdx.equals("") && !extraPopupImage.equals("")
                && !extraPopupUrl.equals("")) {
            openPopBanner(extraPopupIdx, extraPopupUrl, extraPopupImage,
                    ServerConfig.serverUrl + "/API6.0/app_finish_popup.php");

            extraPopupIdx = "";
            extraPopupUrl = "";
            extraPopupImage = "";
        } else if (!finishPopupShown && finishAppExtraPop && !sNotTodayFinish.equals(AppHelper.getTodayDate())) {
            openWebView(ServerConfig.serverUrl + "/API6.0/app_finish_popup.php");
            finishPopupShown = true;
        } else if (finishAppPop) {
            updateDialog = new CustomDialog(appContext,
                    getString(R.string.app_name),
                    String.format(getString(R.string.back_finish_popup),
                            getString(R.string.app_name)), Gravity.CENTER,
                    getString(android.R.string.yes), getString(android.R.string.no),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishing also ends any live-shopping screen still open, since those
                            // hold their own static instance.
                            finish();

                            if (ShoppingLive.instance != null) {
                                ((ShoppingLive) ShoppingLive.instance).finishLive();
                            }
                            if (ShoppingLive2.instance != null) {
                                ((ShoppingLive2) ShoppingLive2.instance).finishLive();
                            }

                            updateDialog.dismiss();

                        }

                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Choosing no clears the web view's suppressPopup, so the next back press is
                    // handled normally.
                    webFragment.webView.suppressPopup = false;
                    updateDialog.dismiss();
                }

            });
            updateDialog.show();
        } else {
            // Called from onBackPressed only after a second press within 2 seconds, so this check
            // normally finishes at once; for example, presses 1.5 s apart give 1500 < 2000 and the
            // app exits.
            if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
            } else {
                finish();
                if (ShoppingLive.instance != null) {
                    ((ShoppingLive) ShoppingLive.instance).finishLive();
                }
                if (ShoppingLive2.instance != null) {
                    ((ShoppingLive2) ShoppingLive2.instance).finishLive();
                }
            }
        }
    }

    /**
     * 마켓페이지로 연결(업데이트용)
     */
    private void openMarketPage() {
        String packageID = Prefs.getString(appContext, "packagename", ""); // 패키지명

        if (packageID.equals("")) {
            packageID = appContext.getPackageName();
        }

        if (packageID.equals("byapps")) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://market.example/market/?id=YOUR_APP_ID")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageID)));
        }
    }

    /**
     * 시작 이후 처리(FCM 토큰 및 GAID 요청)
     */
    private void initStartup() {

        // Gets the push token, the Android ID cookie and the advertising id ready before
        // sendAppLog posts them; onCreate calls sendAppLog right after this.
        final String sUid = Prefs.getString(appContext, "app_uid", "");
        String sGcmID = Prefs.getString(appContext, "device_id", "");
        String sGaid = Prefs.getString(appContext, "app_gaid", "");
        Long sRegisteredAt = Prefs.getLong(appContext, "reg_time", 0L);

        // 푸시토큰
        fetchPushToken();

        // Android ID 취득
        if (sUid.equals("")) {
            // With no stored uid it reads ANDROID_ID without sending a log; otherwise it only
            // refreshes the seven-day uid cookie.
            storeAndroidId(false);
        } else {
            setCookie("bars_uuid=" + sUid, 7); // app uid 쿠키저장
        }

        if (ServerConfig.isDebug) {
            // Debug builds refresh registration every 14 days: reg_time is in epoch seconds, so
            // 86400*14 = 1209600 seconds are added before comparing with the current time in
            // seconds.
            if (!sGcmID.equals("") && sRegisteredAt + 86400 * 14 < System.currentTimeMillis() / 1000) {
                sGcmID = "";
                sGaid = "";
            }

        }
        // An empty token, or one with the old APA9 prefix, asks for the token again, but only when
        // Play services are available.
        if (sGcmID.equals("") || sGcmID.startsWith("APA9")) {
            if (checkPlayServices()) {
                fetchPushToken();
            }
        }

        // GAID request
        if (sGaid.equals("")) {
            // The advertising id is read on a background thread, because AdvertisingIdClient
            // blocks and cannot run on the main thread.
            new GaidFetchTask().execute();
        }
    }

    /**
     * 설정 로드 이후 처리
     */
    private void onSettingsLoaded() {
        // Runs at the end of every successful handleInitResponse. It applies the stored settings
        // to the UI, opens at most one start popup, shows the expiry or update dialog, and sets up
        // shortcuts.
        Log.d(logTag, "loaded_settings");

        AppHelper.retargetApi.reload();

        applyStatusBarColor();

        // Without a web view the rest is skipped, including the isRunning reset at the end.
        if (webFragment.webView == null) {
            return;
        }

        // badges
        ((MainActivity) appContext).updateBadges();

        // splash check
        refreshSplash();

        // 팝업 배너
        if (!suppressPopup) {
            Log.d(logTag, "sPopIdx:" + popupIdx + "/sPopImg:" + popupImage + "/sPopUrl:"
                    + popupUrl);
            // The banner needs all three fields and isRunning; it opens 1 second later, on the web
            // view's thread. The app popup page is the alternative, used only when no banner was
            // set.
            if (!popupIdx.equals("") && !popupImage.equals("") && !popupUrl
                    .equals("") && ByappsApplication.isRunning) {
                // (개별 팝업의 경우 1초 딜레이 추가)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webFragment.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                openPopBanner(popupIdx, popupUrl, popupImage,
                                        ServerConfig.serverUrl + "/API6.0/app_popup.php");
                            }
                        });
                    }
                }, 1000);
            } else if (appPopupPending) {
                if (ByappsApplication.isRunning) {
                    appPopupPending = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openWebView(
                                    ServerConfig.serverUrl + "/API6.0/app_popup.php");
                        }
                    }, 1000);
                }
            }
        }

        // get check date
        lastLaunchDate = AppHelper.getTodayDate();

        // An expire value of "Y" shows a dialog that cannot be cancelled and finishes the
        // activity, and the update prompt is skipped in that case.
        if (Prefs.getString(appContext, "expire", "").equals("Y")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.service_end)).setPositiveButton(
                    getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        } else if (hasUpdate) {
            showUpdateDialog();
        }

        if (Prefs.getString(appContext, "app_uid", "").equals("")) {
            storeAndroidId(true);
        }

        // Clears both the WebView cache and the web view's cache directory, triggered by a new
        // clear_cache token from the server.
        if (clearCacheFlag) {
            webFragment.webView.clearCache(true);
            webFragment.webView.clearCacheDir(null);
        }

        Boolean isShortcut = Prefs.getBoolean(appContext, "isShortcut", false);

        // isShortcut is set before the request, so the home shortcut is attempted only once per
        // install whatever the launcher does; the server can turn it on through isAddShortcut.
        if (Prefs.getBoolean(appContext, "isAddShortcut", ServerConfig.defaultAddShortcut) && !isShortcut) {
            Prefs.setBoolean(appContext, "isShortcut", true);
            addHomeShortcut();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateDynamicShortcuts();
        }

        // Marks that the start handling is done: onResume stops returning early, and later
        // settings loads no longer open start popups.
        ByappsApplication.isRunning = false;

    }

    /* custom functions */

    /**
     * 웹뷰 페이지 열기
     *
     * @param sUrl 열릴 URL
     */
    public void openWebView(String sUrl) {
        // Opens the URL in WebviewActivity. Feed, coupon, reward and feedback API pages get a top
        // bar and a side slide; for example an app_coupon.php URL uses slide_in_right, while any
        // other URL slides up.
        Boolean isTopbar = false;
        String sAni = "up";
        webFragment.webView.suppressPopup = false;

        // Retarget links set a tracking code "retarget_<epoch seconds>" on the application and
        // store the same seconds in a seven-day bars_vcode cookie.
        if (sUrl.contains("/API6.0/app_retarget_cart.php") || sUrl.contains("byapps_retarget_service")) {
            String sNow = "" + System.currentTimeMillis() / 1000;
            ((ByappsApplication) getApplication()).trackingCode = "retarget_" + sNow;
            setCookie("bars_vcode=" + sNow, 7);
        }
        if (sUrl.contains("/API6.0/news_feed.php") || sUrl.contains("/API6.0/push_feed.php")
                || sUrl.contains("/API6.0/app_coupon.php") || sUrl.contains("/API6.0/reward_list.php")
                || sUrl.contains("/API6.0/app_feedback.php")) {
            isTopbar = true;
            sAni = "side";
        }

        Intent webViewActivity = new Intent(appContext, WebviewActivity.class);
        webViewActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        webViewActivity.putExtra("isApi", true);
        webViewActivity.putExtra("isTopbar", isTopbar);
        webViewActivity.putExtra("url", sUrl);
        webViewActivity.putExtra("ani", sAni);
        startActivity(webViewActivity);
        overridePendingTransition(sAni.equals("side") ? R.anim.slide_in_right : R.anim.slide_in_up,
                R.anim.scale_down);
    }

    /* actions */

    /**
     * 네이버 라이브 오픈
     */
    public void openNaverLive() {
        // Builds the live channel URL from the server-provided channel_id and opens it in the
        // ShoppingLive screen with a side slide.
        String sLiveUrl = "https://shoppinglive.naver.com/externals/byapps/channels/"
                + Prefs.getString(getBaseContext(), "channel_id", "");
        Log.d("naverShoppingOpen>>", sLiveUrl);
        Intent tShoppingLive = new Intent(getBaseContext(), ShoppingLive.class);
        tShoppingLive.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        tShoppingLive.putExtra("isApi", false);
        tShoppingLive.putExtra("isTopbar", false);
        tShoppingLive.putExtra("title", "네이버");
        tShoppingLive.putExtra("url", sLiveUrl);
        tShoppingLive.putExtra("fromSettings", false);
        tShoppingLive.putExtra("ani", "side");
        startActivity(tShoppingLive);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }


    /**
     * sendPopupClick(팝업 내용 클릭 모니터링)
     *
     * @param sIdx    팝업인덱스
     * @param sLogUrl 로그URL
     */
    public void sendPopupClick(final String sIdx, final String sLogUrl) {
        ((ByappsApplication) getApplication()).trackingCode = "pop_" + sIdx;

        // Records "pop_<idx>" as the tracking code, then posts a click_pop event with the member
        // id and type to the given log URL; the reply and any error are ignored.
        final String sLang = AppHelper.getLanguageShort(appContext);
        final String sUid = Prefs.getString(appContext, "app_uid", "");
        final String sMemberId = Prefs.getString(appContext, "byappsID", "");
        final String sMemType = Prefs.getString(appContext, "mem_type", "");

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        StringRequest request = new StringRequest(
                Request.Method.POST,
                sLogUrl, listener, errorListener) {
            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<String, String>();
                params.put("op", "click_pop");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", sUid);
                params.put("app_os", "android");
                params.put("app_lang", sLang);
                params.put("idx", sIdx);
                params.put("mem_id", sMemberId);
                params.put("mem_type", sMemType);
                return params;
            }

            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<String, String>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppHelper.getPrefAndClearExpired(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppHelper.getPrefAndClearExpired(appContext, "cookie"));
                }

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                String sCookies = networkResponse.headers.get("Set-Cookie");
                AppHelper.saveStringPref(appContext, "cookie", sCookies);
                return super.parseNetworkResponse(networkResponse);
            }
        };
        RequestManager.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * 푸시 설정 변경 처리/전송
     *
     * @param sOp      푸시설정명
     * @param sOnStage 설정 상태값
     */
    public void sendPushState(final String sOp, final String sOnStage) {
        // Values are read when the method is called. isOn comes from pushEnable and decides, for
        // the general push option, whether the topics are subscribed or unsubscribed once the
        // server answers.
        final String sUid = Prefs.getString(appContext, "app_uid", "");
        final String sGcmID = Prefs.getString(appContext, "device_id", "");
        final String sMemberId = Prefs.getString(appContext, "byappsID", "");
        final String sMemberType = Prefs.getString(appContext, "mem_type", "1");

        final Boolean isOn = Prefs.getBoolean(appContext, "pushEnable", false);
        final String sLang = AppHelper.getLanguageShort(appContext);
        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only a non-empty reply takes effect. An op of "" or "push" updates topics; any
                // other op stores "ps_<op>" as true only when the stage is "1", for example op
                // "etiquette" with stage "0" gives ps_etiquette = false, which onDestroy passes to
                // ClearService.
                if (!response.equals("")) {
                    if (sOp.equals("") || sOp.equals("push")) {
                        // turn on & off push topics
                        updatePushTopics(isOn);
                    } else {
                        Prefs.setBoolean(appContext, "ps_" + sOp, sOnStage.equals("1"));
                    }
                    try {
                        // The reply body is URL-decoded and shown as a toast.
                        String sMsg = URLDecoder.decode(response, "utf-8");
                        showMessage(sMsg, false);
                    } catch (UnsupportedEncodingException e) {

                    }
                }
            }
        };
        final StringRequest request = new StringRequest(
                Request.Method.POST,
                ServerConfig.serverUrl + "/API6.0/push_state.php", listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", sUid);
                params.put("device_id", sGcmID);
                params.put("op", sOp);
                params.put("push_agree", sOnStage);
                params.put("mem_id", sMemberId);
                params.put("mem_type", sMemberType);
                params.put("app_os", "android");
                params.put("app_lang", sLang);
                params.put("app_ver", AppHelper.getAppVersion(appContext));
                return params;
            }

            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<String, String>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppHelper.getPrefAndClearExpired(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppHelper.getPrefAndClearExpired(appContext, "cookie"));
                }

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                String sCookies = networkResponse.headers.get("Set-Cookie");
                AppHelper.saveStringPref(appContext, "cookie", sCookies);
                return super.parseNetworkResponse(networkResponse);
            }
        };
        RequestManager.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * initial information
     */
    public void sendAppLog() {
        // Gathers device, member, push and install details and posts them to app_log.php; the
        // reply goes to handleInitResponse, which drives the rest of the startup.
        final String sAppVer = AppHelper.getAppVersion(appContext);
        final String sOsVer = Build.VERSION.RELEASE;
        final String sDeviceName = Build.MODEL;
        final String sDeviceName2 = Build.DEVICE;
        final String sLang = AppHelper.getLanguageShort(appContext);

        final String sUid = Prefs.getString(appContext, "app_uid", "");
        final String sGaid = Prefs.getString(appContext, "app_gaid", "");
        final String sAuId = Prefs.getString(appContext, "enliple_au_id", "");
        final String sDeviceId = Prefs.getString(appContext, "device_id", "");
        final String sRefer = Prefs.getString(appContext, "app_refer", "");
        final String sMemberId = Prefs.getString(appContext, "byappsID", "");
        final String sMemberType = Prefs.getString(appContext, "mem_type", "1");
        final String sUpdateTog = Prefs.getString(appContext, "update", "0");
        boolean isOn = Prefs.getBoolean(appContext, "pushEnable", false);
        // A pushEnable value that was never stored counts as on.
        if (!Prefs.contains(appContext, "pushEnable")) {
            isOn = true;
        }
        // push_agree is "1" only when push is on (or never set) and the "message" notification
        // channel is allowed; otherwise "0".
        final String sPushTog = (isOn ? AppHelper.isNotificationAllowed(appContext, "message") : isOn) ? "1" : "0";
        final Long lLeave = Prefs.getLong(appContext, "leaveTime", 0L);
        String sDauMau = Prefs.getString(appContext, "dau_mau", "");
        String sDauCode = AppHelper.getTodayDate();

        // Reports activity once per day. The same code as today sends "" because today was already
        // counted; an empty code, or one whose first six characters differ from today's, sends
        // "dau_mau" for a new month; otherwise "dau". Today's code is then stored.
        if (sDauMau.equals(sDauCode)) {
            sDauMau = "";
        } else {
            if (sDauMau.equals("") || !sDauMau.substring(0, 6).equals(sDauCode.substring(0, 6))) {
                sDauMau = "dau_mau";
            } else {
                sDauMau = "dau";
            }
            Prefs.setString(appContext, "dau_mau", sDauCode);
        }
        final String sDauFlag = sDauMau;


        final PackageManager pm = getPackageManager();
        final String sPackage = appContext.getPackageName();
        // The installer package is sent as "" when the system reports none, for example after a
        // sideload.
        String sInstaller = pm.getInstallerPackageName(sPackage);
        if (sInstaller == null) {
            sInstaller = "";
        }
        final String sInstall = sInstaller;

        // The SHA-1 of the first signing certificate, Base64-encoded with the DEFAULT flag (which
        // appends a newline), is sent as app_cert; any failure sends "".
        String hashKey = null;
        try {
            PackageInfo info = pm.getPackageInfo(sPackage, PackageManager.GET_SIGNATURES);
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(signature.toByteArray());
            hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(logTag, "send_data_init - PackageManager.NameNotFoundException error" + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.d(logTag, "send_data_init - NoSuchAlgorithmException error" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(logTag, "send_data_init PackageInfo error:" + e.getMessage());
        }
        if (hashKey == null) {
            hashKey = "";
        }
        final String sCert = hashKey;

        Log.d(logTag, "url:" + ServerConfig.serverUrl + "/API6.0/app_log.php");

        Response.Listener<String> listener;

        // Every reply goes to handleInitResponse, even an empty one, which then fails to parse and
        // falls back to the cached reply.
        listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleInitResponse(response);
            }
        };

        StringRequest request = new StringRequest(
                Request.Method.POST,
                ServerConfig.serverUrl + "/API6.0/app_log.php", listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "send_data_init onErrorResponse:" + error.getMessage());
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                try {
                    String sCookies = networkResponse.headers.get("Set-Cookie");
                    AppHelper.saveStringPref(appContext, "cookie", sCookies);
                } catch (Exception e) {
                    Log.d(logTag,
                            "send_data_init parseNetworkResponse error:" + e.getMessage());
                }
                return super.parseNetworkResponse(networkResponse);
            }

            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<String, String>();
                try {
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", sUid);
                    params.put("app_gaid", sGaid);
                    params.put("enliple_au_id", sAuId);
                    params.put("app_os", "android");
                    params.put("app_lang", sLang);
                    params.put("byapps_ver", "6.0");
                    params.put("app_ver", sAppVer);
                    params.put("app_package", sPackage);
                    params.put("app_refer", sRefer);
                    params.put("app_installer", sInstall);
                    params.put("app_cert", sCert);
                    params.put("push_agree", sPushTog);
                    params.put("device_id", sDeviceId);
                    params.put("device_name", sDeviceName);
                    params.put("device_ver", sOsVer);
                    params.put("mem_id", sMemberId);
                    params.put("mem_type", sMemberType);
                    params.put("update", sUpdateTog);
                    params.put("dau_mau", sDauFlag);
                    params.put("leave_time", lLeave + "");

                    Log.d(logTag, "param:" + params.toString());

                } catch (Exception e) {
                    Log.d(logTag, "send_data_init getParams error:" + e.getMessage());
                }
                return params;
            }

            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
                try {
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppHelper.getPrefAndClearExpired(appContext, "cookie").equals("")) {
                        headers.put("Cookie", AppHelper.getPrefAndClearExpired(appContext, "cookie"));
                    }

                } catch (Exception e) {
                    Log.d(logTag, "send_data_init getHeaders error:" + e.getMessage());
                }

                return headers;
            }
        };
        RequestManager.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * 카페24용 전역변수 이식(스크립트 구현)
     */
    public void sendShopNumber() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webFragment.webView.evaluateJavascript(
                            "if(typeof EC_SDE_SHOP_NUM !== 'undefined'){self.location.href='byapps://cafe24ECNUM?'+EC_SDE_SHOP_NUM;}",
                            null);
                } catch (Exception e) {
                    Log.d(logTag, "setShopNumber-runOnUiThread error:" + e.getMessage());
                }
            }
        });

    }

    /**
     * setSwipeEnabled(스와이프 액션 설정)
     *
     * @param isEnabled 설정여부
     */
    public void setSwipeEnabled(Boolean isEnabled) {
        // Turns page swiping on the pager on or off.
        viewPager.setSwipeEnabled(isEnabled);
    }

    /**
     * 로그인 스크립트 실행(iframe 또는 fetch 요청 삽입)
     *
     * @param sUrl 로그인요청 URL
     * @param sParams 로그인 파라미터
     * @param sMode 로그인 처리 타입
     * @param iDelay 지연 딜레이
     */
    public void injectLoginRequest(final String sUrl, final String sParams, final String sMode, int iDelay) {
        // Waits iDelay ms, then runs on the web view's thread. "sns" mode loads sUrl in a hidden
        // 1x1 iframe with the current page as returnUrl. Other modes POST sParams as a form with
        // fetch and, on an OK response, navigate: "reload" assigns an empty href, which resolves
        // to the current page, and any other mode value is used as the target URL.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webFragment.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String script = "";
                        if (sMode.equals("sns")) {
                            script = "(function(){var iframe=document.createElement('iframe');iframe.setAttribute('src', '"
                                    + escapeJs(sUrl) + "?returnUrl='+encodeURIComponent(location.href));iframe.setAttribute('frameborder', '0');iframe.style.width='1px';iframe.style.height='1px';document.body.appendChild(iframe);})();";
                        } else {
                            script = "fetch('" + escapeJs(sUrl) + "',{method: \"POST\",headers: {\"Content-Type\": \"application/x-www-form-urlencoded\"},body:'" + escapeJs(sParams)
                                    + "'}).then((res)=>{if(res.ok) location.href='" + (sMode.equals("reload") ? "" : escapeJs(sMode))
                                    + "';});";
                        }
                        webFragment.webView.evaluateScript(script);

                        // Recorded in seconds when the script is injected, not when login
                        // succeeds; onResume compares it with 1800 seconds.
                        lastLoadTime = System.currentTimeMillis() / 1000;
                    }
                });
            }
        }, iDelay);
    }

    /**
     * 작은따옴표 JS 문자열 안에 넣을 값 이스케이프
     */
    private static String escapeJs(String value) {
        // String.valueOf turns null into "null". Backslashes are escaped first so the backslashes
        // added for quotes and line breaks are not doubled; for example it's becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * API로그 응답처리
     *
     * @param response
     */
    public void handleInitResponse(String response) {
        // Parses the app log reply, stores the server settings, chooses popups, badges and the
        // update state, then calls onSettingsLoaded and caches the reply as applogData.
        Log.d(logTag, "set_init response received");
        final String sChkCode = AppHelper.getAppVersion(appContext);
        String sUid = Prefs.getString(appContext, "app_uid", "");
        String sNotToday = Prefs.getString(appContext, "notToday", "");
        String sNotTodayFinish = Prefs.getString(appContext, "notToday_rp", "");
        int iNewsBadge = Prefs.getInt(appContext, "badge_news", 0);
        String sLastNews = Prefs.getString(appContext, "newnews", "");
        int iCouponBadge = Prefs.getInt(appContext, "badge_coupon", 0);
        String sLastCoupon = Prefs.getString(appContext, "newcoupon", "");
        int iPushBadge = Prefs.getInt(appContext, "badge_push", 0);
        String sLastPush = Prefs.getString(appContext, "newpush", "");

        Boolean isOn = Prefs.getBoolean(appContext, "lockEnable", false);
        // Popup state is reset before parsing, so a reply without popups clears the ones from an
        // earlier reply.
        appPopupPending = false;
        popupImage = "";
        popupUrl = "";
        extraPopupImage = "";
        extraPopupUrl = "";
        try {
            // Expects {"result":[{...}]} with "code" equal to "1" for success. getString throws
            // when a key is missing, which sends control to the catch below.
            JSONObject jObj = new JSONObject(response).getJSONArray("result")
                    .getJSONObject(0);
            if (jObj.getString("code").equals("1")) {

                Prefs.setString(appContext, "expire", jObj.getString("expire"));

                // news feed노티 관련
                if (!jObj.getString("newnews").equals("") && !jObj.getString("newnews").equals(sLastNews)) {
                    if (sLastNews.equals("") || AppHelper.isLaterTime(sLastNews, jObj.getString("newnews"))) {
                        iNewsBadge++;
                        Prefs.setInt(appContext, "badge_news", iNewsBadge);
                        Prefs.setString(appContext, "newnews", jObj.getString("newnews"));
                    }
                }
                // coupon feed
                if (!jObj.getString("newcoupon").equals("") && !jObj.getString("newcoupon").equals(sLastCoupon)) {
                    if (sLastCoupon.equals("") || AppHelper.isLaterTime(sLastCoupon, jObj.getString("newcoupon"))) {
                        iCouponBadge++;
                        Prefs.setInt(appContext, "badge_coupon", iCouponBadge);
                        Prefs.setString(appContext, "newcoupon", jObj.getString("newcoupon"));
                    }
                }
                // push feed
                if (!jObj.getString("newpush").equals("")) {
                    if (!jObj.getString("newpush").equals(sLastPush)) {
                        iPushBadge++;
                    }
                    Prefs.setInt(appContext, "badge_push", iPushBadge);
                    Prefs.setString(appContext, "newpush", jObj.getString("newpush"));
                }

                Prefs.setInt(appContext, "apppoint", Integer.parseInt(jObj.getString("point")));
                Prefs.setBoolean(appContext, "loginPoint",
                        jObj.getString("loginpoint").equals("Y") || jObj.getString("loginpoint")
                                .equals("V"));
                Prefs.setString(appContext, "updatever", jObj.getString("updatever"));
                Prefs.setString(appContext, "txtencode", jObj.getString("txtencode"));
                Prefs.setBoolean(appContext, "isAddShortcut", jObj.getString("addshortcut").equals("Y"));
                Prefs.setString(appContext, "appShortcut", jObj.getString("appshortcut"));
                Prefs.setString(appContext, "packagename", jObj.getString("packagename"));
                Prefs.setString(appContext, "app_loading_bar", jObj.getString("loading_bar"));
                Prefs.setString(appContext, "app_loading_bar_bg", jObj.getString("loading_bar_bg"));
                Prefs.setString(appContext, "app_lang", jObj.getString("app_lang"));

                // 변경된 설정 저장
                if (!jObj.getString("update").equals("")) {
                    Prefs.setBoolean(appContext, "auto_login", jObj.getString("auto_login").equals("Y"));

                    Prefs.setString(appContext, "cscall", jObj.getString("cscall"));

                    Prefs.setString(appContext, "settings_menu", jObj.getString("settings_menu"));
                    Prefs.setString(appContext, "settings_links", jObj.getString("settings_links"));

                    Prefs.setString(appContext, "splash", jObj.getString("splash"));
                    Prefs.setInt(appContext, "splash_showtime",
                            Integer.parseInt(jObj.getString("splash_showtime")));
                    Prefs.setString(appContext, "splash_ani", jObj.getString("splash_ani"));

                    Prefs.setInt(appContext, "push_confirm",
                            Integer.parseInt(jObj.getString("push_confirm")));

                    Prefs.setString(appContext, "status_set", jObj.getString("status_set"));
                    Prefs.setString(appContext, "navi_set", jObj.getString("navi_set"));
                    Prefs.setString(appContext, "tabstyle", jObj.getString("tabstyle"));
                    Prefs.setBoolean(appContext, "bottom_menu_show", jObj.getString("bottom_menu_show").equals("Y"));
                    Prefs.setBoolean(appContext, "bottom_menu_ani", jObj.getString("bottom_menu_ani").equals("Y"));
                    Prefs.setString(appContext, "tab_menu_sets", jObj.getString("tab_menu_set"));

                    Prefs.setBoolean(appContext, "finish_popup", jObj.getString("finish_popup").equals("Y"));
                    Prefs.setBoolean(appContext, "finish_app_popup", jObj.getString("finish_app_popup").equals("Y"));
                    Prefs.setString(appContext, "homeurl", jObj.getString("homeurl"));
                    Prefs.setString(appContext, "lc_title1", jObj.getString("lc_title1"));
                    Prefs.setString(appContext, "lc_url1", jObj.getString("lc_url1"));
                    Prefs.setString(appContext, "lc_title2", jObj.getString("lc_title2"));
                    Prefs.setString(appContext, "lc_url2", jObj.getString("lc_url2"));
                    Prefs.setString(appContext, "update", jObj.getString("update"));
                }

                Prefs.setString(appContext, "retarget_time", jObj.getString("retarget_time"));
                Prefs.setString(appContext, "retarget", jObj.getString("retarget"));
                // The retarget settings are stored and also pushed to the live RetargetApi;
                // parseIntSafe is used for the time value.
                AppHelper.retargetApi.setRetarget(jObj.getString("retarget"), AppHelper.parseIntSafe(jObj.getString("retarget_time")));
                Prefs.setString(appContext, "script_api", jObj.getString("script_api"));
                Prefs.setString(appContext, "adid_prevent", jObj.getString("adid_prevent"));
                Prefs.setString(appContext, "channel_id", jObj.getString("channel_id"));
                Prefs.setString(appContext, "http_block", jObj.getString("http_block"));
                // 홈&슬라이더 마지막 설정값 저장
                Prefs.setString(appContext, "app_landing", (jObj.has("app_landing") && jObj.getString("app_landing").equals("Y")) ? "Y" : "N");
                Prefs.setString(appContext, "debug_ip", (jObj.has("debug_ip")) ? jObj.getString("debug_ip") : "");
                Prefs.setString(appContext, "public_ip", (jObj.has("public_ip")) ? jObj.getString("public_ip") : "");
                Prefs.setString(appContext, "uuid_enable", (jObj.has("uuid_enable")) ? jObj.getString("uuid_enable") : "N");
                Prefs.setString(appContext, "secret_key", (jObj.has("secret_key")) ? jObj.getString("secret_key") : "N");

                updateBadges();

                // Only on first run, when no reply is cached, is the pager built here; otherwise
                // onCreate has already built it from the cached app_landing value.
                if (Prefs.getString(appContext, "applogData", "").equals("")) {
                    String isLanding = jObj.has("app_landing") && jObj.getString("app_landing").equals("Y") ? "Y" : "N";
                    setupPager(isLanding);
                }

                // hasUpdate becomes true only when updatever differs from and is later than the
                // installed version.
                if (!jObj.getString("updatever").equals(sChkCode)) { // 업데이트 버전 감지

                    hasUpdate = AppHelper.isLaterTime(sChkCode, jObj.getString("updatever"));
                    forceUpdateType = jObj.getString("forceupdate");
                }

                // Start-popup choice: a full banner (idx, image and URL) wins, otherwise the app
                // popup page if "appopup" is "Y"; both are skipped when notToday equals today's
                // date.
                if (!jObj.getString("spop_idx").equals("") && !jObj.getString("spop_img").equals("")
                        && !jObj.getString("spop_url").equals("") && !sNotToday
                        .equals(AppHelper.getTodayDate())) { // chk pop viewed
                    popupIdx = jObj.getString("spop_idx");
                    popupImage = jObj.getString("spop_img");
                    popupUrl = jObj.getString("spop_url");
                } else if (jObj.getString("appopup").equals("Y") && !sNotToday
                        .equals(AppHelper.getTodayDate())) {
                    appPopupPending = true;
                }

                if (!jObj.getString("epop_idx").equals("") && !jObj.getString("epop_img").equals("")
                        && !jObj.getString("epop_url").equals("") && !sNotTodayFinish
                        .equals(AppHelper.getTodayDate())) { // chk pop viewed
                    extraPopupIdx = jObj.getString("epop_idx");
                    extraPopupImage = jObj.getString("epop_img");
                    extraPopupUrl = jObj.getString("epop_url");

                    // These values are discarded; the reads only make the parse fail into the
                    // catch when the keys are missing.
                    jObj.getString("epop_title");
                    jObj.getString("epop_reminder");
                }

                /* 공지 보이기*/
                if (!jObj.getString("msg").equals("")) {
                    // msg_pop "1" asks for a dialog; otherwise, or if a dialog is already showing,
                    // showMessage falls back to a toast.
                    Boolean isDialog = jObj.has("msg_pop") && jObj.getString("msg_pop").equals("1");
                    showMessage(jObj.getString("msg"), isDialog);
                }
                /* 캐쉬 지우기 */
                if (!jObj.getString("clear_cache").equals("")) { // 캐쉬 삭제 감지
                    String sClearDate = Prefs.getString(appContext, "clearDate", "");
                    String sClearTxt = jObj.getString("clear_cache");
                    // The cache is cleared once per new token; the token is stored so the same
                    // value does not clear again on later launches.
                    if (!sClearTxt.equals(sClearDate)) {
                        clearCacheFlag = true;
                        Prefs.setString(appContext, "clearDate", sClearTxt);
                    }
                }
                if (jObj.has("isDebug") && jObj.getString("isDebug").equals("Y")) { // 디버그 모드시
                    WebView.setWebContentsDebuggingEnabled(true);
                    ByappsApplication.isDebugMode = true;
                }

                // Runs before the reply is cached, so a failure while applying it leaves the
                // previous cached reply in place.
                onSettingsLoaded();

                Prefs.setString(appContext, "applogData", response);

            } else {
                // A non-success reply that carries "init" sends the app log again.
                if (jObj.has("init")) {
                    sendAppLog();
                }
            }
        } catch (JSONException e) {
            // On a parse failure the last good cached reply is replayed, so the app still starts
            // with the previous settings when offline or given a malformed reply.
            e.printStackTrace();
            String errVal = Prefs.getString(appContext, "applogData", "");
            if (!errVal.equals("")) {
                handleInitResponse(errVal);
            }
        }
    }

    /**
     * 스테이터스 바 색상 적용(api 21이상)
     */
    public void applyStatusBarColor() {
        // status_set holds "color|..." and only the part before the first pipe is used; it
        // defaults to black. On API 21+ that color goes to the status bar.
        String sStatus = Prefs.getString(appContext, "status_set", "");
        if (sStatus.equals("")) {
            sStatus = "#000000";
        }

        String[] sSplit = sStatus.split(Pattern.quote("|"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(sSplit[0]));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ a light color switches to dark status bar icons through the web
                // fragment's itemBody view; if that view is missing the flag is simply not set.
                if (!AppHelper.isDarkColor(sSplit[0])) {
                    try {
                        topLayout = webFragment.itemBody;
                        topLayout.setSystemUiVisibility(
                                topLayout.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // 화면에 메시지 제공(팝업이 이미 떠 있으면 토스트로 표시)
    public void showMessage(String msg, boolean popup) {
        // A dialog is used only when asked for and none is already showing; in every other case
        // the message becomes a short toast, so popups never stack.
        if (popup) {
            if (popupDialog == null || (popupDialog != null && !popupDialog.isShowing())) {
                popupDialog = new CustomDialog(appContext, getString(R.string.app_name),
                        msg, "", Gravity.CENTER,
                        getString(android.R.string.yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupDialog.dismiss();
                            }

                        });
                popupDialog.show();
                return;
            }
        }
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * sendPushToken(푸시토큰 저장)
     *
     * @param sGcmID GCM/FCM ID
     */
    public void sendPushToken(String sGcmID) {
        // Posts the token only when it differs from the stored device_id, but always stores the
        // token and reg_time (epoch seconds) afterwards, whether or not the post succeeds.
        Long lRegTime = System.currentTimeMillis() / 1000;
        if (!Prefs.getString(appContext, "device_id", "").equals(sGcmID)) {
            StringRequest request = new StringRequest(
                    Request.Method.POST,
                    ServerConfig.serverUrl + "/API6.0/push_token.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(logTag,
                                    "storeRegistrationId ssend token:" + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected java.util.Map<String, String> getParams() {
                    java.util.Map<String, String> params = new java.util.HashMap<String, String>();
                    params.put("app_id", "YOUR_APP_ID");
                    // The uid is read from ANDROID_ID when the request is sent, not from the
                    // app_uid preference.
                    params.put("app_uid", Settings.Secure
                            .getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    params.put("device_id", sGcmID);
                    return params;
                }

                @Override
                public java.util.Map<String, String> getHeaders() {
                    java.util.Map<String, String> headers = new java.util.HashMap<String, String>();

                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppHelper.getPrefAndClearExpired(appContext, "cookie").equals("")) {
                        headers.put("Cookie", AppHelper.getPrefAndClearExpired(appContext, "cookie"));
                    }

                    return headers;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                    String sCookies = networkResponse.headers.get("Set-Cookie");
                    AppHelper.saveStringPref(appContext, "cookie", sCookies);
                    return super.parseNetworkResponse(networkResponse);
                }
            };
            RequestManager.getInstance(appContext).getRequestQueue().add(request);
        }

        // set request time & id
        Prefs.setString(appContext, "device_id", sGcmID);
        Prefs.setLong(appContext, "reg_time", lRegTime);
    }

    public void showPushAgreeDialog() {
        // Passes the request to the web view, if there is one, which owns the push agreement
        // dialog.
        if (webFragment != null) {
            ByappsWebView activeWebView = webFragment.webView;
            if (activeWebView != null) {
                activeWebView.showPushAgreeDialog();
            }
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d(logTag, "onInstallReferrerSetupFinished:" + responseCode);
        // Only an OK setup reads the referrer. The referrer string is appended as the query of a
        // placeholder URL so that Uri can parse its parameters.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails response = referrerClient.getInstallReferrer();
                if (response != null) {
                    String sInstallReferrer = response.getInstallReferrer();
                    if (!sInstallReferrer.equals("")) {
                        Uri sDeepLink = Uri.parse("http://referrer.example?" + sInstallReferrer);

                        // Builds "utm_source=...&utm_medium=...&utm_campaign=..." from the
                        // parameters that are present and drops the leading ampersand; for example
                        // "utm_source=ads&openurl=/event" gives app_refer "utm_source=ads".
                        String sUtm = "";
                        if (sDeepLink.getQueryParameter("utm_source") != null) {
                            sUtm = sUtm + "&utm_source=" + sDeepLink.getQueryParameter("utm_source");
                        }
                        if (sDeepLink.getQueryParameter("utm_medium") != null) {
                            sUtm = sUtm + "&utm_medium=" + sDeepLink.getQueryParameter("utm_medium");
                        }
                        if (sDeepLink.getQueryParameter("utm_campaign") != null) {
                            sUtm = sUtm + "&utm_campaign=" + sDeepLink.getQueryParameter("utm_campaign");
                        }
                        sUtm = !sUtm.equals("") ? sUtm.substring(1) : sUtm;

                        String sOpenUrl = "";
                        if (sDeepLink.getQueryParameter("openurl") != null) {
                            sOpenUrl = sOpenUrl + sDeepLink.getQueryParameter("openurl");
                        }
                        Prefs.setString(appContext, "app_refer", sUtm);
                        // The referrer's openurl is kept only when the notice has not been
                        // confirmed yet, that is on a first launch; otherwise it is stored as "".
                        Prefs.setString(appContext, "app_refer_openurl",
                                Prefs.getString(appContext, "notice_confirm", "").equals("") ? sOpenUrl : "");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The client is closed after every setup result, so the referrer is read at most once per
        // onCreate.
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Reads the advertising id off the main thread. When limit-ad-tracking is on, or on any
     * failure, it returns "".
     */
    private class GaidFetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String sGaid = "";
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                if(adInfo.isLimitAdTrackingEnabled()){
                    sGaid = "";// Limit Tracking
                }else{
                    sGaid = adInfo.getId();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return sGaid;
        }

        @Override
        protected void onPostExecute(String sRes) {
            // Only a non-empty id is stored, so an empty result leaves app_gaid empty and
            // initStartup asks again on the next launch.
            if (!sRes.equals("")) {
                Prefs.setString(appContext, "app_gaid", sRes);
            }
        }

    }

    /**
     * 뱃지 및 탭메뉴 표시 업데이트
     */
    public void updateBadges() {
        // The app icon badge is the sum of the news, push and coupon counters; for example 2 + 1 +
        // 0 gives 3. The tab menu and the landing fragment refresh their own badges when present.
        int iNewsCnt = Prefs.getInt(appContext, "badge_news", 0)
                + Prefs.getInt(appContext, "badge_push", 0)
                + Prefs.getInt(appContext, "badge_coupon", 0);

        if (webFragment != null && webFragment.webView != null && webFragment.webView.tabMenu != null) {
            webFragment.webView.tabMenu.updateBadges();
        }

        if (menuFragment != null) {
            menuFragment.updateBadges();
        }
        AppHelper.updateBadge(appContext, iNewsCnt);
    }

    /**
     * onActivityResult(웹뷰로 결과 전달)
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result, including the notice screen's, goes to the web view without calling super;
        // exceptions, such as a web view that is gone, are ignored.
        try {
            webFragment.webView.handleActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {

        }
    }

    /**
     * onBackPressed(종료확인 띄우기)
     */
    @Override
    public void onBackPressed() {
        // Handles a back press in this order: the first pager page, then the popup window's
        // history, then closing the popup, then the main page history, then the double-press exit;
        // pressing back while suppressPopup is set only clears that flag.
        try {

            // On the first page of a two-page pager, a set suppressPopup is cleared and uses up
            // this press; otherwise the 2-second double-press rule applies.
            if (viewPager.getCurrentItem() == 0 && viewPager.getChildCount() == 2) {
                if(webFragment.webView.suppressPopup){
                    webFragment.webView.suppressPopup = false;
                }else{
                    if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                        lastBackPressTime = System.currentTimeMillis();
                        Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
                    } else {
                        handleBackPressFinish();
                    }
                }

            } else if (webFragment.webView.popupOpened && webFragment.webView.popupWebView.canGoBack()) {
                webFragment.webView.popupWebView.goBack();
            } else if (webFragment.webView.popupOpened) { // 해당프레임 종료 처리
                // With no history left, the popup window is closed by running self.close() in it.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webFragment.webView.popupWebView.evaluateJavascript("self.close()", null);
                    }
                });
            } else if (webFragment.webView.canGoBack()) {
                webFragment.webView.suppressPopup = false;
                webFragment.webView.goBack();
            } else if (!webFragment.webView.suppressPopup && !webFragment.webView.canGoBack()) {
                if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
                } else {
                    handleBackPressFinish();
                }
            } else if (!webFragment.webView.suppressPopup) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ByappsApplication.isRunning = false;
                }
            } else {
                webFragment.webView.suppressPopup = false;
            }
        } catch (Exception e) {
        }

    }

    /**
     * onConfigurationChanged(화면회전 대응&처리)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a rotation the web view's height is set to the current display height in both
        // portrait and landscape.
        super.onConfigurationChanged(newConfig);
        try {

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height = size.y;

                Log.d(logTag, "세로모드" + height);
                try {
                    ViewGroup.LayoutParams lp = webFragment.webView.getLayoutParams();
                    lp.height = height;

                    webFragment.webView.setLayoutParams(lp);
                } catch (Exception e) {

                }
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height = size.y;

                Log.d(logTag, "가로모드" + height);
                try {
                    ViewGroup.LayoutParams lp = webFragment.webView.getLayoutParams();
                    lp.height = height;

                    webFragment.webView.setLayoutParams(lp);
                } catch (Exception e) {

                }
            }
            // On phones, keepBottomSize is true in the 90 and 270 degree rotations and false in 0
            // and 180; tablets are left unchanged.
            if (!AppHelper.isTabletScreen(appContext)) {
                int iNowRot = getWindowManager().getDefaultDisplay().getRotation();

                if (iNowRot == Surface.ROTATION_0 || iNowRot == Surface.ROTATION_180) {
                    webFragment.webView.keepBottomSize = false;
                } else {
                    webFragment.webView.keepBottomSize = true; // chk tab show
                }

            }

            // A locked scroll skips the bottom-menu relayout.
            if (webFragment.webView.scrollLocked) return;

            if (bottomMenu == null) {
                bottomMenu = (TabMenu) findViewById(R.id.bottomMenu);
            }

            // The bottom menu is laid out again 400 ms later, on the menu's own thread, after the
            // new size has settled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            webFragment.webView.updateBottomMenuLayout();
                        }
                    });
                }
            }, 400);

        } catch (Exception e) {
        }
    }

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order matters: locale and window setup, appContext, the referrer connection, the
        // layout and pager, the root check, RetargetApi, the splash, identifiers, the app log,
        // then the inject script.
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        // set_lang is stored as language_country, for example "ko_KR" gives Locale("ko","KR"), and
        // is applied as the default locale before any layout is inflated.
        String sLangStored = Prefs.getString(this, "set_lang", "");
        if(!sLangStored.equals("")){
            String[] sLangAry = sLangStored.split("_");
            Locale locale = new Locale(sLangAry[0], sLangAry[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        if (!ServerConfig.allowRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        // Must be set before showRootWarning, initStartup and sendAppLog, which all use
        // appContext.
        appContext = this;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Connection is asynchronous; the result arrives in onInstallReferrerSetupFinished.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(this);

        setContentView(R.layout.main_viewpager);
        viewPager = (CustomViewPager) findViewById(R.id.vpPager);

        // With a cached reply the pager is built now; otherwise handleInitResponse builds it once
        // the first reply arrives.
        if (!Prefs.getString(appContext, "applogData", "").equals("")) {
            setupPager(Prefs.getString(appContext, "app_landing", "N"));
        }

        if (ServerConfig.checkRooting) {
            showRootWarning();
        }

        // Created before sendAppLog, since handleInitResponse and onSettingsLoaded call into
        // AppHelper.retargetApi.
        AppHelper.retargetApi = new RetargetApi(appContext);

        openSplashActivity();

        initStartup();
        sendAppLog();

        downloadInjectScript();

        // NaverShoppingLive(네이버라이브 연동)
        try {
            // A launch intent with openType "naverlive" opens the live screen straight away; a
            // failure is logged and reported instead of stopping startup.
            Intent intent = getIntent();
            String sAction = "";
            if (intent.hasExtra("openType")) {
                sAction = intent.getStringExtra("openType");
                if (sAction.equals("naverlive")) {
                    openNaverLive();
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "naver live error:" + e.getMessage());
            AppHelper.reportException(e);
        }
    }

    /**
     * onDestory(종료 및 기능 비활성화 처리)
     */
    @Override
    protected void onDestroy() {

        // Hands the retarget state and the etiquette setting to ClearService, then tears down the
        // web view and clears both references; the live screens are finished too.
        Log.d(logTag, "onDestory");
        try {
            Intent serviceIntent = new Intent(getBaseContext(), ClearService.class);
            serviceIntent.putExtra("retarget_yn", AppHelper.retargetApi.retargetYn);
            serviceIntent.putExtra("retarget_mlist", AppHelper.retargetApi.retargetList.toString());
            serviceIntent.putExtra("retarget_time", Prefs.getString(appContext, "retarget_time", "0"));
            serviceIntent.putExtra("ps_etiquette", Prefs.getBoolean(appContext, "ps_etiquette", true));
            startService(serviceIntent);

            webFragment.webView.clearCache(true);
            webFragment.webView.clearCacheDir(null);
            webFragment.webView.stopLoading();
            webFragment.webView.setWebChromeClient(null);
            webFragment.webView.setWebViewClient(null);
            webFragment.webView.removeAllViews();
            webFragment.webView.destroy();
            webFragment.webView = null;
            webFragment = null;
            // The observer was registered only when rotation is allowed, so it is removed only in
            // that case.
            if (ServerConfig.allowRotation) {
                getContentResolver().unregisterContentObserver(rotationObserver);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            ((ByappsApplication) getApplication()).rotation = 0;
            ((ByappsApplication) getApplication()).trackingCode = "";

            if (ShoppingLive.instance != null) {
                ((ShoppingLive) ShoppingLive.instance).finishLive();
            }
            if (ShoppingLive2.instance != null) {
                ((ShoppingLive2) ShoppingLive2.instance).finishLive();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        Log.d(logTag, "ondestory - -end");
        super.onDestroy();
    }

    /**
     * onNewIntent(푸시링크 클릭시/단축아이콘 실행)
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch while the activity is running: openType "naverlive" opens the live screen,
        // otherwise a push index is checked and a URL is chosen and given to the web fragment.
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent");
        if (intent != null) {
            try {
                setIntent(intent);
                Log.d(logTag, "opentype:" + intent.getStringExtra("openType"));
                Log.d(logTag, "pushCheckIdx:" + intent.getStringExtra("pushCheckIdx"));
                Log.d(logTag, "openurl:" + intent.getStringExtra("openurl"));

                // naverShopping Live
                if (intent.hasExtra("openType") && intent.getStringExtra("openType").equals("naverlive")) {
                    ((MainActivity) MainActivity.appContext).openNaverLive();
                } else {
                    // check Push
                    String sPushIdx;
                    String sOpenUrl;
                    if (intent.hasExtra("pushCheckIdx")) {
                        sPushIdx = intent.getStringExtra("pushCheckIdx");

                        Log.d(logTag, "pushCheckIdx:" + sPushIdx);
                        if (!sPushIdx.equals("")) {
                            webFragment.checkPush(sPushIdx);
                        }
                    }
                    // URL order: the openurl extra, replaced by an openurl query parameter on the
                    // data URI, then the whole data string if still empty, then homeurl for a
                    // plain MAIN launch. A dynamic shortcut therefore opens its own openurl.
                    sOpenUrl = "";
                    if (intent.hasExtra("openurl")) {
                        sOpenUrl = intent.getStringExtra("openurl");
                        if (sOpenUrl.equals("")) {
                            sOpenUrl = "";
                        }
                    }

                    if (intent.getData() != null && null != intent.getData().getQueryParameter("openurl")) {
                        sOpenUrl = intent.getData().getQueryParameter("openurl");
                    }
                    if (sOpenUrl.equals("") && intent.getDataString() != null) {
                        sOpenUrl = intent.getDataString();
                    }

                    // MAIN is detected from the intent's string form, so a launcher tap with no
                    // URL returns to the home page when homeurl is set.
                    if (sOpenUrl.equals("") && intent.toString().contains("action.MAIN")) {
                        String sHomeUrl = Prefs.getString(appContext, "homeurl", "");
                        if (!sHomeUrl.equals("")) {
                            sOpenUrl = sHomeUrl;
                        }
                    }

                    // Called even with an empty URL; the web fragment decides what that means.
                    webFragment.handleLink(sOpenUrl, true);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        // Pausing stops page activity and JavaScript timers; the rotation observer is removed here
        // and registered again in onResume.
        super.onPause();
        try {
            webFragment.webView.onPause();
            webFragment.webView.pauseTimers();
            if (ServerConfig.allowRotation) {
                getContentResolver().unregisterContentObserver(rotationObserver);
            }
        } catch (Exception e) {
        }

    }

    /**
     * onRequestPermissionsResult(권한 요청 리스너 )
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are handed to the web view without calling super; errors are ignored.
        try {
            webFragment.webView.handlePermissionResult(requestCode, permissions, grantResults);
        } catch (Exception e) {

        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // While ByappsApplication.isRunning is true the start handling is not done, so resume work
        // is skipped until onSettingsLoaded clears it.
        super.onResume();

        Log.d(logTag, "onResume isRunning:" + ByappsApplication.isRunning);
        if (ByappsApplication.isRunning) {
            return;
        }

        try {
            webFragment.webView.onResume();
            webFragment.webView.resumeTimers();
            webFragment.bottomMenu.updateBadges();

            if (ServerConfig.allowRotation) {
                getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                        true, rotationObserver);
            }

            // Retargeting restarts only when the application reports that the app is coming back
            // from the background.
            if (((ByappsApplication) getApplication()).isAppReturning()) {
                AppHelper.retargetApi.start(false);
            }

            // On a phone that went back to portrait while keepBottomSize was set, the flag is
            // cleared and a bottom-menu relayout is requested.
            if (webFragment.webView.keepBottomSize && !AppHelper.isTabletScreen(appContext)) {
                int iNowRot = getWindowManager().getDefaultDisplay().getRotation();
                if (iNowRot == Surface.ROTATION_0 || iNowRot == Surface.ROTATION_180) {
                    webFragment.webView.keepBottomSize = false;
                    webFragment.webView.systemUiChanged = true;
                }
            }
            if (webFragment.webView.systemUiChanged) {
                webFragment.webView.systemUiChanged = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bottomMenu.post(new Runnable() {
                                @Override
                                public void run() {
                                    webFragment.webView.updateBottomMenuLayout();
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }, 400);
            }
            if (!lastLaunchDate.equals("init")) {
                updateBadges();
            }
            if (AppHelper.getAutoLogin(appContext)) {
                // Login is run again once the last injection is more than 30 minutes old; for
                // example a last load at 1000 s and a current time of 2900 s gives 2800 < 2900.
                if (lastLoadTime != -1 && lastLoadTime + 1800 < System.currentTimeMillis() / 1000) { // do auto login 30min
                    autoLogin();
                }
            }
            // A day change since the last settings load resends the app log, which counts daily
            // use and reloads the settings.
            if (!lastLaunchDate.equals("init") && !lastLaunchDate.equals(AppHelper.getTodayDate())) { // retry for date-change
                sendAppLog();
            }

            if (!pendingAction.equals("")) {
                if (pendingAction.equals("reload")) {
                    webFragment.webView.reload();
                } else {
                    AppHelper.goMainWeb(pendingAction);
                }
                pendingAction = "";
            }
        } catch (Exception e) {
            Log.d(logTag, "onresume error:" + e.getMessage());
        }
    }

    /**
     * 사용자가 앱을 숨기려 할시(=버튼클릭시)
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving the app removes the rotation observer and locks portrait; retargeting stops only
        // when the application reports the app is actually leaving.
        Log.d(logTag, "onUserLeaveHint:" + ((ByappsApplication) getApplication()).isAppLeaving());
        super.onUserLeaveHint();
        if (ServerConfig.allowRotation) {
            getContentResolver().unregisterContentObserver(rotationObserver); // unregister
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (((ByappsApplication) getApplication()).isAppLeaving()) {
            if (AppHelper.retargetApi != null) {
                AppHelper.retargetApi.stop();
            }
        }


    }

    /**
     * 웹뷰&폼에서 자동로그인 시도
     */
    public void autoLogin() {
        // When shop_host matches the value checked here, loginCafe24Shop is used; otherwise the
        // stored credentials are posted as a form to shop_login_exe, and with only an id the SNS
        // login is tried.
        if (Prefs.getString(appContext, "shop_host", "").equals("cafe24")) {
            loginCafe24Shop();
        } else {
            String sId = Prefs.getString(appContext, "byappsID", "");
            String sPw = Prefs.getString(appContext, "shop_key", "");
            final String sLoginKey = Prefs.getString(appContext, "shop_login_key", "");
            if (!sPw.equals("")) {
                try {
                    sPw = AppHelper.decrypt(sPw, sLoginKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final String sUri = Prefs.getString(appContext, "shop_login_exe", "");

            if (!sId.equals("") && !sPw.equals("") && !sUri.equals("")) {
                String sParamStr = Prefs.getString(appContext, "shop_login_param", "");

                // shop_login_param is "idField|pwField|extra..."; for example
                // "user_id|passwd|keep=1" gives "user_id=<id>&passwd=<pw>&keep=1", with only the
                // id and password URL-encoded.
                String[] sParamAry = sParamStr.split(Pattern.quote("|"));

                String sParams = sParamAry[0] + "=" + AppHelper.urlEncode(sId) + "&" + sParamAry[1] + "=" + AppHelper.urlEncode(sPw);

                if (sParamAry.length > 2) {
                    for (int i = 2; i < sParamAry.length; i++) {
                        sParams = sParams + "&" + sParamAry[i];
                    }
                }

                injectLoginRequest(sUri, sParams, "reload", 1000);
            } else if (!sId.equals("")) {
                openSnsLogin();
            }
        }
    }

    @Override
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    /**
     * Same as handleUrl with an empty title.
     */
    public void openUrl(String sUrl) {
        handleUrl(sUrl, "");
    }

    public void handleUrl(String sUrl, String sTitle) {

        try {
            if (sUrl.startsWith("byapps://")) {
                if (sUrl.startsWith("byapps://js_")) {
                    final String sScript = sUrl.replaceFirst("byapps://js_", "");

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webFragment.webView.evaluateJavascript(sScript, null);
                        }
                    });
                } else {
                    if (sUrl.equals("byapps://clearCache")) {
                        webFragment.webView.clearCache(true);
                        webFragment.webView.clearCacheDir(null);
                        Toast.makeText(appContext, getString(R.string.clear_cache),
                                Toast.LENGTH_SHORT).show();
                    } else if (sUrl.equals("byapps://deBug")) {
                        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
                        WebView.setWebContentsDebuggingEnabled(true);

                        Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT)
                                .show();
                    } else if(sUrl.equals("byapps://showSettings")) {
                        webFragment.webView.openSettings();
                    }else {
                        String sRedirect = sUrl.replaceFirst("byapps://", "http://");

                        AppHelper.goMainWebPage(sRedirect, "", true);
                    }
                }
            } else {
                AppHelper.goMainWebPage(sUrl, sTitle, true);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Called when startup can show its prompts: it applies the status bar color, sets default push
     * topics when push is on, shows either the notice screen or the push agreement prompt, and
     * then opens any pending URL.
     */
    public void showStartupNotice(){
        String sAgreeCheckDate = Prefs.getString(appContext, "pushAgreeCheckDate", "");
        boolean isAlarmGranted = Prefs.getBoolean(appContext, "pushEnable", false);
        int iCheckTerm = Prefs.getInt(appContext, "push_confirm", 0);
        String sNoticeConfirm  =Prefs.getString(appContext, "notice_confirm", "");
        applyStatusBarColor();

        if(isAlarmGranted) {
            // ps1, ps2 and ps4 default to on only when ps1 or ps2 has never been stored, so
            // existing choices are kept.
            if(!Prefs.contains(appContext, "ps1") || !Prefs.contains(appContext, "ps2")){
                // init push-topics
                Prefs.setBoolean(appContext, "ps1", true);
                Prefs.setBoolean(appContext, "ps2", true);
                Prefs.setBoolean(appContext, "ps4", true);
            }

        }
        boolean isPushOn = isAlarmGranted;
        if(isAlarmGranted){
            isPushOn = AppHelper.isNotificationAllowed(appContext, "message");
        }
        // The notice screen is shown only for the Korean locale until it is confirmed, and it also
        // turns on suppressPopup.
        if (sNoticeConfirm.equals("") && Locale.getDefault().equals(Locale.KOREA)) {

            suppressPopup = true;
            Intent noticeAct = new Intent(appContext, NoticeActivity.class);
            noticeAct.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(noticeAct, noticeRequestCode);
        }else if(!isPushOn && (sAgreeCheckDate.equals("") || (iCheckTerm > 0 && AppHelper.daysSince(sAgreeCheckDate) >= iCheckTerm))) { // 푸시동의

            showPushAgreeDialog();
        }

        openPendingUrl();
    }

    /**
     * 스플래시 다운로드(비동기)
     */
    private class SplashDownloadTask extends AsyncTask<String, Void, Void> {
        /**
         * Copies the GIF stream unchanged into splash.gif in 2048-byte chunks until read returns
         * -1; only after a full copy are newsplash and savedsplash updated, so any exception
         * leaves the old splash settings unchanged.
         */
        @Override
        protected Void doInBackground(String... aurl) {

            String path = MainActivity.this.getFilesDir().getAbsolutePath();
            File sd = new File(path);
            if (!sd.exists()) {
                sd.mkdirs();
            }
            File file = new File(path + "/splash.gif");

            try {
                file.createNewFile();
                int count = 0;
                byte data[] = new byte[2048];
                InputStream is = new URL(aurl[0]).openStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        while ((count = is.read(data, 0, 2048)) >= 0) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    is.close();
                }

                String sSplash = Prefs.getString(appContext, "splash", "");
                Prefs.setString(appContext, "newsplash", path + "/splash.gif");
                Prefs.setString(appContext, "savedsplash", sSplash);

            } catch (Exception e) {
            }

            return null;
        }
    }
}
