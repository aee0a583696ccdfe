/*
 * Stand-in for the stamp download server (the address in CollageStampDownloader, which cannot be
 * reached here). It serves <category>.zip for each stamp category over HTTP on 127.0.0.1; each zip
 * holds <category>/thumbs/*.png and <category>/hd/*.png, a few solid-colour images made here.
 * Any other path answers 404. Start it with: java -cp target/classes stampserver.StampServer 8080
 */
package stampserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StampServer {
	/** The categories of CollageStampDownloader. */
	public static final String[] CATEGORIES = { "misc", "halloween", "valentine", "easter", "christmas_2012" };
	public static final int STAMPS_PER_CATEGORY = 3;
	public static final int THUMB_SIZE = 32;
	public static final int HD_SIZE = 128;

	private final HttpServer server;

	private StampServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = null;
			for (int c = 0; c < CATEGORIES.length; c++)
				if (exchange.getRequestURI().getPath().equals("/" + CATEGORIES[c] + ".zip"))
					body = zip(c);
			int code = body == null ? 404 : 200;
			if (body == null)
				body = "not found\n".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/zip" : "text/plain");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	/** Starts the server on the port (0: a free one). */
	public static StampServer start(int port) throws IOException {
		return new StampServer(port);
	}

	/** The base address to give the app, e.g. http://127.0.0.1:8080/ */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The colour of stamp {@code i} of category {@code c}: distinct for every stamp. */
	public static int colour(int c, int i) {
		return 0xFF000000 | (40 * (c + 1)) << 16 | (80 * (i + 1)) << 8 | (255 - 50 * c);
	}

	private static byte[] zip(int c) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < STAMPS_PER_CATEGORY; i++) {
				String name = "stamp" + (i + 1) + ".png";
				zip.putNextEntry(new ZipEntry(CATEGORIES[c] + "/thumbs/" + name));
				zip.write(png(THUMB_SIZE, colour(c, i)));
				zip.putNextEntry(new ZipEntry(CATEGORIES[c] + "/hd/" + name));
				zip.write(png(HD_SIZE, colour(c, i)));
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] png(int size, int argb) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				image.setRGB(x, y, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		StampServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stamp server stand-in at " + s.url() + " (set -Dcollage.stamps.server=" + s.url() + ")");
	}
}
