// Stand-in for the app's server: the endpoints (userAPI/..., genaralAPI/..., admin/...) and the
// state they change, kept in memory and seeded from seed.json. Replies use the envelope
// {"status":"1","message":"...", payload at top level}; a refusal is status "0" with a message.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

class Api {

	static final int PAGE = 10;

	static final String[] USER_KEYS = {"UserId", "UserName", "UserImage", "Token", "Gender", "AddrDetail", "Address",
			"Province", "City", "Dist", "FavorKey", "FavorUserId", "Fenxiangbi", "IsAgent", "IsAmbass", "IsManager",
			"Jifen", "Money", "SupplierNum", "Mobile", "Birthday"};
	static final String[] FXB_REASON = {"", "邀请用户消费收益", "推荐商家入驻收益", "分享币支付", "提现", "注册赠送"};
	static final String[] JIFEN_REASON = {"", "注册赠送", "积分支付", "积分转出", "积分转入"};

	final String base;			// https://127.0.0.1:<port>/app/
	final JSONObject seed;
	final Random rnd = new Random();

	final Map<String, JSONObject> areas = new LinkedHashMap<>();
	final List<JSONObject> kinds = new ArrayList<>();
	final List<JSONObject> shops = new ArrayList<>();
	final List<JSONObject> reviews = new ArrayList<>();
	final List<JSONObject> banners = new ArrayList<>();
	final List<JSONObject> banks = new ArrayList<>();
	final List<JSONObject> yongjin = new ArrayList<>();
	final List<JSONObject> words = new ArrayList<>();
	final Map<String, JSONObject> users = new LinkedHashMap<>();
	final List<JSONObject> orders = new ArrayList<>();
	final List<JSONObject> cards = new ArrayList<>();
	final List<JSONObject> favors = new ArrayList<>();
	final List<JSONObject> withdrawals = new ArrayList<>();
	final List<JSONObject> heedbacks = new ArrayList<>();
	final Map<String, JSONObject> ambass = new HashMap<>();
	final Map<String, JSONObject> agents = new HashMap<>();
	final Map<String, JSONObject> supplierApps = new HashMap<>();
	final Map<String, List<JSONObject>> jifenLog = new HashMap<>();
	final Map<String, List<JSONObject>> fxbLog = new HashMap<>();
	final Map<String, List<JSONObject>> notices = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Set<String> seedImages = new HashSet<>();
	JSONObject version;
	int nextUser = 10001, nextShop = 1, nextId = 1, nextOrder = 1;

	Api(String base, String seedText) {
		this.base = base;
		seed = JSON.parseObject(seedText, Feature.OrderedField);
		collectImages(seed);
		seedImages.add("resources/media/logo_icon2.png");
		seedImages.add("resources/user/default.png");
		version = seed.getJSONObject("version");
		String vc = System.getProperty("stubserver.versionCode");
		if (vc != null && vc.length() > 0)
			version.put("VersionCode", vc);
		for (Object o : seed.getJSONArray("areas"))
			areas.put(((JSONObject) o).getString("Id"), (JSONObject) o);
		addAll(kinds, "shopKinds");
		addAll(banners, "banners");
		addAll(banks, "banks");
		addAll(yongjin, "yongjin");
		addAll(words, "searchWords");
		for (Object o : seed.getJSONArray("shops")) {
			JSONObject s = (JSONObject) o;
			placeShop(s, s.getString("DistId"));
			s.put("IsOk", "1");
			s.put("CreatorId", "");
			shops.add(s);
			nextShop = Math.max(nextShop, toInt(s.getString("SuppId")) + 1);
		}
		for (Object o : seed.getJSONArray("users")) {
			JSONObject u = newUser(((JSONObject) o).getString("Mobile"), "");
			u.putAll((JSONObject) o);
		}
		for (Object o : seed.getJSONArray("reviews")) {
			JSONObject r = (JSONObject) o;
			r.put("Id", "" + nextId++);
			r.put("UserId", userByMobile(r.getString("Mobile")).getString("UserId"));
			r.put("OrderNum", "");
			reviews.add(r);
		}
		for (JSONObject s : shops)
			recomputeMark(s);
	}

	void addAll(List<JSONObject> to, String key) {
		for (Object o : seed.getJSONArray(key))
			to.add((JSONObject) o);
	}

	void collectImages(Object o) {
		if (o instanceof JSONObject) {
			for (Object v : ((JSONObject) o).values())
				collectImages(v);
		} else if (o instanceof JSONArray) {
			for (Object v : (JSONArray) o)
				collectImages(v);
		} else if (o instanceof String) {
			for (String p : ((String) o).split(","))
				if (p.startsWith("resources/") && p.endsWith(".png"))
					seedImages.add(p);
		}
	}

	// ---------------------------------------------------------------- helpers

