/*
 * Stand-in for the app's web backend, which can't be had here.
 *
 * A small HTTP server on the JDK's com.sun.net.httpserver, used by the tests
 * and the start command. It does for real only what the app's native code asks
 * of it: the version check, the APK download (with Range), the location update,
 * multipart media uploads and fetching those uploads back. Pages are not served.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

	public static class Upload {
		public final String field;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		public Upload(String field, String fileName, String contentType, byte[] data) {
			this.field = field;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final int port;
	private final File apk;
	private final int versionCode;
	private final String version;
	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
	private final AtomicInteger nextMid = new AtomicInteger(1);
	private volatile String[] lastLocation;

	public BackendServer(int port, File apk, int versionCode, String version) throws IOException {
		this.port = port;
		this.apk = apk;
		this.versionCode = versionCode;
		this.version = version;
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex);
				} finally {
					ex.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String getUrl() {
		return "http://localhost:" + port;
	}

	public String[] getLastLocation() {
		return lastLocation;
	}

	public Upload getUpload(String mid) {
		return uploads.get(mid);
	}

	private void dispatch(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(method) && contentType != null
				&& contentType.toLowerCase().startsWith("multipart/form-data")) {
			handleUpload(ex, contentType);
		} else if ("POST".equals(method) && "/version/check".equals(path)) {
			readAll(ex.getRequestBody());
			send(ex, 200, "application/json;charset=UTF-8", ("{\"versionCode\":" + versionCode
					+ ",\"version\":\"" + version + "\",\"url\":\"" + getUrl() + "/apk/" + apk.getName()
					+ "\"}").getBytes(UTF8));
		} else if ("GET".equals(method) && path.startsWith("/apk/")) {
			handleApk(ex, path.substring("/apk/".length()));
		} else if ("GET".equals(method) && "/member/location".equals(path)) {
			handleLocation(ex);
		} else if ("GET".equals(method) && path.startsWith("/media/")) {
			Upload upload = uploads.get(path.substring("/media/".length()));
			if (upload == null) {
				send(ex, 404, null, null);
			} else {
				send(ex, 200, upload.contentType, upload.data);
			}
		} else {
			send(ex, 404, null, null);
		}
	}

	private void handleApk(HttpExchange ex, String name) throws IOException {
		if (!name.equals(apk.getName())) {
			send(ex, 404, null, null);
			return;
		}
		String type = "application/vnd.android.package-archive";
		long length = apk.length();
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=") || range.indexOf('-') < 0) {
			send(ex, 200, type, Files.readAllBytes(apk.toPath()));
			return;
		}
		String spec = range.substring("bytes=".length()).trim();
		int dash = spec.indexOf('-');
		long start = Long.parseLong(spec.substring(0, dash).trim());
		String endText = spec.substring(dash + 1).trim();
		long end = endText.isEmpty() ? length - 1 : Math.min(Long.parseLong(endText), length - 1);
		if (start >= length) {
			send(ex, 416, null, null);
			return;
		}
		byte[] data = new byte[(int) (end - start + 1)];
		RandomAccessFile file = new RandomAccessFile(apk, "r");
		try {
			file.seek(start);
			file.readFully(data);
		} finally {
			file.close();
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		send(ex, 206, type, data);
	}

	private void handleLocation(HttpExchange ex) throws IOException {
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		String lat = query.get("lat");
		String lon = query.get("lon");
		String token = query.get("token");
		try {
			Double.parseDouble(lat);
			Double.parseDouble(lon);
		} catch (RuntimeException e) {
			send(ex, 400, null, null);
			return;
		}
		if (token == null || token.isEmpty()) {
			send(ex, 400, null, null);
			return;
		}
		lastLocation = new String[] { lat, lon, token };
		send(ex, 200, "application/json;charset=UTF-8", "{\"succed\":true}".getBytes(UTF8));
	}

	private void handleUpload(HttpExchange ex, String contentType) throws IOException {
		String json = "application/json;charset=UTF-8";
		byte[] body = readAll(ex.getRequestBody());
		String token = parseQuery(ex.getRequestURI().getRawQuery()).get("token");
		if (token == null || token.isEmpty()) {
			send(ex, 401, json, "{\"succed\":false}".getBytes(UTF8));
			return;
		}
		String boundary = param(contentType, "boundary");
		Upload upload = boundary == null ? null : firstFilePart(body, ("--" + boundary).getBytes(LATIN1));
		if (upload == null) {
			send(ex, 400, json, "{\"succed\":false}".getBytes(UTF8));
			return;
		}
		String mid = String.valueOf(nextMid.getAndIncrement());
		uploads.put(mid, upload);
		int dot = upload.fileName.lastIndexOf('.');
		String ext = dot < 0 ? "" : upload.fileName.substring(dot + 1);
		send(ex, 200, json, ("{\"succed\":true,\"mid\":\"" + mid + "\",\"ext\":\"" + ext + "\"}").getBytes(UTF8));
	}

	private static Upload firstFilePart(byte[] body, byte[] delimiter) {
		byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int partStart = pos + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				return null;
			}
			int next = indexOf(body, delimiter, partStart);
			int headersEnd = indexOf(body, headerEnd, partStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return null;
			}
			String headers = new String(body, partStart, headersEnd - partStart, UTF8);
			String name = null;
			String fileName = null;
			String type = "application/octet-stream";
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = param(line, "name");
					fileName = param(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					type = line.substring("content-type:".length()).trim();
				}
			}
			if (fileName != null) {
				int dataStart = headersEnd + headerEnd.length;
				int dataEnd = Math.max(dataStart, next - 2);
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				return new Upload(name, fileName, type, data);
			}
			pos = next;
		}
		return null;
	}

	private static String param(String header, String key) {
		for (String piece : header.split(";")) {
			String p = piece.trim();
			if (p.toLowerCase().startsWith(key + "=")) {
				String value = p.substring(key.length() + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery == null) {
			return result;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return result;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
