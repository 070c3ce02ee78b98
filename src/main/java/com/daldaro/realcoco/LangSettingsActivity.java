/*
 * Shows six languages as a single-choice list with the current one checked, and passes the tapped
 * language's code to AppHelper.changeLanguage. Also holds setSubContent, the shared frame for
 * settings sub-screens that puts content under the custom_title bar with a title and a close
 * button.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

/**
 * 언어 설정 (SettingsActivity의 언어 목록)
 */
public class LangSettingsActivity extends AppCompatActivity {

    /**
     * Parallel to names: list position i shows names[i] and selects langs[i].
     */
    private final String[] langs = {"ko", "en", "ja", "zh", "tw", "vi"};
    private final String[] names = {"한국어", "English", "日本語", "简体中文", "繁體中文", "Tiếng Việt"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.activityRegistry.registerActivity(this);

        ListView listView = new ListView(this);
        setSubContent(this, listView, R.string.current_lang);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // The checked row is found by matching AppHelper's short language code against langs.
        listView.setItemChecked(Arrays.asList(langs).indexOf(AppHelper.getLanguageShort(this)), true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppHelper.changeLanguage(LangSettingsActivity.this, langs[position]);
            }
        });
    }

    /**
     * 설정 하위 화면 공통: custom_title 상단바(제목, 닫기) + 내용
     * (manifest의 SettingsTheme 필요)
     */
    static void setSubContent(final Activity act, View content, int titleId) {
        // The order is required: the custom-title feature must be requested before setContentView,
        // and the title layout is installed after it. Only then can the title and close views be
        // found; the close button just finishes the given activity.
        act.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        act.setContentView(content);
        act.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        ((TextView) act.findViewById(R.id.topBartitle)).setText(act.getString(titleId));
        act.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                act.finish();
            }
        });
    }
}
