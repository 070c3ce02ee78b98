/*
 * Robolectric tests of LandingFragment inside a launched MainActivity, with its requests answered
 * by BackendStub, which also records them in BackendStub.calls. They check the grid, header and
 * banners built from the landing answer, paging on scroll and refresh, badge counts and the banner
 * slider timer. Some tests feed answers straight into the private applyLandingData through
 * reflection. Views are looked up through the fragment's static rootView, so each test reads the
 * most recently created fragment.
 */
package com.daldaro.realcoco;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {
    /**
     * Launches a fresh MainActivity and returns the landing fragment from its pager.
     */
    private static LandingFragment landing() throws Exception {
        return TestBackend.launch().get().pagerAdapter.getLandingFragment();
    }

    private static View find(int id) {
        return LandingFragment.rootView.findViewById(id);
    }

    private static int products() {
        return ((RecyclerView) find(R.id.recylerItem)).getAdapter().getItemCount();
    }

    /**
     * Counts recorded landing requests for one page. The trailing comma after the number keeps
     * "next=2" from also matching "next=20".
     */
    private static int landingCalls(String next) {
        int n = 0;
        // Iterates over an array copy of the recorded calls, not the live collection.
        for (String c : BackendStub.calls.toArray(new String[0])) if (c.startsWith("/API6.0/app_landing.php") && c.contains("next=" + next + ",")) n++;
        return n;
    }

    /** Whether the timer was cancelled (a cancelled one takes no more tasks). */
    private static boolean cancelled(Timer t) {
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer. On a live timer
            // this leaves a harmless no-op task 60 seconds out.
            t.schedule(new TimerTask() { @Override public void run() {} }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** The landing answer as the stand-in gives it, with the keys after it replacing its own. */
    private static void apply(LandingFragment f, String page, String... keys) throws Exception {
        // Every default here is enough to build a page with one banner and one product, and next
        // "0" stops paging.
        String json = "{\"navi_set\":\"#ffffff\",\"navi_left\":\"\",\"navi_right\":\"\",\"next\":\"0\",\"products_group_use\":\"Y\","
                + "\"banner_use\":\"Y\",\"banner_size\":\"750x400\",\"banner\":[{\"img\":\"\",\"link\":\"\"}],"
                + "\"products\":[{\"title\":\"t\",\"price\":\"1\",\"img\":\"\",\"link\":\"\"}]";
        // keys holds name and raw JSON value pairs, so string values must carry their own quotes,
        // as in "\"N\"".
        for (int i = 0; i < keys.length; i += 2) json += ",\"" + keys[i] + "\":" + keys[i + 1];
        // applyLandingData is private, so it is called by reflection with the JSON and the page
        // number.
        Method m = LandingFragment.class.getDeclaredMethod("applyLandingData", String.class, String.class);
        m.setAccessible(true);
        m.invoke(f, json + "}", page);
    }

    @Test
    public void firstPageFromTheBackendFillsTheGridAndHeader() throws Exception {
        Prefs.setString(RuntimeEnvironment.getApplication(), "byappsID", "tester01"); // 로그인한 회원
        MainActivity activity = TestBackend.launch().get();
        // The saved member id must reach the first landing request.
        assertTrue(BackendStub.calls.stream().anyMatch(c -> c.startsWith("/API6.0/app_landing.php") && c.contains("mem_id=tester01")));
        assertTrue(activity.pagerAdapter.getLandingFragment().isResumed());
        assertEquals(0, activity.viewPager.getCurrentItem());

        RecyclerView grid = (RecyclerView) find(R.id.recylerItem);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("러블리 니트 가디건", ((TextView) grid.getChildAt(0).findViewById(R.id.productTitle)).getText().toString());
        assertEquals("29,000원", ((TextView) grid.getChildAt(0).findViewById(R.id.productPrice)).getText().toString());
        assertEquals("BEST", ((TextView) find(R.id.txtAlignTitle)).getText().toString());
        assertEquals(activity.getString(R.string.app_name), ((TextView) find(R.id.logoTxt)).getText().toString());
        assertEquals(R.drawable.tab_default_1_settings, shadowOf(((ImageView) find(R.id.navi_left)).getDrawable()).getCreatedFromResId());
        assertEquals(2, ((TabLayout) find(R.id.tab_layout)).getTabCount());
        assertEquals(2, ((ViewPager) find(R.id.slider)).getAdapter().getCount());

        // 상품을 누르면 그 링크가 메인 웹뷰에 열림
        grid.getChildAt(1).performClick();
        // Tapping the second product loads its link in the main web fragment and switches the
        // pager to the web page, item 1.
        assertEquals(TestBackend.start() + "/shop/product.html?no=P002", shadowOf(activity.webFragment.webView).getLastLoadedUrl());
        assertEquals(1, activity.viewPager.getCurrentItem());

        // 첫 실행 안내는 닫으면 다시 나오지 않음
        assertEquals(View.VISIBLE, find(R.id.reGuide).getVisibility());
        // Closing the guide stores guideyn "Y", which keeps it hidden later.
        find(R.id.btnGuideClose).performClick();
        assertEquals(View.GONE, find(R.id.reGuide).getVisibility());
        assertEquals("Y", Prefs.getString(activity, "guideyn", ""));
    }

    @Test
    public void bottomOfTheListFetchesTheNextPageUntilZeroAndRefreshReloadsPageOne() throws Exception {
        LandingFragment f = landing();
        NestedScrollView scroll = (NestedScrollView) find(R.id.landingScrollView);
        BackendStub.calls.clear();

        // 서버에 닿지 않아 다음 페이지가 실패해도 다음 스크롤에서 다시 요청
        int port = TestBackend.server.getAddress().getPort();
        // With the server stopped, the page-2 request fails. Restarting on the same port lets the
        // next scroll reach it again.
        TestBackend.server.stop(0);
        scroll.scrollTo(0, 10000);
        TestBackend.settle(500);
        TestBackend.server = BackendStub.start(port, Paths.get("stubs/data"));
        // The failed request added nothing, so the first page's 4 products remain.
        assertEquals(4, products());
        scroll.scrollTo(0, 0);

        scroll.scrollTo(0, 10000);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 10000);   // 응답 전이라 두 번째 요청은 없음
        TestBackend.settle(1000);
        // Three scrolls to the bottom produce exactly one page-2 request, and its answer adds 2
        // products.
        assertEquals(1, landingCalls("2"));
        assertEquals(6, products());

        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 10000);   // next "0": 더 이상 요청하지 않음
        TestBackend.settle(500);
        // After the page-2 answer, with next "0", a further bottom scroll sends neither another
        // page-2 request nor a page-0 request.
        assertEquals(1, landingCalls("2"));
        assertEquals(0, landingCalls("0"));

        scroll.scrollTo(0, 0);       // 당겨서 새로고침은 맨 위에서
        Method refresh = LandingFragment.class.getDeclaredMethod("refreshLanding");
        refresh.setAccessible(true);
        // refreshLanding is private, so it is called by reflection.
        refresh.invoke(f);
        TestBackend.settle(1000);
        // The refresh asks for page 1 again and replaces the grid with its 4 products.
        assertEquals(1, landingCalls("1"));
        assertEquals(4, products());
        scroll.scrollTo(0, 10000);
        TestBackend.settle(1000);
        // Paging starts over after the refresh, so a bottom scroll requests page 2 a second time.
        assertEquals(2, landingCalls("2"));
    }

    @Test
    public void groupUseNHidesTheSortTabsAndAddsNoProducts() throws Exception {
        LandingFragment f = landing();
        // With products_group_use "N", the sort tabs are hidden and the one product in the answer
        // is not added.
        apply(f, "1", "products_group_use", "\"N\"");
        assertEquals(View.GONE, find(R.id.landingAligns).getVisibility());
        assertEquals(0, products());

        ((NestedScrollView) find(R.id.landingScrollView)).scrollTo(0, 10000);
        assertEquals(View.GONE, find(R.id.landingAligns).getVisibility());
        // Scrolling does not bring back either set of sort tabs, so the copy shown on scroll stays
        // INVISIBLE.
        assertEquals(View.INVISIBLE, find(R.id.landingAligns_h).getVisibility());
    }

    @Test
    public void bannerSizeScalesTheSliderToTheScreenWidth() throws Exception {
        LandingFragment f = landing();
        int width = f.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams p = find(R.id.sliderParent).getLayoutParams();
        assertEquals(width, p.width);
        // The slider height keeps the banner_size ratio at the screen width. For a 480 px width,
        // 750x400 gives 400*480/750 = 256.
        assertEquals(400 * width / 750, p.height);

        apply(f, "1", "banner_size", "\"100x150\"");
        // For 100x150 the ratio is 150/100, so a 480 px width gives 720.
        assertEquals(width * 3 / 2, find(R.id.sliderParent).getLayoutParams().height);

        apply(f, "1", "banner_use", "\"N\"");
        // banner_use "N" hides the whole slider area.
        assertEquals(View.GONE, find(R.id.sliderParent).getVisibility());
    }

    @Test
    public void badgesCountTheirOwnTypeAndSettingsSumsNewsPushCoupon() throws Exception {
        LandingFragment f = landing();
        Prefs.setInt(f.getContext(), "badge_news", 2);
        Prefs.setInt(f.getContext(), "badge_push", 1);
        Prefs.setInt(f.getContext(), "badge_coupon", 3);
        Prefs.setInt(f.getContext(), "badge_cart", 4);
        TextView left = (TextView) find(R.id.navi_left_badge), right = (TextView) find(R.id.navi_right_badge);

        f.naviLeftKey = "settings";
        f.naviRightKey = "cart";
        f.updateBadges();
        // The settings badge adds news, push and coupon, 2+1+3 = 6, and leaves out the cart's 4,
        // which shows on the cart badge alone.
        assertEquals("6", left.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals("4", right.getText().toString());

        f.naviLeftKey = "viewed";     // 0 → 숨김
        f.naviRightKey = "mypage";    // 배지 없는 종류 → 숨김
        f.updateBadges();
        // A count of 0, or a key with no badge type, hides the badge.
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());

        f.naviLeftKey = "news";
        f.updateBadges();
        assertEquals("2", left.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());

        // navi keys without an icon (badge types): no icon, their badge
        apply(f, "1", "navi_left", "\"news\"", "navi_right", "\"push\"");
        // news and push have no icon, so the header images are empty while their badges still show
        // their counts.
        assertEquals(null, ((ImageView) find(R.id.navi_left)).getDrawable());
        assertEquals(null, ((ImageView) find(R.id.navi_right)).getDrawable());
        assertEquals("2", left.getText().toString());
        assertEquals("1", right.getText().toString());
    }

    @Test
    public void sliderAdvancesEveryTickWrapsToTheFirstAndStaysWhilePaused() throws Exception {
        ActivityController<MainActivity> c = TestBackend.launch();
        LandingFragment f = c.get().pagerAdapter.getLandingFragment();
        // The task is built over two banners to check stepping and wrap-around.
        SliderTask task = new SliderTask(f, new ArrayList<Object>(Arrays.asList("a", "b")));
        TabLayout tabs = (TabLayout) find(R.id.tab_layout);

        task.run();
        // Idling the main looper runs any work the task posted to it before the assertions read
        // the pager.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, f.sliderPager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());

        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // From the last banner, the next tick wraps to index 0 and resets sliderIndex.
        assertEquals(0, f.sliderPager.getCurrentItem());
        assertEquals(0, f.sliderIndex);

        // With autoSlide off, a tick leaves the current banner where it is.
        f.autoSlide = false;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.sliderPager.getCurrentItem());

        // one timer at a time: a reload of page 1 cancels the last one, and so does closing the screen
        Timer first = f.timerPager;
        // Reapplying page 1 replaces the slider timer: the old one must be cancelled and the new
        // one still running.
        apply(f, "1");
        assertTrue(cancelled(first));
        assertFalse(cancelled(f.timerPager));
        // Destroying the activity must cancel the last timer as well.
        c.pause().stop().destroy();
        assertTrue(cancelled(f.timerPager));
    }
}
