/*
 * Receives the downloaded thumbnail and passes it, with the retarget entry and the server reply,
 * to showRetargetNotification, using the receiver, context and intent held by the
 * RetargetCheckListener that started the request.
 */
package com.daldaro.realcoco;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

class ThumbnailLoadListener implements Response.Listener<Bitmap> {

    final RetargetCheckListener listener;
    final JSONObject data;
    final JSONObject response;

    ThumbnailLoadListener(RetargetCheckListener listener, JSONObject data, JSONObject response) {
        this.listener = listener;
        this.data = data;
        this.response = response;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        Log.d(listener.receiver.logTag, "a-1");
        listener.receiver.showRetargetNotification(listener.context, listener.intent, data, response, bitmap);
    }
}
