/*
 * Shows the first-run notice; confirming stores notice_confirm = "Y", returns RESULT_OK and
 * closes. Leaving by Back stores nothing and returns the default cancelled result.
 */
package com.daldaro.realcoco;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 첫 실행 안내(앱 접근 권한), 확인하면 다시 띄우지 않음
 */
public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is applied before the layout is set.
        AppHelper.applyOrientation(this);
        setContentView(R.layout.activity_notice);

        findViewById(R.id.noticeConfirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.setString(NoticeActivity.this, "notice_confirm", "Y");
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
