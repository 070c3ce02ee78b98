/*
 * Launch screen that shows a downloaded splash image if one is stored, or the layout's default
 * image, then finishes after a set number of seconds. After finishing it can play a fade animation
 * and asks MainActivity to show its startup notice.
 */
package com.daldaro.realcoco;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

/**
 * 스플래시 (저장된 스플래시 이미지 또는 기본 이미지를 splash_showtime초 동안 표시)
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyOrientation(this);
        setContentView(R.layout.activity_splash);

        // 다운로드된 스플래시(png/gif), 같은 경로에 새로 받으면 다시 읽음
        File splash = new File(Prefs.getString(this, "newsplash", ""));
        // A stored path with no file behind it keeps the layout's default image.
        if (splash.exists()) {
            ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
            splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Using lastModified as the Glide signature changes the cache key whenever the file is
            // replaced, so a stale cached frame is not shown.
            Glide.with(this).load(splash).signature(new ObjectKey(splash.lastModified())).into(splashImage);
        }

        // The delay is splash_showtime seconds times 1000. The default of 2 gives 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // overridePendingTransition called right after finish sets the exit animation, and
                // only the value "fade" changes it.
                if (Prefs.getString(SplashActivity.this, "splash_ani", "").equals("fade")) {
                    // After this, MainActivity.appContext is cast to MainActivity, so this code
                    // assumes that it holds the running MainActivity.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                ((MainActivity) MainActivity.appContext).showStartupNotice();
            }
        }, Prefs.getInt(this, "splash_showtime", 2) * 1000);
    }
}
