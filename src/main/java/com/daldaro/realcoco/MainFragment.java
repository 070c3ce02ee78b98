/*
 * Hosts the main web view and its bottom tab menu, and decides which page the app opens first.
 * When the view is created, initViews builds the tabs from stored preferences, hides the menu and
 * locks scrolling while the soft keyboard is up, and prepares the web view. It then calls
 * handleIntentUrl, which picks the start URL from the launching Intent's extras, from its data URI
 * or from a stored referral URL. handleIntentUrl can also schedule a secondary page in a
 * WebviewActivity through the shared pendingUrl field, and it reports push, popup or retargeting
 * clicks with Volley POSTs. Those requests share one stored "cookie" preference: each response's
 * Set-Cookie value is saved, and it is sent back as a Cookie header on the next request.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    private String logTag = "*>FragmentMain";
    public RelativeLayout itemBody;
    public ByappsWebView webView;
    public TabMenu bottomMenu;

    /**
     * The popup currently shown, if any; showMessage checks it so that a second dialog never opens
     * over one that is still showing.
     */
    private CustomDialog dialog;
    /**
     * Server page to open in a WebviewActivity after the delay; empty means nothing is queued.
     * handleIntentUrl sets it, and the delayed runnable reads it when it runs, then clears it.
     */
    private String pendingUrl = "";
    private String initState = "init";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");

        // The view is not attached here (attachToRoot is false) because the fragment framework
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        this.itemBody = view.findViewById(R.id.itemBody);

        this.initViews(view);

        return view;
    }

    /**
     * Reports a retargeting visit. An action of "retarget_click" posts to push_checker.php, and
     * any other action, such as "mai_click", posts to app_retarget_check_new.php. A reply of
     * exactly "ok" is ignored; any other reply is read as JSON that may update the stored point
     * total and show a message.
     */
    private void sendRetargetCheck(String navUrl, String action, String bid) {
        String lang = AppHelper.getLanguageShort(this.getContext());
        String uid = Prefs.getString(this.getContext(), "app_uid", "");
        String byappsID =  Prefs.getString(this.getContext(), "byappsID", "");
        String mem_type =  Prefs.getString(this.getContext(), "mem_type", "");
        int no_retarget = Prefs.getInt(this.getContext(), "retarget_no", 0);
        String url = "";
        if(action.equals("retarget_click")){
            url = ServerConfig.serverUrl+"/API6.0/push_checker.php";
        }else{
            url = ServerConfig.serverUrl+"/API6.0/app_retarget_check_new.php";
        }

        // a generated code only tags the visit; retarget_idx is sent for a given bid only
        String vcode = bid;
        if(bid.equals("")){
            // Integer division keeps whole seconds, so for example 1234567 ms becomes "1234".
            vcode =  System.currentTimeMillis() / 1000L+"";
        }
        ((ByappsApplication) this.getActivity().getApplication()).trackingCode = "retarget_" + vcode;
        // The same vcode is written into the web view's cookie store for seven days, so pages
        // loaded later can read it.
        setCookieForDays("bars_vcode="+vcode, 7);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String >()
                {
                    @Override
                    public void onResponse(String response) {

                        // A JSON parse failure is only printed, so nothing is stored or shown.
                        if (response != null && !response.equals("ok")) {
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(response);

                                if (jsonObj.has("point")) {

                                    // The stored point value is overwritten outright here, whereas
                                    // checkPush only ever raises it.
                                    Prefs.setInt(getContext(), "apppoint",
                                            Integer.parseInt(jsonObj.getString("point")));
                                }

                                if (jsonObj.has("msg") && !jsonObj.getString("msg").equals("")) {
                                    boolean isPopup = false;
                                    // A msg_pop of "1" asks for a dialog; any other value or a
                                    // missing key gives a toast.
                                    if (jsonObj.has("msg_pop") && jsonObj.getString("msg_pop").equals("1")) {
                                        isPopup = true;
                                    }
                                    showMessage(jsonObj.getString("msg"), isPopup);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                },
                new Response.ErrorListener()
                {
                    // Network errors are dropped, and the request is not retried from here.
                    @Override
                    public void onErrorResponse(VolleyError error){

                    }
                }
        ){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The Set-Cookie value is kept in the "cookie" preference so that getHeaders in
                // this and the other requests can send it back.
                String cookie = response.headers.get("Set-Cookie");
                AppHelper.saveStringPref(MainFragment.this.getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String,String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // A Cookie header is added only when the stored value, after AppHelper drops it if
                // expired, is non-empty.
                if(!AppHelper.getPrefAndClearExpired(MainFragment.this.getContext(), "cookie").equals("")) {
                    params.put("Cookie", AppHelper.getPrefAndClearExpired(MainFragment.this.getContext(), "cookie"));
                }
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                // Volley encodes these pairs as the form body, which matches the Content-Type
                // header set above.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("app_op", action);
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_ver", AppHelper.getAppVersion(MainFragment.this.getContext()));
                params.put("app_lang", lang);
                params.put("retarget_url", navUrl);
                params.put("mem_id", byappsID);
                // The preference defaults to 0, and the field is omitted unless a positive number
                // has been stored.
                if(no_retarget > 0){
                    params.put("retarget_no", no_retarget+"");
                }
                if(!bid.equals("")) {
                    params.put("retarget_idx", bid + "");
                }
                params.put("mem_type", mem_type);

                return params;
            }

        };

        // The request goes onto the shared queue, and its listeners run later, after this method
        // has returned.
        RequestManager.getInstance(getActivity()).getRequestQueue().add(stringRequest);

    }

    /**
     * The cookie is scoped to the root domain of the stored home URL, or of the base URL when no
     * home URL is stored. The days value is turned into seconds, so 7 days becomes 604800 seconds.
     * flush writes the cookie store out so the cookie survives a restart.
     */
    private void setCookieForDays(String cookie, int days) {
        String home_url = Prefs.getString(this.getContext(), "homeurl", "");
        String url_root = home_url.equals("") ? AppHelper.getBaseUrl(getContext()) : home_url;
        url_root = AppHelper.getRootDomain(url_root);

        String expires= AppHelper.getCookieExpires(days*24*60*60);
        final String COOKIE = cookie+"; expires="+expires;

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setCookie(url_root, COOKIE);
        cookieManager.flush();
    }

    private void showMessage(String message, boolean alert){
        // A dialog is used only when one was asked for and none is showing. If one is already
        // showing, the message falls back to a toast.
        if(alert && (dialog ==null || ( dialog!=null && !dialog.isShowing()))) {
            dialog = new CustomDialog(this.getActivity(), getString(R.string.app_name),
                    message, "", Gravity.CENTER, getString(android.R.string.yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }else {

            Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the Volley calls, this posts through the web view itself, so the server's reply is
     * rendered there. It therefore needs webView, which is set in initViews. The values are joined
     * into the body as they are.
     */
    public void sendBannerPoint(String rid ){
        String url = ServerConfig.serverUrl+"/API6.0/check_banner_point.php";
        String version = AppHelper.getAppVersion(this.getContext());
        String lang = AppHelper.getLanguageShort(this.getContext());
        String uid = Prefs.getString(this.getContext(), "app_uid", "");
        String byappsID =  Prefs.getString(this.getContext(), "byappsID", "");
        String mem_type =  Prefs.getString(this.getContext(), "mem_type", "");

        String request_param = "app_id=YOUR_APP_ID";
        request_param += "&app_os=android";
        request_param += "&app_ver="+version;
        request_param += "&app_uid="+uid;
        request_param += "&app_lang="+ lang ;
        request_param += "&mem_id="+byappsID;
        request_param += "&mem_type="+mem_type;
        request_param += "&rid="+rid;

        webView.postUrl(url, request_param.getBytes());
    }
    public void handleLink(String url, boolean from_process){
        if(!url.equals("") && url.contains("byapps://bannerLink")){
            String[]  board = url.split(Pattern.quote("byapps://bannerLink?"));
            sendBannerPoint(board.length > 1 ? board[1] : "");
        }else {
            // Any other URL is handed to AppHelper.goMainWebPage together with a server path. A
            // URL carrying byapps_mai_retarget gets "/retarget-push"; every other URL gets
            // "/checkActionPoint()".
            String orderURL = "checkActionPoint()";
            if(url.contains("byapps_mai_retarget")){
                orderURL = "retarget-push";
            }
            AppHelper.goMainWebPage(url, ServerConfig.serverUrl + "/"+orderURL, from_process);
        }
    }
    public void initViews(View view) {
        String textEncode = Prefs.getString(this.getContext(), "txtencode", "utf-8");
        boolean bottom_menu_show = Prefs.getBoolean(this.getContext(), "bottom_menu_show", ServerConfig.bottomMenuShow);
        boolean bottom_menu_ani=  Prefs.getBoolean(this.getContext(), "bottom_menu_ani", ServerConfig.bottomMenuAni);
        String tab_menu_sets = Prefs.getString(this.getContext(), "tab_menu_sets", "");
        String nav_url = Prefs.getString(this.getContext(), "homeurl", "");
        // An empty stored home URL falls back to the app's base URL.
        nav_url = nav_url.equals("") ? AppHelper.getBaseUrl(this.getContext()) : nav_url;

        ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_horizontal);
        this.itemBody = (RelativeLayout) view.findViewById(R.id.itemBody);
        this.webView = view.findViewById(R.id.webview);
        this.bottomMenu = (TabMenu)view.findViewById(R.id.bottomMenu);

        // Clearing first keeps the tabs from doubling if this method runs again.
        this.bottomMenu.clearItems();

        // entries are separated by "{|}", fields of an entry by "{}"
        String[] tabMenuInfos = tab_menu_sets.split(Pattern.quote("{|}"));
        for(int t=0; t<tabMenuInfos.length; t++){
            // Empty pieces, such as one left by a trailing "{|}", are skipped.
            if(!tabMenuInfos[t].equals("")){

                HashMap<String, Object> tabInfo = new HashMap<>();
                String[] infos = tabMenuInfos[t].split(Pattern.quote("{}"));
                // For example, "Home{}/main{}home.png" gives name "Home", url "/main" and img
                // "home.png". Fields left out become "", and the badge count starts at 0.
                tabInfo.put("name", infos[0]);
                tabInfo.put("url", (infos.length>=2?infos[1]:""));
                tabInfo.put("img", (infos.length>=3?infos[2]:""));
                tabInfo.put("bcnt", 0);
                this.bottomMenu.addItemMap(tabInfo);

            }
        }
        // The tabs are rebuilt once, after every entry has been added.
        this.bottomMenu.rebuildTabs();

        // The detector is laid over the whole activity content at full size, so it can tell when
        // the keyboard changes the visible height.
        KeyboardDetectorView keyboardDetectorView = new KeyboardDetectorView(this.getActivity());

        getActivity().addContentView(keyboardDetectorView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        keyboardDetectorView.setOnShownKeyboard(new KeyboardDetectorView.KeyboardShownListener() {

            @Override
            public void onKeyboardShown() {
                // Scrolling stays locked while the keyboard is up. The menu is hidden only when it
                // is configured to show and is currently visible, and the hidden listener brings
                // it back under the same setting.
                webView.scrollLocked = true;
                if(bottom_menu_show && bottomMenu.getVisibility()==View.VISIBLE){
                    bottomMenu.setVisibility(View.GONE);
                }

            }
        });
        keyboardDetectorView.setOnHiddenKeyboard(new KeyboardDetectorView.KeyboardHiddenListener() {

            @Override
            public void onKeyboardHidden() {
                webView.scrollLocked = false;
                if(bottom_menu_show && bottomMenu.getVisibility()==View.GONE){
                    bottomMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setFragmentMain(this);
        webView.init("fragmentmain", textEncode, progress, 0 , true, bottomMenu, bottom_menu_show, null, null);

        // handleIntentUrl may open a different page, but homeUrl keeps the configured home page.
        webView.homeUrl = nav_url.equals("")?AppHelper.getBaseUrl(this.getContext()):nav_url;
        this.handleIntentUrl(nav_url);
    }

    /**
     * Records a popup click by posting op "click_pop" with idx set to bid to the given URL, and
     * sets the tracking code to "pop_" plus the bid. Both the response and any error are ignored.
     */
    public void sendPopClick(String bid, String url){
        ((ByappsApplication) this.getActivity().getApplication()).trackingCode = "pop_"+bid;
        String lang = AppHelper.getLanguageShort(this.getContext());
        String uid = Prefs.getString(this.getContext(), "app_uid", "");
        String byappsID =  Prefs.getString(this.getContext(), "byappsID", "");
        String mem_type =  Prefs.getString(this.getContext(), "mem_type", "");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String >()
                {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error){

                    }
                }
        ){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppHelper.saveStringPref(MainFragment.this.getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String,String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppHelper.getPrefAndClearExpired(MainFragment.this.getContext(), "cookie").equals("")) {
                    params.put("Cookie", AppHelper.getPrefAndClearExpired(MainFragment.this.getContext(), "cookie"));
                }
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  params = new HashMap<String, String>();
                params.put("op", "click_pop");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("idx", bid);
                params.put("mem_id", byappsID);
                params.put("mem_type", mem_type);

                return params;
            }

        };

        RequestManager.getInstance(getActivity()).getRequestQueue().add(stringRequest);

    }
    /**
     * Reports that a push message was opened and applies what the server sends back. The reply's
     * "result" array is read at index 0, and only a code of "1" applies points or shows the
     * message.
     */
    public void checkPush(String msg_idx){

        String lang = AppHelper.getLanguageShort(this.getContext());
        String uid = Prefs.getString(this.getContext(), "app_uid", "");
        String byappsID =  Prefs.getString(this.getContext(), "byappsID", "");
        String mem_type =  Prefs.getString(this.getContext(), "mem_type", "");
        ((ByappsApplication) this.getActivity().getApplication()).trackingCode = "push_"+msg_idx;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.serverUrl+"/API6.0/push_checker.php",
                new Response.Listener<String >()
                {
                    @Override
                    public void onResponse(String response) {

                        Log.d(logTag, "pushchecker response:"+ response);

                        if (response != null && !response.equals("ok")) {
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(response);
                                JSONArray jsonArray = jsonObj.getJSONArray("result");

                                // An empty or missing array throws JSONException, which is caught
                                // below, so nothing is applied.
                                JSONObject result = jsonArray.getJSONObject(0);

                                int apppoint =  Prefs.getInt(getContext(), "apppoint", 0);

                                if(result.getString("code").equals("1")){
                                    // Points are only raised, never lowered. With 100 stored, a
                                    // reply of 80 keeps 100, while a reply of 150 stores 150.
                                    if(apppoint < Integer.parseInt(result.getString("point"))){
                                        Prefs.setInt(getContext(), "apppoint",
                                                Integer.parseInt(result.getString("point")));
                                    }
                                    if(!result.getString("msg").equals("")){
                                        boolean isPopup = false;
                                        if(result.has("msg_pop") && result.getString("msg_pop").equals("1")){
                                            isPopup = true;
                                        }
                                        showMessage(result.getString("msg"), isPopup);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.d(logTag, "pushchecker error:"+ error.toString());
                    }
                }
        ){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppHelper.saveStringPref(MainFragment.this.getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String,String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppHelper.getPrefAndClearExpired(MainFragment.this.getContext(), "cookie").equals("")) {
                    params.put("Cookie", AppHelper.getPrefAndClearExpired(MainFragment.this.getContext(), "cookie"));
                }
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_ver", AppHelper.getAppVersion(MainFragment.this.getContext()));
                params.put("app_lang", lang);
                params.put("msg_idx", msg_idx);
                params.put("mem_id", byappsID);
                params.put("mem_type", mem_type);

                return params;
            }

        };

        RequestManager.getInstance(getActivity()).getRequestQueue().add(stringRequest);
    }

    /**
     * Forwards to the host activity. This assumes the host is a MainActivity; any other host makes
     * the cast throw ClassCastException.
     */
    public void setSwipeEnabled(boolean enabled){
        ((MainActivity)this.getActivity()).setSwipeEnabled(enabled);
    }

    /**
     * Sources for the start URL are tried in this order: an "openurl" extra; then the data URI's
     * openurl query parameter; then a data URI that is itself an http or https URL; then, when
     * there is no data URI, the stored app_refer_openurl preference. from_process becomes true
     * whenever one of them supplies the URL. Afterwards, at most one page is queued for
     * WebviewActivity and at most one click report is sent. Last of all, handleLink loads the main
     * page.
     */
    public void handleIntentUrl(String navUrl){

        String nav_url = navUrl;
        Log.d(logTag, "set_url>>"+navUrl);
        if(nav_url.equals("")){
            nav_url = AppHelper.getBaseUrl(this.getContext());
        }

        String pushCheckIdx= "";
        String openurl = "";
        Boolean from_process = false;

        Intent intent = ((MainActivity)this.getActivity()).getIntent();

        if(intent.getStringExtra("openurl") == null) {
            if (intent != null) {

                Uri intentUri = intent.getData();

                if (intentUri != null) {

                    // For example, a data URI ending in "?openurl=/event" makes nav_url "/event".
                    if (intentUri.toString().contains("openurl") && intentUri.getQueryParameter("openurl") != null) {

                        nav_url = intentUri.getQueryParameter("openurl");
                        from_process = true;
                    } else if (intentUri.toString().startsWith("http://") || intentUri.toString().startsWith("https://")) {
                        nav_url = intentUri.toString();
                        from_process = true;
                    }
                } else {

                    String tmp_refer_url = Prefs.getString(this.getContext(), "app_refer_openurl", "");
                    Log.d(logTag, "app_refer_openurl:"+ tmp_refer_url);
                    if (!tmp_refer_url.equals("")) {
                        nav_url = tmp_refer_url;
                        from_process = true;
                    }
                }
            }

        }else{
            openurl = intent.getStringExtra("openurl");
            from_process = true;
        }

        if(intent.getStringExtra("pushCheckIdx")!=null){
            pushCheckIdx = intent.getStringExtra("pushCheckIdx");
        }
        String openType = "";
        if(intent.getStringExtra("openType") !=null){
            openType = intent.getStringExtra("openType");
        }
        Log.d(logTag, "openurl:"+openurl+":::"+pushCheckIdx);

        // The openurl extra is either mapped to a page for the delayed WebviewActivity or used in
        // place of the main page.
        if(!openurl.equals("")){

            Log.d(logTag, "openurl2:"+openurl+":::"+pushCheckIdx);
           // && binds tighter than ||, so this is true for a retarget extra that points at the
           // cart page, or for any appreport or appcart extra. In those cases openurl itself opens
           // in the WebviewActivity.
           if(openType.equals("retarget") && openurl.contains("/API6.0/app_retarget_cart.php") ||
                   openType.equals("appreport") ||
                   openType.equals("appcart")
                   ){
               pendingUrl = openurl;
           }else if(openurl.equals("byapps://shopNews")){
               pendingUrl =  ServerConfig.serverUrl+"/API6.0/news_feed.php";
           }else if(openurl.equals("byapps://shopPush")){
               pendingUrl =  ServerConfig.serverUrl+"/API6.0/push_feed.php";
           }else if(openurl.equals("byapps://shopCoupon")){
               pendingUrl =  ServerConfig.serverUrl+"/API6.0/app_coupon.php";
           }else if(openurl.equals("byapps://appPointList")){
               pendingUrl =  ServerConfig.serverUrl+"/API6.0/reward_list.php";
           }else if(openurl.equals("byapps://ccf")){
               pendingUrl =  ServerConfig.serverUrl+"/API6.0/app_feedback.php"+"?pidx="+pushCheckIdx;
           }else if(openurl.equals("byapps://plc")){
               // Nothing is queued here. Instead, retarget parameters are added to the main URL.
               // With a stored retarget_no of 3, "/shop" becomes
               // "/shop/?utm_source=byapps_mai_retarget&byapps_reno=3", and a URL that already has
               // "?" gets "&" instead. Because of that marker, handleLink later passes the
               // "retarget-push" path.
               pendingUrl = "";
               int no_retarget = Prefs.getInt(this.getContext(), "retarget_no", 0);
               nav_url += (nav_url.contains("?")?"&":"/?");
               nav_url += "utm_source=byapps_mai_retarget&byapps_reno="+no_retarget;

           }else if(openurl.startsWith("byapps://window")){

               openurl = openurl.replaceFirst("byapps:\\/\\/window\\?", "");
               pendingUrl = openurl;
           } else if(openurl.startsWith("byapps://safari")){


               // The part after the prefix opens right away through an ACTION_VIEW intent, in
               // whatever app handles it. pendingUrl is then cleared, so no WebviewActivity
               // follows.
               pendingUrl = openurl.replaceFirst("byapps:\\/\\/safari\\?", "");

               if(!pendingUrl.equals("")) {
                   Intent i = new Intent(Intent.ACTION_VIEW);
                   i.setData(Uri.parse(pendingUrl));

                   startActivity(i);
               }
               pendingUrl = "";

           } else{
                // Any other value replaces the main page URL.
                nav_url = openurl;
           }
        }

        // openType picks a feed page only when the openurl extra queued nothing.
        if(pendingUrl.equals("")){
            if(openType.equals("news")){
                pendingUrl = ServerConfig.serverUrl+"/API6.0/news_feed.php";
            }else if(openType.equals("push")){
                pendingUrl = ServerConfig.serverUrl+"/API6.0/push_feed.php";
            }else if(openType.equals("coupon")){
                pendingUrl = ServerConfig.serverUrl+"/API6.0/app_coupon.php";
            }
        }

        if(!pendingUrl.equals("")) {
            Log.d(logTag, pendingUrl);
            // The Handler is bound to the thread running this method, which is the UI thread
            // during view creation. The runnable reads pendingUrl when it fires, not when it is
            // posted.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return; // 그 사이 화면이 닫힘

                    Intent intent = new Intent(MainFragment.this.getContext(), WebviewActivity.class);
                    // These flags mark the launch as not coming from the user and bring an
                    // existing instance of the activity to the front.
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("isApi", true);
                    intent.putExtra("isTopbar", true);
                    intent.putExtra("url", pendingUrl);
                    intent.putExtra("ani", "up");
                    MainFragment.this.startActivity(intent);
                    // Clearing it after the launch leaves nothing queued for a later call.
                    pendingUrl = "";

                }
            }, 1500); //1.5초 정도 딜레이를 준 후 시작


        }
        // At most one report is sent. A retarget_mai launch with an idx sends "mai_click". Any
        // other launch with an idx sends a popup click when openType is popbanner and a push check
        // otherwise. A retarget launch without an idx sends "retarget_click", unless the URL is
        // the cart page.
        if(openType.equals("retarget_mai") && !pushCheckIdx.equals("")){
            sendRetargetCheck(nav_url, "mai_click", pushCheckIdx);
        }else if(!pushCheckIdx.equals("")) {
            if(openType.equals("popbanner")){
                sendPopClick(pushCheckIdx,ServerConfig.serverUrl + "/API6.0/app_finish_popup.php");
            }else {
                checkPush(pushCheckIdx);
            }
        }else if(openType.equals("retarget") ){
           if(!nav_url.contains("/API6.0/app_retarget_cart.php")) {
               sendRetargetCheck(nav_url, "retarget_click", "");
           }
        }
        // nav_url may have been replaced or extended by the steps above, and from_process shows
        // whether it came from the launching Intent or the stored referral URL.
        this.handleLink(nav_url, from_process);
    }
}
