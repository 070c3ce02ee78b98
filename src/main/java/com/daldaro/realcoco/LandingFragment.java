/*
 * Runs the landing screen: a banner slider, a header with a logo and two navigation icons, and a
 * paged grid of products. All of it is driven by JSON that fetchLanding posts for and
 * applyLandingData applies. A page "1" response clears the grid and rebuilds the sort title, the
 * slider and the sort rows. Every response also updates the header, stores the server's "next"
 * token in nextPage and, when grouping is "Y", appends products. Reaching the bottom of the
 * NestedScrollView fetches the next page, guarded by canLoadMore. Pull-to-refresh starts again
 * from page 1. A java.util.Timer drives SliderTask, which posts SlideRunnable to the slider; both
 * work through the shared fields autoSlide, sliderIndex and sliderPager.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LandingFragment extends Fragment {
    private String logTag = "*>FragmentLanding";

    //레이아웃
    public static ViewGroup rootView;

    private Context context;
    /**
     * Page token sent as "next", kept as the server returned it. "1" is the first page and "0"
     * means no more pages, which stops both the scroll trigger and fetchLanding.
     */
    private String nextPage = "1";
    /**
     * Either "_w" or "", chosen in applyLandingData from the header colour and appended to a navi
     * key to look up its icon.
     */
    private String iconSuffix;
    /**
     * Keys are the icon names used in navi_left and navi_right. Each name has a "_w" variant that
     * is picked for dark header colours. A navi key without an icon here (e.g. news) shows none.
     */
    private Map<String, Integer> iconResources = new HashMap<String, Integer>();
    private SwipeRefreshLayout swipeLayout;

    private RecyclerView recyclerView;
    private ProductAdapter adapter;

    /**
     * The part of navi_left before "{}". It picks the icon and tells updateBadge which count to
     * show. It stays empty until a response sets it.
     */
    public String naviLeftKey = "";
    /**
     * The same as naviLeftKey, for navi_right.
     */
    public String naviRightKey = "";
    /**
     * Lets a bottom-of-list scroll start only one request. It is cleared before fetching and set
     * again at the end of a successfully parsed response or after a failed request.
     */
    public boolean canLoadMore = true;
    /**
     * Stays null until a page-1 response with a banner is applied. onConfigurationChanged catches
     * the exception that follows when it is still null.
     */
    private RelativeLayout sliderParent;
    ViewPager sliderPager;
    /**
     * Read by SlideRunnable on each timer tick; while it is false the tick leaves the current page
     * alone. The slider's page-change listener sets and clears it.
     */
    boolean autoSlide = true;
    /**
     * The page SlideRunnable last moved the slider to.
     */
    public int sliderIndex = 0;
    Timer timerPager; // 배너 자동 넘김(첫 페이지 로드마다 새로 시작)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a static field so that every method and listener finds its views through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_landing, container, false);
        ViewGroup sliderView = (ViewGroup) inflater.inflate(R.layout.landing_slider, container, false);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        // Cancelling here stops SliderTask from posting to the slider after the fragment is gone.
        if (timerPager != null) timerPager.cancel();
        super.onDestroy();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag,"onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Registered each time the view is created. Every icon has a plain key and a "_w" key for
        // dark headers.
        iconResources.put("home",R.drawable.tab_default_1_home);
        iconResources.put("home_w",R.drawable.tab_default_1_home_w);
        iconResources.put("cart",R.drawable.tab_default_1_cart);
        iconResources.put("cart_w",R.drawable.tab_default_1_cart_w);
        iconResources.put("search",R.drawable.tab_default_1_search);
        iconResources.put("search_w",R.drawable.tab_default_1_search_w);
        iconResources.put("settings",R.drawable.tab_default_1_settings);
        iconResources.put("settings_w",R.drawable.tab_default_1_settings_w);
        iconResources.put("mypage",R.drawable.tab_default_1_my);
        iconResources.put("mypage_w",R.drawable.tab_default_1_my_w);
        iconResources.put("btnclose",R.drawable.tab_default_1_close);
        iconResources.put("btnclose_w",R.drawable.tab_default_1_close_w);

        // An empty "guideyn" preference means the guide was never dismissed, so the overlay is
        // shown. context is set in onCreate, which runs before this method.
        if (Prefs.getString(context,"guideyn", "").equals("")) {
            ((MainActivity) MainActivity.appContext).setSwipeEnabled(false);
            RelativeLayout reGuide = (RelativeLayout) rootView.findViewById(R.id.reGuide);
            reGuide.bringToFront();
            TextView txtguide = (TextView) rootView.findViewById(R.id.txtGuide);
            txtguide.setText(getString(R.string.guide_notice));
            ImageView btnGuideClose = (ImageView) rootView.findViewById(R.id.btnGuideClose);
            btnGuideClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the overlay and stores "Y" so that it is not shown again. It also
                    // turns MainActivity's swiping back on after the guide turned it off.
                    reGuide.setVisibility(View.GONE);
                    Prefs.setString(context,"guideyn", "Y");
                    ((MainActivity) MainActivity.appContext).setSwipeEnabled(true);
                }
            });
            reGuide.setVisibility(View.VISIBLE);
        }

        //Pull To Refresh
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads from the first page.
                refreshLanding();
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerItem);
        // The grid scrolls along with the outer NestedScrollView rather than on its own. This is
        // why paging is detected on that scroll view instead of on the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);
        // Starts at two columns, the same count selectAlignTab sets for index 1.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new ProductAdapter(context);
        // Keeps the RecyclerView from restoring a saved scroll position while this policy is set.
        adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
        recyclerView.setAdapter(adapter);

        // Each of the three sort tabs exists twice: in the list row (alignIds) and in the pinned
        // copy (alignIds_h) that floats over the list. The four arrays are read by the same index.
        final int alignIds[] = {R.id.landingAlign_1, R.id.landingAlign_2, R.id.landingAlign_3};
        final int alignIds_h[] = {R.id.landingAlign_1_h, R.id.landingAlign_2_h, R.id.landingAlign_3_h};
        final int icon1_gray[] = {R.drawable.landing1_gray, R.drawable.landing2_gray, R.drawable.landing3_gray};
        final int icon1_black[] = {R.drawable.landing1_black, R.drawable.landing2_black, R.drawable.landing3_black};
        // Both copies of tab i share one handler, so the two rows always show the same selection.
        for (int i = 0; i < alignIds.length ; i++) {
            final int index = i;
            rootView.findViewById(alignIds_h[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectAlignTab(rootView, index, alignIds, alignIds_h, icon1_gray, icon1_black); }
            });
            rootView.findViewById(alignIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectAlignTab(rootView, index, alignIds, alignIds_h, icon1_gray, icon1_black);}
            });
        }

        final NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.landingScrollView);
        final RelativeLayout alignLayout_h = (RelativeLayout) rootView.findViewById(R.id.landingAligns_h);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        final RelativeLayout naviHeader = (RelativeLayout) rootView.findViewById(R.id.naviHeader);
        // Draws the pinned sort row above the scrolling content.
        alignLayout_h.bringToFront();
        // Swallow touches so they do not reach the views underneath
        alignLayout_h.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        naviHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Handles both paging and the switch between the two sort rows. setupScrollListener
        // replaces this listener when a response has grouping turned off.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = scrollView.getChildAt(0);
                try {
                    // Load the next page once the bottom of the product list is reached
                    int diff =  (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + v.findViewById(R.id.productWrap).getHeight()));
                    if (diff <= 0){
                        if (!nextPage.equals("0")) {
                            // Cleared before the request is queued, so further scroll events
                            // during that request start no new fetch.
                            if (canLoadMore){
                                canLoadMore = false;
                                fetchLanding(nextPage);
                            }
                        }
                    }
                } catch (Exception e){
                    fetchLanding(nextPage);
                }
                LinearLayout alignTab = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                RelativeLayout alignTab_h = (RelativeLayout) rootView.findViewById(R.id.landingAligns_h);
                // While the list row's top is still below the scroll offset, the list row shows
                // and the pinned copy hides. For example, a row top of 600 with a scrollY of 700
                // shows the pinned copy.
                if (alignTab.getTop() >= scrollY) {
                    alignTab_h.setVisibility(View.INVISIBLE);
                    alignTab.setVisibility(View.VISIBLE);
                } else {
                    alignTab_h.setVisibility(View.VISIBLE);
                    alignTab.setVisibility(View.INVISIBLE);
                }
            }
        });
        recyclerView.addItemDecoration(new SpacingDecoration(25));
        // Requests the first page once the views exist.
        fetchLanding("1");
    }

    /**
     * Tab index 0, 1 or 2 gives a grid of 1, 2 or 3 columns; index 2, for example, gives 3. All
     * six tab backgrounds are reset to gray, then the chosen pair is set to black. A new layout
     * manager is built on each call and replaces the current one.
     */
    public void selectAlignTab(View v, int index, int[] alignIds, int[] alignIds_h, int[] icon1_gray, int[] icon1_black) {
        int newtab = index + 1 ;
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), newtab);
        for (int i=0; i < alignIds.length; i++) {
            v.findViewById(alignIds[i]).setBackgroundResource(icon1_gray[i]);
            v.findViewById(alignIds_h[i]).setBackgroundResource(icon1_gray[i]);
        }
        v.findViewById(alignIds[index]).setBackgroundResource(icon1_black[index]);
        v.findViewById(alignIds_h[index]).setBackgroundResource(icon1_black[index]);
        recyclerView.setLayoutManager(mLayoutManager);
    }
    /**
     * Installs a new scroll listener with the same paging logic, which replaces the one set in
     * onViewCreated. With "N" it leaves both sort rows as they are, so a row hidden by
     * applyLandingData stays hidden while scrolling.
     */
    private void setupScrollListener(String align_group_use){
        final NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.landingScrollView);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = scrollView.getChildAt(0);
                try {
                    int diff =  (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + v.findViewById(R.id.productWrap).getHeight()));
                    if (diff <= 0){
                        if (!nextPage.equals("0")) {
                            if (canLoadMore){
                                canLoadMore = false;
                                fetchLanding(nextPage);
                            }
                        }
                    }
                } catch (Exception e){
                    fetchLanding(nextPage);
                }
                LinearLayout alignTab = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                RelativeLayout alignTab_h = (RelativeLayout) rootView.findViewById(R.id.landingAligns_h);
                // Grouping off: neither sort row is shown or hidden here.
                if (align_group_use.equals("N")) {

                } else {
                    if (alignTab.getTop() >= scrollY) {
                        alignTab_h.setVisibility(View.INVISIBLE);
                        alignTab.setVisibility(View.VISIBLE);
                    } else {
                        alignTab_h.setVisibility(View.VISIBLE);
                        alignTab.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        recyclerView.addItemDecoration(new SpacingDecoration(25));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before the view is created. The Prefs calls, the adapter and fetchLanding's
        // parameters use it.
        context = getContext();
        getActivity();
    }

    /**
     * Refreshes both header badges from stored counts. It is public so other code can call it. Any
     * exception is ignored, for example when rootView is not yet set.
     */
    public void updateBadges() {
        try {
            updateBadge((TextView) rootView.findViewById(R.id.navi_left_badge), naviLeftKey);
            updateBadge((TextView) rootView.findViewById(R.id.navi_right_badge), naviRightKey);
        } catch (Exception e) {}
    }

    /**
     * An empty link runs a built-in action chosen by type. "home" and "btnclose" move the pager to
     * page 1, and "settings" opens SettingsActivity; other types with an empty link do nothing. A
     * non-empty link opens in the main web page.
     */
    private void bindNaviClick(ImageView imgView, View v, final String link, final String type) {
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewPager mViewPager = (CustomViewPager) getActivity().findViewById(R.id.vpPager);
                Intent intent = null;
                if (link.equals("")) {
                    if (type.equals("home") || type.equals("btnclose")) {
                        mViewPager.setCurrentItem(1);
                    } else if (type.equals("settings")) {
                        // With auto-login on, the login state passed to SettingsActivity is read
                        // from the web view's cookies before it opens.
                        if (AppHelper.getAutoLogin(getContext()) == true){
                            SettingsActivity.isLoggedIn = ((MainActivity) MainActivity.appContext).webFragment.webView.hasLoginCookies();
                        }
                        intent = new Intent(context, SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("ani", "up");
                        startActivity(intent);
                    }
                } else {
                    AppHelper.goMainWebPage(link, "", true);
                }
            }
        });
    }

    /**
     * The nextPage parameter is the token just requested, not the field; the field is replaced
     * from the response further down. On page "1" the grid is cleared before parsing, so a refresh
     * replaces the list rather than appending to it.
     */
    private void applyLandingData(String result, final String nextPage) {
        if (nextPage.equals("1")) {
            adapter.clearItems();
        }
        try{
            JSONObject json = new JSONObject(result);
            JSONArray results = json.getJSONArray("products");
            // Defaults to "N"; only a non-empty products_group_use replaces it. Products are
            // appended only when the value is "Y".
            String align_group_use = "N";
            if (json.has("products_group_use")) {
                if (!json.getString("products_group_use").equals("")) align_group_use = json.getString("products_group_use");
            }
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.naviHeader);
            if (nextPage.equals("1")) {
                //정렬기준 텍스트
                String align_title = "BEST";
                if (json.has("align_title")) {
                    if (!json.getString("align_title").equals("")) align_title = json.getString("align_title");
                }
                if (json.has("align_title_use")){
                    if (json.getString("align_title_use").equals("N")) align_title = "";
                }
                TextView align_title_n = (TextView) rootView.findViewById(R.id.txtAlignTitle);
                align_title_n.setText(align_title);
                TextView align_title_h = (TextView) rootView.findViewById(R.id.txtAlignTitleS);
                align_title_h.setText(align_title);

                //슬라이더
                if (json.has("banner_use") && json.getString("banner_use").equals("N") == false
                        && json.has("banner") && json.getJSONArray("banner").length() > 0) {
                    JSONArray bannerArray = json.getJSONArray("banner");
                    ArrayList imageSlide = new ArrayList();
                    ArrayList linkSlide = new ArrayList();
                    // link and img are kept in parallel lists, read by the same index.
                    for(int i = 0; i < bannerArray.length(); i++){
                        linkSlide.add(bannerArray.getJSONObject(i).getString("link"));
                        imageSlide.add(bannerArray.getJSONObject(i).getString("img"));
                    }
                    sliderPager = (ViewPager) rootView.findViewById(R.id.slider);
                    // This local adapter is the banner adapter; it shadows the product grid field
                    // of the same name.
                    BannerAdapter adapter = new BannerAdapter(context, imageSlide, linkSlide, json.getString("banner_size"));
                    sliderPager.setAdapter(adapter);
                    final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
                    tabLayout.removeAllTabs();
                    // One indicator tab per banner page. The first starts black to match page 0
                    // and the rest start white.
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setIcon(R.drawable.landing_tab_bc);
                    tabLayout.addTab(tab);
                    for (int i = 1; i < adapter.getCount() ; i++) {
                        tab = tabLayout.newTab();
                        tab.setIcon(R.drawable.landing_tab_wc);
                        tabLayout.addTab(tab);
                    }
                    // Keeps the pager and the tabs in step both ways. Pager changes select tabs,
                    // and a selected tab moves the pager and swaps the black and white dot icons.
                    sliderPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override public void onTabSelected(TabLayout.Tab tab) {
                            tab.setIcon(R.drawable.landing_tab_bc);
                            int tabPosition = tab.getPosition();
                            sliderPager.setCurrentItem(tabPosition);
                        }
                        @Override public void onTabUnselected(TabLayout.Tab tab) {
                            tab.setIcon(R.drawable.landing_tab_wc);
                        }
                        @Override public void onTabReselected(TabLayout.Tab tab) {}
                    });
                    sliderParent = (RelativeLayout) rootView.findViewById(R.id.sliderParent);
                    ViewGroup.LayoutParams slideparams = sliderParent.getLayoutParams();
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    String size = json.getString("banner_size");
                    String[] size_split = size.split(Pattern.quote("x"));
                    // banner_size is read as "WIDTHxHEIGHT", and the height is scaled to the
                    // screen width. The product is computed in int before division, so "750x400"
                    // on a 1080 px screen gives 400*1080/750 = 576.
                    float scaleHeight = Integer.parseInt(size_split[1])*metrics.widthPixels/Integer.parseInt(size_split[0]);
                    slideparams.width = metrics.widthPixels;
                    slideparams.height = (int) scaleHeight;
                    sliderParent.setLayoutParams(slideparams);
                    // Advances the slider every 5 seconds, first after 5 seconds. The timer of an
                    // earlier load is cancelled first.
                    if (timerPager != null) timerPager.cancel();
                    timerPager = new Timer();
                    // SliderTask runs on the Timer's own thread and hands each step to the UI
                    // thread through the pager.
                    timerPager.schedule(new SliderTask(this, imageSlide), 5*1000, 5*1000);
                    // onPageSelected and onPageScrollStateChanged set autoSlide to true.
                    // onPageScrolled ignores events until the first onPageSelected; after that,
                    // each scroll callback sets autoSlide to false.
                    sliderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        private boolean skipNext = true;
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            if (skipNext == true) {
                                skipNext = true;
                            } else {
                                autoSlide = false;
                            }
                        }

                        @Override
                        public void onPageSelected(int position) {
                            autoSlide = true;
                            skipNext = false;
                        }


                        @Override
                        public void onPageScrollStateChanged(int state) {
                            autoSlide = true;
                        }
                    });
                    // With a banner but grouping "N", the list sort row is hidden. The scroll
                    // listener is then replaced so the pinned row is not toggled either.
                    if (align_group_use.equals("N") ) {
                        LinearLayout alignTab = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                        alignTab.setVisibility(View.GONE);
                        setupScrollListener(align_group_use);
                    }
                } else {
                    // No banner: the slider area is removed from the layout.
                    RelativeLayout sliderview = (RelativeLayout) rootView.findViewById(R.id.sliderParent);
                    sliderview.setVisibility(View.GONE);
                    // The sort row hidden below must not come back on scrolling either.
                    if (!align_group_use.equals("Y")) setupScrollListener("N");
                }
            }
            // navi_set is the header colour, applied on every page. A dark colour selects the "_w"
            // icons and, further down, white logo text.
            if (AppHelper.isDarkColor(json.getString("navi_set"))){
                iconSuffix = "_w";
            } else {
                iconSuffix = "";
            }
            // Only a non-empty value is parsed with Color.parseColor.
            if (json.getString("navi_set").equals("") == false) {
                relativeLayout.setBackgroundColor(Color.parseColor(json.getString("navi_set")));
            }
            if (json.getString("navi_left").equals("") == false ) {
                ImageView navi_left = (ImageView) rootView.findViewById(R.id.navi_left);
                // navi_left has the form "key{}link". Pattern.quote makes the braces literal. A
                // value without "{}", such as "search", gives key "search" and an empty link.
                String [] naviLeftarr = json.getString("navi_left").split(Pattern.quote("{}"));
                String link_url = "";
                naviLeftKey = naviLeftarr[0];
                // A key with no icon in iconResources sets resource 0, which leaves the view
                // without an image.
                navi_left.setImageResource(iconResources.containsKey(naviLeftKey + iconSuffix) ? iconResources.get(naviLeftKey + iconSuffix) : 0);
                if (naviLeftarr.length > 1) link_url = naviLeftarr[1];
                bindNaviClick(navi_left, rootView, link_url, naviLeftKey);
            }
            if (json.getString("navi_right").equals("") == false ) {
                ImageView navi_right = (ImageView) rootView.findViewById(R.id.navi_right);
                String [] naviRightarr = json.getString("navi_right").split(Pattern.quote("{}"));
                String link_url = "";
                naviRightKey = naviRightarr[0];
                // Same lookup as for navi_left.
                navi_right.setImageResource(iconResources.containsKey(naviRightKey + iconSuffix) ? iconResources.get(naviRightKey + iconSuffix) : 0);
                if (naviRightarr.length > 1) link_url = naviRightarr[1];
                bindNaviClick(navi_right, rootView, link_url, naviRightKey);
            }
            // A non-empty logo URL is loaded with Glide and the text label is hidden. Otherwise
            // the app name is shown as text in white or black, to contrast with the header colour.
            ImageView logoImg = (ImageView) rootView.findViewById(R.id.LogoImg);
            TextView logoTxt = (TextView)rootView.findViewById(R.id.logoTxt);
            if (json.has("logo") && !json.getString("logo").equals("")) {
                Glide.with(context.getApplicationContext())
                    .load(json.getString("logo"))
                    .into(logoImg);
                logoTxt.setVisibility(View.GONE);
            } else {
                Boolean isDarkColor = AppHelper.isDarkColor(json.getString("navi_set"));
                logoTxt.setText(R.string.app_name);
                logoImg.setVisibility(View.GONE);
                if (isDarkColor){
                    logoTxt.setTextColor(Color.WHITE);
                } else {
                    logoTxt.setTextColor(Color.BLACK);
                }
            }
            // Stored before the products are added; a value of "0" ends paging.
            this.nextPage = json.getString("next");

            // Each product becomes a map with title, price, link and thum, where thum is copied
            // from the JSON "img" field.
            if (align_group_use.equals("Y")) {
                if (results.length() > 0) {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject resultObject = results.getJSONObject(i);
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("title", resultObject.getString("title"));
                        temp.put("price", resultObject.getString("price"));
                        temp.put("link", resultObject.getString("link"));
                        temp.put("thum", resultObject.getString("img"));
                        adapter.addItem(temp, i);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                // With grouping not "Y", no products are added and the list sort row is hidden.
                LinearLayout alignTab = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                alignTab.setVisibility(View.GONE);
            }
            canLoadMore = true;
            // Runs after naviLeftKey and naviRightKey are set, so the badges match the current
            // icons.
            updateBadges();
        } catch (JSONException e) {}
    }

    /**
     * Resets nextPage so that scroll paging starts again from page 1. The spinner stops as soon as
     * the request is queued, not when the response arrives.
     */
    private void refreshLanding() {
        nextPage = "1";
        fetchLanding("1");
        swipeLayout.setRefreshing(false);
    }

    /**
     * Each key shows only its own stored count. "settings" shows the sum of news, push and coupon.
     * For example, news 2, push 1 and coupon 3 give "6" on settings, while "cart" with badge_cart
     * 0 hides its badge. Keys outside the list, such as "home", always hide the badge.
     */
    private void updateBadge(TextView imgView, String type) {
        if (imgView == null) return;
        if (type.equals("news") || type.equals("push") || type.equals("coupon") || type.equals("cart") || type.equals("viewed") || type.equals("settings")) {
            int n_all = Prefs.getInt(getContext(), "badge_news", 0) + Prefs.getInt(getContext(), "badge_push", 0) + Prefs.getInt(getContext(), "badge_coupon", 0);
            int n_news = Prefs.getInt(getContext(), "badge_news", 0);
            int n_push = Prefs.getInt(getContext(), "badge_push", 0);
            int n_cart = Prefs.getInt(getContext(), "badge_cart", 0);
            int n_viewed = Prefs.getInt(getContext(), "badge_viewed", 0);
            int n_coupon = Prefs.getInt(getContext(), "badge_coupon", 0);
            if (!type.equals("news")) n_news = 0;
            if (!type.equals("push")) n_push = 0;
            if (!type.equals("coupon")) n_coupon = 0;
            if (!type.equals("cart")) n_cart = 0;
            if (!type.equals("viewed")) n_viewed = 0;
            if (!type.equals("settings")) n_all = 0;
            int sumBadge = n_news+n_push+n_coupon+n_cart+n_viewed+n_all;
            if (sumBadge > 0 ) {
                imgView.setText(String.valueOf(sumBadge));
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a form-encoded POST. Empty bodies are ignored, so
     * canLoadMore stays false after them; a failed request sets it again so paging can retry.
     */
    public void fetchLanding(final String next) {
        // A "0" token means the last page was already loaded, so no request is made.
        if (next.equals("0")) return;
        final String url = ServerConfig.serverUrl+"/API6.0/app_landing.php";
        Log.d(logTag,"url:"+url);
        // Read once, when the request is built, and captured for getParams.
        String lang = AppHelper.getLanguageShort(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("") == false) applyLandingData(response,next);
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                canLoadMore = true; // 다음 스크롤에서 다시 요청
            }}){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
            @Override protected Map<String, String> getParams() {
                // Sends the page token together with identifiers read from Prefs. A preference
                // that is missing is sent as an empty string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id","YOUR_APP_ID");
                params.put("next",next);
                params.put("app_uid",Prefs.getString(context,"app_uid", ""));
                params.put("app_os","android");
                params.put("mem_id",Prefs.getString(context,"byappsID", ""));
                params.put("app_ver",AppHelper.getAppVersion(LandingFragment.this.getContext()));
                params.put("app_lang",lang);
                params.put("mem_type",Prefs.getString(context,"mem_type", ""));
                params.put("app_gaid",Prefs.getString(context,"app_gaid", ""));
                Log.d(logTag,params.toString());
                return params;
            }
        };
        // The request goes to the RequestManager's shared queue.
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }
    /**
     * In portrait the slider is made square at screen width, unlike the banner_size ratio used in
     * applyLandingData. In landscape only the width changes. Each branch catches the exception
     * raised when sliderParent has not been set yet.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = ((Activity) getContext()).getWindowManager();
        Display dis = wm.getDefaultDisplay();
        Point ableSize = new Point();
        dis.getSize(ableSize);
        int screenWidth = ableSize.x;
        if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            try {
                ViewGroup.LayoutParams slideparams = sliderParent.getLayoutParams();
                slideparams.width = screenWidth;
                slideparams.height = screenWidth;
                sliderParent.setLayoutParams(slideparams);
            } catch (Exception e){}
        }
        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
            try{
                ViewGroup.LayoutParams slideparams = sliderParent.getLayoutParams();
                slideparams.width = screenWidth;
                sliderParent.setLayoutParams(slideparams);
            } catch (Exception e){}
        }
    }
}
