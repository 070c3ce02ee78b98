/*
 * Handles broadcast intents that carry a msg_type extra: reminder and popbanner messages,
 * retarget_check triggers, and every other type, which is treated as a retarget notification.
 * onReceive gates each path on stored preferences (pushEnable, ps_reminder, ps_retarget). It then
 * either shows a notification through AppHelper.showPushNotification after an optional image
 * download, or, for retarget_check, gets the current entry from RetargetApi and posts it to the
 * server. RetargetCheckListener handles the server's reply; it calls back into
 * showRetargetNotification and schedules the next retarget. All requests use the shared Volley
 * queue from RequestManager.
 */
package com.daldaro.realcoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotiReceiver extends BroadcastReceiver {
    /**
     * Also read by RetargetCheckListener and ThumbnailLoadListener, so their log lines carry this
     * receiver's tag.
     */
    String logTag = "*>NotiReceiver";

    /**
     * Builds the retarget notification from the server's retarget_msg template and the retarget
     * entry in data, and writes the extras that showPushNotification reads onto the received
     * intent. #USER# becomes the stored userName, or the built-in default when none is stored, and
     * #PRODUCT# becomes data's title. For example, '#USER#, #PRODUCT# is waiting' with userName A
     * and title B yields 'A, B is waiting'. A JSONException stops the extras part way, but the
     * notification is still shown with whatever extras were already set.
     */
    final void showRetargetNotification(Context context, Intent intent, JSONObject data, JSONObject response, Bitmap bitmap) {
        try {
            String retarget_msg = response.getString("retarget_msg");
            String userName = Prefs.getString(context, "userName", "회원");
            retarget_msg = retarget_msg.replace("#USER#", userName);
            retarget_msg = retarget_msg.replace("#PRODUCT#", data.getString("title"));
            Log.d(logTag, "msg:" + retarget_msg);

            intent.putExtra("title", context.getString(R.string.app_name));
            intent.putExtra("notice_title", "");
            intent.putExtra("msg", retarget_msg);
            intent.putExtra("msg_type", "retarget");
            intent.putExtra("popup", "");
            intent.putExtra("image_url", data.getString("thum"));
            intent.putExtra("short_cut", data.getString("link"));
            intent.putExtra("text_color", "");
            // These fields are set to empty values so they overwrite anything the incoming intent
            // carried under the same keys.
            intent.putExtra("msg_idx", "");
            intent.putExtra("set_time_count", 0);
        } catch (JSONException e) {
            Log.d(logTag, "efefe:" + e.getMessage());
        }

        AppHelper.showPushNotification(context, null, intent, bitmap);
    }

    /**
     * Posts app_op retarget_push with send_no to push_checker.php to report that this retarget was
     * shown. The reply is only logged, and errors are ignored.
     */
    private void reportRetargetSent(final Context context, final int send_no) {
        final String app_uid = Prefs.getString(context, "app_uid", "");
        final String app_lang = AppHelper.getLanguageShort(context);
        StringRequest updateReq = new StringRequest(StringRequest.Method.POST, ServerConfig.serverUrl + "/API6.0/push_checker.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(logTag, s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_op", "retarget_push");
                params.put("app_id", "realcoco");
                params.put("app_uid", app_uid);
                params.put("app_os", "android");
                params.put("app_ver", AppHelper.getAppVersion(context));
                params.put("app_lang", app_lang);
                params.put("send_no", send_no + "");
                return params;
            }
        };
        RequestManager.getInstance(context).getRequestQueue().add(updateReq);
    }

    /**
     * Reads the stored retarget_no (0 when none) and gets the matching entry from RetargetApi.
     * When the entry's result flag is true, it posts the entry to app_retarget_check_new.php, with
     * send_code taken from the entry's code field. RetargetCheckListener receives the reply and
     * holds the same retargetData, intent and retarget_no, so it can show the notification and
     * schedule retarget_no + 1.
     */
    private void handleRetargetCheck(final Context context, final Intent intent) {
        final String app_uid = Prefs.getString(context, "app_uid", "");
        final String device_id = Prefs.getString(context, "device_id", "");
        final String app_gaid = Prefs.getString(context, "app_gaid", "");
        final String mem_id = Prefs.getString(context, "byappsID", "");
        final String mem_type = Prefs.getString(context, "mem_type", "1");
        final String app_lang = AppHelper.getLanguageShort(context);
        final int retarget_no = Prefs.getInt(context, "retarget_no", 0);

        RetargetApi retargetApi = new RetargetApi(context);
        JSONObject retargetData = retargetApi.getRetarget(retarget_no);

        Log.d(logTag, "retargetData:" + retargetData.toString());

        Log.d(logTag, "retarget_no:" + String.valueOf(retarget_no));

        try {
            // When result is false, no request is sent, so this call shows nothing and schedules
            // nothing. A missing key throws JSONException, which ends the method without a
            // request.
            if(retargetData.getBoolean("result")) {
                final JSONObject data = retargetData.getJSONObject("data");
                final String code = data.getString("code");

                Map<String, String> params = new HashMap<String, String>();
                params.put("op", "fetch");
                params.put("app_id", "realcoco");
                params.put("app_uid", app_uid);
                params.put("app_gaid", app_gaid);
                params.put("device_id", device_id);
                params.put("app_os", "android");
                params.put("app_ver", AppHelper.getAppVersion(context));
                params.put("app_lang", app_lang);
                params.put("mem_id", mem_id);
                params.put("mem_type", mem_type);
                params.put("send_no", retarget_no + "");
                params.put("send_code", code + "");

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                };

                // The listener gets this receiver so it can call showRetargetNotification and use
                // logTag after onReceive has returned.
                StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, ServerConfig.serverUrl + "/API6.0/app_retarget_check_new.php", new RetargetCheckListener(this, retargetData, context, intent, retargetApi, retarget_no), errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("op", "fetch");
                        params.put("app_id", "realcoco");
                        params.put("app_uid", app_uid);
                        params.put("app_gaid", app_gaid);
                        params.put("device_id", device_id);
                        params.put("app_os", "android");
                        params.put("app_ver", AppHelper.getAppVersion(context));
                        params.put("app_lang", app_lang);
                        params.put("mem_id", mem_id);
                        params.put("mem_type", mem_type);
                        params.put("send_no", retarget_no + "");
                        params.put("send_code", code + "");
                        return params;
                    }
                };
                RequestManager.getInstance(context).getRequestQueue().add(stringRequest);
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // msg_type must be present in the extras, because the dispatch below calls methods on it.
        final Bundle bundle = intent.getExtras();
        String msg_type = bundle.getString("msg_type");

        Log.d(logTag, "onReceive:" + bundle.getString("msg_type"));

        Boolean pushEnable = Prefs.getBoolean(context, "pushEnable", false);
        // ps_retarget and ps_reminder default to true, so those notifications are allowed unless
        // they are turned off. pushEnable defaults to false and blocks every path.
        Boolean retargetEnable = Prefs.getBoolean(context, "ps_retarget", true);

        AppHelper.sendDebugLog(null, false, "okik");

        // With push disabled, retarget_check falls through: it matches neither substring test and
        // is stopped by the pushEnable check below.
        if(msg_type.equals("retarget_check") && pushEnable) {
            handleRetargetCheck(context, intent);
            return;
        }

        // The substring match sends any type containing _reminder or popbanner, for example
        // x_reminder, down this path. This path always returns, so reminders never reach the
        // retarget report below.
        if(msg_type.contains("_reminder") || msg_type.contains("popbanner")) {
            Boolean reminderEnable = Prefs.getBoolean(context, "ps_reminder", true);
            if(pushEnable && reminderEnable) {
                final String image_url = bundle.getString("image_url");
                // Without an image the notification is shown immediately. With one, either
                // listener shows it, with the bitmap on success and without it on failure.
                if(image_url == null || image_url.equals("")) {
                    Log.d(logTag, "3");
                    AppHelper.showPushNotification(context, null, intent, null);
                    return;
                }

                Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        Log.d(logTag, "1");
                        AppHelper.showPushNotification(context, null, intent, bitmap);
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(logTag, "2");
                        AppHelper.showPushNotification(context, null, intent, null);
                    }
                };

                ImageRequest request = new ImageRequest(image_url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                RequestManager.getInstance(context).getRequestQueue().add(request);
            }

            return;
        }

        // Every other msg_type is handled as a retarget notification and needs both push and
        // retarget enabled.
        if(!pushEnable || !retargetEnable)
            return;

        // set_time_count is reported as send_no and is 0 when the extra is absent. It is reported
        // before the image download starts, so the report is sent even if the download fails.
        int set_time_count = intent.getIntExtra("set_time_count", 0);
        final String image_url = bundle.getString("image_url");

        reportRetargetSent(context, set_time_count);

        if(image_url == null || image_url.equals("")) {
            Log.d(logTag, "6");
            AppHelper.showPushNotification(context, null, intent, null);
            return;
        }

        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                Log.d(logTag, "4");
                AppHelper.showPushNotification(context, null, intent, bitmap);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "5");
                AppHelper.showPushNotification(context, null, intent, null);
            }
        };

        ImageRequest request = new ImageRequest(image_url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }
}
