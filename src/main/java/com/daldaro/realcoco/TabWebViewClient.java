package com.daldaro.realcoco;

public class TabWebViewClient extends ByappsWebView.ByappsWebClient {
    private final ByappsWebView webView;

    public TabWebViewClient(ByappsWebView webView, Boolean tab) {
        webView.super();
        this.webView = webView;
    }
}
