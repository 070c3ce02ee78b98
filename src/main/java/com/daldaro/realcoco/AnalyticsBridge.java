/*
 * Gives page JavaScript two calls that forward to Firebase Analytics: logging an event with
 * parameters, and setting a user property. Event parameters arrive as a JSON object string and are
 * turned into a Bundle whose value types follow the JSON types.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 웹페이지 → Firebase Analytics 이벤트 전달 (AnalyticsWebInterface)
 */
public class AnalyticsBridge {
    private String logTag = "*>AnalyticsBridge";
    private final FirebaseAnalytics analytics;

    public AnalyticsBridge(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Annotated so a WebView that registered this object can call it from page script; the
     * Analytics instance comes from the constructor's context.
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        analytics.logEvent(name, toBundle(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        analytics.setUserProperty(name, value);
    }

    /**
     * Integers and longs become long values, other numbers become double, and everything else
     * (strings, booleans, nested objects) is stored as its string form. For example,
     * {"qty":2,"price":9.5,"ok":true} gives qty=2L, price=9.5 and ok="true". Null input, or text
     * that is not a JSON object, yields an empty bundle, so the event is still logged without
     * parameters.
     */
    private Bundle toBundle(String jsonParams) {
        Bundle bundle = new Bundle();
        if (jsonParams == null) return bundle;
        try {
            JSONObject json = new JSONObject(jsonParams);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Integer || value instanceof Long) bundle.putLong(key, ((Number) value).longValue());
                else if (value instanceof Number) bundle.putDouble(key, ((Number) value).doubleValue());
                else bundle.putString(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            Log.d(logTag, "params:" + e.getMessage());
        }
        return bundle;
    }
}
