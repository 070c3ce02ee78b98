/*
 * WebView activity for a shopping-live channel page. It loads the "url" extra with a top bar
 * titled from "title", or hides the bar when "isTopbar" is false. While open, it publishes itself
 * in a static instance field so that other code can reach it to finish the window or mute its
 * media. ShoppingLive2 reuses the whole screen and only keeps its own instance field.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 네이버 쇼핑라이브 창 (채널 페이지). 라이브/다시보기 링크는 onCreateWindow 에서 ShoppingLive2 로 열린다.
 */
public class ShoppingLive extends AppCompatActivity {
    /**
     * The open window, or null once it is destroyed.
     */
    public static Activity instance;

    private String logTag = "*>ShoppingLive";
    private ByappsWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        setContentView(R.layout.activity_webview);
        // Registering during onCreate lets the newest window replace any earlier one.
        keepInstance(this);

        Intent intent = getIntent();
        // isTopbar defaults to true, so the title bar shows unless the caller turns it off.
        if (intent.getBooleanExtra("isTopbar", true)) ((TextView) findViewById(R.id.topBartitle)).setText(intent.getStringExtra("title"));
        else findViewById(R.id.topBar).setVisibility(View.GONE);

        webView = (ByappsWebView) findViewById(R.id.webview);
        webView.init("ShoppingLive", "utf-8", null, 0, true, (TabMenu) findViewById(R.id.bottomMenu), false, null, null);
        // homeUrl is stored before loading, so the WebView keeps the starting page.
        webView.homeUrl = intent.getStringExtra("url");
        webView.loadUrl(webView.homeUrl);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        // The instance is cleared only if it still points to this window, and the WebView is
        // destroyed after the activity's own teardown.
        keepInstance(null);
        webView.destroy();
    }

    // 열린 창 하나만 instance 로 둔다 (먼저 닫힌 창이 새 창을 지우지 않게)
    void keepInstance(Activity activity) {
        // A non-null argument always sets the field. A null argument clears it only when this
        // window is the one stored, so a window closing late cannot wipe a newer window's entry.
        if (activity != null || instance == this) instance = activity;
    }

    public void finishLive() {
        finish();
    }

    // 페이지의 동영상/오디오 소리 켜기/끄기
    public void setSoundState(boolean on) {
        // Builds the script with the inverted flag. For on = true it sets m.muted=false on every
        // video and audio element currently in the page.
        webView.evaluateScript("document.querySelectorAll('video,audio').forEach(function(m){m.muted=" + !on + ";});");
    }
}
