/*
 * Holds the global context, records the device country and registers itself for activity lifecycle
 * callbacks. It counts started activities to tell when the app leaves for the background and when
 * it comes back. On Oreo and later it rebuilds notification channels at start from the saved
 * ps1–ps3 flags. Destroyed activities are dropped from AppHelper's activity registry.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

/**
 * 애플리케이션 (전역 컨텍스트, 실행/복귀 상태, 트래킹값)
 */
public class ByappsApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; null before the application has been created.
     */
    private static Context context;

    public static boolean isRunning;    // 시작 처리(설정 로드) 진행중
    public static boolean isDebugMode = false;
    public static String defaultCountry = "";

    public int orientationMode = 0;     // 기본 화면방향(0:세로 1:가로 2:반전세로 3:반전가로)
    public int rotation = 0;
    public String trackingCode = "";    // pop_/push_/retarget_ 유입 코드(통계 전송용)

    /**
     * Rises in onActivityStarted and falls in onActivityStopped; zero means no activity is
     * visible.
     */
    private int startedCount = 0;
    /**
     * Set when the count drops to zero and cleared by isAppReturning, so each return is reported
     * once.
     */
    private boolean wentBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        isRunning = true;
        defaultCountry = Locale.getDefault().getCountry();
        registerActivityLifecycleCallbacks(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppHelper.createNotificationChannels(this, Prefs.getBoolean(this, "ps1", false),
                    Prefs.getBoolean(this, "ps2", false), Prefs.getBoolean(this, "ps3", false));
        }
    }

    public static Context getAppContext() {
        return context;
    }

    // 백그라운드에서 다시 돌아온 경우(1회)
    public boolean isAppReturning() {
        // Read-and-clear: the first call after a return gives true, later calls give false until
        // the app goes to the background again.
        boolean returning = wentBackground;
        wentBackground = false;
        return returning;
    }

    // 보이는 화면이 하나뿐이면 떠나는 순간 앱이 백그라운드로 감
    public boolean isAppLeaving() {
        // Meant to be asked while the caller is still started; a count of 1 means its stop will
        // take the count to zero. When one activity opens another, the new one starts before the
        // old one stops, so the count is briefly 2.
        return startedCount <= 1;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            wentBackground = true;
            // Stored in seconds, not milliseconds.
            Prefs.setLong(this, "leaveTime", System.currentTimeMillis() / 1000); // app_log, push_checker 의 leave_time
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing through the values view drops the first registry entry that maps to this
        // activity; the key is not needed.
        AppHelper.activityRegistry.activities.values().remove(activity);
    }
}
