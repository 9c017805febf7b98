/*
 * Stand-in for the publisher's server: a small working replacement that serves its own data
 * folder (stubs/server/data) on 127.0.0.1. It answers the catalog list, the catalog structures
 * and files, zips made on request from data folders, the logins and catalog checks (with their
 * session cookies), the statistics requests and the push registration, and records what the
 * tests read.
 */
package com.meldalia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Data folder layout:
 * <ul>
 * <li>s1/catalogs.xml: the catalog list; thumbs/: thumbnails; aboutus/: the about-us zip's folder</li>
 * <li>catalogs/&lt;id&gt;/: catalog.xml (structure), cover.jpg, db/ (database.xml) and pages/p&lt;n&gt;/</li>
 * <li>common/: skin (ico/), resources and templates folders shared by all catalogs</li>
 * <li>accounts/users.properties: users, PINs, user lists; accounts/lists/: each user's lists (not served)</li>
 * </ul>
 * GET /s1/zip/&lt;folder&gt;.zip zips data/&lt;folder&gt; (with ?files, without folder entries); any other GET serves data/&lt;path&gt;.
 * Files under catalogs/&lt;id&gt;/ of a catalog with a PIN or a user list go only to a request
 * carrying the ctasroac cookie that the catalog's right check set.
 */
public class StandInServer {

	public static final int PORT = 8391;
	private static final String HOST = "127.0.0.1";
	/** Set by a right catalog check; opens that catalog's files. */
	private static final String CATALOG_COOKIE = "ctasroac";
	/** Set by a user login; opens the logged user's list. */
	private static final String USER_COOKIE = "symfony";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static final Map<Integer, StandInServer> RUNNING = new HashMap<Integer, StandInServer>();

	private final int port;
	private final File dataDir;
	private HttpServer server;
	private ExecutorService executor;

	private final List<String> statsRequests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> pushIds = Collections.synchronizedList(new ArrayList<String>());
	/** push registration id -> the appId it was registered with */
	private final Map<String, String> pushAppIds = new ConcurrentHashMap<String, String>();
	private volatile int statsStatus = 200;
	/** What follows name=value in a Set-Cookie header (null: "; path=/; domain=127.0.0.1"). */
	private static volatile String cookieAttributes = null;
	/** ctasroac value -> catalog id it opens */
	private final Map<String, String> catalogSessions = new ConcurrentHashMap<String, String>();
	/** symfony value -> user name */
	private final Map<String, String> userSessions = new ConcurrentHashMap<String, String>();
	/** catalog id -> version the public list gives instead of its data's */
	private final Map<String, Integer> listVersions = new ConcurrentHashMap<String, Integer>();
	/** path -> HTTP status its requests get instead of their answer */
	private final Map<String, Integer> failingPaths = new ConcurrentHashMap<String, Integer>();

	private StandInServer(int port, File dataDir) {
		this.port = port;
		this.dataDir = dataDir;
	}

