/*
 * Screen-off popup push that reuses ShowMSGActivity but reads its URL and image from the
 * lower-case extra keys.
 */
package com.daldaro.realcoco;

import android.os.Bundle;

/**
 * 화면이 꺼져 있을 때의 팝업 푸시(ps4): 잠금화면 위에 ShowMSGActivity 와 같은 팝업
 */
public class PushPopupActivity extends ShowMSGActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keys must be set before super.onCreate, because the parent reads the extras with
        // them inside onCreate.
        urlKey = "openurl";
        imgKey = "imgurl";
        super.onCreate(savedInstanceState);
    }
}
