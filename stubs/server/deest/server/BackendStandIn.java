// Stand-in for the watch platform's backend, which can't be had: an in-memory HTTP server that answers the app's
// form-encoded POSTs to <base>/<MethodName> with JSON, serves stored voice files by GET, and takes what a watch
// would report through its own Java methods or POSTs to <base>/watch/<Name>. A new server starts empty.
package deest.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BackendStandIn {

	private final Store store = new Store();
	private final HttpServer server;

	private BackendStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	public static BackendStandIn start(int port) throws IOException {
		return new BackendStandIn(port);
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Runs one app method as an HTTP POST would; the arguments are name, value pairs. */
	public JSONObject call(String method, String... params) {
		return store.call(method, pairs(params));
	}

	public void addAccount(String loginName, String password) {
		store.addAccount(loginName, password);
	}

	/** The watch came online (again); returns its DeviceId. */
	public int addWatch(String serial, String cellPhone) {
		return store.addWatch(serial, cellPhone);
	}

	public void reportLocation(String serial, double lat, double lng, String dataType, int battery, String status,
			String address) throws Exception {
		store.reportLocation(serial, lat, lng, dataType, battery, status, address);
	}

	/** Returns the ExceptionID. */
	public int reportAlarm(String serial, int type, String message, String address, double lat, double lng)
			throws Exception {
		return store.reportAlarm(serial, type, message, address, lat, lng);
	}

	public void reportTrackPoint(String serial, String utcTime, double lat, double lng, String speed, String dataType)
			throws Exception {
		store.reportTrackPoint(serial, utcTime, lat, lng, speed, dataType);
	}

	public void reportSteps(String serial, String utcDate, int steps, int calories, double distance) {
		store.reportSteps(serial, utcDate, steps, calories, distance);
	}

	/** Returns the VoiceId; also raises an alarm message of type 21. */
	public int reportVoice(String serial, byte[] data, int length) throws Exception {
		return store.reportVoice(serial, data, length);
	}

	/** Commands the watch received, oldest first: "Reset", "RemoteShutdown", "UpdateLocation", "Guard,<phoneNum>". */
	public List<String> commands(String serial) {
		return store.commands(serial);
	}

	/** Login names that asked for their password (ForgotPassword). */
	public List<String> passwordRequests() {
		synchronized (store) {
			return new ArrayList<String>(store.passwordRequests);
		}
	}

	public void setAppVersion(int versionNum, String url) {
		synchronized (store) {
			store.appVersionNum = versionNum;
			store.appVersionUrl = url;
		}
	}

	private JSONObject watchCall(String name, Map<String, String> p) throws Exception {
		String serial = p.get("serialNumber");
		switch (name) {
		case "AddWatch":
			return Store.reply(1, "Success", "DeviceId", addWatch(serial, p.get("cellPhone")));
		case "ReportLocation":
			reportLocation(serial, d(p, "lat"), d(p, "lng"), p.get("dataType"), Integer.parseInt(p.get("battery")),
					p.get("status"), p.get("address"));
			return Store.reply(1, "Success");
		case "ReportAlarm":
			return Store.reply(1, "Success", "ExceptionID", reportAlarm(serial, Integer.parseInt(p.get("type")),
					p.get("message"), p.get("address"), d(p, "lat"), d(p, "lng")));
		case "ReportTrackPoint":
			reportTrackPoint(serial, p.get("time"), d(p, "lat"), d(p, "lng"), p.get("speed"), p.get("dataType"));
			return Store.reply(1, "Success");
		case "ReportSteps":
			reportSteps(serial, p.get("date"), Integer.parseInt(p.get("step")), Integer.parseInt(p.get("ka")),
					d(p, "distance"));
			return Store.reply(1, "Success");
		case "ReportVoice":
			return Store.reply(1, "Success", "VoiceId", reportVoice(serial,
					Base64.getMimeDecoder().decode(p.get("voice")), Integer.parseInt(p.get("length"))));
		case "Commands":
			return Store.reply(1, "Success", "Commands", new JSONArray(commands(serial)));
		default:
			return Store.reply(0, "Unknown watch call " + name);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		byte[] body;
		String type = "application/json; charset=utf-8";
		if ("GET".equals(ex.getRequestMethod())) {
			body = store.voiceFile(path);
			type = "audio/amr";
		} else {
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject r;
			if (path.startsWith("watch/")) {
				try {
					r = watchCall(path.substring(6), p);
				} catch (Exception e) {
					r = Store.reply(0, e.toString());
				}
			} else {
				r = store.call(path, p);
			}
			body = r.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	private static Map<String, String> form(String text) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static Map<String, String> pairs(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	private static double d(Map<String, String> p, String key) {
		return Double.parseDouble(p.get(key));
	}

	public static void main(String[] args) throws IOException {
		int port = URI.create(System.getProperty("deest.server", "http://127.0.0.1:18081/")).getPort();
		BackendStandIn s = start(port < 0 ? 18081 : port);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/");
	}
}
