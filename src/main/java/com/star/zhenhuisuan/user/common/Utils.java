/*
 * Static helpers whose only persistent state is one SharedPreferences file. Each setter writes
 * with commit, and each preference getter supplies a default instead of null. User fields are
 * stored one per key and rebuilt into a UserInfo, and the converters turn bad or null input into 0
 * or an empty string. The date helpers take Unix seconds in the device time zone; the rest covers
 * phone checks, pinyin initials, files and the pull-to-refresh view.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.TypedValue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.igexin.sdk.PushManager;
import com.star.zhenhuisuan.user.data.ShopKindInfo;
import com.star.zhenhuisuan.user.data.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 公用方法：本地保存的数据（用户、城市、位置、商家种类、角标、版本）、数据转换、日期、文件等。
 * 时间戳的单位为秒。
 */
public class Utils {

	// 广播
	public static final String BROAD_SET_TAB = "com.star.zhenhuisuan.user.BROAD_SET_TAB";
	public static final String BROAD_SYS_NEWS = "com.star.zhenhuisuan.user.BROAD_SYS_NEWS";
	public static final String BROAD_COMPLETE_ORDER = "com.star.zhenhuisuan.user.BROAD_COMPLETE_ORDER";
	public static final String BROAD_PAY_COMPLETE = "com.star.zhenhuisuan.user.BROAD_PAY_COMPLETE";
	public static final String BROAD_PINGJIA_COMPLETE = "com.star.zhenhuisuan.user.BROAD_PINGJIA_COMPLETE";

	// 本地数据库（由assets复制）
	public static final String DB_NAME = "zhenhuisuan.db";
	public static final String ASSETS_NAME = "zhenhuisuan.db";

	/**
	 * Every preference below lives in this single private file; user fields add the PREF_USER
	 * prefix to each name in USER_KEYS.
	 */
	private static final String PREF_NAME = "zhenhuisuan";
	private static final String PREF_USER = "user_";
	private static final String PREF_CITY_NAME = "CITY_NAME";
	private static final String PREF_CITY_IDX = "CITY_IDX";
	private static final String PREF_USER_LAT = "USER_LAT";
	private static final String PREF_USER_LON = "USER_LON";
	private static final String PREF_SHOP_KIND = "SHOP_KIND_LIST";
	private static final String PREF_XIAOXI_BADGE = "IS_XIAOXI_BADGE";
	private static final String PREF_SYS_BADGE = "IS_SYS_BADGE";
	private static final String PREF_VERSION = "APP_VERSION";

	// 保存的用户信息项（与 UserInfo 的字段相同）
	private static final String[] USER_KEYS = { "UserId", "UserName", "UserImage", "Token", "Gender",
			"AddrDetail", "Address", "Province", "City", "Dist", "FavorKey", "FavorUserId", "Fenxiangbi",
			"IsAgent", "IsAmbass", "IsManager", "Jifen", "Money", "SupplierNum", "Mobile", "Birthday" };

