// Stand-in for the sites the app reads, which are gone: mp3skull.com (engine 0), mp3.sogou.com
// (engine 1), mp3bear.com (engine 2), 4shared (accounts and file links) and the hosts that serve
// the files. One HTTP server on 127.0.0.1 answers for all of them by the request's Host, the JVM's
// HTTP proxy setting pointing the app at it. Every page is computed from catalogue.tsv and the
// request; 4shared accounts live in memory.
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {

	/**
	 * Two results a page, far fewer than the real search pages showed.
	 */
	private static final int PAGE = 2;
	private static final String FOURSHARED = "www.4shared.com";

	private final HttpServer server;
	// one row a version of a song: title, artist, bitrate, size, host
	private final List<String[]> rows = new ArrayList<>();
	// "artist - title" of each song, in the catalogue's order
	private final List<String> songs = new ArrayList<>();
	private final Map<String, String> passwords = new HashMap<>();
	// the files that each account took through its direct links: its root folder's items
	private final Map<String, Set<Integer>> saved = new HashMap<>();

	/** Starts the server and points the JVM's HTTP proxy setting at it. */
	public static SiteServer start() throws IOException {
		SiteServer s = new SiteServer();
		s.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + s.server.getAddress().getPort());
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	private SiteServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				SiteServer.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] row = line.split("\t");
			rows.add(row);
			if (!songs.contains(song(row)))
				songs.add(song(row));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	private static String song(String[] row) {
		return row[1] + " - " + row[0];
	}

	private static String info(String[] row) {
		return row[2] + " - " + row[3];
	}

	private String link(int n) {
		return "http://" + rows.get(n)[4] + "/file/" + n + ".mp3";
	}

	// rows whose artist and title hold every word of the query
	private List<Integer> hits(String query) {
		List<Integer> hits = new ArrayList<>();
		for (int n = 0; n < rows.size(); n++) {
			List<String> words = Arrays.asList(song(rows.get(n)).toLowerCase().split("[\\s-]+"));
			if (!query.isBlank() && words.containsAll(Arrays.asList(query.toLowerCase().trim().split("\\s+"))))
				hits.add(n);
		}
		return hits;
	}

	private static <T> List<T> page(List<T> all, String page) {
		int from = (Integer.parseInt(page) - 1) * PAGE;
		return from < all.size() ? all.subList(from, Math.min(from + PAGE, all.size())) : List.of();
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Matcher file = Pattern.compile("/(file|download)/(\\d+)\\.mp3").matcher(path);
		int n = file.matches() ? Integer.parseInt(file.group(2)) : -1;
		boolean known = n >= 0 && n < rows.size() && rows.get(n)[4].equals(host);
		StringBuilder html = new StringBuilder();

		if (host.equals("mp3skull.com") && path.startsWith("/mp3/") && path.endsWith(".html")) {
			String query = path.substring(5, path.length() - 5).replace('_', ' ');
			for (int h : hits(query))
				html.append("<div class=\"song_html\"><div class=\"left\">").append(rows.get(h)[2])
						.append("<br>").append(rows.get(h)[3]).append("</div><div class=\"right_song\"><b>")
						.append(song(rows.get(h))).append("</b><a href=\"").append(link(h))
						.append("\" rel=\"nofollow\">Download</a></div></div>\n");
		} else if (host.equals("mp3.sogou.com") && path.equals("/music.so")) {
			html.append("<table>");
			for (int h : page(hits(p.get("query")), p.get("page")))
				html.append("<tr class=\"song\"><td class=\"name\">").append(song(rows.get(h)))
						.append("</td><td class=\"info\">").append(info(rows.get(h)))
						.append("</td><td><a class=\"down\" onclick=\"window.open('/down.so?id=").append(h)
						.append("','_blank','width=500,height=400')\">Download</a></td></tr>\n");
			html.append("</table>");
		} else if (host.equals("mp3.sogou.com") && path.equals("/down.so") && p.getOrDefault("id", "").matches("\\d+")
				&& Integer.parseInt(p.get("id")) < rows.size()) {
			html.append("<div class=\"dl\"><a class=\"dlbtn\" href=\"").append(link(Integer.parseInt(p.get("id"))))
					.append("\">Download</a></div>");
		} else if (host.equals("mp3bear.com") && path.equals("/")) {
			List<String> found = new ArrayList<>();
			for (int h : hits(p.get("q")))
				if (!found.contains(song(rows.get(h))))
					found.add(song(rows.get(h)));
			for (String s : page(found, p.get("page")))
				html.append("<div class=\"song\"><a href=\"/song/").append(songs.indexOf(s)).append("\">")
						.append(s).append("</a><span class=\"info\">").append(versions(songs.indexOf(s)).size())
						.append(" versions</span></div>\n");
		} else if (host.equals("mp3bear.com") && path.matches("/song/\\d+")) {
			int k = Integer.parseInt(path.substring(6));
			for (int v : versions(k)) {
				String[] r = rows.get(v);
				html.append("<a onclick=\"tab('").append(k).append("','").append(r[1]).append("','").append(r[0])
						.append("','").append(r[2]).append("','").append(r[3]).append("','").append(info(r))
						.append("','").append(v).append(";play')\">Listen</a>\n");
			}
		} else if (host.equals("mp3bear.com") && path.equals("/inc/audio.php")
				&& p.getOrDefault("id", "").matches("\\d+_\\d+")
				&& versions(Integer.parseInt(p.get("id").split("_")[0])).contains(Integer.parseInt(p.get("id").split("_")[1]))) {
			sendFile(ex, Integer.parseInt(p.get("id").split("_")[1]));
			return;
		} else if (host.equals(FOURSHARED) && path.startsWith("/api/")) {
			api(ex, path.substring(5), p);
			return;
		} else if (known && host.equals(FOURSHARED) && path.startsWith("/file/")) {
			html.append("<p>").append(song(rows.get(n))).append(": log in to download.</p>");
		} else if (known && (!host.equals(FOURSHARED) || passwords.containsKey(p.get("login")))
				&& path.startsWith(host.equals(FOURSHARED) ? "/download/" : "/file/")) {
			sendFile(ex, n);
			return;
		} else {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		send(ex, 200, "text/html", "<html><body>" + html + "</body></html>");
	}

	private List<Integer> versions(int song) {
		List<Integer> versions = new ArrayList<>();
		for (int n = 0; n < rows.size(); n++)
			if (song(rows.get(n)).equals(songs.get(song)))
				versions.add(n);
		return versions;
	}

	// 4shared's account calls: each answers "ok", an id, lines of ids or a link; a refusal an error code
	private synchronized void api(HttpExchange ex, String call, Map<String, String> p) throws IOException {
		String login = p.getOrDefault("login", "");
		String password = p.getOrDefault("password", "");
		if (call.equals("signup")) {
			if (login.isEmpty() || password.isEmpty()) {
				send(ex, 400, "text/plain", "login and password needed");
			} else if (passwords.containsKey(login)) {
				send(ex, 409, "text/plain", login + " is already registered");
			} else {
				passwords.put(login, password);
				saved.put(login, new LinkedHashSet<>());
				send(ex, 200, "text/plain", "ok");
			}
			return;
		}
		if (!password.equals(passwords.get(login))) {
			send(ex, 403, "text/plain", "wrong login or password");
			return;
		}
		// The root folder's id comes from the login's hash instead of being assigned and stored,
		// so the same login always gets the same id.
		long root = login.hashCode() & 0x7fffffffL;
		Matcher file = Pattern.compile("http://" + Pattern.quote(FOURSHARED) + "/file/(\\d+)\\.mp3")
				.matcher(p.getOrDefault("url", ""));
		if (call.equals("login")) {
			send(ex, 200, "text/plain", "ok");
		} else if (call.equals("root")) {
			send(ex, 200, "text/plain", "" + root);
		} else if (call.equals("items") && p.getOrDefault("id", "").equals("" + root)) {
			StringBuilder items = new StringBuilder();
			for (int n : saved.get(login))
				items.append(n).append('\n');
			send(ex, 200, "text/plain", items.toString());
		} else if (call.equals("download") && file.matches() && Integer.parseInt(file.group(1)) < rows.size()
				&& rows.get(Integer.parseInt(file.group(1)))[4].equals(FOURSHARED)) {
			int n = Integer.parseInt(file.group(1));
			saved.get(login).add(n);
			send(ex, 200, "text/plain", "http://" + FOURSHARED + "/download/" + n + ".mp3?login="
					+ URLEncoder.encode(login, StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "no such " + call);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.contains("="))
					params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return params;
	}

	// a file's bytes: its song and version over and over
	private void sendFile(HttpExchange ex, int n) throws IOException {
		// The body is one text line repeated 64 times under the audio/mpeg type, not MP3 audio
		// like the real hosts served.
		send(ex, 200, "audio/mpeg", (song(rows.get(n)) + ", " + info(rows.get(n)) + "\n").repeat(64));
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
