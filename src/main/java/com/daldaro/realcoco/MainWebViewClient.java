/*
 * Subclass of ByappsWebClient with no overrides; its constructor binds the inner client to the
 * given ByappsWebView through webView.super().
 */
package com.daldaro.realcoco;

/**
 * 숨은 웹뷰 클라이언트 (링크, byapps:// 호출, 오류 처리는 ByappsWebClient 그대로)
 */
public class MainWebViewClient extends ByappsWebView.ByappsWebClient {
    public MainWebViewClient(ByappsWebView webView) {
        webView.super();
    }
}
