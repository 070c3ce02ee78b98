/*
 * Keeps the products a shopper looked at, newest last, as a JSON array mirrored to Prefs. It also
 * schedules one wake-up alarm that asks NotiReceiver to check for a reminder. stop() sets the
 * first alarm when the user leaves the app, and start() cancels it on return. Further alarms come
 * through scheduleRetarget, and getRetarget(no) picks the product for the no-th reminder. Every
 * alarm shares one PendingIntent, so at most one is ever pending. Before each alarm is set, its
 * index is saved in Prefs as "retarget_no".
 */
package com.daldaro.realcoco;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 리타겟팅(관심 상품 알림) 저장소 & 예약
 * 페이지가 보낸 상품(byapps://setProductItem)을 Prefs "retargetList"에 두고, 앱을 떠나면 retarget_time 시간 뒤
 * NotiReceiver(retarget_check)를 깨워 app_retarget_check_new.php 로 알림 여부를 묻는다.
 */
public class RetargetApi {
    private String logTag = "*>RetargetApi";
    private final Context context;
    /**
     * "Y" enables reminders. Any other value blocks both scheduling and getRetarget results.
     */
    public String retargetYn = "N";
    /**
     * Every change made by add, delete or start(true) is written to Prefs right away, so a new
     * instance sees the same list through reload().
     */
    public JSONArray retargetList = new JSONArray();
    private int retargetTime = 0;   // 떠난 뒤 첫 알림까지(시간)

    /**
     * The constructor loads the flag, the delay and the list from Prefs, so the object is ready to
     * use without further setup.
     */
    public RetargetApi(Context context) {
        this.context = context;
        reload();
    }

    // 상품 {code,thum,title,link}: 같은 code 는 지우고 맨 뒤(최신)에 추가
    public void addProductItem(String item) {
        // If the JSON is invalid or has no "code", an exception is thrown before anything changes,
        // and the list stays as it was.
        try {
            JSONObject product = new JSONObject(item);
            // Removing the same code first keeps codes unique and moves a re-viewed product to the
            // end. For example, [A,B,C] plus B gives [A,C,B].
            deleteRetargetItem(product.getString("code"));
            retargetList.put(product);
            Prefs.setString(context, "retargetList", retargetList.toString());
        } catch (JSONException e) {
            Log.d(logTag, "addProductItem:" + e.getMessage());
        }
    }

    // 주문한 상품은 목록에서 뺀다
    public void deleteRetargetItem(String code) {
        // Rebuilds the array without the matching entries. Every entry with that code is dropped,
        // and an unknown code leaves the list unchanged, although it is still saved.
        JSONArray list = new JSONArray();
        for (int i = 0; i < retargetList.length(); i++) {
            if (!retargetList.optJSONObject(i).optString("code").equals(code)) list.put(retargetList.optJSONObject(i));
        }
        retargetList = list;
        Prefs.setString(context, "retargetList", retargetList.toString());
    }

    // app_log 의 retarget(Y/N), retarget_time(시간)
    public void setRetarget(String yn, int hours) {
        // These values are kept in memory only. A later reload() replaces them with what Prefs
        // holds under "retarget" and "retarget_time".
        retargetYn = yn;
        retargetTime = hours;
        // Turning reminders off cancels any pending alarm. Turning them on schedules nothing here,
        // because the first alarm is set only by stop().
        if (!yn.equals("Y")) clearAlarms();
    }

    // no 번째 알림의 상품: 최신 상품부터 차례로 {"result":bool,"data":{code,thum,title,link}}
    public JSONObject getRetarget(int no) {
        // The result always has "result". "data" is added only when it is true.
        JSONObject result = new JSONObject();
        try {
            boolean has = retargetYn.equals("Y") && retargetList.length() > 0;
            result.put("result", has);
            if (has) {
                // Counts back from the newest product and wraps around with modulo. With 3
                // products, no 0 gives index 2, no 1 gives index 1, and no 4 gives 3-1-1 = 1.
                JSONObject product = retargetList.getJSONObject(retargetList.length() - 1 - no % retargetList.length());
                JSONObject data = new JSONObject();
                data.put("code", product.optString("code"));
                data.put("thum", product.optString("thum"));
                data.put("title", product.optString("title"));
                data.put("link", product.optString("link"));
                result.put("data", data);
            }
        } catch (JSONException e) {
            Log.d(logTag, "getRetarget:" + e.getMessage());
        }
        return result;
    }

    // seconds 뒤 no 번째 알림 확인
    public void scheduleRetarget(int no, int seconds) {
        // The 1000L forces long arithmetic, so large second counts do not overflow int
        // milliseconds.
        setAlarm(no, System.currentTimeMillis() + seconds * 1000L);
    }

    // 앱으로 돌아옴: 예약된 알림 취소 (reset 이면 상품 목록도 비움)
    public void start(boolean reset) {
        // Also cancels the alarm already set by stop(), so no reminder fires while the app is
        // open.
        clearAlarms();
        if (reset) {
            retargetList = new JSONArray();
            Prefs.setString(context, "retargetList", "[]");
        }
    }

    // 앱을 떠남: 관심 상품이 있으면 첫 알림 예약
    public void stop() {
        // The etiquette setting defaults to true, so unless the user turned it off, a reminder
        // that would fall in quiet hours is moved by AppHelper.adjustMorningTime.
        scheduleFirst(retargetYn, retargetList, retargetTime, Prefs.getBoolean(context, "ps_etiquette", true));
    }

    // retarget_time 시간 뒤 0번째 알림 (에티켓 시간이면 아침으로)
    void scheduleFirst(String yn, JSONArray list, int hours, boolean etiquette) {
        // Nothing is scheduled when reminders are off, when the list is empty, or when the delay
        // is zero or negative.
        if (!yn.equals("Y") || list.length() == 0 || hours <= 0) return;
        // Converts hours to milliseconds in long arithmetic. For example, 3 hours gives 10,800,000
        // ms from now.
        long timeAt = System.currentTimeMillis() + hours * 3600000L;
        setAlarm(0, etiquette ? AppHelper.adjustMorningTime(timeAt) : timeAt);
    }

    /**
     * An unparsable stored list falls back to an empty array. An unparsable retarget_time is
     * handled by parseIntSafe.
     */
    public void reload() {
        retargetYn = Prefs.getString(context, "retarget", "N");
        retargetTime = AppHelper.parseIntSafe(Prefs.getString(context, "retarget_time", "0"));
        try {
            retargetList = new JSONArray(Prefs.getString(context, "retargetList", "[]"));
        } catch (JSONException e) {
            retargetList = new JSONArray();
        }
    }

    /**
     * Cancelling with an equal PendingIntent removes the single pending alarm, if there is one.
     */
    public void clearAlarms() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
    }

    /**
     * Writing retarget_no before arming the alarm lets the receiver know which reminder it is
     * checking. Because the PendingIntent is the same, a new alarm replaces any earlier one.
     */
    private void setAlarm(int no, long timeAt) {
        Prefs.setInt(context, "retarget_no", no);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and above, the exact, allow-while-idle form lets the alarm fire during Doze.
        // Older versions use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeAt, alarmIntent());
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeAt, alarmIntent());
        }
    }

    /**
     * The fixed request code 1003 and the same extras make every call return an equal
     * PendingIntent. This is what lets clearAlarms and setAlarm act on the one existing alarm.
     */
    private PendingIntent alarmIntent() {
        Intent intent = new Intent(context, NotiReceiver.class);
        intent.putExtra("msg_type", "retarget_check");
        return PendingIntent.getBroadcast(context, 1003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