	private static SharedPreferences getPref(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void putBooleanPreferences(Context ctx, String key, boolean value) {
		// commit writes the file synchronously on the calling thread before returning.
		getPref(ctx).edit().putBoolean(key, value).commit();
	}

	// ---------------- 用户信息 ----------------
	public static void setUserInfo(Context ctx, JSONObject info) {
		if (info == null) return;
		SharedPreferences.Editor editor = getPref(ctx).edit();
		for (String key : USER_KEYS) {
			// fastjson's getString returns a value's text, so a numeric UserId of 42 is saved as
			// "42". A key missing from info is saved as an empty string, so every field in
			// USER_KEYS is overwritten on each call.
			String value = info.getString(key);
			editor.putString(PREF_USER + key, value == null ? "" : value);
		}
		editor.commit();
	}

	public static void setUserInfo(Context ctx, String key, String value) {
		// Updates one field; the key should be one of USER_KEYS, because getUserInfo reads only
		// those.
		getPref(ctx).edit().putString(PREF_USER + key, value == null ? "" : value).commit();
	}

	public static UserInfo getUserInfo(Context ctx) {
		SharedPreferences pref = getPref(ctx);
		JSONObject obj = new JSONObject();
		for (String key : USER_KEYS) {
			// Missing fields read back as empty strings, so a UserInfo is always returned, even
			// after deleteUserinfo; isLogin tells a real user apart by a non-blank UserId.
			obj.put(key, pref.getString(PREF_USER + key, ""));
		}
		return new UserInfo(obj);
	}

	public static void deleteUserinfo(Context ctx) {
		SharedPreferences.Editor editor = getPref(ctx).edit();
		for (String key : USER_KEYS) {
			// Only the user fields are removed; city, location, shop kinds, badges and version
			// stay.
			editor.remove(PREF_USER + key);
		}
		editor.commit();
	}

	// ---------------- 城市、位置 ----------------
	public static void setCityName(Context ctx, String name) {
		getPref(ctx).edit().putString(PREF_CITY_NAME, name == null ? "" : name).commit();
	}

	public static String getCityName(Context ctx) {
		return getPref(ctx).getString(PREF_CITY_NAME, "");
	}

	public static void setCityIdx(Context ctx, String idx) {
		getPref(ctx).edit().putString(PREF_CITY_IDX, idx == null ? "" : idx).commit();
	}

	public static String getCityIdx(Context ctx) {
		return getPref(ctx).getString(PREF_CITY_IDX, "");
	}

	public static void setUserLocation(Context ctx, float lat, float lon) {
		getPref(ctx).edit().putFloat(PREF_USER_LAT, lat).putFloat(PREF_USER_LON, lon).commit();
	}

	public static float getUserLat(Context ctx) {
		return getPref(ctx).getFloat(PREF_USER_LAT, 0f);
	}

	public static float getUserLon(Context ctx) {
		return getPref(ctx).getFloat(PREF_USER_LON, 0f);
	}

	// ---------------- 商家种类 ----------------
	public static void setShopKindList(Context ctx, JSONArray list) {
		// A null list is stored as "[]", so getShopKindList always finds valid JSON to parse.
		getPref(ctx).edit().putString(PREF_SHOP_KIND, list == null ? "[]" : list.toJSONString()).commit();
	}

	public static ArrayList<ShopKindInfo> getShopKindList(Context ctx) {
		ArrayList<ShopKindInfo> arrList = new ArrayList<ShopKindInfo>();
		try {
			JSONArray jsArr = JSON.parseArray(getPref(ctx).getString(PREF_SHOP_KIND, "[]"));
			// Corrupt saved text falls into the catch and yields whatever was collected so far,
			// often an empty list; entries whose isOk is false are dropped.
			for (int i = 0; jsArr != null && i < jsArr.size(); i++) {
				ShopKindInfo info = new ShopKindInfo(jsArr.getJSONObject(i));
				if (info.isOk) arrList.add(info);
			}
		} catch (Exception ex) {
		}
		return arrList;
	}

	// ---------------- 角标 ----------------
	public static void setIsXiaoxiBadge(Context ctx, boolean flag) {
		putBooleanPreferences(ctx, PREF_XIAOXI_BADGE, flag);
	}

	public static boolean getIsXiaoxiBadge(Context ctx) {
		return getPref(ctx).getBoolean(PREF_XIAOXI_BADGE, false);
	}

	public static void setIsSysBadge(Context ctx, boolean flag) {
		putBooleanPreferences(ctx, PREF_SYS_BADGE, flag);
	}

	public static boolean getIsSysBadge(Context ctx) {
		return getPref(ctx).getBoolean(PREF_SYS_BADGE, false);
	}

	// ---------------- 版本 ----------------
	public static int GetVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * 保存的版本与当前版本不同（包括首次启动）时返回 1，否则 0
	 */
	public static int isStartNewVersion(Context ctx) {
		// The -1 default makes a first launch count as new, since it differs from every version
		// code, including the 0 that GetVersionCode returns on failure. The result stays 1 until
		// saveCurrentVersion stores the current code.
		return getPref(ctx).getInt(PREF_VERSION, -1) != GetVersionCode(ctx) ? 1 : 0;
	}

	public static void saveCurrentVersion(Context ctx) {
		getPref(ctx).edit().putInt(PREF_VERSION, GetVersionCode(ctx)).commit();
	}

	public static String getGetuiClientId(Context ctx) {
		String clientId = PushManager.getInstance().getClientid(ctx);
		return clientId == null ? "" : clientId;
	}

	public static boolean getGPSState(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return false;
		try {
			// True when either GPS or network location is switched on; any exception from the
			// location service counts as off.
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			return false;
		}
	}

	// ---------------- 数据转换 ----------------
	public static int getIntFromString(String str) {
		if (str == null) return 0;
		str = str.trim();
		try {
			// Whole numbers parse directly. Otherwise the text is read as a double and truncated
			// toward zero, so "12.7" gives 12 and "-3.9" gives -3, and values beyond int range
			// clamp, so "1e10" gives Integer.MAX_VALUE. Unparsable text, including an empty
			// string, gives 0.
			return Integer.parseInt(str);
		} catch (Exception ex) {
		}
		try {
			return (int) Double.parseDouble(str);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static float getFloatFromString(String str) {
		if (str == null) return 0f;
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception ex) {
			return 0f;
		}
	}

	public static double getDoubleFromString(String str) {
		if (str == null) return 0;
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int getIntFromObj(Object obj) {
		if (obj == null) return 0;
		// Numbers are truncated with intValue, so 3.8 gives 3; anything else goes through its
		// toString text.
		if (obj instanceof Number) return ((Number) obj).intValue();
		return getIntFromString(obj.toString());
	}

	public static String getStringFromObj(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static boolean isValid(String str) {
		return str != null && str.trim().length() > 0;
	}

	public static boolean isEmpty(String str) {
		return !isValid(str);
	}

	// 手机号码
	public static boolean isMobileNO(String mobile) {
		// After trimming, the number must be eleven digits that start with 1, with a second digit
		// from 3 to 9. For example, "13812345678" passes and "12812345678" does not.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile.trim());
	}

	// 固定电话，如 0743-8123456
	public static boolean isPhone(String phone) {
		// An optional area code of 0 plus two or three digits, with an optional hyphen, is
		// followed by seven or eight digits, so "8123456" alone also passes.
		return phone != null && Pattern.matches("^(0\\d{2,3}-?)?\\d{7,8}$", phone.trim());
	}

	// 隐藏手机号中间四位：138****1234
	public static String getEncriptPhone(String phone) {
		if (phone == null) return "";
		if (phone.length() < 7) return phone;
		// The four stars sit in the middle. For 11 characters start is (11-4)/2 = 3, which keeps
		// the first 3 and the last 4. For 7 characters start is 1, which keeps 1 in front and 2 at
		// the end. Shorter input is returned unchanged.
		int start = (phone.length() - 4) / 2;
		return phone.substring(0, start) + "****" + phone.substring(start + 4);
	}

	// 银行卡尾号（后四位）
	public static String getWeihao(String cardNum) {
		if (cardNum == null) return "";
		cardNum = cardNum.trim();
		return cardNum.length() <= 4 ? cardNum : cardNum.substring(cardNum.length() - 4);
	}

	public static int convertDipToPixels(Context ctx, float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				ctx.getResources().getDisplayMetrics());
	}

	// ---------------- 日期（时间戳：秒） ----------------
	public static String TimeStampDate(String timestamp, String format) {
		// The text is read as a double, so "1500000000.0" also works. Zero, negative or unparsable
		// input gives an empty string, and the result uses the device's default time zone.
		long sec = (long) getDoubleFromString(timestamp);
		if (sec <= 0) return "";
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date(sec * 1000));
	}

	/**
	 * 今天：HH:mm，昨天：昨天 HH:mm，今年：MM-dd HH:mm，否则 yyyy-MM-dd
	 */
	public static String getCustomFormatDate(String timestamp) {
		long sec = (long) getDoubleFromString(timestamp);
		if (sec <= 0) return "";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(sec * 1000);
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		// Subtracting one day rolls back across month and year ends, so a time on December 31
		// viewed on January 1 still shows as yesterday.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		String format;
		if (sameDay(cal, now)) format = "HH:mm";
		else if (sameDay(cal, yesterday)) format = "昨天 HH:mm";
		else if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) format = "MM-dd HH:mm";
		else format = "yyyy-MM-dd";
		return new SimpleDateFormat(format, Locale.CHINA).format(cal.getTime());
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	// "yyyy-MM-dd" 转为时间戳（秒），无法解析时为 0
	public static long getTimeFromString(String date) {
		try {
			// The date is read as local midnight; null or non-matching input is caught and gives
			// 0.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date.trim()).getTime() / 1000;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int getDateY(int timestamp) {
		return getCalendar(timestamp).get(Calendar.YEAR);
	}

	// 月份从 1 开始
	public static int getDateM(int timestamp) {
		return getCalendar(timestamp).get(Calendar.MONTH) + 1;
	}

	public static int getDateD(int timestamp) {
		return getCalendar(timestamp).get(Calendar.DAY_OF_MONTH);
	}

	private static Calendar getCalendar(int timestamp) {
		Calendar cal = Calendar.getInstance();
		// 1000L makes the multiplication long, because 1500000000 * 1000 would overflow int.
		cal.setTimeInMillis(timestamp * 1000L);
		return cal;
	}

	// ---------------- 拼音首字母（GB2312 一级汉字按拼音排序） ----------------
	private static final int[] GB_BOUNDS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE,
			0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA,
			0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	/**
	 * GB_BOUNDS has one more entry than this array. GB_BOUNDS[j] (inclusive) and GB_BOUNDS[j+1]
	 * (exclusive) bound the codes that map to GB_LETTERS[j], so the last bound serves only as an
	 * upper end.
	 */
	private static final char[] GB_LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M',
			'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	/**
	 * 每个汉字换成拼音首字母（大写），字母转大写，数字保留，其它字符去掉。
	 * 如 "张三abc1" → "ZSABC1"
	 */
	public static String getENameFromCName(String name) {
		if (name == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// ASCII letters and digits are kept in upper case; spaces, punctuation and other ASCII
			// characters are dropped.
			if (c < 128) {
				if (Character.isLetterOrDigit(c)) sb.append(Character.toUpperCase(c));
				continue;
			}
			try {
				byte[] b = String.valueOf(c).getBytes("GB2312");
				// A character that GB2312 does not encode as two bytes is skipped.
				if (b.length != 2) continue;
				// The two bytes form one unsigned number, high byte first, in the same form as the
				// values in GB_BOUNDS.
				int code = (b[0] & 0xFF) * 256 + (b[1] & 0xFF);
				// A code below the first bound, or at or above the last, adds nothing.
				for (int j = 0; j < GB_LETTERS.length; j++) {
					if (code >= GB_BOUNDS[j] && code < GB_BOUNDS[j + 1]) {
						sb.append(GB_LETTERS[j]);
						break;
					}
				}
			} catch (Exception ex) {
			}
		}
		return sb.toString();
	}

	// ---------------- 文件 ----------------
	public static boolean DeleteFile(String path) {
		if (path == null || path.length() < 1) return false;
		File file = new File(path);
		return file.exists() && file.delete();
	}

	// 本地文件是否存在
	public static boolean checkAlreadyDowned(String path) {
		if (path == null || path.length() < 1) return false;
		File file = new File(path);
		return file.exists() && file.isFile();
	}

	// 拍照保存的目录（相册可见），不可用时用应用自己的目录
	public static String getSavePath(Context ctx) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zhenhuisuan");
		// mkdirs may fail, for example without storage permission. The check below then falls back
		// to the app's own external pictures folder, and to internal storage when external storage
		// is missing.
		if (!dir.exists()) dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite()) {
			dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) dir = ctx.getFilesDir();
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	// 通知媒体库扫描新文件
	public static void registerToMediaScanner(Context ctx, String path) {
		MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
	}

	// 结束下拉刷新（在控件的线程中）
	public static void postRefreshComplete(final PullToRefreshBase<?> view) {
		if (view == null) return;
		// Posting runs the call on the view's UI thread after pending work, so this method may be
		// called from a background thread.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.onRefreshComplete();
			}
		});
	}
}
