// Stand-in for the app's own server (server.example/server/server.php) and its ad server
// (adserver.example/ads/), which can't be had: one small HTTP server on 127.0.0.1:80. Run it from
// the project's root with `java stubs/server/ServerStandIn.java`; the JVM setting
// -Djdk.net.hosts.file=stubs/hosts points both host names at this machine.
//
// server.php appends each form post (request 50 completed, 60 trace, 70 feedback) as a line to
// target/stand-in.log and answers <server> XML with the news items of stubs/server/news.txt
// (one "id|text" a line). ads.php answers <ads> XML with one <ad> for each image file in
// stubs/server/ads, and the images are served under /ads/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
	static final Path NEWS = Paths.get("stubs/server/news.txt");
	static final Path ADS = Paths.get("stubs/server/ads");
	static final Path LOG = Paths.get("target/stand-in.log");
	static final List<String> REQUESTS = Arrays.asList("50", "60", "70");
	// Where a tap on each ad leads, taken in turn: a web page or a store entry.
	static final String[][] LINKS = { { "url", "https://www.example.com/sportscoach" }, { "market", "com.example.trainer" } };

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/server/server.php", ServerStandIn::serverPhp);
		server.createContext("/ads/ads.php", ServerStandIn::adsPhp);
		server.createContext("/ads/", ServerStandIn::adImage);
		server.start();
		System.out.println("Stand-in serving server.php and ads on 127.0.0.1:80");
	}

	static void serverPhp(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			line.append(field.getKey()).append('=').append(field.getValue()).append('\t');
		}
		Files.createDirectories(LOG.getParent());
		Files.write(LOG, (line.toString().trim() + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		StringBuilder xml = new StringBuilder("<server>");
		if (!REQUESTS.contains(form.get("request"))) {
			xml.append("<error>1</error>");
		}
		for (String news : Files.readAllLines(NEWS, StandardCharsets.UTF_8)) {
			String[] item = news.split("\\|", 2);
			if (item.length == 2) {
				xml.append("<news><id>").append(item[0].trim()).append("</id><text>").append(escape(item[1]))
						.append("</text></news>");
			}
		}
		reply(exchange, "text/xml", xml.append("</server>").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void adsPhp(HttpExchange exchange) throws IOException {
		form(exchange);
		StringBuilder xml = new StringBuilder("<ads>");
		String[] images = ADS.toFile().list();
		Arrays.sort(images);
		for (int i = 0; i < images.length; i++) {
			String[] link = LINKS[i % LINKS.length];
			xml.append("<ad><image>").append(escape(images[i])).append("</image><hrimage>").append(escape(images[i]))
					.append("</hrimage><").append(link[0]).append('>').append(escape(link[1])).append("</")
					.append(link[0]).append("></ad>");
		}
		reply(exchange, "text/xml", xml.append("</ads>").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void adImage(HttpExchange exchange) throws IOException {
		File image = ADS.resolve(new File(exchange.getRequestURI().getPath()).getName()).toFile();
		if (image.isFile()) {
			reply(exchange, "image/png", Files.readAllBytes(image.toPath()));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].length() > 0) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return form;
	}

	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