	/**
	 * Starts a server on 127.0.0.1:port serving dataDir, or returns the one already running on
	 * that port in this JVM.
	 */
	public static synchronized StandInServer start(int port, File dataDir) throws IOException {
		StandInServer running = RUNNING.get(port);
		if (running != null) {
			return running;
		}
		final StandInServer s = new StandInServer(port, dataDir);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		s.server.createContext("/", exchange -> s.handle(exchange));
		s.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.executor);
		s.server.start();
		RUNNING.put(port, s);
		return s;
	}

	public void stop() {
		synchronized (StandInServer.class) {
			server.stop(0);
			executor.shutdownNow();
			RUNNING.remove(port);
		}
	}

	public static void main(String[] args) throws IOException {
		File data = new File("stubs/server/data");
		start(PORT, data);
		System.out.println("Stand-in server on http://" + HOST + ":" + PORT + "/ serving " + data.getAbsolutePath());
	}

	/** Query strings of the statistics requests received, in order. */
	public List<String> getStatsRequests() {
		synchronized (statsRequests) {
			return new ArrayList<String>(statsRequests);
		}
	}

	/** Push registration ids stored, in order. */
	public List<String> getPushIds() {
		synchronized (pushIds) {
			return new ArrayList<String>(pushIds);
		}
	}

	/** The appId field sent with the push registration id, or null. */
	public String getPushAppId(String regId) {
		return pushAppIds.get(regId);
	}

	/** HTTP status the statistics requests get (200 unless set). */
	public void setStatsStatus(int status) {
		statsStatus = status;
	}

	/** The public list gives this version for the catalog from now on, as when a new version is published. */
	public void setListVersion(String catalogId, int version) {
		listVersions.put(catalogId, version);
	}

	/**
	 * Requests for the path get this status and an error page from now on, as when the server
	 * fails; status 0 answers them again.
	 */
	public void setStatus(String path, int status) {
		if (status == 0) {
			failingPaths.remove(path);
		} else {
			failingPaths.put(path, status);
		}
	}

	/**
	 * Forgets the recorded requests, push ids, sessions, list versions, failing paths and cookie
	 * attributes, and answers statistics with 200 again.
	 */
	public void reset() {
		statsRequests.clear();
		pushIds.clear();
		pushAppIds.clear();
		catalogSessions.clear();
		userSessions.clear();
		listVersions.clear();
		failingPaths.clear();
		statsStatus = 200;
		cookieAttributes = null;
	}

	/** Set-Cookie headers carry these attributes after name=value from now on, e.g. "; path=/". */
	public void setCookieAttributes(String attributes) {
		cookieAttributes = attributes;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Integer failing = failingPaths.get(path);
			if (failing != null) {
				send(ex, failing, "text/html", "<html><body>Server error</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.equals("/piwik.php")) {
				statsRequests.add(ex.getRequestURI().getRawQuery());
				// The body is always empty, whereas a Piwik tracker answers with a small image by
				// default.
				send(ex, statsStatus, "text/plain", new byte[0]);
			} else if (path.equals("/s1/services.php/api/pushStoreTokenAndroid")) {
				pushStoreToken(ex);
			} else if (path.equals("/s1/users/makeLogin")) {
				Map<String, String> form = readForm(ex);
				boolean right = rightUser(form.get("username"), form.get("password"));
				if (right) {
					userSessions.put(setCookie(ex, USER_COOKIE), form.get("username"));
				}
				sendXml(ex, 200, XML + "<response>" + (right ? "yes" : "no") + "</response>");
			} else if (path.startsWith("/s1/services.php/api/getCatalogsListLoggedUser/")) {
				String user = userSessions.get(String.valueOf(cookie(ex, USER_COOKIE)));
				if (user == null) {
					sendXml(ex, 403, "<response>no</response>");
				} else {
					sendFile(ex, new File(dataDir, "accounts/lists/" + user + "_preview.xml"));
				}
			} else if (path.equals("/s1/users/loginFromDeviceForUsersDevice")) {
				Map<String, String> form = readForm(ex);
				String user = form.get("username");
				if (rightUser(user, form.get("password"))) {
					userSessions.put(setCookie(ex, USER_COOKIE), user);
					sendFile(ex, new File(dataDir, "accounts/lists/" + user + ".xml"));
				} else {
					sendXml(ex, 200, "<response>no</response>");
				}
			} else if (path.equals("/s1/services.php/api/checkCatalogPasswordXML")) {
				checkCatalogPassword(ex);
			} else if (path.equals("/s1/catalogs.xml") && !listVersions.isEmpty()) {
				String xml = new String(readAll(new FileInputStream(new File(dataDir, "s1/catalogs.xml"))), StandardCharsets.UTF_8);
				for (Map.Entry<String, Integer> v : listVersions.entrySet()) {
					xml = xml.replaceAll("(<catalog id=\"" + v.getKey() + "\"[^>]*>\\s*<name>[^<]*</name>\\s*<version>)\\d+", "$1" + v.getValue());
				}
				sendXml(ex, 200, xml);
			} else if (path.startsWith("/s1/zip/") && path.endsWith(".zip")) {
				String rel = dataPath(path.substring("/s1/zip/".length(), path.length() - ".zip".length()));
				File folder = new File(dataDir, String.valueOf(rel));
				if (rel == null || !folder.isDirectory()) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else if (allowed(ex, rel)) {
					send(ex, 200, "application/zip", zip(folder, !"files".equals(ex.getRequestURI().getQuery())));
				}
			} else {
				String rel = dataPath(path.substring(1));
				File file = new File(dataDir, String.valueOf(rel));
				if (rel == null || !file.isFile() || rel.startsWith("accounts/")) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else if (allowed(ex, rel)) {
					sendFile(ex, file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * cid with pwd (a PIN) or cid with username and password (a user of the catalog's user
	 * list). A right check answers yes and sets the cookie that opens the catalog's files.
	 */
	private void checkCatalogPassword(HttpExchange ex) throws IOException {
		Map<String, String> form = readForm(ex);
		Properties accounts = accounts();
		String cid = form.get("cid");
		boolean right;
		if (form.containsKey("pwd")) {
			right = form.get("pwd").equals(accounts.getProperty("pin." + cid));
		} else {
			String user = form.get("username");
			right = rightUser(user, form.get("password"))
					&& Arrays.asList(accounts.getProperty("userslist." + cid, "").split(",")).contains(user);
		}
		if (right) {
			catalogSessions.put(setCookie(ex, CATALOG_COOKIE), cid);
		}
		sendXml(ex, 200, XML + "<response>" + (right ? "yes" : "no") + "</response>");
	}

	/** Stores the form's regId field (or else the first field whose name has "id" in it). */
	private void pushStoreToken(HttpExchange ex) throws IOException {
		Map<String, String> form = readForm(ex);
		String id = form.get("regId");
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (id == null && field.getKey().toLowerCase().contains("id")) {
				id = field.getValue();
			}
		}
		if (id != null) {
			pushIds.add(id);
			if (form.get("appId") != null) {
				pushAppIds.put(id, form.get("appId"));
			}
		}
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private boolean rightUser(String user, String password) throws IOException {
		return user != null && !user.isEmpty() && password != null
				&& password.equals(accounts().getProperty("user." + user));
	}

	/** Files of a catalog with a PIN or a user list need the cookie its right check set; else 403. */
	private boolean allowed(HttpExchange ex, String rel) throws IOException {
		String[] parts = rel.split("/");
		if (parts.length < 2 || !"catalogs".equals(parts[0])) {
			return true;
		}
		String cid = parts[1];
		Properties accounts = accounts();
		if (accounts.getProperty("pin." + cid) == null && accounts.getProperty("userslist." + cid) == null) {
			return true;
		}
		if (cid.equals(catalogSessions.get(String.valueOf(cookie(ex, CATALOG_COOKIE))))) {
			return true;
		}
		send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	private Properties accounts() throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(dataDir, "accounts/users.properties"));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** rel made plain ("a/b", no "..") inside the data folder, or null when it leads outside. */
	private String dataPath(String rel) throws IOException {
		String base = dataDir.getCanonicalPath() + File.separator;
		String path = new File(dataDir, rel).getCanonicalPath();
		return path.startsWith(base) ? path.substring(base.length()).replace(File.separatorChar, '/') : null;
	}

	/** The folder's contents, with each folder's entry before its files unless asked with ?files. */
	private static byte[] zip(File folder, boolean dirs) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(zip, folder, "", dirs);
		zip.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix, boolean dirs) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				if (dirs) {
					zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
					zip.closeEntry();
				}
				addToZip(zip, f, prefix + f.getName() + "/", dirs);
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(readAll(new FileInputStream(f)));
				zip.closeEntry();
			}
		}
	}

	private static String setCookie(HttpExchange ex, String name) {
		String value = UUID.randomUUID().toString().replace("-", "");
		ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + (cookieAttributes != null ? cookieAttributes : "; path=/; domain=" + HOST));
		return value;
	}

	private static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String c : header.split(";")) {
					String[] nameValue = c.trim().split("=", 2);
					if (nameValue.length == 2 && nameValue[0].equals(name)) {
						return nameValue[1];
					}
				}
			}
		}
		return null;
	}

	/** Fields of a url-encoded or multipart form body. */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
			for (String part : body.split(Pattern.quote(boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				int nameAt = part.indexOf("name=\"");
				if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
					continue;
				}
				String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
				String value = part.substring(headersEnd + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = "xml".equals(ext) ? "text/xml; charset=UTF-8"
				: "png".equals(ext) ? "image/png"
				: "jpg".equals(ext) ? "image/jpeg"
				: "html".equals(ext) ? "text/html; charset=UTF-8"
				: "mp4".equals(ext) ? "video/mp4"
				: "application/octet-stream";
		send(ex, 200, type, readAll(new FileInputStream(file)));
	}

	private static void sendXml(HttpExchange ex, int status, String xml) throws IOException {
		send(ex, status, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
