/*
 * Exercises the app's in-app web windows under Robolectric against a local test backend, checking
 * what each window shows and does. The helpers build a WebviewActivity from intent extras, find
 * its web view, and drive it the way a page would: through the JavaScript bridge or the chrome
 * client's callbacks. After each such call, the main looper is drained. State flows between the
 * test and the app through Prefs values set before a window opens, the backend's recorded calls,
 * and the activities' static instance fields. Tests open the main screen with launch() before any
 * web window, and call phoneStorage() before anything that asks FileProvider for a file.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import stubs.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh application and preferences, so Prefs values set in one test never reach
 * another.
 */
@RunWith(RobolectricTestRunner.class)
public class WebWindowTest {

    /**
     * Every helper reads and writes preferences and broadcasts through this one application
     * object.
     */
    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Web windows open over the running main screen. */
    private static String launch() throws Exception {
        TestBackend.launch();
        // The returned string is the server's base address, to which each test appends page paths.
        return TestBackend.start();
    }

    /**
     * The extras are named "isApi", "isTopbar", "isBottom", "url" and "ani", and the window reads
     * its layout choices from them; setup() runs create, start and resume before returning.
     */
    private static WebviewActivity open(String url, boolean api, boolean topbar, boolean bottom, String title) {
        Intent i = new Intent(ctx(), WebviewActivity.class).putExtra("isApi", api).putExtra("isTopbar", topbar).putExtra("isBottom", bottom)
                .putExtra("url", url).putExtra("ani", "side");
        // A null title leaves the extra out entirely, which the popup and title tests rely on to
        // reach the no-title path; "" is still sent as an empty extra.
        if (title != null) i.putExtra("title", title);
        return Robolectric.buildActivity(WebviewActivity.class, i).setup().get();
    }

