/*
 * Shows a push message as a CustomDialog, with an optional image, over an otherwise empty
 * activity. Both buttons dismiss the dialog and finish the activity. The open button first starts
 * MainActivity with the push's URL, open type and check index. The extra keys for the URL and
 * image are fields, so a subclass can change them before onCreate reads them.
 */
package com.daldaro.realcoco;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 이미지 팝업 푸시(popup "Y"): 메시지와 이미지, '보기'를 누르면 앱에서 URL 열기
 */
public class ShowMSGActivity extends AppCompatActivity {
    String urlKey = "openUrl", imgKey = "imgUrl";   // PushPopupActivity 는 openurl, imgurl
    /**
     * Kept as a field so that both button handlers can dismiss it.
     */
    CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyOrientation(this);

        final Intent intent = getIntent();
        // A missing image extra becomes "", which CustomDialog receives in place of null.
        String imgUrl = intent.getStringExtra(imgKey);
        dialog = new CustomDialog(this, getString(R.string.app_name), intent.getStringExtra("msg"), imgUrl == null ? "" : imgUrl, Gravity.CENTER,
                getString(R.string.push_open), getString(R.string.close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open = new Intent(ShowMSGActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK allows the start from this popup, which may be running on
                // its own. The extras are copied under the names MainActivity reads, whatever
                // urlKey is.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                open.putExtra("openurl", intent.getStringExtra(urlKey));
                open.putExtra("openType", intent.getStringExtra("openType"));
                open.putExtra("pushCheckIdx", intent.getStringExtra("pushCheckIdx"));
                startActivity(open);
                // The dialog is dismissed before finishing, so it is not left attached to a
                // finished activity.
                dialog.dismiss();
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
