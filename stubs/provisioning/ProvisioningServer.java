/*
 * STAND-IN for the brand's provisioning server, which cannot be had here. A small HTTP server on
 * loopback only (JDK only). It reads the "method" parameter of a request and answers JSON:
 * status 0 for a method that its data file does not know, 2 for a brand marked inactive, and 5 with
 * that brand's settings. Data file (properties): <method>.active=true|false, and <method>.<setting>=value.
 * Run alone: java -cp target/classes provisioning.ProvisioningServer <port> <data file>
 */
package provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class ProvisioningServer {

	private final Properties brands = new Properties();
	private final HttpServer server;

	public ProvisioningServer(int port, String dataFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			brands.load(reader);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The address to store as the app's link setting. */
	public String link() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = null;
		for (String pair : (request + "&" + exchange.getRequestURI().getRawQuery()).split("&")) {
			if (pair.startsWith("method=")) {
				method = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
			}
		}
		String active = brands.getProperty(method + ".active");
		StringBuilder json = new StringBuilder("{\"status\":");
		if (active == null) {
			json.append(0);
		} else if (!active.equals("true")) {
			json.append(2);
		} else {
			json.append(5);
			for (String key : brands.stringPropertyNames()) {
				if (key.startsWith(method + ".") && !key.equals(method + ".active")) {
					json.append(",\"").append(key.substring(method.length() + 1)).append("\":\"")
							.append(brands.getProperty(key).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				}
			}
		}
		byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ProvisioningServer server = new ProvisioningServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Provisioning stand-in listening at " + server.link());
	}
}
