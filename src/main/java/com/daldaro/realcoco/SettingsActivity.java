/*
 * Builds a settings screen as a list of map-backed rows (sections, feed entries, customer-service
 * entry, login/logout, push toggle, extra links, language, version, debug), all configured from
 * stored preferences, and sends each tapped row by its "type" key to a web view, the dialer, an
 * external browser, another activity or the main activity. onCreate reads the preferences, colours
 * the top bar and point panel, then fills the MenuAdapter in a fixed order. onResume re-reads
 * badge counts, push state and login state and rewrites the matching rows in place, so returning
 * from another screen refreshes the list. The static appContext and isLoggedIn fields are shared
 * state read throughout; appContext is assigned to this activity during onCreate.
 */
package com.daldaro.realcoco;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint warnings for newer-API calls such as setStatusBarColor; in onCreate, only the
 * light-status-bar flag sits behind an SDK version check.
 */
@SuppressLint("NewApi")
public class SettingsActivity extends AppCompatActivity {
	private String logTag = "*>"+SettingsActivity.class.getSimpleName();
	/**
	 * Assigned to this activity in onCreate; the helpers below read preferences and build intents
	 * through it, so none of them may run before onCreate has set it.
	 */
	public static Context appContext;

	private ListView listView;
	private MenuAdapter adapter;

	private LinearLayout pointLayout;

	/**
	 * Only read here; combined with the auto-login setting, it decides the login/logout row and
	 * the point panel text.
	 */
	public static boolean isLoggedIn = false;

	/**
	 * Compared with latestVersion through AppHelper.isLaterTime, both for the version row subtitle
	 * and for the tap handler in checkForUpdate.
	 */
	private String currentVersion; // 현재버전
	private String latestVersion; // 최신버전

	/**
	 * Kept as a field so the dialog's button listeners can dismiss the dialog they belong to.
	 */
	private CustomDialog updateDialog; // 앱 업데이트 유도 창

	/**
	 * Mirrors the "pushEnable" preference, except that onCreate forces it to false when the OS has
	 * disabled the notification channel.
	 */
	private boolean pushEnabled;

	/**
	 * Counts taps on the version row while the app is up to date. Only the eighth tap can register
	 * a tester: on the eighth tap the count is 7, and it becomes 8 only when push is enabled.
	 * After that, the count never equals 7 again in this activity instance.
	 */
	private int debugTapCount = 0;

	/**
	 * Badge counts loaded from preferences; each row only records whether its count is above zero,
	 * as "new" = "1" or "0".
	 */
	private int newsBadge = 0; // 새소식
	private int couponBadge = 0; // 쿠폰
	private int pushBadge = 0; // 알림

	/**
	 * While true, the back key hides the guide overlay instead of closing the screen.
	 */
	private boolean guideVisible = false;

	/**
	 * When non-empty, onResume hands this URL to the main activity, and that also closes this
	 * screen.
	 */
	public String pendingUrl = "";

	/**
	 * Points require a member session; guests are sent to the login screen instead of the reward
	 * list.
	 */
	private void openPointPage() {
		if (isMemberLoggedIn()) {
			openWebview(getString(R.string.app_point_title), ServerConfig.serverUrl + "/API6.0/reward_list.php", true, true);

		} else {
			openLogin();
		}
	}

	/**
	 * Logged in means a stored member id exists and, when auto-login is on, the isLoggedIn flag is
	 * also set. Because && binds tighter than ||: an empty id gives false; an id with auto-login
	 * off gives true; an id with auto-login on but isLoggedIn false gives false.
	 */
	private boolean isMemberLoggedIn() {
		String mid = Prefs.getString(appContext, "byappsID", "");

		return !(mid.equals("") || AppHelper.getAutoLogin(appContext) && !isLoggedIn);
	}

	// 최신버전 체크
	private void checkForUpdate() {
		// An outdated app gets a dialog pointing to the store page. An up-to-date app instead
		// counts version-row taps toward tester registration.
		if (AppHelper.isLaterTime(currentVersion, latestVersion)) {

			// 최신버전이 아닌 경우 Dialog
			updateDialog = new CustomDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version), latestVersion), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The store target is the "packagename" preference, falling back to
							// this app's own package when that preference is empty.
							String pkname = Prefs.getString(appContext, "packagename", "");

							if (pkname.equals("")) {
								pkname = appContext.getPackageName();

							}

