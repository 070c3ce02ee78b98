package com.daldaro.realcoco;

public class MainWebViewClient extends ByappsWebView.ByappsWebClient {
    private final ByappsWebView webView;

    public MainWebViewClient(ByappsWebView webView) {
        webView.super();
        this.webView = webView;
    }
}
