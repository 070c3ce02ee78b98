package com.daldaro.realcoco;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is silenced for enabling JavaScript and for platform calls made without version checks,
 * such as setProgressTintList and setMixedContentMode in init.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {
    // Single-Uri upload callback. handleActivityResult delivers and clears it for request code 1,
    // and returns early there when it is null.
    private ValueCallback<Uri> uploadCallback;
    // Created in init and shared by several flows: point and login requests show or dismiss it,
    // popup-window page loads show it, and onPageLoaded dismisses it when no progress bar was
    // given. Any of these run before init would find it null.
    Dialog loadingDialog;
    // Optional bar passed to init. When it is null, onPageLoaded falls back to dismissing
    // loadingDialog, and startProgressTimer/stopProgressTimer must not be reached.
    ProgressBar progressBar;

    // Found in init under the root view's R.id.swipe_layout. It stays disabled until
    // setSwipeRefresh enables it, and resizeContentView rewrites its height when the bottom menu
    // moves.
    private SwipeRefreshLayout swipeLayout;
    // Multiplier applied to the WebView content height in the scroll math. Both scroll paths treat
    // a value of zero or less as 1.
    float contentScale;
    // Timer task and timer for the fake progress bar. startProgressTimer replaces both, and
    // stopProgressTimer or a full bar cancels them.
    private TimerTask progressTask;
    private Timer progressTimer;

    // The context given to the constructor. closeWebViewWindow and onReceivedTitle cast it to
    // WebviewActivity, so those paths assume that host.
    private Context appContext;
    // Activity used for permissions, window flags, orientation and the context menu. init takes it
    // from fragmentMain when that is set, otherwise from the view's own context.
    Activity hostActivity;
    // Set through setFragmentMain. The overscroll and touch handlers use it to switch the
    // fragment's swipe on and off.
    private MainFragment fragmentMain;

    // Dialog for ordinary page alert() and confirm() calls. A new one is created on each call and
    // the field points at the latest.
    private CustomDialog jsDialog;
    // Shared by the login guide and the SSL prompt. onReceivedSslError opens a new prompt only
    // while no dialog held here is showing.
    private CustomDialog loginDialog;
    // Shared by showMessage alerts and both agree dialogs. Each of these builds a new dialog only
    // when the one held here is absent or already dismissed, so two never stack.
    private CustomDialog messageDialog;
    // popupLayout is rebuilt in each onCreateWindow. contentLayout is found in init under
    // R.id.itemBody and holds popup layers, banners and the hidden WebView.
    private RelativeLayout popupLayout, contentLayout;
    private Button closePopupButton;

    // A second WebView kept invisible inside contentLayout. It runs pages with all page dialogs
    // answered automatically.
    public WebView hiddenWebView;
    // The WebView created for window.open requests. It lives inside popupLayout until
    // closeWebViewWindow removes and destroys it.
    public WebView popupWebView;

    // pageType comes from init. onCreateWindow compares it with "ShoppingLive" to divert
    // live-stream links. scriptContent holds the injection script built by buildInjectScript.
    String logTag = "*>ByappsWebView", pageType, scriptContent = "";
    // productNo is set by "prdNo" and used once by "shopOrder". lastStatJson blocks resending the
    // same stat. orderPath and orderParam locate order ids in URLs and can be replaced by
    // "orderSet". lastOrderId is the last order id reported.
    private String tabStyle = "", productNo = "", lastStatJson = "", orderPath = "order/order_result.html", orderParam = "order_id", lastOrderId = "";
    // animType "up" makes closeWebviewActivity slide the screen down on exit, and any other value
    // slides it right. openAddressWithReferer overwrites homeUrl, and the back and home buttons
    // read it.
    public String extraData = "", animType = "side", homeUrl = "";
    // Origin saved with geoCallback while a location permission request is pending, then passed
    // back when the result arrives.
    private String geoOrigin = "";
    // True from a swipe-refresh reload until onPageLoaded, which then ends the spinner instead of
    // the progress bar.
    boolean refreshing = false;
    // homeReload makes the next onPageLoaded clear history. loginIdChecked makes the next web
    // navigation look for a login_id cookie. errorPage makes the next onPageLoaded blank the page
    // body.
    private boolean homeReload = false, loginIdChecked = false, errorPage = false;
    // Counts "autoLogin" commands. The check allows values 0 to 5, so at most six calls reach the
    // main activity until "autoLoginCert" or createHiddenWebView resets it to zero.
    int loginRetryCount = 0;
    // toolbarHeight is subtracted from the visible height in resizeContentView. progressValue is
    // the real load percentage from onProgressChanged, which the fake bar chases.
    private int toolbarHeight = 0, progressValue = 0;

    // Smoothed bar value stepped every 10 ms by advanceProgress, independent of the real progress
    // reports.
    private float fakeProgress = 0;

    // Bottom tab bar given to init. Many paths call it without a null check once bottomMenuEnabled
    // is true.
    public TabMenu tabMenu;
    // menuBaseY is the Y where the menu sits when shown, visibleHeight is the content bottom used
    // for resizing, and menuHeight is 60 dp with the menu on or 0 without it. All are pixels.
    private float visibleHeight, menuBaseY, menuHeight, savedScrollY;
    // bottomMenuEnabled comes from init's page argument. bottomMenuAnimated is the preference that
    // lets scrolling hide the menu. menuHidden records the last slide direction. pullTracking and
    // swipeRefreshArmed belong to the touch and pull-to-refresh logic.
    private boolean bottomMenuEnabled = false, bottomMenuAnimated = false, menuHidden = false, pullTracking = false, swipeRefreshArmed = false;

    // Flags read or set from outside this class. Inside it, popupOpened tracks the popup window,
    // suppressPopup is reset by dialogs and settings, finishOnClose affects "goMain",
    // keepBottomSize affects updateBottomMenuLayout, and scrollLocked stops scroll-driven menu
    // moves.
    public boolean scrollLocked = false, keepBottomSize = false, popupOpened = false, suppressPopup = false, finishOnClose = false, systemUiChanged = false, menuFlag = false;

    // Pending location callback, held only while the permission request with code 1002 is open.
    private GeolocationPermissions.Callback geoCallback;
    // Target files for the camera capture intents. handleActivityResult deletes any that stayed
    // empty.
    private File imageFile = null, videoFile = null;
    // Callback for the current file-input request. It must receive a value or null exactly once
    // before the WebView will open another chooser.
    private ValueCallback<Uri[]> fileCallback;
    // Output URI of the image capture. It stands in for a chooser result that carries no data.
    private Uri captureUri = null;

    // Bound to the thread that built the view. The timer thread posts progress steps through it so
    // the bar is touched only on that thread.
    private final Handler mainHandler = new Handler();
    // Target state for the bottom menu: "up", "down", "move" while an animation runs, or "" after
    // a touch-down on older devices.
    private String menuState = "";

    // Alias for this view, used so anonymous inner classes can reach it directly.
    WebView webView = this;

    // Older single-Uri file callback. A cancelled chooser result hands it null and clears it.
    public ValueCallback<Uri> uploadCallbackLegacy;

    // Stores only the context. Everything else is set up later by init.
    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
    }

    // Asks the user to log in. Yes opens the login screen with the "reload" source and No clears
    // suppressPopup. checkAppPoint, openRewardList and setAppPoint use it when no member id is
    // stored.
    private void showLoginGuide() {
        loginDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), String.format(getContext().getString(R.string.login_guide), getContext().getString(R.string.app_name)), Gravity.CENTER, getContext().getString(android.R.string.yes), getContext().getString(android.R.string.no), new OnClickListener() {
            public void onClick(View v) {
                openLogin("reload");
                loginDialog.dismiss();
            }
        }, new OnClickListener() {
            public void onClick(View v) {
                suppressPopup = false;
                loginDialog.dismiss();
            }
        });
        loginDialog.show();
    }

    // Opens one chooser that offers a gallery pick plus photo and video capture, with request code
    // 2 for handleActivityResult. The chooser comes from onShowFileChooser directly or, when
    // storage and camera permissions were missing, from handlePermissionResult after they are
    // granted.
    private void openCameraChooser() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getContext().getString(R.string.app_name));
        // Creates the app-named folder under the public Pictures directory. The mkdirs result is
        // not checked.
        if (!dir.exists()) dir.mkdirs();
        // A millisecond timestamp makes the name unique per call. This file is the photo target
        // and the source of captureUri.
        imageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = getContext().getApplicationContext().getPackageName();
            captureUri = FileProvider.getUriForFile(getContext(), packageName + ".fileprovider", imageFile);
        }
        else captureUri = Uri.fromFile(imageFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        // The video file gets its own timestamp and its URI is not kept. A result without data is
        // therefore always mapped to the image URI.
        videoFile = new File(dir, "MOV_" + System.currentTimeMillis() + ".mp4");
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", videoFile) : Uri.fromFile(videoFile));

        // The pick intent is the chooser's main entry, and both capture intents are added as extra
        // initial choices.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType(MediaStore.Images.Media.CONTENT_TYPE);
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooserIntent = Intent.createChooser(i, getContext().getString(R.string.file_choose));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cameraIntent ,videoIntent });
        ((Activity) getContext()).startActivityForResult(chooserIntent, 2);
    }

    // Updates the stored count "badge_"+type. An all-digit value sets it, "add" increments it,
    // "down" decrements it down to zero, and any other value leaves it unchanged. For example,
    // "down" on 0 computes -1 and stores 0, while "12" stores 12. The tab menu is refreshed in
    // every case.
    private void updateBadge(String vars, String type) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Log.d(logTag, "key:" + vars + "/field:" + type);
        // The empty check comes first, and matches() needs the whole string to be digits, so "3a"
        // falls through to the word cases.
        if (!vars.equals("") && pattern.matcher(vars).matches()) Prefs.setInt(getContext(), "badge_" + type, Integer.parseInt(vars));
        else if (vars.equals("add")) Prefs.setInt(getContext(), "badge_" + type, Prefs.getInt(getContext(), "badge_" + type, 0) + 1);
        else if (vars.equals("down")) {
            // The count is clamped so repeated "down" calls never store a negative badge.
            int x = Prefs.getInt(getContext(), "badge_" + type, 0) - 1;
            if (x < 0) x = 0;
            Prefs.setInt(getContext(), "badge_" + type, x);
        }
        // Runs even when vars matched no case, so any badge command redraws the badges.
        refreshTabMenu(false);
    }


    // Moves the bottom menu toward menuState, but only when the target differs from menuHidden.
    // "up" while hidden slides it in over 500 ms, and "down" while shown slides it out by
    // menuHeight over 300 ms. Any other pairing changes only visibleHeight. If the menu is
    // disabled, it is hidden outright.
    private void animateBottomMenu() {
        if (bottomMenuEnabled) {
            float startY = 0, endY = 0;
            // The content bottom is the menu's top when the menu shows and extends by menuHeight
            // when it hides. For example, menuBaseY 1700 and menuHeight 180 give 1700 for "up" and
            // 1880 for "down".
            visibleHeight = menuState.equals("up") ? menuBaseY : menuBaseY + menuHeight;
            boolean start = false;
            // Coming back up, the menu's translation is reset first and the animation starts
            // menuBaseY pixels below, then ends at its resting place.
            if (menuState.equals("up") && menuHidden) {
                start = true;
                startY = menuBaseY;
                tabMenu.setTranslationY(0);
                endY = 0;
            }
            else if (menuState.equals("down") && !menuHidden) {
                start = true;
                startY = 0;
                endY = menuHeight;
            }

            if (start) {
                // menuState becomes "move" as soon as the animation starts, so the requested state
                // is saved here and put back when it ends.
                final String targetState = menuState;
                TranslateAnimation animate = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, startY, TranslateAnimation.ABSOLUTE, endY);
                // Showing uses the longer 500 ms duration and hiding uses 300 ms.
                animate.setDuration(menuState.equals("up") ? 500 : 300);

                // menuHidden is flipped before the animation runs, so a second call with the same
                // target finds nothing to do.
                if (menuState.equals("up")) {
                    menuHidden = false;
                    if (bottomMenuEnabled) tabMenu.setVisibility(RelativeLayout.VISIBLE);
                }
                else if (menuState.equals("down")) {
                    // When hiding, the content is enlarged at once so it fills the space the menu
                    // is about to leave.
                    menuHidden = true;
                    resizeContentView();
                }
                animate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // While "move" is set, both scroll listeners ignore gestures, so a running
                        // slide cannot be restarted halfway.
                        menuState = "move";
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The saved target goes back into menuState so later comparisons see the
                        // settled state.
                        menuState = targetState;
                        if (menuState.equals("up")) {
                            // When showing, the content shrinks only after the menu has landed, so
                            // no gap opens during the slide.
                            resizeContentView();
                            tabMenu.getY();
                            tabMenu.clearAnimation();
                            tabMenu.requestLayout();
                        }
                        else if (menuState.equals("down")) tabMenu.setVisibility(RelativeLayout.GONE);
                    }
                });
                // Starts the view animation. The listener above finishes the state changes when it
                // ends.
                tabMenu.startAnimation(animate);
            }
        } else if (tabMenu != null) tabMenu.setVisibility(RelativeLayout.GONE);
    }

    private void handleApiCall(String url) {
        if (ByappsApplication.isDebugMode) Log.i(logTag, "byapps_api_call = "+ url);
        String[] arr;
        // Calls from onCreateWindow pass "naverlive/..." or "naverexception/..." without the
        // scheme, so the whole string stays as the command.
        String command = url.replaceFirst("byapps:\\/\\/", "");
        if (!command.equals("")) {
            // Only the first "?" splits, so a query inside the argument, such as a URL, stays
            // whole.
            if (command.indexOf("?") > -1) arr = new String[]{command.substring(0, command.indexOf("?")), command.substring(command.indexOf("?")+1)};
            else arr = new String[]{command};
        }
        else arr = new String[]{""};

        if (arr[0].equals("loaded")) onPageLoaded();
        else if (arr[0].equals("windowClose")) closeWebViewWindow(arr.length > 1 && arr[1] != null ? arr[1] : "");
        else if (arr[0].equals("showSettings")) openSettings();
        else if (arr[0].equals("shareUrl")) shareUrl();
        else if (arr[0].equals("useragentBlock")) webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        else if (arr[0].equals("useragentSet")) {
            // For "useragentSet", stores the current user agent in a cookie on the root domain of
            // the saved home URL, or of the base URL when none is saved.
            String home = Prefs.getString(getContext(), "homeurl", "");
            String domain = AppHelper.getRootDomain((home.equals("") ? AppHelper.getBaseUrl(getContext()) : home));
            // Expiry is 86400*7 = 604800 seconds, one week from now.
            String expdate = AppHelper.getCookieExpires(86400 * 7);
            CookieManager.getInstance().setCookie(domain, "byapps_agent=" + webView.getSettings().getUserAgentString() + "; expires=" + expdate);
            // Flushes so the cookie is written to storage at once instead of on the next automatic
            // sync.
            CookieManager.getInstance().flush();
        }
        else if (arr[0].equals("loginCert")) {
            // The argument is a member key checked and sent by loginCert.
            if (arr.length > 1 && !arr[1].equals("")) loginCert(arr[1]);
        }
        else if (arr[0].equals("autoLoginCert")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                // A fresh certificate login resets the counter that limits "autoLogin" calls.
                loginRetryCount = 0;
                // The argument is URL-encoded JSON holding mid, pw and tid, parsed by
                // loginWithCertJson.
                loginWithCertJson(arr[1]);
            }
        }
        else if (arr[0].equals("autoLogin")) {
            // With the test at 5 and the increment after it, values 0 through 5 pass, so the sixth
            // call is the last that reaches the main activity.
            if (loginRetryCount <= 5) {
                loginRetryCount++;
                ((MainActivity) MainActivity.appContext).autoLogin();
            }
        }
        else if (arr[0].equals("cafe24ECNUM")) {
            // The argument is passed to setMemberType, which accepts only a single digit from 1 to
            // 9.
            if (arr.length > 1 && !arr[1].equals("")) setMemberType(arr[1]);
        }
        else if (arr[0].equals("saveName")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                try {
                    // The name comes URL-encoded and is stored decoded under "userName".
                    arr[1] = URLDecoder.decode(arr[1], "utf-8");
                    Prefs.setString(getContext(), "userName", arr[1]);
                }
                catch (UnsupportedEncodingException e) {}
            }
        }
        else if (arr[0].equals("pushAgree")) showPushAgreeDialog();
        else if (arr[0].equals("retargetAgree")) showRetargetAgreeDialog();
        else if (arr[0].equals("checkAppPoint")) checkAppPoint(arr.length > 1 && !arr[1].equals("") ? arr[1] : "");
        else if (arr[0].equals("appPointList")) openRewardList();
        else if (arr[0].equals("goMain")) {
            // When the command runs inside WebviewActivity, that screen closes first, and with
            // finishOnClose the settings screen closes too. Then the main screen opens the
            // argument URL when one is given.
            if (getContext().getClass().getSimpleName().equals("WebviewActivity")) {
                if (finishOnClose) ((SettingsActivity) SettingsActivity.appContext).finish();
                closeWebviewActivity();
            }
            if (arr.length > 1 && !arr[1].equals("")) ((MainActivity) MainActivity.appContext).openUrl(arr[1]);
        }
        else if (arr[0].equals("appPopup")) {
            if (arr.length > 1 && !arr[1].equals("")) openAppPopup(arr[1]);
        }
        else if (arr[0].equals("appBanner")) {
            // "appBanner" takes "openUrl|imageUrl" and opens the banner activity. It is skipped
            // when the "notToday" date equals today, which saveNotToday stores when the back
            // button is used.
            if (arr.length > 1 && !arr[1].equals("")) {
                String old = Prefs.getString(getContext(), "notToday", "");
                // Pattern.quote makes "|" literal, since split takes a regular expression.
                // Anything other than exactly two parts is ignored.
                String[] splt = arr[1].split(Pattern.quote("|"));
                if (splt.length == 2 && !old.equals(AppHelper.getTodayDate())) {
                    Intent i = new Intent(getContext(), PopBannerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    i.putExtra("openidx", "");
                    i.putExtra("openurl", splt[0]);
                    i.putExtra("imgurl", splt[1]);
                    i.putExtra("apiurl", "");
                    getContext().startActivity(i);
                }
            }
        }
        else if (url.contains("naverlive") || (!arr[0].equals("soundstate") && url.contains("naverexception"))) {
            // Opens the live-stream activity. This branch tests the whole url rather than arr[0],
            // because the live commands carry "/" segments and no "?". Any live screen already
            // open is finished first, so only one exists at a time.
            Intent i;
            String liveUrl;
            if (url.contains("naverlive")) {
                // For "naverlive/lives/123" the "/" split gives ["naverlive","lives","123"]. The
                // address is built from the second and third segments, and a command with fewer
                // segments throws here.
                liveUrl = command.split(Pattern.quote("/"))[1];
                liveUrl = "https://view.shoppinglive.naver.com/externals/byapps/" + liveUrl +"/"+command.split(Pattern.quote("/"))[2]+ "?title=네이버&tr=byapps&from=byapps&dtm_source=byapps&dtm_medium=livepartner";
                if (ShoppingLive2.instance != null) ((ShoppingLive2) ShoppingLive2.instance).finish();
                i = new Intent(getContext(), ShoppingLive2.class);
            }
            else {
                // The fallback form carries a full page URL after the marker, and the marker is
                // removed to get it back.
                liveUrl = url.replace("naverexception/", "");
                if (ShoppingLive2.instance != null) ((ShoppingLive2) ShoppingLive2.instance).finish();
                i = new Intent(getContext(), ShoppingLive2.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            i.putExtra("isApi", false);
            i.putExtra("isTopbar", false);
            i.putExtra("title", "네이버");
            i.putExtra("url", liveUrl);
            i.putExtra("fromSettings", false);
            i.putExtra("ani", "side");
            // Resets the "pipstatus" preference to "N" before each new live screen starts.
            Prefs.setString(appContext, "pipstatus", "N");
            getContext().startActivity(i);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        }
        else if (arr[0].equals("soundstate")) {
            // "Y" turns sound on. Any other value, or no argument, turns it off on the open live
            // screen.
            if (ShoppingLive2.instance != null) {
                if (arr.length > 1) ((ShoppingLive2) ShoppingLive2.instance).setSoundState(arr[1].equals("Y"));
                else ((ShoppingLive2) ShoppingLive2.instance).setSoundState(false);
            }
        }
        else if (arr[0].equals("appointReset")) {
            Pattern pattern = Pattern.compile("[0-9]+");
            // Only a whole digit string replaces the stored point, so "12a" or "" leaves it
            // unchanged.
            if (arr.length > 1 && !arr[1].equals("") && pattern.matcher(arr[1]).matches()) Prefs.setInt(getContext(), "apppoint", Integer.parseInt(arr[1]));
        }
        else if (arr[0].equals("getAppPoint")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String point = "" + Prefs.getInt(getContext(), "apppoint", 0);
                // The argument is a JavaScript function name, called with the stored point as a
                // number, as in cb(150). The name goes into the script text unchanged.
                evaluateScript(arr[1] + "("+ point +");");
            }
        }
        else if (arr[0].equals("setAppPoint")) {
            Pattern pattern = Pattern.compile("[0-9]+");
            // The digit string is forwarded to the server as a custom point action through
            // setAppPoint.
            if (arr.length > 1 && !arr[1].equals("") && pattern.matcher(arr[1]).matches()) setAppPoint(arr[1]);
        }
        else if (arr[0].equals("window")) {
            // Opens the URL in a new WebviewActivity with a side slide, no top bar and a bottom
            // bar.
            if (arr.length > 1 && !arr[1].equals("")) openPageWindow(arr[1], "", false, "side", false, true, false);
        }
        else if (arr[0].equals("safari")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                // Hands the URL to whatever external app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(arr[1]));
                getContext().startActivity(i);
            }
        }
        else if (arr[0].equals("shopCoupon")) openUrl(ServerConfig.serverUrl+ "/API6.0/app_coupon.php", getContext().getString(R.string.settings_menu_coupon));
        else if (arr[0].equals("shopNews")) openUrl(ServerConfig.serverUrl+ "/API6.0/news_feed.php", "");
        else if (arr[0].equals("shopPush")) openUrl(ServerConfig.serverUrl+ "/API6.0/push_feed.php", "");
        else if (arr[0].equals("shopStat")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String json = arr[1];
                // The argument is a stat JSON string, sent unless it equals the last one sent.
                sendCommonStat(json);
            }
        }
        else if (arr[0].equals("prdNo")) {
            // Kept until "shopOrder" consumes it, so only the next order stat carries this
            // product.
            if (arr.length > 1 && !arr[1].equals("")) productNo = arr[1];
        }
        else if (arr[0].equals("orderSet")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                // Expects "path|param" with both parts non-empty. Otherwise the current
                // order-detection settings stay in place.
                String[] opt = arr[1].split(Pattern.quote("|"));
                if (opt.length == 2 && !opt[0].equals("") && !opt[1].equals("")) {
                    orderPath = opt[0];
                    orderParam = opt[1];
                }
            }
        }
        else if (arr[0].equals("shopOrder")) {
            // Nothing is sent without a product number. With "123" and the argument
            // "\"qty\":\"2\"", the JSON becomes {"op":"order","prdno":"123","qty":"2"}, the extra
            // fields being pasted in as raw text. The product number is then cleared, so one
            // product yields at most one order stat.
            if (productNo.equals("")) return;
            String json = "{\"op\":\"order\",\"prdno\":\"" + productNo + "\"";
            if (arr.length > 1 && !arr[1].equals("null")) json += "," + arr[1];
            json += "}";
            productNo = "";
            sendCommonStat(json);
        }
        else if (arr[0].equals("viewImage")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                Intent i = new Intent(getContext(), TouchImageViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                i.putExtra("imgurl", arr[1]);
                getContext().startActivity(i);
            }
        }
        else if (arr[0].equals("fileChooser")) {
            // onShowFileChooser exists only from API 21, so on API 19 this command routes the
            // upload through FileChooserHelper. handleActivityResult passes request code 10002
            // back to the same helper.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                String uploadUrl = arr.length > 1 && !arr[1].equals("") ? arr[1] : "";
                if (!uploadUrl.equals("")) FileChooserHelper.getInstance(hostActivity, webView).openImageChooser(uploadUrl);
            }
        }
        else if (arr[0].equals("getUId")) {
            // Passes the device and member details to the named JavaScript function through
            // callUidScript.
            if (arr.length > 1 && !arr[1].equals("")) callUidScript(arr[1]);
        }
        else if (arr[0].equals("getDeviceId")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String uid = Prefs.getString(getContext(), "app_uid", "");
                String apikey = Prefs.getString(getContext(), "script_api", "N");
                // The identifier goes back only when the "script_api" preference is "Y" or the
                // current page is on the service's own server, the same gate used by the other
                // device queries.
                if (apikey.equals("Y") || webView.getUrl().startsWith(ServerConfig.serverUrl)) evaluateScript(arr[1] + "('"+uid+"');");
            }
        }
        else if (arr[0].equals("getDeviceInfo")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String uid = Prefs.getString(getContext(), "app_uid", "");
                String gaid = Prefs.getString(getContext(), "app_gaid", "");
                String apikey = Prefs.getString(getContext(), "script_api", "N");
                String aid = Prefs.getString(getContext(), "adid_prevent", "N");
                // With "adid_prevent" set to "Y", the advertising id is sent as an empty string
                // while the app id still goes back.
                if (aid.equals("Y")) gaid = "";
                if (apikey.equals("Y") || webView.getUrl().startsWith(ServerConfig.serverUrl)) evaluateScript(arr[1] + "('"+uid+"','"+gaid+"');");
            }
        }
        else if (arr[0].equals("getPackageInfo")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String apikey = Prefs.getString(getContext(), "script_api", "N");
                String pack = getContext().getPackageName();
                if (apikey.equals("Y") || webView.getUrl().startsWith(ServerConfig.serverUrl)) evaluateScript(arr[1] + "('"+ pack +"');");
            }
        }
        else if (arr[0].equals("isPushEnable")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String apikey = Prefs.getString(getContext(), "script_api", "N");
                if (apikey.equals("Y") || webView.getUrl().startsWith(ServerConfig.serverUrl)) {
                    // Each stored opt-in counts only if the system also allows that notification
                    // channel, so a user who muted notifications in settings reports false.
                    boolean push = Prefs.getBoolean(getContext(), "pushEnable", false);
                    boolean retarget = Prefs.getBoolean(getContext(), "ps_retarget", false);
                    if (push) push = AppHelper.isNotificationAllowed(getContext(), "message");
                    if (retarget) retarget = AppHelper.isNotificationAllowed(getContext(), "retarget");
                    evaluateScript(arr[1] + "(" + push + ","+ retarget + ");");
                }
            }
        }
        else if (arr[0].equals("checkNewMessage")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                int news = Prefs.getInt(getContext(), "badge_news", 0);
                int push = Prefs.getInt(getContext(), "badge_push", 0);
                // Sends the stored news and push badge counts to the callback as numbers.
                evaluateScript(arr[1] + "(" + news + ","+ push + ");");
            }
        }
        else if (arr[0].equals("checkUpdate")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                // "1.0" is used when no update version has been stored. Both values go back as
                // quoted strings.
                String updateVer = Prefs.getString(getContext(), "updatever", "1.0");
                String appVer = AppHelper.getAppVersion(getContext());
                evaluateScript(arr[1] + "('" + appVer + "','"+ updateVer + "');");
            }
        }
        else if (arr[0].equals("hideBottomMenu")) {
            // With the menu turned off there is nothing to animate, so the menu is just kept
            // hidden.
            if (!bottomMenuEnabled) tabMenu.setVisibility(RelativeLayout.GONE);
            else {
                // Repeated hide requests are skipped while the menu is already down and not
                // visible.
                if (menuState.equals("down") && tabMenu.getVisibility() != RelativeLayout.VISIBLE) return;

                menuState = "down";
                animateBottomMenu();
            }
        }
        else if (arr[0].equals("showBottomMenu")) {
            if (bottomMenuEnabled) {
                // Repeated show requests are skipped while the menu is already up and visible.
                // Without the menu enabled the command does nothing.
                if (menuState.equals("up") && tabMenu.getVisibility() == RelativeLayout.VISIBLE) return;
                menuState = "up";
                animateBottomMenu();
            }
        }
        else if (arr[0].equals("isBottomMenuOn")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String enabled = bottomMenuEnabled ? "true" : "false";
                // Sends the literal true or false to the callback.
                evaluateScript(arr[1] + "(" + enabled + ");");
            }
        }
        else if (arr[0].equals("tabstyle")) {
            if (arr.length > 1 && !arr[1].equals("")) setTabStyle(arr[1]);
        }
        else if (arr[0].equals("popAction")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                try {
                    Log.d(logTag, "ffffffffffffffffff:" + URLDecoder.decode(arr[1], "utf-8"));
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The still-encoded argument is passed on, because showPopup URL-decodes it
                // itself. The decoded copy above only goes to the log.
                showPopup(arr[1]);
            }
        }
        else if (arr[0].equals("popClose")) {
            // Removes the banner whose tag is "ban" plus this id, if one is shown.
            if (arr.length > 1 && !arr[1].equals("")) removeBanner(arr[1]);
        }
        else if (arr[0].equals("badgeNews")) {
            // The badge commands share updateBadge and differ only in the stored key: news, push,
            // cart, coupon or viewed.
            if (arr.length > 1 && !arr[1].equals("")) updateBadge(arr[1], "news");
        }
        else if (arr[0].equals("badgePush")) {
            if (arr.length > 1 && !arr[1].equals("")) updateBadge(arr[1], "push");
        }
        else if (arr[0].equals("badgeCart")) {
            if (arr.length > 1 && !arr[1].equals("")) updateBadge(arr[1], "cart");
        }
        else if (arr[0].equals("badgeCoupon")) {
            if (arr.length > 1 && !arr[1].equals("")) updateBadge(arr[1], "coupon");
        }
        else if (arr[0].equals("badgeViewed")) {
            if (arr.length > 1 && !arr[1].equals("")) updateBadge(arr[1], "viewed");
        }
        else if (arr[0].equals("shopLogin")) openLogin(arr.length > 1 && !arr[1].equals("") ? arr[1] : "reload");
        else if (arr[0].equals("shopLogout")) clearShopLogin();
        else if (arr[0].equals("setProductItem")) {
            // The raw product item string goes to the retarget store unchanged.
            if (arr.length > 1 && !arr[1].equals("")) setProductJsonData(arr[1]);
        }
        else if (arr[0].equals("title")) {
            // Only a WebviewActivity has a top bar title to set, and elsewhere the command is
            // ignored.
            if (arr.length > 1 && !arr[1].equals("") && getContext().getClass().getSimpleName().equals("WebviewActivity")) ((WebviewActivity) WebviewActivity.activityContext).setTopBarTitle(arr[1]);
        }
        else if (arr[0].equals("showMsg")) {
            if (arr.length > 1 && !arr[1].equals("")) {
                String msg = arr[1];
                try {
                    // If decoding fails, the raw text is shown instead.
                    msg = URLDecoder.decode(msg, "utf-8");
                }
                catch (UnsupportedEncodingException e) {}

                // Shown as a short toast, never as a dialog.
                showMessage(msg, false);
            }
        }
        else if (arr[0].equals("openApi")) {
            // The URL-encoded JSON argument is checked and forwarded by openApiJsi.
            if (arr.length > 1 && !arr[1].equals("")) openApiJsi(arr[1]);
        }
        else if (arr[0].equals("clearCache")) {
            // Clears both the WebView's cache and the files under the app cache directory.
            webView.clearCache(true);
            clearCacheDir(null);
            Toast.makeText(getContext(), getContext().getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
        }
        else if (arr[0].equals("finish")) closeWebviewActivity();
        else if (arr[0].equals("deBug") && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Allowed only when the app package is built debuggable, so release builds ignore it.
            WebView.setWebContentsDebuggingEnabled(true);
            Toast.makeText(getContext(), "Debugging Enabled", Toast.LENGTH_SHORT).show();
        }
        else if (arr[0].equals("deWebview")) {
            // Drops the WebView marker from the user agent, then calls the optional callback.
            setUserAgent(false);
            if (arr.length > 1 && !arr[1].equals("")) evaluateScript(arr[1] + "();");
        }
        else if (arr[0].equals("setLocale")) {
            // Only the six listed language codes are accepted, and anything else is ignored.
            if (arr.length > 1 && !arr[1].equals("") && (arr[1].equals("ko") || arr[1].equals("en") || arr[1].equals("zh") || arr[1].equals("tw") || arr[1].equals("ja") || arr[1].equals("vi"))) AppHelper.changeLanguage(getContext(), arr[1]);
        }
        else if (arr[0].equals("closeAllActivity")) closeAllWebviews(arr.length > 1 && !arr[1].equals("") ? arr[1] : "");
        else if (arr[0].equals("setFavorite") || arr[0].equals("customFavorite")) Toast.makeText(getContext(), getContext().getString(R.string.discontinued), Toast.LENGTH_SHORT).show();
        else if (arr[0].equals("setAlarm")) Toast.makeText(getContext(), getContext().getString(R.string.discontinued) + "(5.8)", Toast.LENGTH_SHORT).show();
        else if (arr[0].equals("unsetAlarm")) AppHelper.retargetApi.clearAlarms();
        else if (arr[0].equals("setLockItem") || arr[0].equals("unsetLockItem") || arr[0].equals("appExpander") || arr[0].equals("closeExpander") || arr[0].equals("actionBanner") || arr[0].equals("actionState") || arr[0].equals("checkActionState") || arr[0].equals("actionComplete")) Toast.makeText(getContext(), getContext().getString(R.string.discontinued), Toast.LENGTH_SHORT).show();
    }


    // Shows text to the user. With alert set and no message dialog showing, it opens a one-button
    // dialog. In every other case, including an alert arriving while a dialog is open, it shows a
    // short toast.
    private void showMessage(String message, boolean alert) {
        if (alert && (messageDialog == null || (messageDialog != null && !messageDialog.isShowing()))) {
            messageDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), message, "", Gravity.CENTER, getContext().getString(android.R.string.yes), new OnClickListener() {
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        }
        else Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    // Runs only when "script_api" is "Y". Decodes the argument, reads mid, pw and tid from the
    // JSON with tid defaulting to "1", and starts loginCertSelf only when both mid and pw are
    // non-empty. Bad JSON leaves them blank, so nothing is sent.
    private void loginWithCertJson(String json) {
        String apikey = Prefs.getString(getContext(), "script_api", "N");
        if (apikey.equals("Y")) {
            try {
                json = URLDecoder.decode(json, "utf-8");
                String mid = "", pw = "", tid = "1";
                try {
                    JSONObject json_object = new JSONObject(json);
                    if (json_object.has("mid")) mid = json_object.getString("mid");
                    if (json_object.has("pw")) pw = json_object.getString("pw");
                    if (json_object.has("tid")) tid = json_object.getString("tid");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!mid.equals("") && !pw.equals("")) loginCertSelf(mid, pw, tid);
            }
            catch (UnsupportedEncodingException e) {}
        }
    }

    // Shows a small overlay from URL-encoded JSON. Missing fields keep their defaults: typ "pop",
    // ico "alert". If decoding or parsing fails, a default alert pop still appears. A "pop" is a
    // 100 dp circle with an icon that bounces in and then removes itself. A "banner" is a 216x105
    // dp card with an image or text and a close button, placed 65 dp above the bottom. It stays
    // until closed or tapped.
    private void showPopup(String json) {
        String typ = "pop", ico = "alert", id = "", bgc = "", txt = "", img = "", url = "";
        try {
            String decoded = URLDecoder.decode(json, "utf-8");
            try {
                JSONObject json_object = new JSONObject(decoded);
                if (json_object.has("typ")) typ = json_object.getString("typ");
                if (json_object.has("ico")) ico = json_object.getString("ico");
                if (json_object.has("id")) id = json_object.getString("id");
                if (json_object.has("bgc")) bgc = json_object.getString("bgc");
                if (json_object.has("txt")) txt = json_object.getString("txt");
                if (json_object.has("img")) img = json_object.getString("img");
                if (json_object.has("url")) url = json_object.getString("url");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final RelativeLayout popupView = new RelativeLayout(getContext());
        // A banner with an id first removes any banner with the same id, and its tag lets
        // "popClose" find it later.
        if (!id.equals("") && typ.equals("banner")) {
            removeBanner(id);
            popupView.setTag("ban" + id);
        }
        // Copied into finals so the animation listeners can read them. ico "cart" also adds one to
        // the cart badge when the animation ends.
        final boolean popup = typ.equals("pop"), cart = ico.equals("cart");
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (typ.equals("pop")) {
            popupParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            popupView.setGravity(Gravity.CENTER);
            popupView.setLayoutParams(popupParams);
            // The MATCH_PARENT params are overwritten with a fixed 100 dp square, while
            // CENTER_IN_PARENT keeps it centred.
            popupView.getLayoutParams().width = popupView.getLayoutParams().height = AppHelper.dpToPx(getContext(), 100);
            popupView.setBackgroundResource(R.drawable.pop_circle);
            // The background must be a GradientDrawable for the tint. A bad colour string or
            // another drawable type just leaves the default colour.
            if (!bgc.equals("")) {
                try {
                    ((GradientDrawable) popupView.getBackground()).setColor(Color.parseColor(bgc));
                }
                catch (Exception e) {}
            }

            // The icon drawable is looked up by the name "pop_"+ico. An unknown name returns 0,
            // which sets no background.
            int resid = getContext().getResources().getIdentifier("pop_"+ico, "drawable", getContext().getPackageName());
            ImageView iconView = new ImageView(getContext());
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            iconView.setLayoutParams(iconParams);
            iconView.getLayoutParams().width = iconView.getLayoutParams().height = AppHelper.dpToPx(getContext(), 48);
            iconView.setBackgroundResource(resid);
            popupView.addView(iconView);
        }
        else if (typ.equals("banner")) {
            popupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            popupParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            popupParams.setMargins(0, 0, 0, AppHelper.dpToPx(getContext(), 65));
            popupView.setLayoutParams(popupParams);
            popupView.getLayoutParams().width = AppHelper.dpToPx(getContext(), 216);
            popupView.getLayoutParams().height = AppHelper.dpToPx(getContext(), 105);
            popupView.setBackgroundResource(R.drawable.pop_banner);
            popupView.setClickable(true);
            if (!bgc.equals("")) {
                try {
                    ((GradientDrawable) popupView.getBackground()).setColor(Color.parseColor(bgc));
                }
                catch (Exception e) {}
            }

            // An image takes priority, and text is used only when no image URL is given.
            if (!img.equals("")) {
                NetworkImageView imageView = new NetworkImageView(getContext());
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                imageView.setLayoutParams(imageParams);
                imageView.getLayoutParams().width = AppHelper.dpToPx(getContext(), 216);
                imageView.getLayoutParams().height = AppHelper.dpToPx(getContext(), 105);
                popupView.addView(imageView);
                ImageLoader imageLoader = RequestManager.getInstance(getContext()).getImageLoader();
                // The two resources are the placeholder and the error image for the network image.
                imageLoader.get(img, ImageLoader.getImageListener(imageView, R.drawable.pop_coupon, R.drawable.pop_alert));
                imageView.setImageUrl(img, imageLoader);
                // Tapping opens the link through openUrl and removes the banner at once.
                if (!url.equals("")) {
                    final String link = url;
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(link,"");
                            contentLayout.removeView(popupView);
                        }
                    });
                }
            }
            else if (!txt.equals("")) {
                try {
                    // The text field is URL-decoded on its own before being rendered as HTML.
                    txt = URLDecoder.decode(txt, "utf-8");
                }
                catch (UnsupportedEncodingException e) {}
                TextView textView = new TextView(getContext());
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER);
                textView.getLayoutParams().width = AppHelper.dpToPx(getContext(), 216);
                textView.getLayoutParams().height = AppHelper.dpToPx(getContext(), 105);
                // The negative extra spacing of 20 pixels tightens lines so wrapped text fits the
                // 105 dp card.
                textView.setLineSpacing(-20, 1);
                popupView.addView(textView);
                textView.setTextColor(AppHelper.getColorCompat(getContext(), R.color.text_white));
                textView.setText(Html.fromHtml(txt));
                if (!url.equals("")) {
                    final String link = url;
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(link,"");
                            contentLayout.removeView(popupView);
                        }
                    });
                }
            }

            // The 18 dp close button sits at the card's top right and only removes the banner.
            ImageButton closeButton = new ImageButton(getContext());
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closeButton.setLayoutParams(closeParams);
            closeButton.getLayoutParams().width = closeButton.getLayoutParams().height = AppHelper.dpToPx(getContext(), 18);
            closeButton.setBackgroundResource(R.drawable.pop_close);
            popupView.addView(closeButton);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentLayout.removeView(popupView);
                }
            });
        }
        // Added last so the popup draws over the page content in contentLayout.
        contentLayout.addView(popupView);

        // The animation holds the start of the pop or banner. For a banner, the bounce value runs
        // from 400 to 1 and is used as translationY, so the card rises 400 px. For a pop, it runs
        // from 0.1 to 1 and is used as scale. shrinkX has no update listener and runs after the
        // bounce, so the end listener fires only when it finishes.
        AnimatorSet shrinkSet = new AnimatorSet();
        ValueAnimator shrinkX = ValueAnimator.ofFloat(1f, 0.8f);
        ValueAnimator shrinkAnim = ValueAnimator.ofFloat((typ.equals("banner") ? 400f : 0.1f), 1f);
        shrinkAnim.setDuration(500);
        shrinkAnim.setInterpolator(new BounceInterpolator());
        shrinkAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                if (popup) {
                    popupView.setScaleY(value);
                    popupView.setScaleX(value);
                }
                else popupView.setTranslationY(value);
            }
        });
        shrinkSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the circular pop removes itself. Banners stay until the user acts.
                if (popup) contentLayout.removeView(popupView);
                if (cart) updateBadge("add", "cart");
            }
        });
        shrinkSet.play(shrinkAnim);
        shrinkSet.play(shrinkX).after(shrinkAnim);
        shrinkSet.start();
    }

    private void loginCert(String key) {
        String apikey = Prefs.getString(getContext(), "script_api", "N");
        Pattern pt = Pattern.compile("^[a-zA-Z0-9_@.]*$");
        if (!key.equals("") && pt.matcher(key).matches() && apikey.equals("Y")) {
            String savedId = Prefs.getString(getContext(), "byappsID", "");
            if (savedId.equals("") || !savedId.equals(key)) loginCertAuto(key);
        }
        else {
            Prefs.remove(getContext(), "byappsID");
            Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
        }
    }

    // Carries out a bottom-tab tap. Page tabs fall back to the built-in server page when their URL
    // is empty and reset their own badge, while the social and profile tabs take their titles from
    // a "tab_"+type string. Types containing "custom" do nothing. Any other unknown type with no
    // URL shows the forced-update toast. Every path ends by refreshing badges.
    private void handleTabMenu(String type, String url, int id) {
        Log.d(logTag, "tab_menu:"+ type +"/url:"+ url);
        if (type.equals("prev")) webView.goBack();
        else if (type.equals("next")) webView.goForward();
        else if (type.equals("home")) {
            // Makes the next onPageLoaded clear history, so back cannot return to pages visited
            // before home.
            homeReload = true;
            openAddress(AppHelper.getBaseUrl(getContext()));
        }
        else if (type.equals("push")) {
            // The badge is zeroed when the tab is tapped, not when the page finishes loading.
            openUrl(url.equals("") ? ServerConfig.serverUrl+ "/API6.0/push_feed.php" : url, "");
            Prefs.setInt(appContext, "badge_push", 0);
        }
        else if (type.equals("news")) {
            openUrl(url.equals("") ? ServerConfig.serverUrl+ "/API6.0/news_feed.php" : url, "");
            Prefs.setInt(appContext, "badge_news", 0);
        }
        else if (type.equals("viewed")) {
            openUrl(url.equals("") ? ServerConfig.serverUrl+ "/API6.0/viewed_items.php" : url, getContext().getString(R.string.tab_viewed));
            Prefs.setInt(appContext, "badge_viewed", 0);
        }
        else if (type.equals("coupon")) {
            openUrl(url.equals("") ? ServerConfig.serverUrl+ "/API6.0/app_coupon.php" : url, "");
            Prefs.setInt(appContext, "badge_coupon", 0);
        }
        else if (type.equals("cart")) {
            openUrl(url.equals("") ? ServerConfig.serverUrl+ "/API6.0/app_retarget_cart.php" : url, getContext().getString(R.string.tab_cart));
            Prefs.setInt(appContext, "badge_cart", 0);
        }
        else if (type.equals("my") || type.equals("delivery") || type.equals("category") || type.equals("facebook") || type.equals("instagram") || type.equals("twitter") || type.equals("kakaostory")) {
            // Only the listed types reach this lookup, and each needs a matching "tab_" string
            // resource, because 0 would make getString throw.
            int resid = getContext().getResources().getIdentifier("tab_"+ type, "string", getContext().getPackageName());
            openUrl(url, getContext().getString(resid));
        }
        else if (type.equals("naverlive")) openUrl("naverlive", "");
        else if (type.equals("share")) shareUrl();
        else if (type.equals("settings")) openSettings();
        else if (type.equals("reload")) {
            // Empties the cache directory and the WebView cache before reloading, so the page is
            // fetched fresh.
            clearCacheDir(null);
            webView.clearCache(true);
            webView.reload();
        }
        else if (type.equals("close")) closeWebviewActivity();
        else if (type.equals("more")) {
            if (url.equals("")) url = "byapps://js_byapps_more_tabmenu()";
            openUrl(url, "");
        }
        else if (type.contains("custom")) {}
        else {
            if (url.equals("")) {
                // An unknown tab with no URL is read as a feature this app version lacks, and the
                // toast names the stored update version.
                String updateVer = Prefs.getString(appContext, "updatever", "1.0");
                Toast.makeText(getContext(), String.format(getContext().getString(R.string.update_version_force), updateVer), Toast.LENGTH_LONG).show();
            }
            else openUrl(url, "");
        }

        ((MainActivity) MainActivity.appContext).updateBadges();
    }

    private void checkAppPoint(String ridx) {
        // Without a member id the login guide appears. Otherwise an empty index becomes the
        // "attend" action.
        if (Prefs.getString(getContext(), "byappsID", "").equals("")) showLoginGuide();
        else sendPointRequest((ridx.equals("") ? "attend" : ridx), "");
    }

    private void setTabStyle(String style) {
        tabMenu.setStyle(style);
    }

    // Blocks the calling thread for 500 ms, and an interruption is swallowed.
    final void pauseBriefly() {
        try {
            Thread.sleep(500);
        }
        catch (Exception ie) {}
    }

    // ^[1-9] with matches() must cover the whole string, so only a single digit 1 to 9 is accepted
    // and "12" is rejected. A changed type clears the stored member id, so the next certificate
    // login is not skipped as already done.
    private void setMemberType(String type) {
        Pattern pattern = Pattern.compile("^[1-9]");
        if (!type.equals("") && pattern.matcher(type).matches() && !type.equals(Prefs.getString(getContext(), "mem_type", ""))) {
            Prefs.setString(getContext(), "mem_type", type);
            Prefs.remove(getContext(), "byappsID");
        }
    }

    private void closeAllWebviews(String url) {
        Log.d(logTag, "closeAllWebviewActivity:"+ url);
        // The URL, when given, goes to the main web screen before the tracked activities are
        // finished.
        if (!url.equals("")) AppHelper.goMainWeb(url);
        AppHelper.activityRegistry.finishAll();
    }

    private void closePopup() {
        // Used when a popup asks to close itself, and it never loads a follow-up URL.
        closeWebViewWindow("");
    }

    // Inside a WebviewActivity with no popup open, the whole screen is finished. Otherwise the
    // popup layer is removed, its WebView destroyed and popupOpened cleared. A non-empty url then
    // loads in this view.
    private void closeWebViewWindow(String url) {
        if (getContext().getClass().getSimpleName().equals("WebviewActivity") && !popupOpened) ((WebviewActivity) appContext).finish();
        else {
            if (popupLayout != null && popupWebView != null) popupLayout.removeView(popupWebView);
            if (popupLayout != null && closePopupButton != null) popupLayout.removeView(closePopupButton);
            if (contentLayout != null && popupLayout != null) contentLayout.removeView(popupLayout);
            if (popupWebView != null) popupWebView.destroy();
            popupOpened = false;
            if (!url.equals("") && url != null) openAddress(url);
        }
    }

    // Does nothing outside WebviewActivity. The exit slides down when the screen came up with the
    // "up" animation and slides right otherwise.
    private void closeWebviewActivity() {
        Log.d(logTag, "close_webview");
        if (getContext().getClass().getSimpleName().equals("WebviewActivity")) {
            ((Activity) getContext()).finish();
            if (animType.equals("up")) ((Activity) getContext()).overridePendingTransition(R.anim.scale_up, R.anim.slide_out_down);
            else ((Activity) getContext()).overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
        }
    }

    // Removes the stored member id and the shop session values, so auto-login has nothing to reuse
    // after logout.
    private void clearShopLogin() {
        Prefs.remove(getContext(), "byappsID");
        Prefs.remove(getContext(), "shop_key");
        Prefs.remove(getContext(), "shop_token");
        Prefs.remove(getContext(), "shop_phpsessid");
        Prefs.remove(getContext(), "shop_phpsessverify");
        Prefs.remove(getContext(), "shop_host");
        Prefs.remove(getContext(), "shop_client_id");
        Prefs.remove(getContext(), "shop_login_exe");
        Prefs.remove(getContext(), "shop_login_param");
        Prefs.remove(getContext(), "shop_login_key");
    }

    // Sets the tab bar's prev and next controls from the WebView history. Called on every progress
    // report and after a home reload. The argument is not read.
    void updateNavButtons(Boolean hidden) {
        if (bottomMenuEnabled && tabMenu != null) {
            tabMenu.setNavEnabled("prev", !webView.canGoBack());
            tabMenu.setNavEnabled("next", !webView.canGoForward());
        }
    }

    // Queues the file with the system DownloadManager into the public Downloads folder, with a
    // notification on completion. On any failure on Android M and later, it requests storage
    // permission with code 110 if missing, or shows a toast if already granted. Failures on older
    // versions are silent.
    private void downloadFile(Uri uri, String filename) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_downloaded), Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (!hasStoragePermission(permissions)) ActivityCompat.requestPermissions(hostActivity, permissions, 110);
                else Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_download_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    // True below Android M or when no permissions are passed. Otherwise it returns false at the
    // first permission not granted.
    private boolean hasStoragePermission(String... perms) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && perms != null) {
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(getContext(), perm) != PackageManager.PERMISSION_GRANTED) return false;
            }
        }
        return true;
    }

    // Finishes a page load and is reached through the "loaded" command. It flushes cookies, clears
    // history after a home reload, ends the swipe spinner, progress bar or loading dialog, lays
    // out the menu if it was never measured, and blanks the body after a main-frame error.
    final void onPageLoaded() {
        CookieManager.getInstance().flush();
        webView.invalidate();
        if (homeReload) {
            webView.clearHistory();
            if (bottomMenuEnabled) updateNavButtons(false);
            homeReload = false;
        }
        // After a pull refresh only the spinner is stopped, because onRefresh already stopped the
        // progress timer. Pull refresh is then disarmed until the user pulls again.
        if (refreshing) {
            refreshing = false;
            swipeLayout.setRefreshing(false);
            swipeLayout.setEnabled(false);
            swipeRefreshArmed = false;
        }
        else if (progressBar != null) stopProgressTimer();
        else loadingDialog.dismiss();

        // A menuBaseY of zero or less means the window was not measured yet when init ran, so the
        // layout is computed now.
        if (bottomMenuEnabled && menuBaseY <= 0) updateBottomMenuLayout();
        if (errorPage) {
            errorPage = false;
            // Clears the body left by a failed load so the WebView's error text is not shown.
            evaluateScript("document.body.innerHTML='';");
        }
    }

    // The login screen opens only when the current URL contains the shop's root domain. The static
    // loginSource is set before the start, so the login screen can read where it came from, such
    // as "reload".
    private void openLogin(String state) {
        String home = Prefs.getString(getContext(), "homeurl", "");
        String domain = AppHelper.getRootDomain((home.equals("") ? AppHelper.getBaseUrl(getContext()) : home));
        if (webView.getUrl().toString().contains(domain)) {
            LoginActivity.loginSource = state;
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            if (getContext().getClass().getSimpleName().equals("WebviewActivity")) intent.putExtra("fromPopview", true);
            getContext().startActivity(intent);
        }
    }

    // Posts a point action to check_app_point.php while the loading dialog shows. op carries the
    // action ("attend", a reward index or "custom") and ridx carries the point value from
    // setAppPoint. A returned point can only raise the stored one: stored 50 with "30" stays 50,
    // and with "80" becomes 80. A non-empty msg becomes a toast, or a dialog when msg_pop is "1".
    private void sendPointRequest(final String ridx, final String app_point) {
        if (!loadingDialog.isShowing()) loadingDialog.show();
        final String uid = Prefs.getString(getContext(), "app_uid", "");
        final String memberId = Prefs.getString(getContext(), "byappsID", "");
        final String memberType = Prefs.getString(getContext(), "mem_type", "1");
        final String lang = AppHelper.getLanguageShort(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, ServerConfig.serverUrl+ "/API6.0/check_app_point.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject json_object = new JSONObject(response);
                    int apppoint = Prefs.getInt(getContext(), "apppoint", 0);
                    if (json_object.has("point")) {
                        // The server value is parsed twice. A non-numeric value throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        if (apppoint < Integer.parseInt(json_object.getString("point"))) Prefs.setInt(getContext(), "apppoint", Integer.parseInt(json_object.getString("point")));
                    }
                    if (json_object.has("msg")) {
                        if (!json_object.getString("msg").equals("")) {
                            boolean alert = false;
                            if (json_object.has("msg_pop")) alert = json_object.getString("msg_pop").equals("1");
                            showMessage(json_object.getString("msg"), alert);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the dialog is simply closed, with no message to the user.
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Saves the raw Set-Cookie header before the normal parsing, so later requests can
                // send the same session back.
                String rawCookies = response.headers.get("Set-Cookie");
                AppHelper.saveStringPref(getContext(), "cookie", rawCookies);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // Sends the stored cookie only when it is non-empty. The helper is called twice,
                // once to test and once to read.
                if (!AppHelper.getPrefAndClearExpired(getContext(), "cookie").equals("")) headers.put("Cookie", AppHelper.getPrefAndClearExpired(getContext(), "cookie"));
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppHelper.getAppVersion(getContext()));
                params.put("mem_id", memberId);
                params.put("mem_type", memberType);
                params.put("op", ridx);
                params.put("ridx", app_point);
                return params;
            }
        };
        RequestManager.getInstance(getContext()).getRequestQueue().add(request);
    }

    // Asks for marketing-push consent, with the date captured when the dialog is built. Agree
    // turns all push flags on and reports "1" when system notifications are allowed. Otherwise it
    // opens the system notification settings, the per-app details screen below Android O, without
    // recording a decision. Cancel records the date, turns push off and reports "0".
    // handleActivityResult reopens this dialog for request code 1001.
    public void showPushAgreeDialog() {
        final String dt = AppHelper.getTodayDate();
        final boolean push = AppHelper.isNotificationAllowed(getContext(), "message");
        if (messageDialog == null || (messageDialog != null && !messageDialog.isShowing())) {
            messageDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), String.format(getContext().getString(R.string.push_agree), getContext().getString(R.string.app_name)), Gravity.CENTER, getContext().getString(R.string.agree), getContext().getString(android.R.string.cancel), new OnClickListener() {
                public void onClick(View v) {
                    if (push) {
                        Prefs.setString(getContext(), "pushAgreeCheckDate", dt);
                        Prefs.setBoolean(getContext(), "pushEnable", true);
                        Prefs.setBoolean(getContext(), "ps1", true);
                        Prefs.setBoolean(getContext(), "ps2", true);
                        Prefs.setBoolean(getContext(), "ps4", true);
                        ((MainActivity) MainActivity.appContext).sendPushState("", "1");
                    }
                    else {
                        Intent in = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            in = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            in.setData(Uri.parse("package:" + getContext().getPackageName()));
                        }
                        else {
                            in = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            in.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                        }
                        getContext().startActivity(in);
                    }
                    messageDialog.dismiss();
                }
            }, new OnClickListener() {
                public void onClick(View v) {
                    Prefs.setString(getContext(), "pushAgreeCheckDate", dt);
                    Prefs.setBoolean(getContext(), "pushEnable", false);
                    ((MainActivity) MainActivity.appContext).sendPushState("", "0");
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        }
    }

    // True only when every "|"-separated marker in the "shop_login_cookie" preference occurs in
    // the cookie string of the current root domain, with a built-in marker list when none is
    // stored. For example, markers "a|b" against "a=1; b=2" count 2 of 2. Matching is by
    // substring, so a marker found inside a longer cookie name also counts.
    public boolean hasLoginCookies() {
        String loginCookies = Prefs.getString(getContext(), "shop_login_cookie", "");
        if (loginCookies.equals("")) loginCookies = "ec_mem_level|iscache=F";
        String cookie = getCookie();
        if (cookie != null && !cookie.equals("") && !loginCookies.equals("")) {
            String[] arr = loginCookies.split(Pattern.quote("|"));
            int count = 0;
            for (int i=0;i<arr.length;i++) {
                if (cookie.contains(arr[i])) count++;
            }
            if (count == arr.length) return true;
        }
        return false;
    }

    public void openSettings() {
        suppressPopup = false;
        // With auto-login on, the settings screen gets its logged-in state from the cookies before
        // it opens.
        if (AppHelper.getAutoLogin(getContext())) SettingsActivity.isLoggedIn = hasLoginCookies();
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void openRewardList() {
        // The reward history needs a member id, so without one the login guide appears instead.
        if (Prefs.getString(getContext(), "byappsID", "").equals("")) showLoginGuide();
        else openUrl(ServerConfig.serverUrl+ "/API6.0/reward_list.php", getContext().getString(R.string.app_point_title));
    }

    // Same flow as the push dialog, for the retarget channel: Agree stores "ps_retarget" true and
    // reports "1" when allowed, or opens system settings; Cancel stores false and reports "0". No
    // decision date is recorded here.
    public void showRetargetAgreeDialog() {
        final boolean push = AppHelper.isNotificationAllowed(getContext(), "retarget");
        if (messageDialog == null || (messageDialog != null && !messageDialog.isShowing())) {
            messageDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), String.format(getContext().getString(R.string.push_agree), getContext().getString(R.string.app_name)), Gravity.CENTER, getContext().getString(R.string.agree),getContext().getString(android.R.string.cancel), new OnClickListener() {
                public void onClick(View v) {
                    if (push) {
                        Prefs.setBoolean(getContext(), "ps_retarget", true);
                        ((MainActivity) MainActivity.appContext).sendPushState("retarget", "1");
                    }
                    else {
                        Intent in = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            in = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            in.setData(Uri.parse("package:" + getContext().getPackageName()));
                        }
                        else {
                            in = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            in.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                        }
                        getContext().startActivity(in);
                    }
                    messageDialog.dismiss();
                }
            }, new OnClickListener() {
                public void onClick(View v) {
                    Prefs.setBoolean(getContext(), "ps_retarget", false);
                    ((MainActivity) MainActivity.appContext).sendPushState("retarget", "0");
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        }
    }

    // Delegates to the main activity's badge refresh, whatever the argument.
    public void refreshTabMenu(boolean delayed) {
        ((MainActivity) MainActivity.appContext).updateBadges();
    }

    // Empties the given directory, or the app cache directory when null. It recurses into
    // subfolders and deletes files but keeps the folders. An unreadable folder gives a null
    // listing, and the resulting exception is swallowed.
    public void clearCacheDir(File root) {
        if (root == null) root = getContext().getCacheDir();
        if (root == null) return;
        File[] files = root.listFiles();
        try {
            for (int i=0;i<files.length;i++) {
                if (files[i].isDirectory()) clearCacheDir(files[i]);
                else files[i].delete();
            }
        }
        catch (Exception e) {}
    }

    public void dismissLoading() {
        // Safe to call whether or not the dialog is showing, but it needs init to have created it.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    private String getCookie() {
        // Cookies are read for the root domain of the page currently shown, so the result changes
        // with navigation.
        String domain = AppHelper.getRootDomain(webView.getUrl());
        return CookieManager.getInstance().getCookie(domain);
    }

    private void saveNotToday() {
        // Today's date here makes appBanner skip banners for the rest of the day.
        Prefs.setString(getContext(), "notToday", AppHelper.getTodayDate());
    }

    private void saveNotTodayRetarget() {
        Prefs.setString(getContext(), "notToday_rp", AppHelper.getTodayDate());
    }

    // Starts a WebviewActivity with the given options, passed as extras named for each argument.
    // The news, coupon, reward and retarget-cart server pages are always marked as API pages, even
    // when the caller says otherwise.
    private void openPageWindow(String url, String title, boolean api_page, String animation, boolean topbar, boolean bottom, boolean settings) {
        if (!api_page && (url.contains("/API6.0/news_feed.php") || url.contains("/API6.0/app_coupon.php") || url.contains("/API6.0/reward_list.php") || url.contains("/API6.0/app_retarget_cart.php"))) api_page = true;
        Intent i = new Intent(getContext(), WebviewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.putExtra("isApi", api_page);
        i.putExtra("isTopbar", topbar);
        i.putExtra("isBottom", bottom);
        i.putExtra("title", title);
        i.putExtra("url", url);
        i.putExtra("fromSettings", settings);
        i.putExtra("ani", animation);
        getContext().startActivity(i);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void openUrl(String url, String title) {
        if (url.contains("byapps://")) {
            if (url.startsWith("byapps://js_")) {
                evaluateScript(url.replaceFirst("byapps://js_", ""));
                return;
            }
            url = url.replaceFirst("byapps://", "http://");
            openAddress(url);
        }
        else if (url.startsWith("http:") || url.startsWith("https:")) openPageWindow(url, title, false, "side", true, true, false);
        else if (url.equals("naverlive")) {
            // The live screen is opened only from Android O, and older devices get a failure
            // toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String liveUrl = "https://shoppinglive.naver.com/externals/byapps/channels/" + Prefs.getString(getContext(), "channel_id", "");
                Intent i = new Intent(getContext(), ShoppingLive.class);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                i.putExtra("isApi", false);
                i.putExtra("isTopbar", false);
                i.putExtra("title", "네이버");
                i.putExtra("url", liveUrl);
                i.putExtra("fromSettings", false);
                i.putExtra("ani", "side");
                getContext().startActivity(i);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
            else Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
        }
        else openAddress(url);
    }

    private void openAppPopup(String url) {
        // Opens an API page that slides up with no top or bottom bar, after clearing
        // suppressPopup.
        suppressPopup = false;
        openPageWindow(url, "", true, "up", false, false, false);
    }

    // Runs every 10 ms. The bar gains 1 per tick while the real progress is ahead and creeps by
    // 0.2 once it catches up. For example, real 50 against shown 30 closes the gap in 20 ticks,
    // about 200 ms. From 50 to 100 at 0.2 takes 250 ticks, about 2.5 s. The timer stops at 100.
    private void advanceProgress() {
        fakeProgress = (float) (fakeProgress + (progressValue > fakeProgress ? 1.0 : 0.2));
        // The cast drops the fraction, so the bar moves in whole steps of the float value.
        progressBar.setProgress((int) fakeProgress);
        if (fakeProgress >= 100) stopProgressTimer();
    }

    private void stopProgressTimer() {
        if (progressTask != null) progressTask.cancel();
        if (progressTimer != null) progressTimer.cancel();
        // Hides the bar even when the timer was never started, which needs progressBar to be
        // non-null.
        progressBar.setVisibility(ProgressBar.GONE);
    }

    // Resets both values and replaces any running timer, so two timers never step the bar at once.
    // The bar becomes visible only when "app_loading_bar" is "Y", but the timer runs regardless.
    final void startProgressTimer() {
        if (Prefs.getString(getContext(), "app_loading_bar", "N").equals("Y")) progressBar.setVisibility(ProgressBar.VISIBLE);

        progressValue = 0;
        fakeProgress = 0;

        if (progressTask != null) progressTask.cancel();
        if (progressTimer != null) progressTimer.cancel();

        progressTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so each step is posted to mainHandler
                // to touch the view on the UI thread.
                mainHandler.post(new Runnable() {
                    public void run() {
                        advanceProgress();
                    }
                });
            }
        };

        progressTimer = new Timer();
        // No initial delay and a 10 ms period, the tick rate assumed in advanceProgress.
        progressTimer.schedule(progressTask, 0, 10);
    }

    // Calls the named JavaScript function with eight arguments: uid, push opt-in, retarget opt-in,
    // lock flag, app id, member id, member type and advertising id. Each opt-in is true only if
    // the system also allows its channel, and the advertising id is blanked when "adid_prevent" is
    // "Y". The same script_api or own-server gate applies.
    private void callUidScript(final String func) {
        String uid = Prefs.getString(getContext(), "app_uid", "");
        boolean pushEnable = Prefs.getBoolean(getContext(), "pushEnable", false);
        boolean ps_retarget = Prefs.getBoolean(getContext(), "ps_retarget", false);
        boolean lockEnable = Prefs.getBoolean(getContext(), "lockEnable", false);
        String memberId = Prefs.getString(getContext(), "byappsID", "");
        String memberType = Prefs.getString(getContext(), "mem_type", "1");
        String gaid = Prefs.getString(getContext(), "app_gaid", "");
        String apikey = Prefs.getString(getContext(), "script_api", "N");
        String aid = Prefs.getString(getContext(), "adid_prevent", "N");
        if (pushEnable) pushEnable = AppHelper.isNotificationAllowed(getContext(), "message");
        if (ps_retarget) ps_retarget = AppHelper.isNotificationAllowed(getContext(), "retarget");

        if (aid.equals("Y")) gaid = "";
        if (apikey.equals("Y") || webView.getUrl().startsWith(ServerConfig.serverUrl)) evaluateScript(func + "('"+uid+"',"+pushEnable+","+ps_retarget+","+lockEnable+",'YOUR_APP_ID','"+memberId+"','"+memberType+"','"+gaid+"');");
    }

    final class ByappsJsBridge {
        @JavascriptInterface
        public void callAPI(final String api, final String data) {
            webView.post(new Runnable() {
                public void run() {
                    String url = "byapps://"+ api;
                    if (!data.equals("") && !data.equals("undefined")) url += "?"+ data;
                    handleApiCall(url);
                }
            });
        }
    }

    private void exitApp() {
        // Finishes the host activity and every activity below it in the same task affinity.
        ActivityCompat.finishAffinity(hostActivity);
    }

    private void removeBanner(String key) {
        // Banners are tagged "ban"+id in showPopup. A missing tag returns null and nothing is
        // removed.
        RelativeLayout banner = (RelativeLayout) contentLayout.findViewWithTag("ban"+key);
        if (banner != null) contentLayout.removeView(banner);
    }

    // Drops retarget items named in a "|"-separated list, taking the part before ":" in each
    // entry. For example, "a:1|b:2" deletes "a" and "b", and empty entries are skipped.
    private void deleteRetargetItems(String items) {
        if (!items.equals("")) {
            String[] arr = items.split(Pattern.quote("|"));
            for (int i=0;i<arr.length;i++) {
                Log.d(logTag, "retarget_del:"+ arr[i]);
                if (!arr[i].equals("")) {
                    String[] arr2 = arr[i].split(Pattern.quote(":"));
                    if (!arr2[0].equals("")) AppHelper.retargetApi.deleteRetargetItem(arr2[0]);
                }
            }
        }
    }

    // Posts the script to the UI thread, as evaluateJavascript requires, and ignores its result.
    // Callers on any thread may use it.
    public void evaluateScript(final String script) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    // Posts an "auto_cert" login to login_cert_self.php with the id and member type. On code "1"
    // it stores the member id and point. When the server sends shop_login_key, it stores that key
    // and the password encrypted with it under "shop_key", then saves whichever shop login fields
    // are present. A non-empty msg is shown either way.
    private void loginCertSelf(final String mid, final String pw, final String tid) {
        final String uid = Prefs.getString(getContext(), "app_uid", "");
        final String lang = AppHelper.getLanguageShort(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, ServerConfig.serverUrl+ "/API6.0/login_cert_self.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject json_object = new JSONObject(response);
                    // Only the first element of the "result" array is read. A missing array or
                    // field throws, and the catch below ends the handler.
                    JSONArray res = json_object.getJSONArray("result");
                    JSONObject obj = res.getJSONObject(0);
                    if (obj.getString("code").equals("1")) {
                        Prefs.setString(getContext(), "byappsID", mid);
                        Prefs.setInt(getContext(), "apppoint", Integer.parseInt(obj.getString("app_point")));
                        String iloginkey = "";
                        if (obj.has("shop_login_key")) iloginkey = obj.getString("shop_login_key");
                        if (!iloginkey.equals("")) {
                            Prefs.setString(getContext(), "shop_login_key", iloginkey);
                            try {
                                // The encrypted password and its key are what buildInjectScript
                                // checks to mark auto-login as available.
                                String cpod = AppHelper.encrypt(pw, iloginkey);
                                Prefs.setString(getContext(), "shop_key", cpod);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (obj.has("login_host")) Prefs.setString(getContext(), "shop_host", obj.getString("login_host"));
                        if (obj.has("client_id")) Prefs.setString(getContext(), "shop_client_id", obj.getString("client_id"));
                        if (obj.has("login_exe")) Prefs.setString(getContext(), "shop_login_exe", obj.getString("login_exe"));
                        if (obj.has("logout_url")) Prefs.setString(getContext(), "shop_logout_url", obj.getString("logout_url"));
                        if (obj.has("login_param")) Prefs.setString(getContext(), "shop_login_param", obj.getString("login_param"));
                        if (obj.has("login_cookie")) Prefs.setString(getContext(), "shop_login_cookie", obj.getString("login_cookie"));
                    }
                    if (!obj.getString("msg").equals("")) {
                        boolean alert = false;
                        if (obj.has("msg_pop")) alert = obj.getString("msg_pop").equals("1");
                        showMessage(obj.getString("msg"), alert);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String rawCookies = response.headers.get("Set-Cookie");
                AppHelper.saveStringPref(getContext(), "cookie", rawCookies);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppHelper.getPrefAndClearExpired(getContext(), "cookie").equals("")) headers.put("Cookie", AppHelper.getPrefAndClearExpired(getContext(), "cookie"));
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_op", "auto_cert");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("byapps_ver", "6.0");
                params.put("app_ver", AppHelper.getAppVersion(getContext()));
                params.put("mem_id", mid);
                params.put("mem_type", tid);
                return params;
            }
        };
        RequestManager.getInstance(getContext()).getRequestQueue().add(request);
    }

    // Posts a "cert" login for a key already checked by loginCert or taken from the login_id
    // cookie. On success it stores the key as member id and the point, and always rewrites
    // "sns_login_url", with "" when the server sends none.
    private void loginCertAuto(final String key) {
        final String uid = Prefs.getString(getContext(), "app_uid", "");
        final String memberType = Prefs.getString(getContext(), "mem_type", "1");
        final String lang = AppHelper.getLanguageShort(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, ServerConfig.serverUrl+ "/API6.0/login_cert_self.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject json_object = new JSONObject(response);
                    JSONArray res = json_object.getJSONArray("result");
                    JSONObject obj = res.getJSONObject(0);
                    if (obj.getString("code").equals("1")) {
                        Prefs.setString(getContext(), "byappsID", key);
                        Prefs.setInt(getContext(), "apppoint", Integer.parseInt(obj.getString("app_point")));
                        String snsurl = "";
                        if (obj.has("sns_login_url")) snsurl = obj.getString("sns_login_url");
                        Prefs.setString(getContext(), "sns_login_url", snsurl);
                    }
                    if (!obj.getString("msg").equals("")) {
                        boolean alert = false;
                        if (obj.has("msg_pop")) alert = obj.getString("msg_pop").equals("1");
                        showMessage(obj.getString("msg"), alert);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String rawCookies = response.headers.get("Set-Cookie");
                AppHelper.saveStringPref(getContext(), "cookie", rawCookies);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppHelper.getPrefAndClearExpired(getContext(), "cookie").equals("")) headers.put("Cookie", AppHelper.getPrefAndClearExpired(getContext(), "cookie"));
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_op", "cert");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppHelper.getAppVersion(getContext()));
                params.put("mem_id", key);
                params.put("mem_type", memberType);
                return params;
            }
        };
        RequestManager.getInstance(getContext()).getRequestQueue().add(request);
    }

    // Decodes the argument and forwards the whole JSON to sendApiData, but only when it names a
    // non-empty "api" URL and op is exactly "jsi". Bad encoding or JSON does nothing.
    private void openApiJsi(String app_data) {
        try {
            String json = URLDecoder.decode(app_data, "utf-8");
            String api = "";
            try {
                JSONObject json_object = new JSONObject(json);
                if (json_object.has("api") && !json_object.getString("api").equals("")  && json_object.has("op") && json_object.getString("op").equals("jsi")) {
                    api = json_object.getString("api");
                    sendApiData(json, api);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch (UnsupportedEncodingException e) {}
    }

    // Posts the JSON as app_data to the URL from the "api" field, under the same script_api or
    // own-server gate. A reply is shown only when code is "1" and msg is non-empty, and network
    // errors are ignored.
    private void sendApiData(final String app_data, String api) {
        final String uid = Prefs.getString(getContext(), "app_uid", "");
        final String lang = AppHelper.getLanguageShort(getContext());
        String apikey = Prefs.getString(getContext(), "script_api", "N");
        if (apikey.equals("Y") || webView.getUrl().startsWith(ServerConfig.serverUrl)) {
            StringRequest request = new StringRequest(Request.Method.POST, api, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!response.equals("")) {
                        try {
                            JSONObject json_object = new JSONObject(response);
                            JSONArray res = json_object.getJSONArray("result");
                            JSONObject obj = res.getJSONObject(0);
                            if (obj.getString("code").equals("1") && !obj.getString("msg").equals("")) {
                                boolean alert = false;
                                if (obj.has("msg_pop")) alert = obj.getString("msg_pop").equals("1");
                                showMessage(obj.getString("msg"), alert);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String rawCookies = response.headers.get("Set-Cookie");
                    AppHelper.saveStringPref(getContext(), "cookie", rawCookies);
                    return super.parseNetworkResponse(response);
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppHelper.getPrefAndClearExpired(getContext(), "cookie").equals("")) headers.put("Cookie", AppHelper.getPrefAndClearExpired(getContext(), "cookie"));
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", uid);
                    params.put("app_lang", lang);
                    params.put("app_os", "android");
                    params.put("app_ver", AppHelper.getAppVersion(getContext()));
                    params.put("app_data", app_data);
                    return params;
                }
            };
            RequestManager.getInstance(getContext()).getRequestQueue().add(request);
        }
    }

    private void setAppPoint(String app_point) {
        // Points can only be set for a logged-in member. Otherwise the login guide appears.
        if (Prefs.getString(getContext(), "byappsID", "").equals("")) showLoginGuide();
        else sendPointRequest("custom", app_point);
    }

    private void setProductJsonData(String item) {
        Log.d(logTag, "setProductJsonData:"+ item);
        // Empty items are ignored, and others go to the retarget store unchanged.
        if (!item.equals("")) AppHelper.retargetApi.addProductItem(item);
    }

    // Pull-to-refresh needs two downward scroll reports in a row while the page is at the top,
    // with the feature enabled in ServerConfig. The first only arms it, and the second enables the
    // refresh layout with a hint toast. Any other report disarms and disables it, so a normal
    // scroll never starts a refresh.
    private void setSwipeRefresh(TouchScrollDetector.ScrollDirection dir) {
        if (ServerConfig.PULL_TO_REFRESH && dir == TouchScrollDetector.ScrollDirection.down && (webView.getScrollY() <= 0)) {
            if (!swipeRefreshArmed) swipeRefreshArmed = true;
            else {
                swipeLayout.setEnabled(true);
                Toast.makeText(getContext(), getContext().getString(R.string.pull_down), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            swipeRefreshArmed = false;
            swipeLayout.setEnabled(false);
        }
    }

    private void setUserAgent(boolean forced) {
        String agent = webView.getSettings().getUserAgentString();
        // Unless forced, "; wv" is removed and then any remaining "wv", which drops the WebView
        // marker from the agent.
        if (!forced) agent = agent.replace("; wv", "").replace("wv", "");
        // Each token is added only if missing, so calling this again, for example from
        // "deWebview", never duplicates them.
        if (!agent.contains("Byapps")) agent += " AppLang/" + AppHelper.getLocaleTag(getContext()) +" Byapps/6.0 AppVer/" + AppHelper.getAppVersion(getContext());
        String dev_build = ServerConfig.buildStage;
        // Non-release builds tag the agent with their build stage, and release builds never carry
        // AppDev.
        if (!dev_build.equals("RELEASE") && !agent.contains("AppDev")) agent += " AppDev/" + dev_build;
        // The ByappsWebView marker is added only when the host is MainActivity.
        if (getContext().getClass().getSimpleName().equals("MainActivity") && !agent.contains("ByappsWebView")) agent += " ByappsWebView";
        if (Prefs.getString(appContext, "uuid_enable", "").equals("Y") && !agent.contains("xuuid")) agent += " xuuid:" + AppHelper.encryptUserId(appContext);
        webView.getSettings().setUserAgentString(agent);
    }

    // Sends a stat JSON to app_common_stat.php. An empty string or one equal to the last sent is
    // skipped. When a remembered order id appears in both this and the last sent JSON, it is
    // skipped too, so one order is not reported twice. A "prdno" field first removes those
    // products from the retarget store. The JSON is remembered before the request starts.
    private void sendCommonStat(String json) {
        if (!json.equals("") && !json.equals(lastStatJson)) {
            if (!lastOrderId.equals("") && json.contains(lastOrderId)) {
                if (lastStatJson.contains(lastOrderId)) return;
            }
            try {
                JSONObject json_object = new JSONObject(json);
                if (json_object.has("prdno")) deleteRetargetItems(json_object.getString("prdno"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            lastStatJson = json;
            final String uid = Prefs.getString(getContext(), "app_uid", "");
            final String memberId = Prefs.getString(getContext(), "byappsID", "");
            final String memberType = Prefs.getString(getContext(), "mem_type", "1");
            // Requires the host activity's application to be ByappsApplication, whose trackingCode
            // goes with every stat.
            final String trackingCode = ((ByappsApplication) hostActivity.getApplication()).trackingCode;
            final String lang = AppHelper.getLanguageShort(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, ServerConfig.serverUrl+ "/API6.0/app_common_stat.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!response.equals("")) {
                        try {
                            JSONObject json_object = new JSONObject(response);
                            JSONArray res = json_object.getJSONArray("result");
                            JSONObject obj = res.getJSONObject(0);
                            if (obj.getString("code").equals("1") && !obj.getString("msg").equals("")) {
                                boolean alert = false;
                                if (obj.has("msg_pop")) alert = obj.getString("msg_pop").equals("1");
                                showMessage(obj.getString("msg"), alert);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String rawCookies = response.headers.get("Set-Cookie");
                    AppHelper.saveStringPref(getContext(), "cookie", rawCookies);
                    return super.parseNetworkResponse(response);
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppHelper.getPrefAndClearExpired(getContext(), "cookie").equals("")) headers.put("Cookie", AppHelper.getPrefAndClearExpired(getContext(), "cookie"));
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", uid);
                    params.put("app_lang", lang);
                    params.put("app_os", "android");
                    params.put("app_ver", AppHelper.getAppVersion(getContext()));
                    params.put("mem_id", memberId);
                    params.put("mem_type", memberType);
                    params.put("tracks", trackingCode);
                    params.put("stat_data", json);
                    return params;
                }
            };
            RequestManager.getInstance(getContext()).getRequestQueue().add(request);
        }
    }

    private void resizeContentView() {
        // The content height is the visible bottom minus the top bar. For example, visibleHeight
        // 1700 with a 150 px toolbar gives 1550.
        swipeLayout.getLayoutParams().height = (int) visibleHeight - toolbarHeight;
        swipeLayout.requestLayout();
    }

    // Builds the page injection script into scriptContent, starting with a small command queue
    // that carries the app id, device uid, retarget flag and auto-login flag. Release builds with
    // a server-supplied "inject_js_set" append that code inline. Otherwise a loader is added that
    // checks every 100 ms for a document body and then adds the server script URL as an async
    // script tag.
    final void buildInjectScript() {
        String uid = Prefs.getString(getContext(), "app_uid", "");
        String retarget = Prefs.getString(getContext(), "retarget", "");
        Prefs.getString(getContext(), "retarget_time", "0");
        String js_set = Prefs.getString(getContext(), "inject_js_set", "");
        String ps_use = retarget.equals("Y") ? "Y" : "N";
        String autologin = "N";
        if (AppHelper.getAutoLogin(getContext())) {
            String id = Prefs.getString(getContext(), "byappsID", "");
            String pw = Prefs.getString(getContext(), "shop_key", "");
            // Auto-login counts as available only with auto-login on and both a member id and an
            // encrypted shop key stored.
            if (!id.equals("") && !pw.equals("")) autologin = "Y";
        }
        String source = "";
        if (!js_set.equals("") && ServerConfig.buildStage.equals("RELEASE")) source = "(function(b,a,r,s){b[s]=b[s]||function(c,d){b[s][c]=d}})(window,document,'script','barsQ');barsQ('caid','YOUR_APP_ID');barsQ('cdid','app');barsQ('cuid','');barsQ('uuid','"+ uid +"');barsQ('rtsc','"+ ps_use +"');barsQ('alsc','"+ autologin +"');barsQ('os','android');" + js_set;
        else {
            List<String> jsurls = new ArrayList<>();
            String alang = AppHelper.getLanguageShort(appContext);
            String aver = AppHelper.getAppVersion(appContext);
            // The script URL carries app id, uid, OS, language, version and build stage as query
            // parameters.
            String jurl = ServerConfig.serverUrl + ServerConfig.appScriptPath+"?app_id=YOUR_APP_ID&app_uid="+ uid +"&app_os=android&app_lang="+ alang +"&app_ver="+ aver + "&app_dev=" + ServerConfig.buildStage;
            Log.d(logTag, "JURL:"+ jurl);
            jsurls.add(jurl);
            // The interval is cleared right after the first tag is added, so a page whose body
            // appears late still gets the script exactly once.
            source = "(function(b,a,r,s){b[s]=b[s]||function(c,d){b[s][c]=d};})(window,document,'script','barsQ');\nbarsQ('caid','YOUR_APP_ID');barsQ('cdid','app');barsQ('cuid','');barsQ('uuid','"+ uid +"');barsQ('rtsc','"+ ps_use +"');barsQ('alsc','"+ autologin +"');barsQ('os','android');\nvar ij=['" + TextUtils.join("','", jsurls) + "'];\nvar tm=setInterval(function(){\n        if (document.body!=null){\n            for(var i=0;i<ij.length;i++){\n                var aa=document.createElement('script');\n                aa.type='text/javascript';\n                aa.async=true;aa.defer=true;\n                aa.charset='utf-8';\n                aa.src=ij[i];\n                document.body.appendChild(aa); \n                clearInterval(tm);\n            }\n        }\n    },100);";
        }
        scriptContent = source;
    }

    // Creates an invisible WebView inside contentLayout with the main view's user agent. Page
    // alerts are confirmed and confirms cancelled without any UI, so no page can block it. It uses
    // MainWebViewClient with this view and accepts third-party cookies. The autoLogin retry
    // counter is reset here as well.
    private void createHiddenWebView() {
        hiddenWebView = new WebView(getContext());
        contentLayout.addView(hiddenWebView);
        hiddenWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        hiddenWebView.getSettings().setJavaScriptEnabled(true);
        hiddenWebView.getSettings().setBuiltInZoomControls(true);
        hiddenWebView.getSettings().setDisplayZoomControls(false);
        hiddenWebView.getSettings().setSupportZoom(true);
        hiddenWebView.getSettings().setUseWideViewPort(true);
        hiddenWebView.getSettings().setLoadWithOverviewMode(true);
        hiddenWebView.getSettings().setDomStorageEnabled(true);
        hiddenWebView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
        hiddenWebView.setVisibility(GONE);

        hiddenWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(final WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }
            public boolean onJsConfirm(final WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }
        });

        loginRetryCount = 0;
        hiddenWebView.setWebViewClient(new MainWebViewClient(this));
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(hiddenWebView, true);
    }

    private void shareUrl() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        // Shares the current URL as plain text, with the page title in the chooser heading.
        getContext().startActivity(Intent.createChooser(intent, webView.getTitle() + " " + getContext().getString(R.string.share_page)));
    }
    // Must be forwarded from the host activity's onActivityResult. Code 1 serves the older
    // single-file callback, 10002 goes to FileChooserHelper, 2 is the chooser from
    // openCameraChooser, and 1001 reopens the push consent dialog.
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d(logTag, "requestCode:"+ requestCode +"/resultCode:"+ resultCode);
        Uri[] uris = null;
        if (requestCode == 1) {
            if (null == uploadCallback) return;

            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
        }
        else if (requestCode == 10002) {
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            FileChooserHelper.getInstance(hostActivity, webView).startUpload(result);
        }
        else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (null == fileCallback) return;

                // A camera capture returns no data URI, since the file was written to captureUri,
                // so that URI is put into the result before parsing.
                Intent data = intent != null ? intent : new Intent();
                if (data.getData() == null) data.setData(captureUri);

                uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                fileCallback.onReceiveValue(uris);
                // Cleared after delivery, so the next file input starts with no pending callback.
                fileCallback = null;

                // Of the two capture files, the one not used stays empty and is removed.
                if (imageFile != null && imageFile.exists() && imageFile.length() == 0) imageFile.delete();
                if (videoFile != null && videoFile.exists() && videoFile.length() == 0) videoFile.delete();
            }
            else {
                if (imageFile != null && imageFile.exists() && imageFile.length() == 0) imageFile.delete();
                if (videoFile != null && videoFile.exists() && videoFile.length() == 0) videoFile.delete();

                if (fileCallback != null) {
                    // A cancelled chooser still answers with null, because the WebView waits for a
                    // reply before it opens another chooser.
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                if (uploadCallbackLegacy != null) {
                    uploadCallbackLegacy.onReceiveValue(null);
                    uploadCallbackLegacy = null;
                }
            }
        }
        else if (requestCode == 1001) showPushAgreeDialog();
    }

    // Must be forwarded from the host's onRequestPermissionsResult. Code 111 comes from
    // onShowFileChooser and opens the chooser once granted. Code 1002 completes a pending location
    // prompt, remembering the answer for that origin. Code 110 from downloadFile is not handled
    // here.
    public void handlePermissionResult(int requestCode, String[] perms, int[] grants) {
        switch (requestCode) {
            case 111:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) openCameraChooser();
                else Toast.makeText(getContext(), getContext().getString(R.string.toast_filechoose_disable), Toast.LENGTH_SHORT).show();
                break;
            case 1002:
                if (geoCallback != null) {
                    if (grants.length>0 && grants[0] == PackageManager.PERMISSION_GRANTED) geoCallback.invoke(geoOrigin, true, true);
                    else geoCallback.invoke(geoOrigin, false, true);
                }
        }
    }

    public boolean isPackageInstalled(String packagename) {
        try {
            // The lookup throws for a missing package, which is turned into false.
            getContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void openAddress(String url) {
        openAddressWithReferer(url, null);
    }

    // Loads a URL, with a Referer header only when referer is not null. An empty referer means the
    // server URL. Its scheme is removed and replaced with the scheme of the base URL, or of the
    // current page when no base is set, so an https referer on an http site is sent as http.
    // homeUrl is refreshed here. An empty url means the base URL.
    public void openAddressWithReferer(String url, String referer) {
        Log.d(logTag, "loadFromByapps:"+ url);
        Map<String, String> headers = new HashMap<>();
        if (referer != null) {
            if (referer.equals("")) referer = ServerConfig.serverUrl;
            referer = referer.startsWith("https:") ? referer.replaceFirst("https:", "") : referer.replaceFirst("http:", "");
            homeUrl = AppHelper.getBaseUrl(getContext());
            String baseUrl = !homeUrl.equals("") ? homeUrl : webView.getUrl();
            headers.put("Referer", (baseUrl.startsWith("https:") ? "https:" : "http:") + referer);
        }
        if (url.equals("")) url = AppHelper.getBaseUrl(appContext);
        if (headers.size() > 0) webView.loadUrl(url, headers);
        else webView.loadUrl(url);
    }

    // One-time setup that must run before any page loads. The view must already be in a layout
    // whose root holds swipe_layout and itemBody, because both are looked up from getRootView.
    // page turns the bottom menu on, top is the toolbar height, and back and home are optional
    // buttons. It also installs both JavaScript interfaces, the chrome and web clients, the
    // download and touch listeners, and the hidden WebView.
    @SuppressWarnings("deprecation")
    public void init(String type, String charset, ProgressBar bar, int top, Boolean tab, TabMenu menu, Boolean page, Button back, Button home) {
        Log.d(logTag, "Init");
        pageType = type;
        // fragmentMain must already be set for the fragment's activity to be used. Otherwise the
        // view's own context must be an Activity.
        hostActivity = fragmentMain != null ? fragmentMain.getActivity() : (Activity) getContext();
        toolbarHeight = top;
        bottomMenuEnabled = page;

        bottomMenuAnimated = Prefs.getBoolean(appContext, "bottom_menu_ani", false);
        tabStyle = Prefs.getString(appContext, "tabstyle", "");
        Prefs.getString(appContext, "tab_menu_sets", "");

        if (bar != null) {
            progressBar = bar;
            if (progressBar != null) {
                // The bar colour comes from "app_loading_bar_bg", with a red default.
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_bar));
                String col = Prefs.getString(getContext(), "app_loading_bar_bg", "#ff0000");
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(col)));
            }
        }

        swipeLayout = (SwipeRefreshLayout) getRootView().findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3);
        // The refresh spinner scales in and travels between 200 and 350 pixels from the top.
        swipeLayout.setProgressViewOffset(true, 200, 350);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fake bar is stopped so only the spinner shows during a pull refresh.
                if (progressBar != null && progressBar.getVisibility() == ProgressBar.VISIBLE) stopProgressTimer();

                swipeLayout.setRefreshing(true);
                refreshing = true;
                webView.reload();
            }
        });
        // Starts disabled, and only setSwipeRefresh enables it after a deliberate pull at the top.
        swipeLayout.setEnabled(false);
        buildInjectScript();

        loadingDialog = new Dialog(getContext(), R.style.NewDialog);
        // Not touch-modal, so touches outside the loading dialog still reach the window behind it.
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_circle, null);
        loadingDialog.setContentView(view);

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(true);

        // Pages always load from the network, mixed http content on https pages is blocked, and
        // multiple windows are allowed so window.open reaches onCreateWindow.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setTextZoom(100);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The page charset default comes from init's charset argument.
        webView.getSettings().setDefaultTextEncodingName(charset);
        if (!ServerConfig.buildStage.equals("RELEASE")) WebView.setWebContentsDebuggingEnabled(true);
        // Forced mode keeps the WebView marker in the agent, and only "deWebview" removes it
        // later.
        setUserAgent(true);

        // Pages reach handleApiCall through byappsJSI.callAPI, and AnalyticsWebInterface is a
        // separate bridge object.
        webView.addJavascriptInterface(new ByappsJsBridge(), "byappsJSI");
        webView.addJavascriptInterface(new AnalyticsBridge(appContext), "AnalyticsWebInterface");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
        contentLayout = (RelativeLayout) getRootView().findViewById(R.id.itemBody);

        // Handles page dialogs, file inputs, fullscreen video, popup windows and location prompts.
        // The popup WebView reuses this same client.
        webView.setWebChromeClient(new WebChromeClient() {
            private View customView;
            private FullscreenFrame customFrame;
            private CustomViewCallback customCallback;
            // Black full-screen holder for video. It consumes every touch, so taps never fall
            // through to the page underneath.
            final class FullscreenFrame extends FrameLayout {
                public FullscreenFrame(Context context) {
                    super(context);
                    setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
                }
                @Override
                public boolean onTouchEvent(MotionEvent event) { return true; }
            }

            // Toggles the window's fullscreen flag. When leaving fullscreen, the custom view's
            // system UI is reset to visible.
            private void setFullscreen(boolean enable) {
                Window window = hostActivity.getWindow();
                WindowManager.LayoutParams win_params = window.getAttributes();
                if (enable) win_params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                else {
                    win_params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    if (customView != null) customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                window.setAttributes(win_params);
            }
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
            }
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                Log.d(logTag, "onJsAlert");
                if (message.startsWith("byapps://")) {
                    handleApiCall(message);
                    result.confirm();
                    return true;
                }
                // Returning true means the app shows the dialog itself. The result must be
                // confirmed from the button, or the page's script stays blocked.
                jsDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), message, "", Gravity.CENTER, getContext().getString(android.R.string.yes), new OnClickListener() {
                    public void onClick(View v) {
                        result.confirm();
                        jsDialog.dismiss();
                    }
                });
                jsDialog.show();
                return true;
            }
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Yes confirms and No cancels, and either answer releases the page's waiting
                // confirm() call.
                jsDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), message, Gravity.CENTER, getContext().getString(android.R.string.yes), getContext().getString(android.R.string.no), new OnClickListener() {
                    public void onClick(View v) {
                        result.confirm();
                        jsDialog.dismiss();
                    }
                }, new OnClickListener() {
                    public void onClick(View v) {
                        result.cancel();
                        jsDialog.dismiss();
                    }
                });
                jsDialog.show();
                return true;
            }
            public void onProgressChanged(WebView view, int progress) {
                // Stores the real progress for the fake bar to chase, and updates the nav buttons
                // on every report.
                progressValue = progress;
                if (bottomMenuEnabled) updateNavButtons(false);
            }
            public void onCloseWindow(final WebView window) {
                Log.d(logTag, "onCloseWindow");
                super.onCloseWindow(window);
                // A page calling window.close() in the popup tears down the popup layer.
                closePopup();
            }
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title replaces the top bar text only while it still reads "pageTitle", so a
                // fixed title is kept. Outside a WebviewActivity the cast fails, and the exception
                // is swallowed.
                if (!TextUtils.isEmpty(title)) {
                    Log.d(logTag, "onReceivedTitle:"+ title);
                    try {
                        if (((WebviewActivity) appContext).topBarTitle != null && ((WebviewActivity) appContext).topBarTitle.getText().equals("pageTitle")) ((WebviewActivity) appContext).topBarTitle.setText(title);
                    }
                    catch (Exception e) {}
                }
            }
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one chooser request is kept. A pending one is answered with null before the
                // new callback is stored.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                fileCallback = callback;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                    // Missing permissions are requested with code 111. Returning true keeps the
                    // request open until handlePermissionResult opens the chooser.
                    if (!hasStoragePermission(permissions)) {
                        ActivityCompat.requestPermissions((Activity) getContext(), permissions, 111);
                        return true;
                    }
                }
                openCameraChooser();
                return true;
            }
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The older overload passes through, ignoring the requested orientation.
                onShowCustomView(view, callback);
            }
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time. A second request is refused by telling the
                // caller its view is already hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The video frame goes over everything in the window's decor view, not inside this
                // WebView.
                FrameLayout parent = (FrameLayout) hostActivity.getWindow().getDecorView();
                customFrame = new FullscreenFrame(getContext());
                customFrame.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
                parent.addView(customFrame, FrameLayout.LayoutParams.MATCH_PARENT);
                customView = view;
                setFullscreen(true);
                customCallback = callback;
                // Unless orientation is free app-wide, video may follow the sensor when
                // auto-rotate is on and stays portrait otherwise.
                if (!ServerConfig.FREE_ORIENTATION) {
                    if (AppHelper.isAutoRotateOn(getContext())) hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    else hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            public void onHideCustomView() {
                // Ignored when no custom view is showing.
                if (customView == null) return;
                setFullscreen(false);
                ((FrameLayout) hostActivity.getWindow().getDecorView()).removeView(customFrame);
                customFrame = null;
                customView = null;
                // The WebView is told the custom view is gone after the frame is removed.
                customCallback.onCustomViewHidden();
                // Unless orientation is free, the screen returns to portrait after video.
                if (!ServerConfig.FREE_ORIENTATION) hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                Log.d(logTag, "onCreateWindow:dial:"+ dialog +"/userGesture:"+ userGesture);
                if (pageType.equals("ShoppingLive")) {
                    // The handler message collects the href of the focused link, which is how the
                    // target URL is read before any window exists.
                    final Message href = view.getHandler().obtainMessage();
                    view.requestFocusNodeHref(href);
                    final String url = href.getData().getString("url");
                    if (url != null && !url.equals("")) {
                        if (url.contains("replays/")) {
                            try {
                                String part1 = url.substring(url.indexOf("replays/"));
                                String part2 = part1.substring(0, part1.indexOf("?"));
                                handleApiCall("naverlive/" + part2);
                            }
                            catch (Exception e) {
                                handleApiCall("naverexception/" + url);
                            }
                            // Returning false refuses the window, so only the live screen opens.
                            return false;
                        }
                        else if (url.contains("lives/")) {
                            try {
                                String part1 = url.substring(url.indexOf("lives/"));
                                String part2 = part1.substring(0, part1.indexOf("?"));
                                handleApiCall("naverlive/" + part2);
                            }
                            catch (Exception e) {
                                handleApiCall("naverexception/" + url);
                            }
                            return false;
                        }
                        else Log.d(logTag, "cid:::" + url);
                    }
                }

                // 팝업 레이어 준비 (윈도우 창 커스터마이징)
                if (popupOpened) {
                    // Removes any popup already open from the layout before a new one takes its
                    // place.
                    popupLayout.removeView(popupWebView);
                    popupLayout.removeView(closePopupButton);
                    contentLayout.removeView(popupLayout);
                }
                // Tapping outside or pressing back cancels the loading dialog, and this listener
                // dismisses it.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                popupLayout = new RelativeLayout(getContext());
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                popupLayout.setLayoutParams(plp);
                // The 20 dp elevation draws the popup layer above the page and any banners in
                // contentLayout.
                popupLayout.setElevation(AppHelper.dpToPx(getContext(), 20f));
                contentLayout.addView(popupLayout);

                // 팝업 창 닫기 버튼 추가 UI
                int btnid = View.generateViewId();
                closePopupButton = new Button(getContext());
                RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bp.setMargins(0, 0, 0, 0);
                bp.height = AppHelper.dpToPx(getContext(), 40);
                closePopupButton.setLayoutParams(bp);
                closePopupButton.setPadding(0, 10, 0, 10);
                closePopupButton.setBackgroundResource(R.drawable.line_bg);
                closePopupButton.setTextColor(AppHelper.getColorCompat(getContext(), R.color.button_text_color));
                closePopupButton.setText(getContext().getString(R.string.close_window));
                closePopupButton.setId(btnid);
                popupLayout.addView(closePopupButton);
                closePopupButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread and closes the popup the same way as
                                // window.close().
                                closePopup();
                            }
                        });
                    }
                });

                // 윈도우 웹뷰 추가 및 기본 설정하기
                popupWebView = new WebView(getContext());
                RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The popup WebView is placed above the close button by its generated id, so the
                // button always stays visible.
                wlp.addRule(RelativeLayout.ABOVE, btnid);
                popupWebView.setLayoutParams(wlp);
                popupLayout.addView(popupWebView);

                popupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setDomStorageEnabled(true);
                popupWebView.getSettings().setAppCacheEnabled(true);
                popupWebView.getSettings().setAllowFileAccess(true);
                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setDisplayZoomControls(false);
                popupWebView.getSettings().setSupportZoom(true);
                popupWebView.getSettings().setUseWideViewPort(true);
                popupWebView.getSettings().setLoadWithOverviewMode(true);
                popupWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                // The popup gets the main agent plus " popWv", so servers can tell popup requests
                // apart.
                String ua = webView.getSettings().getUserAgentString() + " popWv";
                popupWebView.getSettings().setUserAgentString(ua);
                popupWebView.setWebChromeClient(this);

                popupWebView.setWebViewClient(new ByappsWebClient(){
                    @Override
                    public void onPageStarted(WebView view, final String url, Bitmap facIcon) {
                        super.onPageStarted(view, url, facIcon);
                        if (url.startsWith("http:") || url.startsWith("https:")) loadingDialog.show();
                        else if (!url.equals("about:blank")) {
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    popupWebView.evaluateJavascript("opener.location.href='"+ url +"';", null);
                                }
                            });
                            popupWebView.stopLoading();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(logTag, "popup onPageFinished:"+ url);
                        super.onPageFinished(view, url);
                        // Dismissed on every finish, and cookies are flushed so a login in the
                        // popup persists.
                        loadingDialog.dismiss();
                        CookieManager.getInstance().flush();
                    }
                });

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
                resultMsg.sendToTarget();
                // Returning true marks the request as handled. popupOpened tells
                // closeWebViewWindow to close the popup rather than the screen.
                popupOpened = true;
                return true;
            }

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb){
                geoCallback = null;
                // Without fine location on Android M and later, the callback and origin are saved
                // and permission is requested with code 1002. handlePermissionResult answers
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = cb;
                    geoOrigin = origin;
                    ActivityCompat.requestPermissions(hostActivity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
                    return;
                }
                // Already permitted, so the origin is allowed and the answer is remembered.
                cb.invoke(origin, true, true);
            }
        });

        // The main view's link routing is done by TabWebViewClient, which receives this view and
        // the tab flag.
        webView.setWebViewClient(new TabWebViewClient(this, tab));
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The file name is the URL's last path segment, ignoring the content disposition
                // and MIME type.
                Uri uri = Uri.parse(url);
                String filename = uri.getLastPathSegment();
                downloadFile(uri, filename);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M, scroll position drives the menu. A scroll up of more than 10 px, or
            // reaching the bottom, shows it, and a scroll down of more than 10 px before the
            // bottom hides it. Nothing happens with the animation preference off, while a slide is
            // running or while scrollLocked is set.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View scroll, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollLocked) return;
                    WebView wv = (WebView) scroll;
                    if (contentScale <= 0) contentScale = 1;
                    // Converts content height to screen pixels and subtracts the view and menu
                    // heights. For example, 2000 × 1 × density 3 − 1800 − 180 gives 4020 as the
                    // bottom scroll limit.
                    float contentHeight = (wv.getContentHeight() * contentScale * getResources().getDisplayMetrics().density) - scroll.getHeight() - menuHeight;
                    if (scrollY+10 < oldScrollY || scrollY >= contentHeight) {
                        if (!bottomMenuAnimated || menuState.equals("move")) return;
                        menuState = "up";
                        animateBottomMenu();
                    }
                    else if (scrollY > (oldScrollY+10) && scrollY < contentHeight) {
                        if (!bottomMenuAnimated || menuState.equals("move")) return;
                        menuState = "down";
                        animateBottomMenu();
                    }
                }
            });
            // The touch listener only feeds pull-to-refresh, and returning false lets the WebView
            // handle the touch normally.
            webView.setOnTouchListener(new TouchScrollDetector(getContext()) {
                public boolean onScroll(TouchScrollDetector.ScrollDirection direction) {
                    setSwipeRefresh(direction);
                    return false;
                }
            });
        }
        else {
            // Before Android M there is no scroll listener, so touches drive the menu instead.
            // Down clears menuState, up animates toward any state set meanwhile, and move detects
            // the bottom of the page.
            webView.setOnTouchListener(new TouchScrollDetector(getContext()) {
                public boolean onScroll(TouchScrollDetector.ScrollDirection direction) {
                    setSwipeRefresh(direction);
                    return false;
                }
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            pullTracking = true;
                            menuState = "";
                            break;
                        case MotionEvent.ACTION_UP:
                            v.performClick();
                            pullTracking = false;
                            if (bottomMenuAnimated && !menuState.equals("")) animateBottomMenu();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (pullTracking && menuBaseY > 0) {
                                float wvy = webView.getScrollY();
                                savedScrollY = wvy;
                                // getScale is used only before Android 4.2. Later versions rely on
                                // contentScale as set elsewhere, or on the default of 1.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) contentScale = webView.getScale();
                                if (contentScale <= 0) contentScale = 1;
                                int wh = (int) Math.floor(webView.getContentHeight() * contentScale);
                                // At or past the bottom, the content height snaps to menuBaseY and
                                // tracking stops for this gesture.
                                if ((int) wvy >= (wh - webView.getHeight())) {
                                    visibleHeight = menuBaseY;
                                    pullTracking = false;
                                }
                            }
                            break;
                    }
                    // Every event is also passed to the detector's gesture detector, so onScroll
                    // still reaches setSwipeRefresh.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        tabMenu = menu;
        menuHeight = 0;
        // The menu occupies 60 dp when enabled and nothing otherwise, which feeds every height
        // calculation.
        if (bottomMenuEnabled) menuHeight = AppHelper.dpToPx(getContext(), 60);
        Log.d(logTag, "bottom_menu_show:"+ bottomMenuEnabled);
        if (bottomMenuEnabled) {
            updateBottomMenuLayout();
            tabMenu.setVisibility(RelativeLayout.VISIBLE);
        }
        else if (tabMenu != null) {
            Log.d(logTag, "disabledddddd");
            tabMenu.setVisibility(RelativeLayout.GONE);
        }

        if (back != null) {
            back.setAlpha(0.7f);
            back.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // On the finish-popup page the back button records the retarget "not today"
                    // date and exits the app. Elsewhere it records "not today" for banners and
                    // closes the screen.
                    if (homeUrl.contains("/API6.0/app_finish_popup.php")) {
                        saveNotTodayRetarget();
                        exitApp();
                    }
                    else {
                        saveNotToday();
                        closeWebviewActivity();
                    }
                }
            });
        }
        if (home != null) {
            home.setAlpha(0.7f);
            home.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Log.d(logTag, "homeURL:"+ homeUrl);
                    // The home button exits the app on the finish-popup page and otherwise only
                    // closes the screen.
                    if (homeUrl.contains("/API6.0/app_finish_popup.php")) exitApp();
                    else closeWebviewActivity();
                }
            });
        }

        createHiddenWebView();
        // Registers for long-press menus, which onCreateContextMenu fills for images.
        hostActivity.registerForContextMenu(webView);
        getRootView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Bars showing or hiding change the visible frame, so the menu layout is
                // recomputed after the next frame via post.
                systemUiChanged = true;
                if (tabMenu != null && bottomMenuEnabled) {
                    tabMenu.post(new Runnable() {
                        public void run() {
                            updateBottomMenuLayout();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        final HitTestResult result = getHitTestResult();
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String url = result.getExtra();
                if (URLUtil.isValidUrl(url)) {
                    Uri uri = Uri.parse(url);
                    String filename = uri.getLastPathSegment();
                    downloadFile(uri, filename);
                }
                else Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                return false;
            }
        };
        if (result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(R.string.app_name);
            menu.add(0, 765, 0, getContext().getString(R.string.contextmenu_save_image)).setOnMenuItemClickListener(handler);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Horizontal swipes are passed to the fragment only when the page is already at its side
        // edge.
        if (fragmentMain != null) fragmentMain.setSwipeEnabled(clampedX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (fragmentMain != null) fragmentMain.setSwipeEnabled(false);
        }
        return true;
    }

    public void setFragmentMain(MainFragment pf) {
        fragmentMain = pf;
    }

    // Places the bottom menu from the window's visible frame. The tallest frame seen at a given
    // width is cached in the "WH" and "WW" preferences, and a frame more than 200 px shorter at
    // that width uses the cached height instead. For example, cached 2200 against a frame bottom
    // of 1400 keeps 2200, while 2150 replaces it. menuBaseY is then bottom minus menu height minus
    // frame top, so 2200 − 180 − 75 gives 1945.
    public void updateBottomMenuLayout() {
        if (bottomMenuEnabled) {
            int savedHeight = Prefs.getInt(getContext(), "WH", 0);
            int savedWidth = Prefs.getInt(getContext(), "WW", 0);
            int keptHeight = 0;
            Rect rect = new Rect();
            getRootView().getWindowVisibleDisplayFrame(rect);
            int bottom = rect.bottom;
            if (bottom > 0) {
                int width = rect.width();
                // With keepBottomSize set, the raw frame bottom is used and the cache is neither
                // read nor written.
                if (!keepBottomSize) {
                    if (savedHeight > bottom + 200 && savedWidth == width) keptHeight = savedHeight;
                    else savedHeight = bottom;
                    if (keptHeight == 0) {
                        Prefs.setInt(getContext(), "WH", savedHeight);
                        Prefs.setInt(getContext(), "WW", width);
                    }
                    bottom = savedHeight;
                }
                menuBaseY = visibleHeight = bottom - (menuHeight + rect.top);
                // Resizing waits 100 ms, and a menu that was hidden is slid back up against the
                // new base.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resizeContentView();
                        tabMenu.requestLayout();
                        if (menuState.equals("down")) {
                            menuState = "up";
                            animateBottomMenu();
                        }
                    }
                }, 100);
            }
            tabMenu.setStyle(tabStyle);
            // The style and tap listener are bound again on every call, so each tab tap reaches
            // handleTabMenu.
            tabMenu.setOnItemClickListener(new TabMenu.OnTabClickListener() {
                @Override
                public void onTabClick(View view, int position, String type, String url) {
                    handleTabMenu(type, url, position);
                }
            });
            ((MainActivity) MainActivity.appContext).updateBadges();
        }
        else tabMenu.setVisibility(RelativeLayout.GONE);
    }

    // Web client for the popup window. Its error callbacks set errorPage, so the next onPageLoaded
    // blanks the body, and show the error as a toast.
    public class ByappsWebClient extends WebViewClient {
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback marks any code except 404 as an error page, and its toast also
            // shows the current URL.
            if (errorCode != 404) errorPage = true;
            showMessage(getContext().getString(R.string.network_error) + "\n[error code:" + errorCode + "]" + webView.getUrl(), false);
        }

        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures count, and only 404 or -2 set errorPage. Failed images or
            // scripts are ignored.
            if (request.isForMainFrame()) {
                if (error.getErrorCode() == 404 || error.getErrorCode() == -2) errorPage = true;
                showMessage(getContext().getString(R.string.network_error) + "\n[error code:" + error.getErrorCode() + "]", false);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                // Same rule for HTTP status errors on the main frame: 404 or -2 set errorPage, and
                // all are shown.
                if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == -2) errorPage = true;
                showMessage(getContext().getString(R.string.network_error) + "\n[error code:" + errorResponse.getStatusCode() + "]", false);
            }
        }

        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // A prompt appears only when "http_block" is "Y" and no login-type dialog is showing.
            // The user's answer then proceeds or cancels the load.
            if (handler != null) {
                if (loginDialog == null || (loginDialog != null && !loginDialog.isShowing())) {
                    String httpSet = Prefs.getString(appContext, "http_block", "N");
                    if (httpSet.equals("Y")) {
                        loginDialog = new CustomDialog(getContext(), getContext().getString(R.string.app_name), String.format(getContext().getString(R.string.ssl_error), AppHelper.getBaseUrl(getContext())), Gravity.CENTER, getContext().getString(android.R.string.yes), getContext().getString(android.R.string.no), new OnClickListener() {
                            public void onClick(View v) {
                                handler.proceed();
                                loginDialog.dismiss();
                            }
                        }, new OnClickListener() {
                            public void onClick(View v) {
                                handler.cancel();
                                loginDialog.dismiss();
                            }
                        });
                        loginDialog.show();
                    }
                }
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppHelper.logLong(logTag + ":shouldOverrideUrlLoading:" + url);
            System.out.println(logTag + ":shouldOverrideUrlLoading:" + url + "//");
            // An mp4 link is also handed to an external player with the video/mp4 type, and the
            // default result is returned.
            if (url.contains(".mp4")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "video/mp4");
                getContext().startActivity(i);
                return super.shouldOverrideUrlLoading(view, url);
            }
            else if (url.startsWith("about:")) return true;
            else if (url.startsWith("http://") || url.startsWith("https://")) {
                if (loginIdChecked) {
                    String cookie = getCookie();
                    // Expects exactly one "login_id=" in the cookie. For example, "a=1;
                    // login_id=bob; c=2" splits to "bob", which must match the id pattern and be
                    // followed by another cookie before loginCertAuto runs. The flag is cleared
                    // whenever one "login_id=" is found, even if the value is rejected.
                    if (cookie != null && !cookie.equals("") && cookie.contains("login_id=")) {
                        String[] arr = cookie.split("login_id=");
                        if (arr.length == 2) {
                            String[] arr2 = arr[1].split("; ");
                            Pattern pt = Pattern.compile("^[a-zA-Z0-9_@.]*$");
                            if (arr2.length > 1 && !arr2[0].equals("") && pt.matcher(arr2[0]).matches()) loginCertAuto(arr2[0]);
                            loginIdChecked = false;
                        }
                    }
                }
                else if (url.equals("") && !loginIdChecked) loginIdChecked = true;
                else if (url.contains("byapps_retarget_service")) {
                    String cookie = getCookie();
                    // The retarget code is stored only if no bars_rcode cookie exists yet. It
                    // comes from the byapps_no query parameter, lasts seven days and is flushed at
                    // once.
                    if (cookie != null && !cookie.equals("") && !cookie.contains("bars_rcode=")) {
                        String domain = AppHelper.getRootDomain(url);
                        String rcode = AppHelper.getQueryParam(url, "byapps_no");
                        String expdate = AppHelper.getCookieExpires(86400 * 7);
                        CookieManager.getInstance().setCookie(domain, "bars_rcode="+rcode+"; expires="+expdate);
                        CookieManager.getInstance().flush();
                    }
                }
                else if (AppHelper.getAutoLogin(getContext())) {
                    // The logout address comes from the server login reply, with a built-in
                    // default used when none was stored.
                    String setUrl = Prefs.getString(getContext(), "shop_logout_url", "");
                    if (setUrl.equals("")) setUrl = "https://m.shop.example/exec/front/Member/logout/";
                    if (url.contains(setUrl)) clearShopLogin();
                }
                if (!orderPath.equals("")) {
                    if (url.contains(orderPath)) {
                        String oid = AppHelper.getQueryParam(url, orderParam);
                        // Each new order id produces one "order_loss" stat after 2500 ms, and
                        // lastOrderId stops a reload of the same page from sending it again.
                        if (!oid.equals("") && !lastOrderId.equals(oid)) {
                            final String json = "{\"op\":\"order_loss\",\"order_id\":\"" + oid + "\"}";
                            lastOrderId = oid;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommonStat(json);
                                }
                            }, 2500);
                        }
                    }
                }
            }
            else if (url.startsWith("intent:")) {
                // Parses an intent: link. Adding CATEGORY_BROWSABLE and removing component and
                // selector limits it to what a browser link may open. The target package comes
                // from the intent or, failing that, from known markers in the URL. If installed,
                // the app opens. Otherwise the browser_fallback_url loads, or the store page
                // opens, or a toast appears.
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    String pkg = "";
                    try {
                        pkg = intent.getPackage();
                        if (pkg == null || pkg.equals("")) {
                            if (url.contains("com.kakao.talk")) pkg = "com.kakao.talk";
                            if (url.contains("intent:kakaolink://")) pkg = "com.kakao.talk";
                            if (url.contains("intent:storylink://")) pkg = "com.kakao.story";
                            if (url.contains("kakaobizchat")) pkg = "com.kakao.talk";
                        }
                        // An empty or missing package throws NameNotFoundException here and falls
                        // through to the fallback steps.
                        if (getContext().getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES) != null) {
                            ((Activity) getContext()).startActivity(intent);
                            return true;
                        }
                    }
                    catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {}
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) view.loadUrl(fallbackUrl);
                    else if (pkg != null && !pkg.equals("")) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setData(Uri.parse("market://details?id="+ pkg));
                        getContext().startActivity(install);
                    }
                    else Toast.makeText(getContext(), getContext().getString(R.string.intent_scheme_type_error), Toast.LENGTH_SHORT).show();
                }
                catch (URISyntaxException e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.intent_scheme_type_error), Toast.LENGTH_SHORT).show();
                }
                // Always handled here, so the WebView never tries to load an intent: address
                // itself.
                return true;
            }
            else if (url.startsWith("ispmobile://")) {
                // Launches the scheme only when the package named here is installed. If the launch
                // itself fails, false is returned so the WebView gets its own attempt. Without the
                // package, an alert dialog asks the user to install it.
                if (isPackageInstalled("kvp.jjy.MispAndroid320")) {
                    boolean stat = true;
                    Intent i;
                    Uri uripath = Uri.parse(url);
                    i = new Intent(Intent.ACTION_VIEW, uripath);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                    try {
                        getContext().startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        stat = false;
                    }
                    return stat;
                }
                else {
                    showMessage("ISP 설치가 필요합니다.", true);
                    return true;
                }
            }
            else if (url.startsWith("paypin://")) {
                // Same handling as above for the other scheme and its package.
                if (isPackageInstalled("com.skp.android.paypin")) {
                    boolean stat = true;
                    Intent i;
                    Uri uripath = Uri.parse(url);
                    i = new Intent(Intent.ACTION_VIEW, uripath);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                    try {
                        getContext().startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        stat = false;
                    }
                    return stat;
                }
                else {
                    showMessage("PAYPIN 설치가 필요합니다.", true);
                    return true;
                }
            }
            else if (url.startsWith("byapps://")) {
                // Bridge commands never load as pages. They run through handleApiCall and the
                // navigation is cancelled.
                handleApiCall(url);
                return true;
            }
            else if (url.startsWith("kakaolink://")) {
                // When the package is installed, the link opens in that app with the slide
                // transition. Otherwise the store page for the package opens, and the navigation
                // counts as handled.
                if (isPackageInstalled("com.kakao.talk")) {
                    boolean stat = true;
                    Intent i;
                    Uri uripath = Uri.parse(url);
                    i = new Intent(Intent.ACTION_VIEW, uripath);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                    try {
                        getContext().startActivity(i);
                        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    }
                    catch (ActivityNotFoundException e) {
                        stat = false;
                    }
                    return stat;
                }
                else {
                    Intent inn = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                    getContext().startActivity(inn);
                    return true;
                }
            }
            else if (url.startsWith("storylink://")) {
                // Same handling for this link scheme and its package.
                if (isPackageInstalled("com.kakao.story")) {
                    boolean stat = true;
                    Intent i;
                    Uri uripath = Uri.parse(url);
                    i = new Intent(Intent.ACTION_VIEW, uripath);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                    try {
                        getContext().startActivity(i);
                        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    }
                    catch (ActivityNotFoundException e) {
                        stat = false;
                    }
                    return stat;
                }
                else {
                    Intent inn = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story"));
                    getContext().startActivity(inn);
                    return true;
                }
            }
            else if (url.startsWith("sms:")) {
                // SMS, phone, mail and map links go to system intents, and phone links open the
                // dialer without placing a call.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
            else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
            else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
            else if (url.startsWith("geo:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
            else {
                // Any other scheme goes to whatever app claims it. When none does, a toast appears
                // and the navigation is still consumed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    showMessage("해당 앱이 설치되지 않았습니다.", false);
                    return true;
                }
            }
            // Only web links reach this line. The default result lets the WebView load them
            // itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
