// Stands in for the Privavan backend servers (backend.example, server.example, api.example,
// storage.example, media.example), the Smartvote API (www.smartvote.ch) and the Google static map
// image service (maps.google.com): one small in-memory program on 127.0.0.1 ports 80 and 443.
//
// Hosts are not told apart; requests route by method and path:
//   POST   /account/signin                  form: grant_type=password (username, password) or
//                                           refresh_token (refresh_token) -> 200 {access_token,
//                                           refresh_token, expires_in, token_type}; 400 otherwise
//   POST   /account                         multipart UserName, Password, Email [, Image] -> 201 user;
//                                           406 name exists, 403 email exists, 400 missing field
//   GET    /account                   auth  -> the signed-in user {Id, UserName, Email}
//   PATCH  /account                   auth  multipart UserName, Email [, Password, Image] -> 200; 406 name taken
//   POST   /ExternalRegisterFacebook|Twitter JSON {UserId, UserName, UserEmail, ...} (the account is the UserId)
//                                           -> 200 {access_token, expires_in}; 409 registered, 400 bad
//   POST   /ExternalLoginFacebook|Twitter   same JSON -> 200 tokens; 409 no such account, 400 bad
//   GET    /account/forgotpassword          -> {Url}; GET /account/resetpassword -> HTML page
//   GET    /users/{id}                auth  -> user;  GET /users/{id}/stats auth -> stats;  GET /users/{id}/image
//   POST   /geo                       auth  JSON position -> 200 (stored with UserId, Timestamp);
//   GET    /geo                       auth  -> the signed-in user's stored positions
//   POST   /targets                   auth  multipart Title [, Id (409 if taken), Headline, Description, Latitude, Longitude,
//                                           Altitude, Type, Category, MediaType, ModelName3D, Published,
//                                           Alert, Image (file), Media (file)] -> 201 target
//   GET    /targets/created           auth  -> targets the user created
//   GET    /targets/favorized         auth  -> targets the user favourited
//   GET    /targets/{id}              (auth) -> target (counts a view); GET /targets/blkb/{id} -> target, anonymous
//   DELETE /targets/{id}              auth  -> 200 (creator only, else 403); 404 unknown
//   GET    /targets/{id}/image | /media    -> stored bytes
//   GET    /targets/{id}/comments          -> [{Id, TargetId, UserId, UserName, Text, Timestamp, HasImage, Alert}]
//   POST   /targets/{id}/comments     auth  JSON or form Text -> 201 comment
//   DELETE /targets/{id}/comments/{commentId} auth -> 200 (author only, else 403); POST .../{commentId}/alert auth -> 200
//   POST   /targets/{id}/likes | /favorizers auth -> 200 (DELETE removes)
//   GET    /spatial/targets?type=&longitude=&latitude=&radius=  (auth) ; /spatial/blkb/targets (anonymous)
//   GET    /multimediaobjects/{mediaId}[.jpg|.png|.mp4|_android.mp4] -> a target's media (or image)
//   POST   /messages                  auth  multipart Receivers (ids, comma separated), Title, MessageText,
//                                           Link, Push [, message_pic] -> 201; 406 unknown receiver
//   GET    /messages                  auth  -> messages received; GET /messages/{userId} -> exchanged with that user (406 unknown)
//   GET    /messages/{id}/image
//   PATCH  /messages/receivers/{userId}/{messageId}/read  auth -> 200
//   DELETE /messages/receivers/{messageId}/{receiverId}   auth -> 200
//   GET    /activities?since=hours         -> [{Id, ActionId, Action, Timestamp, UserId, UserName, TargetId,
//                                              TargetTitle, Headline, TargetType}] newest first
//   GET|PUT /api/1.0/{election}/candidates.json/{candidate} -> the stored candidate JSON (PUT stores it)
//   GET    /maps/api/staticmap?center=lat,lon&zoom=&size=WxH -> PNG: the stored targets around the centre
// Timestamps are UTC ISO-8601, e.g. 2015-03-14T10:22:31Z. Ids: users u1.., targets t1.., messages m1..
// Optional seed: a JSON file named by args[0] or -Dprivavan.seed ({"users":[{UserName, Email, Password,
// FacebookId, TwitterId}], "targets":[{Creator, Title, ..., Image: file, Media: file, FavorizedBy:[names]}],
// "messages":[{From, To, Title, MessageText}], "smartvote":{"election/candidate":{...}}}).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrivavanBackend implements HttpHandler {

	static final class Account { String id, name, email, password, facebookId, twitterId; byte[] image; }
	static final class Tag {
		String id, userId, title, headline = "", description = "", type = "gps", mediaId, category = "white",
				mediaType = "text", model3d = "";
		double lat, lon, alt; boolean alert, published = true; long created, edited;
		byte[] image, media; String mediaContentType = "application/octet-stream";
		Set<String> likers = new LinkedHashSet<>(), favorizers = new LinkedHashSet<>(), viewers = new LinkedHashSet<>();
		List<JSONObject> comments = new ArrayList<>();
	}
	static final class Msg { String id, sender, receiver, title, text, link; boolean push, read; long created, edited; byte[] image; }
	static final class Token { String userId; long expires; Token(String u, long e) { userId = u; expires = e; } }

	private static volatile boolean started;

	private final long tokenSeconds = Long.getLong("privavan.tokenSeconds", 3600);
	private final Map<String, Account> users = new LinkedHashMap<>();
	private final Map<String, Token> accessTokens = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	private final Map<String, Tag> targets = new LinkedHashMap<>();
	private final Map<String, Msg> messages = new LinkedHashMap<>();
	private final List<JSONObject> activities = new ArrayList<>();
	private final List<JSONObject> positions = new ArrayList<>();
	private final Map<String, JSONObject> candidates = new HashMap<>();
	private int nextId = 1;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : System.getProperty("privavan.seed"));
		System.out.println("Privavan backend listening on 127.0.0.1:80 and :443");
	}

	/** Starts the backend once per JVM (and not at all when one already answers on :443). */
	public static synchronized void ensureStarted() {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (PrivavanBackend.class.getClassLoader() != system) {
			// Robolectric sandboxes load their own copy: run the JVM-wide one instead
			try {
				Class<?> c = Class.forName(PrivavanBackend.class.getName(), true, system);
				if (c != PrivavanBackend.class) {
					c.getMethod("ensureStarted").invoke(null);
					return;
				}
			} catch (ReflectiveOperationException e) {
				// not on the system class path: start from this loader
			}
		}
		if (started || answers()) {
			return;
		}
		try {
			start(System.getProperty("privavan.seed"));
			started = true;
		} catch (BindException e) {
			if (!answers()) throw new IllegalStateException("ports 80/443 taken", e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void start(String seed) throws Exception {
		PrivavanBackend backend = new PrivavanBackend();
		if (seed != null && seed.length() > 0) backend.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
		String store = System.getProperty("privavan.keystore", System.getProperty("javax.net.ssl.trustStore", "stubs/backend.jks"));
		char[] pw = System.getProperty("privavan.keystorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(store)) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", backend);
			server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "privavan-backend"); t.setDaemon(true); return t; }));
			server.start();
		}
	}

	// ---------------------------------------------------------------- request plumbing

	static final class Req {
		String method, path; String[] seg; Map<String, String> query = new HashMap<>(), form = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>(); JSONObject json; Account user;
		String get(String k, String def) { String v = form.get(k); return v != null ? v : json != null && json.has(k) ? json.optString(k) : def; }
	}
	static final class Res { int status; byte[] body; String type;
		Res(int s, Object b) { status = s; body = b == null ? new byte[0] : b.toString().getBytes(StandardCharsets.UTF_8); type = "application/json; charset=utf-8"; }
		Res(byte[] b, String t) { status = b == null ? 404 : 200; body = b == null ? new byte[0] : b; type = t; } }

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = parse(ex);
			synchronized (this) { res = route(r); }
		} catch (Exception e) {
			res = new Res(400, JSONObject.quote(String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
	}

	private Req parse(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		r.seg = r.path.replaceAll("^/+|/+$", "").split("/");
		decodeForm(ex.getRequestURI().getRawQuery(), r.query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else if (type.contains("x-www-form-urlencoded")) {
			decodeForm(new String(body, StandardCharsets.UTF_8), r.form);
		} else if (body.length > 0 && (type.contains("json") || body[0] == '{')) {
			r.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer ")) {
			Token t = accessTokens.get(auth.substring(7).trim());
			if (t != null && t.expires > System.currentTimeMillis()) r.user = users.get(t.userId);
		}
		return r;
	}

	private static void decodeForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static void multipart(byte[] body, String boundary, Req r) {
		String all = new String(body, StandardCharsets.ISO_8859_1);	// one char per byte
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split), data = part.substring(split + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!m.find()) continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) r.files.put(m.group(1), bytes);
			else r.form.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private Res route(Req r) throws Exception {
		String[] s = r.seg;
		String m = r.method, p0 = s[0].toLowerCase();
		int n = s.length;
		if (p0.equals("account")) {
			if (n == 2 && s[1].equals("signin") && m.equals("POST")) return signIn(r);
			if (n == 2 && s[1].toLowerCase().startsWith("forgotpassword")) return new Res(200, new JSONObject().put("Url",
					System.getProperty("privavan.resetUrl", "https://backend.example/account/resetpassword")));
			if (n == 2 && s[1].equalsIgnoreCase("resetpassword")) return new Res(("<html><body><h1>Reset your password</h1>"
					+ "<p>" + users.size() + " accounts. Enter your email address.</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
			if (n == 1 && m.equals("POST")) return register(r);
			if (r.user == null) return new Res(401, null);
			if (n == 1 && m.equals("GET")) return new Res(200, userJson(r.user));
			if (n == 1 && m.equals("PATCH")) return updateAccount(r);
		}
		if (p0.startsWith("external")) return external(r, p0);
		if (p0.equals("users") && n >= 2) {
			Account a = users.get(s[1]);
			if (n == 3 && s[2].equals("image")) return new Res(a == null ? null : a.image, "image/jpeg");
			if (r.user == null) return new Res(401, null);
			if (a == null) return new Res(404, null);
			if (n == 2) return new Res(200, userJson(a));
			if (n == 3 && s[2].equals("stats")) return new Res(200, stats(a));
		}
		if (p0.equals("geo")) {
			if (r.user == null) return new Res(401, null);
			JSONArray mine = new JSONArray();
			if (m.equals("GET")) { for (JSONObject o : positions) if (o.getString("UserId").equals(r.user.id)) mine.put(o); return new Res(200, mine); }
			JSONObject pos = r.json != null ? r.json : new JSONObject(r.form);
			positions.add(pos.put("UserId", r.user.id).put("Timestamp", time(System.currentTimeMillis())));
			return new Res(200, pos);
		}
		if (p0.equals("targets") || p0.equals("spatial") || p0.equals("multimediaobjects")) return targets(r);
		if (p0.equals("messages")) return messages(r);
		if (p0.equals("activities")) return activities(r);
		if (p0.equals("api") && n == 5 && s[3].equals("candidates.json")) {
			String key = s[2] + "/" + s[4];
			if (m.equals("PUT") || m.equals("POST")) { candidates.put(key, r.json); return new Res(200, r.json); }
			return candidates.containsKey(key) ? new Res(200, candidates.get(key)) : new Res(404, null);
		}
		if (p0.equals("maps")) return staticMap(r);
		return new Res(404, new JSONObject().put("Message", "No resource " + r.method + " " + r.path));
	}

	// ---------------------------------------------------------------- accounts and tokens

	private Res signIn(Req r) throws Exception {
		String grant = r.get("grant_type", "");
		Account a = null;
		if (grant.equals("password")) {
			a = byName(r.get("username", ""));
			if (a != null && (a.password == null || !a.password.equals(r.get("password", "")))) a = null;
		} else if (grant.equals("refresh_token")) {
			String uid = refreshTokens.remove(r.get("refresh_token", ""));	// each refresh token is used once
			a = uid == null ? null : users.get(uid);
		}
		if (a == null) return new Res(400, new JSONObject().put("error", "invalid_grant"));
		String refresh = UUID.randomUUID().toString();
		refreshTokens.put(refresh, a.id);
		return new Res(200, token(a).put("refresh_token", refresh));
	}

	private JSONObject token(Account a) throws Exception {
		String access = UUID.randomUUID().toString();
		accessTokens.put(access, new Token(a.id, System.currentTimeMillis() + tokenSeconds * 1000));
		return new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", tokenSeconds).put("userName", a.name);
	}

	private Res register(Req r) throws Exception {
		String name = r.get("UserName", ""), email = r.get("Email", ""), pw = r.get("Password", "");
		if (name.isEmpty() || email.isEmpty() || pw.isEmpty()) return new Res(400, new JSONObject().put("Message", "UserName, Email and Password are required"));
		if (byName(name) != null) return new Res(406, new JSONObject().put("Message", "UserName exists"));
		for (Account o : users.values()) if (email.equalsIgnoreCase(o.email)) return new Res(403, new JSONObject().put("Message", "Email exists"));
		Account a = newAccount(name, email);
		a.password = pw;
		a.image = r.files.get("Image");
		return new Res(201, userJson(a));
	}

	private Res updateAccount(Req r) throws Exception {
		Account a = r.user, other = byName(r.get("UserName", a.name));
		if (other != null && other != a) return new Res(406, new JSONObject().put("Message", "UserName exists"));
		a.name = r.get("UserName", a.name);
		a.email = r.get("Email", a.email);
		if (!r.get("Password", "").isEmpty()) a.password = r.get("Password", "");
		if (r.files.containsKey("Image")) a.image = r.files.get("Image");
		return new Res(200, userJson(a));
	}

	private Res external(Req r, String what) throws Exception {
		boolean facebook = what.endsWith("facebook"), register = what.startsWith("externalregister");
		if (r.json == null || r.json.optString("UserId").isEmpty()) return new Res(400, new JSONObject().put("Message", "UserId required"));
		String extId = r.json.getString("UserId");
		Account a = null;
		for (Account o : users.values()) if (extId.equals(facebook ? o.facebookId : o.twitterId)) a = o;
		if (register) {
			if (a != null) return new Res(409, new JSONObject().put("Message", "Already registered"));
			String name = r.json.optString("UserName", extId);
			while (byName(name) != null) name = name + "_";
			a = newAccount(name, r.json.optString("UserEmail", ""));
			if (facebook) a.facebookId = extId; else a.twitterId = extId;
		} else if (a == null) {
			return new Res(409, new JSONObject().put("Message", "No account for this login"));
		}
		return new Res(200, token(a));
	}

	private Account newAccount(String name, String email) throws Exception {
		Account a = new Account();
		a.id = "u" + nextId++;
		a.name = name;
		a.email = email;
		users.put(a.id, a);
		return a;
	}

	private Account byName(String name) throws Exception {
		for (Account a : users.values()) if (a.name.equalsIgnoreCase(name)) return a;
		return null;
	}

	private static JSONObject userJson(Account a) throws Exception {
		return new JSONObject().put("Id", a.id).put("UserName", a.name).put("Email", a.email == null ? "" : a.email);
	}

	private JSONObject stats(Account a) throws Exception {
		int created = 0, gps = 0, image = 0, comments = 0, liked = 0, viewed = 0, received = 0;
		for (Tag t : targets.values()) {
			if (t.userId.equals(a.id)) { created++; if (t.type.equals("gps")) gps++; else if (t.type.equals("image")) image++; }
			for (JSONObject c : t.comments) if (c.getString("UserId").equals(a.id)) comments++;
			if (t.likers.contains(a.id) || t.favorizers.contains(a.id)) liked++;
			if (t.viewers.contains(a.id)) viewed++;
		}
		for (Msg msg : messages.values()) if (msg.receiver.equals(a.id)) received++;
		return new JSONObject().put("Id", a.id).put("UserName", a.name).put("CreatedTags", created).put("CreatedGPSTags", gps)
				.put("CreatedImageTags", image).put("CreatedComments", comments).put("LikedTags", liked)
				.put("ReceivedMessages", received).put("ViewedTags", viewed);
	}

	// ---------------------------------------------------------------- targets

	private Res targets(Req r) throws Exception {
		String[] s = r.seg;
		String m = r.method;
		int n = s.length;
		if (s[0].equals("multimediaobjects") && n == 2) {
			String mediaId = s[1].replaceAll("(_android)?\\.(jpg|png|mp4)$", "");
			for (Tag t : targets.values()) if (mediaId.equals(t.mediaId)) return t.media != null ? new Res(t.media, t.mediaContentType) : new Res(t.image, "image/jpeg");
			return new Res(404, null);
		}
		if (s[0].equals("spatial")) {
			boolean anonymous = n == 3 && s[1].equals("blkb");
			double lat = Double.parseDouble(r.query.get("latitude")), lon = Double.parseDouble(r.query.get("longitude"));
			double radius = Double.parseDouble(r.query.getOrDefault("radius", "1000"));
			String type = r.query.getOrDefault("type", "all");
			JSONArray out = new JSONArray();
			for (Tag t : targets.values()) {
				double d = distance(lat, lon, t.lat, t.lon);
				boolean visible = t.published || (!anonymous && r.user != null && t.userId.equals(r.user.id));
				if (visible && d <= radius && (type.equals("all") || type.equals(t.type))) out.put(targetJson(t, anonymous ? null : r.user).put("Distance", d));
			}
			return new Res(200, out);
		}
		if (n == 1 && m.equals("POST")) return createTarget(r);
		if (n == 2 && (s[1].equals("created") || s[1].equals("favorized"))) {
			if (r.user == null) return new Res(401, null);
			JSONArray out = new JSONArray();
			for (Tag t : targets.values())
				if (s[1].equals("created") ? t.userId.equals(r.user.id) : t.favorizers.contains(r.user.id)) out.put(targetJson(t, r.user));
			return new Res(200, out);
		}
		boolean anonymous = n == 3 && s[1].equals("blkb");
		Tag t = targets.get(anonymous ? s[2] : s.length > 1 ? s[1] : "");
		if (t == null) return new Res(404, new JSONObject().put("Message", "No target " + r.path));
		if (n == 2 || anonymous) {
			if (m.equals("DELETE")) {
				if (r.user == null) return new Res(401, null);
				if (!t.userId.equals(r.user.id)) return new Res(403, null);
				targets.remove(t.id);
				return new Res(200, new JSONObject().put("Id", t.id));
			}
			if (!anonymous && r.user != null) t.viewers.add(r.user.id);
			return new Res(200, targetJson(t, anonymous ? null : r.user));
		}
		switch (s[2]) {
			case "image": return new Res(t.image, "image/jpeg");
			case "media": return new Res(t.media != null ? t.media : t.image, t.media != null ? t.mediaContentType : "image/jpeg");
			case "comments":
				if (m.equals("GET") && n == 3) return new Res(200, new JSONArray(t.comments));
				if (r.user == null) return new Res(401, null);
				if (n > 3) return comment(r, t, s);
				JSONObject c = new JSONObject().put("Id", "c" + nextId++).put("TargetId", t.id).put("UserId", r.user.id)
						.put("UserName", r.user.name).put("Text", r.get("Text", "")).put("Timestamp", time(System.currentTimeMillis()))
						.put("HasImage", false).put("Alert", Boolean.parseBoolean(r.get("Alert", "false")));
				t.comments.add(c);
				activity(r.user, t, "commented");
				return new Res(201, c);
			case "likes": case "favorizers":
				if (r.user == null) return new Res(401, null);
				Set<String> set = s[2].equals("likes") ? t.likers : t.favorizers;
				if (m.equals("DELETE")) set.remove(r.user.id);
				else if (set.add(r.user.id)) activity(r.user, t, s[2].equals("likes") ? "liked" : "favorisierte");
				return new Res(200, targetJson(t, r.user));
			default: return new Res(404, null);
		}
	}

	// DELETE /targets/{id}/comments/{commentId} (author only); POST .../{commentId}/alert marks it reported.
	private Res comment(Req r, Tag t, String[] s) throws Exception {
		for (JSONObject c : t.comments) {
			if (!c.getString("Id").equals(s[3])) continue;
			if (s.length == 5 && s[4].equals("alert") && r.method.equals("POST")) return new Res(200, c.put("Alert", true));
			if (s.length > 4 || !r.method.equals("DELETE")) return new Res(404, null);
			if (!c.getString("UserId").equals(r.user.id)) return new Res(403, null);
			t.comments.remove(c);
			return new Res(200, c);
		}
		return new Res(404, null);
	}

	private Res createTarget(Req r) throws Exception {
		if (r.user == null) return new Res(401, null);
		if (r.get("Title", "").isEmpty()) return new Res(400, new JSONObject().put("Message", "Title is required"));
		if (targets.containsKey(r.get("Id", ""))) return new Res(409, new JSONObject().put("Message", "Id exists"));
		Tag t = newTarget(r.user, r.get("Id", null));
		t.title = r.get("Title", "");
		t.headline = r.get("Headline", t.headline);
		t.description = r.get("Description", t.description);
		t.lat = Double.parseDouble(r.get("Latitude", "0"));
		t.lon = Double.parseDouble(r.get("Longitude", "0"));
		t.alt = Double.parseDouble(r.get("Altitude", "0"));
		t.type = r.get("Type", t.type);
		t.category = r.get("Category", t.category);
		t.image = r.files.get("Image");
		t.media = r.files.get("Media");
		t.mediaType = r.get("MediaType", t.media != null ? "video" : t.image != null ? "image" : "text");
		t.model3d = r.get("ModelName3D", t.model3d);
		t.published = Boolean.parseBoolean(r.get("Published", "true"));
		t.alert = Boolean.parseBoolean(r.get("Alert", "false"));
		if (t.mediaType.equals("video")) t.mediaContentType = "video/mp4";
		activity(r.user, t, "created");
		return new Res(201, targetJson(t, r.user));
	}

	private Tag newTarget(Account creator, String id) throws Exception {
		Tag t = new Tag();
		t.id = id;
		while (t.id == null || t.id.isEmpty() || targets.containsKey(t.id)) t.id = "t" + nextId++;
		t.userId = creator.id;
		t.mediaId = "media-" + t.id;
		t.created = t.edited = System.currentTimeMillis();
		targets.put(t.id, t);
		return t;
	}

	private JSONObject targetJson(Tag t, Account viewer) throws Exception {
		Account creator = users.get(t.userId);
		String me = viewer == null ? "" : viewer.id;
		return new JSONObject().put("Id", t.id).put("UserId", t.userId).put("Creator", creator == null ? "" : creator.name)
				.put("Title", t.title).put("Headline", t.headline).put("Description", t.description)
				.put("Latitude", t.lat).put("Longitude", t.lon).put("Altitude", t.alt).put("Type", t.type)
				.put("MediaId", t.mediaId).put("Alert", t.alert).put("Published", t.published)
				.put("LastEdited", time(t.edited)).put("Timestamp", time(t.created)).put("NumLikes", t.likers.size())
				.put("NumFavorizers", t.favorizers.size()).put("NumComments", t.comments.size()).put("NumViews", t.viewers.size())
				.put("Category", t.category).put("MediaType", t.mediaType).put("ModelName3D", t.model3d).put("HasImage", t.image != null)
				.put("Liked", t.likers.contains(me)).put("Favorized", t.favorizers.contains(me)).put("Viewed", t.viewers.contains(me));
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- messages and activities

	private Res messages(Req r) throws Exception {
		String[] s = r.seg;
		int n = s.length;
		if (n == 3 && s[2].equals("image")) { Msg msg = messages.get(s[1]); return new Res(msg == null ? null : msg.image, "image/jpeg"); }
		if (r.user == null) return new Res(401, null);
		String me = r.user.id;
		if (n == 1 && r.method.equals("POST")) {
			List<Account> to = new ArrayList<>();
			for (String id : r.get("Receivers", "").split("[,;\\s]+")) {
				if (id.isEmpty()) continue;
				Account a = users.containsKey(id) ? users.get(id) : byName(id);
				if (a == null) return new Res(406, new JSONObject().put("Message", "Unknown receiver " + id));
				to.add(a);
			}
			if (to.isEmpty()) return new Res(406, new JSONObject().put("Message", "No receiver"));
			JSONArray out = new JSONArray();
			for (Account a : to) {
				Msg msg = newMessage(r.user, a, r.get("Title", ""), r.get("MessageText", ""));
				msg.link = r.get("Link", "");
				msg.push = Boolean.parseBoolean(r.get("Push", "false"));
				msg.image = r.files.get("message_pic");
				out.put(messageJson(msg));
			}
			return new Res(201, out);
		}
		if (r.method.equals("GET") && n <= 2) {
			if (n == 2 && !users.containsKey(s[1])) return new Res(406, new JSONObject().put("Message", "Unknown user"));
			JSONArray out = new JSONArray();
			for (Msg msg : messages.values()) {
				boolean mine = n == 1 ? msg.receiver.equals(me)
						: (msg.receiver.equals(me) && msg.sender.equals(s[1])) || (msg.sender.equals(me) && msg.receiver.equals(s[1]));
				if (mine) out.put(messageJson(msg));
			}
			return new Res(200, out);
		}
		if (n == 5 && s[1].equals("receivers") && s[4].equals("read") && r.method.equals("PATCH")) {
			Msg msg = messages.get(s[3]);
			if (msg == null || !msg.receiver.equals(s[2]) || !s[2].equals(me)) return new Res(404, null);
			msg.read = true;
			msg.edited = System.currentTimeMillis();
			return new Res(200, messageJson(msg));
		}
		if (n == 4 && s[1].equals("receivers") && r.method.equals("DELETE")) {
			Msg msg = messages.get(s[2]);
			if (msg == null || !msg.receiver.equals(s[3]) || !s[3].equals(me)) return new Res(404, null);
			messages.remove(msg.id);
			return new Res(200, null);
		}
		return new Res(404, null);
	}

	private Msg newMessage(Account from, Account to, String title, String text) throws Exception {
		Msg msg = new Msg();
		msg.id = "m" + nextId++;
		msg.sender = from.id;
		msg.receiver = to.id;
		msg.title = title;
		msg.text = text;
		msg.link = "";
		msg.created = msg.edited = System.currentTimeMillis();
		messages.put(msg.id, msg);
		return msg;
	}

	private static JSONObject messageJson(Msg msg) throws Exception {
		return new JSONObject().put("Id", msg.id).put("Sender", msg.sender).put("Receiver", msg.receiver).put("Title", msg.title)
				.put("MessageText", msg.text).put("Link", msg.link).put("Status", "sent").put("MessageStatus", msg.read ? "read" : "new")
				.put("Push", msg.push).put("Timestamp", time(msg.created)).put("LastEdited", time(msg.edited)).put("HasImage", msg.image != null);
	}

	private void activity(Account user, Tag t, String action) throws Exception {
		activities.add(0, new JSONObject().put("Id", "a" + nextId++).put("ActionId", t.id).put("Action", action)
				.put("Timestamp", time(System.currentTimeMillis())).put("UserId", user.id).put("UserName", user.name)
				.put("TargetId", t.id).put("Millis", System.currentTimeMillis()));
	}

	private Res activities(Req r) throws Exception {
		long since = System.currentTimeMillis() - (long) (Double.parseDouble(r.query.getOrDefault("since", "24")) * 3600000);
		JSONArray out = new JSONArray();
		for (JSONObject a : activities) {
			Tag t = targets.get(a.getString("TargetId"));
			if (t == null || a.getLong("Millis") < since) continue;
			JSONObject o = new JSONObject(a.toString()).put("TargetTitle", t.title).put("Headline", t.headline).put("TargetType", t.type);
			o.remove("Millis");
			out.put(o);
		}
		return new Res(200, out);
	}

	static String time(long millis) {
		return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	// ---------------------------------------------------------------- static map

	private Res staticMap(Req r) throws Exception {
		// Google Static Maps also accepts an address or place name as center. Here it must be two
		// numbers; anything else throws, and handle turns that into a 400.
		String[] center = r.query.getOrDefault("center", "0,0").split(",");
		String[] size = r.query.getOrDefault("size", "400x400").split("x");
		double lat = Double.parseDouble(center[0]), lon = Double.parseDouble(center[1]);
		int w = Math.min(1024, Integer.parseInt(size[0])), h = Math.min(1024, Integer.parseInt(size[1]));
		double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, Integer.parseInt(r.query.getOrDefault("zoom", "15")));
		// Unlike Google, which returns rendered map imagery, this draws a plain background with an
		// 8-pixel dot per stored target and a red centre dot. It reads no parameters besides
		// center, size and zoom.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x1D6FB8));	// stored targets on the map
		for (Tag t : targets.values()) {
			double dx = distance(lat, lon, lat, t.lon) * Math.signum(t.lon - lon) / metersPerPixel;
			double dy = distance(lat, lon, t.lat, lon) * Math.signum(t.lat - lat) / metersPerPixel;
			g.fillOval((int) (w / 2 + dx) - 4, (int) (h / 2 - dy) - 4, 8, 8);
		}
		g.setColor(Color.RED);	// the marker at the centre
		g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Res(out.toByteArray(), "image/png");
	}

	// ---------------------------------------------------------------- seed data

	private void seed(JSONObject seed) throws Exception {
		JSONArray list = seed.optJSONArray("users");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			Account a = newAccount(u.getString("UserName"), u.optString("Email", ""));
			a.password = u.optString("Password", null);
			a.facebookId = u.optString("FacebookId", null);
			a.twitterId = u.optString("TwitterId", null);
		}
		list = seed.optJSONArray("targets");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Tag t = newTarget(byName(o.getString("Creator")), o.optString("Id", null));
			t.title = o.getString("Title");
			t.headline = o.optString("Headline", t.headline);
			t.description = o.optString("Description", t.description);
			t.lat = o.optDouble("Latitude", 0);
			t.lon = o.optDouble("Longitude", 0);
			t.alt = o.optDouble("Altitude", 0);
			t.type = o.optString("Type", t.type);
			t.category = o.optString("Category", t.category);
			t.mediaType = o.optString("MediaType", o.has("Image") ? "image" : "text");
			t.model3d = o.optString("ModelName3D", "");
			t.published = o.optBoolean("Published", true);
			t.alert = o.optBoolean("Alert", false);
			if (o.has("Image")) t.image = Files.readAllBytes(Paths.get(o.getString("Image")));
			if (o.has("Media")) t.media = Files.readAllBytes(Paths.get(o.getString("Media")));
			if (t.mediaType.equals("video")) t.mediaContentType = "video/mp4";
			JSONArray fav = o.optJSONArray("FavorizedBy");
			for (int j = 0; fav != null && j < fav.length(); j++) t.favorizers.add(byName(fav.getString(j)).id);
			activity(users.get(t.userId), t, "created");
		}
		list = seed.optJSONArray("messages");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			newMessage(byName(o.getString("From")), byName(o.getString("To")), o.optString("Title", ""), o.optString("MessageText", ""));
		}
		JSONObject sv = seed.optJSONObject("smartvote");
		if (sv != null) for (java.util.Iterator<String> k = sv.keys(); k.hasNext(); ) { String key = k.next(); candidates.put(key, sv.getJSONObject(key)); }
	}
}