    /**
     * Only windows whose layout has R.id.webview work here, and ShoppingLive and ShoppingLive2 use
     * the same id.
     */
    private static ByappsWebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    /** A page calls the app through its bridge (window.byappsJSI.callAPI). */
    private static void callApi(Activity a, String api, String data) {
        ((ByappsWebView.ByappsJsBridge) shadowOf(web(a)).getJavascriptInterface("byappsJSI")).callAPI(api, data);
        // Bridge calls may post work to the main thread, so the looper is idled to let that work
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes started-activity intents in order and discards those for other classes until it
     * finds one for cls, which it then builds and sets up; an intent for cls must already have
     * been started.
     */
    private static <T extends Activity> T started(Class<T> cls) {
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Traces one feed window from opening, with its title, badges and request headers, through
     * back-key handling, to a bridge call that closes every window.
     */
    @Test
    public void feedWindowTakesItsTitleAndResetsItsBadge() throws Exception {
        String server = launch();
        // The badge counts are news 3, coupon 1 and push 2; opening the news feed clears only
        // news, so the expected broadcast total is 0 + 1 + 2 = 3.
        Prefs.setInt(ctx(), "badge_news", 3);
        Prefs.setInt(ctx(), "badge_coupon", 1);
        Prefs.setInt(ctx(), "badge_push", 2);
        // Entries are separated by "{|}" and each pairs a key with a title using "{}"; the "news"
        // entry supplies the title asserted below.
        Prefs.setString(ctx(), "settings_menu", "news{}우리 소식{|}pms{}알림");
        Prefs.setString(ctx(), "settings_links", "default{}default{|}Y");
        // With id "kim" and member type "2", the expected Authorization header is "aid=kim=2".
        Prefs.setString(ctx(), "byappsID", "kim");
        Prefs.setString(ctx(), "mem_type", "2");

        // An empty title passes "" rather than null, so the title has to come from the menu
        // setting.
        WebviewActivity w = open(server + "/API6.0/news_feed.php", true, true, false, "");
        ByappsWebView web = web(w);

        assertEquals("우리 소식", w.topBarTitle.getText().toString());
        assertEquals(0, Prefs.getInt(ctx(), "badge_news", -1));
        assertEquals(2, Prefs.getInt(ctx(), "badge_push", -1));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(3, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals(server + "/API6.0/news_feed.php", shadowOf(web).getLastLoadedUrl());
        assertEquals("aid=kim=2", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // back key: through the page history, then a window popup (window.open), then the window itself
        shadowOf(web).pushEntryToHistory(server + "/API6.0/news_feed.php");
        shadowOf(web).pushEntryToHistory(server + "/shop/index.html");
        // With two history entries, the first back press goes back in the page rather than closing
        // the window.
        w.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The message targets the main looper, and its obj is the transport that onCreateWindow
        // fills with the popup web view.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
        assertTrue(web.popupOpened);
        // A popup's settings are asserted separately because it is a new web view, not the main
        // one.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.popupWebView.getSettings().getMixedContentMode());
        // While a popup is open, back asks the popup page to close itself instead of leaving the
        // window.
        w.onBackPressed();
        assertEquals("self.close()", shadowOf(web.popupWebView).getLastEvaluatedJavascript());
        // Only the page's own close callback clears popupOpened, and even then the window stays
        // open.
        shadowOf(web).getWebChromeClient().onCloseWindow(web.popupWebView);
        assertFalse(web.popupOpened);
        assertFalse(w.isFinishing());

        // the page's closeAllActivity closes every registered window
        WebviewActivity other = open(server + "/shop/index.html", false, true, true, "쇼핑");
        // The call is made from the second window, yet both windows finish, so the closing covers
        // every registered window and not just the caller.
        callApi(other, "closeAllActivity", "");
        assertTrue(w.isFinishing());
        assertTrue(other.isFinishing());
    }

    /**
     * Opens the image viewer on three backend images and checks the page label, the loaded images
     * and the pinch-zoom limits.
     */
    @Test
    public void viewerShowsEveryPageAndLabelsTheSelectedOne() throws Exception {
        String server = TestBackend.start();
        // The string gives the page count first, then each image URL, all separated by "|".
        String img = "3|" + server + "/img/prod1.png|" + server + "/img/prod2.png|" + server + "/img/prod3.png";
        TouchImageViewActivity v = Robolectric.buildActivity(TouchImageViewActivity.class,
                new Intent(ctx(), TouchImageViewActivity.class).putExtra("imgurl", img)).setup().get();
        TextView label = v.findViewById(R.id.page_text);
        ViewPager pager = v.findViewById(R.id.pager);

        assertEquals("1 / 3", label.getText().toString());
        assertEquals(3, pager.getChildCount());
        // Pager positions start at zero, so item 2 is the third page and the label reads "3 / 3".
        pager.setCurrentItem(2);
        assertEquals("3 / 3", label.getText().toString());

        // The wait lets the image downloads finish, and after that the progress dialog must be
        // gone.
        TestBackend.settle(1500);
        assertFalse(TouchImageViewActivity.progressDialog.isShowing());
        TouchImageView image = pager.getChildAt(0).findViewById(R.id.ori_image);
        assertEquals(View.VISIBLE, image.getVisibility());

        // pinch: the picture grows with the fingers and stops at the string's max zoom (3)
        float fit = scale(image);
        // The finger gap goes from 100 to 200 pixels, which doubles it, so the zoom should land
        // between 1.1× and 3× the fitted scale.
        pinch(image, 50, 100);
        assertTrue(scale(image) > fit * 1.1f && scale(image) < fit * 3f);
        // A gap growing from 100 to 1800 pixels would zoom far beyond 3×, so the scale has to stop
        // exactly at 3× the fitted value.
        pinch(image, 50, 900);
        assertEquals(fit * 3f, scale(image), 0.01f);
    }

    /**
     * Reads index 0 of the 3×3 image matrix, which holds the horizontal scale.
     */
    private static float scale(View image) {
        float[] m = new float[9];
        ((TouchImageView) image).getImageMatrix().getValues(m);
        return m[0];
    }

    /**
     * A two-finger gesture in which the gap moves from 2×from to 2×to in four equal steps; for
     * from 50 and to 100, the half-gaps are 62.5, 75, 87.5 and 100.
     */
    private static void pinch(View v, float from, float to) {
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, from));
        // The second finger's pointer index, 1, is shifted into the action so the view can tell
        // which pointer went down or up.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        for (int k = 1; k <= 4; k++) v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, from + (to - from) * k / 4));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, to));
    }

    /**
     * Builds a MotionEvent with one or two fingers set symmetrically about x 240 on row y 400, so
     * two fingers lie 2×spread apart.
     */
    private static MotionEvent touch(int action, int fingers, float spread) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[fingers];
        for (int k = 0; k < fingers; k++) {
            p[k] = new MotionEvent.PointerProperties();
            p[k].id = k;
            p[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[k] = new MotionEvent.PointerCoords();
            // The first finger sits left of the centre and the second to its right.
            c[k].x = 240 + (k == 0 ? -spread : spread);
            c[k].y = 400;
        }
        // Times, meta state, buttons, device, edges, source and flags are all zero, and the x and
        // y precision are both 1.
        return MotionEvent.obtain(0, 0, action, fingers, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** As on a phone, Pictures lies in the external storage the FileProvider paths name (each test has its own; FileProvider keeps the roots it read first). */
    private static void phoneStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Emptying the cache makes FileProvider reread its roots against the storage directory set
        // on the line above.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Checks the file-input flow from the page: the first request asks for permission, a granted
     * result opens the chooser, and the picked gallery or camera file goes back to the page's
     * callback.
     */
    @Test
    public void pageFileInputAsksPermissionThenHandsThePickedFileBack() throws Exception {
        String server = launch();
        WebviewActivity w = open(server + "/shop/index.html", false, true, true, "쇼핑");
        // A one-element array lets the lambda store the callback's result where the test can read
        // it.
        final Uri[][] got = {null};
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;

        phoneStorage();
        shadowOf(web(w)).getWebChromeClient().onShowFileChooser(web(w), callback, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(w).getLastRequestedPermission();
        // Request code 111 is the permission request, and 2 is the chooser started once permission
        // is given.
        assertEquals(111, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array holds only zeros, and zero is PackageManager.PERMISSION_GRANTED, so
        // every requested permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        w.onRequestPermissionsResult(111, asked.requestedPermissions, granted);

        ShadowActivity.IntentForResult chooser = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // the platform WebView parses the chooser's answer; Robolectric has none, so a stand-in parser
        WebViewFactoryProvider.Statics parser = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (p, m, a) -> new Uri[]{((Intent) a[1]).getData()});
        // Any call on the provider returns the parser, and the parser returns the result intent's
        // data (argument 1) as a one-element Uri array.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (p, m, a) -> parser));
        try {
            Uri picked = Uri.parse("content://media/external/images/media/7");
            shadowOf(w).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[]{picked}, got[0]);

            // permission given: straight to the chooser; a camera shot hands back the photo's file
            shadowOf(web(w)).getWebChromeClient().onShowFileChooser(web(w), callback, null);
            // Permission was already granted above, so this time the chooser starts directly with
            // no new permission request.
            chooser = shadowOf(w).getNextStartedActivityForResult();
            assertEquals(2, chooser.requestCode);
            // A result with no data intent is treated as a camera shot, so the callback receives a
            // FileProvider URI for a .jpg file.
            shadowOf(w).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            assertEquals("com.daldaro.realcoco.fileprovider", got[0][0].getAuthority());
            assertTrue(got[0][0].getPath().endsWith(".jpg"));
        } finally {
            // The provider is cleared even when an assertion fails, so later tests do not see this
            // parser.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    /** The gallery's answer for the picked image: its file path and type. */
    public static class Gallery extends ContentProvider {
        /**
         * The test sets this before each query, and deleting it makes the picture unreadable.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        /**
         * The row holds a single value, so the caller is expected to ask for one column, which
         * then reads as the file path.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{file.getPath()});
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The page's file chooser (byapps://fileChooser) and the chooser it starts. */
    private static Intent chooser(WebviewActivity w, String server) {
        // Request code 10002 marks the chooser this helper opens, unlike code 2 in the page
        // file-input flow.
        FileChooserHelper.getInstance(w, web(w)).openImageChooser(server + "/shop/index.html");
        ShadowActivity.IntentForResult chooser = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(10002, chooser.requestCode);
        return chooser.intent;
    }

    private static long uploads(String data) {
        // Counts backend calls to the shop page whose body has type=jpg and the given data; an
        // empty data string matches every jpg upload.
        return BackendStub.calls.stream().filter(c -> c.startsWith("/shop/index.html {") && c.contains("type=jpg") && c.contains(data)).count();
    }

    /**
     * Sends a gallery pick, a gallery address containing a colon, and a camera shot, checking each
     * upload and its callback, then checks that an unreadable picture uploads nothing and shows a
     * toast.
     */
    @Test
    public void uploadReachesThePageUrlAndCallsThePageBack() throws Exception {
        String server = launch();
        WebviewActivity w = open(server + "/shop/index.html", false, true, true, "쇼핑");
        phoneStorage();
        // The picture bytes 1, 2, 3 are what the first upload is expected to carry as "data=AQID".
        Gallery.file = File.createTempFile("pic", ".jpg");
        Files.write(Gallery.file.toPath(), new byte[]{1, 2, 3});
        Robolectric.setupContentProvider(Gallery.class, "gallery");

        shadowOf(w).receiveResult(chooser(w, server), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/7")));
        // The upload runs off the main thread, so the test waits before reading the backend's
        // calls.
        TestBackend.settle(1500);

        assertEquals(1, uploads("data=AQID"));
        String script = shadowOf(web(w)).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("byapps_fileChooser_callback(\"<!DOCTYPE html>"));
        // the page gets the answer's text as it came, quotes and all
        String text = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]").getString(0);
        assertTrue(text, text.contains("<a href=\"" + server + "/shop/product.html?no="));

        // a gallery whose picture address holds a colon (not a media document)
        Files.write(Gallery.file.toPath(), new byte[]{4, 5, 6});
        Uri photos = Uri.parse("content://gallery/0/content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F7/ORIGINAL");
        shadowOf(w).receiveResult(chooser(w, server), Activity.RESULT_OK, new Intent().setData(photos));
        TestBackend.settle(1500);
        assertEquals(1, uploads("data=BAUG"));

        // the camera writes its shot where the chooser asks, and that shot goes up
        Intent chooser = chooser(w, server);
        // The chooser's first initial intent is the camera, and its EXTRA_OUTPUT is the URI where
        // the shot should be written.
        Uri shot = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path starts with "/pictures", and on disk that corresponds to the Pictures
        // folder under external storage.
        Files.write(new File(Environment.getExternalStorageDirectory(), shot.getPath().replaceFirst("/pictures", "Pictures")).toPath(), new byte[]{7, 8, 9});
        shadowOf(w).receiveResult(chooser, Activity.RESULT_OK, null);
        TestBackend.settle(1500);
        assertEquals(1, uploads("data=BwgJ"));

        // a picture that can't be read: nothing goes up, and the user is told
        long sent = uploads("");
        Gallery.file.delete();
        shadowOf(w).receiveResult(chooser(w, server), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/8")));
        TestBackend.settle(1500);
        assertEquals(ctx().getString(R.string.toast_msg_issue_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, uploads(""));
    }

    /**
     * Opens the channel window, then uses bridge calls to open, mute-toggle and replace the live
     * window, and finally closes both through their finishLive methods.
     */
    @Test
    public void liveWindowOpensAndFinishLiveClosesIt() throws Exception {
        MainActivity main = TestBackend.launch().get();
        // The channel window is started as an intent, not returned, so started() finds and builds
        // it.
        main.openNaverLive();
        ShoppingLive live = started(ShoppingLive.class);
        assertSame(live, ShoppingLive.instance);
        assertEquals("https://shoppinglive.naver.com/externals/byapps/channels/", shadowOf(web(live)).getLastLoadedUrl());
        assertEquals(View.GONE, live.findViewById(R.id.topBar).getVisibility());

        // a live in the channel page opens the live window; a second one replaces it
        callApi(live, "naverlive/lives/123", "");
        // A lives call on the channel window starts a ShoppingLive2 that loads live 123.
        ShoppingLive2 first = started(ShoppingLive2.class);
        assertTrue(shadowOf(web(first)).getLastLoadedUrl().startsWith("https://view.shoppinglive.naver.com/externals/byapps/lives/123?"));
        // The sound state is sent to the channel window but shows up as script in the live window.
        callApi(live, "soundstate", "Y");
        assertTrue(shadowOf(web(first)).getLastEvaluatedJavascript().contains("muted=false"));

        // A second live call finishes the current ShoppingLive2 and starts a new one rather than
        // stacking windows.
        callApi(live, "naverlive/replays/9", "");
        assertTrue(first.isFinishing());
        ShoppingLive2 second = started(ShoppingLive2.class);
        // The static instance follows the newest live window, while the channel window's instance
        // does not change.
        assertSame(second, ShoppingLive2.instance);
        assertSame(live, ShoppingLive.instance);

        ((ShoppingLive2) ShoppingLive2.instance).finishLive();
        ((ShoppingLive) ShoppingLive.instance).finishLive();
        assertTrue(second.isFinishing());
        assertTrue(live.isFinishing());
    }

    /**
     * Each popup page URL determines which bottom buttons appear and what back and the buttons do.
     */
    @Test
    public void popupButtonsFollowThePageUrl() throws Exception {
        String server = launch();

        WebviewActivity pop = open(server + "/API6.0/app_popup.php", true, false, false, null);
        Button today = pop.findViewById(R.id.closeTodayBtn);
        assertEquals(View.VISIBLE, pop.findViewById(R.id.bottomButton).getVisibility());
        assertEquals(View.VISIBLE, today.getVisibility());
        assertEquals(ctx().getString(R.string.close), ((Button) pop.findViewById(R.id.closePopBtn)).getText().toString());
        // "Not today" stores today's date under notToday and closes the popup.
        today.performClick();
        assertEquals(AppHelper.getTodayDate(), Prefs.getString(ctx(), "notToday", ""));
        assertTrue(pop.isFinishing());

        WebviewActivity fin = open(server + "/API6.0/app_finish_popup.php", true, false, false, null);
        Button quit = fin.findViewById(R.id.closePopBtn);
        assertEquals(ctx().getString(R.string.quit), quit.getText().toString());
        // On the finish popup, back is ignored and only the quit button closes it.
        fin.onBackPressed();
        assertFalse(fin.isFinishing());
        quit.performClick();
        assertTrue(fin.isFinishing());

        // Other API pages hide "not today" and keep only the close button.
        WebviewActivity other = open(server + "/API6.0/check_banner_point.php", true, false, false, null);
        assertEquals(View.GONE, other.findViewById(R.id.closeTodayBtn).getVisibility());
        other.findViewById(R.id.closePopBtn).performClick();
        assertTrue(other.isFinishing());
    }

    /**
     * Opens an API window with a top bar but no bottom bar and returns the text shown in its
     * title.
     */
    private static String title(String url, String title) {
        return open(url, true, true, false, title).topBarTitle.getText().toString();
    }

    /**
     * Checks each source a window's title can come from: the intent, the app name, fixed API page
     * titles, menu and link settings, and the page itself. It also checks top-bar colours and
     * hiding.
     */
    @Test
    public void titleComesFromIntentFeedSettingsOrPage() throws Exception {
        String server = launch();
        Prefs.setString(ctx(), "settings_menu", "pms{}받은 메시지");
        // The news link setting gives both a title and a replacement feed URL, which is loaded in
        // place of the stock news feed.
        Prefs.setString(ctx(), "settings_links", "우리 소식{}" + server + "/API6.0/news_feed.php?our=1{|}Y");

        // On a plain page, the intent's title is used as given.
        assertEquals("이벤트", title(server + "/shop/index.html", "이벤트"));
        // With no title extra, the title falls back to the app name.
        assertEquals(ctx().getString(R.string.app_name), title(server + "/shop/index.html", null));
        assertEquals(ctx().getString(R.string.app_point_title), title(server + "/API6.0/reward_list.php", ""));
        // The menu setting's title for "pms" wins over the title passed in the intent.
        assertEquals("받은 메시지", title(server + "/API6.0/push_feed.php", "무시"));
        assertEquals(ctx().getString(R.string.settings_menu_coupon), title(server + "/API6.0/app_coupon.php", ""));

        WebviewActivity news = open(server + "/API6.0/news_feed.php", true, true, false, "");
        assertEquals("우리 소식", news.topBarTitle.getText().toString());
        assertEquals(server + "/API6.0/news_feed.php?our=1", shadowOf(web(news)).getLastLoadedUrl());
        // a news title with an empty link keeps the stock feed
        Prefs.setString(ctx(), "settings_links", "새 소식{}{|}Y");
        // The title comes from the link setting, but an empty link leaves the URL unchanged.
        WebviewActivity titled = open(server + "/API6.0/news_feed.php", true, true, false, "");
        assertEquals("새 소식", titled.topBarTitle.getText().toString());
        assertEquals(server + "/API6.0/news_feed.php", shadowOf(web(titled)).getLastLoadedUrl());

        // "pageTitle" waits for the page's own title
        WebviewActivity page = open(server + "/shop/index.html", false, true, true, "pageTitle");
        // With "pageTitle", the bar shows whatever title the page reports.
        shadowOf(web(page)).getWebChromeClient().onReceivedTitle(web(page), "상품 목록");
        assertEquals("상품 목록", page.topBarTitle.getText().toString());

        // top bar colours: a dark bar keeps white text, a light one takes the default text colour
        Prefs.setString(ctx(), "navi_set", "#336699");
        WebviewActivity dark = open(server + "/shop/index.html", false, true, false, "x");
        // The navi_set colour becomes the top bar's background.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) dark.findViewById(R.id.topBar).getBackground()).getColor());
        // For #336699, a dark background, the title is white; for #ffffff, the title takes the
        // default text colour.
        assertEquals(ctx().getColor(R.color.text_white), dark.topBarTitle.getCurrentTextColor());
        Prefs.setString(ctx(), "navi_set", "#ffffff");
        WebviewActivity light = open(server + "/shop/index.html", false, true, false, "x");
        assertEquals(ctx().getColor(R.color.text_default), light.topBarTitle.getCurrentTextColor());

        // When the top bar is turned off, it is hidden completely even though a title was given.
        WebviewActivity bare = open(server + "/shop/index.html", false, false, true, "x");
        assertEquals(View.GONE, bare.findViewById(R.id.topBar).getVisibility());
    }
}
