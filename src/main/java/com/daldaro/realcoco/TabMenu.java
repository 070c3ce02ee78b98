/*
 * Builds a bottom tab bar inside a RelativeLayout. Callers queue item maps with addItem or
 * addItemMap, then setStyle or rebuildTabs inflates one weighted button with a badge per item into
 * tLinear. Each button's icon comes from applyTabBackground, which picks a saved PNG, a
 * Glide-loaded remote image, or a drawable named from tabStyle, the item name and the isDarkBg
 * flag that setBgColor sets. items and itemViews are parallel lists indexed alike, so itemViews
 * only matches items after a rebuild. Lifting a finger calls the OnTabClickListener unless the
 * item is flagged disabled, and updateBadges fills the badge counts from Prefs.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class TabMenu extends RelativeLayout {

    public Context context;
    private String logTag = "*>TabMenu";
    private View inflatedView;
    private LinearLayout tabLayout;
    private String tabStyle = "default_1"; // 기본 탭 아이콘 스타일
    private boolean isDarkBg; // 탭 배경색이 어두운색인지 여부
    /**
     * Each map holds name, img and url strings plus the "Y"/"N" disable flag that addItemMap adds;
     * a map's position in this list is the tab index used everywhere else.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>(); // 탭 항목 리스트
    /**
     * addTabView fills this in the same order as items, each map holding "layout", "btn" and
     * "badge"; rebuildTabs replaces it, so index i here matches items.get(i) only after a rebuild.
     */
    public ArrayList<HashMap<String, Object>> itemViews = new ArrayList<>(); // 탭 항목 버튼 및 배지 리스트
    private OnTabClickListener clickListener; // 탭 버튼 클릭 리스너
    /**
     * isKnownMenu uses this list to choose per-name drawables, and updateBadges reads a
     * badge_<name> pref for every entry.
     */
    private String[] menuNames = {"naverlive","prev","next","home","reload","close",
            "cart","viewed","news","push","coupon","my","delivery","category","settings","share","instagram","more"}; // 기본 메뉴 이름들

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 커스텀 아이콘 경우 이미지 PNG로 내부에 저장
    private void saveBitmap(Bitmap bmp, String name, String url_type){
        // The name plus suffix ("_url" or "_url_w") is both the PNG file name under getFilesDir
        // and the Prefs key that stores its full path; applyTabBackground looks for this same file
        // path.
        String fileName = name+url_type;
        String strFolderPath = context.getFilesDir().getAbsolutePath();
        File folder = new File(strFolderPath);
        String fileName2 = "/"+fileName+".png";
        if(!folder.exists()){
            folder.mkdirs();
        }

        File file = new File(strFolderPath+fileName2);
        try{
            // createNewFile returns false when the file already exists, but the FileOutputStream
            // below truncates it either way, so a newer download overwrites the older PNG.
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG , 100, out);
            out.close();
            Prefs.setString(context,fileName,strFolderPath+fileName2);
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    // 커스텀 아이콘 이미지 URL로 불러오기
    private void downloadTabImages(final ImageView view, final int index) {
        final String name = items.get(index).get("name");
        String img = items.get(index).get("img");
        final String url = "https://cdn1.tabicons.example/tabmenu/shop/" + img + ".png";
        final String url_w = "https://cdn1.tabicons.example/tabmenu/shop/" + img + "_w" + ".png";

        // Downloads start only when the pref stored under the tab name is empty or differs from
        // img; otherwise this method does nothing.
        String saved_img = Prefs.getString(context,name,"");
        if(!saved_img.equals(img) || saved_img.equals("")){
            // Two threads fetch the light and the "_w" variant independently; only this first one
            // refreshes the button afterwards, and the second one just stores its file.
            new Thread() {
                public void run() {
                    URL imgUrl;
                    try {
                        imgUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        if (bm == null) return; // not an image: nothing to save

                        saveBitmap(bm, name, "_url");
                        // Views may only be touched on the UI thread, so the background is applied
                        // there.
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyTabBackground(view, index, isDarkBg);
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            new Thread() {
                public void run() {
                    URL imgUrl;
                    try {
                        imgUrl = new URL(url_w);
                        HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        if (bm == null) return; // not an image: nothing to save

                        saveBitmap(bm, name, "_url_w");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    // 탭 배경 아이콘을 다양한 조건에 따라 적용하는 메서드
    private void applyTabBackground(final ImageView view, final int index, final boolean isDarkBg) {
        // There are three cases. A known menu with an img uses the saved PNG, or the CDN image
        // plus a download if none is saved. A known menu without an img uses drawable
        // tab_<style>_<name>. An unknown name uses tab_new. "_w" is added when isDarkBg is true,
        // e.g. style "default_1", "home" → tab_default_1_home_w.
        int bImg = 0;
        String name = items.get(index).get("name");
        String img = items.get(index).get("img");

        if(isKnownMenu(name)){
            if(!img.equals("")){
                // 커스텀 이미지 경우
                final String file_path = context.getFilesDir().getAbsolutePath()+"/"+name+"_url"+(!isDarkBg ? "" : "_w")+".png";
                File f = new File(file_path);
                // With no saved file, Glide shows the remote image now and downloadTabImages
                // fetches both variants for next time.
                if(!f.exists()){
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This reads the field isDarkBg rather than the parameter, so the
                                // variant follows the bar colour current when the Runnable runs.
                                String path2 = "https://cdn1.tabicons.example/tabmenu/shop/" + img + (TabMenu.this.isDarkBg ? "_w" : "") + ".png";
                                Glide.with(context.getApplicationContext())
                                        .load(path2)
                                        .override(AppHelper.dpToPx(context,35),AppHelper.dpToPx(context,35)).into(view);
                                downloadTabImages(view, index);
                            } catch (Exception e2) {
                            }
                        }
                    });
                } else {
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If decoding fails, bitmap is null, createScaledBitmap throws,
                                // and the catch leaves the button as it was.
                                Bitmap bitmap = BitmapFactory.decodeFile(file_path);
                                Bitmap resizebmp = Bitmap.createScaledBitmap(bitmap, AppHelper.dpToPx(getContext(),35), AppHelper.dpToPx(getContext(),35), true);
                                BitmapDrawable icon = new BitmapDrawable(getResources(), resizebmp);
                                view.setBackground(icon);
                            } catch (Exception e2) {
                            }
                        }
                    });
                }
                // Returning here skips setBackgroundResource below, which would otherwise replace
                // the image with resource 0.
                return;
            } else {
                // 자동 리소스 추출 경우
                bImg = this.context.getResources().getIdentifier("tab_" + tabStyle + "_" + name + (!isDarkBg ? "" : "_w") + "", "drawable", this.context.getPackageName());
            }
        } else {
            // 신규/커스텀 아이콘 경우
            bImg = this.context.getResources().getIdentifier("tab_new"+(!isDarkBg ? "" : "_w")+"", "drawable", this.context.getPackageName());
        }
        view.setBackgroundResource(bImg);
    }

    /**
     * Every item is scanned, so each tab with a matching name gets the count; a count of zero or
     * less hides the badge. itemViews must already hold the same indexes as items.
     */
    private void setBadgeCount(String name,int count) {
        if(items.size()>0){
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).get("name").equals(name)) {
                    TextView inf_badge = (TextView) itemViews.get(i).get("badge");
                    if(count>0){
                        inf_badge.setText(count+"");
                        inf_badge.setVisibility(View.VISIBLE);
                    } else {
                        inf_badge.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Inflating custom_tabmenu with this view as root attaches it, so tLinear becomes the
     * container every tab is added to.
     */
    private void init(Context context) {
        Log.d(logTag, "init");
        this.context = context;
        inflatedView = View.inflate(context, R.layout.custom_tabmenu, this);
        tabLayout = inflatedView.findViewById(R.id.tLinear);
    }

    /**
     * Linear scan of menuNames; a null name gives false because equals(null) is false.
     */
    private boolean isKnownMenu(String name){
        for(String menuName: menuNames){
            if(menuName.equals(name)){
                return true;
            }
        }
        return false;
    }

    // 하단 탭 버튼 disable 처리
    private void setItemDisabled(int index,boolean disabled) {
        if(itemViews.size()>0) {
            ImageView inf_button = (ImageView) itemViews.get(index).get("btn");

            if (disabled) {
                inf_button.getBackground().mutate().setAlpha(90); // mutate: 같은 아이콘을 쓰는 다른 탭메뉴와 알파 공유 방지
                inf_button.setClickable(false);
                items.get(index).put("disable", "Y");
            } else {
                inf_button.getBackground().mutate().setAlpha(255);
                inf_button.setClickable(true);
                items.get(index).put("disable", "N");
            }
        }
    }

    // 하단 하단 버튼 추가 처리
    private void addTabView(final int index, HashMap<String, String> item) {
        final ImageView btn;
        TextView badge;

        // Inflating with attachToRoot false and then adding lets tabLayout supply the
        // LinearLayout.LayoutParams that the next lines cast to.
        View newTabView = LayoutInflater.from(context).inflate(R.layout.tabmenu_item, tabLayout, false);
        tabLayout.addView(newTabView);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newTabView.getLayoutParams();
        // Integer division gives every tab the same weight, e.g. 3 items give 33 each and 7 give
        // 14; equal weights split the row evenly whatever the remainder.
        params.weight = 100/items.size();
        newTabView.setLayoutParams(params);

        btn = newTabView.findViewById(R.id.btn);
        badge = newTabView.findViewById(R.id.badge);

        final HashMap<String, Object> item_view = new HashMap<>();
        item_view.put("layout",newTabView);
        item_view.put("btn",btn);
        item_view.put("badge",badge);
        // It is added before any icon work so that this tab's position in itemViews equals index
        // for later lookups.
        itemViews.add(item_view);

        final String name = item.get("name");
        final String img = item.get("img");
        final String url = item.get("url");
        String saved_img = Prefs.getString(context, name, "");

        // A blank img, or one matching the saved pref, goes straight to applyTabBackground;
        // otherwise the remote image is shown at once and downloads begin.
        if(img.equals("") || saved_img.equals(img)) {
            applyTabBackground(btn, index, isDarkBg);
        } else {
            final String path2 = "https://cdn1.tabicons.example/tabmenu/shop/" + img + (isDarkBg ? "_w" : "") + ".png";

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(context.getApplicationContext())
                            .load(path2)
                            .override(AppHelper.dpToPx(context, 35), AppHelper.dpToPx(context, 35)).into(btn);
                    if (name.equals("prev") || name.equals("next")) {
                        btn.setAlpha(90);
                    }
                    downloadTabImages(btn,index);
                }
            });
        }

        // 버튼 클릭시 클릭 리스너 호출
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // The disable flag, not clickability, gates the callback;
                        // setOnItemClickListener must have been called before the first tap.
                        if(!items.get(index).get("disable").equals("Y")) {
                            clickListener.onTabClick(v,index,name,url);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // On cancel the icon is reapplied through applyTabBackground.
                        applyTabBackground(btn, index, isDarkBg);
                        break;
                }
                // Returning true consumes every event, so the button's own click handling never
                // runs.
                return true;
            }
        });

        // 이전/다음 탭 버튼 상태 체크
        if(isNavigationTab(name)) {
            setNavEnabled(name, true);
        }
    }

    private boolean isNavigationTab(final String name){
        final String[] target = new String[]{"prev", "next"};
        for (int i = 0; i < target.length; i++) {
            if (target[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name "none" means no tab, so nothing is added for it.
     */
    public void addItem(String name, String img, String url, int bcnt) {
        if(!name.equals("none")){
            HashMap item = new HashMap<>();
            item.put("url",url);
            item.put("img",img);
            item.put("bcnt",bcnt);
            item.put("name",name);

            this.addItemMap(item);
        }
    }

    /**
     * A "disable" value supplied by the caller is kept, and only maps without one get "N". Adding
     * does not redraw; rebuildTabs must follow.
     */
    public void addItemMap(HashMap item) {
        if(!item.get("name").equals("none")) {

            if(!item.containsKey("disable")) {
                item.put("disable", "N"); // 기본 disable 값 지정
            }

            items.add(item);
        }
    }

    /**
     * Sums the badge_<name> prefs over all menuNames, including names without a tab, and passes
     * the total to AppHelper.updateBadge; setBadgeCount ignores names that are not in items.
     */
    public void updateBadges() {
        int badgeT = 0;
        if(menuNames.length>0) {
            for (int i = 0; i < menuNames.length; i++) {
                int badge = Prefs.getInt(context, "badge_" + menuNames[i], 0);
                badgeT += badge;
                setBadgeCount(menuNames[i], badge);
            }
        }

        // 아이콘 배지 설정
        AppHelper.updateBadge(context,badgeT);
    }

    /**
     * Only items is reset; the existing tab views stay until rebuildTabs runs.
     */
    public void clearItems() {
        items = new ArrayList<>();
    }

    /**
     * The views are cleared and rebuilt from items in order, then the badges are refreshed from
     * prefs.
     */
    public void rebuildTabs() {
        tabLayout.removeAllViews();
        itemViews = new ArrayList<>();
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                addTabView(i, items.get(i));
            }
        }
        updateBadges();
    }

    public void setNavEnabled(String name, boolean disabled) {
        // For prev and next, the history of the WebView beside the menu (main or web window) alone
        // decides the state. For other names the flag goes straight to setItemDisabled, where true
        // disables. Any exception is swallowed and the tab keeps its state.
        try {
            // The parent must be a View containing R.id.webview; otherwise the outer catch leaves
            // every tab as it was.
            WebView webView = ((View) getParent()).findViewById(R.id.webview); // 같은 화면(메인/웹창)의 WebView
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).get("name").equals(name)) {
                        // WebView 웹 페이지의 이동 가능 상태에 따라 이동버튼을 동적으로 비활성화
                        try {
                            if ((name.equals("next") && webView.canGoForward())
                                    || (name.equals("prev") && webView.canGoBack())
                            ) {
                                setItemDisabled(i, false);
                            } else if (
                                    (name.equals("next") && !webView.canGoForward())
                                            || (name.equals("prev") && !webView.canGoBack())
                            ) {
                                setItemDisabled(i, true);
                            } else {
                                setItemDisabled(i, disabled);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e){
        }
    }

    public void setBgColor(String bgColor) {
        Log.d(logTag, "setBgColor:" + bgColor);

        // Empty and "default" both become white, e.g. "" → "white", while "#222222" is kept as is.
        String bgColor2 = bgColor.equals("") ? "white" : bgColor;
        String bgColorF = bgColor2.equals("default") ? "white" : bgColor2;
        // The isDarkBg set here chooses the "_w" icon variants.
        isDarkBg = AppHelper.isDarkColor(bgColorF);
        tabLayout.setBackgroundColor(Color.parseColor(bgColorF));
    }

    public void setOnItemClickListener(OnTabClickListener listener) {
        Log.d(logTag, "setOnItemClickListener");
        this.clickListener = listener;
    }

    public interface OnTabClickListener {
        void onTabClick(View v, int pos, String action, String link);
    }

    public void setStyle(String style) {
        // The expected form is "<bgColor>|<tabStyle>", e.g. "#FFFFFF|default_1". Without a "|",
        // style_opt[1] throws. The colour is set before the rebuild so the icons use the new
        // isDarkBg.
        String[] style_opt = style.split(Pattern.quote("|"));
        setBgColor(style_opt[0]);
        setTabStyle(style_opt[1]);
        rebuildTabs();
    }


    /**
     * Only stores the style; icons change on the next rebuildTabs.
     */
    public void setTabStyle(String type) {
        tabStyle = type;
    }

}
