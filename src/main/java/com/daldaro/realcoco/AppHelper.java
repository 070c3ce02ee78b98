/*
 * Collects static helpers for the app: locale-based shop URLs, notification permission and channel
 * checks, color and time parsing, crash reporting over Volley, string encryption and push
 * notification display. The central path takes a Firebase RemoteMessage, a reminder Intent or a
 * data map into showPushNotificationWithData. That method reads the user's switches from Prefs,
 * mutes alerts during the 21:00~08:00 etiquette window, builds a custom or styled notification,
 * updates badges, schedules a reminder alarm and may open popup activities or a banner service.
 * Several helpers need MainActivity.appContext to be set before they run. The locale tag saved by
 * changeLanguage feeds getLocaleTag, getBaseUrl and getLanguageShort.
 */
package com.daldaro.realcoco;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class AppHelper {
    /**
     * Tag used by every Log call in this class that is not a long-log chunk.
     */
    private static String logTag = "*>"+"FunLib";
    public static RetargetApi retargetApi;

    public static ActivityRegistry activityRegistry = new ActivityRegistry();
    /**
     * Picks the mobile shop root from the locale tag. A JVM system property, when present,
     * overrides every locale so a local server can be used. For example "ja_JP" gives the Japanese
     * host, "zh_TW" the Taiwan host, "zh_HK" or "zh_CN" the Chinese host, and "fr_FR" the English
     * host.
     */
    public static String getBaseUrl(Context ctx){

        // 로컬 서버 지정 시 (-Dbyapps.server=http://127.0.0.1:PORT) 쇼핑몰도 그 주소
        if (System.getProperty("byapps.server") != null) {
            return System.getProperty("byapps.server");
        }

        // Either the saved "set_lang" value such as "zh_TW", or the resource language joined to
        // the default country; only the prefix is matched below.
        String lang = getLocaleTag(ctx);
        String s = "https://m.shop.example";

        if(lang.startsWith("ko_")) s = "https://m.shop.example";	// 한국
        else if(lang.startsWith("ja_")) s = "https://m.jp.shop.example";	// 일본
        else if(lang.startsWith("vi_")) s = "";	// 베트남
        else if(lang.startsWith("zh_")){
            if(lang.equals("zh_TW")) s = "https://m.tw.shop.example";	// 대만
            else s = "https://m.cn.shop.example";	// 중국
        }
        else s = "https://m.en.shop.example";			// 해외 영어

        // Any empty choice falls back to the default host, so the method never returns "".
        return !s.equals("")?s:"https://m.shop.example";
    }
    /**
     * Reports whether the user left the given channel switched on; a channel the user blocked has
     * IMPORTANCE_NONE. It needs API 26 or later, which isNotificationAllowed checks before calling
     * it.
     */
    public static boolean isChannelEnabled(Context ctx, String channelId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager
                .getNotificationChannel(channelId);

        if (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE)
            return true;

        return false;
    }

    /**
     * Decides whether a color needs light text on top of it. For a "text|background" pair only the
     * first part is read, and anything that is not a valid hex code is treated as white. Perceived
     * luminance weights red, green and blue by 0.299, 0.587 and 0.114. White gives 1.0, so 1-1.0 <
     * 0.2 and the result is false; mid gray #808080 gives about 0.50, so the result is true.
     */
    public static boolean isDarkColor(String color) {
        if(color.contains("|")){
            String[] colorSet = color.split(Pattern.quote("|"));
            color = colorSet[0];
        }
        color =  isHexColor(color)?color:"#ffffff";
        int ci = Color.parseColor(color);

        double luminance = (0.299 * Color.red(ci) + 0.587 * Color.green(ci)
                + 0.114 * Color.blue(ci)) / 255;
        if (1-luminance < 0.2)
            return false;
        else
            return true;
    }
    /**
     * Accepts "#" followed by 3, 6 or 8 hex digits in either case; a code without "#", such as
     * "ffffff", fails because matches() needs the whole string to fit.
     */
    public static boolean isHexColor(String code) {
        Pattern pattern = Pattern
                .compile("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(code);
        return matcher.matches();
    }

    /**
     * The app-wide switch is checked first. On API 26 and later a channel can still be blocked
     * while the app switch is on, so the channel's own state decides in that case.
     */
    public static boolean isNotificationAllowed(Context context, String channel) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationsEnabled ) {
            return isChannelEnabled(context, channel);
        }
        return notificationsEnabled;
    }

    /**
     * Reads the system auto-rotate toggle; a missing setting counts as off (0).
     */
    public static boolean isAutoRotateOn(Context context) {
        return (Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }

    /**
     * Masks the size bits out of screenLayout; both LARGE and XLARGE count as tablet because the
     * comparison is >=.
     */
    public static boolean isTabletScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        boolean isTablet = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        return isTablet;
    }

    /**
     * Tests whether target lies in the window from start up to, but not including, end, and the
     * window may wrap past midnight. All three values parse onto the same base day, and then the
     * parts past midnight are moved one day forward. Worked example with 21:00~08:00: 23:30 is not
     * before 21:00, and end moves to the next day, so the result is true. 02:00 is before 08:00,
     * so it moves to the next day and is again inside. 12:00 is before 21:00, so the result is
     * false. 08:00 exactly is also false.
     */
    public static boolean isTimeBetween(String start, String end, String target) {

        try{
            // Only start and end are validated here, as H:mm or HH:mm with hours 0–23. An
            // unparsable target falls into the ParseException branch and the method returns false.
            String regex = "^([0-9]|0[0-9]|1?[0-9]|2[0-3]):[0-5]?[0-9]$";
            if(!start.matches(regex) || !end.matches(regex)){
                return false;
            }

            Date time1 = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(start);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(time1);

            // An empty target means "now", formatted the same way so all three values share one
            // base day.
            String curTime = target.equals("") ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis()) : target;

            Date time2 = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(curTime);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(time2);

            Date d = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(end);
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(d);

            // A target earlier than end is taken to be after midnight, so it moves one day later
            // and compares correctly against a start on the evening before.
            if (time2.compareTo(d)<0) {
                calendar2.add(Calendar.DATE, 1);
                time2 = calendar2.getTime();
            }

            // A start earlier than end describes a window that does not wrap. Moving start forward
            // keeps it aligned with a target moved by the previous step.
            if (time1.compareTo(d)<0) {
                calendar1.add(Calendar.DATE, 1);
                time1 = calendar1.getTime();
            }

            if (time2.before( time1 )) {
                return false;
            }
            // If the target is after end on the base day, end is taken to be the next day's end.
            // This closes a window that runs past midnight.
            if (time2.after( d )) {
                calendar3.add(Calendar.DATE, 1);
                d = calendar3.getTime();
            }
            return time2.before( d );
        }catch (ParseException e){
            Log.d(logTag, "kk:"+e.getMessage());
        }catch (Exception e){
            Log.d(logTag, "isTimeBetweenTwoTime:"+e.getMessage());
        }
        return false;
    }

    /**
     * Compares lexically, which only orders times correctly when both are zero-padded "HH:mm". For
     * example "21:00" is later than "20:59", but "9:00" would also count as later than "10:00".
     */
    public static boolean isLaterTime(String baseTime, String targetTime) {
        return targetTime.compareTo(baseTime)>0;
    }

    /**
     * Splits the text into 3000-character chunks by recursion so long payloads are not cut off in
     * logcat; a 7000-character string is written as chunks of 3000, 3000 and 1000.
     */
    public static void logLong(String str) {
        if (str.length() > 3000) {
            Log.i("Longlog>>", str.substring(0, 3000));
            logLong(str.substring(3000));
        } else {
            Log.i("Longlog>>", str);
        }
    }
    /**
     * Month/day, AM-PM marker and 12-hour time in the device locale; shown as the time line of
     * custom notification panels.
     */
    public static String getCurrentTimeLabel(){
        Date date = new Date();
        SimpleDateFormat sdfnow = new SimpleDateFormat("MM/dd a h:mm", Locale.getDefault());
        return sdfnow.format(date);
    }
    /**
     * A missing key returns "" rather than null, so callers can use equals("") directly.
     */
    public static String getQueryParam(String url, String key){
        Uri uri = Uri.parse(url);
        String r = uri.getQueryParameter(key);

        return r!=null?r:"";
    }
    /**
     * A null value is ignored and leaves any stored value in place. commit() writes synchronously,
     * so the value can be read back right after this returns.
     */
    public static void saveStringPref(Context ctx, String prefKey, String value) {

        if(value==null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        if(prefs == null ) return;
        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putString(prefKey, value);
        prefEditor.commit();
    }
    /**
     * Sends the exception to the crash endpoint without restarting, tagged with the class name of
     * MainActivity.appContext. Any failure, including a null appContext, is only printed.
     */
    public static void reportException(Exception e){
        try{
            sendDebugLog(e, false, MainActivity.appContext.getClass().getName());
        }catch (Exception e2){
            e2.printStackTrace();
        }
    }

    /**
     * Posts a crash line to the server's debug endpoint as a form body. The line holds the app
     * version, the fixed "(6.0)" label, fileName, the message and the stack trace. When isReStart
     * is true the app restarts only after the server answers successfully; a network error just
     * logs and leaves the app running.
     */
    public static void sendDebugLog(Exception e, final boolean isReStart, String fileName){

        Log.d(logTag, "sendDebug");
        try{
            final Context ctx = MainActivity.appContext;

            String message = "";
            String whereErr = "";

            // A null exception, as passed by goMainWebPage, still produces a report that carries
            // only fileName.
            if(e!=null){
                message = e.getMessage();
                StackTraceElement[] trace = e.getStackTrace();
                for (StackTraceElement av : trace) {
                    whereErr += "    at " + av + "\n";
                }
            }
            String crashInf = getAppVersion(ctx)+"(6.0) - "+fileName+" -  "+message+"\n"+whereErr;

            Log.e(logTag, "Exception:"+crashInf);
            // Read before the request is built, so getParams sends the uid as it was when the
            // report was made.
            final String uid = Prefs.getString(ctx, "app_uid", "");
            final String finalCrashInf = crashInf;

            StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.serverUrl+"/API6.0/app_debug.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (isReStart) {
                                Log.d(logTag, "crach restart");
                                AppHelper.restartApp();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(logTag, "onErrorResponse");
                        }
                    }
            )
            {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", uid);
                    params.put("app_os", "android");
                    params.put("crash", finalCrashInf);
                    return params;
                }
            };
            // The request goes onto the shared Volley queue, so the listeners above run later on
            // Volley's delivery thread, not inside this call.
            RequestManager.getInstance(ctx).getRequestQueue().add(stringRequest);
        }catch(Exception e3){
            e3.printStackTrace();
        }
    }

    /**
     * Entry point for FCM or reminder intents without an extra data map.
     */
    public static void showPushNotification(Context ctx, RemoteMessage message, Intent intent, Bitmap imgBitmap){
        showPushNotificationWithData(ctx, message, intent, imgBitmap, null);

    }
    /**
     * Builds and posts a push notification, then runs the side effects asked for by the payload: a
     * badge count, a delayed reminder, an image popup, a screen-off popup or a banner service.
     * Fields are read from the RemoteMessage data first, else from intent extras, else only
     * msg_type from the data map. On the last path the other strings stay "" and the default
     * titles apply. Reminders come back in with msg_type ending in "_reminder" and an empty popup,
     * so they never schedule another reminder.
     */
    public static void showPushNotificationWithData(Context ctx, RemoteMessage message, Intent intent, Bitmap imgBitmap, HashMap<String, String> data){
        Log.d(logTag, "sendNotification");

        String title = "";
        String noticetitle = "";
        String msg = "";
        String msgType = "";
        String popup = "";
        String imgUrl = "";
        String openurl = "";
        String textColor = "";
        int setTimeCount = 0;
        String pushCheckIdx = "";
        if(message!=null){
            title = message.getData().get("title");
            noticetitle = message.getData().get("notice_title");
            msg = message.getData().get("msg");
            msgType = message.getData().get("msg_type");
            popup = message.getData().get("popup");
            imgUrl = message.getData().get("image_url");
            openurl = message.getData().get("short_cut");
            textColor = message.getData().get("text_color");
            pushCheckIdx = message.getData().get("msg_idx");
            if(message.getData().containsKey("set_time_count")){
                // set_time_count arrives as a string in FCM data but as an int extra on the Intent
                // path.
                setTimeCount = Integer.parseInt(message.getData().get("set_time_count"));
            }
        }else if(intent!=null){
            Bundle extras = intent.getExtras();
            title = extras.getString("title");
            noticetitle = extras.getString("notice_title");
            msg = extras.getString("msg");
            msgType = extras.getString("msg_type");
            popup = extras.getString("popup");
            imgUrl = extras.getString("image_url");
            openurl = extras.getString("short_cut");
            textColor = extras.getString("text_color");
            pushCheckIdx = extras.getString("msg_idx");
            setTimeCount = extras.getInt("set_time_count");
        }else if(data!=null){
            Log.d(logTag, "mapdata:"+data.toString());
            msgType = data.get("msg_type");
        }

        Log.d(logTag, "msg_type:" + msgType);

        Boolean isReminder = false;
        // The suffix is stripped so the type-based branches below treat a reminder like the
        // original type, while isReminder keeps badges and URL decoration off.
        if(msgType.contains("_reminder")){
            msgType = msgType.replace("_reminder", "");
            isReminder = true;
        }
        // Puts the stored user name into the message, or the default label when none is saved.
        if(msg.contains("#USER#")){
            msg = msg.replace("#USER#", Prefs.getString(ctx, "userName", "회원"));
        }
        if(msgType.equals("retarget")&&!openurl.equals("")&&!isReminder){	// 미리알림은 붙인 URL 그대로
            if(openurl.contains("/API6.0/app_retarget_cart.php"))
                openurl = openurl+"?rtn="+setTimeCount;
            else
                openurl = openurl+(openurl.contains("?")?"&":"?")+"from=byapps_retarget_service&byapps_no="+setTimeCount;

            // Retarget pushes always use the custom panel with black text on white, which sends
            // them into the colored-panel branch below.
            textColor = "000000|FFFFFF";
        }

        if(title==null||title.equals("")) title = ctx.getString(R.string.app_name);
        String[] colorSet = null;
        if(!textColor.equals("")) {
            colorSet = textColor.split(Pattern.quote("|"));
        }
        // Falls back to the message body when no notice title was sent, or when a colored panel
        // will show without a preloaded image.
        if(noticetitle==null||noticetitle.equals("")||(imgBitmap==null&&!textColor.equals(""))) noticetitle = msg;
        // User switches ps1–ps4 map to vibrate, sound, lights and popup. On API 26 and later only
        // mPopup is read further on, because the channel decides the alerts there.
        Boolean mVibrate 	= Prefs.getBoolean(ctx, "ps1", false);
        Boolean mSound 		= Prefs.getBoolean(ctx, "ps2", false);
        Boolean mLights 	= Prefs.getBoolean(ctx, "ps3", false);
        Boolean mPopup 		= Prefs.getBoolean(ctx, "ps4", false);
        Boolean useEtiquette 	= Prefs.getBoolean(ctx, "ps_etiquette", true);
        Boolean useReminder = Prefs.getBoolean(ctx, "ps_reminder", true);
        Boolean isEtiquetteTime = false;
        if(useEtiquette){
            // The etiquette window is fixed at 21:00~08:00. Inside it all four switches are forced
            // off for this notification.
            String[] timeSet = "21:00~08:00".split(Pattern.quote("~"));
            isEtiquetteTime = AppHelper.isTimeBetween(timeSet[0], timeSet[1], "");

            if(isEtiquetteTime) {
                mVibrate = false;
                mSound = false;
                mLights = false;
                mPopup = false;
            }
        }

        // 진동 모드이면 소리 없음
        if(mVibrate==false && mSound==true){
            // Sound is dropped only when vibration is off and the phone is in vibrate mode. With
            // vibration on, the pre-O defaults still vibrate.
            AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                mSound = false;
            }
        }

        // 리타겟, 팝배너, 리마인더 수신시에는 뱃지 추가하지 않음
        int badge = 0;
        // Worked example: with badge_push 2, badge_news 1 and badge_coupon 3, badge_push is stored
        // as 3 and the launcher badge becomes 7. Retarget, popbanner and reminder pushes leave
        // every count alone.
        if(!msgType.startsWith("retarget") && !msgType.equals("popbanner") && !isReminder){
            badge = Prefs.getInt(ctx, "badge_push", 0);
            int newsBadge = Prefs.getInt(ctx, "badge_news", 0);
            int couponBadge = Prefs.getInt(ctx, "badge_coupon", 0);
            badge++;
            Prefs.setInt(ctx, "badge_push", badge);
            badge += newsBadge+couponBadge;
        }

        // The openurl, openType and pushCheckIdx extras are what MainActivity receives when the
        // user taps the notification.
        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        openIntent.putExtra("openurl", openurl);
        openIntent.putExtra("openType", msgType);
        openIntent.putExtra("pushCheckIdx", pushCheckIdx);
        Log.d(logTag, "openurl:"+openurl+" | openType:"+msgType+" | pushCheckIdx:"+pushCheckIdx);
        // The id comes from the current MMddHHmmss; its largest value, 1231235959, still fits in
        // an int. Two pushes in the same second share an id, so the later one replaces the
        // earlier. Retarget and popbanner use fixed ids 2 and 3 instead, so each new one replaces
        // the last of its kind.
        int notificationId = AppHelper.generateNotificationId();

        if(msgType.startsWith("retarget")){
            notificationId = 2;
        }else if(msgType.equals("popbanner")){
            notificationId = 3;
        }

        // The request code equals the notification id, so FLAG_UPDATE_CURRENT only overwrites the
        // extras of a tap intent that has the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = AppHelper.drawableToBitmap(ctx.getResources().getDrawable(R.mipmap.ic_launcher, null));

        // When a reminder fires, the original notification (its id was saved as reminder_tag) is
        // removed first. Failures are ignored, for example when the call came without an intent.
        if(isReminder){
            try{
                cancelNotification(ctx, intent.getExtras().getInt("reminder_tag") );
            }catch(Exception e){}
        }

        // Collapsed and expanded custom layouts. They are used only when textColor is set.
        RemoteViews notiPannel = new RemoteViews(ctx.getPackageName(), R.layout.noti_style);
        RemoteViews notiBigPannel = new RemoteViews(ctx.getPackageName(), R.layout.noti_big_style);
        // Holds the posted notification so the image callback below, which may run after this
        // method returns, can post it again.
        final Notification[] posted = new Notification[1];	// 이미지가 게시 뒤에 오면 다시 게시

        // textColor must be "text|background" as two 6-digit hex values without "#", for example
        // "000000|FFFFFF".
        if(!textColor.equals("")) {
            int pannelColor = Integer.parseInt(colorSet[0], 16);
            int bgColor = Integer.parseInt(colorSet[1], 16);
            // Subtracting 0x1000000 from a 24-bit RGB value gives the same color with alpha FF in
            // an int. For example 0x000000 becomes 0xFF000000, opaque black, and 0xFFFFFF becomes
            // 0xFFFFFFFF (-1), opaque white.
            pannelColor -= 0x1000000;
            bgColor -= 0x1000000;
            notiPannel.setTextColor(R.id.push_from,  pannelColor);
            notiPannel.setTextColor(R.id.push_time, pannelColor);
            notiPannel.setTextColor(R.id.push_title, pannelColor);
            notiPannel.setTextColor(R.id.push_message, pannelColor);
            notiPannel.setInt(R.id.push_pannel, "setBackgroundColor", bgColor);
            notiPannel.setTextViewText(R.id.push_from, ctx.getString(R.string.app_name));
            notiPannel.setTextViewText(R.id.push_time, AppHelper.getCurrentTimeLabel());
            notiPannel.setTextViewText(R.id.push_title, title);
            // The collapsed panel shows title and notice line with the image slot; the full
            // message appears only in the expanded panel.
            notiPannel.setViewVisibility(R.id.push_message, View.GONE);
            notiPannel.setViewVisibility(R.id.push_icon, View.GONE);
            notiPannel.setViewVisibility(R.id.push_img, View.VISIBLE);
            notiPannel.setTextColor(R.id.push_notice, pannelColor);
            notiPannel.setViewVisibility(R.id.push_notice, View.VISIBLE);
            notiPannel.setTextViewText(R.id.push_notice, noticetitle);

            notiBigPannel.setTextColor(R.id.push_from,  pannelColor);
            notiBigPannel.setTextColor(R.id.push_time, pannelColor);
            notiBigPannel.setTextColor(R.id.push_title, pannelColor);
            notiBigPannel.setTextColor(R.id.push_message, pannelColor);

            notiBigPannel.setInt(R.id.push_pannel, "setBackgroundColor", bgColor);
            notiBigPannel.setTextViewText(R.id.push_from, ctx.getString(R.string.app_name));
            notiBigPannel.setTextViewText(R.id.push_time, AppHelper.getCurrentTimeLabel());
            notiBigPannel.setTextViewText(R.id.push_title, title);
            notiBigPannel.setTextViewText(R.id.push_message, msg);

            if(imgBitmap!=null){
                notiPannel.setImageViewBitmap(R.id.push_img, imgBitmap);
                notiBigPannel.setImageViewBitmap(R.id.push_img, imgBitmap);
            }else if(!imgUrl.equals("")){
                // Copied into a final local so the anonymous listener can post again under the
                // same id.
                final int postedId = notificationId;
                Response.Listener<Bitmap> iconListener = new Response.Listener<Bitmap>()
                {

                    @Override
                    public void onResponse(Bitmap resp) {
                        notiPannel.setImageViewBitmap(R.id.push_img, resp);
                        notiBigPannel.setImageViewBitmap(R.id.push_img, resp);
                        if(posted[0]==null) return;	// 게시 전에 온 이미지는 위의 패널에 실림
                        // Posting again under the same id with FLAG_ONLY_ALERT_ONCE swaps in the
                        // picture without a second sound or vibration.
                        posted[0].bigContentView = notiBigPannel;
                        posted[0].flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(postedId, posted[0]);
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                };
                // Width and height 0 ask Volley to keep the image at its decoded size. Errors are
                // ignored, so the notification just keeps its empty image slot.
                ImageRequest ir = new ImageRequest(imgUrl, iconListener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                RequestManager.getInstance(ctx).getRequestQueue().add(ir);
            }else{
                notiPannel.setViewVisibility(R.id.push_img, View.GONE);
                notiBigPannel.setViewVisibility(R.id.push_img, View.GONE);
            }
        }else{
            notiPannel.setViewVisibility(R.id.push_message, View.VISIBLE);
            notiPannel.setViewVisibility(R.id.push_icon, View.VISIBLE);
            notiPannel.setViewVisibility(R.id.push_img, View.GONE);
            notiPannel.setViewVisibility(R.id.push_notice, View.GONE);
            notiPannel.setTextViewText(R.id.push_message, msg);
        }

        Notification notification = null;
        NotificationManager mNotificationManager = null;
        // On API 26 and later the channel carries sound, vibration and lights, so the ps switches
        // are not applied per notification here. Retarget types go to the "retarget" channel and
        // all others to "message"; both are created in createNotificationChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chId = "message";
            if(msgType.startsWith("retarget")) chId = "retarget";

            Notification.Builder builderAPI26 = new Notification.Builder(ctx, chId);
            builderAPI26
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_badge)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(noticetitle)
                    .setAutoCancel(true)
                    .setNumber(badge)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setContentIntent(contentIntent)
                    .setOnlyAlertOnce(false);

            // A "notice" type also gets a full-screen intent, which can open the app directly
            // instead of only showing a heads-up.
            if(msgType.equals("notice")){ // 팝업
                builderAPI26.setFullScreenIntent(contentIntent, true);
            }
            if(isEtiquetteTime){ // 에티켓 시간: 채널의 소리/진동 없이 (묶음 요약만 알림)
                // Members of a group with GROUP_ALERT_SUMMARY do not alert by themselves, so posts
                // in the etiquette window stay silent even on a channel with sound.
                builderAPI26.setGroup("silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
            if(!textColor.equals("")) {
                builderAPI26.setCustomContentView(notiPannel);
                // The expanded custom view is attached only when a bitmap came in; an image
                // fetched later is attached by the Volley listener.
                if(imgBitmap!=null)
                    builderAPI26.setCustomBigContentView(notiBigPannel);
            }else{
                Notification.Style bigNotiStyle = null;
                // Without a custom panel, an image gives a picture style, and otherwise the long
                // text is shown with the app name as summary.
                if(imgBitmap!=null){
                    Notification.BigPictureStyle bigPic = new Notification.BigPictureStyle();
                    bigNotiStyle = bigPic.setBigContentTitle(title).setSummaryText(msg).bigPicture(imgBitmap);
                }else{
                    Notification.BigTextStyle bigText = new Notification.BigTextStyle();
                    bigNotiStyle = bigText.setSummaryText(ctx.getString(R.string.app_name)).setBigContentTitle(title).bigText(msg);
                }
                builderAPI26.setStyle(bigNotiStyle);
            }

            notification = builderAPI26.build();
            mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        }else{
            // Pre-O path: PRIORITY_MAX stands in for channel importance, and alerts are set
            // through defaults below.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(R.drawable.ic_badge);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(noticetitle);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            if(msgType.equals("notice")){ // 팝업
                builder.setFullScreenIntent(contentIntent, true);
            }
            // Same layout choice as the API 26 branch; here the big-text summary uses the notice
            // title instead of the app name.
            if(!textColor.equals("")) {
                builder.setCustomContentView(notiPannel);
                if(imgBitmap!=null)
                    builder.setCustomBigContentView(notiBigPannel);
            }else{
                NotificationCompat.Style bigNotiStyle = null;
                if(imgBitmap!=null){
                    NotificationCompat.BigPictureStyle bigPic = new NotificationCompat.BigPictureStyle();
                    bigPic.setBigContentTitle(title);
                    bigPic.setSummaryText(msg);
                    bigPic.bigPicture(imgBitmap);
                    bigNotiStyle = bigPic;
                }else{
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.setSummaryText(noticetitle);
                    bigText.setBigContentTitle(title);
                    bigText.bigText(msg);
                    bigNotiStyle = bigText;
                }
                builder.setStyle(bigNotiStyle);
            }

            notification = builder.build();

            // Flags are added only after build(), so they are the final alert settings; during
            // etiquette time all three are already false.
            if(mVibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;	// 진동
            if(mSound) notification.defaults |= Notification.DEFAULT_SOUND;			// 소리
            if(mLights){
                notification.defaults |= Notification.DEFAULT_LIGHTS;			// 불빛
                // A green LED blinking 500 ms on and 500 ms off.
                notification.ledARGB = Color.GREEN;
                notification.ledOnMS = 500;
                notification.ledOffMS = 500;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Assigning posted[0] in the same statement makes the notification visible to a pending
        // image listener once it has been posted.
        mNotificationManager.notify(notificationId, posted[0] = notification);
        // Repeats the check from the badge block, so only pushes that raised badge_push reach the
        // launcher broadcast.
        if(badge>0&&!msgType.startsWith("retarget")&&!msgType.equals("popbanner")&&!isReminder) {
            updateBadge(ctx, badge);
        }

        // 미리알림
        if(popup.contains("R_")&&useReminder){
            int min = AppHelper.parseIntSafe(popup.replace("R_", ""));
            if(!popup.equals("")&&min>0){
                AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent notificationIntent = new Intent(ctx, NotiReceiver.class);
                notificationIntent.putExtra("title", title);
                notificationIntent.putExtra("notice_title", noticetitle);
                notificationIntent.putExtra("msg", msg);
                // The reminder carries the original fields back in, with the type marked
                // "_reminder", popup cleared and this notification's id as reminder_tag.
                notificationIntent.putExtra("msg_type", (msgType+"_reminder"));
                notificationIntent.putExtra("msg_idx", pushCheckIdx);
                notificationIntent.putExtra("image_url", imgUrl);
                notificationIntent.putExtra("short_cut", openurl);
                notificationIntent.putExtra("text_color", textColor);
                notificationIntent.putExtra("popup", "");
                notificationIntent.putExtra("reminder_tag", notificationId);

                // A fixed request code with FLAG_CANCEL_CURRENT keeps only one pending reminder; a
                // newer push with a reminder replaces the older one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 1002, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                long timeAt = System.currentTimeMillis() + min * 60 * 1000;
                if(useEtiquette){
                    // Moves a reminder that would fall in 21:00~08:00 to 20:50 or 08:10.
                    timeAt = adjustReminderTime(timeAt);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // An RTC (not RTC_WAKEUP) alarm does not wake a sleeping device, so the alarm
                    // is delivered at the next wake. On API 23 and later the allow-while-idle form
                    // still fires in Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, timeAt, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC, timeAt, pendingIntent);
                }
            }
        }

        // 이미지 팝업
        Boolean isScreenOn = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isInteractive();

        // "Y" opens the image popup activity. Its extras use the keys "openUrl" and "imgUrl",
        // which differ in case from the keys of the screen-off popup below.
        if(popup.equals("Y")){
            Intent showMsg = new Intent(ctx, ShowMSGActivity.class);
            showMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            showMsg.putExtra("msg", msg);
            showMsg.putExtra("openUrl", openurl);
            showMsg.putExtra("imgUrl", imgUrl);
            showMsg.putExtra("openType", msgType);
            showMsg.putExtra("pushCheckIdx", pushCheckIdx);
            ctx.startActivity(showMsg);
        }

        // The popup switch opens PushPopupActivity only while the screen is off; during etiquette
        // time mPopup is already false.
        if (mPopup&&!isScreenOn) {
            Intent showMsg = new Intent(ctx, PushPopupActivity.class);
            showMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            showMsg.putExtra("msg", msg);
            showMsg.putExtra("openurl", openurl);
            showMsg.putExtra("imgurl", imgUrl);
            showMsg.putExtra("openType", msgType);
            showMsg.putExtra("pushCheckIdx", pushCheckIdx);
            ctx.startActivity(showMsg);
        }
        // "P" replaces the banner: it stops the running banner service, removes notification id 8,
        // resets push_reminder_count to 1, and after 2000 ms on the main thread starts the banner
        // service again with this push's fields.
        if(popup.equals("P")&&useReminder){
            try{
                ctx.stopService(new Intent(ctx,  PushBannerService.class));	// 기존 배너 종료
                cancelNotification(ctx, 8);
            }catch(Exception e){}
            Prefs.setInt(ctx, "push_reminder_count", 1);
            final String bannerMsg = msg;
            final String bannerUrl = openurl;
            final String bannerImgUrl = imgUrl;
            final String bannerType = msgType;
            final String bannerColor = textColor;
            final String bannerCheckIdx = pushCheckIdx;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    Intent i = new Intent(ctx,  PushBannerService.class);
                    i.putExtra("msg", bannerMsg);
                    i.putExtra("openurl", bannerUrl);
                    i.putExtra("imgurl", bannerImgUrl);
                    i.putExtra("openType", bannerType);
                    i.putExtra("textColor", bannerColor);
                    i.putExtra("pushCheckIdx", bannerCheckIdx);
                    // From API 26 a service started while the app is in the background must be
                    // started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ctx.startForegroundService(i);
                    else
                        ctx.startService(i);
                }
            }, 2000);
        }
    }

    /**
     * Sends the count as an implicit broadcast with the package and MainActivity class names. The
     * intent is only handled by launchers that listen for this action.
     */
    public static void updateBadge(Context ctx, int badge) {
        String packageName = ctx.getPackageName();

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badge);
        intent.putExtra("badge_count_package_name", packageName);
        intent.putExtra("badge_count_class_name", packageName+".MainActivity");
        ctx.sendBroadcast(intent);
    }

    /**
     * Splash, notice, banner and message screens are always kept in portrait, matched by substring
     * of the component name. Other screens follow the sensor when auto-rotate is on, else the
     * app's orientationMode: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse landscape. Any
     * other value leaves the orientation unchanged. An IllegalStateException from
     * setRequestedOrientation is ignored so the screen still opens.
     */
    public static void applyOrientation(final Activity act){
        String className = act.getComponentName().toString();
        try{
            if(className.contains("SplashActivity")||className.contains("NoticeActivity")||className.contains("PopBannerActivity")
                    ||className.contains("PushBannerActivity")||className.contains("ShowMSGActivity")){
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else{
                if(isAutoRotateOn(act)){
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }else{
                    switch(((ByappsApplication)act.getApplication()).orientationMode){ // 디폴트 방향 고정
                        case 0: // 세로
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case 1: // 가로
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case 2: // 반전세로
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        case 3: // 반전가로
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                    }
                }
            }
        }catch(IllegalStateException e){}
    }

    /**
     * Today as yyyyMMdd in the device time zone; the same format that daysSince parses.
     */
    public static String getTodayDate(){
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        return today;
    }
    /**
     * Returns 0 for null, blank or non-numeric input and logs the bad value, so callers cannot
     * tell "0" apart from a parse failure.
     */
    public static int parseIntSafe(String numb){
        int n = 0;
        try{
            n = Integer.parseInt(numb);
        }catch(Exception e){
            Log.d(logTag, "숫자가 아님:"+numb+"/"+e.getMessage());
        }
        return n;
    }
    /**
     * Encrypts the stored app_uid with the stored secret_key; with no key saved the result is "".
     */
    public static String encryptUserId(Context ctx){
        String key = Prefs.getString(ctx, "secret_key", "");
        String str = Prefs.getString(ctx, "app_uid", "");
        return AppHelper.encrypt(str, key);
    }
    /**
     * Shared by encrypt and decrypt, so text encrypted by one can be decrypted by the other with
     * the same key.
     */
    public static byte[] iv = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Reverses encrypt: Base64 DEFAULT decoding, then AES/CBC/PKCS5Padding with the shared iv. An
     * empty key returns "". A 27-character key is extended the same way as in encrypt. Unlike
     * encrypt, every crypto failure is thrown to the caller. The key's UTF-8 bytes must be 16, 24
     * or 32 long, or init throws InvalidKeyException.
     */
    public static String decrypt(String str, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if(key.equals("")) return "";
        if(key.length()==27) key += makeKeySuffix();
        byte[] encryptData = Base64.decode(str, 0);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec newKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        return new String(cipher.doFinal(encryptData),"UTF-8");
    }
    @SuppressLint("TrulyRandom")
    public static String encrypt(String str, String key)
    {
        if(key.equals("")) return "";
        String data = "";
        try {
            // The same fixed suffix is appended on each call, so encrypt and decrypt build the
            // same key from one stored 27-character value.
            if(key.length()==27) key += makeKeySuffix();

            byte[] textBytes = str.getBytes("UTF-8");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
            data = Base64.encodeToString(cipher.doFinal(textBytes), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void cancelNotification(Context ctx, int id) {
        NotificationManager ns = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ns.cancel(id);
    }
    /**
     * Starts the launcher activity in a cleared task and then ends the process. The start request
     * has to be issued before exit(0), because nothing in this process runs after that.
     * MainActivity.appContext must be set.
     */
    public static void restartApp(){
        Context ctx = MainActivity.appContext;
        ctx.startActivity(Intent.makeRestartActivityTask(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent()));
        Runtime.getRuntime().exit(0);
    }
    /**
     * Falls back to "1.0" if the package cannot be found.
     */
    public static String getAppVersion(Context ctx){

        String version = "1.0";
        try {
            PackageInfo i = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = i.versionName;
        } catch(PackageManager.NameNotFoundException e) { }
        return version;
    }

    /**
     * A stored auto_login value overrides the ServerConfig default; until the user saves one, the
     * default applies.
     */
    public static Boolean getAutoLogin(Context ctx){
        Boolean autoLogin = ServerConfig.defaultAutoLogin;		// 디폴트값

        if(Prefs.contains(ctx, "auto_login")){
            autoLogin = Prefs.getBoolean(ctx, "auto_login", false);
        }
        return autoLogin;
    }
    /**
     * "tw" becomes language zh with country TW, and "zh" is pinned to CN; other codes keep the
     * app's default country. The result is saved as "lang_country", such as "zh_TW", which
     * getLocaleTag returns from then on. MainActivity is then relaunched in a cleared task so
     * screens reload with the new resources.
     */
    public static void changeLanguage(Context ctx, String lang){
        String country = ByappsApplication.defaultCountry;
        if(lang.equals("tw")){ lang = "zh"; country = "TW"; }
        else if(lang.equals("zh")){ country = "CN"; }

        Locale newLocale = new Locale(lang, country);
        Locale.setDefault(newLocale);
        Configuration conf = new Configuration();
        conf.setLocale(newLocale);

        ctx.getResources().updateConfiguration(conf, ctx.getResources().getDisplayMetrics());
        Prefs.setString(ctx, "set_lang", lang+"_"+country);

        Intent gotoMain = new Intent(ctx, MainActivity.class);
        gotoMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(gotoMain);
    }
    /**
     * Builds a short suffix from a fixed loop, so every call returns the same string; only encrypt
     * and decrypt use it.
     */
    private static String makeKeySuffix(){
        String str = "";

        for(int i=7; i>=0; i--){
            if(str.equals("")) str = ""+i;
            if(str.equals(""+i)) str+= (i-6);
            if(i<4) str+= (""+i+(i-3));
            if(i<4) str+= (""+i);
            if(str.length()==5) break;
        }
        return str;
    }

    /**
     * Moves a reminder time that falls in 21:00~08:00 out of the window. From 21:00 to 23:59 it
     * goes back to 20:50 of that day, unless the reminder is due within an hour, in which case 4
     * hours are added and the result is checked again. From 00:00 to 07:59 it goes to 08:10 of
     * that day. Example: a reminder 30 minutes ahead at 22:30 becomes 02:30 on the next date, then
     * 08:10 of that morning.
     */
    public static long adjustReminderTime(long timeat){		// 21:00 ~ 08:00 사이면 20:50 또는 08:10 으로 세팅

        Date date = new Date(timeat);
        String curTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if(isTimeBetween("21:00", "08:00", curTime)){
            Date adjTime = null;
            String dateString = "";
            Long nowMili = System.currentTimeMillis();
            long diff = timeat-nowMili;
            // Zero-padded times let the string compare pick out 21:00–23:59 from the rest of the
            // window.
            if(isLaterTime("20:59", curTime)){	// 21:00 ~ 23:59
                if(diff<=0||diff<3600000){// +4시간
                    return adjustReminderTime(timeat + (4 * 60 * 60 * 1000));
                }
                dateString = new SimpleDateFormat("yyyy-MM-dd 20:50:00.0", Locale.getDefault()).format(date);
            }else dateString = new SimpleDateFormat("yyyy-MM-dd 08:10:00.0", Locale.getDefault()).format(date);
            // The pattern fills in the fixed clock time, so Timestamp.valueOf reads that date at
            // 20:50 or 08:10 in the default time zone.
            adjTime = Timestamp.valueOf(dateString);
            return adjTime.getTime();
        }
        return 	timeat;
    }
    /**
     * Moves times from 21:00 to 07:59 to 08:MM with a random minute from 0 to 58, which spreads
     * the moved times across that hour. For 21:00–23:59, four hours are added first to reach the
     * next date, so 22:15 becomes 08:MM on the next day. Times from 08:00 to 20:59 are returned
     * unchanged.
     */
    public static long adjustMorningTime(long timeat){		// 아침 조용한 시간 방지

        Date date = new Date(timeat);
        String curTime = new SimpleDateFormat("HHmm", Locale.getDefault()).format(date);
        int intTime = AppHelper.parseIntSafe(curTime);

        Date adjTime = null;
        String tail = (int)(Math.random()*59.0)+"";

        String dateString = "";
        // 21:00 ~23:59
        if(intTime>=2100&&intTime<=2359){
            dateString = new SimpleDateFormat("yyyy-MM-dd 08:"+tail+":00.0", Locale.getDefault()).format(new Date(timeat+(4 * 60 * 60 * 1000)));
        }else if(intTime>=0&&intTime<800){	// 00:00~07:59
            dateString = new SimpleDateFormat("yyyy-MM-dd 08:"+tail+":00.0", Locale.getDefault()).format(date);
        }else{
            return timeat;
        }
        adjTime = Timestamp.valueOf(dateString);
        return 	adjTime.getTime();
    }
    /**
     * Creates the "realcoco" group and four channels on API 26 and later. "message" and "retarget"
     * are high importance, and their vibration, sound and lights follow the arguments. "reminder"
     * and "lockscreen" are silent, minimum-importance channels hidden on the lock screen. Android
     * keeps a channel's alert settings once the channel exists, so later calls with other switches
     * do not change them.
     */
    public static void createNotificationChannels(Context ctx, boolean mVibrate, boolean mSound, boolean mLights){
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mNotificationManager.createNotificationChannelGroup(new NotificationChannelGroup("realcoco", ctx.getString(R.string.settings_menu_push_detail)));
        NotificationChannel messageChannel = new NotificationChannel("message",ctx.getString(R.string.settings_menu_message),NotificationManager.IMPORTANCE_HIGH);
        messageChannel.setDescription(ctx.getString(R.string.push_agree_txt));
        messageChannel.setGroup( "realcoco" );
        if(mVibrate){
            messageChannel.enableVibration(true);
            // Vibration pattern in milliseconds: wait, vibrate, wait, vibrate. The retarget
            // channel adds one more pair, so it can be told apart.
            messageChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
        }else{
            messageChannel.enableVibration(false);
        }
        // With mSound false no sound is set on the channel, so it keeps the default sound of a
        // high-importance channel.
        if(mSound){
            messageChannel.setSound(defaultSoundUri, null);
        }
        if(mLights){
            messageChannel.enableLights(true);
            messageChannel.setLightColor(Color.RED);
        }else{
            messageChannel.enableLights(false);
        }
        messageChannel.setShowBadge(true);
        messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(messageChannel);

        NotificationChannel retarget = new NotificationChannel("retarget", ctx.getString(R.string.settings_menu_retarget), NotificationManager.IMPORTANCE_HIGH);
        retarget.setDescription(ctx.getString(R.string.retarget_agree_txt));
        retarget.setGroup( "realcoco" );
        if(mVibrate) {
            retarget.enableVibration(true);
            retarget.setVibrationPattern(new long[]{100, 200, 100, 200, 100, 200});
        }else{
            retarget.enableVibration(false);
        }
        if(mSound){
            retarget.setSound(defaultSoundUri, null);
        }
        if(mLights){
            retarget.enableLights(true);
            retarget.setLightColor(Color.BLUE);
        }else{
            retarget.enableLights(false);
        }
        retarget.setShowBadge(true);
        // Retarget content is hidden on a secure lock screen (PRIVATE), while message content is
        // shown in full (PUBLIC).
        retarget.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(retarget);

        NotificationChannel reminder = new NotificationChannel("reminder", ctx.getString(R.string.settings_menu_reminder), NotificationManager.IMPORTANCE_MIN); // silent channel
        reminder.setDescription(ctx.getString(R.string.reminder_agree_txt));
        reminder.setGroup( "realcoco" );
        reminder.enableVibration(false);
        reminder.enableLights(false);
        reminder.setShowBadge(false);
        reminder.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        mNotificationManager.createNotificationChannel(reminder);

        NotificationChannel lockscreen = new NotificationChannel("lockscreen", ctx.getString(R.string.settings_menu_lock), NotificationManager.IMPORTANCE_MIN); // silent channel
        lockscreen.setGroup("realcoco");
        lockscreen.enableVibration(false);
        lockscreen.enableLights(false);
        lockscreen.setShowBadge(false);
        lockscreen.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        mNotificationManager.createNotificationChannel(lockscreen);
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: 3 dp at density 2.5 is 7.5 and
     * becomes 8.
     */
    public static int dpToPx(Context ctx, float dp){
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A BitmapDrawable hands back its own bitmap without redrawing. Any other drawable is drawn at
     * its intrinsic size onto a new ARGB_8888 bitmap, as for the launcher icon used as the large
     * notification icon.
     */
    public static Bitmap drawableToBitmap (final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Counts whole 24-hour periods from midnight of a yyyyMMdd date to now, rounding down; 36
     * hours after that midnight gives 1.
     */
    public static int daysSince(String from) {
        int n = 0;
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date frDate = null;
        try {
            frDate = formatter.parse(from);
        } catch (Exception e) {}
        long checkTime = System.currentTimeMillis() - frDate.getTime();
        n = (int) (checkTime / (24*60*60*1000)) ;
        return n;
    }

    /**
     * The expiry is timeValid seconds from now, formatted like "Thu, 01-Jan-1970 00:00:00 GMT".
     * Locale.US keeps the day and month names in English whatever the device language.
     */
    public static String getCookieExpires(int timeValid) { // in seconds (1 hour = 60 minutes = 3,600 seconds)
        Date dt = new Date();
        dt.setTime(dt.getTime() + (timeValid * 1000));

        DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(dt);
    }

    /**
     * Flag 0 on API 24 and later is legacy mode, so both branches parse the HTML the same way.
     */
    public static Spanned fromHtmlText(String str) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(str, 0);
        } else {
            result = Html.fromHtml(str);
        }
        return result;
    }
    /**
     * On API 23 and later the color resolves against the context's theme, so theme attributes in
     * color resources are honoured.
     */
    public static int getColorCompat(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, context.getTheme());
        } else {
            return context.getResources().getColor(resId);
        }
    }
    /**
     * A stored value that contains "expires" is removed and read as "". Other values are returned
     * as they are, with "" when the key is missing.
     */
    public static String getPrefAndClearExpired(Context ctx, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String val = prefs.getString(key, "");

        if(val.contains("expires")){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(key);
            prefsEditor.commit();
            val = "";
        }
        return val;
    }

    public static String getRootDomain(String urlStr) {

        String host = "appmaker.example";
        try {
            URL url = new URL(urlStr);
            host = url.getHost();
        } catch (Exception e) {
        }

        String domain = host;
        // The match is case-sensitive and anchored at the end of the host. The first label may
        // hold letters, digits and "-", and the tail covers one-letter runs, a co/pe/or/ne/re
        // second level, and ".kr".
        Pattern cutDomain = Pattern.compile("[a-z-0-9]+\\.([a-z]|(co|pe|or|ne|re)\\.([a-z])|([a-z]\\.kr))+$");
        Matcher matcher = cutDomain.matcher(host);
        if (matcher.find()) {
            domain = "."+matcher.group(0);
        }

        // For this one domain the full host is kept instead of the shortened match.
        if (domain.equals(".cafe24.com")) domain = "."+host;
        // Collapses the first ".m." into ".", so a mobile-subdomain part does not stay in the
        // result.
        return domain.replaceFirst("\\.m\\.", ".");
    }
    /**
     * A saved "set_lang" wins. Otherwise the resource locale's language is joined to
     * Locale.getDefault()'s country, which changeLanguage also sets.
     */
    public static String getLocaleTag(Context ctx){
        String lang = Prefs.getString(ctx, "set_lang", "");
        if(lang.equals("")){
            return ctx.getResources().getConfiguration().locale.getLanguage() + "_" + Locale.getDefault().getCountry();
        }else{
            return lang;
        }
    }
    /**
     * Returns the two-letter code from the locale tag, except that Taiwanese Chinese ("zh_TW")
     * becomes "tw", matching what changeLanguage accepts. The tag needs at least two characters.
     */
    public static String getLanguageShort(Context ctx){
        String lang = getLocaleTag(ctx);
        if(lang.startsWith("zh")&&lang.contains("_TW")) lang = "tw";
        return lang.substring(0, 2);
    }
    /**
     * Formatting with Locale.KOREA keeps ASCII digits, so parseInt always succeeds.
     */
    public static int generateNotificationId(){
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("MMddHHmmss", Locale.KOREA).format(now));
    }
    /**
     * Form-encodes in UTF-8, so spaces become "+"; "" is returned only if UTF-8 is unsupported.
     */
    public static String urlEncode(String val){

        try{
            return  URLEncoder.encode(val, "UTF-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return "";
    }
    public static void goMainWeb(String urlStr){		// 메인 최상위 웹으로 URL 띄움
        goMainWebPage(urlStr, null, false);
    }

    /**
     * Loads a URL in MainActivity's web fragment. With isNewPage set, and with two pages in the
     * view pager, it switches to page 1 first. A missing activity or web view, or any exception,
     * is sent through sendDebugLog with restart on. The app then restarts after the server
     * acknowledges the report. MainActivity.appContext must be the running MainActivity, or the
     * cast fails and goes to that error path.
     */
    public static void goMainWebPage(String urlStr, String referer, boolean isNewPage){		// 메인 최상위 웹으로 URL 띄움
        try{
            MainActivity act = (MainActivity) MainActivity.appContext;
            Log.d(logTag, "URL:"+urlStr+" | "+isNewPage);
            String err = "";
            if(act!=null){
                if(isNewPage&&act.viewPager.getChildCount()==2)
                    act.viewPager.setCurrentItem(1, true);
                if(act.webFragment.webView!=null)
                    act.webFragment.webView.openAddressWithReferer(urlStr, referer);
                else err = "Funlib.goMainWeb mWebView null";
            }else err = "Funlib.goMainWeb mAct null";
            if(!err.equals("")) sendDebugLog(null, true, err);
        }catch(Exception e){
            e.printStackTrace();
            sendDebugLog(e, true, "Funlib.goMainWeb");
        }
    }

}
