package cattura.web.console;

import example.ConsoleHost;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the plug-in as the example host does, on a free loopback port, with a copy of the plug-in's resources (its
 * Glances launcher emptied) and the given user settings in a data folder; talks to it over HTTP as a signed-in
 * administrator.
 */
final class TestHost {
	final File data;
	final File plugin;
	HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	ConsoleHost host;
	String base;

	TestHost(File directory, String userSettings) throws IOException {
		data = directory;
		plugin = new File(directory, "plugin");
		// Resolved against the working directory, so the tests must run from the module root.
		// Files.walk visits folders before their contents, so each folder is copied before the
		// files in it. COPY_ATTRIBUTES keeps the scripts executable.
		Path resources = Path.of("src/main/resources");
		try (Stream<Path> paths = Files.walk(resources)) {
			for (Path path : (Iterable<Path>) paths::iterator)
				Files.copy(path, plugin.toPath().resolve(resources.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// An empty launcher, so starting Glances runs nothing.
		Files.writeString(new File(plugin, "glances").toPath(), "");
		Files.writeString(new File(directory, "user-settings.json").toPath(), userSettings);
	}

	TestHost start() throws Exception {
		int port;
		// The socket is closed before the host binds, so another process could take the port in
		// between.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Users are given as name:password:role.
		host = ConsoleHost.start(port, data, plugin, "admin:secret:Administrator", "viewer:pw:Viewer");
		base = "http://127.0.0.1:" + port;
		// Signs in so that the cookie jar carries an administrator session for every later
		// request.
		post("/console/login", "username", "admin", "password", "secret");
		return this;
	}

	HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Form arguments are name/value pairs, and an odd count throws. Only the values are
		// URL-encoded.
		for (int i = 0; i < form.length; i += 2)
			body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * @return The lines of an event stream as they arrive.
	 */
	BlockingQueue<String> events(String path) {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// Lines are added as they arrive. The stream is not cancelled, so it stays open until the
		// host stops.
		client.sendAsync(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofLines())
				.thenAccept(response -> response.body().forEach(lines::add));
		return lines;
	}

	/**
	 * @return The next line of the stream that holds the text, failing after ten seconds.
	 */
	static String await(BlockingQueue<String> lines, String text) throws InterruptedException {
		// The ten seconds restart with each line. Lines without the text are dropped from the
		// queue.
		for (String line = lines.poll(10, TimeUnit.SECONDS); line != null; line = lines.poll(10, TimeUnit.SECONDS)) {
			if (line.contains(text))
				return line;
		}
		// fail always throws; the return only satisfies the compiler.
		return fail("no line with " + text);
	}

	void stop() throws Exception {
		// Blocks until the web server has stopped, so the next test's host does not overlap with
		// it.
		host.getWebServer().stop().get();
	}
}
