/*
 * Checks the bottom tab bar, TabMenu, in the main web page and in a web window. It covers which
 * tabs the stored tab_menu_sets gives, their icons, what a tap does, how prev and next follow web
 * history, and the badge counts. The helpers read the menu's two parallel lists, items for each
 * tab's fields and itemViews for its views, which share indexes. They tap with a raw touch pair
 * rather than a click. Each test starts MainActivity through TestBackend, so the tabs come from
 * settings that the stub backend or the test stored.
 */
package com.daldaro.realcoco;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabMenuTest {

    /**
     * Tab names in display order; an index here is also the tab's index in itemViews.
     */
    static List<String> names(TabMenu menu) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < menu.items.size(); i++) n.add(menu.items.get(i).get("name"));
        return n;
    }

    /**
     * The button view of the named tab; a name that is not in the menu gives index -1, and the get
     * throws.
     */
    static View btn(TabMenu menu, String name) {
        return (View) menu.itemViews.get(names(menu).indexOf(name)).get("btn");
    }

    /**
     * The drawable resource the button's background was created from, read through Robolectric's
     * shadow of that drawable.
     */
    static int icon(TabMenu menu, String name) {
        return shadowOf(btn(menu, name).getBackground()).getCreatedFromResId();
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart and sharing one down time, so handlers
     * that act on touch events, not only on clicks, see a whole tap.
     */
    static void tap(TabMenu menu, String name) {
        View v = btn(menu, name);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void tabsFromStoredSettingsAndTapsDoTheirAction() throws Exception {
        MainActivity activity = TestBackend.launch().get();
        Application app = RuntimeEnvironment.getApplication();
        TabMenu menu = activity.webFragment.bottomMenu;
        assertEquals(Arrays.asList("home", "prev", "next", "cart", "settings"), names(menu));
        assertEquals(1, menu.getChildCount()); // the bar alone: the tabs sit in it, however often rebuilt
        assertEquals(R.drawable.tab_default_1_home, icon(menu, "home")); // "#ffffff|default_1": the dark icons

        // Settings opens its own activity; the start is read from the application's shadow, where
        // the tab's starts are recorded.
        tap(menu, "settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(menu, "cart");
        Intent cart = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), cart.getComponent().getClassName());
        // The cart tab opens a web window on the backend's retarget-cart page rather than on a
        // shop URL.
        assertEquals(TestBackend.start() + "/API6.0/app_retarget_cart.php", cart.getStringExtra("url"));

        WebviewActivity window = Robolectric.buildActivity(WebviewActivity.class, cart).setup().get();
        TestBackend.settle(500);
        // A web window builds its own bar with a different set: the history moves, reload and
        // close.
        assertEquals(Arrays.asList("prev", "next", "reload", "close"), names(window.bottomMenu));
        tap(window.bottomMenu, "close");
        assertTrue(window.isFinishing());
    }

    @Test
    public void itemParsingMissingFieldsAndNone() throws Exception {
        String base = TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // a returning user: the pager starts at once from the saved settings
        Prefs.setString(app, "applogData", "{}");
        Prefs.setBoolean(app, "bottom_menu_show", true);
        Prefs.setString(app, "tabstyle", "#333333|default_1");
        // Entries are split by {|} and fields by {}. A tab named none and the empty entry between
        // two {|} are dropped, cart has an empty image, and my carries myicon as its third, image
        // field.
        Prefs.setString(app, "tab_menu_sets", "home{|}none{}" + base + "/x{|}{|}event{}" + base + "/shop/event.html{|}cart{}{}{|}my{}" + base + "/my{}myicon");
        MainActivity activity = TestBackend.launch().get();
        TabMenu menu = activity.webFragment.bottomMenu;

        // home has no fields after its name, so its URL and image read as empty strings rather
        // than null.
        assertEquals(Arrays.asList("home", "event", "cart", "my"), names(menu));
        assertEquals("", menu.items.get(0).get("url"));
        assertEquals("", menu.items.get(0).get("img"));
        assertEquals("", menu.items.get(2).get("img"));
        assertEquals("myicon", menu.items.get(3).get("img"));
        // dark bar: the _w set; an unknown name gets tab_new
        assertEquals(R.drawable.tab_default_1_home_w, icon(menu, "home"));
        assertEquals(R.drawable.tab_new_w, icon(menu, "event"));
        assertEquals(null, btn(menu, "my").getBackground()); // custom img: Glide and the CDN, no local icon
        // Adding a tab named none is refused here just as in parsing, so the count stays at four.
        menu.addItem("none", "", "", 0);
        assertEquals(4, menu.items.size());

        // A link tab starts an intent whose url extra is the tab's own URL.
        tap(menu, "event");
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(base + "/shop/event.html", event.getStringExtra("url"));
    }

    @Test
    public void prevNextFollowHistoryAndDisabledTabsIgnoreTaps() throws Exception {
        MainActivity activity = TestBackend.launch().get();
        TabMenu menu = activity.webFragment.bottomMenu;
        ByappsWebView web = activity.webFragment.webView;
        ShadowWebView shadow = shadowOf((WebView) web);

        // Index 1 is prev. With no history at start it is marked disabled and its icon is dimmed
        // to alpha 90, and taps on disabled tabs reach neither goBack nor goForward.
        assertEquals("Y", menu.items.get(1).get("disable"));
        assertEquals(90, btn(menu, "prev").getBackground().getAlpha());
        tap(menu, "prev");
        tap(menu, "next");
        assertEquals(0, shadow.getGoBackInvocations());
        assertEquals(0, shadow.getGoForwardInvocations());

        // Two history entries leave the view on b with a page behind it. A finished load (progress
        // 100) is what makes the menu read the history again.
        shadow.pushEntryToHistory("a");
        shadow.pushEntryToHistory("b");
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(255, btn(menu, "prev").getBackground().getAlpha());
        assertEquals("N", menu.items.get(1).get("disable"));
        assertEquals("Y", menu.items.get(2).get("disable"));
        // After going back to a, nothing is behind and b is ahead, so after the next finished load
        // prev is ignored and next goes forward once.
        tap(menu, "prev");
        assertEquals(1, shadow.getGoBackInvocations());

        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals("Y", menu.items.get(1).get("disable"));
        assertEquals("N", menu.items.get(2).get("disable"));
        tap(menu, "prev");
        tap(menu, "next");
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());

        // a web window's prev follows its own web view; the main prev stays dimmed
        tap(menu, "cart");
        // The cart tab's web window is built from the intent that the application started.
        WebviewActivity window = Robolectric.buildActivity(WebviewActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ByappsWebView wweb = window.findViewById(R.id.webview);
        shadowOf((WebView) wweb).pushEntryToHistory("c");
        shadowOf((WebView) wweb).pushEntryToHistory("d");
        shadowOf((WebView) wweb).getWebChromeClient().onProgressChanged(wweb, 100);
        // The window's menu has no home tab, so its prev sits at index 0.
        assertEquals("N", window.bottomMenu.items.get(0).get("disable"));
        assertEquals(255, btn(window.bottomMenu, "prev").getBackground().getAlpha());
        assertEquals(90, btn(menu, "prev").getBackground().getAlpha());
    }

    @Test
    public void badgeCountsPerNameAndTheSum() throws Exception {
        MainActivity activity = TestBackend.launch().get();
        Application app = RuntimeEnvironment.getApplication();
        TabMenu menu = activity.webFragment.bottomMenu;
        // Counts live in preferences under badge_ plus a name. updateBadges shows each count on
        // the tab of that name and broadcasts the total.
        Prefs.setInt(app, "badge_cart", 3);
        Prefs.setInt(app, "badge_push", 2); // no push or news tab: counted in the sum only
        Prefs.setInt(app, "badge_news", 1);
        Prefs.setInt(app, "badge_coupon", 0);
        menu.updateBadges();

        // Index 3 is cart and index 0 is home, in the order home, prev, next, cart, settings.
        TextView cart = (TextView) menu.itemViews.get(3).get("badge");
        TextView home = (TextView) menu.itemViews.get(0).get("badge");
        assertEquals(View.VISIBLE, cart.getVisibility());
        assertEquals("3", cart.getText().toString());
        assertEquals(View.GONE, home.getVisibility());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        // 3 + 2 + 1 + 0 = 6: every badge key counts toward the sum, even without a tab of its own.
        assertEquals(6, last.getIntExtra("badge_count", -1));

        tap(menu, "cart"); // opening the cart clears its count
        assertEquals(0, Prefs.getInt(app, "badge_cart", -1));
        assertEquals(View.GONE, cart.getVisibility());
    }
}
