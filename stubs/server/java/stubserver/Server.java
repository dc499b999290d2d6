// Stand-in for the app's server (MyHttpConnection.server_url), served over https on 127.0.0.1 with
// the self-signed certificate in stubserver.p12, and for the map web API's reverse geocoder
// (geocoder/v2/), served over plain http on a port of its own, as the real map host is, and for the
// barcode host (barcode/CreateBarCode, a CODE_128 image of msg) at the https root. Its console is
// the SMS gateway's stand-in: codes are printed there.
// Run alone: java -cp <classes>:stubs/server/resources:<fastjson>:<zxing core> stubserver.Server [port]
// (default 8443); it prints the settings an app JVM needs (app.server_url, app.map_url,
// app.barcode_url, trustStore).
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

	public static final String PASSWORD = "changeit";
	static final String KEYSTORE = "stubserver.p12", SEED = "seed.json";
	static final String RES_DIR = "stubs/server/resources/";

	/**
	 * The running server's port, its app base URL (app.server_url), the map web API base
	 * (app.map_url) and the barcode host (app.barcode_url).
	 */
	public final int port;
	public final String baseUrl, mapUrl, barcodeUrl;
	final HttpsServer http;
	final HttpServer map;
	final Api api;
	final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	final Map<String, byte[]> drawn = new ConcurrentHashMap<>();

	Server(HttpsServer http) throws IOException {
		this.http = http;
		port = http.getAddress().getPort();
		map = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mapUrl = "http://127.0.0.1:" + map.getAddress().getPort() + "/";
		baseUrl = "https://127.0.0.1:" + port + "/app/";
		barcodeUrl = "https://127.0.0.1:" + port + "/";
		api = new Api(baseUrl, new String(read(SEED), StandardCharsets.UTF_8));
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public static Server start(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(read(KEYSTORE)), PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (Exception e) {
			throw new IOException("keystore " + KEYSTORE + ": " + e, e);
		}
		Server s = new Server(http);
		http.createContext("/", s::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		s.map.createContext("/", s::handle);
		s.map.setExecutor(http.getExecutor());
		s.map.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		map.stop(0);
	}

	/**
	 * Makes this JVM trust the server's certificate: sets javax.net.ssl.trustStore (the keystore
	 * file), trustStorePassword and trustStoreType. Call it before the first https connection.
	 * Returns the keystore path.
	 */
	public static String trustSelf() throws IOException {
		String path;
		URL url = Server.class.getResource("/" + KEYSTORE);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				path = Paths.get(url.toURI()).toString();
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else if (url == null && new File(RES_DIR + KEYSTORE).isFile()) {
			path = new File(RES_DIR + KEYSTORE).getAbsolutePath();
		} else {
			File f = File.createTempFile("stubserver", ".p12");
			f.deleteOnExit();
			Files.copy(new ByteArrayInputStream(read(KEYSTORE)), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			path = f.getAbsolutePath();
		}
		System.setProperty("javax.net.ssl.trustStore", path);
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return path;
	}

	public static void main(String[] args) throws Exception {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("server_url " + s.baseUrl);
		System.out.println("map_url    " + s.mapUrl);
		System.out.println("barcode_url " + s.barcodeUrl);
		System.out.println("app JVM: -Dapp.server_url=" + s.baseUrl + " -Dapp.map_url=" + s.mapUrl + " -Dapp.barcode_url=" + s.barcodeUrl
				+ " -Djavax.net.ssl.trustStore=" + trustSelf() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
		Thread.currentThread().join();
	}

	/** A classpath resource (stubs/server/resources is a test resource root), else the file under stubs/server/resources/. */
	static byte[] read(String name) throws IOException {
		InputStream in = Server.class.getResourceAsStream("/" + name);
		if (in == null)
			in = new FileInputStream(RES_DIR + name);
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	// ---------------------------------------------------------------- requests

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> files = new HashMap<>();
			if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
				multipart(body, type, p, files);
			else if (body.length > 0)
				form(new String(body, StandardCharsets.UTF_8), p);

			if (path.startsWith("/geocoder/v2")) {
				JSONObject r;
				synchronized (api) {
					r = api.geocode(p);
				}
				json(ex, r);
				return;
			}
			if (path.equals("/barcode/CreateBarCode")) {
				send(ex, 200, "image/png", code(Api.str(p, "msg"), BarcodeFormat.CODE_128, 600, 160));
				return;
			}
			if (!path.startsWith("/app/")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String rel = path.substring("/app/".length());
			switch (rel) {
			case "genaralAPI/uploadFile":
			case "userAPI/uploadUserImage":
				json(ex, upload(rel, p, files.get("file")));
				return;
			case "genaralAPI/getCropImage":
				crop(ex, p);
				return;
			case "genaralAPI/getQRCode": {
				int size = Math.min(1000, Math.max(100, Api.toInt(Api.str(p, "size")) > 0 ? Api.toInt(Api.str(p, "size")) : 400));
				send(ex, 200, "image/png", code(Api.str(p, "data"), BarcodeFormat.QR_CODE, size, size));
				return;
			}
			case "genaralAPI/getHtmlData": {
				String h = api.html(Api.str(p, "SysDataKey"));
				send(ex, h == null ? 404 : 200, "text/html; charset=utf-8", (h == null ? "not found" : h).getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "fenxiangSupp":
				page(ex, "商家分享", "<h3>商家分享</h3><p>您的商家已通过审核。把本平台分享给朋友，朋友到店消费时您将获得分享收益。</p>");
				return;
			case "home/callFriend":
			case "home/suppFenxiang":
				invitePage(ex, rel, p);
				return;
			}
			if (rel.startsWith("userAPI/") || rel.startsWith("genaralAPI/") || rel.startsWith("admin/")) {
				JSONObject r;
				synchronized (api) {
					r = api.call(rel, p);
				}
				json(ex, r);
				return;
			}
			String down;
			synchronized (api) {
				down = api.version.getString("DownPath");
			}
			if (rel.equals(down)) {
				// The new version's download. No package signed like the app exists here, so these bytes
				// are what the app's own package and signature check must refuse.
				send(ex, 200, "application/vnd.android.package-archive",
						"stubserver: not a package of this app\n".repeat(1000).getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] img = image(rel);
			if (img != null)
				send(ex, 200, imageType(img), img);
			else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, Api.fail("服务器错误：" + e));
		} finally {
			ex.close();
		}
	}

	static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty())
			return;
		for (String kv : text.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			try {
				p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				p.put(k, v);
			}
		}
	}

	/** multipart/form-data: text parts go to p, file parts (by part name) to files. */
	static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		String b = type.replaceAll("(?i).*boundary=", "").replaceAll(";.*", "").replace("\"", "").trim();
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head < 0 || head > next)
				break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			String name = headers.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
			if (headers.toLowerCase().contains("filename="))
				files.put(name, data);
			else
				p.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static void json(HttpExchange ex, JSONObject r) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", com.alibaba.fastjson.JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
	}

	void page(HttpExchange ex, String title, String body) throws IOException {
		String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ title + "</title></head><body>" + body + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8));
	}

	void invitePage(HttpExchange ex, String rel, Map<String, String> p) throws IOException {
		JSONObject who;
		synchronized (api) {
			who = rel.endsWith("callFriend") ? api.users.get(Api.str(p, "UserId")) : api.shop(Api.str(p, "SuppId"));
		}
		if (who == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (rel.endsWith("callFriend"))
			page(ex, "邀请注册", "<h3>" + who.getString("UserName") + "邀请您注册</h3><p>注册时填写邀请码：" + who.getString("FavorKey")
					+ "</p><p><img src=\"" + api.qrUrl(baseUrl + rel + "?UserId=" + who.getString("UserId")) + "\"></p>");
		else
			page(ex, who.getString("SuppName"), "<h3>" + who.getString("SuppName") + "</h3><p>" + who.getString("AddrDetail")
					+ "</p><p>人均 ￥" + who.getString("Renjun") + "元</p><p>" + who.getString("Remark") + "</p>");
	}

	// ---------------------------------------------------------------- images

	/** Stores an uploaded image (302, and 303 as the user's avatar) and answers its server-relative url. */
	JSONObject upload(String rel, Map<String, String> p, byte[] file) throws IOException {
		JSONObject u = null;
		if (rel.startsWith("userAPI/")) {
			synchronized (api) {
				u = api.auth(p);
			}
			if (u == null)
				return Api.fail("请先登录");
		}
		if (file == null || file.length == 0)
			return Api.fail("请选择图片");
		if (ImageIO.read(new ByteArrayInputStream(file)) == null)
			return Api.fail("图片格式不正确");
		String url = "upload/images/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
				+ UUID.randomUUID().toString().replace("-", "") + ".png";
		uploads.put(url, file);
		if (u != null)
			synchronized (api) {
				u.put("UserImage", url);
			}
		JSONObject r = Api.ok();
		r.put("message", "上传成功");
		r.put("url", url);
		return r;
	}

	/** An uploaded image, or a solid-colour PNG for an image path the seed names. */
	byte[] image(String rel) throws IOException {
		byte[] b = uploads.get(rel);
		if (b != null)
			return b;
		if (!api.seedImages.contains(rel))
			return null;
		b = drawn.get(rel);
		if (b == null) {
			boolean banner = rel.startsWith("resources/banner/");
			BufferedImage img = new BufferedImage(banner ? 750 : 400, banner ? 410 : 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor((rel.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
			drawn.put(rel, b = png(img));
		}
		return b;
	}

	static String imageType(byte[] b) {
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
			return "image/gif";
		return "image/png";
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** getCropImage?url=<absolute image url on this server>&w=&h=: the image cut to w:h around its centre and scaled to w×h. */
	void crop(HttpExchange ex, Map<String, String> p) throws IOException {
		String url = Api.str(p, "url");
		int at = url.indexOf("/app/");
		byte[] src = at < 0 ? null : image(url.substring(at + "/app/".length()).replaceAll("\\?.*", ""));
		BufferedImage img = src == null ? null : ImageIO.read(new ByteArrayInputStream(src));
		if (img == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int w = Api.toInt(Api.str(p, "w")), h = Api.toInt(Api.str(p, "h"));
		if (w <= 0 || h <= 0) {
			w = img.getWidth();
			h = img.getHeight();
		}
		w = Math.min(w, 2048);
		h = Math.min(h, 2048);
		int cw = img.getWidth(), ch = img.getHeight();
		if ((double) cw / ch > (double) w / h)
			cw = Math.max(1, (int) Math.round((double) ch * w / h));
		else
			ch = Math.max(1, (int) Math.round((double) cw * h / w));
		int x = (img.getWidth() - cw) / 2, y = (img.getHeight() - ch) / 2;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, x, y, x + cw, y + ch, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", b);
		send(ex, 200, "image/jpeg", b.toByteArray());
	}

	/** A QR code or barcode of the data as a PNG. */
	static byte[] code(String data, BarcodeFormat format, int width, int height) throws IOException {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<>();
			if (format == BarcodeFormat.QR_CODE)
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix m = new MultiFormatWriter().encode(data.isEmpty() ? " " : data, format, width, height, hints);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			return png(img);
		} catch (WriterException e) {
			throw new IOException(e);
		}
	}
}
