/*
 * Shows a push message as a foreground-service notification with id 8 and a custom layout, and
 * opens MainActivity with the push's URL when the user taps it. The text-only banner is posted
 * right away. If an image URL is given, the image is then fetched through the shared Volley queue,
 * and the banner is rebuilt with the bitmap under the same id so that it replaces the first one.
 * Both versions come from buildBanner, which reads the same extras Bundle.
 */
package com.daldaro.realcoco;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.regex.Pattern;

/**
 * 배너 푸시(popup "P"): 알림 8번으로 띄워 두는 포그라운드 서비스, 누르면 앱에서 URL 열기
 */
public class PushBannerService extends Service {

    /**
     * Runs once for each start request. Returning START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras must be final so that the image listener below can rebuild the banner from
        // them later.
        final Bundle extras = intent.getExtras();
        // Posts the banner without an image first, so the service is in the foreground before the
        // network request starts.
        startForeground(8, buildBanner(extras, null));

        // An absent or empty imgurl skips the request, and the text-only banner stays as the final
        // one.
        String imgurl = extras.getString("imgurl", "");
        if (!imgurl.equals("")) {
            // Runs on Volley's delivery thread. Calling notify with id 8 replaces the banner that
            // startForeground posted instead of adding a second one.
            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(8, buildBanner(extras, bitmap));
                }
            };
            // A failed image download does nothing, so the text-only banner stays on screen.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };
            // In Volley, a maximum width and height of 0 mean the bitmap is decoded at full size
            // without scaling.
            ImageRequest request = new ImageRequest(imgurl, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            RequestManager.getInstance(this).getRequestQueue().add(request);
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the whole notification each time it is called. The same extras give the same text,
     * colours and tap target, and only the image area depends on bitmap.
     */
    private Notification buildBanner(Bundle extras, Bitmap bitmap) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        open.putExtra("openurl", extras.getString("openurl"));
        open.putExtra("openType", extras.getString("openType"));
        open.putExtra("pushCheckIdx", extras.getString("pushCheckIdx"));

        // The app name and the current time label take the place of the system header, and the
        // title row is hidden, so only the message text shows.
        RemoteViews banner = new RemoteViews(getPackageName(), R.layout.noti_style);
        banner.setTextViewText(R.id.push_from, getString(R.string.app_name));
        banner.setTextViewText(R.id.push_time, AppHelper.getCurrentTimeLabel());
        banner.setViewVisibility(R.id.push_title, View.GONE);
        banner.setTextViewText(R.id.push_message, extras.getString("msg"));
        // textColor holds two hex RGB values, text colour then background colour, split on a pipe.
        String textColor = extras.getString("textColor", "");
        if (!textColor.equals("")) {
            // Pattern.quote is needed because split takes a regex, and a bare "|" would match the
            // empty string between every character.
            String[] colorSet = textColor.split(Pattern.quote("|"));
            // Subtracting 0x1000000 from a 24-bit RGB value gives the opaque ARGB int. For
            // example, "ff0000" is 16711680, and 16711680 - 16777216 = -65536, which is 0xFFFF0000
            // (opaque red).
            int pannelColor = Integer.parseInt(colorSet[0], 16) - 0x1000000;
            banner.setTextColor(R.id.push_from, pannelColor);
            banner.setTextColor(R.id.push_time, pannelColor);
            banner.setTextColor(R.id.push_message, pannelColor);
            banner.setInt(R.id.push_pannel, "setBackgroundColor", Integer.parseInt(colorSet[1], 16) - 0x1000000);
        }
        // The image view is made visible only once a bitmap has arrived, so the first banner has
        // no image area.
        if (bitmap != null) {
            banner.setImageViewBitmap(R.id.push_img, bitmap);
            banner.setViewVisibility(R.id.push_img, View.VISIBLE);
        }

        // Posts on the "message" channel. The PendingIntent uses request code 8 with
        // FLAG_UPDATE_CURRENT, so each rebuild replaces the previous extras instead of making a
        // second intent.
        return new NotificationCompat.Builder(this, "message")
                .setSmallIcon(R.drawable.ic_badge)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(extras.getString("msg"))
                .setCustomContentView(banner)
                .setContentIntent(PendingIntent.getActivity(this, 8, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /**
     * The service cannot be bound. It is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
