/*
 * Receives Firebase data messages and, depending on the stored pushEnable flag and the msg_type
 * field, reports the message's receipt to a push-checker endpoint, shows a notification, or both.
 * onMessageReceived is the entry point and routes enabled messages to sendNotification.
 * sendNotification may call reportPushCheck, then downloads any image through the shared Volley
 * queue from RequestManager and hands the result to AppHelper.showPushNotification. A failed
 * download still shows the notification, only without a bitmap. New FCM tokens are passed to the
 * MainActivity instance held in MainActivity.appContext.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MyFireBaseMessagingService  extends FirebaseMessagingService {
    String logTag = "*>MyFireBaseMessagingService";

    /*
     * Reports the push back when needed and shows the notification,
     * loading the image first if the message has one.
     */
    private void sendNotification(final RemoteMessage remoteMessage, final Context context) {

        Log.d(logTag, "sendNotification:" + remoteMessage.toString());

        // All four values come from the data map. msg_type has equals called on it below, so it
        // must be present; the other three may be null.
        final String msg_type = remoteMessage.getData().get("msg_type");
        String msg_idx = remoteMessage.getData().get("msg_idx");
        String image_url = remoteMessage.getData().get("image_url");
        String pushBack = remoteMessage.getData().get("push_back");

        // is_alive only reports back, it shows nothing
        if(msg_type.equals("is_alive")) {
            // The short_cut value is passed as reportPushCheck's checker URL, so an empty
            // short_cut falls back to the default push_checker.php address there.
            String description = remoteMessage.getData().get("short_cut");
            reportPushCheck(context, msg_idx, msg_type, description);
            return;
        }

        if(msg_type.equals("naverlive")) {
            Log.d(logTag, "naverlive");
            // naverlive always reports, unlike the other types, which report only when push_back
            // is Y. An api_url in the payload overrides the default checker.
            String url = ServerConfig.serverUrl + "/API6.0/push_checker.php";

            if(remoteMessage.getData().containsKey("api_url"))
                url = remoteMessage.getData().get("api_url");

            // The receipt report does not wait on the image download; both requests go onto the
            // same queue independently.
            reportPushCheck(context, msg_idx, msg_type, url);

            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    AppHelper.showPushNotification(context, remoteMessage, null, bitmap);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppHelper.showPushNotification(context, remoteMessage, null, null);
                }
            };

            // A maxWidth and maxHeight of 0 make Volley decode the image at full size, and
            // ARGB_8888 keeps the alpha channel.
            ImageRequest request = new ImageRequest(image_url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            RequestManager.getInstance(context).getRequestQueue().add(request);
            // Returning here skips the push_back check and the generic image path below, so a
            // naverlive message is reported only once.
            return;
        }


        // The null-safe comparison lets a message without push_back skip reporting instead of
        // failing.
        if("Y".equals(pushBack)) {
            String trackingUrl = ServerConfig.serverUrl + "/API6.0/push_checker.php";
            if(remoteMessage.getData().containsKey("api_url"))
                trackingUrl = remoteMessage.getData().get("api_url");

            reportPushCheck(context, msg_idx, msg_type, trackingUrl);
        }

        // A missing or empty image_url shows the notification at once. Otherwise it is shown from
        // one of the two listeners, with the bitmap on success or without it on error, so exactly
        // one notification appears either way.
        if(image_url == null || image_url.equals("")) {
            AppHelper.showPushNotification(context, remoteMessage, null, null);
        } else {

            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    AppHelper.showPushNotification(context, remoteMessage, null, bitmap);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppHelper.showPushNotification(context, remoteMessage, null, null);
                }
            };

            ImageRequest request = new ImageRequest(image_url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            RequestManager.getInstance(context).getRequestQueue().add(request);
        }
    }

    // Posts the receipt of a push to the checker URL (the default one when empty)
    private void reportPushCheck(Context context, final String msg_idx, final String msg_type, String checkerUrl) {
        String app_lang = AppHelper.getLanguageShort(context);
        final String app_uid = Prefs.getString(context, "app_uid", "");
        final String app_gaid = Prefs.getString(context, "app_gaid", "");
        // The fallback divides currentTimeMillis by 1000, so leave_time is in seconds whether or
        // not leaveTime was stored.
        final long leave_time = Prefs.getLong(context, "leaveTime", System.currentTimeMillis()/1000);
        if(checkerUrl.equals(""))
            checkerUrl = ServerConfig.serverUrl + "/API6.0/push_checker.php";

        // The response and any error are ignored, so nothing waits on this report and a failure is
        // silent.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // Volley calls getParams when it builds the form body, so the values captured in the final
        // locals are what get sent. app_op is fixed to rvc here, while NotiReceiver's retarget
        // report uses retarget_push.
        StringRequest updateReq = new StringRequest(StringRequest.Method.POST, checkerUrl, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "realcoco");
                params.put("app_uid", app_uid);
                params.put("app_gaid", app_gaid);
                params.put("app_op", "rvc");
                params.put("app_os", "android");
                params.put("app_ver", AppHelper.getAppVersion(context));
                params.put("app_lang", app_lang);
                params.put("msg_type", msg_type);
                params.put("msg_idx", msg_idx);
                params.put("leave_time", leave_time + "");
                return params;
            }
        };
        RequestManager.getInstance(context).getRequestQueue().add(updateReq);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
            // Messages whose data map is empty are ignored entirely.
            if (remoteMessage.getData().size() > 0) {
                // pushEnable defaults to false, so nothing is shown until the preference has been
                // stored as true.
                Boolean pushEnable = Prefs.getBoolean(this, "pushEnable", false);

                // With push disabled, is_alive checks are still reported
                if(!pushEnable) {
                    final String msg_type = remoteMessage.getData().get("msg_type");
                    String msg_idx = remoteMessage.getData().get("msg_idx");

                    if(msg_type.equals("is_alive")) {
                        String description = remoteMessage.getData().get("short_cut");
                        reportPushCheck(this, msg_idx, msg_type, description);
                    }
                } else
                    sendNotification(remoteMessage, this);
            }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(logTag, "onNewToken:" + s);
        if(s != null && !s.equals("") && MainActivity.appContext != null)	// 앱이 떠 있지 않으면 다음 시작 때 fetchPushToken 이 보냄
            ((MainActivity)MainActivity.appContext).sendPushToken(s);
    }
}
