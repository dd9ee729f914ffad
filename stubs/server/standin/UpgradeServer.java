/*
 * Stand-in for the maker's servers that the upgrade library talks to and that can't be had here:
 * the status server, the check_upgrade server, the statistics server and the download host of the
 * URLs that check_upgrade hands out. It listens on 127.0.0.1; a run makes it the HTTP proxy of a
 * mobile connection (http.proxyHost and http.proxyPort), so the library keeps its own URLs and
 * every request arrives here, answered by its path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeServer {

	/**
	 * The host written into the download and patch URLs. Requests reach this server through the
	 * proxy, and files are looked up by path alone, so a product "p" at version 3 is offered as
	 * DOWNLOAD_HOST/p/3.apk and served from the key "/p/3.apk".
	 */
	public static final String DOWNLOAD_HOST = "http://download.upgrade.example";

	/** A download that is held stops after this many bytes until the hold is counted down. */
	public static final int HOLD_AFTER = 80 * 1024;

	/** Answered by the status server: 0 in service, 1 under maintenance with maintainMsg. */
	public volatile int serverStatus = 0;
	public volatile String maintainMsg = "";
	/**
	 * download reads this once per chunk, so setting it in the middle of a transfer takes effect
	 * at the next chunk. A latch that has already been counted down lets every later download run
	 * through.
	 */
	public volatile CountDownLatch hold;

	/** Each request: method, path, then the posted body or the Range header. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Each line posted to the statistics server. */
	public final List<String> statistics = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	private final Map<String, List<Release>> releases = new ConcurrentHashMap<String, List<Release>>();
	/**
	 * Maps a URL path to the file served for it. It holds both the APKs added by addRelease and
	 * the patches that makePatch has built.
	 */
	private final Map<String, File> files = new ConcurrentHashMap<String, File>();
	private final File patchDir;

	private static class Release {
		File apk;
		String md5;
		int versionCode;
		String versionName;
		int upgradeFlag;
		String comment;
	}

	public UpgradeServer() throws IOException {
		patchDir = Files.createTempDirectory("patches").toFile();
		// Port 0 lets the system pick a free port, which getPort then reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// A cached pool gives each exchange its own thread. Without it, a download waiting on the
		// hold would stall the status and check_upgrade requests behind it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a release of the product; the one with the highest version code is the newest. */
	public void addRelease(String productCode, File apk, int versionCode, String versionName,
			int upgradeFlag, String comment) throws IOException {
		Release r = new Release();
		r.apk = apk;
		r.md5 = md5(apk);
		r.versionCode = versionCode;
		r.versionName = versionName;
		r.upgradeFlag = upgradeFlag;
		r.comment = comment;
		// Adding a second release with the same version code keeps both entries in the list, but
		// the file map then points only at the later APK.
		releases.computeIfAbsent(productCode, k -> new CopyOnWriteArrayList<Release>()).add(r);
		files.put("/" + productCode + "/" + versionCode + ".apk", apk);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String range = ex.getRequestHeaders().getFirst("Range");
		// When a Range header is present it is logged instead of the body, which is empty for
		// these GETs.
		requests.add(ex.getRequestMethod() + " " + path + " " + (range != null ? range : body));
		try {
			// A status request whose body lacks a product_code element is answered with 400.
			if (path.endsWith("/index.php")) {
				if (!body.contains("<product_code>")) {
					reply(ex, 400, "");
				} else {
					reply(ex, 200, "<response><server_status>" + serverStatus + "</server_status><maintain_msg>"
							+ escape(maintainMsg) + "</maintain_msg></response>");
				}
			} else if (path.endsWith("/check_upgrade")) {
				checkUpgrade(ex, body);
			} else if (path.endsWith("/ClientUpgradeUpload")) {
				statistics.add(body);
				reply(ex, 200, "");
			} else if (files.containsKey(path)) {
				download(ex, files.get(path), range);
			} else {
				reply(ex, 404, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private void checkUpgrade(HttpExchange ex, String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// Pairs without '=' or with an empty key are dropped. Values are URL-decoded, keys are
		// not.
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		// If gameCode is missing, the key becomes "null" and the request normally gets 404.
		List<Release> list = releases.get(String.valueOf(form.get("gameCode")));
		if (list == null || list.isEmpty()) {
			reply(ex, 404, "");
			return;
		}
		// Ties keep the release that was added first, because only a strictly higher version code
		// replaces it.
		Release newest = list.get(0);
		for (Release r : list) {
			if (r.versionCode > newest.versionCode) {
				newest = r;
			}
		}
		int posted = parseInt(form.get("versionCode"));
		StringBuilder product = new StringBuilder("<product");
		attr(product, "version_code", newest.versionCode);
		attr(product, "version_name", newest.versionName);
		attr(product, "download_url", DOWNLOAD_HOST + "/" + form.get("gameCode") + "/" + newest.versionCode + ".apk");
		attr(product, "file_size", newest.apk.length());
		attr(product, "fileMD5", newest.md5);
		// If the posted version is already at least the newest, the flag is 1. For example, posted
		// 5 against newest 5 gives 1, while posted 4 against newest 5 with flag 2 gives 2. A
		// missing or non-numeric versionCode counts as 0.
		attr(product, "upgrade_flag", posted >= newest.versionCode ? 1 : newest.upgradeFlag);
		for (Release old : list) {
			// The posted checkMD5 is compared with each older release's lowercase hex MD5,
			// ignoring case. A match from old 3 to newest 5 of product p gives the name
			// "/p/3-5.patch".
			if (old != newest && old.md5.equalsIgnoreCase(String.valueOf(form.get("checkMD5")))) {
				String name = "/" + form.get("gameCode") + "/" + old.versionCode + "-" + newest.versionCode + ".patch";
				File patch = makePatch(old.apk, newest.apk, name);
				attr(product, "patch_url", DOWNLOAD_HOST + name);
				attr(product, "patch_size", patch.length());
				attr(product, "patchMd5", md5(patch));
			}
		}
		product.append(">").append(escape(newest.comment)).append("</product>");
		reply(ex, 200, "<response>" + product + "</response>");
	}

	/** Makes the patch from the old APK to the new one with Debian's bsdiff, once a pair. */
	private File makePatch(File oldApk, File newApk, String name) throws Exception {
		// Patches are cached under their URL path, so the first request for a pair runs bsdiff and
		// later ones reuse the file. bsdiff must be on the PATH.
		File patch = files.get(name);
		if (patch == null) {
			// Slashes become underscores so every patch sits directly in patchDir, for example
			// "_p_3-5.patch".
			patch = new File(patchDir, name.replace('/', '_'));
			Process p = new ProcessBuilder("bsdiff", oldApk.getPath(), newApk.getPath(), patch.getPath())
					.inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("bsdiff failed");
			}
			files.put(name, patch);
		}
		return patch;
	}

	/** Serves the file from the offset that a "bytes=N-" range asks for, with 206. */
	private void download(HttpExchange ex, File file, String range) throws Exception {
		long start = 0;
		// Only the open-ended form "bytes=N-" sets an offset.
		Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		if (m.matches()) {
			start = Long.parseLong(m.group(1));
		}
		// The length is clamped at 0 when the offset is past the end. A length of -1 in the
		// headers then means no body. For example, a 100 KB file requested from 30 KB sends 70 KB.
		long length = Math.max(0, file.length() - start);
		ex.sendResponseHeaders(range != null ? 206 : 200, length > 0 ? length : -1);
		try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = ex.getResponseBody()) {
			in.skipNBytes(Math.min(start, file.length()));
			// With 16 KB chunks, sent reaches HOLD_AFTER after five chunks. Since sent counts from
			// the range start, a resumed download gets another 80 KB before it is held again.
			byte[] buf = new byte[16 * 1024];
			long sent = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				CountDownLatch h = hold;
				if (h != null && sent >= HOLD_AFTER) {
					// Flushing first makes sure the client has the bytes sent so far before the
					// thread blocks.
					out.flush();
					h.await();
				}
				out.write(buf, 0, n);
				sent += n;
			}
		} catch (IOException e) {
			// the client stopped reading: a paused or cancelled download
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// An empty text is sent with length -1, meaning no body.
		ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void attr(StringBuilder b, String name, Object value) {
		b.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
	}

	private static String escape(String s) {
		// '&' is replaced first so the entities made by the later replacements are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static int parseInt(String s) {
		try {
			// A null or malformed value throws NumberFormatException and yields 0.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Reads the whole file into memory and returns lowercase two-digit hex. It is used both for
	 * the fileMD5 and patchMd5 attributes and for matching checkMD5.
	 */
	public static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
