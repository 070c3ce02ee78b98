/*
 * Builds a column of switches, one per key, each titled by the string at the same index in titles
 * and checked from saved preferences. Toggling saves the value, rebuilds notification channels
 * when a vibrate, sound or light flag changes on Oreo and later, and reports the change through
 * MainActivity.sendPushState. The column is framed by setSubContent.
 */
package com.daldaro.realcoco;

import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 알림 상세 설정 (진동/소리/LED/팝업/에티켓/리마인드/관심상품)
 */
public class NotiSettingsActivity extends AppCompatActivity {

    /**
     * keys and titles are parallel arrays and must have the same length.
     */
    private final String[] keys = {"ps1", "ps2", "ps3", "ps4", "ps_etiquette", "ps_reminder", "ps_retarget"};
    private final int[] titles = {R.string.settings_noti_vibrate, R.string.settings_noti_sound, R.string.settings_noti_lights, R.string.settings_noti_popup,
            R.string.settings_noti_etiquette, R.string.settings_menu_reminder, R.string.settings_menu_retarget};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.activityRegistry.registerActivity(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = AppHelper.dpToPx(this, 16);

        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            Switch sw = new Switch(this);
            sw.setText(getString(titles[i]));
            sw.setPadding(pad, pad, pad, pad);
            // 에티켓, 리마인드는 AppHelper에서 기본값 켜짐
            sw.setChecked(Prefs.getBoolean(this, key, key.equals("ps_etiquette") || key.equals("ps_reminder")));
            // The listener is attached after setChecked, so the initial state does not trigger a
            // save or report.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changeSetting(key, isChecked);
                }
            });
            layout.addView(sw, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        LangSettingsActivity.setSubContent(this, layout, R.string.settings_menu_push_detail);
    }

    /**
     * The name sent drops a leading "ps_": ps_retarget becomes "retarget", while ps1 stays "ps1"
     * because the pattern needs the underscore.
     */
    private void changeSetting(String key, boolean on) {
        // Saved first so the channel rebuild below reads the new value.
        Prefs.setBoolean(this, key, on);

        // 진동/소리/LED는 알림 채널 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (key.equals("ps1") || key.equals("ps2") || key.equals("ps3"))) {
            // All three flags are passed each time, e.g. turning ps2 on with ps1 on and ps3 off
            // gives (true, true, false).
            AppHelper.createNotificationChannels(this, Prefs.getBoolean(this, "ps1", false),
                    Prefs.getBoolean(this, "ps2", false), Prefs.getBoolean(this, "ps3", false));
        }

        // sendPushState는 응답 후 "ps_"+op 로 저장하므로 ps_ 설정은 접두어를 뺀 이름으로 보냄
        ((MainActivity) MainActivity.appContext).sendPushState(key.replaceFirst("^ps_", ""), on ? "1" : "0");
    }
}