							if (pkname.equals("byapps")) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appbuilder.example/market/?id=exampleshop"));
								startActivity(marketIntent);
							} else {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkname));
								startActivity(marketIntent);
							}

							// Dismissed after the store intent is started, so the dialog is gone
							// when the user comes back.
							updateDialog.dismiss();
						}
					}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateDialog.dismiss();
				}
			});

			updateDialog.show();

		} else {
			// 최신 버전
			if (debugTapCount == 7) {
				// Registration also needs push enabled. The count moves from 7 to 8 first, so
				// later taps fall into the other branch and registration is not sent again.
				if (Prefs.getBoolean(appContext, "pushEnable", false)) {
					debugTapCount = debugTapCount + 1;

					registerTester();
				} else {
					Toast.makeText(appContext, getString(R.string.toast_msg_push_check), Toast.LENGTH_SHORT).show();
				}

			} else {
				// Each tap while up to date moves the counter toward 7 and repeats the "latest
				// version" toast.
				debugTapCount = debugTapCount + 1;
				Toast.makeText(appContext, getString(R.string.toast_msg_latest_version), Toast.LENGTH_SHORT).show();
			}
		}

		// Clears the tap highlight after a short delay, because the dialog and toasts above leave
		// no other screen change that would clear it.
		refreshListDelayed();
	}

	/**
	 * Every way out of this screen comes through here, so the exit animation is the same
	 * everywhere: back key, close button, and the main-activity handoff.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
	}

	/**
	 * Opens the debug settings with the same slide-in animation as the other sub-screens.
	 */
	private void openDebugSettings() {
		Intent intent = new Intent(appContext, SettingsDebugActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
	}

	private void openLangSettings() {
		Intent intent = new Intent(appContext, LangSettingsActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
	}

	/**
	 * The back key first closes an open guide overlay; only a second press closes the screen.
	 */
	public void onBackPressed() {
		if (guideVisible) {
			guideVisible = false;

			RelativeLayout guide = (RelativeLayout) findViewById(R.id.guide);
			guide.setVisibility(View.GONE);

		} else {
			closeActivity();
		}
	}

	/**
	 * Clears the stored member id and all shop session keys, then loads the shop logout page in
	 * the main activity. A built-in logout URL is used when none is stored.
	 */
	private void logout() {
		String shop_url = Prefs.getString(appContext, "shop_logout_url", "");

		if (shop_url.equals("")) {
			shop_url = "https://m.exampleshop.example/exec/front/Member/logout/";
		}

		if (!shop_url.equals("")) {
			Prefs.remove(appContext, "byappsID");
			Prefs.remove(appContext, "shop_key");
			Prefs.remove(appContext, "shop_token");
			Prefs.remove(appContext, "shop_phpsessid");
			Prefs.remove(appContext, "shop_phpsessverify");
			Prefs.remove(appContext, "shop_host");
			Prefs.remove(appContext, "shop_client_id");
			Prefs.remove(appContext, "shop_login_exe");
			Prefs.remove(appContext, "shop_login_param");
			Prefs.remove(appContext, "shop_login_key");

			try {
				String domain = new URL(AppHelper.getBaseUrl(appContext)).getHost();
				URL uri = new URL(shop_url);

				if (!shop_url.contains(domain)) {
					shop_url = shop_url.replace(uri.getHost(), domain);
				}
			} catch (Exception e) {
			}

			// A returnUrl query parameter in the logout URL is passed on as the back URL, so the
			// main activity knows where to go after logging out.
			if (shop_url.contains("returnUrl")) {
				final Uri uri = Uri.parse(shop_url);
				openInMainActivity(shop_url, uri.getQueryParameter("returnUrl"));

			} else {
				openInMainActivity(shop_url, "");
			}
		}
	}

	private void openByappsUrl(String byapps) {
		openInMainActivity(byapps, "");
	}

	/**
	 * Casts MainActivity's static context to a MainActivity, so a MainActivity must be alive. This
	 * screen then closes so the main page can show the handled URL.
	 */
	private void openInMainActivity(final String url, final String backUrl) {
		((MainActivity) MainActivity.appContext).handleUrl(url, backUrl);

		closeActivity();
	}

	/**
	 * isApi and isTopbar are passed through as extras; "fromSettings" and "ani" = "side" mark the
	 * web view as opened from this screen.
	 */
	private void openWebview(String title, String url, boolean isApi, boolean isTopbar) {
		Intent intent = new Intent(appContext, WebviewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		intent.putExtra("isApi", isApi);
		intent.putExtra("isTopbar", isTopbar);
		intent.putExtra("title", title);
		intent.putExtra("url", url);

		intent.putExtra("fromSettings", true);
		intent.putExtra("ani", "side");

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
	}

	private void openLink(String url) {
		Log.d(logTag, "go_popmenu:" + url);

		if (url.startsWith("byapps://")) {
			openByappsUrl(url);

		} else if (url.startsWith("safari://")) {
			url = url.replaceFirst("safari://", "http://");

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

		} else {
			Intent intent = new Intent(appContext, WebviewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			intent.putExtra("url", url);
			intent.putExtra("isApi", false);
			intent.putExtra("isTopbar", false);
			intent.putExtra("isBottom", true);

			intent.putExtra("url", url);
			intent.putExtra("fromSettings", true);
			intent.putExtra("ani", "side");

			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in the shared activity registry.
		AppHelper.activityRegistry.registerActivity(this);

		//Locale 설정
		final String lang = Prefs.getString(getApplicationContext(), "set_lang", "");
		// Expects "set_lang" in the form language_COUNTRY; the two halves become the Locale, which
		// is applied before any layout or string resource is loaded.
		if (!lang.equals("")) {
			String[] arr = lang.split("_");
			Locale locale = new Locale(arr[0], arr[1]);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.setLocale(locale);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}

		final String strColor = Prefs.getString(getApplicationContext(), "status_set", "");
		// "status_set" is split on "|" and only the first part is used as the status bar colour;
		// for example "#112233|x" gives "#112233". An empty value gives black.
		final String[] statusBarStyle = strColor.equals("") ? "#000000".split(Pattern.quote("|")) : strColor.split(Pattern.quote("|"));

		if (ServerConfig.allowRotation) {
			// Do Nothing
		} else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// Prevent Device from changing screen ori-entation

		// Android requires window features to be requested before setContentView; the custom title
		// layout itself can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(Color.parseColor(statusBarStyle[0]));
		// The light-status-bar flag (dark icons) exists from API 23 on and is set only when the
		// bar colour is not dark.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppHelper.isDarkColor(statusBarStyle[0])) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		setContentView(R.layout.activity_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// Set only after setContentView; the preference reads above use the application context
		// because appContext is not yet pointing here.
		appContext = this;

		// TopBar
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);

		TextView topBartitle = (TextView) findViewById(R.id.topBartitle);
		topBartitle.setText(getString(R.string.settings_title));

		ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);

		listView = (ListView) findViewById(R.id.listview);
		adapter = new MenuAdapter(appContext);

		// data load
		String cscall = Prefs.getString(appContext, "cscall", ""); // CS 센터 전화번호
		// Defaults to "1.0" when the server never stored an update version.
		latestVersion = Prefs.getString(appContext, "updatever", "1.0"); // 최신 버전

		// Two menu sources: "settings_menu" fully describes the feed rows, while "settings_links"
		// is an older format whose first two entries change the news and coupon titles and whose
		// later entries are extra links.
		String menu_list = Prefs.getString(appContext, "settings_menu", ""); // 메뉴 리스트
		String menu_links = Prefs.getString(appContext, "settings_links", ""); // 더보기 리스트

		pushEnabled = Prefs.getBoolean(appContext, "pushEnable", false);

		Boolean _loginPoint = Prefs.getBoolean(appContext, "loginPoint", false);
		int _appPoint = Prefs.getInt(appContext, "apppoint", 0);

		newsBadge = Prefs.getInt(appContext, "badge_news", 0);
		couponBadge = Prefs.getInt(appContext, "badge_coupon", 0);
		pushBadge = Prefs.getInt(appContext, "badge_push", 0);

		//~

		// .. 상단 색상 테마
		String _naviColor = Prefs.getString(appContext, "navi_set", "");

		String _tabStyle = Prefs.getString(appContext, "tabstyle", ""); // tabbar 색상
		// With no tab style stored, white and the first default text style are used.
		_tabStyle = _tabStyle.equals("") ? "#ffffff|default_1" : _tabStyle;
		//~

		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});

		// 알림 설정
		boolean permit = AppHelper.isNotificationAllowed(appContext, "message");
		// When the OS blocks the "message" notification channel but the preference still says
		// enabled, the preference is switched off so the push toggle shows the real state.
		if (!permit && pushEnabled) {
			pushEnabled = permit;
			Prefs.setBoolean(appContext, "pushEnable", permit);
		}

		//상단칼라가 밝다면 글자색 반전
		if (_naviColor.equals("")) {
			// With no navigation colour stored, the first "|" part of the tab style colours the
			// top bar.
			_naviColor = _tabStyle.split(Pattern.quote("|"))[0];
		}
		boolean isDarkcolor = AppHelper.isDarkColor(_naviColor);
		// On a light top bar, the title text and back button switch to their dark versions so they
		// stay readable.
		if (!isDarkcolor) {
			// 텍스트 색상 반전하기.
			topBartitle.setTextColor(AppHelper.getColorCompat(appContext, R.color.text_default));
			closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
		}

		// "default"는 흰색으로 처리
		if (_naviColor.equals("default")) {
			// The value "default" becomes white, so the checks below see a real colour.
			_naviColor = "#ffffff";
		}

		// Adds an alpha byte to make a faint highlight colour; for example "#336699" becomes
		// "#1A336699", i.e. the same colour at an alpha of 0x1A (about 10% opacity).
		adapter.setHighlightColor(_naviColor.replace("#", "#1A"));
		// A white bar gets a background with a bottom line instead of a flat fill, so it still
		// stands apart from the list.
		if (_naviColor.equals("#ffffff")) {
			topBar.setBackgroundResource(R.drawable.line_bg_bottom);
		} else {
			topBar.setBackgroundColor(Color.parseColor(_naviColor));
		}

		// 현재 버전
		currentVersion = AppHelper.getAppVersion(appContext);
		//~

		// 앱 포인트
		pointLayout = (LinearLayout) findViewById(R.id.myPoint);
		// The point panel is hidden only when point login is off and the stored balance is zero or
		// less.
		if (!_loginPoint && _appPoint <= 0) {
			pointLayout.setVisibility(View.GONE);
		} else {
			// 포인트 색상 테마
			String[] _tabstyleColor = _tabStyle.split(Pattern.quote("|"));

			// 색상 체크 #ffffff
			if (!AppHelper.isHexColor(_tabstyleColor[0])) _tabstyleColor[0] = "#ffffff";

			String textColor = _tabstyleColor.length < 2 ? "default_" : _tabstyleColor[1];
			if (_tabstyleColor.length < 2) {

				_tabStyle = Prefs.getString(appContext, "tabstyle", "");
				_tabStyle = _tabStyle.equals("") ? "#ffffff|default_1" : _tabStyle;

				String[] _text_color = _tabStyle.split(Pattern.quote("|"));
				if (_text_color.length > 1) {
					textColor = _text_color[1];
				}
			}

			// textColor
			boolean isDarkButton = AppHelper.isDarkColor(_tabstyleColor[0]);

			// A white panel gets a bordered background instead of a flat fill, as with the top
			// bar.
			if (_tabstyleColor[0].equals("#ffffff")) {
				pointLayout.setBackgroundResource(R.drawable.line_bg);
			} else {
				pointLayout.setBackgroundColor(Color.parseColor(_tabstyleColor[0]));
			}

			// On a light panel, the title, value, unit and icon switch to their dark versions.
			if (!isDarkButton) {
				TextView title = (TextView) findViewById(R.id.point_title);
				TextView point = (TextView) findViewById(R.id.point);
				TextView unit = (TextView) findViewById(R.id.point_unit);
				ImageView icon = (ImageView) findViewById(R.id.icon_point);

				title.setTextColor(AppHelper.getColorCompat(appContext, R.color.text_default));
				point.setTextColor(AppHelper.getColorCompat(appContext, R.color.text_default));
				unit.setTextColor(AppHelper.getColorCompat(appContext, R.color.text_default));
				icon.setImageResource(R.drawable.icon_point_dark);
			}

			updatePointView();
			pointLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					openPointPage();
				}
			});
		}
		//~

		String news_title = getString(R.string.settings_menu_news);
		// Built-in titles for the fixed feed rows; the menu data below can clear or replace them,
		// and a cleared title suppresses its row.
		String coupon_title = getString(R.string.settings_menu_coupon);
		String byapps_msg_title = getString(R.string.settings_menu_message);
		String byapps_cs_call = cscall;

		HashMap<String, String> item_map = new HashMap<String, String>();


		// "settings_menu" items are separated by "{|}" and their fields by "{}": either
		// type{}title, or cscenter{}call{}title. For example,
		// "news{}Notices{|}cscenter{}1234{}Help" gives a news row and a customer-service row.
		if (!menu_list.equals("")) {
			// The literal "null" marks an explicitly empty menu: all badges are reset and none of
			// the built-in feed rows are shown.
			if (!menu_list.equals("null")) {
				// SECTION 추가
				item_map = new HashMap<String, String>();
				item_map.put("type", "section");
				item_map.put("list", "");
				adapter.addItem(item_map);
				//~

				String[] oneMenu = menu_list.split(Pattern.quote("{|}"));

				// The menu list replaces the built-in rows, so their titles are cleared to stop
				// the fixed blocks below from adding them a second time.
				news_title = "";
				coupon_title = "";
				byapps_msg_title = "";
				byapps_cs_call = "";

				boolean group_news = false;
				boolean group_pms = false;
				boolean group_coupon = false;

				for (int i = 0; i < oneMenu.length; i++) {
					// item: type{}title 또는 cscenter{}call{}title
					if (!oneMenu[i].equals("")) {
						String[] real_menu = oneMenu[i].split(Pattern.quote("{}"));

						// 메뉴 리스트
						if (real_menu[0].equals("cscenter")) {
							item_map = new HashMap<String, String>();
							item_map.put("type", "cscenter");

							// Without a non-empty third field, the built-in customer-service title
							// is used.
							String title = real_menu.length > 2 && !real_menu[2].equals("") ? real_menu[2] : getString(R.string.settings_menu_cscenter);

							// A URL-like call value shows only the title; a phone number is
							// appended in bold after HTML non-breaking spaces.
							if(real_menu[1].startsWith("http")||real_menu[1].startsWith("byapps")){
								item_map.put("list", title);
							}else{
								item_map.put("list", title + " &nbsp; &nbsp; &nbsp; <b>" + real_menu[1] + "</b>");
							}

							item_map.put("call", real_menu[1]);

						} else {

							// An item with an empty type is skipped. Non-cscenter items need a
							// second field, which becomes the row title.
							if (real_menu[0].equals("")) {
								continue;
							}

							// Only news, pms and coupon rows carry a badge; any other type keeps a
							// count of zero and shows no "new" mark.
							int badgeCount = 0;

							if (real_menu[0].equals("news")) {
								group_news = true;

								badgeCount = newsBadge;

							} else if (real_menu[0].equals("pms")) {
								group_pms = true;

								badgeCount = pushBadge;

							} else if (real_menu[0].equals("coupon")) {
								group_coupon = true;

								badgeCount = couponBadge;
							}

							item_map = new HashMap<String, String>();
							item_map.put("type", real_menu[0]);
							item_map.put("list", real_menu[1]);
							item_map.put("new", (badgeCount > 0) ? "1" : "0");
						}

						adapter.addItem(item_map);
					}
				}

				// Badge counts for feed types missing from the menu are reset, so a count cannot
				// stay stored for a row that is never shown.
				if (!group_news) {
					Prefs.setInt(appContext, "badge_news", 0);
				}
				if (!group_pms) {
					Prefs.setInt(appContext, "badge_push", 0);
				}
				if (!group_coupon) {
					Prefs.setInt(appContext, "badge_coupon", 0);
				}



			} else {
				Prefs.setInt(appContext, "badge_news", 0);
				Prefs.setInt(appContext, "badge_push", 0);
				Prefs.setInt(appContext, "badge_coupon", 0);

				news_title = "";
				coupon_title = "";
				byapps_msg_title = "";
				byapps_cs_call = "";
			}


		} else if (!menu_links.equals("")) {
			// Entry 0 renames news unless it is "default". Entry 1 controls the coupon row: "N"
			// hides it, "Y" keeps the built-in title, anything else becomes the title. The loop
			// stops at the first later entry that has both title and URL, since link rows are
			// built further down.
			String[] aLinks = menu_links.split(Pattern.quote("{|}"));
			for (int i = 0; i < aLinks.length; i++) {
				if (!aLinks[i].equals("")) {
					String[] aLink = aLinks[i].split(Pattern.quote("{}"), -1);

					if (i == 0) {
						if (!aLink[0].equals("default")) {
							news_title = aLink[0];
						}
					} else if (i == 1) {
						if (aLink[0].equals("N")) {
							coupon_title = "";
						} else if (!aLink[0].equals("Y")) {
							coupon_title = aLink[0];
						}
					} else if (!aLink[0].equals("") && !aLink[1].equals("")) {
						break;
					}
				}
			}
		} else {
			// With neither menu source stored, the coupon row is left out.
			coupon_title = "";
		}

		// A section header goes in before the feed rows when a news, coupon or call row will
		// follow.
		if (!news_title.equals("") || !coupon_title.equals("") || !byapps_cs_call.equals("")) {
			// SECTION 추가
			item_map = new HashMap<String, String>();
			item_map.put("type", "section");
			item_map.put("list", "");
			adapter.addItem(item_map);
			//~
		}

		// 새소식
		if (!news_title.equals("")) {
			item_map = new HashMap<String, String>();
			item_map.put("type", "news");
			item_map.put("list", news_title);
			item_map.put("new", (newsBadge > 0) ? "1" : "0");
			adapter.addItem(item_map);
		}
		//~

		// 알림
		if (!byapps_msg_title.equals("")) {
			item_map = new HashMap<String, String>();
			item_map.put("type", "pms");
			item_map.put("list", byapps_msg_title);
			item_map.put("new", (pushBadge > 0) ? "1" : "0");
			adapter.addItem(item_map);
		}
		//~

		// 쿠폰
		if (!coupon_title.equals("")) {
			item_map = new HashMap<String, String>();
			item_map.put("type", "coupon");
			item_map.put("list", coupon_title);
			item_map.put("new", (couponBadge > 0) ? "1" : "0");
			adapter.addItem(item_map);
		}
		//~

		// CS 센터 전화
		if (!byapps_cs_call.equals("")) {
			item_map = new HashMap<String, String>();
			item_map.put("type", "cscenter");
			item_map.put("list", getString(R.string.settings_menu_cscenter) + " &nbsp; &nbsp; &nbsp; <b>" + byapps_cs_call + "</b>");
			item_map.put("call", byapps_cs_call);
			adapter.addItem(item_map);
		}
		//~

		// SECTION 추가
		item_map = new HashMap<String, String>();
		item_map.put("type", "section");
		item_map.put("list", "");
		adapter.addItem(item_map);
		//~

		// 자동 로그인 사용 시 로그인/로그아웃 표시
		if (AppHelper.getAutoLogin(getApplicationContext())) {
			item_map = new HashMap<String, String>();
			item_map.put("type", isLoggedIn ? "logout" : "login");
			item_map.put("list", getString(isLoggedIn ? R.string.settings_logout : R.string.settings_login));
			adapter.addItem(item_map);
		}
		//~

		// 푸시 온오프
		item_map = new HashMap<String, String>();
		item_map.put("type", "push");
		item_map.put("list", getString(R.string.settings_menu_push));
		item_map.put("on", pushEnabled ? "1" : "0");
		adapter.addItem(item_map);
		//~

		// 더보기 링크
		if (!menu_links.equals("")) {
			String[] aLinks = menu_links.split(Pattern.quote("{|}"));

			// Entries 0 and 1 are the news and coupon slots, so link rows exist only when there
			// are more than two entries.
			if (aLinks.length > 2) {
				// SECTION 추가
				item_map = new HashMap<String, String>();
				item_map.put("type", "section");
				item_map.put("list", "");
				adapter.addItem(item_map);
				//~

				int idx = 1;

				for (int i = 2; i < aLinks.length; i++) {
					if (!aLinks[i].equals("")) {
						String[] aLink = aLinks[i].split(Pattern.quote("{}"), -1);

						// Entries missing a title or a URL are skipped; the split limit of -1
						// keeps empty trailing fields so the check can see them.
						if (!aLink[0].equals("") && !aLink[1].equals("")) {
							String icon = "link" + idx;

							if (aLink[1].contains("facebook.com")) {
								icon = "facebook";
							} else if (aLink[1].contains("twitter.com")) {
								icon = "twitter";
							} else if (aLink[1].contains("kakao.com")) {
								icon = "kakaostory";
							} else if (aLink[1].contains("instagram.com")) {
								icon = "instagram";
							} else if (aLink[1].contains("blog") || aLink[1].contains("tistory.com")) {
								icon = "blog";
							} else if (aLink[1].contains("myshop/order/list") || aLink[1].contains("m/order_list") || aLink[1].contains("myp/orderlist")) {
								icon = "delivery";
							} else {
								idx = idx + 1;
							}
							idx = idx > 4 ? 1 : idx;

							item_map = new HashMap<String, String>();
							item_map.put("type", "link");
							item_map.put("icon", icon);
							item_map.put("list", aLink[0]);
							item_map.put("link", aLink[1]);
							adapter.addItem(item_map);
						}
					}
				}
			}
		}
		//~

		// SECTION 추가
		item_map = new HashMap<String, String>();
		item_map.put("type", "section");
		item_map.put("list", "");
		adapter.addItem(item_map);
		//~

		if (!Prefs.getString(appContext, "app_lang", "").equals("")) {
			// 언어 설정 사용일 때만 표시
			HashMap<String, String> langMap = new HashMap<String, String>();
			// Short language codes mapped to their native names; a code not in the map leaves the
			// subtitle null.
			langMap.put("ko", "한국어");
			langMap.put("en", "English");
			langMap.put("ja", "日本語");
			langMap.put("zh", "简体中文");
			langMap.put("tw", "繁體中文");
			langMap.put("vi", "Tiếng Việt");
			String langShort = AppHelper.getLanguageShort(appContext);

			item_map = new HashMap<String, String>();
			item_map.put("type", "lang");
			item_map.put("list", getString(R.string.current_lang));
			item_map.put("subtxt", langMap.get(langShort));
			adapter.addItem(item_map);

			// SECTION 추가
			item_map = new HashMap<String, String>();
			item_map.put("type", "section");
			item_map.put("list", "");
			adapter.addItem(item_map);
			//~
		}
		//~

		// 현재 버전
		String subTxt = AppHelper.isLaterTime(currentVersion, latestVersion) ? getString(R.string.toast_msg_new_version) : getString(R.string.toast_msg_latest_version);

		// The subtitle says whether a newer version exists, using the same comparison as
		// checkForUpdate.
		item_map = new HashMap<String, String>();
		item_map.put("type", "version");
		item_map.put("list", getString(R.string.current_version) + " <b>" + currentVersion + "</b>");
		item_map.put("subtxt", subTxt);
		adapter.addItem(item_map);
		//~

		// SECTION 추가
		item_map = new HashMap<String, String>();
		item_map.put("type", "section");
		item_map.put("list", "");
		adapter.addItem(item_map);
		//~

		// 개발자 설정 / 특정 IP만 노출
		String public_ip = Prefs.getString(appContext, "public_ip", "");
		// The debug row appears only when the stored public IP is in the fixed list, or in the
		// comma-separated "debug_ip" preference.
		String determine_ip = "203.0.113.10";

		Log.d(logTag, "public_ip:" + public_ip);
		if (public_ip != null) {

			ArrayList<String> determineIP = new ArrayList<String>();
			determineIP.add(determine_ip);
			determineIP.add("203.0.113.20");

			//add Debug IP
			String debug_ip = Prefs.getString(appContext, "debug_ip", "");
			Log.d(logTag, "debug_ip:" + debug_ip);
			if (!debug_ip.equals("")) {
				String[] aAddIPs = debug_ip.split(Pattern.quote(","));
				for (int i = 0; i < aAddIPs.length; i++) {
					determineIP.add(aAddIPs[i]);
				}
			}
			//debug

			if (determineIP.indexOf(public_ip) >= 0) {
				// The subtitle shows the stored build mode, "RELEASE" when none is stored.
				String app_debug = Prefs.getString(ByappsApplication.getAppContext(), "app_dev", "RELEASE");

				item_map = new HashMap<String, String>();
				item_map.put("type", "debug");
				item_map.put("list", "디버깅");
				item_map.put("subtxt", app_debug);
				adapter.addItem(item_map);
			}
		}
		//~

		listView.setAdapter(adapter);

		//메뉴 클릭 이벤트
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(logTag,"listView.setOnItemClickListener:"+(String) adapter.getItem(position).get("list"));
				// Highlights the tapped row; onResume clears the highlight, and after a version
				// tap refreshListDelayed does.
				adapter.setSelectedPosition(position);

				String type = (String) adapter.getItem(position).get("type");
				Log.d(logTag,"listView.setOnItemClickListener type:"+type);

				// Dispatch by the row's "type". Feed rows open API pages in the web view, titled
				// with the row label.
				if (type.equals("news")) {
					openWebview((String) adapter.getItem(position).get("list"), ServerConfig.serverUrl + "/API6.0/news_feed.php", true, true);

				} else if (type.equals("pms")) {
					openWebview((String) adapter.getItem(position).get("list"), ServerConfig.serverUrl + "/API6.0/push_feed.php", true, true);

				} else if (type.equals("coupon")) {
					openWebview((String) adapter.getItem(position).get("list"), ServerConfig.serverUrl + "/API6.0/app_coupon.php", true, true);

				} else if (type.equals("cscenter")) {
					final String cscall = (String) adapter.getItem(position).get("call");

					// A byapps value goes to the main activity, an http value opens in the web
					// view as a non-API page, and anything else is dialled. ACTION_DIAL only opens
					// the dialer with the number filled in; it does not place the call.
					if (cscall.startsWith("http")||cscall.startsWith("byapps")) {
						//URL이면 대치함.
						if(cscall.startsWith("byapps")) {
							openByappsUrl(cscall);
						}else{
							openWebview((String) adapter.getItem(position).get("list")
									, cscall
									, false
									, true);
						}
					}else{
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cscall));

						startActivity(intent);
					}

				} else if (type.equals("login")) {
					openLogin();

				} else if (type.equals("logout")) {
					logout();

				} else if (type.equals("link")) {
					openLink((String) adapter.getItem(position).get("link"));

				} else if (type.equals("lang")) {
					openLangSettings();

				} else if (type.equals("debug")) {
					openDebugSettings();

				} else if (type.equals("version")) {
					checkForUpdate();
				}
			}
		});
	}

	/**
	 * Posts this device's identifiers as a form to the tester registration endpoint. It expects
	 * {"result":[{"code":…,"msg":…}]} and toasts msg when both keys are present. JSON errors are
	 * printed, and network errors are ignored.
	 */
	private void registerTester() {
		final String app_uid = Prefs.getString(appContext, "app_uid", "");
		final String device_id = Prefs.getString(appContext, "device_id", "");
		final String byappsID = Prefs.getString(appContext, "byappsID", "");
		final String language = AppHelper.getLanguageShort(appContext);

		final String url = ServerConfig.serverUrl + "/API6.0/register_tester.php";

		StringRequest cstmReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject resObj = new JSONObject(response).getJSONArray("result").getJSONObject(0);

					if (resObj.has("code") && resObj.has("msg")) {
						Toast.makeText(appContext, resObj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Map<String, String> responseHeaders = response.headers;
				String rawCookies = responseHeaders.get("Set-Cookie");

				AppHelper.saveStringPref(appContext, "cookie", rawCookies);

				return super.parseNetworkResponse(response);
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");

				if (!AppHelper.getPrefAndClearExpired(appContext, "cookie").equals("")) {
					params.put("Cookie", AppHelper.getPrefAndClearExpired(appContext, "cookie"));
				}

				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app_id", "exampleshop");
				params.put("app_uid", app_uid);
				params.put("app_os", "android");
				params.put("app_lang", language);
				params.put("app_ver", AppHelper.getAppVersion(appContext));
				params.put("device_id", device_id);
				params.put("mem_id", byappsID);

				return params;
			}
		};

		// Adding request to request queue
		RequestManager.getInstance(appContext).getRequestQueue().add(cstmReq);
	}

	/**
	 * Re-reads every value the rows depend on, then redraws the point panel and the affected rows.
	 */
	private void refreshBadges() {
		pushEnabled = Prefs.getBoolean(appContext, "pushEnable", false);

		newsBadge = Prefs.getInt(appContext, "badge_news", 0);
		couponBadge = Prefs.getInt(appContext, "badge_coupon", 0);
		pushBadge = Prefs.getInt(appContext, "badge_push", 0);

		updatePointView();
		updateMenuBadges();
	}

	/**
	 * Edits rows in place. Only news, pms, coupon, login/logout and push rows are rewritten and
	 * passed to updateItem; the rest are skipped by continue. The login row's type flips too, so
	 * the click handler follows the new state.
	 */
	private void updateMenuBadges() {
		for (int i = 0; i < adapter.getCount(); i++) {
			HashMap<String, String> item = adapter.getItem(i);

			if (item.get("type").equals("news")) {
				item.put("new", newsBadge > 0 ? "1" : "0");

			} else if (item.get("type").equals("pms")) {
				item.put("new", pushBadge > 0 ? "1" : "0");

			} else if (item.get("type").equals("coupon")) {
				item.put("new", couponBadge > 0 ? "1" : "0");

			} else if (item.get("type").equals("login") || item.get("type").equals("logout")) {
				item.put("type", isLoggedIn ? "logout" : "login");
				item.put("list", getString(isLoggedIn ? R.string.settings_logout : R.string.settings_login));

			} else if (item.get("type").equals("push")) {
				item.put("on", pushEnabled ? "1" : "0");

			} else {
				continue;
			}

			adapter.updateItem(item, i);
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, here the main thread; after 300 ms the
	 * highlight is cleared.
	 */
	private void refreshListDelayed() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				adapter.setSelectedPosition(-1);
			}
		}, 300);
	}

	/**
	 * Unlike the other sub-screens, login opens with the default transition, and "fromSettings"
	 * marks where it came from.
	 */
	public void openLogin() {
		Log.d("gpgom>>","ok");
		Intent intent = new Intent(appContext, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("fromSettings", true);

		startActivity(intent);
	}

	public void openNotiSettings() {
		Intent intent = new Intent(appContext, NotiSettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			adapter.setSelectedPosition(-1);

			refreshBadges();
		}

		if (!pendingUrl.equals("")) {
			openByappsUrl(pendingUrl);
		}
	}

	/**
	 * Uses the same logged-in rule as isMemberLoggedIn. Guests see the login prompt with the point
	 * value left as it is; members see "#,###" grouping, e.g. 1234567 shows as "1,234,567 PT".
	 */
	private void updatePointView() {
		String mid = Prefs.getString(appContext, "byappsID", "");
		int point = Prefs.getInt(appContext, "apppoint", 0);

		TextView title = (TextView) findViewById(R.id.point_title);

		if (mid.equals("") || AppHelper.getAutoLogin(appContext) && !isLoggedIn) {
			title.setText(getString(R.string.login_need) + "   - ");
		} else {
			TextView ptView = (TextView) findViewById(R.id.point);

			title.setText(getString(R.string.app_point_title) + "   - ");

			DecimalFormat nf = new DecimalFormat("#,###");
			ptView.setText(nf.format(point) + " PT");
		}
	}
}
