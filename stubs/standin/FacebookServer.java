// Stand-in for Facebook's servers, which can't be had here: a small Graph API server on loopback that keeps
// its own users, access tokens, granted permissions, scores and wall posts. login() and feed() are the login
// and feed pages: they read the page's URL as a user would and give the redirect that the SDK's web dialog
// waits for. The SDK is pointed at it by Settings.setFacebookDomain; an https handler, standing in for
// Android's, carries the SDK's requests to it as plain HTTP and leaves out the chunked mode that the JDK
// refuses for a GET. That handler takes every https URL of the JVM, which has no other network here.
package standin;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServer implements HttpHandler {
	public final Map<String, String> users = new LinkedHashMap<>();     // user id -> name
	public final Map<String, String> tokens = new HashMap<>();          // access token -> user id
	public final Map<String, Set<String>> granted = new HashMap<>();    // user id -> permissions
	public final Map<String, Integer> scores = new HashMap<>();         // user id -> the app's score
	public final List<Map<String, String>> posts = new ArrayList<>();
	private final HttpServer server;

	public FacebookServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		installHttps();
		Settings.setFacebookDomain("localhost:" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	/** The login page: user userId grants what the page asks for. */
	public synchronized String login(String userId, String pageUrl) {
		Set<String> perms = granted.computeIfAbsent(userId, k -> new TreeSet<>());
		perms.add("public_profile");
		String scope = params(pageUrl).get("scope");
		if (scope != null) { perms.addAll(List.of(scope.split(","))); }
		String token = UUID.randomUUID().toString();
		tokens.put(token, userId);
		return "fbconnect://success#access_token=" + token + "&expires_in=3600&granted_scopes=" + String.join(",", perms);
	}

	/** The feed page: the user of its token posts what it carries; a token not valid is refused. */
	public synchronized String feed(String pageUrl) {
		Map<String, String> post = params(pageUrl);
		String user = tokens.get(post.get("access_token"));
		if (user == null) { return "fbconnect://success?error_code=190&error_msg=Invalid+OAuth+access+token."; }
		posts.add(post);
		return "fbconnect://success?post_id=" + user + "_" + posts.size();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
		byte[] form = exchange.getRequestBody().readAllBytes();
		if (form.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			form = new GZIPInputStream(new ByteArrayInputStream(form)).readAllBytes();
		}
		p.putAll(params(new String(form, StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath();
		String body;
		try {
			if (p.containsKey("batch")) {
				JSONArray batch = new JSONArray(p.get("batch")), results = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					String url = batch.getJSONObject(i).getString("relative_url");
					JSONObject result = answer(batch.getJSONObject(i).getString("method"), url.replaceFirst("\\?.*", ""), params(url));
					results.put(new JSONObject().put("code", result.has("error") ? 400 : 200).put("body", result.toString()));
				}
				body = results.toString();
			} else {
				JSONObject result = answer(exchange.getRequestMethod(), path, p);
				body = result.toString();
				if (result.has("error")) { exchange.sendResponseHeaders(400, 0); }
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (exchange.getResponseCode() < 0) { exchange.sendResponseHeaders(200, 0); }
		exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
		exchange.close();
	}

	synchronized JSONObject answer(String method, String path, Map<String, String> p) throws JSONException {
		String user = tokens.get(p.get("access_token"));
		if (user == null) { return error(190, "OAuthException", "Invalid OAuth access token."); }
		String[] parts = path.replaceFirst("^/?v[0-9.]+/", "").split("/");
		String id = parts[0].equals("me") ? user : parts[0];
		if (parts.length == 1 && users.containsKey(id)) { return new JSONObject().put("id", id).put("name", users.get(id)); }
		JSONArray data = new JSONArray();
		if (parts.length == 2 && parts[1].equals("permissions")) {
			for (String perm : granted.get(user)) { data.put(new JSONObject().put("permission", perm).put("status", "granted")); }
		} else if (parts.length == 2 && parts[1].equals("scores") && method.equals("POST")) {
			if (!id.equals(user) || !granted.get(user).contains("publish_actions")) {
				return error(200, "OAuthException", "(#200) Requires extended permission: publish_actions");
			}
			scores.put(user, Integer.parseInt(p.get("score")));
			return new JSONObject().put("success", true);
		} else if (parts.length == 2 && parts[1].equals("scores")) {
			List<String> ids = new ArrayList<>(scores.keySet());
			ids.sort((a, b) -> scores.get(b) - scores.get(a));
			for (String u : ids) {
				data.put(new JSONObject().put("score", scores.get(u)).put("user", new JSONObject().put("id", u).put("name", users.get(u))));
			}
		} else {
			return error(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + path);
		}
		return new JSONObject().put("data", data);
	}

	private static JSONObject error(int code, String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	/** The parameters of a URL's query and fragment, or of a form body. */
	static Map<String, String> params(String s) {
		Map<String, String> map = new HashMap<>();
		for (String pair : s == null ? new String[0] : s.substring(s.indexOf('?') + 1).split("[&#]")) {
			int i = pair.indexOf('=');
			if (i > 0) { map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8)); }
		}
		return map;
	}

	private static void installHttps() {
		try {
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					URL plain = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), url.getPort(), url.getFile());
					return new sun.net.www.protocol.http.HttpURLConnection(plain, Proxy.NO_PROXY) {
						@Override
						public void setChunkedStreamingMode(int chunkLength) {
						}
					};
				}
			});
		} catch (Error alreadySet) {
			// one factory per JVM: the one set by an earlier server stays
		}
	}
}
