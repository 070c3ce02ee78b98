/*
 * Robolectric tests run the app's push pipeline end to end against a local stub backend. push()
 * builds messages and receive() delivers them on a worker thread. Results are read from the shadow
 * notification and alarm managers, from started activities and services, and from the request log
 * BackendStub.calls. State is shared through Prefs, static fields and that log, so most tests call
 * start() first. Cases that depend on the time of day move the main looper's clock with at()
 * before acting, which lets alarm trigger times be compared against exact values.
 */
package com.daldaro.realcoco;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push receipt, notification taps, reminders, popups and retargeting. The app's clock is Robolectric's (see at()). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.daldaro.realcoco")
public class PushTest {
    /**
     * The stub backend logs this path when the app reports a push as received or opened;
     * calls(CHECK) counts those reports.
     */
    static final String CHECK = "/API6.0/push_checker.php";
    /**
     * Both %s slots take the stub backend's base URL, so the thumbnail and link resolve against
     * the local server; retargetListAndScheduling derives a second product by replacing the code
     * text.
     */
    static final String P001 = "{\"code\":\"P001\",\"thum\":\"%s/img/prod1.png\",\"title\":\"러블리 니트 가디건 $29\",\"link\":\"%s/shop/product.html?no=P001\"}";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A push as the backend sends it (every key present), with some keys replaced. */
    static RemoteMessage push(String... kv) {
        // Defaults are flat pairs, key at even index and value at odd index. The #USER# in msg is
        // expected to become userName, so "코코" yields "코코님 새 소식". push_back "Y" is the case that
        // reports receipt to CHECK.
        String[] d = {"title", "", "notice_title", "", "msg", "#USER#님 새 소식", "msg_type", "push", "msg_idx", "", "popup", "",
                "image_url", "", "short_cut", "", "text_color", "", "push_back", "Y"};
        RemoteMessage.Builder b = new RemoteMessage.Builder("realcoco@fcm.googleapis.com");
        for (int i = 0; i < d.length; i += 2) b.addData(d[i], d[i + 1]);
        // Overrides are added after the defaults, so a repeated key takes the override's value.
        // Tests pass null where the push should act as if that key were absent. An odd number of
        // arguments throws ArrayIndexOutOfBoundsException on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    /** The host's part: onMessageReceived on a worker thread, as the push service calls it. */
    static void receive(RemoteMessage m) throws Exception {
        // setupService runs the service's creation lifecycle, so onMessageReceived is called on an
        // initialized instance.
        final MyFireBaseMessagingService service = Robolectric.setupService(MyFireBaseMessagingService.class);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread host = new Thread(() -> {
            try {
                service.onMessageReceived(m);
            } catch (Throwable t) {
                // Every Throwable is caught, including assertion errors, because a throw on
                // another thread would not fail the test by itself.
                failure.set(t);
            }
        });
        host.start();
        // join makes delivery synchronous for the caller, so anything the handler does on its own
        // thread has happened before the rethrow check.
        host.join();
        if (failure.get() != null) throw new AssertionError(failure.get());
        // Results of requests and posted work started by the handler are asserted right after this
        // returns, hence the settle with a 2500 ms allowance.
        TestBackend.settle(2500);
    }

    /** Moves the app's clock (System.currentTimeMillis() is Robolectric's uptime here) to the next hh:00. */
    static long at(int hour) {
        // uptimeMillis serves as "now" because the app's wall clock reads the same value here;
        // Calendar interprets it in the default time zone.
        long now = SystemClock.uptimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Rolls to tomorrow when today's target is not strictly in the future. With now at 13:20
        // and hour 12, the result is 12:00 on the next day. At exactly 12:00:00.000 it also rolls
        // over, so the advance is always positive.
        if (c.getTimeInMillis() <= now) c.add(Calendar.DATE, 1);
        // idleFor advances the main looper clock by the gap and runs every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(c.getTimeInMillis() - now));
        // The returned timestamp is the new "now", and tests build expected trigger times from it.
        return c.getTimeInMillis();
    }

    static ShadowNotificationManager notes() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /**
     * Each log entry starts with the path followed by a space. The trailing space keeps a path
     * from matching a longer one that shares its prefix. The list is read under its own lock
     * because handler threads may append to it, and the caller gets a copy.
     */
    static List<String> calls(String path) {
        List<String> r = new ArrayList<>();
        synchronized (BackendStub.calls) {
            for (String c : BackendStub.calls) if (c.startsWith(path + " ")) r.add(c);
        }
        return r;
    }

    /**
     * EXTRA_TEXT is the notification body, which is where the #USER# substitution shows up.
     */
    static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    static void start() throws Exception {
        TestBackend.start();
        BackendStub.calls.clear();
        Prefs.setBoolean(app(), "pushEnable", true);
        Prefs.setString(app(), "userName", "코코");
    }

    @Test
    public void aPushPostsItsNotificationAndTheTokenIsSent() throws Exception {
        // The token arrives with no running activity. start() below clears the request log, so the
        // later push_token.php check sees only tok-123.
        MainActivity.appContext = null;   // 앱이 떠 있지 않을 때 새 토큰: 다음 시작 때 보냄
        new MyFireBaseMessagingService().onNewToken("tok-0");
        TestBackend.launch();
        start();
        String base = TestBackend.start();
        // Push is disabled here: the is_alive message must still be reported, while the ordinary
        // A2 must neither post nor report, which leaves exactly one CHECK call.
        Prefs.setBoolean(app(), "pushEnable", false);
        receive(push("msg_type", "is_alive", "msg_idx", "A1"));
        receive(push("msg_idx", "A2"));
        assertEquals(0, notes().size());
        assertEquals(1, calls(CHECK).size());
        assertTrue(calls(CHECK).get(0).contains("msg_type=is_alive"));

        Prefs.setBoolean(app(), "pushEnable", true);
        receive(push("msg_idx", "A3"));
        Notification n = notes().getAllNotifications().get(0);
        assertEquals("코코님 새 소식", text(n));
        assertEquals("message", n.getChannelId());
        assertTrue(calls(CHECK).get(1).contains("msg_idx=A3"));
        Prefs.setString(app(), "userName", "Ke$ha");   // 이름의 $ 도 글자 그대로
        receive(push("msg_idx", "A5", "push_back", null));   // push_back 없음: 알림만, 수신 보고 없음
        // Notifications are picked by their text rather than by position, since the test does not
        // rely on posting order.
        for (Notification m : notes().getAllNotifications()) if (text(m).startsWith("Ke")) n = m;
        assertEquals("Ke$ha님 새 소식", text(n));
        // Still two reports, A3's and is_alive's: A5 was posted but sent no receipt.
        assertEquals(2, calls(CHECK).size());

        // 이미지와 색상: noti_style / noti_big_style
        receive(push("msg_idx", "A4", "msg", "이미지 소식", "image_url", base + "/img/push.png", "text_color", "333333|FFEEDD"));
        for (Notification m : notes().getAllNotifications()) if (text(m).equals("이미지 소식")) n = m;
        // Both colours and an image lead to custom content and big content views instead of the
        // default template.
        assertTrue(n.contentView != null && n.bigContentView != null);
        // Called directly with null for the last two arguments, so the image has to be fetched and
        // the notification reposted later.
        AppHelper.showPushNotification(app(), push("msg_idx", "A6", "msg", "늦은 이미지", "image_url", base + "/img/push.png", "text_color", "333333|FFEEDD"), null, null);
        TestBackend.settle(1500);   // 미리 받은 이미지 없음: 이미지가 오면 다시 게시
        for (Notification m : notes().getAllNotifications()) if (text(m).equals("늦은 이미지")) n = m;
        assertTrue(text(n).equals("늦은 이미지") && n.bigContentView != null);

        // The activity is running now, so the token is sent at once rather than deferred.
        new MyFireBaseMessagingService().onNewToken("tok-123");
        TestBackend.settle(1000);
        assertTrue(calls("/API6.0/push_token.php").get(0).contains("device_id=tok-123"));
    }

    @Test
    public void aTapOpensItsUrl() throws Exception {
        ActivityController<MainActivity> c = TestBackend.launch();
        start();
        String url = TestBackend.start() + "/shop/product.html?no=P003";
        Prefs.setString(app(), "byappsID", "tester01");
        receive(push("msg_idx", "T1", "short_cut", url));
        // The notification's saved content intent is handed to the running activity's onNewIntent,
        // which is how a tap on it is simulated.
        c.newIntent(shadowOf(notes().getAllNotifications().get(0).contentIntent).getSavedIntent());
        TestBackend.settle(1500);
        assertEquals(url, shadowOf(c.get().webFragment.webView).getLastLoadedUrl());
        String check = calls(CHECK).get(1);   // 0: 수신(rvc), 1: 열람
        assertTrue(check.contains("msg_idx=T1") && !check.contains("app_op"));
        // Opening the push also produces a toast saying points were credited.
        assertEquals("5 포인트가 적립되었습니다.", ShadowToast.getTextOfLatestToast());

        // 앱이 닫혀 있을 때: onCreate 에서 쿠폰함 창
        Intent tap = new Intent(app(), MainActivity.class).putExtra("openurl", "byapps://shopCoupon").putExtra("openType", "push").putExtra("pushCheckIdx", "");
        // Clearing first means the loop below sees only activities started by this onCreate.
        shadowOf(app()).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        TestBackend.settle(3000);
        Intent w;
        // The empty loop skips started activities until it reaches WebviewActivity. If none was
        // started, getNextStartedActivity returns null and getComponent throws, which fails the
        // test.
        while (!(w = shadowOf(app()).getNextStartedActivity()).getComponent().getClassName().endsWith("WebviewActivity")) { }
        assertEquals(TestBackend.start() + "/API6.0/app_coupon.php", w.getStringExtra("url"));

        // 1.5초 안에 다시 닫으면 쿠폰함 창은 열리지 않음
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Only 500 ms pass before the activity is destroyed, inside the 1.5 s window, so the
        // delayed coupon launch must be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(app()).clearNextStartedActivities();
        closed.pause().stop().destroy();
        TestBackend.settle(2000);
        while ((w = shadowOf(app()).getNextStartedActivity()) != null) assertFalse(String.valueOf(w.getComponent()).contains("WebviewActivity"));
    }

    @Test
    public void aReminderFires() throws Exception {
        start();
        long noon = at(12);
        // "R_5" asks for a reminder five minutes after receipt: at noon the alarm is noon + 300000
        // ms.
        receive(push("msg_idx", "R1", "popup", "R_5"));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(noon + 5 * 60000, alarm.triggerAtTime);
        // Firing the alarm delivers its pending broadcast; the reminder reposts the original body.
        alarms().fireAlarm(alarm);
        TestBackend.settle(500);
        assertEquals(1, notes().size());
        assertEquals("코코님 새 소식", text(notes().getAllNotifications().get(0)));
    }

    @Test
    public void aRetargetRoundTripPostsTheProductNotification() throws Exception {
        // Pins the clock to noon before launch so the 24-hour scheduling below does not run into
        // etiquette hours.
        at(12);
        ActivityController<MainActivity> c = TestBackend.launch();
        start();
        String base = TestBackend.start();
        assertTrue(c.get().webFragment.webView.scriptContent.contains("barsQ('rtsc','Y')"));   // 페이지에 리타겟 사용 알림
        WebViewClient client = shadowOf(c.get().webFragment.webView).getWebViewClient();
        client.shouldOverrideUrlLoading(c.get().webFragment.webView, "byapps://setProductItem?" + String.format(P001, base, base));
        // Leaving the app schedules the retarget alarm one day ahead; the 5000 ms tolerance
        // absorbs time spent settling.
        c.pause().userLeaving();
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(24 * 3600000L, alarm.triggerAtTime - SystemClock.uptimeMillis(), 5000);

        alarms().fireAlarm(alarm);
        TestBackend.settle(3000);
        // The retarget notification uses id 2 and the "retarget" channel, and its text embeds
        // userName and the stored product title.
        Notification n = notes().getNotification(2);
        assertEquals("코코님, 장바구니에 담은 러블리 니트 가디건 $29 아직 고민 중이세요?", text(n));
        assertEquals("retarget", n.getChannelId());
        String fetch = calls("/API6.0/app_retarget_check_new.php").get(0);
        // The first fetch is step 0 for code P001; the step then advances to 1 and another alarm
        // is set 24 hours out.
        assertTrue(fetch.contains("send_no=0") && fetch.contains("send_code=P001"));
        assertEquals(1, Prefs.getInt(app(), "retarget_no", 0));
        assertEquals(24 * 3600000L, alarms().getNextScheduledAlarm().triggerAtTime - SystemClock.uptimeMillis(), 5000);

        // 앱 종료: ClearService 가 다음 알림을 남겨 두고 멈춤
        c.stop().destroy();
        // Destroying the activity starts ClearService. The test runs it with that intent and
        // checks that it stops itself, keeps a single alarm and resets retarget_no to 0; the
        // default of 9 tells a reset apart from a missing key.
        ServiceController<ClearService> clear = Robolectric.buildService(ClearService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(shadowOf(clear.get()).isStoppedBySelf());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(0, Prefs.getInt(app(), "retarget_no", 9));
    }

    @Test
    public void etiquetteHoursMuteThePopupAndMoveTheReminder() throws Exception {
        start();
        // ps4 together with a non-interactive screen would normally raise a popup; here the
        // etiquette hours must suppress it.
        Prefs.setBoolean(app(), "ps4", true);
        shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
        long night = at(22);
        receive(push("msg_idx", "E1", "popup", "R_30"));
        assertEquals(1, notes().size());
        Notification n = notes().getAllNotifications().get(0);   // 채널의 소리/진동 없이
        // Grouped with GROUP_ALERT_SUMMARY, the child notification posts without sound or
        // vibration.
        assertTrue(n.getGroup() != null && n.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The 30-minute reminder would fall at 22:30, which is inside etiquette hours. Expected is
        // 22:00 plus 610 minutes.
        assertEquals(night + (10 * 60 + 10) * 60000, alarms().getNextScheduledAlarm().triggerAtTime);  // 다음날 08:10
    }

    @Test
    public void popupKinds() throws Exception {
        start();
        at(12);
        String base = TestBackend.start(), url = base + "/shop/product.html?no=P002";
        // "Y": ShowMSGActivity (openUrl/imgUrl)
        receive(push("msg_idx", "Y1", "popup", "Y", "short_cut", url, "image_url", base + "/img/popup.png"));
        Intent show = shadowOf(app()).getNextStartedActivity();
        assertEquals(base + "/img/popup.png", show.getStringExtra("imgUrl"));
        Robolectric.buildActivity(ShowMSGActivity.class, show).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("openurl"));

        // 화면 꺼짐 + ps4: PushPopupActivity (openurl/imgurl), 이미지 없는 푸시도 팝업
        Prefs.setBoolean(app(), "ps4", true);
        shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
        receive(push("msg_idx", "Y2", "short_cut", url, "image_url", null));
        Intent popup = shadowOf(app()).getNextStartedActivity();
        // The screen-off popup uses the lowercase key imgurl, and with no image that key is
        // absent.
        assertNull(popup.getStringExtra("imgurl"));
        Robolectric.buildActivity(PushPopupActivity.class, popup).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        assertEquals(url, shadowOf(app()).getNextStartedActivity().getStringExtra("openurl"));

        // "P": 배너 서비스, 알림 8
        receive(push("msg_idx", "P1", "popup", "P", "short_cut", url, "msg", "배너 소식", "text_color", "FFFFFF|3366CC"));
        // popup "P" starts PushBannerService. The test runs the service from the started intent,
        // and it posts notification id 8 whose tap opens the short_cut.
        Robolectric.buildService(PushBannerService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        Notification banner = notes().getNotification(8);
        assertEquals("배너 소식", text(banner));
        assertEquals(url, shadowOf(banner.contentIntent).getSavedIntent().getStringExtra("openurl"));
    }

    @Test
    public void badgeRules() throws Exception {
        start();
        // Total badge = news 2 + coupon 1 + the new push 1 = 4; it appears as the notification
        // number and in the last broadcast's badge_count.
        Prefs.setInt(app(), "badge_news", 2);
        Prefs.setInt(app(), "badge_coupon", 1);
        receive(push("msg_idx", "B1"));
        assertEquals(1, Prefs.getInt(app(), "badge_push", 0));
        assertEquals(4, notes().getAllNotifications().get(0).number);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(4, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));

        // 팝배너, 리마인더, 리타겟: 뱃지 그대로
        shadowOf(app()).clearBroadcastIntents();
        receive(push("msg_idx", "B2", "msg_type", "popbanner"));
        for (String type : new String[]{"push_reminder", "retarget"}) {
            // NotiReceiver is driven directly, with the extras a reminder or retarget alarm would
            // carry.
            new NotiReceiver().onReceive(app(), new Intent().putExtra("msg_type", type).putExtra("msg", "다시")
                    .putExtra("popup", "").putExtra("short_cut", "").putExtra("text_color", ""));
        }
        assertEquals(1, Prefs.getInt(app(), "badge_push", 0));
        // Only the first push may change the badge, so none of these three may send
        // BADGE_COUNT_UPDATE.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) assertFalse("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()));
    }

    @Test
    public void retargetListAndScheduling() throws Exception {
        start();
        String base = TestBackend.start();
        Prefs.setString(app(), "retarget", "Y");
        Prefs.setString(app(), "retarget_time", "24");
        RetargetApi api = new RetargetApi(app());
        // P001 is added twice around P002. Index 0 stays P001, index 1 is P002, and after deleting
        // P001 the list has one entry.
        api.addProductItem(String.format(P001, base, base));
        api.addProductItem(String.format(P001.replace("P001", "P002"), base, base));
        api.addProductItem(String.format(P001, base, base));
        JSONObject r = new RetargetApi(app()).getRetarget(0);
        assertEquals("P001", r.getJSONObject("data").getString("code"));
        assertEquals("P002", new RetargetApi(app()).getRetarget(1).getJSONObject("data").getString("code"));
        api.deleteRetargetItem("P001");
        assertEquals(1, new RetargetApi(app()).retargetList.length());

        // With retarget "Y", stop() leaves one alarm and start(false) removes it; after
        // setRetarget("N", 24), stop() schedules nothing and getRetarget reports result false.
        api.stop();
        assertEquals(1, alarms().getScheduledAlarms().size());
        api.start(false);
        assertEquals(0, alarms().getScheduledAlarms().size());
        api.setRetarget("N", 24);
        api.stop();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(api.getRetarget(0).getBoolean("result"));

        // 닫힌 앱, 에티켓 시간: 아침 8시대로
        long night = at(22);
        // ClearService receives the list, a one-hour delay and etiquette on at 22:00. The alarm
        // must land 10 to 11 hours later, in the 08:00 hour.
        Intent closed = new Intent().putExtra("retarget_yn", "Y").putExtra("retarget_mlist", api.retargetList.toString())
                .putExtra("retarget_time", "1").putExtra("ps_etiquette", true);
        Robolectric.buildService(ClearService.class, closed).create().startCommand(0, 1);
        long t = alarms().getNextScheduledAlarm().triggerAtTime - night;
        assertTrue(t >= 10 * 3600000L && t < 11 * 3600000L);

        // 보류(2): 10초 뒤 다음 단계
        new RetargetCheckListener(new NotiReceiver(), r, app(), new Intent(), api, 3).onResponse("{\"result\":2,\"next_retarget_time\":1}");
        assertEquals(10000, alarms().getNextScheduledAlarm().triggerAtTime - SystemClock.uptimeMillis(), 100);
        assertEquals(4, Prefs.getInt(app(), "retarget_no", 0));
    }
}
