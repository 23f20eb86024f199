/*
 * Stand-in for the app's stream server, which is not part of this project: it runs on this
 * machine and serves what the playlists name.
 *   /files/NAME  the files of a folder (tracks and M3U playlists)
 *   /live        a live stream: one file of the folder, sent again and again at its own pace
 *   /7.html      the stream's status line, from the server's own state:
 *                listeners,status,peak,max,unique,bitrate,title
 * Run it with: java stubs/StreamServer.java [folder] [port] [live file]
 * (defaults: stubs/media, 8765, radio.wav).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {

	private static final int MAX_LISTENERS = 32;

	private final Path folder;
	private final Path liveFile;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int listeners;
	private int peakListeners;

	StreamServer(Path folder, String liveName) {
		this.folder = folder;
		this.liveFile = folder.resolve(liveName);
	}

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/media");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		StreamServer stream = new StreamServer(folder, args.length > 2 ? args[2] : "radio.wav");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/files/", stream::sendFile);
		server.createContext("/live", stream::sendLive);
		server.createContext("/7.html", stream::sendStatus);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
	}

	private static String type(String name) {
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".m3u")) return "audio/x-mpegurl";
		return "application/octet-stream";
	}

	private void sendFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		Path file = folder.resolve(name).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", type(name));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The WAV header's byte rate, or 16000 bytes a second for other files. */
	private static int byteRate(byte[] file) {
		if (file.length < 44 || file[0] != 'R' || file[8] != 'W') return 16000;
		return (file[28] & 0xff) | (file[29] & 0xff) << 8 | (file[30] & 0xff) << 16 | (file[31] & 0xff) << 24;
	}

	private void sendLive(HttpExchange exchange) throws IOException {
		byte[] file = Files.readAllBytes(liveFile);
		int rate = byteRate(file);
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", type(liveFile.toString()));
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// a tenth of a second at a time, for as long as the listener stays
			for (int offset = 0; ; offset = (offset + rate / 10) % file.length) {
				out.write(file, offset, Math.min(rate / 10, file.length - offset));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			int bitrate = byteRate(Files.readAllBytes(liveFile)) * 8 / 1000;
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
				+ bitrate + "," + liveFile.getFileName();
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
