/*
 * Stand-in for the ad server that the SDK talks to. The real server is not rebuilt: this small
 * server answers on loopback at the address that the setting gamefeat.api_domain names, computes
 * its answers from stubs/ads.json and the request, and records each request it gets so that runs
 * and tests can read them. refuse(true) makes it answer 500 to everything.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {

	/** One request as the stand-in received it; path is relative to the API domain. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Request(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	private static final Path DIR = Path.of("stubs");

	private final HttpServer server;
	private final String base;
	private final String apiPath;
	private final JSONObject data;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private volatile boolean refuse;

	private AdServer(String apiDomain) throws IOException, JSONException {
		URI uri = URI.create(apiDomain);
		base = apiDomain;
		apiPath = uri.getPath();
		data = new JSONObject(Files.readString(DIR.resolve("ads.json")).replace("{base}", base));
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in at the address that gamefeat.api_domain names. */
	public static AdServer start() throws IOException, JSONException {
		return new AdServer(System.getProperty("gamefeat.api_domain"));
	}

	public void stop() {
		server.stop(0);
	}

	public List<Request> requests() {
		return requests;
	}

	/** The last request whose path starts with the given one, or null. */
	public Request last(String path) {
		Request found = null;
		for (Request r : requests) {
			if (r.path.startsWith(path)) found = r;
		}
		return found;
	}

	public void refuse(boolean refuse) {
		this.refuse = refuse;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		path = path.startsWith(apiPath) ? path.substring(apiPath.length()) : path;
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		requests.add(new Request(ex.getRequestMethod(), path, params));
		try {
			if (refuse) {
				send(ex, 500, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
			} else {
				answer(ex, path, params);
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void answer(HttpExchange ex, String path, Map<String, String> params) throws IOException, JSONException {
		if (path.equals("reportUUID.json") || path.equals("requestAdsAll.json")) {
			json(ex, adsAll(params));
		} else if (path.equals("requestUUID.json")) {
			json(ex, items(new JSONObject().put("uuid", UUID.randomUUID().toString().replace("-", ""))));
		} else if (path.equals("requestAppList.json")) {
			json(ex, items(new JSONObject().put("packagename", data.getJSONArray("packages"))));
		} else if (path.equals("requestAds") && "json".equals(params.get("type"))) {
			json(ex, data.getJSONArray("list"));
		} else if (path.equals("requestAds/") || path.equals("requestAdsRanking/")) {
			page(ex, path, data.getJSONArray("list"));
		} else if (path.equals("requestAdDetail/")) {
			page(ex, "detail of ad " + params.get("ad_id"), new JSONArray());
		} else if (path.equals("requestPopupIconAds.json")) {
			json(ex, items(popups()));
		} else if (path.equals("requestWallBtn.json")) {
			json(ex, items(data.getJSONObject("wall_button")));
		} else if (path.equals("requestBanner")) {
			image(ex, "banner.png");
		} else if (path.equals("requestRectBanner")) {
			image(ex, "rect_banner.png");
		} else if (path.equals("requestOverlay")) {
			image(ex, "overlay.png");
		} else if (path.startsWith("img/") && Files.isRegularFile(DIR.resolve(path.substring(4)))) {
			image(ex, path.substring(4));
		} else if (path.equals("reportInstallApps") || path.equals("reportClick/") || path.equals("reportCv/")
				|| path.equals("reportIconCv/") || path.equals("reportPopupCv/")
				|| path.equals("reportIconMediaImp.json") || path.startsWith("api/v1/countUpAds/")) {
			json(ex, new JSONObject().put("status", 1));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Customs, Icons, Popups and Imp; each list filled only when its use flag is 1. */
	private JSONObject adsAll(Map<String, String> params) throws JSONException {
		JSONArray customs = "1".equals(params.get("useCustom")) ? data.getJSONArray("customs") : new JSONArray();
		JSONArray icons = new JSONArray();
		if ("1".equals(params.get("useIcon"))) {
			JSONArray all = data.getJSONArray("icons");
			int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : all.length();
			for (int i = 0; i < Math.min(count, all.length()); i++) icons.put(all.get(i));
		}
		JSONObject popups = "1".equals(params.get("usePopup")) ? popups()
				: new JSONObject().put("Popup", new JSONObject()).put("Icon", new JSONArray());
		JSONObject imp = new JSONObject()
				.put("Customs", ids(customs))
				.put("Icons", new JSONObject().put("imp_icon", ids(icons)).put("imp_icon_self", ""))
				.put("Popups", new JSONObject().put("imp_icon", ids(popups.getJSONArray("Icon")))
						.put("imp_popup_self", "").put("imp_popup", popups.getJSONObject("Popup").optString("ad_id"))
						.put("imp_icon_self", ""));
		return new JSONObject().put("Customs", customs).put("Icons", icons).put("Popups", popups).put("Imp", imp);
	}

	private JSONObject popups() throws JSONException {
		JSONArray icons = data.getJSONArray("icons");
		JSONArray four = new JSONArray();
		for (int i = 0; i < Math.min(4, icons.length()); i++) four.put(icons.get(i));
		return new JSONObject().put("Popup", data.getJSONObject("popup")).put("Icon", four);
	}

	private static String ids(JSONArray ads) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ads.length(); i++) {
			if (sb.length() > 0) sb.append(',');
			sb.append(ads.getJSONObject(i).getString("ad_id"));
		}
		return sb.toString();
	}

	private static JSONObject items(JSONObject items) throws JSONException {
		return new JSONObject().put("Items", items);
	}

	private void page(HttpExchange ex, String title, JSONArray ads) throws IOException, JSONException {
		StringBuilder html = new StringBuilder("<html><body><h1>").append(title).append("</h1><ul>");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			html.append("<li><a href=\"").append(ad.getString("url")).append("\">")
					.append(ad.getString("title")).append("</a></li>");
		}
		html.append("</ul></body></html>");
		send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, Object body) throws IOException {
		send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Images go out as application/octet-stream, so that URL.getContent() gives a stream. */
	private static void image(HttpExchange ex, String name) throws IOException {
		send(ex, 200, "application/octet-stream", Files.readAllBytes(DIR.resolve(name)));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null || query.isEmpty()) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}
}
