/*
 * Stand-in for the web servers the program reads from (the news feeds of rss.feeds and the update
 * status file), which can't be reached here. It is an HTTP proxy on loopback: start the program
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, and each request for http://host/path
 * is answered with the file files/host/path beside this source, or 404.
 *
 * Run from the project's root: java stubs/server/FeedServer.java [port [files folder]]
 * (default port 8118, folder stubs/server/files)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class FeedServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8118;
		final File files = new File(args.length > 1 ? args[1] : "stubs/server/files");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, files));
		server.start();
		System.out.println("FeedServer listening on 127.0.0.1:" + port + " serving " + files.getAbsolutePath());
	}

	static void answer(HttpExchange exchange, File files) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		File f = new File(new File(files, String.valueOf(host)), uri.getPath());
		byte[] body = f.isFile() && f.getCanonicalPath().startsWith(files.getCanonicalPath())
				? Files.readAllBytes(f.toPath()) : null;
		System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + (body == null ? 404 : 200));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
