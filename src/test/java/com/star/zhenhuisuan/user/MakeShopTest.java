/*
 * Robolectric tests of the three shop-registration screens and the pickers they use, run against
 * the test server. In setUp, the logged-in user is approved as an ambassador for 东城区. The nested
 * Media provider serves as the host's media store, registered under the media authority so
 * MediaStore image URIs reach its in-memory table. image seeds that table with five photos, and
 * camera answers capture requests by writing to the row the app inserted. pickOnMap and geocoded
 * drive MapActivity and wait for its geocoder threads, while makeShop, step3 and selector build
 * the screens each test starts from.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.back;
import static com.star.zhenhuisuan.user.TestEnv.busy;
import static com.star.zhenhuisuan.user.TestEnv.next;
import static com.star.zhenhuisuan.user.TestEnv.post;
import static com.star.zhenhuisuan.user.TestEnv.reg;
import static com.star.zhenhuisuan.user.TestEnv.text;
import static com.star.zhenhuisuan.user.TestEnv.type;
import static com.star.zhenhuisuan.user.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.FileSelectorActivity;
import com.star.zhenhuisuan.user.common.ImageViewActivity;
import com.star.zhenhuisuan.user.common.MapActivity;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.NewShopInfo;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.wode.MakeShop2Activity;
import com.star.zhenhuisuan.user.wode.MakeShop3Activity;
import com.star.zhenhuisuan.user.wode.MakeShopActivity;
import com.star.zhenhuisuan.user.wode.RuzhuShangjiaActivity;
import com.star.zhenhuisuan.user.wode.RuzhuShopInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** An ambassador registers a new shop in three steps (MakeShop, MakeShop2, MakeShop3). */
@RunWith(AppRunner.class)
public class MakeShopTest {
	/**
	 * Logged in afresh in setUp; the ambassador calls and the shop account names use its UserId
	 * and Token.
	 */
	UserInfo user;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		// External storage reports mounted to both the app and image.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		user = TestEnv.login();
		// The application for 东城区 is submitted and then approved through the admin call, so picks
		// in that district are accepted.
		ambassador("东城区", "30101");
		post("admin/approve", "Kind", "ambass", "UserId", user.UserId);
		// Registered under authority media, the one in
		// MediaStore.Images.Media.EXTERNAL_CONTENT_URI, so resolver calls on that URI land in
		// Media.
		Robolectric.buildContentProvider(Media.class).create("media");
		TestEnv.parcelOnStart();
		// Five photos: p1 to p3 in DCIM/Camera and p4, p5 in Pictures/Screenshots, with date_added
		// 1 to 5.
		for (int i = 1; i <= 5; i++)
			image(i <= 3 ? "DCIM/Camera" : "Pictures/Screenshots", "p" + i + ".jpg", i);
	}

	@Test
	public void registerShopInThreeSteps() throws Exception {
		MakeShopActivity m = makeShop();
		String account = "shop" + user.UserId;
		type(m, R.id.etAccount, account);
		type(m, R.id.etPassword, "123456");
		type(m, R.id.etSuppName, "东城茶馆");
		type(m, R.id.etLianxiren, "钱老板");
		type(m, R.id.etRenjun, "40");
		m.findViewById(R.id.llShopKind).performClick();
		// The kind dialog lists the stored kinds without a 全部分类 entry.
		assertFalse(Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("全部分类"));
		AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(kinds).clickOnItem(0);
		m.findViewById(R.id.llYongjin).performClick();
		// Rates come from the server, so the wait is for a dialog other than the kind one and for
		// the request to end.
		waitFor("commission rates", () -> ShadowAlertDialog.getLatestAlertDialog() != kinds && !busy());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 0 of the kinds is 美食 and item 1 of the rates is 8%.
		assertEquals("美食|8%", text(m, R.id.tvShopKind) + "|" + text(m, R.id.tvYongjin));
		pickOnMap(m, "东直门内大街1号");
		// The address joins the geocoded 北京市东城区 with the detail typed on the map.
		assertEquals("北京市东城区东直门内大街1号", text(m, R.id.tvAddrDetail));
		m.findViewById(R.id.tvReg).performClick();

		MakeShop2Activity m2 = next(MakeShop2Activity.class);
		// Each of the three pictures takes the same path: the sheet's option tagged 1000 starts
		// the camera, camera writes the photo, and the upload is awaited before the next one.
		for (int id : new int[] {R.id.ivShopImage, R.id.ivMemberShipPic, R.id.ivIDCardPic}) {
			m2.findViewById(id).performClick();
			ActionSheet2Activity sheet = next(ActionSheet2Activity.class);
			sheet.getWindow().getDecorView().findViewWithTag("1000").performClick();
			waitFor("拍 照", sheet::isFinishing);
			back(m2, sheet);
			camera(m2);
			waitFor("upload", () -> !busy());
		}
		m2.findViewById(R.id.tvReg).performClick();

		MakeShop3Activity m3 = next(MakeShop3Activity.class);
		FileSelectorActivity f = selector(m3);
		f.findViewById(R.id.tvSelector).performClick();
		shadowOf((ListView) f.findViewById(R.id.lvDirSelector)).clickFirstItemContainingText("Camera");
		GridView grid = f.findViewById(R.id.gridFileSelector);
		// The Camera folder holds p1 to p3, so both the adapter and the laid-out grid must show
		// three before each is checked.
		waitFor("the folder", () -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++)
			grid.getChildAt(i).findViewById(R.id.ivCheck).performClick();
		f.findViewById(R.id.tvPreview).performClick();
		ImageViewActivity preview = next(ImageViewActivity.class);
		// The preview counts the three picks, starting at the first.
		assertEquals("3 中 1", text(preview, R.id.tvTopTitle));
		preview.findViewById(R.id.tvTopRight).performClick();
		back(f, preview);
		back(m3, f);

		f = selector(m3);
		// Opened again, the grid's item 0 starts the camera; its photo is shown in
		// ImageViewActivity and confirmed there with tvTopRight.
		shadowOf((GridView) f.findViewById(R.id.gridFileSelector)).performItemClick(0);
		camera(f);
		ImageViewActivity photo = next(ImageViewActivity.class);
		photo.findViewById(R.id.tvTopRight).performClick();
		back(f, photo);
		back(m3, f);
		// Three picked photos plus the camera one make four pictures.
		assertEquals(4, ((GridView) m3.findViewById(R.id.gridFiles)).getAdapter().getCount());

		m3.findViewById(R.id.btn_ok).performClick();
		RuzhuShangjiaActivity list = next(RuzhuShangjiaActivity.class);
		ListView rows = TestEnv.list(list);
		// The new shop shows up in the ambassador's list still marked 待审核.
		waitFor("the new shop", () -> shadowOf(rows).findIndexOfItemContainingText("钱老板(东城茶馆)") > 0);
		assertTrue(TestEnv.text(list).contains("待审核"));
		shadowOf(rows).clickFirstItemContainingText("钱老板(东城茶馆)");
		RuzhuShopInfoActivity info = next(RuzhuShopInfoActivity.class);
		// The info screen fills in after a request, so the account field is awaited.
		waitFor("shop info", () -> text(info, R.id.etAccount).equals(account));
		assertEquals("美食|8%|北京市东城区东直门内大街1号", text(info, R.id.tvShopKind) + "|" + text(info, R.id.tvYongjin) + "|"
				+ text(info, R.id.tvAddrDetail));

		// The server holds the uploaded paths as they are (each one is served at server_url + path).
		JSONObject s = post("userAPI/getSupplierDetail", "SuppId", info.getIntent().getStringExtra("SHOP_IDX")).getJSONObject("suppInfo");
		String up = "upload/images/\\d{8}/\\w{32}\\.png";
		// Five paths must match, ShopImage followed by the comma-joined Attachments, each being
		// upload/images/, eight digits, a slash, 32 word characters and .png.
		assertTrue(s.getString("Attachments"), (s.getString("ShopImage") + "," + s.getString("Attachments")).matches("(" + up + ",){4}" + up));
	}

	@Test
	public void noCommissionRatesAskOnce() throws Exception {
		MakeShopActivity m = makeShop();
		// Setting an empty list returns the previous rates, which the finally block restores so
		// later tests still have them.
		JSONArray rates = post("admin/setYongjin", "list", "[]").getJSONArray("list");
		try {
			m.findViewById(R.id.llYongjin).performClick();
			waitFor("the empty reply", () -> !busy());
			// With no rates the commission field stays empty.
			assertEquals("", text(m, R.id.tvYongjin));
		} finally {
			post("admin/setYongjin", "list", rates.toJSONString());
		}
	}

	@Test
	public void stepOneChecksFieldsAreaAndAccount() throws Exception {
		MakeShopActivity m = makeShop();
		// Each reg call is expected to give the message for the first field still missing, in the
		// order below.
		assertEquals("请输入登录名！", reg(m));
		type(m, R.id.etAccount, "shop" + user.UserId);
		assertEquals("请输入登录密码！", reg(m));
		type(m, R.id.etPassword, "123456");
		assertEquals("请输入商家名称！", reg(m));
		type(m, R.id.etSuppName, "东城茶馆");
		assertEquals("请选择商家类别！", reg(m));
		m.findViewById(R.id.llShopKind).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A short mobile number is refused, but an empty one is not: the next complaint is the
		// address.
		type(m, R.id.etMobile, "123");
		assertEquals("输入的联系人手机号不正确！", reg(m));
		type(m, R.id.etMobile, "");
		assertEquals("请输入地址！", reg(m));

		// Approved for 东城区 only: a pick in 朝阳区 is refused by 104 and blocks the submit.
		ambassador("朝阳区", "30102");
		ShadowToast.reset();
		// The pick happens while the application names 朝阳区, so it is refused with a toast.
		pickOnMap(m, "建国路1号");
		assertEquals("该区域不在您的形象大使区域内", ShadowToast.getTextOfLatestToast());
		// Switching back to 东城区 does not clear the refused pick: submitting still gives the same
		// message.
		ambassador("东城区", "30101");
		assertEquals("该区域不在您的形象大使区域内", reg(m));

		pickOnMap(m, "东直门内大街1号");
		// After a valid pick, the same account is created directly on the server first, so the
		// screen's own creation is refused.
		post("userAPI/createSupplier", "UserId", user.UserId, "Token", user.Token, "Account", "shop" + user.UserId, "SuppName", "先来的",
				"ShopKind", "1", "ProvinceName", "", "CityName", "北京", "DistName", "东城");
		ShadowToast.reset();
		m.findViewById(R.id.tvReg).performClick();
		waitFor("97 refused", () -> "该账号已被使用".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal keeps the form open.
		assertFalse(m.isFinishing());
	}

	@Test
	public void mapNamesOnlyThePointItShows() throws Exception {
		// The map opens at 28.23, 112.94, which the server names 湖南省长沙市岳麓区.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("lat", "28.23").putExtra("lgt", "112.94");
		MapActivity map = Robolectric.buildActivity(MapActivity.class, it).setup().get();
		geocoded();
		assertEquals("湖南省长沙市岳麓区", text(map, R.id.tv_address));
		List<String> shown = new ArrayList<>();
		((TextView) map.findViewById(R.id.tv_address)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		MapView view = map.findViewById(R.id.bmapView);
		// Zooming and moving to 28.315, 109.735 by code, then idling, starts a geocoder request
		// for that point.
		view.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(6f));
		view.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(28.315, 109.735)));
		shadowOf(Looper.getMainLooper()).idle();
		// A finger pan leaves that point while its request runs.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
		geocoded();
		// The name for the point left by the pan must never show, even briefly; only the name for
		// the point after the pan does.
		assertFalse(shown.toString(), shown.contains("湖南省湘西土家族苗族自治州吉首市"));
		assertEquals("湖南省湘西土家族苗族自治州凤凰县", text(map, R.id.tv_address));
	}

	@Test
	public void stepThreeLimitsPicksNeedsFourAndResendsAfterARefusal() throws Exception {
		// A form the server refuses (no account name), so 98 can be sent again.
		MakeShop3Activity m3 = step3(new NewShopInfo());
		ShadowToast.reset();
		m3.findViewById(R.id.btn_ok).performClick();
		// With no pictures, the confirm is refused before any request.
		assertEquals("图片必须四张", ShadowToast.getTextOfLatestToast());
		FileSelectorActivity f = selector(m3);
		GridView grid = f.findViewById(R.id.gridFileSelector);
		// Six children are the five photos plus the tile at position 0 that starts the camera, so
		// photos are clicked from 1.
		waitFor("the grid", () -> grid.getChildCount() == 6);
		for (int i = 1; i <= 5; i++)
			grid.getChildAt(i).findViewById(R.id.ivCheck).performClick();
		// Checking all five stops at four: the fifth gives the toast and the title stays at
		// 完成(4/4).
		assertEquals("你最多只能选择4张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("完成(4/4)", text(f, R.id.tvTopRight));
		f.findViewById(R.id.tvTopRight).performClick();
		back(m3, f);
		assertEquals(4, ((GridView) m3.findViewById(R.id.gridFiles)).getAdapter().getCount());

		ShadowToast.reset();
		m3.findViewById(R.id.btn_ok).performClick();
		waitFor("98 refused", () -> "请输入商家账号".equals(ShadowToast.getTextOfLatestToast()));
		// The viewer hands the uploaded entries back; 确定 then posts 98 again.
		m3.findViewById(R.id.gridFiles).findViewWithTag("image0").performClick();
		ImageViewActivity viewer = next(ImageViewActivity.class);
		viewer.findViewById(R.id.ivTopBack).performClick();
		back(m3, viewer);
		ShadowToast.reset();
		m3.findViewById(R.id.btn_ok).performClick();
		// The second click must post again and get the same refusal; the screen stays open.
		waitFor("98 posted again", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请输入商家账号", ShadowToast.getTextOfLatestToast());
		assertFalse(m3.isFinishing());
	}

	@Test
	public void pickerReloadsOnAMediaChange() throws Exception {
		FileSelectorActivity f = selector(step3(new NewShopInfo()));
		f.findViewById(R.id.tvSelector).performClick();
		ListView dirs = f.findViewById(R.id.lvDirSelector);
		// Three folder rows are listed before the change.
		waitFor("the folders", () -> dirs.getChildCount() == 3);
		// A new photo in a new folder; the reload's loading runs at once, its end waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Adds p6 in a new Download folder, then notifies the images URI.
		image("Download", "p6.jpg", 6);
		f.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// Runs main-looper tasks one at a time, at most ten, until the picker is busy, so the next
		// check happens mid-reload.
		for (int i = 0; i < 10 && !busy(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue("reloading", busy());
		// Until then the folder panel's adapter holds what the panel shows (a ListView throws at layout otherwise).
		assertEquals(dirs.getCount(), dirs.getAdapter().getCount());
		// The reload ends with Download listed.
		waitFor("the new folder", () -> !busy() && shadowOf(dirs).findIndexOfItemContainingText("Download") > 0);
	}

	/** The user's ambassador application for a district of 北京 (kept approved once approved). */
	void ambassador(String dist, String distId) throws Exception {
		post("userAPI/submitAmbass", "UserId", user.UserId, "Token", user.Token, "Mobile", user.Mobile, "RealName", "王大使",
				"Area", "北京市北京市" + dist, "ProvinceId", "3", "CityId", "301", "DistId", distId);
	}

	/** The host's media store: the images table the platform's MediaStore provider keeps. */
	public static class Media extends ContentProvider {
		/**
		 * Made in onCreate and shared by every call.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) gives an in-memory database, so its rows last only as long as this
			// provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key, _data text, _size integer, date_added integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// The uri is ignored; every query reads the images table with the caller's columns,
			// selection and order.
			return db.query("images", cols, sel, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			// The new row id is appended to the uri, so its last path segment is the _id that
			// camera queries by.
			return ContentUris.withAppendedId(uri, db.insert("images", null, v));
		}

		/** MediaStore.scanFile: the platform hands a camera's file:// output to the media store for a content:// one. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Records the given path as a new row and returns that row's content uri under
			// EXTRA_STREAM.
			ContentValues v = new ContentValues();
			v.put("_data", path);
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
			return b;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as JPEG.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			// Delete and update change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String sel, String[] args) {
			return 0;
		}
	}

	/** A photo on the host's storage, known to its media store. */
	static void image(String dir, String name, long added) throws Exception {
		// The file goes into the public folder for dir, which is made first if missing.
		File f = new File(Environment.getExternalStoragePublicDirectory(dir), name);
		f.getParentFile().mkdirs();
		jpeg(new FileOutputStream(f));
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		// _size is read after writing, so it is the JPEG's real length.
		v.put("_size", f.length());
		v.put("date_added", added);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	static void jpeg(OutputStream out) throws Exception {
		// A blank 16x16 JPEG; the stream is closed here, so callers can pass a new
		// FileOutputStream inline.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
		out.close();
	}

	/** The host's camera: writes a photo where the request's EXTRA_OUTPUT says and reports success. */
	static void camera(Activity caller) throws Exception {
		// Takes the activity's next start-for-result, which must be an image capture.
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Looks up the file path of the row named by EXTRA_OUTPUT, whose last segment is the _id
		// appended by Media.insert.
		try (Cursor c = caller.getContentResolver().query(out, new String[] {"_data"}, "_id=?", new String[] {out.getLastPathSegment()}, null)) {
			c.moveToFirst();
			jpeg(new FileOutputStream(c.getString(0)));
		}
		// RESULT_OK with an empty Intent, as the photo already sits where the request asked.
		shadowOf(caller).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
	}

	/** MapActivity in edit mode: the map stand-in's centre, named by the server's geocoder. */
	static void pickOnMap(MakeShopActivity m, String detail) throws Exception {
		// llCity opens the map, which must first show 北京市东城区 before the detail is typed.
		m.findViewById(R.id.llCity).performClick();
		MapActivity map = next(MapActivity.class);
		geocoded();
		assertEquals("北京市东城区", text(map, R.id.tv_address));
		type(map, R.id.et_detailAddress, detail);
		map.findViewById(R.id.tvTopRight).performClick();
		back(m, map);
		// Once the map result is back, the check on the pick is awaited.
		waitFor("104", () -> !busy());
	}

	/**
	 * Lets the map's moves start their geocoder requests, waits for those threads to end and
	 * applies their replies.
	 */
	static void geocoded() throws Exception {
		// The first idle lets posted map changes start their requests.
		shadowOf(Looper.getMainLooper()).idle();
		// A request thread is recognised by its class name starting with MapActivity's name plus
		// $, that is, a nested or anonymous class of MapActivity.
		waitFor("geocoder", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(MapActivity.class.getName() + "$")));
		// The second idle runs the replies the threads posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MakeShopActivity as the dashboard starts it, with the shop kinds the launch (6) stores. */
	static MakeShopActivity makeShop() throws Exception {
		// Kinds are stored through Utils before the screen is built, since its kind dialog lists
		// the stored ones.
		Utils.setShopKindList(RuntimeEnvironment.getApplication(), post("userAPI/getShopKindList").getJSONArray("list"));
		return Robolectric.buildActivity(MakeShopActivity.class, new Intent(RuntimeEnvironment.getApplication(), MakeShopActivity.class)).setup().get();
	}

	static MakeShop3Activity step3(NewShopInfo shop) {
		// The given NewShopInfo is passed as SHOP_INFO.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MakeShop3Activity.class).putExtra("SHOP_INFO", shop);
		return Robolectric.buildActivity(MakeShop3Activity.class, it).setup().get();
	}

	/** Opens the picker from MakeShop3's add tile, once it has loaded the host's images. */
	static FileSelectorActivity selector(MakeShop3Activity m3) throws Exception {
		// iv_photo1 is the add tile.
		m3.findViewById(R.id.iv_photo1).performClick();
		FileSelectorActivity f = next(FileSelectorActivity.class);
		// Waits for an adapter and no busy work, so the images are loaded before the caller
		// clicks.
		waitFor("images", () -> ((GridView) f.findViewById(R.id.gridFileSelector)).getAdapter() != null && !busy());
		return f;
	}

}
