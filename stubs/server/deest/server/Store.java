// Stand-in for the watch platform's backend (which can't be had): the in-memory store and the bookkeeping of
// every backend method the app calls, plus what a watch would report. Used by BackendStandIn.
package deest.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

	interface Handler {
		JSONObject handle(Account a, Watch w, Map<String, String> p) throws Exception;
	}

	static final class Account {
		int id;
		String password;
		final List<Watch> watches = new ArrayList<Watch>();
	}

	static final class Watch {
		int id;
		String serial, cellPhone, name, birthday = "", gender = "", height = "", weight = "", relation = "", headImg = "";
		final String[] phoneName = {"", "", ""}, phoneNum = {"", "", ""};
		final List<String> others = new ArrayList<String>();
		final String[] clocks = {"08:00-0-1", "08:00-0-1", "08:00-0-1"};
		final String[] quiet = {"00:00-00:00-0", "00:00-00:00-0", "00:00-00:00-0"};
		String pattern = "1", smsPhone = "", smsLowbat = "0", smsFence = "0", smsRemove = "0", sport = "0";
		String language = "0", zone = "0";
		JSONObject location;
		final List<Point> track = new ArrayList<Point>();
		final TreeMap<LocalDate, double[]> steps = new TreeMap<LocalDate, double[]>();
		final List<JSONObject> fences = new ArrayList<JSONObject>();
		final List<String> commands = new ArrayList<String>();

		JSONObject device() throws Exception {
			return new JSONObject().put("DeviceName", name).put("DeviceId", id).put("SerialNumber", serial)
					.put("Birthday", birthday).put("Gender", gender).put("Heigth", height).put("Weight", weight)
					.put("Relation", relation).put("HeadImg", headImg).put("CellPhone", cellPhone);
		}
	}

	record Point(LocalDateTime time, JSONObject json) {
	}

	record Alarm(int id, Watch watch, int type, JSONObject json) {
	}

	record Voice(int id, Watch watch, byte[] data, JSONObject json) {
	}

	static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	final Map<String, Account> accounts = new HashMap<String, Account>();
	final Map<String, Watch> watches = new LinkedHashMap<String, Watch>();
	final List<Alarm> alarms = new ArrayList<Alarm>();
	final List<Voice> voices = new ArrayList<Voice>();
	final List<String> passwordRequests = new ArrayList<String>();
	int lastId, appVersionNum;
	String appVersionUrl = "";

	private final Map<String, Handler> methods = new HashMap<String, Handler>();

	Store() {
		methods.put("Register", (a, w, p) -> {
			if (accounts.containsKey(p.get("loginName")))
				return reply(0, "Login name already registered");
			return reply(1, "Success", "LoginId", String.valueOf(addAccount(p.get("loginName"), p.get("password")).id));
		});
		methods.put("Login", (a, w, p) -> reply(1, "Success"));
		methods.put("ForgotPassword", (a, w, p) -> {
			if (!accounts.containsKey(p.get("loginName")))
				return reply(0, "Unknown login name");
			passwordRequests.add(p.get("loginName"));
			return reply(1, "Success");
		});
		methods.put("ChangePassword", (a, w, p) -> {
			a.password = p.get("newPassword");
			return reply(1, "Success");
		});
		methods.put("AddDevice", (a, w, p) -> {
			Watch x = watches.get(p.get("serialNumber"));
			if (x == null)
				return reply(0, "No watch with this serial number is online");
			if (a.watches.contains(x))
				return reply(0, "Watch already bound");
			a.watches.add(x);
			return reply(1, "Success", "DeviceId", x.id);
		});
		methods.put("GetDeviceList", (a, w, p) -> {
			JSONArray list = new JSONArray();
			for (Watch x : a.watches)
				list.put(x.device());
			return reply(a.watches.isEmpty() ? 2 : 1, a.watches.isEmpty() ? "No device" : "Success", "DeviceList", list);
		});
		methods.put("GetDeviceInfo", (a, w, p) -> merge(reply(1, "Success"), w.device()));
		methods.put("DeleteDevice", (a, w, p) -> {
			a.watches.remove(w);
			return reply(1, "Success");
		});
		methods.put("UpdateDeviveInfo", (a, w, p) -> {
			w.name = p.get("deviceName");
			w.height = p.get("height");
			w.weight = p.get("weight");
			w.birthday = p.get("birthday");
			w.gender = p.get("gender");
			w.relation = p.get("relationship");
			return reply(1, "Success");
		});
		for (String name : new String[] {"Reset", "RemoteShutdown", "UpdateLocation", "Guard"})
			methods.put(name, (a, w, p) -> {
				w.commands.add(name.equals("Guard") ? "Guard," + p.get("phoneNum") : name);
				return reply(1, "Success");
			});
		methods.put("SaveDeviceCellPhone", (a, w, p) -> {
			w.cellPhone = p.get("phoneNum");
			return reply(1, "Success");
		});
		methods.put("GetLocation", (a, w, p) -> w.location == null ? reply(2, "No location yet")
				: merge(reply(1, "Success"), w.location));
		methods.put("GetPhoneNum", (a, w, p) -> {
			JSONObject r = reply(1, "Success", "CellPhone", String.join("-", w.others));
			for (int i = 0; i < 3; i++)
				r.put("PhoneName" + (i + 1), w.phoneName[i]).put("PhoneNum" + (i + 1), w.phoneNum[i]);
			return r;
		});
		methods.put("SOSPhone", (a, w, p) -> {
			String[] sos = p.get("SOS").split(",", 2);
			int type = Integer.parseInt(p.get("editType"));
			int slot = slot(w.phoneNum, type == 0 ? "" : sos[1]);
			if (slot < 0 && type == 2)
				slot = slot(w.phoneName, sos[0]);
			if (slot < 0)
				return reply(0, type == 0 ? "No free family slot" : "Number not found");
			w.phoneName[slot] = type == 1 ? "" : sos[0];
			w.phoneNum[slot] = type == 1 ? "" : sos[1];
			return reply(1, "Success");
		});
		methods.put("PHBContent", (a, w, p) -> {
			String phb = p.get("PHB");
			int type = Integer.parseInt(p.get("editType"));
			if (type == 0) {
				w.others.add(phb);
				return reply(1, "Success");
			}
			String name = type == 2 ? p.get("oldPhbName") : phb.split(",", 2)[1];
			for (int i = 0; i < w.others.size(); i++) {
				if (w.others.get(i).split(",", 2)[1].equals(name)) {
					if (type == 1)
						w.others.remove(i);
					else
						w.others.set(i, phb);
					return reply(1, "Success");
				}
			}
			return reply(0, "Contact not found");
		});
		methods.put("GetAlarmClockSet", (a, w, p) -> {
			JSONObject r = reply(1, "Success");
			for (int i = 0; i < 3; i++) {
				String[] c = w.clocks[i].split("-");
				r.put("Clock" + (i + 1) + "Time", c[0]).put("Clock" + (i + 1) + "Switch", c[1])
						.put("Clock" + (i + 1) + "Type", c[2]).put("Clock" + (i + 1) + "Date", c.length > 3 ? c[3] : "");
			}
			return r;
		});
		methods.put("AlarmClock", (a, w, p) -> {
			for (int i = 0; i < 3; i++)
				w.clocks[i] = p.get("clock" + (i + 1));
			return reply(1, "Success");
		});
		methods.put("GetAvoidDisturbSet", (a, w, p) -> {
			JSONObject r = reply(1, "Success");
			for (int i = 0; i < 3; i++) {
				String[] t = w.quiet[i].split("-");
				r.put("StartTime" + (i + 1), t[0]).put("EndTime" + (i + 1), t[1]).put("Switch" + (i + 1), t[2]);
			}
			return r;
		});
		methods.put("AvoidDisturb", (a, w, p) -> {
			for (int i = 0; i < 3; i++)
				w.quiet[i] = p.get("time" + (i + 1));
			return reply(1, "Success");
		});
		methods.put("GetWorkPattern", (a, w, p) -> reply(1, "Success", "Pattern", Integer.parseInt(w.pattern)));
		methods.put("WorkPattern", (a, w, p) -> {
			w.pattern = p.get("pattern");
			return reply(1, "Success");
		});
		methods.put("GetSMSNotificationSet", (a, w, p) -> reply(1, "Success", "SMSPhone", w.smsPhone,
				"SMSIsLowbat", Integer.parseInt(w.smsLowbat), "SMSIsFence", Integer.parseInt(w.smsFence),
				"SMSIsRemove", Integer.parseInt(w.smsRemove)));
		methods.put("SMSNotificationSet", (a, w, p) -> {
			w.smsPhone = p.get("phoneNum");
			w.smsLowbat = p.get("lowBattery");
			w.smsFence = p.get("geofence");
			w.smsRemove = p.get("drop");
			return reply(1, "Success");
		});
		methods.put("GetSteps", (a, w, p) -> {
			double[] day = w.steps.getOrDefault(time(p.get("searchTime")).toLocalDate(), new double[3]);
			double totalStep = 0, totalKa = 0;
			for (double[] d : w.steps.values()) {
				totalStep += d[0];
				totalKa += d[1];
			}
			return reply(1, "Success", "Step", (long) day[0], "Ka", (long) day[1], "TotalDistance",
					String.valueOf(day[2]), "TotalStep", String.valueOf((long) totalStep), "TotalKa",
					String.valueOf((long) totalKa), "jbqkg", w.sport);
		});
		methods.put("OpenOrCloseSport", (a, w, p) -> {
			w.sport = p.get("OnOrOff");
			return reply(1, "Success");
		});
		methods.put("GetDeviceLanuageZone", (a, w, p) -> reply(1, "Success", "LanguageZone", w.language + "," + w.zone));
		methods.put("SetDeviceLanuageZone", (a, w, p) -> {
			w.language = p.get("lanuage");
			w.zone = p.get("zone");
			return reply(1, "Success");
		});
		methods.put("GetExceptionMessage", (a, w, p) -> {
			int max = Integer.parseInt(p.get("maxExceptionId"));
			JSONArray list = new JSONArray();
			for (Alarm m : alarms)
				if (m.id() > max && a.watches.contains(m.watch()))
					list.put(m.json());
			return reply(list.length() == 0 ? 2 : 1, list.length() == 0 ? "No new message" : "Success",
					"ExceptionMessageList", list);
		});
		methods.put("GetHistoryExceptionMessage", (a, w, p) -> {
			int type = Integer.parseInt(p.get("notificationType"));
			int count = Integer.parseInt(p.get("pageCount"));
			int skip = (Integer.parseInt(p.get("pageNo")) - 1) * count;
			JSONArray list = new JSONArray();
			for (int i = alarms.size() - 1; i >= 0 && list.length() < count; i--) {
				Alarm m = alarms.get(i);
				if (m.watch() == w && m.type() == type && skip-- <= 0)
					list.put(m.json());
			}
			return reply(list.length() == 0 ? 2 : 1, list.length() == 0 ? "No message" : "Success",
					"ExceptionMessageList", list);
		});
		methods.put("DelExceptionMessageByType", (a, w, p) -> {
			int type = Integer.parseInt(p.get("notificationType"));
			alarms.removeIf(m -> m.watch() == w && m.type() == type);
			return reply(1, "Success");
		});
		methods.put("SetGeoFence", (a, w, p) -> {
			JSONObject f = new JSONObject().put("GeofenceID", ++lastId);
			w.fences.add(fence(f, p));
			return reply(1, "Success", "GeofenceID", f.getInt("GeofenceID"));
		});
		methods.put("UpdateGeoFence", (a, w, p) -> {
			for (Watch x : a.watches)
				for (JSONObject f : x.fences)
					if (f.getString("GeofenceID").equals(p.get("geoFenceId"))) {
						fence(f, p);
						return reply(1, "Success");
					}
			return reply(2, "Fence not found");
		});
		methods.put("GetGeoFence", (a, w, p) -> reply(1, "Success", "GeoFenceList", new JSONArray(w.fences)));
		methods.put("GetDevicesHistory", (a, w, p) -> {
			LocalDateTime start = time(p.get("startTime")), end = time(p.get("endTime"));
			boolean lbs = "1".equals(p.get("showLBS"));
			int max = p.containsKey("selectCount") ? Integer.parseInt(p.get("selectCount")) : Integer.MAX_VALUE;
			JSONArray list = new JSONArray();
			for (Point t : w.track) {
				LocalDateTime m = t.time().truncatedTo(ChronoUnit.MINUTES);
				if (!m.isBefore(start) && !m.isAfter(end) && (lbs || !"2".equals(t.json().getString("DataType")))
						&& list.length() < max)
					list.put(t.json());
			}
			return reply(list.length() == 0 ? 2 : 1, list.length() == 0 ? "No track" : "Success", "Devices", list);
		});
		methods.put("CheckAppVersion", (a, w, p) -> reply(1, "Success", "AndroidVersionNum", appVersionNum,
				"AndroidVersionUrl", appVersionUrl));
		methods.put("GetVoiceList", (a, w, p) -> {
			int after = Integer.parseInt(p.get("voiceId"));
			JSONArray list = new JSONArray();
			for (Voice v : voices)
				if (v.watch() == w && v.id() > after)
					list.put(v.json());
			return reply(1, "Success", "VoiceList", list);
		});
		methods.put("SendVoice", (a, w, p) -> reply(1, "Success", "VoiceId", addVoice(w, "1",
				Base64.getMimeDecoder().decode(p.get("voice")), Integer.parseInt(p.get("length")))));
	}

	/** One app call: checks the credentials and the device, then runs the method's bookkeeping. */
	synchronized JSONObject call(String method, Map<String, String> p) {
		Handler h = methods.get(method);
		try {
			if (h == null)
				return reply(0, "Unknown method " + method);
			Account a = accounts.get(p.get("loginName"));
			if (!method.equals("Register") && !method.equals("ForgotPassword")
					&& (a == null || !a.password.equals(p.get("password"))))
				return reply(4, "Wrong login name or password");
			Watch w = null;
			if (p.containsKey("deviceId")) {
				for (Watch x : a.watches)
					if (String.valueOf(x.id).equals(p.get("deviceId")))
						w = x;
				if (w == null)
					return reply(2, "No such device");
			}
			return h.handle(a, w, p);
		} catch (Exception e) {
			return reply(0, e.toString());
		}
	}

	synchronized Account addAccount(String loginName, String password) {
		Account a = new Account();
		a.id = ++lastId;
		a.password = password;
		accounts.put(loginName, a);
		return a;
	}

	synchronized int addWatch(String serial, String cellPhone) {
		Watch w = watches.get(serial);
		if (w == null) {
			w = new Watch();
			w.id = ++lastId;
			w.serial = serial;
			w.name = serial;
			watches.put(serial, w);
		}
		w.cellPhone = cellPhone;
		return w.id;
	}

	synchronized void reportLocation(String serial, double lat, double lng, String dataType, int battery,
			String status, String address) throws Exception {
		Watch w = watch(serial);
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		w.location = new JSONObject().put("DataType", dataType).put("Latitude", lat).put("Longitude", lng)
				.put("DeviceUtcDate", UTC.format(now)).put("Battery", String.valueOf(battery))
				.put("Address", address).put("status", status);
		addPoint(w, now, lat, lng, "0", dataType);
	}

	synchronized int reportAlarm(String serial, int type, String message, String address, double lat, double lng)
			throws Exception {
		Watch w = watch(serial);
		int id = ++lastId;
		String now = UTC.format(LocalDateTime.now(ZoneOffset.UTC));
		alarms.add(new Alarm(id, w, type, new JSONObject().put("DeviceID", w.id).put("ExceptionID", id)
				.put("DeviceTime", now).put("NotificationType", type).put("Address", address).put("Message", message)
				.put("Created", now).put("Lat", lat).put("Lng", lng)));
		return id;
	}

	synchronized void reportTrackPoint(String serial, String utcTime, double lat, double lng, String speed,
			String dataType) throws Exception {
		addPoint(watch(serial), time(utcTime), lat, lng, speed, dataType);
	}

	synchronized void reportSteps(String serial, String utcDate, int steps, int calories, double distance) {
		watch(serial).steps.put(time(utcDate).toLocalDate(), new double[] {steps, calories, distance});
	}

	synchronized int reportVoice(String serial, byte[] data, int length) throws Exception {
		Watch w = watch(serial);
		int id = addVoice(w, "0", data, length);
		reportAlarm(serial, 21, "", "", 0, 0);
		return id;
	}

	synchronized List<String> commands(String serial) {
		return new ArrayList<String>(watch(serial).commands);
	}

	synchronized byte[] voiceFile(String path) {
		for (Voice v : voices)
			if (path.equals(v.json().optString("Path")))
				return v.data();
		return null;
	}

	private Watch watch(String serial) {
		Watch w = watches.get(serial);
		if (w == null)
			throw new IllegalArgumentException("No watch " + serial);
		return w;
	}

	private void addPoint(Watch w, LocalDateTime t, double lat, double lng, String speed, String dataType)
			throws Exception {
		w.track.add(new Point(t, new JSONObject().put("LocationID", ++lastId).put("DeviceUtcDate", UTC.format(t))
				.put("Lat", lat).put("Lng", lng).put("Speed", speed).put("DataType", dataType)));
		w.track.sort((x, y) -> x.time().compareTo(y.time()));
	}

	private int addVoice(Watch w, String source, byte[] data, int length) throws Exception {
		int id = ++lastId;
		voices.add(new Voice(id, w, data, new JSONObject().put("VoiceId", id).put("DeviceID", w.id)
				.put("Source", source).put("Path", "voice/" + id + ".amr").put("Length", length)
				.put("CreateTime", UTC.format(LocalDateTime.now(ZoneOffset.UTC)))));
		return id;
	}

	private static JSONObject fence(JSONObject f, Map<String, String> p) throws Exception {
		return f.put("FenceName", p.get("fenceName")).put("Lat", Double.parseDouble(p.get("lat")))
				.put("Lng", Double.parseDouble(p.get("lng"))).put("Radius", Integer.parseInt(p.get("radius")))
				.put("Entry", p.get("entry")).put("Exit", p.get("exit"));
	}

	private static int slot(String[] values, String value) {
		for (int i = 0; i < 3; i++)
			if (values[i].equals(value))
				return i;
		return -1;
	}

	/** Reads "y/M/d[ H:m[:s]]" with or without zero padding. */
	static LocalDateTime time(String s) {
		String[] f = s.trim().split("\\D+");
		int[] v = new int[6];
		for (int i = 0; i < Math.min(6, f.length); i++)
			v[i] = Integer.parseInt(f[i]);
		return LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5]);
	}

	static JSONObject reply(int code, String message, Object... kv) {
		JSONObject r = new JSONObject();
		try {
			r.put("Code", code).put("Message", message);
			for (int i = 0; i < kv.length; i += 2)
				r.put((String) kv[i], kv[i + 1]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return r;
	}

	private static JSONObject merge(JSONObject r, JSONObject from) throws Exception {
		for (Iterator<String> k = from.keys(); k.hasNext();) {
			String key = k.next();
			r.put(key, from.get(key));
		}
		return r;
	}
}
