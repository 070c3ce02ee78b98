/*
 * WebViewClient for the main and new-window WebViews that drives the owning ByappsWebView through
 * each page load. A page start shows a progress timer or a loading dialog, unless a refresh is
 * running. A page finish tells the view the page has loaded, injects page scripts on shop pages
 * only, updates the back and forward buttons, and sends the shop number when on the main fragment.
 */
package com.daldaro.realcoco;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * 메인/새창 웹뷰 클라이언트 (로딩 표시, 개별 페이지 스크립트, 이전/다음 버튼)
 * tab: 쇼핑몰 페이지 여부 (API 페이지에는 스크립트를 넣지 않음)
 */
public class TabWebViewClient extends ByappsWebView.ByappsWebClient {
    private final ByappsWebView webView;
    /**
     * Unboxed in onPageFinished, so it must be set.
     */
    private final Boolean tab;

    public TabWebViewClient(ByappsWebView webView, Boolean tab) {
        // ByappsWebClient is an inner class of ByappsWebView, so the superclass constructor needs
        // an enclosing instance, and the qualified super() call supplies it.
        webView.super();
        this.webView = webView;
        this.tab = tab;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // No loading indicator starts while the view is refreshing.
        if (webView.refreshing) return;
        // The progress bar takes priority. The dialog is shown only if no bar exists and it is not
        // already showing.
        if (webView.progressBar != null) webView.startProgressTimer();
        else if (!webView.loadingDialog.isShowing()) webView.loadingDialog.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.onPageLoaded();
        if (tab) {
            // menuFlag makes the inject script rebuild once, on the next finished page, and the
            // flag is cleared first so that later pages reuse the built script.
            if (webView.menuFlag) {
                webView.menuFlag = false;
                webView.buildInjectScript();
            }
            webView.evaluateScript(webView.scriptContent);
        }
        // Runs for every page, shop or not.
        webView.updateNavButtons(false);
        // Casts MainActivity.appContext, so this relies on it holding the MainActivity.
        if (webView.pageType.equals("fragmentmain")) ((MainActivity) MainActivity.appContext).sendShopNumber();
    }
}
