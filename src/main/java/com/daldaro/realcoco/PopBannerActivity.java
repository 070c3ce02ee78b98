/*
 * Shows a popup banner described by intent extras: image URL, link, index and log API URL. The
 * image loads through Volley's NetworkImageView with the shared ImageLoader. Tapping it logs the
 * click when index and API URL are present, opens the link in the main web view and closes. One
 * button hides the banner for today by saving today's date; the other just closes.
 */
package com.daldaro.realcoco;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 팝업 배너 (이미지 클릭시 메인웹에서 열기, 오늘 하루 보지 않기, 닫기)
 */
public class PopBannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyOrientation(this);
        setContentView(R.layout.activity_pop_banner);

        Intent intent = getIntent();
        // The extras are read once and captured by the click listeners below.
        final String sIdx = intent.getStringExtra("openidx");
        final String sUrl = intent.getStringExtra("openurl");
        final String sLogUrl = intent.getStringExtra("apiurl");

        NetworkImageView popImage = (NetworkImageView) findViewById(R.id.popImage);
        popImage.setImageUrl(intent.getStringExtra("imgurl"), RequestManager.getInstance(this).getImageLoader());
        popImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is logged only when both the index and the log URL are non-empty.
                if (!sIdx.equals("") && !sLogUrl.equals("")) {
                    ((MainActivity) MainActivity.appContext).sendPopupClick(sIdx, sLogUrl);
                }
                AppHelper.goMainWebPage(sUrl, "", true);
                finish();
            }
        });

        // 오늘 하루 보지 않기 (종료 팝업은 notToday_rp)
        findViewById(R.id.closeTodayBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An API URL containing the finish-popup path marks the exit popup, stored under
                // notToday_rp; every other banner uses notToday. Both store today's date for
                // comparison later.
                Prefs.setString(PopBannerActivity.this,
                        sLogUrl.contains("/API6.0/app_finish_popup.php") ? "notToday_rp" : "notToday",
                        AppHelper.getTodayDate());
                finish();
            }
        });
        findViewById(R.id.closePopBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
