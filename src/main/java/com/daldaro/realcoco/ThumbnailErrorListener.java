/*
 * When the thumbnail request started by RetargetCheckListener fails, shows the retarget
 * notification without an image, using that listener's receiver, context and intent.
 */
package com.daldaro.realcoco;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

class ThumbnailErrorListener implements Response.ErrorListener {
    final RetargetCheckListener listener;
    final JSONObject data;
    final JSONObject response;

    ThumbnailErrorListener(RetargetCheckListener listener, JSONObject data, JSONObject response) {
        this.listener = listener;
        this.data = data;
        this.response = response;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        listener.receiver.showRetargetNotification(listener.context, listener.intent, data, response, null);
    }
}
