/*
 * Started service that passes the retarget extras to RetargetApi.scheduleFirst, then stops itself
 * at once. START_NOT_STICKY keeps the system from recreating it after it is killed.
 */
package com.daldaro.realcoco;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 앱 종료시(MainActivity.onDestroy): 관심 상품 알림만 예약해 두고 스스로 종료
 */
public class ClearService extends Service {
    String logTag = "*>ClearService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // The product list must be a JSON array string, and a malformed one is logged and
                // skips scheduling. ps_etiquette defaults to true when the extra is absent.
                new RetargetApi(this).scheduleFirst(intent.getStringExtra("retarget_yn"), new JSONArray(intent.getStringExtra("retarget_mlist")),
                        AppHelper.parseIntSafe(intent.getStringExtra("retarget_time")), intent.getBooleanExtra("ps_etiquette", true));
            } catch (JSONException e) {
                Log.d(logTag, "retarget_mlist:" + e.getMessage());
            }
        }
        // Runs whether or not scheduling succeeded, so the service never stays alive.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
