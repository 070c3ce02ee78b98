/*
 * Builds settings rows from maps keyed "type", "list", "new", "subtxt", "icon" and "on". Section
 * rows use their own layout and cannot be tapped; all other rows share one layout and show or hide
 * parts by type. The push row's switch turns pushEnable on or off and reports through
 * MainActivity.sendPushState. If the OS blocks notifications, it opens system notification
 * settings instead. The row at selectedPosition gets the highlight colour.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 설정 메뉴 목록 (item "type"별 행: section, news/pms/coupon, cscenter, login/logout, push, link, lang, version, debug)
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Every map needs a "type" entry, since view type and binding call equals on it.
     */
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * -1 highlights no row.
     */
    private int selectedPosition = -1;
    private int highlightColor = Color.TRANSPARENT;

    public MenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Does not call notifyDataSetChanged, unlike updateItem and setSelectedPosition, so the list
     * shows new rows only on the next refresh or when first attached.
     */
    public void addItem(HashMap<String, String> item) {
        items.add(item);
    }

    public void updateItem(HashMap<String, String> item, int position) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    // 선택된 행 배경색 (#AARRGGBB)
    public void setHighlightColor(String color) {
        // Color.parseColor also takes #RRGGBB and throws IllegalArgumentException on an unknown
        // format.
        highlightColor = Color.parseColor(color);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep ListView from recycling a section view into a normal row, which
        // makes the convertView reuse in getView safe.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).get("type").equals("section") ? 0 : 1;
    }

    // 구분선(section)은 누를 수 없음
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, String> item = getItem(position);
        String type = item.get("type");

        if (type.equals("section")) {
            // A section row binds no data, so a recycled one is returned unchanged.
            return convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.settings_row_section, parent, false);
        }

        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.settings_row, parent, false);
        // Set on every bind because a recycled row may still carry another row's highlight.
        row.setBackgroundColor(position == selectedPosition ? highlightColor : Color.TRANSPARENT);

        ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        ImageView newMark = (ImageView) row.findViewById(R.id.row_new);
        TextView sub = (TextView) row.findViewById(R.id.row_sub);
        TextView more = (TextView) row.findViewById(R.id.row_more);
        Switch pushSwitch = (Switch) row.findViewById(R.id.row_switch);

        // cscenter, version 제목은 <b> 등 HTML
        if (type.equals("cscenter") || type.equals("version")) {
            title.setText(AppHelper.fromHtmlText(item.get("list")));
        } else {
            title.setText(item.get("list"));
        }

        // Only the string "1" shows the mark; a missing key hides it.
        newMark.setVisibility("1".equals(item.get("new")) ? View.VISIBLE : View.GONE);

        // lang, version, debug 보조 글
        sub.setVisibility(item.containsKey("subtxt") ? View.VISIBLE : View.GONE);
        sub.setText(item.get("subtxt"));

        // 더보기 링크 아이콘: settings_icon_facebook … settings_icon_link4
        int iconId = type.equals("link") ? context.getResources().getIdentifier("settings_icon_" + item.get("icon"), "drawable", context.getPackageName()) : 0;
        icon.setVisibility(iconId != 0 ? View.VISIBLE : View.GONE);
        if (iconId != 0) icon.setImageResource(iconId);

        // 푸시 온오프 + 상세 설정
        boolean isPush = type.equals("push");
        // The "more" button and the switch appear only on the push row.
        more.setVisibility(isPush ? View.VISIBLE : View.GONE);
        pushSwitch.setVisibility(isPush ? View.VISIBLE : View.GONE);
        // Cleared before setChecked so that resetting a recycled switch does not fire the previous
        // row's listener and change push settings.
        pushSwitch.setOnCheckedChangeListener(null);
        // Non-push rows are reset too, keeping recycled switches consistent.
        pushSwitch.setChecked("1".equals(item.get("on")));
        if (isPush) {
            pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPushEnabled(item, isChecked);
                }
            });
            // The adapter's context must be a SettingsActivity for this cast to work.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SettingsActivity) context).openNotiSettings();
                }
            });
        }

        return row;
    }

    // 알림 받기 켜기/끄기 (ByappsWebView.showPushAgreeDialog와 같은 방식)
    private void setPushEnabled(HashMap<String, String> item, boolean on) {
        // When the switch is turned on while the OS blocks "message" notifications, the system
        // settings screen opens. notifyDataSetChanged then rebinds the row from its unchanged "on"
        // value, which flips the switch back off.
        if (on && !AppHelper.isNotificationAllowed(context, "message")) {
            // OS에서 알림이 꺼져 있으면 앱 알림 설정 화면으로
            Intent in = null;
            // Before Oreo only the app details screen exists; from Oreo on, the per-app
            // notification screen is opened with EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                in.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                in = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                in.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }
            context.startActivity(in);
            notifyDataSetChanged();
            return;
        }

        // The preference is saved and the row's "on" value updated before reporting, so later
        // rebinds show the new state; the report sends an empty op with "1" or "0".
        Prefs.setBoolean(context, "pushEnable", on);
        item.put("on", on ? "1" : "0");
        ((MainActivity) MainActivity.appContext).sendPushState("", on ? "1" : "0");
    }
}
