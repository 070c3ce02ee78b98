/*
 * Handles the server's reply to the retarget check posted by NotiReceiver.handleRetargetCheck. It
 * parses the reply as JSON and branches on the result code. Code 1 shows the retarget
 * notification, loading the entry's thumbnail first when there is one, and may schedule the next
 * retarget. Code 2 shows nothing but may schedule the next retarget after 10. Any other code only
 * logs the server's message.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything that showing the notification and scheduling the next retarget need is captured at
 * construction, because the reply arrives after onReceive has returned.
 */
class RetargetCheckListener implements Response.Listener<String> {
    final NotiReceiver receiver;
    final JSONObject retargetData;
    final Context context;
    final Intent intent;
    final RetargetApi retargetApi;
    final int retarget_no;
    RetargetCheckListener(NotiReceiver receiver, JSONObject retargetData, Context context, Intent intent, RetargetApi retargetApi, int retarget_no) {
        this.receiver = receiver;
        this.retargetData = retargetData;
        this.context = context;
        this.intent = intent;
        this.retargetApi = retargetApi;
        this.retarget_no = retarget_no;
    }

    @Override
    public void onResponse(String s) {
        Log.d(receiver.logTag, "response:" + s);

        try {
            final JSONObject response = new JSONObject(s);
            Log.d(receiver.logTag, "result:" + response.getInt("result"));
            if(response.getInt("result") == 1) {
                Log.d(receiver.logTag, retargetData.toString());
                final JSONObject data = retargetData.getJSONObject("data");
                // An empty thum skips the download. Either way, result 1 shows exactly one
                // notification, through ThumbnailLoadListener, ThumbnailErrorListener or the
                // direct call.
                if (!data.getString("thum").equals("")) {
                    Response.Listener<Bitmap> listener = new ThumbnailLoadListener(this, data, response);

                    Response.ErrorListener errorListener = new ThumbnailErrorListener(this, data, response);

                    ImageRequest request = new ImageRequest(data.getString("thum"), listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                    RequestManager.getInstance(context).getRequestQueue().add(request);
                } else
                    receiver.showRetargetNotification(context, intent, data, response, null);

                // 다음 리타겟팅
                if (response.getInt("next_retarget_time") > 0) {
                    // next_retarget_time is multiplied by 3600 before scheduling, so a value of 2
                    // is passed as 7200. The next entry is always retarget_no + 1.
                    retargetApi.scheduleRetarget(retarget_no + 1, response.getInt("next_retarget_time") * 3600);
                }
            } else if(response.getInt("result") == 2) {
                if (response.getInt("next_retarget_time") > 0) {
                    // Here a positive next_retarget_time only enables scheduling; the delay passed
                    // is always 10, not the server's value.
                    retargetApi.scheduleRetarget(retarget_no + 1, 10);
                }
            } else {
                Log.d(receiver.logTag, response.getString("message"));
            }
        } catch (JSONException e) {
            Log.d(receiver.logTag, "jsonexception:" + e.getMessage());
        }
    }
}
