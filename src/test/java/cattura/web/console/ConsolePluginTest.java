/*
 * Drives the console plug-in end to end through TestHost. Each test builds a fresh host in its own
 * temporary folder and starts it, which loads the plug-in and signs in as administrator. The test
 * then acts over HTTP, or publishes events on the host's processor. It checks the responses and
 * the files left under the data folder, then stops the web server. Hosts in different tests share
 * no folders, but they do share JVM-wide state such as the roles of User.Role and system
 * properties.
 */
package cattura.web.console;

import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.internal.ImminentProcessingAgentRestartEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserPoweroffEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserRebootEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserRestartEvent;
import cattura.agents.configuration.model.vos.events.internal.IncidentEvent;
import cattura.web.console.tasks.ExceptionInfodumpPurgeTask;
import cattura.web.server.interfaces.User;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsolePluginTest {
	/**
	 * JUnit makes a new folder for each test; TestHost uses it as the data folder and copies the
	 * plug-in's resources into its plugin subfolder.
	 */
	@TempDir
	File dir;

	/**
	 * Counts stored incidents by walking data/storage recursively for .json files, so infodump.zip
	 * attachments are not counted. The list is built before try-with-resources closes the walk's
	 * stream.
	 */
	private static List<Path> storedIncidents(TestHost host) throws Exception {
		try (Stream<Path> files = Files.walk(new File(host.data, "storage").toPath())) {
			return files.filter(path -> path.toString().endsWith(".json")).toList();
		}
	}

	@Test
	void loadGrantsConsolePermissionMovesLegacyDumpsAndSubmitsTasks() throws Exception {
		// The host is built but not yet started, so the legacy folder and the emptied permissions
		// are in place before the plug-in loads.
		TestHost host = new TestHost(dir, "{}");
		new File(host.plugin, "exception_logs").mkdir();
		Files.writeString(host.plugin.toPath().resolve("exception_logs/legacy.json"), "{}");
		// Emptying the Administrator role's permissions shows that loading grants "use console"
		// itself rather than finding it already there.
		User.Role.get("Administrator").get().getPermissions().clear();
		host.start();

		assertTrue(User.Role.get("Administrator").get().getPermissions().contains("use console"));
		// Legacy dumps are moved out of the plug-in folder into
		// storage/ConsolePlugin/exception_logs, keeping their file names.
		assertFalse(new File(host.plugin, "exception_logs").exists());
		assertTrue(new File(dir, "storage/ConsolePlugin/exception_logs/legacy.json").isFile());
		MaintenanceTaskProxy tasks = (MaintenanceTaskProxy) host.host.getFacade().retrieveProxy(MaintenanceTaskProxy.NAME);
		assertTrue(tasks.get(ExceptionInfodumpPurgeTask.class).isPresent());
		// get returns the first submitted task that is an instance of the type, so for Runnable it
		// is the earliest task of all; the purge task therefore was not submitted first.
		assertFalse(tasks.get(Runnable.class).get() instanceof ExceptionInfodumpPurgeTask);
		host.stop();
	}

	@Test
	void loginAdmitsOnlyAdministratorsAndGuardsThePages() throws Exception {
		TestHost host = new TestHost(dir, "{}").start();
		// A new cookie jar drops the session that start() signed in with, so the following
		// requests are anonymous.
		host.client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> guarded = host.get("/console/plugins");
		// HttpClient follows no redirects by default, so the 302 and its absolute Location to the
		// login page are seen as sent.
		assertEquals(302, guarded.statusCode());
		assertEquals(host.base + "/console/login", guarded.headers().firstValue("Location").get());

		assertTrue(host.get("/console/login").body().contains("name=\"password\""));
		// A wrong password, a missing password and a non-administrator role are each refused with
		// a message on the login page.
		assertTrue(host.post("/console/login", "username", "admin", "password", "wrong").body().contains("Invalid credentials"));
		assertTrue(host.post("/console/login", "username", "admin").body().contains("Invalid credentials"));
		assertTrue(host.post("/console/login", "username", "viewer", "password", "pw").body().contains("Insufficient permission"));
		// None of the refused attempts left a session behind, so the page is still guarded.
		assertEquals(302, host.get("/console/plugins").statusCode());
		HttpResponse<String> admitted = host.post("/console/login", "username", "admin", "password", "secret");
		assertEquals(host.base + "/console", admitted.headers().firstValue("Location").get());
		assertEquals(200, host.get("/console/plugins").statusCode());
		host.stop();
	}

	@Test
	void incidentsAreStreamedStoredDownloadedOnceEachAndCleared() throws Exception {
		TestHost host = new TestHost(dir, "{}").start();
		// The stream is opened before publishing so the incident arrives live, not only as a
		// stored one.
		BlockingQueue<String> stream = host.events("/console/exceptions");
		IncidentReport incident = new IncidentReport(new IllegalStateException("disk on fire"));
		host.host.getProcessor().publish(new IncidentEvent(incident));
		// The same report is published twice, yet only one .json is stored below.
		host.host.getProcessor().publish(new IncidentEvent(incident));

		String sent = TestHost.await(stream, "disk on fire");
		assertTrue(sent.contains("\"attachments\":[\"infodump.zip\"]"));
		assertEquals(1, storedIncidents(host).size());
		// A stream opened after the incident still delivers the stored report with its attachment.
		assertTrue(TestHost.await(host.events("/console/exceptions"), "disk on fire").contains("infodump.zip"));

		// The report's time field keys the download path, e.g. "time":123 gives
		// /console/exceptions/123/infodump.zip.
		Matcher time = Pattern.compile("\"time\":(\\d+)").matcher(sent);
		assertTrue(time.find());
		HttpResponse<String> download = host.get("/console/exceptions/" + time.group(1) + "/infodump.zip");
		assertEquals(200, download.statusCode());
		// A zip archive begins with the bytes "PK", so the body is the archive itself.
		assertTrue(download.body().startsWith("PK"));

		// DELETE on the collection removes every stored report, and afterwards the same download
		// answers 404.
		HttpResponse<String> cleared = host.client.send(HttpRequest.newBuilder(URI.create(host.base + "/console/exceptions"))
				.DELETE().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, cleared.statusCode());
		assertTrue(storedIncidents(host).isEmpty());
		assertEquals(404, host.get("/console/exceptions/" + time.group(1) + "/infodump.zip").statusCode());
		host.stop();
	}

	@Test
	void maintenanceActionsLeaveIncidents() throws Exception {
		TestHost host = new TestHost(dir, "{}").start();
		for (Object event : List.of(new ImminentUserRebootEvent(), new ImminentUserPoweroffEvent(), new ImminentUserRestartEvent(),
				new ImminentProcessingAgentRestartEvent(new MediaProcessingModule(4242, List.of())),
				new ImminentProcessingAgentRestartEvent(null))) {
			host.host.getProcessor().publish(event);
		}
		StringBuilder stored = new StringBuilder();
		for (Path incident : storedIncidents(host))
			stored.append(Files.readString(incident));
		for (String message : List.of("User initiated operating system reboot", "User initiated recorder power-off",
				"User initiated CaptureCast service restart", "Processing Agent PID 4242 was restarted",
				"Processing Agent PID <n/a> was restarted")) {
			// All reports are read into one string, so each message only has to appear in some
			// stored report; the message is also the assertion's failure text.
			assertTrue(stored.toString().contains("\"message\":\"" + message + "\""), message);
		}
		host.stop();
	}

	@Test
	void withoutExceptionLoggingNoIncidentsAreKeptOrServed() throws Exception {
		// With log-exceptions false, neither incident events nor maintenance events create the
		// plug-in's storage folder, and the exceptions resource is not served.
		TestHost host = new TestHost(dir, "{\"log-exceptions\": false}").start();
		host.host.getProcessor().publish(new IncidentEvent(new IncidentReport("ignored")));
		host.host.getProcessor().publish(new ImminentUserRebootEvent());
		assertFalse(new File(dir, "storage/ConsolePlugin").exists());
		assertEquals(404, host.get("/console/exceptions").statusCode());
		host.stop();
	}

	@Test
	void evalIsOffUnlessEnabled() throws Exception {
		TestHost host = new TestHost(dir, "{}").start();
		// If this were evaluated it would set a JVM-wide system property, so a null property
		// proves nothing ran, besides the 404.
		HttpResponse<String> refused = host.post("/console/eval", "code", "java.lang.System.setProperty('console.evaluated', 'yes')");
		assertEquals(404, refused.statusCode());
		assertNull(System.getProperty("console.evaluated"));
		host.stop();
	}

	@Test
	void glancesRequestsAreProxiedToTheLocalGlancesServer() throws Exception {
		HttpServer glances = HttpServer.create(new InetSocketAddress("127.0.0.1", 61208), 0);
		glances.createContext("/", exchange -> {
			byte[] body = ("glances saw " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Glances", "yes");
			// The unusual status 203 and the extra header show that the proxy relays status and
			// headers as received.
			exchange.sendResponseHeaders(203, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		glances.start();
		try {
			TestHost host = new TestHost(dir, "{}").start();
			// The /console/glances prefix is stripped and the rest, query included, is forwarded:
			// /console/glances/api/3/cpu?x=1 reaches Glances as /api/3/cpu?x=1.
			HttpResponse<String> proxied = host.get("/console/glances/api/3/cpu?x=1");
			assertEquals(203, proxied.statusCode());
			assertEquals("glances saw /api/3/cpu?x=1", proxied.body());
			assertEquals("yes", proxied.headers().firstValue("X-Glances").get());
			host.stop();
		} finally {
			glances.stop(0);
		}
	}
}
