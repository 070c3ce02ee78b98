/*
 * Developer screen with a single-choice list of server stages. It checks the stage saved under
 * "app_dev" (RELEASE by default), saves the tapped stage, shows a restart notice, and closes.
 */
package com.daldaro.realcoco;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

/**
 * 개발자 설정: 서버 단계 (ServerConfig가 앱 시작 시 "app_dev"를 읽음)
 */
public class SettingsDebugActivity extends AppCompatActivity {

    /**
     * The order here fixes both the list rows and the values saved, since a row position maps
     * straight to this array.
     */
    private final String[] stages = {"RELEASE", "ALPHA", "DEV"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.activityRegistry.registerActivity(this);

        ListView listView = new ListView(this);
        // LangSettingsActivity.setSubContent puts the list into a titled sub-screen.
        LangSettingsActivity.setSubContent(this, listView, R.string.settings_debug_title);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, stages));
        // Finds the saved stage's row by its position in stages. With no saved value the default
        // is "RELEASE", so row 0 is checked.
        listView.setItemChecked(Arrays.asList(stages).indexOf(Prefs.getString(ByappsApplication.getAppContext(), "app_dev", "RELEASE")), true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saves to the application context's Prefs. The change takes effect only after a
                // restart, which is why the toast asks for one.
                Prefs.setString(ByappsApplication.getAppContext(), "app_dev", stages[position]);
                Toast.makeText(SettingsDebugActivity.this, getString(R.string.settings_debug_restart), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
