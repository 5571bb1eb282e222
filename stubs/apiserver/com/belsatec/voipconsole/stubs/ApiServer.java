/*
 * Stand-in for the VoIP provider's REST API, used by the tests and the start command (the real
 * service can't be reached from here). It runs in-process on 127.0.0.1 on a free port; point the
 * app at it with the system property api.url = url(). It takes the app's multipart POSTs
 * (api_username, api_password, method and the method's parameters) and answers HTTP 200 JSON with
 * "status" first. Its state is held in memory, seeded from apiserver-seed.json (one account and
 * the lookup lists); lists are filtered by the request, saves and deletes change the state.
 */
package com.belsatec.voipconsole.stubs;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

	private static final String SEED = "apiserver-seed.json";

	/**
	 * Generic entity store: state name, list method, list key, id field, set methods (a second
	 * one always creates), id parameter of the set methods, keys the set answer carries the id
	 * under, delete method, id parameter of the delete. Rows without set/delete are read-only.
	 */
	private static final String[][] ENTITIES = {
		{"parking", "getCallParking", "call_parking", "callparking", "setCallParking", "callparking", "Parking callparking", "delCallParking", "callparking"},
		{"filter", "getCallerIDFiltering", "filtering", "filtering", "setCallerIDFiltering", "filter", "filtering", "delCallerIDFiltering", "filtering"},
		{"subaccount", "getSubAccounts", "accounts", "id", "setSubAccount createSubAccount", "id", "id account", "delSubAccount", "id"},
		{"voicemail", "getVoicemails", "voicemails", "mailbox", "setVoicemail createVoicemail", "mailbox", "mailbox", "delVoicemail", "mailbox"},
		{"ringgroup", "getRingGroups", "ring_groups", "ring_group", "setRingGroup", "ring_group", "sipuri ring_group", "delRingGroup", "ringgroup"},
		{"forward", "getForwardings", "forwardings", "forwarding", "setForwarding", "forwarding", "Forwarding forwarding", "delForwarding", "forwarding"},
		{"callback", "getCallbacks", "callbacks", "callback", "setCallback", "callback", "callback", "delCallback", "callback"},
		{"disa", "getDISAs", "disa", "disa", "setDISA", "disa", "disa", "delDISA", "disa"},
		{"hunting", "getCallHuntings", "call_hunting", "callhunting", "setCallHunting", "callhunting", "Hunting callhunting", "delCallHunting", "callhunting"},
		{"queue", "getQueues", "queues", "queue", "setQueue", "queue", "queue", "delQueue", "queue"},
		{"staticmember", "getStaticMembers", "members", "member", "setStaticMember", "member", "member", "delStaticMember", "member"},
		{"recording", "getRecordings", "recordings", "value", "setRecording", "recording", "sipuri recording", "delRecording", "recording"},
		{"ivr", "getIVRs", "ivrs", "ivr", "setIVR", "ivr", "IVRing ivr", "delIVR", "ivr"},
		{"sequence", "getSequences", "sequences", "id", "setSequences", "sequence", "Sequencing sequence", "delSequence", "seq"},
		{"sipuri", "getSIPURIs", "sipuris", "sipuri", "setSIPURI", "sipuri", "sipuri", "delSIPURI", "sipuri"},
		{"timecondition", "getTimeConditions", "timecondition", "timecondition", "setTimeCondition", "timecondition", "TimeConditioning timecondition", "delTimeCondition", "timecondition"},
		{"phonebook", "getPhonebook", "phonebooks", "phonebook", "setPhonebook", "phonebook", "phonebook", "delPhonebook", "phonebook"},
		{"phonegroup", "getPhonebookGroups", "phonebook_groups", "phonebook_group", "setPhonebookGroup", "group", "group", "delPhonebookGroup", "group"},
		{"conference", "getConference", "conference", "conference", "setConference", "conference", "member conference", "delConference", "conference"},
		{"participant", "getConferenceMembers", "members", "member", "setConferenceMember", "member", "member", "delConferenceMember", "member"},
		{"client", "getClients", "clients", "client", "setClient signupClient", "client", "client", "delClient", "client"},
		{"package", "getPackages", "packages", "package", "", "", "", "", ""},
		{"servers", "getServersInfo", "servers", "server_pop", "", "", "", "", ""},
		{"did", "getDIDsInfo", "dids", "did", "", "", "", "", ""},
		{"charge", "getCharges", "charges", "id", "", "", "", "", ""},
		{"deposit", "getDeposits", "deposits", "id", "", "", "", "", ""},
		{"conference_recording", "getConferenceRecordings", "recordings", "recording", "", "", "", "", ""},
		{"ratecenter_usa", "getRateCentersUSA", "ratecenters", "ratecenter", "", "", "", "", ""},
		{"ratecenter_can", "getRateCentersCAN", "ratecenters", "ratecenter", "", "", "", "", ""},
		{"available_usa", "getDIDsUSA", "dids", "did", "", "", "", "", ""},
		{"available_can", "getDIDsCAN", "dids", "did", "", "", "", "", ""},
	};

	/** Parameters stored under another field name, or (null) not stored, keyed "entity.param". */
	private static final Map<String, String> RENAMES = new HashMap<String, String>();
	static {
		String[] pairs = {"staticmember.member_name", "name", "recording.name", "description", "recording.file", "data",
			"voicemail.digits", null, "client.confirm_email", null, "client.confirm_password", null, "client.activate", null,
			"subaccount.reseller_chargesetup", null,
			"did.enable", "sms_enabled", "did.email_enabled", "sms_email_enabled", "did.email_address", "sms_email",
			"did.sms_forward_enable", "sms_forward_enabled", "did.url_callback_enable", "sms_url_callback_enabled",
			"did.url_callback", "sms_url_callback", "did.url_callback_retry", "sms_url_callback_retry",
			"did.account", "reseller_account", "did.monthly", "reseller_monthly", "did.setup", "reseller_setup", "did.minute", "reseller_minute"};
		for (int i = 0; i < pairs.length; i += 2) RENAMES.put(pairs[i], pairs[i + 1]);
	}

	/** Records that go with a deleted one: entity, dependent state list, field both share. */
	private static final String[][] CASCADES = {{"queue", "staticmember", "queue"}, {"voicemail", "voicemail_message", "mailbox"},
		{"conference", "conference_recording", "conference"}, {"subaccount", "registration", "account"}};

	/** Call-log dispositions by request flag, and call-type suffixes by destination_type suffix. */
	private static final String[] DISPOSITIONS = {"answered", "ANSWERED", "noanswer", "NO ANSWER", "busy", "BUSY", "failed", "FAILED"};
	private static final String[] CALL_KINDS = {"usa", "USA", "can", "CAN", "int", "INTL", "tf", "TOLLFREE", "rec", "RECS",
		"calltrans", "CTRANS", "voicemailtrans", "VTRANS", "calleridfilter", "FILTERED"};
	private static final Set<String> CONTROL = Set.of("api_username", "api_password", "method");
	private static final String[] E911_FIELDS = {"full_name", "street_number", "street_name", "address_type", "address_number",
		"city", "state", "zip_code", "country", "language", "other_info", "email"};

	private final JSONObject seed;
	private final String main;
	private final Map<String, List<JSONObject>> data = new HashMap<String, List<JSONObject>>();

	public ApiServer() throws IOException, JSONException {
		// Serves plain HTTP on the loopback address only, and port 0 lets the operating system
		// pick a free port, so url() must be read after the server has started. The provider's
		// service is a remote host and never reads the local seed file.
		super("127.0.0.1", 0);
		seed = new JSONObject(readSeed());
		main = seed.getString("account");
		// Every seeded date is moved forward by the days between base_date and today. For example,
		// with base_date ten days ago, a call seeded at base_date reads as today, so "today"
		// totals and date filters keep matching the seed. The provider's records keep their real
		// dates.
		long shift = ChronoUnit.DAYS.between(LocalDate.parse(seed.getString("base_date")), LocalDate.now());
		JSONObject d = seed.getJSONObject("data");
		for (Iterator<String> it = d.keys(); it.hasNext(); ) {
			String name = it.next();
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray array = d.getJSONArray(name);
			for (int i = 0; i < array.length(); i++) list.add(shiftDates(array.getJSONObject(i), shift));
			data.put(name, list);
		}
		JSONObject defaults = seed.getJSONObject("defaults");
		for (Iterator<String> it = defaults.keys(); it.hasNext(); ) shiftDates(defaults.getJSONObject(it.next()), shift);
	}

	/** The seed from the class path (the test resources), else from the source folder. */
	private static String readSeed() throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("/" + SEED);
		if (in == null) return new String(Files.readAllBytes(Paths.get("stubs/apiserver", SEED)), StandardCharsets.UTF_8);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Moves every yyyy-MM-dd... value by the days between the seed's base_date and today. */
	private static JSONObject shiftDates(JSONObject record, long days) throws JSONException {
		for (Iterator<String> it = record.keys(); it.hasNext(); ) {
			String key = it.next();
			Object value = record.get(key);
			if (value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\d.*")) {
				try {
					String s = (String) value;
					record.put(key, LocalDate.parse(s.substring(0, 10)).plusDays(days) + s.substring(10));
				} catch (RuntimeException e) {
					// not a real date (0000-00-00): kept
				}
			}
		}
		return record;
	}

	public String url() {
		return "http://127.0.0.1:" + getListeningPort() + "/api/v1/rest.php";
	}

	/** The live records of one state list (seed "data" names), for tests that check the state. */
	public synchronized List<JSONObject> records(String name) {
		return list(name);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String body;
		try {
			// Parts are read as latin-1 (byte for byte), then taken as UTF-8 where they are valid UTF-8.
			String type = session.getHeaders().get("content-type");
			if (type != null && !type.toLowerCase(Locale.ROOT).contains("charset")) session.getHeaders().put("content-type", type + "; charset=ISO-8859-1");
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == Method.POST) session.parseBody(files);
			Map<String, List<String>> parameters = session.getParameters();
			Map<String, String> params = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> e : parameters.entrySet())
				for (String value : e.getValue()) if (value != null) params.put(e.getKey(), lenient(value));
			// A part with a content type (or a file name) is kept in a temp file; a repeated name comes
			// as name2, name3...: the last one wins.
			List<String> names = new ArrayList<String>(files.keySet());
			names.sort(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
			for (String name : names) {
				if (name.equals("postData")) continue;
				String key = parameters.containsKey(name) ? name : name.replaceFirst("\\d+$", "");
				String path = files.get(name);
				params.put(key, path.isEmpty() ? "" : lenient(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1)));
			}
			body = answer(params).toString();
		} catch (Exception e) {
			e.printStackTrace();
			body = "{\"status\":\"server_error\"}";
		}
		return newFixedLengthResponse(Response.Status.OK, "application/json", body);
	}

	private static String lenient(String latin1) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(latin1.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException e) {
			return latin1;
		}
	}

	/** One API call: credentials, then the method, answered from and applied to the state. */
	public synchronized JSONObject answer(Map<String, String> p) throws JSONException {
		String user = p.get("api_username"), password = p.get("api_password"), method = p.get("method");
		if (empty(user) || empty(password)) return status("missing_credentials");
		// Only the one username and password pair in the seed is accepted. Every other pair gets
		// invalid_credentials, whichever account it belongs to at the provider.
		if (!user.equals(seed.getString("api_username")) || !password.equals(seed.getString("api_password")))
			return status("invalid_credentials");
		if (empty(method)) return status("missing_method");
		JSONObject lookups = seed.getJSONObject("lists");
		if (lookups.has(method)) {
			String key = method.replaceFirst("^get", "").replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
			return listAnswer(key, filter(toList(lookups.getJSONArray(method)), p), null);
		}
		for (String[] e : ENTITIES) {
			if (e[1].equals(method)) return listAnswer(e[2], filter(withDefaults(e[0], list(e[0])), p), null);
			if (!e[4].isEmpty() && Arrays.asList(e[4].split(" ")).contains(method)) return upsert(e, method, p);
			if (e[7].equals(method)) return delete(e, p);
		}
		return special(method, p);
	}

	private JSONObject special(String method, Map<String, String> p) throws JSONException {
		switch (method) {
			case "getCallAccounts": return callAccounts();
			case "getBalance": return balance(null, p.containsKey("advanced"));
			case "getResellerBalance": return balance(p.get("client"), true);
			case "getCDR": return callLog(p, null);
			case "getResellerCDR": return callLog(p, p.get("client"));
			case "getSMS": return getSMS(p);
			case "sendSMS": return sendSMS(p);
			case "deleteSMS": return remove("sms", "id", p.get("id"));
			case "getVoicemailMessages": return voicemailMessages(p);
			case "getVoicemailMessageFile":
			case "markListenedVoicemailMessage":
			case "markUrgentVoicemailMessage":
			case "moveFolderVoicemailMessage":
			case "sendVoicemailEmail": return voicemailMessage(method, p);
			case "delMessages": return deleteMessages(p);
			case "getCallRecordings": return listAnswer("recordings", dateRange(filter(list("call_recording"), p), p, "date_from", "date_to", "datetime"), "no_recordings");
			case "getCallRecording":
			case "delCallRecording":
			case "sendCallRecordingEmail": return callRecording(method, p);
			case "getConferenceRecordingFile": return audioFile(filter(list("conference_recording"), p), "recording", p.get("recording"), "duration");
			case "getRecordingFile": return audioFile(list("recording"), "value", p.get("recording"), null);
			case "getHuntingMembers": return huntingMembers(p.get("index"));
			case "getRegistrationStatus": return registration(p.get("account"));
			case "addCharge": return transaction("charge", p.get("client"), p.get("charge"), p.get("description"));
			case "addPayment": return transaction("deposit", p.get("client"), p.get("payment"), p.get("description"));
			case "getTerminationRates": return rates(p);
			case "setDIDInfo":
			case "setSMS":
			case "connectDID": return updateDID(method, p);
			case "unconnectDID": return updateDID(method, with(p, "account", "0", "monthly", "0", "setup", "0", "minute", "0"));
			case "cancelDID":
				JSONObject cancelled = remove("did", "did", p.get("did"));
				list("e911").removeAll(find(list("e911"), "did", p.get("did")));
				return cancelled;
			case "getDIDsInternationalGeographic": return listAnswer("locations", filter(list("international"), with(p, "kind", "local")), null);
			case "getDIDsInternationalNational": return listAnswer("locations", filter(list("international"), with(p, "kind", "national")), null);
			case "getDIDsInternationalTollFree": return listAnswer("locations", filter(list("international"), with(p, "kind", "tollfree")), null);
			case "searchTollFreeUSA": return searchNumbers("tollfree_usa", null, p.get("type"), p.get("query"));
			case "searchTollFreeCanUS": return searchNumbers("tollfree_canus", null, p.get("type"), p.get("query"));
			case "searchVanity": return searchNumbers("vanity", p.getOrDefault("type", "8**"), null, p.get("query"));
			case "orderDID":
			case "orderTollFree":
			case "orderVanity": return orderNumber(method, p);
			case "backOrderDIDUSA": return backOrder(p, "ratecenter_usa", "state");
			case "backOrderDIDCAN": return backOrder(p, "ratecenter_can", "province");
			case "orderDIDInternationalGeographic":
			case "orderDIDInternationalNational":
			case "orderDIDInternationalTollFree": return orderInternational(p);
			case "orderDIDVirtual": return orderVirtual(p);
			case "e911Info":
			case "e911Cancel":
			case "e911Validate":
			case "e911Update":
			case "e911Provision":
			case "e911ProvisionManually": return e911(method, p);
			default: return status("invalid_method");
		}
	}

	// ---------------------------------------------------------------- generic store

	private List<JSONObject> list(String name) {
		List<JSONObject> list = data.get(name);
		if (list == null) data.put(name, list = new ArrayList<JSONObject>());
		return list;
	}

	private static List<JSONObject> toList(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}

	private static List<JSONObject> find(List<JSONObject> list, String field, String value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : list) if (value != null && o.has(field) && o.optString(field).equals(value)) found.add(o);
		return found;
	}

	private static JSONObject first(List<JSONObject> list, String field, String value) {
		List<JSONObject> found = find(list, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Keeps the records that match every request parameter naming one of their fields ("all" matches all). */
	private static List<JSONObject> filter(List<JSONObject> list, Map<String, String> p) {
		List<JSONObject> result = new ArrayList<JSONObject>(list);
		for (Map.Entry<String, String> e : p.entrySet()) {
			String key = e.getKey(), value = e.getValue();
			if (CONTROL.contains(key) || empty(value) || value.equalsIgnoreCase("all")) continue;
			boolean known = false;
			for (JSONObject o : list) known |= o.has(key);
			if (known) result.retainAll(find(result, key, value));
		}
		return result;
	}

	private static List<JSONObject> dateRange(List<JSONObject> list, Map<String, String> p, String from, String to, String field) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			String date = o.optString(field);
			date = date.length() >= 10 ? date.substring(0, 10) : date;
			if (!empty(p.get(from)) && date.compareTo(p.get(from).substring(0, Math.min(10, p.get(from).length()))) < 0) continue;
			if (!empty(p.get(to)) && date.compareTo(p.get(to).substring(0, Math.min(10, p.get(to).length()))) > 0) continue;
			result.add(o);
		}
		return result;
	}

	/** Copies of the records over the entity's default fields (those the app's parsers require), with derived fields. */
	private List<JSONObject> withDefaults(String entity, List<JSONObject> list) throws JSONException {
		JSONObject defaults = seed.getJSONObject("defaults").optJSONObject(entity);
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			JSONObject copy = new JSONObject();
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String key = it.next();
				if (!key.equals("data")) copy.put(key, o.get(key));
			}
			for (Iterator<String> it = defaults == null ? null : defaults.keys(); it != null && it.hasNext(); ) {
				String key = it.next();
				if (!copy.has(key)) copy.put(key, defaults.get(key));
			}
			if (entity.equals("phonebook")) {
				JSONObject group = first(list("phonegroup"), "phonebook_group", copy.optString("group"));
				copy.put("group_name", group == null ? "" : group.optString("name"));
			} else if (entity.equals("staticmember")) {
				JSONObject queue = first(list("queue"), "queue", copy.optString("queue"));
				if (queue != null) copy.put("queue_number", queue.optString("queue_number"));
			} else if (entity.equals("did") && copy.optString("sms_available").equals("0")) {
				for (Iterator<String> it = copy.keys(); it.hasNext(); ) if (it.next().matches("smpp_.*|sms_(?!available).*")) it.remove();
			}
			result.add(copy);
		}
		return result;
	}

	private static JSONObject listAnswer(String key, List<JSONObject> list, String emptyStatus) throws JSONException {
		if (list.isEmpty() && emptyStatus != null) return status(emptyStatus);
		JSONArray array = new JSONArray();
		for (JSONObject o : list) array.put(o);
		return status("success").put(key, array);
	}

	private static int nextId(List<JSONObject> list, String field) {
		int max = 0;
		for (JSONObject o : list) max = Math.max(max, o.optInt(field, 0));
		return max + 1;
	}

	/** Create (no id, id 0 or a create method) or update (an existing id) with the sent fields. */
	private JSONObject upsert(String[] e, String method, Map<String, String> p) throws JSONException {
		String entity = e[0], idField = e[3], idParam = e[5], id = p.get(idParam);
		List<JSONObject> list = list(entity);
		JSONObject record;
		boolean create = empty(id) || id.equals("0") || method.startsWith("create") || method.startsWith("signup");
		if (create && e[4].contains(" ") && e[4].startsWith(method + " ")) return status("missing_" + idParam);
		if (!create) {
			record = first(list, idField, id);
			if (record == null) return status("invalid_" + idParam);
		} else {
			record = new JSONObject();
			String error = null;
			if (entity.equals("subaccount")) {
				String username = p.get("username");
				if (empty(username) || !username.matches("[A-Za-z0-9_.-]+")) error = empty(username) ? "missing_username" : "invalid_username";
				else if (first(list, "account", main + "_" + username) != null) error = "used_username";
				else record.put("account", main + "_" + username);
			} else if (entity.equals("voicemail")) {
				String digits = p.get("digits");
				if (empty(digits) || !digits.matches("\\d{1,10}")) error = "invalid_digits";
				else if (first(list, "mailbox", digits) != null) error = "used_digits";
				else record.put("mailbox", digits);
			} else if (entity.equals("client")) {
				if (empty(p.get("email")) || !p.get("email").contains("@")) error = "invalid_email";
				else if (p.containsKey("confirm_email") && !p.get("email").equals(p.get("confirm_email"))) error = "invalid_confirm_email";
				else if (p.containsKey("confirm_password") && !p.get("confirm_password").equals(p.get("password"))) error = "invalid_confirm_password";
				else if (first(list, "email", p.get("email")) != null) error = "used_email";
			}
			if (error != null) return status(error);
			if (!record.has(idField)) record.put(idField, nextId(list, idField));
			list.add(record);
		}
		if (entity.equals("recording") && p.containsKey("file") && !isAudio(p.get("file"))) {
			if (create) list.remove(record);
			return status("invalid_file");
		}
		store(entity, record, p, idParam);
		JSONObject answer = status("success");
		for (String key : e[6].split(" ")) answer.put(key, record.has(key) ? record.get(key) : record.get(idField));
		return answer;
	}

	private static void store(String entity, JSONObject record, Map<String, String> p, String idParam) throws JSONException {
		for (Map.Entry<String, String> entry : p.entrySet()) {
			String key = entry.getKey();
			if (CONTROL.contains(key) || key.equals(idParam)) continue;
			String field = RENAMES.containsKey(entity + "." + key) ? RENAMES.get(entity + "." + key) : key;
			if (field != null) record.put(field, entry.getValue());
		}
	}

	private JSONObject delete(String[] e, Map<String, String> p) throws JSONException {
		String id = p.get(e[8]);
		if (empty(id)) return status("missing_" + e[8]);
		List<JSONObject> found = find(list(e[0]), e[3], id);
		if (e[0].equals("staticmember") && !empty(p.get("queue"))) found.retainAll(find(found, "queue", p.get("queue")));
		if (found.isEmpty()) return status("invalid_" + e[8]);
		list(e[0]).removeAll(found);
		for (String[] c : CASCADES)
			for (JSONObject gone : found) if (c[0].equals(e[0])) list(c[1]).removeAll(find(list(c[1]), c[2], gone.optString(c[2])));
		return status("success");
	}

	private JSONObject remove(String name, String field, String id) throws JSONException {
		if (empty(id)) return status("missing_" + field);
		List<JSONObject> found = find(list(name), field, id);
		list(name).removeAll(found);
		return status(found.isEmpty() ? "invalid_" + field : "success");
	}

	// ---------------------------------------------------------------- accounts, balance, call log

	private JSONObject callAccounts() throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		result.add(new JSONObject().put("value", "all").put("description", "All Accounts"));
		result.add(new JSONObject().put("value", main).put("description", main + " (Main Account)"));
		for (JSONObject sub : list("subaccount")) {
			String description = sub.optString("description");
			result.add(new JSONObject().put("value", sub.getString("account")).put("description", empty(description) ? sub.getString("account") : description));
		}
		return listAnswer("accounts", result, null);
	}

	/** Accounts of a reseller client: its sub accounts. */
	private List<String> clientAccounts(String client) {
		List<String> accounts = new ArrayList<String>();
		for (JSONObject sub : find(list("subaccount"), "reseller_client", client)) accounts.add(sub.optString("account"));
		return accounts;
	}

	private JSONObject balance(String client, boolean advanced) throws JSONException {
		List<JSONObject> calls = list("cdr");
		// The balance is worked out again on each call as the seed's fixed credit minus the summed
		// call totals and charges. It is not a stored account balance. For example, credit 50,
		// calls totalling 1.25 and a 3.00 setup charge give 45.75. Orders also check this figure
		// before they are accepted.
		double credit = Double.parseDouble(seed.getString("credit")), charges = sum(list("account_charge"), "amount");
		if (client != null) {
			if (first(list("client"), "client", client) == null) return status(empty(client) ? "missing_client" : "invalid_client");
			calls = new ArrayList<JSONObject>();
			for (JSONObject c : list("cdr")) if (clientAccounts(client).contains(c.optString("account"))) calls.add(c);
			credit = sum(find(list("deposit"), "client", client), "amount");
			charges = sum(find(list("charge"), "client", client), "amount");
		}
		String today = LocalDate.now().toString();
		List<JSONObject> todays = dateRange(calls, Map.of("from", today, "to", today), "from", "to", "date");
		double spent = sum(calls, "total") + charges;
		JSONObject b = new JSONObject().put("current_balance", round(credit - spent));
		if (advanced) {
			b.put("spent_total", round(spent)).put("calls_total", calls.size()).put("time_total", hms(sumSeconds(calls)));
			b.put("spent_today", round(sum(todays, "total"))).put("calls_today", todays.size()).put("time_today", hms(sumSeconds(todays)));
		}
		return status("success").put("balance", b);
	}

	private JSONObject callLog(Map<String, String> p, String client) throws JSONException {
		List<JSONObject> calls = dateRange(filter(list("cdr"), p), p, "date_from", "date_to", "date");
		if (client != null && first(list("client"), "client", client) == null) return status(empty(client) ? "missing_client" : "invalid_client");
		boolean flagged = false;
		for (int i = 0; i < DISPOSITIONS.length; i += 2) flagged |= p.containsKey(DISPOSITIONS[i]);
		String type = p.getOrDefault("calltype", "all"), billing = p.getOrDefault("callbilling", "all");
		String direction = type.startsWith("incoming") ? "IN:" : type.startsWith("outgoing") ? "OUT:" : "";
		String kind = "";
		for (int i = 0; i < CALL_KINDS.length; i += 2) if (type.endsWith("_" + CALL_KINDS[i])) kind = ":" + CALL_KINDS[i + 1];
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject c : calls) {
			boolean keep = client == null || clientAccounts(client).contains(c.optString("account"));
			for (int i = 0; i < DISPOSITIONS.length && flagged; i += 2)
				if (c.optString("disposition").equals(DISPOSITIONS[i + 1])) keep &= "1".equals(p.get(DISPOSITIONS[i]));
			String destination = ":" + c.optString("destination_type");
			keep &= destination.startsWith(":" + direction) && destination.endsWith(kind);
			if (billing.equals("free")) keep &= c.optDouble("total", 0) == 0;
			if (billing.equals("billed")) keep &= c.optDouble("total", 0) > 0;
			if (keep) result.add(c);
		}
		return listAnswer("cdr", result, "no_cdr");
	}

	private JSONObject rates(Map<String, String> p) throws JSONException {
		String query = p.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
		if (query.length() < 2) return status("invalid_query");
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject r : filter(list("rate"), with(p, "query", ""))) {
			String prefix = r.optString("prefix");
			if (r.optString("destination").toLowerCase(Locale.ROOT).contains(query) || (query.matches("\\d+") && (query.startsWith(prefix) || prefix.startsWith(query)))) result.add(r);
		}
		return listAnswer("rates", result, "no_rates");
	}

	// ---------------------------------------------------------------- SMS and voicemail messages

	private JSONObject getSMS(Map<String, String> p) throws JSONException {
		List<JSONObject> result = dateRange(filter(list("sms"), p), p, "from", "to", "date");
		result.sort((a, b) -> b.optString("date").compareTo(a.optString("date")) != 0 ? b.optString("date").compareTo(a.optString("date")) : b.optInt("id") - a.optInt("id"));
		int limit = parseInt(p.get("limit"), Integer.MAX_VALUE);
		return listAnswer("sms", result.subList(0, Math.max(0, Math.min(limit, result.size()))), "no_sms");
	}

	private JSONObject sendSMS(Map<String, String> p) throws JSONException {
		JSONObject did = first(list("did"), "did", p.get("did"));
		if (did == null) return status(empty(p.get("did")) ? "missing_did" : "invalid_did");
		if (!did.optString("sms_enabled").equals("1")) return status("sms_disabled");
		String dst = p.getOrDefault("dst", "");
		if (!dst.matches("1?\\d{10}")) return status(empty(dst) ? "missing_dst" : "invalid_dst");
		String message = p.getOrDefault("message", "");
		if (message.isEmpty()) return status("missing_message");
		// The new message is only appended to the in-memory sms list, with type "0", and nothing
		// is delivered to dst. It comes back from getSMS, newest first, like a sent message would.
		int id = nextId(list("sms"), "id");
		list("sms").add(new JSONObject().put("id", id).put("date", now("yyyy-MM-dd HH:mm:ss")).put("type", "0")
			.put("did", did.getString("did")).put("contact", dst).put("message", message));
		return status("success").put("sms", id);
	}

	private JSONObject voicemailMessages(Map<String, String> p) throws JSONException {
		String box = p.get("mailbox");
		if (!empty(box) && !box.equals("all") && first(list("voicemail"), "mailbox", box) == null) return status("invalid_mailbox");
		return listAnswer("messages", dateRange(filter(list("voicemail_message"), p), p, "date_from", "date_to", "date"), "no_messages");
	}

	private JSONObject voicemailMessage(String method, Map<String, String> p) throws JSONException {
		for (String key : new String[] {"mailbox", "folder", "message_num"}) if (empty(p.get(key))) return status("missing_" + key);
		List<JSONObject> found = find(find(list("voicemail_message"), "mailbox", p.get("mailbox")), "folder", p.get("folder"));
		JSONObject m = first(found, "message_num", p.get("message_num"));
		if (m == null) return status("invalid_message_num");
		switch (method) {
			case "getVoicemailMessageFile":
				JSONObject file = new JSONObject().put("mailbox", m.get("mailbox")).put("folder", m.get("folder")).put("message_num", m.get("message_num"));
				return status("success").put("message", file.put("data", audio(seconds(m.optString("duration")))));
			case "markListenedVoicemailMessage":
			case "markUrgentVoicemailMessage":
				String flag = method.equals("markUrgentVoicemailMessage") ? "urgent" : "listened";
				if (!"yes".equals(p.get(flag)) && !"no".equals(p.get(flag))) return status("invalid_" + flag);
				m.put(flag, p.get(flag));
				return status("success");
			case "moveFolderVoicemailMessage":
				String folder = p.get("new_folder");
				if (first(toList(seed.getJSONObject("lists").getJSONArray("getVoicemailFolders")), "value", folder) == null) return status("invalid_folder");
				m.put("message_num", nextId(find(find(list("voicemail_message"), "mailbox", p.get("mailbox")), "folder", folder), "message_num"));
				m.put("folder", folder);
				return status("success");
			default:
				return status(p.getOrDefault("email_address", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "success" : "invalid_email_address");
		}
	}

	private JSONObject deleteMessages(Map<String, String> p) throws JSONException {
		if (empty(p.get("mailbox"))) return status("missing_mailbox");
		List<JSONObject> found = filter(find(list("voicemail_message"), "mailbox", p.get("mailbox")), p);
		if (found.isEmpty()) return status("invalid_message_num");
		list("voicemail_message").removeAll(found);
		return status("success");
	}

	// ---------------------------------------------------------------- recordings and audio

	private JSONObject callRecording(String method, Map<String, String> p) throws JSONException {
		List<JSONObject> found = filter(find(list("call_recording"), "callrecording", p.get("callrecording")), p);
		if (empty(p.get("callrecording"))) return status("missing_callrecording");
		if (found.isEmpty()) return status(method.equals("getCallRecording") ? "no_base64file" : "invalid_callrecording");
		// Deleting removes the record from memory only. The email method answers success for any
		// address containing "@" and sends no mail. A get answer copies every field of the record
		// and adds generated silence in place of the call's audio.
		JSONObject r = found.get(0);
		if (method.equals("delCallRecording")) list("call_recording").remove(r);
		else if (method.equals("sendCallRecordingEmail")) return status(p.getOrDefault("email", "").contains("@") ? "success" : "invalid_email");
		else {
			JSONObject answer = status("success");
			for (Iterator<String> it = r.keys(); it.hasNext(); ) {
				String key = it.next();
				answer.put(key, r.get(key));
			}
			return answer.put("base64file", audio(seconds(r.optString("duration"))));
		}
		return status("success");
	}

	/** One audio record's bytes: the uploaded file if any, else silence of the record's length. */
	private JSONObject audioFile(List<JSONObject> list, String idField, String id, String durationField) throws JSONException {
		JSONObject r = first(list, idField, id);
		if (r == null) return status(empty(id) ? "missing_recording" : "invalid_recording");
		String bytes = r.has("data") ? r.getString("data") : audio(durationField == null ? 2 : r.optInt(durationField, 2));
		return status("success").put("file", new JSONObject().put("recording", r.optInt(idField)).put("data", bytes));
	}

	/** Base64 of an MP3 of silence (MPEG-1 layer III frames, 32 kHz mono, 32 kbit/s), one to three seconds long. */
	private static String audio(int seconds) {
		// The audio is silence, not a recording, and it is always clamped to one to three seconds
		// whatever the record's duration. MPEG-1 Layer III frames carry 1152 samples. At 32 kbit/s
		// and 32 kHz each frame is 144 × 32000 / 32000 = 144 bytes. For example, 2 seconds gives
		// 64000 / 1152 = 55 frames, plus 1, so 56 frames and 8064 bytes. A duration over 3 seconds
		// still yields 84 frames.
		int frames = Math.max(1, Math.min(3, seconds)) * 32000 / 1152 + 1;
		byte[] mp3 = new byte[frames * 144];
		for (int i = 0; i < mp3.length; i += 144) {
			mp3[i] = (byte) 0xff;
			mp3[i + 1] = (byte) 0xfb;
			mp3[i + 2] = 0x18;
			mp3[i + 3] = (byte) 0xc0;
		}
		return Base64.getEncoder().encodeToString(mp3);
	}

	/** An uploaded recording: base64 text of a WAV (RIFF) or MP3 (ID3 or frame sync) file. */
	private static boolean isAudio(String base64) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(base64.trim());
			return b.length > 4 && (new String(b, 0, 4, StandardCharsets.ISO_8859_1).matches("RIFF|ID3.") || ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private JSONObject huntingMembers(String index) throws JSONException {
		JSONObject h = first(list("hunting"), "callhunting", index);
		if (h == null) return status(empty(index) ? "missing_index" : "invalid_index");
		String[] members = h.optString("members").split(";"), times = h.optString("ring_time").split(";"), press = h.optString("press").split(";");
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < members.length && !members[i].isEmpty(); i++)
			result.add(new JSONObject().put("member", members[i]).put("ring_time", i < times.length ? times[i] : "").put("press", i < press.length ? press[i] : ""));
		return listAnswer("members", result, null);
	}

	// ---------------------------------------------------------------- registrations, transactions

	private JSONObject registration(String account) throws JSONException {
		if (empty(account)) return status("missing_account");
		if (!account.equals(main) && first(list("subaccount"), "account", account) == null) return status("invalid_account");
		JSONArray array = new JSONArray();
		for (JSONObject r : find(list("registration"), "account", account)) {
			JSONObject server = first(list("servers"), "server_pop", r.optString("server_pop"));
			JSONObject out = server == null ? new JSONObject() : new JSONObject(server.toString());
			for (Iterator<String> it = r.keys(); it.hasNext(); ) {
				String key = it.next();
				if (!key.equals("account")) out.put(key, r.get(key));
			}
			array.put(out);
		}
		return status("success").put("registered", array.length() > 0 ? "yes" : "no").put("registrations", array);
	}

	private JSONObject transaction(String ledger, String client, String amount, String description) throws JSONException {
		if (first(list("client"), "client", client) == null) return status(empty(client) ? "missing_client" : "invalid_client");
		double value = parseDouble(amount, -1);
		if (value <= 0) return status(ledger.equals("charge") ? "invalid_charge" : "invalid_payment");
		list(ledger).add(new JSONObject().put("id", nextId(list(ledger), "id")).put("client", client).put("date", LocalDate.now().toString())
			.put("amount", String.format(Locale.ROOT, "%.2f", value)).put("description", description == null ? "" : description));
		return status("success");
	}

	// ---------------------------------------------------------------- owned numbers and ordering

	private JSONObject updateDID(String method, Map<String, String> p) throws JSONException {
		JSONObject did = first(list("did"), "did", p.get("did"));
		if (did == null) return status(empty(p.get("did")) ? "missing_did" : "invalid_did");
		if (method.equals("setSMS") && !did.optString("sms_available").equals("1")) return status("sms_not_available");
		if (p.containsKey("pop") && first(list("servers"), "server_pop", p.get("pop")) == null) return status("invalid_pop");
		if (method.equals("connectDID")) {
			if (first(list("subaccount"), "account", p.get("account")) == null) return status("invalid_account");
			did.put("reseller_next_billing", did.optString("next_billing"));
		}
		store("did", did, p, "did");
		return status("success");
	}

	/** A new owned number from the order's basic parameters; the setup fee is charged to the account. */
	private JSONObject addDID(Map<String, String> p, String number, double setup, boolean sms) throws JSONException {
		JSONObject did = new JSONObject().put("did", number);
		for (String key : new String[] {"routing", "failover_busy", "failover_noanswer", "failover_unreachable", "pop", "dialtime", "cnam", "billing_type"})
			if (p.containsKey(key)) did.put(key, p.get(key));
		did.put("order_date", now("yyyy-MM-dd hh:mm:ss")).put("next_billing", LocalDate.now().plusMonths(1).toString()).put("sms_available", sms ? "1" : "0");
		list("did").add(did);
		// An ordered number is only added to the in-memory did list. Any setup fee becomes an
		// account_charge row, so the balance computed later drops by that amount. Nothing is
		// ordered from a carrier.
		if (setup > 0) list("account_charge").add(new JSONObject().put("date", LocalDate.now().toString()).put("amount", setup).put("description", "Setup " + number));
		return did;
	}

	/** Checks the order's routing and POP, and that the account can pay the setup fee. */
	private String orderError(Map<String, String> p, double setup) throws JSONException {
		if (empty(p.get("routing"))) return "missing_routing";
		if (first(list("servers"), "server_pop", p.get("pop")) == null) return "invalid_pop";
		if (setup > balance(null, false).getJSONObject("balance").getDouble("current_balance")) return "insufficient_balance";
		return null;
	}

	private JSONObject orderNumber(String method, Map<String, String> p) throws JSONException {
		String[] catalogues = method.equals("orderDID") ? new String[] {"available_usa", "available_can"}
			: method.equals("orderTollFree") ? new String[] {"tollfree_usa", "tollfree_canus"} : new String[] {"vanity"};
		for (String catalogue : catalogues) {
			JSONObject n = first(list(catalogue), "did", p.get("did"));
			if (n == null) continue;
			double setup = n.optDouble(method.equals("orderVanity") ? "setup_american" : method.equals("orderTollFree") ? "setup"
				: "2".equals(p.get("billing_type")) ? "flat_setup" : "perminute_setup", 0);
			String error = orderError(p, setup);
			if (method.equals("orderVanity") && first(toList(seed.getJSONObject("lists").getJSONArray("getCarriers")), "value", p.get("carrier")) == null) error = "invalid_carrier";
			if (error != null) return status(error);
			list(catalogue).remove(n);
			addDID(p, n.getString("did"), setup, n.optString("sms_available").equals("1"));
			// A rate center whose last number is taken is offered for back-order only.
			for (String area : new String[] {"state", "province"})
				if (n.has(area) && find(find(list(catalogue), area, n.optString(area)), "ratecenter", n.optString("ratecenter")).isEmpty())
					for (JSONObject rc : find(list(catalogue.replace("available", "ratecenter")), "ratecenter", n.optString("ratecenter"))) rc.put("available", "no");
			return status("success");
		}
		return status(empty(p.get("did")) ? "missing_did" : "invalid_did");
	}

	private JSONObject backOrder(Map<String, String> p, String centers, String area) throws JSONException {
		JSONObject rc = first(find(list(centers), area, p.get(area)), "ratecenter", p.get("ratecenter"));
		if (rc == null) return status("invalid_ratecenter");
		int quantity = parseInt(p.get("quantity"), 0);
		if (quantity < 1 || quantity > 10) return status("invalid_quantity");
		String error = orderError(p, 0);
		if (error != null) return status(error);
		for (int i = 0; i < quantity; i++) addDID(p, freshNumber(rc.getString("npa") + "555", 10), 0, true);
		return status("success");
	}

	private JSONObject orderInternational(Map<String, String> p) throws JSONException {
		JSONObject location = first(list("international"), "location_id", p.get("location_id"));
		if (location == null) return status(empty(p.get("location_id")) ? "missing_location_id" : "invalid_location_id");
		int quantity = parseInt(p.get("quantity"), 0), stock = location.optInt("stock");
		if (quantity < 1) return status("invalid_quantity");
		if (quantity > stock) return status("not_enough_stock");
		String error = orderError(p, quantity * location.optDouble("setup", 0));
		if (error != null) return status(error);
		String prefix = location.getString("country_id") + location.getString("area_code");
		for (int i = 0; i < quantity; i++) addDID(p, freshNumber(prefix, prefix.length() + 7), location.optDouble("setup", 0), false);
		location.put("stock", String.valueOf(stock - quantity));
		return status("success");
	}

	private JSONObject orderVirtual(Map<String, String> p) throws JSONException {
		String digits = p.getOrDefault("digits", "");
		if (!digits.matches("\\d{3}")) return status(digits.isEmpty() ? "missing_digits" : "invalid_digits");
		// Virtual numbers are built locally as "11", then the main account name, then the three
		// digits. Only a clash with an owned number is refused.
		String number = "11" + main + digits;
		if (first(list("did"), "did", number) != null) return status("used_digits");
		addDID(p, number, 0, false);
		return status("success");
	}

	/**
	 * Offered numbers matching the query (letters as on a phone keypad, * and ? any digit): at the
	 * start, end or anywhere (type starts/ends/contains), or, with an area code pattern, the seven
	 * digits after it.
	 */
	private JSONObject searchNumbers(String catalogue, String area, String type, String query) throws JSONException {
		String q = keypad(query == null ? "" : query);
		String regex = area != null ? keypad(area) + (q.length() == 7 ? q : "\\d*" + q + "\\d*")
			: "starts".equals(type) ? q + "\\d*" : "ends".equals(type) ? "\\d*" + q : "\\d*" + q + "\\d*";
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject n : list(catalogue)) if (n.optString("did").replaceFirst("^1(?=\\d{10}$)", "").matches(regex)) result.add(n);
		return listAnswer("dids", result, null);
	}

	private static String keypad(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
			int letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c);
			if (Character.isDigit(c)) b.append(c);
			else if (letter >= 0) b.append("22233344455566677778889999".charAt(letter));
			else if (c == '*' || c == '?') b.append("\\d");
		}
		return b.toString();
	}

	/** The first number with this prefix that is neither owned nor offered. */
	private String freshNumber(String prefix, int length) {
		for (int n = 1; ; n++) {
			String number = prefix + String.format("%0" + (length - prefix.length()) + "d", n);
			boolean used = false;
			for (String name : new String[] {"did", "available_usa", "available_can", "tollfree_usa", "tollfree_canus", "vanity"})
				used |= first(list(name), "did", number) != null;
			if (!used) return number;
		}
	}

	// ---------------------------------------------------------------- E911

	private JSONObject e911(String method, Map<String, String> p) throws JSONException {
		JSONObject did = first(list("did"), "did", p.get("did"));
		if (did == null) return status(empty(p.get("did")) ? "missing_did" : "invalid_did");
		JSONObject address = first(list("e911"), "did", p.get("did"));
		boolean active = address != null && !did.optString("e911", "0").equals("0");
		if (method.equals("e911Info"))
			return active ? status("success").put("info", new JSONArray().put(address)) : status("e911_disable");
		if (method.equals("e911Cancel")) {
			if (!active) return status("e911_disable");
			list("e911").remove(address);
			did.put("e911", "0");
			return status("success");
		}
		String invalid = null;
		for (String key : new String[] {"full_name", "street_number", "street_name", "city", "state", "zip_code", "country"})
			if (invalid == null && empty(p.get(key))) invalid = key;
		String country = p.getOrDefault("country", "").toUpperCase(Locale.ROOT), zip = p.getOrDefault("zip_code", "").replace(" ", "").toUpperCase(Locale.ROOT);
		if (invalid == null && !country.matches("US|CA")) invalid = "country";
		// Only the required fields, the country (US or CA) and the shape of the postal code are
		// checked. A US code must be 5 digits with an optional 4-digit extension. A Canadian code
		// must alternate letter and digit, with spaces removed and letters upper-cased.
		// Provisioning then just stores the sent fields on the number's address record.
		if (invalid == null && !zip.matches(country.equals("US") ? "\\d{5}(-?\\d{4})?" : "[A-Z]\\d[A-Z]\\d[A-Z]\\d")) invalid = "zip_code";
		if (invalid != null) return status("invalid_address").put("error", "Invalid or missing " + invalid.replace('_', ' '));
		if (method.equals("e911Validate")) return status("success").put("message", "Address is valid");
		if (method.equals("e911Update") && !active) return status("e911_disable");
		if (address == null) list("e911").add(address = new JSONObject().put("did", did.getString("did")));
		for (String key : E911_FIELDS) address.put(key, p.getOrDefault(key, ""));
		did.put("e911", method.equals("e911ProvisionManually") ? "2" : "1");
		return status("success");
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject status(String status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, String> with(Map<String, String> p, String... pairs) {
		Map<String, String> copy = new LinkedHashMap<String, String>(p);
		for (int i = 0; i < pairs.length; i += 2) copy.put(pairs[i], pairs[i + 1]);
		return copy;
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static double parseDouble(String s, double fallback) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static double sum(List<JSONObject> list, String field) {
		double total = 0;
		for (JSONObject o : list) total += o.optDouble(field, 0);
		return total;
	}

	private static int sumSeconds(List<JSONObject> list) {
		int total = 0;
		for (JSONObject o : list) total += o.optInt("seconds", 0);
		return total;
	}

	/** h:mm:ss (or m:ss) to seconds. */
	private static int seconds(String time) {
		int total = 0;
		for (String part : time.split(":")) total = total * 60 + parseInt(part, 0);
		return total;
	}

	private static String hms(int seconds) {
		return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private static double round(double value) {
		return Math.round(value * 10000) / 10000.0;
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
	}
}