	static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v.trim();
	}

	static String s(JSONObject o, String k) {
		String v = o == null ? null : o.getString(k);
		return v == null ? "" : v;
	}

	static int toInt(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			try {
				return (int) Double.parseDouble(v.trim());
			} catch (Exception e2) {
				return 0;
			}
		}
	}

	static double toDouble(String v) {
		try {
			double d = Double.parseDouble(v.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		} catch (Exception e) {
			return 0;
		}
	}

	static BigDecimal dec(String v) {
		try {
			return new BigDecimal(v.trim());
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String now() {
		return "" + System.currentTimeMillis() / 1000;
	}

	static JSONObject ok() {
		JSONObject o = new JSONObject(true);
		o.put("status", "1");
		o.put("message", "操作成功");
		return o;
	}

	static JSONObject fail(String msg) {
		JSONObject o = new JSONObject(true);
		o.put("status", "0");
		o.put("message", msg);
		return o;
	}

	static JSONObject pick(JSONObject from, String... keys) {
		JSONObject o = new JSONObject(true);
		for (String k : keys)
			o.put(k, s(from, k));
		return o;
	}

	static <T> List<T> page(List<T> all, Map<String, String> p) {
		int from = Math.max(0, toInt(str(p, "page"))) * PAGE;
		if (from >= all.size())
			return new ArrayList<>();
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	static <T> List<T> filter(List<T> all, Predicate<T> keep) {
		List<T> out = new ArrayList<>();
		for (T t : all)
			if (keep.test(t))
				out.add(t);
		return out;
	}

	static JSONObject list(JSONObject reply, List<JSONObject> rows) {
		JSONArray a = new JSONArray();
		a.addAll(rows);
		reply.put("list", a);
		return reply;
	}

	/** Names compared the way the app strips them: every 省, 市 and 区 removed. */
	static String norm(String name) {
		return name == null ? "" : name.replace("省", "").replace("市", "").replace("区", "").trim();
	}

	/** A stored area name matches a sent one with or without 市; "湘西" matches "湘西土家族苗族自治州". */
	static boolean nameMatch(String stored, String sent) {
		String a = norm(stored), b = norm(sent);
		return b.length() > 0 && (a.equals(b) || a.startsWith(b));
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	static String mask(String mobile) {
		return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
	}

	JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (value.length() > 0 && value.equals(o.getString(key)))
				return o;
		return null;
	}

	JSONObject shop(String suppId) {
		return find(shops, "SuppId", suppId);
	}

	JSONObject userByMobile(String mobile) {
		for (JSONObject u : users.values())
			if (mobile.length() > 0 && mobile.equals(u.getString("Mobile")))
				return u;
		return null;
	}

	/** The user whose UserId and Token were sent, or null. */
	JSONObject auth(Map<String, String> p) {
		JSONObject u = users.get(str(p, "UserId"));
		String token = str(p, "Token");
		if (u == null || token.length() == 0 || !token.equals(u.getString("Token")))
			return null;
		return u;
	}

	int level(JSONObject area) {
		int n = 1;
		while (area != null && !"0".equals(area.getString("Upid"))) {
			area = areas.get(area.getString("Upid"));
			n++;
		}
		return n;
	}

	List<JSONObject> children(String upid) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : areas.values())
			if (upid.equals(a.getString("Upid")))
				out.add(a);
		return out;
	}

	/** Puts the province, city and district ids and names of a district on a shop or application. */
	void placeShop(JSONObject s, String distId) {
		JSONObject d = areas.get(distId), c = d == null ? null : areas.get(d.getString("Upid")),
				pr = c == null ? null : areas.get(c.getString("Upid"));
		s.put("DistId", d == null ? "" : d.getString("Id"));
		s.put("CityId", c == null ? "" : c.getString("Id"));
		s.put("ProvinceId", pr == null ? "" : pr.getString("Id"));
		s.put("DistName", s(d, "AreaName"));
		s.put("CityName", s(c, "AreaName"));
		s.put("ProvinceName", s(pr, "AreaName"));
	}

	/** The city (or municipality) a list asks for: CityId first, else CityName. */
	JSONObject cityOf(String cityId, String cityName) {
		JSONObject a = areas.get("" + toInt(cityId));
		if (a != null)
			return a;
		for (JSONObject c : areas.values())
			if (level(c) == 2 && nameMatch(c.getString("AreaName"), cityName))
				return c;
		for (JSONObject c : areas.values())
			if (level(c) == 1 && nameMatch(c.getString("AreaName"), cityName))
				return c;
		return null;
	}

	boolean inCity(JSONObject s, String cityId, String cityName) {
		int id = toInt(cityId);
		if (id > 0)
			return ("" + id).equals(s.getString("CityId")) || ("" + id).equals(s.getString("ProvinceId"));
		if (cityName.length() == 0)
			return true;
		return nameMatch(s.getString("CityName"), cityName);
	}

	/** The point distances are measured from: the sent Longitude/Latitude, else the asked city's centre. */
	double[] origin(Map<String, String> p) {
		double lon = toDouble(str(p, "Longitude")), lat = toDouble(str(p, "Latitude"));
		if (lon != 0 || lat != 0)
			return new double[] {lat, lon};
		JSONObject c = cityOf(str(p, "CityId"), str(p, "CityName"));
		return c == null ? null : new double[] {toDouble(c.getString("Latitude")), toDouble(c.getString("Longitude"))};
	}

	static double dist(JSONObject s, double[] o) {
		return o == null ? 0 : km(o[0], o[1], toDouble(s.getString("Latitude")), toDouble(s.getString("Longitude")));
	}

	static JSONObject shopRow(JSONObject s, double[] o) {
		JSONObject r = pick(s, "SuppId", "SuppName", "ShopType", "ShopImage", "Renjun", "EvalMark", "Lianxiren", "IsOk");
		r.put("Distance", o == null ? "" : String.format(Locale.ROOT, "%.1f", dist(s, o)));
		return r;
	}

	static List<JSONObject> shopRows(List<JSONObject> list, double[] o) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject s : list)
			out.add(shopRow(s, o));
		return out;
	}

	List<JSONObject> publicShops() {
		return filter(shops, s -> "1".equals(s.getString("IsOk")));
	}

	static Comparator<JSONObject> byNum(String key) {
		return Comparator.comparingDouble(o -> toDouble(s(o, key)));
	}

	static Comparator<JSONObject> byDistance(double[] o) {
		return Comparator.comparingDouble(s -> dist(s, o));
	}

	void recomputeMark(JSONObject shop) {
		List<JSONObject> rs = filter(reviews, r -> shop.getString("SuppId").equals(r.getString("SuppId")));
		if (rs.isEmpty())
			return;
		double sum = 0;
		for (JSONObject r : rs)
			sum += toInt(r.getString("EvalMark"));
		shop.put("EvalMark", String.format(Locale.ROOT, "%.1f", sum / rs.size()));
	}

	JSONObject newUser(String mobile, String favorUserId) {
		JSONObject u = new JSONObject(true);
		String id = "" + nextUser++;
		u.put("UserId", id);
		u.put("UserName", "用户" + (mobile.length() >= 4 ? mobile.substring(mobile.length() - 4) : mobile));
		u.put("UserImage", "resources/user/default.png");
		u.put("Token", "");
		u.put("Gender", "");
		u.put("AddrDetail", "");
		u.put("Address", "");
		u.put("Province", "");
		u.put("City", "");
		u.put("Dist", "");
		String key;
		do {
			key = "" + (100000 + rnd.nextInt(900000));
		} while (find(new ArrayList<>(users.values()), "FavorKey", key) != null);
		u.put("FavorKey", key);
		u.put("FavorUserId", favorUserId);
		u.put("FavorTime", favorUserId.length() > 0 ? now() : "");
		u.put("Fenxiangbi", "0");
		u.put("Jifen", "0");
		u.put("Money", "0");
		u.put("IsManager", "0");
		u.put("Mobile", mobile);
		u.put("Birthday", "");
		u.put("RecTime", now());
		users.put(id, u);
		jifenLog.put(id, new ArrayList<>());
		fxbLog.put(id, new ArrayList<>());
		notices.put(id, new ArrayList<>());
		return u;
	}

	JSONObject userInfo(JSONObject u) {
		JSONObject i = pick(u, USER_KEYS);
		i.put("IsAmbass", approved(ambass.get(u.getString("UserId")), "IsOk"));
		i.put("IsAgent", approved(agents.get(u.getString("UserId")), "IsOK"));
		i.put("SupplierNum", "" + filter(shops, s -> u.getString("UserId").equals(s.getString("CreatorId"))).size());
		return i;
	}

	static String approved(JSONObject application, String key) {
		return application != null && "1".equals(application.getString(key)) ? "1" : "0";
	}

	void notice(JSONObject u, String title, String content) {
		JSONObject n = new JSONObject(true);
		n.put("Id", "" + nextId++);
		n.put("Title", title);
		n.put("Content", content);
		n.put("NotifyType", "1");
		n.put("RecTime", now());
		notices.get(u.getString("UserId")).add(0, n);
	}

	/** Changes a user's share coins and writes the history row read by 43. */
	void fxb(JSONObject u, BigDecimal amount, int reason, String orderNum, String friendMobile, String suppMobile) {
		u.put("Fenxiangbi", money(dec(u.getString("Fenxiangbi")).add(amount)));
		JSONObject r = new JSONObject(true);
		r.put("Id", "" + nextId++);
		r.put("OrderNum", orderNum);
		r.put("Reason", "" + reason);
		r.put("ReasonStr", FXB_REASON[reason]);
		r.put("Fenxiangbi", money(amount));
		r.put("FriendMobile", friendMobile);
		r.put("SuppMobile", suppMobile);
		r.put("RecTime", now());
		fxbLog.get(u.getString("UserId")).add(0, r);
	}

	/** Changes a user's points and writes the history row read by 44. */
	void jifen(JSONObject u, BigDecimal amount, int reason, String orderNum, String content) {
		u.put("Jifen", money(dec(u.getString("Jifen")).add(amount)));
		JSONObject r = new JSONObject(true);
		r.put("Id", "" + nextId++);
		r.put("OrderNum", orderNum);
		r.put("Reason", "" + reason);
		r.put("ReasonStr", JIFEN_REASON[reason]);
		r.put("Jifen", money(amount));
		r.put("Content", content);
		r.put("RecTime", now());
		jifenLog.get(u.getString("UserId")).add(0, r);
	}

	boolean checkCode(String mobile, String code) {
		if (code.length() == 0 || !code.equals(codes.get(mobile)))
			return false;
		codes.remove(mobile);
		return true;
	}

	static boolean isMobile(String m) {
		return m.matches("1\\d{10}");
	}

	JSONObject myOrder(JSONObject u, Map<String, String> p) {
		JSONObject o = find(orders, "OrderNum", str(p, "OrderNum"));
		return o != null && u.getString("UserId").equals(o.getString("UserId")) ? o : null;
	}

	JSONObject orderRow(JSONObject o) {
		JSONObject r = pick(o, "Id", "OrderMoney", "OrderNum", "PayMethod", "PayMoney", "PayTime", "RecTime", "State", "SuppId", "UserId");
		JSONObject s = shop(o.getString("SuppId"));
		r.put("ShopImage", s(s, "ShopImage"));
		r.put("SuppName", s(s, "SuppName"));
		r.put("Lianxiren", s(s, "Lianxiren"));
		return r;
	}

	/** Marks an order paid and shares the shop's commission between the payer's inviter and the shop's ambassador. */
	void paid(JSONObject o, String method) {
		o.put("PayMethod", method);
		o.put("PayMoney", o.getString("OrderMoney"));
		o.put("PayTime", now());
		o.put("State", "2");
		o.put("CashPending", "");
		JSONObject s = shop(o.getString("SuppId")), payer = users.get(o.getString("UserId"));
		s.put("FameNum", "" + (toInt(s.getString("FameNum")) + 1));
		String rate = s(s, "Yongjin").replaceAll("[^0-9.]", "");
		BigDecimal half = dec(o.getString("OrderMoney")).multiply(dec(rate)).divide(new BigDecimal(200), 2, RoundingMode.DOWN);
		if (half.signum() <= 0)
			return;
		JSONObject inviter = users.get(s(payer, "FavorUserId"));
		if (inviter != null)
			fxb(inviter, half, 1, o.getString("OrderNum"), payer.getString("Mobile"), "");
		JSONObject creator = users.get(s.getString("CreatorId"));
		if (creator != null)
			fxb(creator, half, 2, o.getString("OrderNum"), "", s.getString("Mobile"));
	}

	JSONObject card(JSONObject u, String cardId) {
		JSONObject c = find(cards, "Id", cardId);
		return c != null && u.getString("UserId").equals(c.getString("UserId")) ? c : null;
	}

	List<JSONObject> myCards(JSONObject u) {
		return filter(cards, c -> u.getString("UserId").equals(c.getString("UserId")));
	}

	static JSONObject cardRow(JSONObject c) {
		return pick(c, "Id", "BankId", "BankImage", "BankName", "CardNum", "CardType", "IDCard", "IsDefault", "RecTime", "UserId", "UserName");
	}

	String html(String key) {
		JSONObject pg = seed.getJSONObject("pages").getJSONObject(key);
		if (pg == null)
			return null;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ pg.getString("title") + "</title></head><body>" + pg.getString("body") + "</body></html>";
	}

	String abs(String rel) {
		return rel.length() == 0 || rel.startsWith("http") ? rel : base + rel;
	}

	// ---------------------------------------------------------------- endpoints

	/** Answers userAPI/..., genaralAPI/... and admin/... (path relative to /app/). */
	JSONObject call(String path, Map<String, String> p) {
		JSONObject u = null;
		switch (path) {
		case "userAPI/getPhoneCode": {
			String mobile = str(p, "Mobile");
			if (!isMobile(mobile))
				return fail("请输入正确的手机号");
			if ("0".equals(str(p, "Type")) && userByMobile(mobile) != null)
				return fail("该手机号已注册，请直接登录");
			if ("1".equals(str(p, "Type")) && userByMobile(mobile) == null)
				return fail("该手机号未注册");
			String code = String.format("%06d", rnd.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[短信] " + mobile + " 验证码：" + code);
			JSONObject r = ok();
			r.put("message", "验证码已发送");
			return r;
		}
		case "userAPI/register": {
			String mobile = str(p, "Mobile"), key = str(p, "FavorKey");
			if (!isMobile(mobile))
				return fail("请输入正确的手机号");
			if (userByMobile(mobile) != null)
				return fail("该手机号已注册，请直接登录");
			JSONObject inviter = key.length() > 0 ? find(new ArrayList<>(users.values()), "FavorKey", key) : null;
			if (key.length() > 0 && inviter == null)
				return fail("邀请码不存在");
			if (!checkCode(mobile, str(p, "Code")))
				return fail("验证码错误");
			u = newUser(mobile, inviter == null ? "" : inviter.getString("UserId"));
			JSONArray welcome = seed.getJSONArray("welcome");
			for (int i = welcome.size() - 1; i >= 0; i--)
				notice(u, welcome.getJSONObject(i).getString("Title"), welcome.getJSONObject(i).getString("Content"));
			JSONObject gift = seed.getJSONObject("gift");
			jifen(u, dec(gift.getString("Jifen")), 1, "", "新用户注册赠送积分");
			fxb(u, dec(gift.getString("Fenxiangbi")), 5, "", "", "");
			return login(u, p);
		}
		case "userAPI/login": {
			u = userByMobile(str(p, "Mobile"));
			if (u == null)
				return fail("该手机号未注册，请先注册");
			if (!checkCode(u.getString("Mobile"), str(p, "Code")))
				return fail("验证码错误");
			return login(u, p);
		}
		case "userAPI/loginByToken": {
			u = userByMobile(str(p, "Mobile"));
			if (u == null || str(p, "Token").length() == 0 || !str(p, "Token").equals(u.getString("Token")))
				return fail("登录已过期，请重新登录");
			u.put("ClientId", str(p, "ClientId"));
			JSONObject r = ok();
			r.put("info", userInfo(u));
			return r;
		}
		case "userAPI/getSystemData": {
			String h = html(str(p, "SysDataKey"));
			if (h == null)
				return fail("没有数据");
			JSONObject r = ok();
			r.put("info", h);
			return r;
		}
		case "userAPI/getShopKindList": {
			List<JSONObject> l = new ArrayList<>(kinds);
			l.sort(byNum("OrderNum"));
			return list(ok(), l);
		}
		case "userAPI/getFrontBannerList": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject b : banners) {
				JSONObject r = pick(b, "Id", "AdvertName", "AdvertImage", "LinkUrl");
				r.put("LinkUrl", abs(r.getString("LinkUrl")));
				l.add(r);
			}
			return list(ok(), l);
		}
		case "userAPI/getFavorSupplierList": {
			double[] o = origin(p);
			List<JSONObject> l = filter(publicShops(), s -> inCity(s, str(p, "CityId"), str(p, "CityName")));
			l.sort(byNum("EvalMark").reversed().thenComparing(byNum("FameNum").reversed()));
			return list(ok(), shopRows(l.subList(0, Math.min(PAGE, l.size())), o));
		}
		case "userAPI/getHotDistrictList": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : areas.values())
				if (level(a) == 3 && !filter(publicShops(), s -> a.getString("Id").equals(s.getString("DistId"))).isEmpty())
					l.add(a);
			l.sort(Comparator.comparingInt(a -> -filter(publicShops(), s -> a.getString("Id").equals(s.getString("DistId"))).size()));
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject a : l)
				rows.add(pick(a, "Id", "AreaName"));
			return list(ok(), rows);
		}
		case "userAPI/getSearchWordList": {
			List<JSONObject> l = new ArrayList<>(words);
			l.sort(byNum("CallNum").reversed());
			return list(ok(), l.subList(0, Math.min(PAGE, l.size())));
		}
		case "genaralAPI/checkAPPVersion": {
			JSONObject r = ok(), i = pick(version, "Version", "VersionCode", "DownPath", "Descript");
			i.put("DownPath", abs(i.getString("DownPath")));
			r.put("info", i);
			return r;
		}
		case "userAPI/getSupplierList": {
			double[] o = origin(p);
			String kind = str(p, "ShopKind"), word = str(p, "Keyword"), fld = str(p, "orderFld");
			int within = toInt(str(p, "Distance"));
			List<JSONObject> l = filter(publicShops(), s -> inCity(s, str(p, "CityId"), str(p, "CityName"))
					&& (kind.length() == 0 || "0".equals(kind) || kind.equals(s.getString("ShopKind")))
					&& (word.length() == 0 || (s.getString("SuppName") + s.getString("Lianxiren") + s.getString("AddrDetail")
							+ s.getString("Remark") + s(find(kinds, "ShopKind", s.getString("ShopKind")), "ShopKindName")).contains(word))
					&& (within <= 0 || o == null || dist(s, o) <= within));
			Comparator<JSONObject> c;
			if ("EvalMark".equals(fld))
				c = byNum("EvalMark").reversed();
			else if ("Renjun".equals(fld))
				c = byNum("Renjun");
			else if ("RecTime".equals(fld))
				c = byNum("RecTime").reversed();
			else if ("FameNum".equals(fld))
				c = byNum("FameNum").reversed();
			else
				c = o == null ? byNum("SuppId") : byDistance(o);
			l.sort(c.thenComparing(byNum("SuppId")));
			if (word.length() > 0 && toInt(str(p, "page")) == 0) {
				JSONObject w = find(words, "SearchWord", word);
				if (w == null) {
					w = new JSONObject(true);
					w.put("Id", "" + (words.size() + 1));
					w.put("SearchWord", word);
					w.put("CallNum", "0");
					words.add(w);
				}
				w.put("CallNum", "" + (toInt(w.getString("CallNum")) + 1));
			}
			return list(ok(), shopRows(page(l, p), o));
		}
		case "userAPI/getSupplierDetail": {
			JSONObject s = shop(str(p, "SuppId"));
			if (s == null)
				return fail("商家不存在");
			u = auth(p);
			JSONObject r = ok(), info = pick(s, "ShopImage", "Attachments", "SuppName", "EvalMark", "Renjun", "Yongjin", "AddrDetail",
					"CityId", "Mobile", "SuppId", "ShopKind", "Remark", "Lianxiren", "Latitude", "Longitude", "Account", "Phone");
			String uid = u == null ? "" : u.getString("UserId");
			info.put("IsFavor", u == null ? "-1" : (filter(favors, f -> uid.equals(f.getString("UserId"))
					&& s.getString("SuppId").equals(f.getString("SuppId"))).isEmpty() ? "0" : "1"));
			r.put("suppInfo", info);
			List<JSONObject> rs = shopReviews(s.getString("SuppId"));
			JSONObject ev = evalCounts(rs);
			ev.put("average", s.getString("EvalMark"));
			ev.put("cnt", "" + rs.size());
			r.put("evalInfo", ev);
			r.put("evalList", evalRows(rs.subList(0, Math.min(PAGE, rs.size()))));
			return r;
		}
		case "userAPI/getEvaluateList": {
			List<JSONObject> rs = shopReviews(str(p, "SuppId"));
			JSONObject r = ok();
			r.put("evalInfo", evalCounts(rs));
			String type = str(p, "SearchType");
			List<JSONObject> l = filter(rs, e -> evalKind(e, type));
			r.put("evalList", evalRows(page(l, p)));
			return r;
		}
		case "userAPI/createHeedback": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			if (shop(str(p, "SuppId")) == null)
				return fail("商家不存在");
			if (str(p, "HeedbackKind").length() == 0)
				return fail("请选择报错类型");
			JSONObject h = new JSONObject(true);
			h.put("Id", "" + nextId++);
			h.put("UserId", u.getString("UserId"));
			h.put("SuppId", str(p, "SuppId"));
			h.put("HeedbackKind", str(p, "HeedbackKind"));
			h.put("RecTime", now());
			heedbacks.add(h);
			return ok();
		}
		case "userAPI/createOrder": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			BigDecimal m = dec(str(p, "OrderMoney"));
			if (m.signum() <= 0)
				return fail("请输入正确的金额");
			String suppId = str(p, "SuppId");
			if (suppId.length() > 0 && shop(suppId) == null)
				return fail("商家不存在");
			JSONObject o = new JSONObject(true);
			o.put("Id", "" + nextOrder);
			o.put("OrderNum", new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + String.format("%04d", nextOrder++));
			o.put("UserId", u.getString("UserId"));
			o.put("SuppId", suppId);
			o.put("OrderMoney", money(m));
			o.put("PayMethod", "");
			o.put("PayMoney", "");
			o.put("PayTime", "");
			o.put("RecTime", now());
			o.put("State", "1");
			o.put("CashPending", "");
			orders.add(0, o);
			JSONObject r = ok();
			r.put("OrderNum", o.getString("OrderNum"));
			return r;
		}
		case "userAPI/getOrderState": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject o = myOrder(u, p);
			if (o == null)
				return fail("订单不存在");
			JSONObject r = ok();
			r.put("info", pick(o, "PayMethod", "SuppId", "OrderMoney", "State"));
			return r;
		}
		case "userAPI/jifenZhifu":
		case "userAPI/fenxiangbiZhifu":
		case "userAPI/xianjinZhifu": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject o = myOrder(u, p);
			if (o == null)
				return fail("订单不存在");
			if (!"1".equals(o.getString("State")))
				return fail("该订单已支付");
			if (o.getString("SuppId").length() == 0 || "0".equals(o.getString("SuppId")))
				return fail("请等待商家扫码");
			BigDecimal m = dec(o.getString("OrderMoney"));
			if (path.endsWith("xianjinZhifu")) {
				o.put("CashPending", "1");
				JSONObject r = ok();
				r.put("message", "请向商家支付现金，等待商家确认");
				return r;
			}
			boolean byJifen = path.endsWith("jifenZhifu");
			if (dec(u.getString(byJifen ? "Jifen" : "Fenxiangbi")).compareTo(m) < 0)
				return fail(byJifen ? "积分不足" : "分享币不足");
			if (byJifen)
				jifen(u, m.negate(), 2, o.getString("OrderNum"), "在" + s(shop(o.getString("SuppId")), "SuppName") + "消费");
			else
				fxb(u, m.negate(), 3, o.getString("OrderNum"), "", "");
			paid(o, byJifen ? "1" : "5");
			return ok();
		}
		case "userAPI/getOrderQRCode": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject o = myOrder(u, p);
			if (o == null)
				return fail("订单不存在");
			JSONObject r = ok();
			r.put("qrUrl", qrUrl(o.getString("OrderNum")));
			return r;
		}
		case "userAPI/getOrderDetail": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject o = myOrder(u, p);
			if (o == null)
				return fail("订单不存在");
			JSONObject r = ok(), info = pick(o, "OrderMoney", "PayMethod", "SuppId");
			info.put("ShopImage", s(shop(o.getString("SuppId")), "ShopImage"));
			r.put("info", info);
			double[] org = origin(p);
			List<JSONObject> l = filter(publicShops(), s -> inCity(s, str(p, "CityId"), str(p, "CityName")));
			l.sort((org == null ? byNum("SuppId") : byDistance(org)).thenComparing(byNum("SuppId")));
			return list(r, shopRows(page(l, p), org));
		}
		case "userAPI/setEvaluate": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject o = myOrder(u, p);
			if (o == null)
				return fail("订单不存在");
			if ("3".equals(o.getString("State")))
				return fail("该订单已评价");
			if (!"2".equals(o.getString("State")))
				return fail("订单未支付");
			JSONObject s = shop(o.getString("SuppId"));
			JSONObject e = new JSONObject(true);
			e.put("Id", "" + nextId++);
			e.put("SuppId", s.getString("SuppId"));
			e.put("UserId", u.getString("UserId"));
			e.put("OrderNum", o.getString("OrderNum"));
			e.put("EvalMark", "" + Math.max(1, Math.min(5, toInt(str(p, "EvalMark")))));
			e.put("Content", str(p, "Content"));
			e.put("Pictures", str(p, "Pictures"));
			e.put("RecTime", now());
			reviews.add(e);
			recomputeMark(s);
			o.put("State", "3");
			return ok();
		}
		case "userAPI/setFavor": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String uid = u.getString("UserId"), sid = str(p, "SuppId");
			if (shop(sid) == null)
				return fail("商家不存在");
			favors.removeIf(f -> uid.equals(f.getString("UserId")) && sid.equals(f.getString("SuppId")));
			if ("1".equals(str(p, "FavorKind"))) {
				JSONObject f = new JSONObject(true);
				f.put("UserId", uid);
				f.put("SuppId", sid);
				f.put("RecTime", now());
				favors.add(0, f);
			}
			return ok();
		}
		case "userAPI/getNotification": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			int reason = toInt(str(p, "ReasonType"));
			List<JSONObject> l = filter(fxbLog.get(u.getString("UserId")), r -> reason <= 0 || ("" + reason).equals(r.getString("Reason")));
			JSONObject r = list(ok(), page(l, p));
			r.put("Fenxiangbi", u.getString("Fenxiangbi"));
			return r;
		}
		case "userAPI/getJifenNotification": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			int reason = toInt(str(p, "ReasonType"));
			List<JSONObject> l = filter(jifenLog.get(u.getString("UserId")), r -> reason <= 0 || ("" + reason).equals(r.getString("Reason")));
			JSONObject r = list(ok(), page(l, p));
			r.put("Jifen", u.getString("Jifen"));
			return r;
		}
		case "userAPI/getMyMainData": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String uid = u.getString("UserId");
			JSONObject r = ok();
			r.put("FavorKey", u.getString("FavorKey"));
			r.put("Fenxiangbi", u.getString("Fenxiangbi"));
			r.put("Jifen", u.getString("Jifen"));
			r.put("guanzhu", "" + filter(favors, f -> uid.equals(f.getString("UserId"))).size());
			r.put("renmai", "" + friends(uid).size());
			r.put("IsSupplier", approved(supplierApps.get(uid), "IsOk"));
			r.put("IsAmbass", approved(ambass.get(uid), "IsOk"));
			r.put("IsAgent", approved(agents.get(uid), "IsOK"));
			return r;
		}
		case "userAPI/updateUserData": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String field = str(p, "FieldName"), value = str(p, "FieldValue");
			switch (field) {
			case "Gender":
				if (!"1".equals(value) && !"2".equals(value))
					return fail("请选择性别");
				break;
			case "UserName":
				if (value.length() == 0 || value.length() > 10)
					return fail("昵称为1到10个字");
				break;
			case "Birthday":
				try {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
					f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
					f.setLenient(false);
					value = "" + f.parse(value).getTime() / 1000;
				} catch (ParseException e) {
					return fail("日期格式不正确");
				}
				break;
			case "AddrDetail":
				break;
			default:
				return fail("不能修改该项");
			}
			u.put(field, value);
			return ok();
		}
		case "userAPI/getFavorKeyQRCode": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject r = ok();
			r.put("FavorKey", u.getString("FavorKey"));
			r.put("qrUrl", qrUrl(u.getString("FavorKey")));
			return r;
		}
		case "userAPI/getGzSupplierList": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String uid = u.getString("UserId");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject f : favors)
				if (uid.equals(f.getString("UserId")) && shop(f.getString("SuppId")) != null)
					l.add(shop(f.getString("SuppId")));
			return list(ok(), shopRows(page(l, p), origin(p)));
		}
		case "userAPI/getRenmaiList": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			List<JSONObject> fs = friends(u.getString("UserId")), l = new ArrayList<>();
			for (JSONObject f : page(fs, p)) {
				JSONObject r = pick(f, "UserId", "UserImage", "UserName", "Mobile", "FavorTime");
				r.put("Id", f.getString("UserId"));
				r.put("IsView", "1");
				l.add(r);
			}
			JSONObject r = list(ok(), l);
			r.put("total", "" + fs.size());
			return r;
		}
		case "userAPI/callFriend": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String mobile = str(p, "Mobile");
			if (!isMobile(mobile))
				return fail("请输入正确的手机号");
			System.out.println("[短信] " + mobile + " 您的好友" + u.getString("UserName") + "邀请您注册，邀请码：" + u.getString("FavorKey"));
			return ok();
		}
		case "userAPI/getDefaultBankCard": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject c = find(myCards(u), "IsDefault", "1");
			if (c == null)
				return fail("请添加银行卡");
			JSONObject r = ok();
			r.put("info", cardRow(c));
			return r;
		}
		case "userAPI/requestMoneyOut": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject c = card(u, str(p, "CardId"));
			if (c == null)
				return fail("请选择银行卡");
			BigDecimal m = dec(str(p, "OutMoney"));
			if (m.signum() <= 0)
				return fail("请输入正确的金额");
			if (dec(u.getString("Fenxiangbi")).compareTo(m) < 0)
				return fail("分享币不足");
			JSONObject w = new JSONObject(true);
			w.put("Id", "" + nextId++);
			w.put("UserId", u.getString("UserId"));
			w.put("CardId", c.getString("Id"));
			w.put("OutMoney", money(m));
			w.put("State", "0");
			w.put("RecTime", now());
			withdrawals.add(w);
			fxb(u, m.negate(), 4, "", "", "");
			return ok();
		}
		case "userAPI/getBankCardList": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : myCards(u))
				l.add(cardRow(c));
			return list(ok(), l);
		}
		case "userAPI/getBankList": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject b : banks) {
				JSONObject r = pick(b, "Id", "BankName", "BankImage");
				r.put("BankId", b.getString("Id"));
				l.add(r);
			}
			return list(ok(), l);
		}
		case "userAPI/setDefaultBankCard":
		case "userAPI/deleteBankCard": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject c = card(u, str(p, "CardId"));
			if (c == null)
				return fail("银行卡不存在");
			List<JSONObject> mine = myCards(u);
			if (path.endsWith("deleteBankCard")) {
				cards.remove(c);
				mine.remove(c);
				if ("1".equals(c.getString("IsDefault")) && !mine.isEmpty())
					mine.get(0).put("IsDefault", "1");
			} else {
				for (JSONObject x : mine)
					x.put("IsDefault", x == c ? "1" : "0");
			}
			return ok();
		}
		case "userAPI/saveBankCard": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject b = find(banks, "Id", str(p, "BankId"));
			if (b == null)
				return fail("请选择银行");
			if (str(p, "CardNum").length() == 0)
				return fail("请输入卡号");
			JSONObject c;
			if (str(p, "CardId").length() > 0) {
				if ((c = card(u, str(p, "CardId"))) == null)
					return fail("银行卡不存在");
			} else {
				c = new JSONObject(true);
				c.put("Id", "" + nextId++);
				c.put("UserId", u.getString("UserId"));
				c.put("IsDefault", myCards(u).isEmpty() ? "1" : "0");
				c.put("RecTime", now());
				cards.add(c);
			}
			c.put("BankId", b.getString("Id"));
			c.put("BankName", b.getString("BankName"));
			c.put("BankImage", b.getString("BankImage"));
			c.put("CardNum", str(p, "CardNum"));
			c.put("UserName", str(p, "UserName"));
			c.put("IDCard", str(p, "IDCard"));
			c.put("CardType", str(p, "CardType"));
			return ok();
		}
		case "userAPI/getBankCardData": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject c = card(u, str(p, "CardId"));
			if (c == null)
				return fail("银行卡不存在");
			JSONObject r = ok();
			r.put("info", cardRow(c));
			return r;
		}
		case "userAPI/getOrderList": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String uid = u.getString("UserId");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : page(filter(orders, o -> uid.equals(o.getString("UserId"))), p))
				l.add(orderRow(o));
			return list(ok(), l);
		}
		case "userAPI/sendJifen": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			if (!str(p, "Mobile").equals(u.getString("Mobile")))
				return fail("请输入本人的手机号");
			JSONObject to = userByMobile(str(p, "ToMobile"));
			if (to == null)
				return fail("对方手机号未注册");
			if (to == u)
				return fail("不能转让给自己");
			BigDecimal m = dec(str(p, "Jifen"));
			if (m.signum() <= 0)
				return fail("请输入正确的积分");
			if (dec(u.getString("Jifen")).compareTo(m) < 0)
				return fail("积分不足");
			if (!checkCode(u.getString("Mobile"), str(p, "Code")))
				return fail("验证码错误");
			jifen(u, m.negate(), 3, "", "转让给" + mask(to.getString("Mobile")));
			jifen(to, m, 4, "", "来自" + mask(u.getString("Mobile")) + "的转让");
			return ok();
		}
		case "userAPI/submitAmbass": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			if (str(p, "RealName").length() == 0 || str(p, "Mobile").length() == 0 || str(p, "Area").length() == 0)
				return fail("请填写完整信息");
			JSONObject a = application(ambass, u, "IsOk");
			a.put("RealName", str(p, "RealName"));
			a.put("AmbassMobile", str(p, "Mobile"));
			a.put("AmbassArea", str(p, "Area"));
			for (String k : new String[] {"ProvinceId", "CityId", "DistId"})
				if (toInt(str(p, k)) > 0)
					a.put(k, str(p, k));
			return ok();
		}
		case "userAPI/submitAgent": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			if (str(p, "RealName").length() == 0 || str(p, "Mobile").length() == 0 || str(p, "Area").length() == 0)
				return fail("请填写完整信息");
			JSONObject a = application(agents, u, "IsOK");
			a.put("RealName", str(p, "RealName"));
			a.put("AgentMobile", str(p, "Mobile"));
			a.put("AgentArea", str(p, "Area"));
			a.put("AgentAreaId", "");
			return ok();
		}
		case "userAPI/submitSupplier": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			if (str(p, "SuppName").length() == 0 || str(p, "Lianxiren").length() == 0 || str(p, "Mobile").length() == 0)
				return fail("请填写完整信息");
			boolean first = !supplierApps.containsKey(u.getString("UserId"));
			if (first && toInt(str(p, "DistId")) <= 0 && toInt(str(p, "CityId")) <= 0)
				return fail("请选择所在区域");
			JSONObject a = application(supplierApps, u, "IsOk");
			if (first)
				a.put("SuppId", "" + nextShop++);
			a.put("SuppName", str(p, "SuppName"));
			a.put("Lianxiren", str(p, "Lianxiren"));
			a.put("Mobile", str(p, "Mobile"));
			a.put("AddrDetail", str(p, "AddrDetail"));
			JSONObject where = areas.get(str(p, "DistId"));
			if (where == null)
				where = areas.get(str(p, "CityId"));
			if (where != null) {
				if (level(where) == 3)
					placeShop(a, where.getString("Id"));
				else {
					placeShop(a, "");
					a.put("CityId", where.getString("Id"));
					a.put("CityName", where.getString("AreaName"));
					a.put("ProvinceId", where.getString("Upid"));
					a.put("ProvinceName", s(areas.get(where.getString("Upid")), "AreaName"));
				}
				a.put("Longitude", where.getString("Longitude"));
				a.put("Latitude", where.getString("Latitude"));
			}
			return ok();
		}
		case "userAPI/getAmbassData":
		case "userAPI/getAgentData":
		case "userAPI/getSupplierData": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			Map<String, JSONObject> apps = path.endsWith("getAmbassData") ? ambass : path.endsWith("getAgentData") ? agents : supplierApps;
			JSONObject a = apps.get(u.getString("UserId")), r = ok();
			if (a == null)
				r.put("info", new JSONObject());
			else if (apps == ambass)
				r.put("info", pick(a, "UserId", "AmbassArea", "AmbassMobile", "Id", "IsOk", "RealName", "RecTime"));
			else if (apps == agents)
				r.put("info", pick(a, "AgentArea", "AgentAreaId", "AgentMobile", "Id", "IsOK", "RealName", "RecTime", "UserId"));
			else
				r.put("info", pick(a, "SuppName", "AddrDetail", "Lianxiren", "Mobile", "SuppId", "IsOk", "Longitude", "Latitude",
						"ProvinceName", "CityName", "DistName"));
			return r;
		}
		case "userAPI/submitSysHeedback": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			if (str(p, "Content").length() == 0)
				return fail("请输入反馈内容");
			JSONObject h = new JSONObject(true);
			h.put("Id", "" + nextId++);
			h.put("UserId", u.getString("UserId"));
			h.put("Content", str(p, "Content"));
			h.put("RelateMethod", str(p, "RelateMethod"));
			h.put("RelateNum", str(p, "RelateNum"));
			h.put("RecTime", now());
			heedbacks.add(h);
			return ok();
		}
		case "userAPI/getAmbassManageData": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String uid = u.getString("UserId");
			BigDecimal friendBi = BigDecimal.ZERO, suppBi = BigDecimal.ZERO;
			for (JSONObject r : fxbLog.get(uid)) {
				if ("1".equals(r.getString("Reason")))
					friendBi = friendBi.add(dec(r.getString("Fenxiangbi")));
				if ("2".equals(r.getString("Reason")))
					suppBi = suppBi.add(dec(r.getString("Fenxiangbi")));
			}
			JSONObject r = ok();
			r.put("qrUrl", qrUrl(base + "home/callFriend?UserId=" + uid));
			r.put("FavorKey", u.getString("FavorKey"));
			r.put("FriendBi", money(friendBi));
			r.put("SuppBi", money(suppBi));
			r.put("friendCount", "" + friends(uid).size());
			r.put("suppCount", "" + filter(shops, s -> uid.equals(s.getString("CreatorId"))).size());
			return r;
		}
		case "genaralAPI/getYongjinList": {
			if (auth(p) == null)
				return fail("请先登录");
			return list(ok(), new ArrayList<>(yongjin));
		}
		case "userAPI/getCreatableSupp": {
			if (auth(p) == null)
				return fail("请先登录");
			String account = str(p, "Account");
			if (account.length() == 0)
				return fail("请输入商家账号");
			if (find(shops, "Account", account) != null)
				return fail("该账号已被使用");
			return ok();
		}
		case "userAPI/createSupplier": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String account = str(p, "Account");
			if (account.length() == 0)
				return fail("请输入商家账号");
			if (find(shops, "Account", account) != null)
				return fail("该账号已被使用");
			if (str(p, "SuppName").length() == 0)
				return fail("请输入商家名称");
			String kind = str(p, "ShopKind");
			if ("0".equals(kind) || find(kinds, "ShopKind", kind) == null)
				return fail("请选择商家类型");
			JSONObject d = district(str(p, "ProvinceName"), str(p, "CityName"), str(p, "DistName"));
			if (d == null)
				return fail("所选区域不存在");
			JSONObject s = new JSONObject(true);
			s.put("SuppId", "" + nextShop++);
			placeShop(s, d.getString("Id"));
			for (String k : new String[] {"Account", "Password", "SuppName", "Renjun", "Remark", "Lianxiren", "Mobile", "Phone",
					"ShopKind", "Yongjin", "AddrDetail", "MemberShipPic", "IDCardPic", "ShopImage", "Attachments"})
				s.put(k, str(p, k));
			double lon = toDouble(str(p, "Longitude")), lat = toDouble(str(p, "Latitude"));
			s.put("Longitude", lon != 0 || lat != 0 ? "" + lon : d.getString("Longitude"));
			s.put("Latitude", lon != 0 || lat != 0 ? "" + lat : d.getString("Latitude"));
			s.put("ShopType", "1");
			s.put("EvalMark", "0");
			s.put("FameNum", "0");
			s.put("RecTime", now());
			s.put("IsOk", "0");
			s.put("CreatorId", u.getString("UserId"));
			shops.add(s);
			return ok();
		}
		case "userAPI/getMySupplierList": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			String uid = u.getString("UserId");
			List<JSONObject> l = filter(shops, s -> uid.equals(s.getString("CreatorId")));
			l.sort(byNum("SuppId").reversed());
			return list(ok(), shopRows(page(l, p), null));
		}
		case "userAPI/getSysNotificationList": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			return list(ok(), page(notices.get(u.getString("UserId")), p));
		}
		case "genaralAPI/getDistrictList": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject a : children("" + toInt(str(p, "Upid"))))
				l.add(pick(a, "Id", "AreaName"));
			return list(ok(), l);
		}
		case "userAPI/logout": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			u.put("Token", "");
			return ok();
		}
		case "genaralAPI/getPayTradeNumber":
			return fail("暂不支持在线支付，请使用积分、分享币或现金支付");
		case "userAPI/isOkAmbassArea": {
			if ((u = auth(p)) == null)
				return fail("请先登录");
			JSONObject r = ok();
			boolean open;
			JSONObject a = ambass.get(u.getString("UserId"));
			if (a != null && "1".equals(a.getString("IsOk"))) {
				JSONObject d = areas.get(s(a, "DistId")), c = areas.get(s(a, "CityId")), pr = areas.get(s(a, "ProvinceId"));
				String city = str(p, "CityName");
				if (d != null)
					open = nameMatch(d.getString("AreaName"), str(p, "DistName")) && nameMatch(s(c, "AreaName"), city);
				else if (c != null)
					open = nameMatch(c.getString("AreaName"), city);
				else if (pr != null)
					open = nameMatch(pr.getString("AreaName"), str(p, "ProvinceName").length() > 0 ? str(p, "ProvinceName") : city);
				else
					open = city.length() > 0 && a.getString("AmbassArea").contains(city);
				r.put("state", open ? "1" : "0");
				r.put("message", open ? "该区域可以开通商家" : "该区域不在您的形象大使区域内");
			} else {
				open = false;
				for (Object c : seed.getJSONArray("openCities"))
					open |= nameMatch((String) c, str(p, "CityName"));
				r.put("state", open ? "1" : "0");
				r.put("message", open ? "该区域可以开通商家" : "该区域暂未开通，请选择其他区域");
			}
			return r;
		}

		// ---- the merchant side's stand-in
		case "admin/lastCode": {
			String code = codes.get(str(p, "Mobile"));
			if (code == null)
				return fail("没有验证码");
			JSONObject r = ok();
			r.put("Code", code);
			return r;
		}
		case "admin/takeOrder": {
			JSONObject o = find(orders, "OrderNum", str(p, "OrderNum")), s = shop(str(p, "SuppId"));
			if (o == null)
				return fail("订单不存在");
			if (s == null || !"1".equals(s.getString("IsOk")))
				return fail("商家不存在");
			if (!"1".equals(o.getString("State")))
				return fail("该订单已支付");
			String had = o.getString("SuppId");
			if (had.length() > 0 && !"0".equals(had) && !had.equals(s.getString("SuppId")))
				return fail("该订单已被其他商家扫码");
			o.put("SuppId", s.getString("SuppId"));
			return ok();
		}
		case "admin/confirmCash": {
			JSONObject o = find(orders, "OrderNum", str(p, "OrderNum"));
			if (o == null)
				return fail("订单不存在");
			if (!"1".equals(o.getString("State")))
				return fail("该订单已支付");
			if (!"1".equals(o.getString("CashPending")))
				return fail("用户未选择现金支付");
			paid(o, "2");
			return ok();
		}
		case "admin/approve": {
			String kind = str(p, "Kind"), uid = str(p, "UserId");
			JSONObject a;
			switch (kind) {
			case "ambass":
				a = ambass.get(uid);
				break;
			case "agent":
				a = agents.get(uid);
				break;
			case "supplier":
				a = supplierApps.get(uid);
				if (a == null)
					for (JSONObject x : supplierApps.values())
						if (str(p, "SuppId").equals(x.getString("SuppId")))
							a = x;
				break;
			case "shop":
				a = shop(str(p, "SuppId"));
				break;
			default:
				return fail("Kind 应为 ambass、agent、supplier 或 shop");
			}
			if (a == null)
				return fail("没有该申请");
			a.put("agent".equals(kind) ? "IsOK" : "IsOk", "1");
			String[] title = {"形象大使申请已通过", "代理商申请已通过", "商家入驻申请已通过", "您推荐的商家已审核通过"};
			int i = "ambass".equals(kind) ? 0 : "agent".equals(kind) ? 1 : "supplier".equals(kind) ? 2 : 3;
			JSONObject to = users.get(i == 3 ? a.getString("CreatorId") : a.getString("UserId"));
			if (to != null)
				notice(to, title[i], i == 3 ? a.getString("SuppName") + "已审核通过并上线。" : "恭喜您，" + title[i] + "。");
			return ok();
		}
		case "admin/setVersion": {
			if (toInt(str(p, "VersionCode")) <= 0)
				return fail("请输入VersionCode");
			for (String k : new String[] {"VersionCode", "Version", "Descript", "DownPath"})
				if (str(p, k).length() > 0)
					version.put(k, str(p, k));
			return ok();
		}
		case "admin/setYongjin": {
			// The commission rates offered from now on (a JSON array, "[]" for none); the reply lists the ones before.
			JSONObject r = list(ok(), new ArrayList<>(yongjin));
			yongjin.clear();
			for (Object o : JSON.parseArray(str(p, "list")))
				yongjin.add((JSONObject) o);
			return r;
		}
		case "admin/push": {
			// The server's push sender: the payload for a user and the ClientId its last login sent.
			if ((u = users.get(str(p, "UserId"))) == null)
				return fail("用户不存在");
			JSONObject r = ok(), msg = new JSONObject(true);
			msg.put("type", str(p, "type"));
			msg.put("value", str(p, "value"));
			r.put("ClientId", s(u, "ClientId"));
			r.put("payload", msg.toJSONString());
			return r;
		}
		default:
			return fail("接口不存在：" + path);
		}
	}

	JSONObject login(JSONObject u, Map<String, String> p) {
		u.put("Token", Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong()));
		u.put("ClientId", str(p, "ClientId"));
		JSONObject r = ok();
		r.put("message", "登录成功");
		r.put("info", userInfo(u));
		return r;
	}

	JSONObject application(Map<String, JSONObject> apps, JSONObject u, String okKey) {
		JSONObject a = apps.get(u.getString("UserId"));
		if (a == null) {
			a = new JSONObject(true);
			a.put("Id", "" + nextId++);
			a.put("UserId", u.getString("UserId"));
			a.put(okKey, "0");
			apps.put(u.getString("UserId"), a);
		}
		a.put("RecTime", now());
		return a;
	}

	List<JSONObject> friends(String uid) {
		return filter(new ArrayList<>(users.values()), f -> uid.equals(f.getString("FavorUserId")));
	}

	List<JSONObject> shopReviews(String suppId) {
		List<JSONObject> rs = filter(reviews, r -> suppId.equals(r.getString("SuppId")));
		rs.sort(byNum("RecTime").reversed());
		return rs;
	}

	static boolean evalKind(JSONObject e, String type) {
		int m = toInt(e.getString("EvalMark"));
		switch (type) {
		case "highEval":
			return m >= 4;
		case "midEval":
			return m == 3;
		case "lowEval":
			return m <= 2;
		case "picEval":
			return s(e, "Pictures").length() > 0;
		default:
			return true;
		}
	}

	static JSONObject evalCounts(List<JSONObject> rs) {
		JSONObject o = new JSONObject(true);
		for (String t : new String[] {"highEval", "midEval", "lowEval", "picEval"})
			o.put(t, "" + filter(rs, e -> evalKind(e, t)).size());
		return o;
	}

	JSONArray evalRows(List<JSONObject> rs) {
		JSONArray a = new JSONArray();
		for (JSONObject e : rs) {
			JSONObject r = pick(e, "Content", "EvalMark", "Pictures", "RecTime");
			JSONObject w = users.get(e.getString("UserId"));
			r.put("UserName", s(w, "UserName"));
			r.put("UserImage", s(w, "UserImage"));
			a.add(r);
		}
		return a;
	}

	/** The district named by a map pick (names with 省/市/区 removed; the province is empty for a municipality). */
	JSONObject district(String province, String city, String dist) {
		JSONObject best = null;
		for (JSONObject d : areas.values()) {
			if (level(d) != 3)
				continue;
			JSONObject c = areas.get(d.getString("Upid")), pr = areas.get(c.getString("Upid"));
			if (!nameMatch(c.getString("AreaName"), city) && !nameMatch(pr.getString("AreaName"), city))
				continue;
			if (province.length() > 0 && !nameMatch(pr.getString("AreaName"), province))
				continue;
			if (nameMatch(d.getString("AreaName"), dist))
				return d;
			if (best == null && dist.length() == 0)
				best = d;
		}
		return best;
	}

	String qrUrl(String data) {
		try {
			return base + "genaralAPI/getQRCode?data=" + java.net.URLEncoder.encode(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Map web API reverse geocoder: the nearest district's names. */
	JSONObject geocode(Map<String, String> p) {
		String[] ll = str(p, "location").split(",");
		double lat = ll.length == 2 ? toDouble(ll[0]) : 0, lon = ll.length == 2 ? toDouble(ll[1]) : 0;
		JSONObject best = null;
		for (JSONObject d : areas.values())
			if (level(d) == 3 && (best == null || km(lat, lon, toDouble(d.getString("Latitude")), toDouble(d.getString("Longitude")))
					< km(lat, lon, toDouble(best.getString("Latitude")), toDouble(best.getString("Longitude")))))
				best = d;
		JSONObject c = areas.get(best.getString("Upid")), pr = areas.get(c.getString("Upid"));
		JSONObject comp = new JSONObject(true);
		comp.put("country", "中国");
		comp.put("province", pr.getString("AreaName"));
		comp.put("city", c.getString("AreaName"));
		comp.put("district", best.getString("AreaName"));
		// Street and number are always empty here, and the point snaps to the nearest seeded
		// district, while the map web API's reverse geocoder names the street and number of the
		// actual address.
		comp.put("street", "");
		comp.put("street_number", "");
		JSONObject loc = new JSONObject(true);
		loc.put("lng", lon);
		loc.put("lat", lat);
		JSONObject result = new JSONObject(true);
		result.put("location", loc);
		result.put("formatted_address", (pr.getString("AreaName").equals(c.getString("AreaName")) ? "" : pr.getString("AreaName"))
				+ c.getString("AreaName") + best.getString("AreaName"));
		result.put("addressComponent", comp);
		JSONObject r = new JSONObject(true);
		r.put("status", 0);
		r.put("result", result);
		return r;
	}
}
