/*
 * Exercises the console's pages on one host shared by every test: it is started once before the
 * class runs and stopped after. The user settings enable eval and name the unit "Studio 4". Tests
 * write into the same data folder: system settings, an extra log file, and a script in htdocs.
 * They then read back pages, JSON answers, event streams and files through TestHost. System log
 * views and LogReader are also built directly on folders of the test's own.
 */
package cattura.web.console;

import cattura.web.console.webservice.SystemLogViewService;
import cattura.web.console.webservice.helpers.LogReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The console's pages on one host with eval enabled.
 */
class ConsoleServicesTest {
	@TempDir
	static File dir;
	static TestHost host;

	@BeforeAll
	static void start() throws Exception {
		host = new TestHost(dir, "{\"enable-eval\": true, \"unit-name\": \"Studio 4\"}").start();
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	@Test
	void consolePageIsFilledInScriptsRunAndMissingFilesFallThrough() throws Exception {
		HttpResponse<String> redirect = host.get("/console");
		assertEquals(302, redirect.statusCode());
		// The redirect target is relative, "console/", not an absolute URL as for the login
		// redirect.
		assertEquals("console/", redirect.headers().firstValue("Location").get());
		String page = host.get("/console/").body();
		assertTrue(page.contains("<h2>Studio 4</h2>"));
		assertTrue(page.contains("var enableEval = true;"));
		// No ${...} placeholder may be left in the page unreplaced.
		assertFalse(page.contains("${"));

		File script = new File(host.plugin, "htdocs/echo");
		// An executable file in htdocs is run rather than served. The query arrives as JSON in
		// PARAMETERS and its output is the body: tone=a%20b gives {"tone":"a b"} plus echo's
		// newline.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$PARAMETERS\"\n");
		script.setExecutable(true);
		assertEquals("{\"tone\":\"a b\"}\n", host.get("/console/echo?tone=a%20b").body());
		assertEquals(404, host.get("/console/missing.html").statusCode());
	}

	@Test
	void threadsListTheAgentsProcesses() throws Exception {
		long pid = ProcessHandle.current().pid();
		// The ?pids form answers with a JSON array of two PIDs, both the current process's here.
		assertEquals("[" + pid + "," + pid + "]", host.get("/console/threads?pids").body());
		String page = host.get("/console/threads").body();
		assertTrue(page.contains("Publishing module, PID " + pid));
		assertTrue(page.contains("<td>" + pid + "</td>"));
	}

	@Test
	void liveLogStreamsNewRecords() throws Exception {
		var stream = host.events("/console/log");
		String entry = null;
		// records logged before the stream is open are not sent
		for (int attempt = 0; attempt < 50 && entry == null; attempt++) {
			Logger.getLogger("test").warning("live log marker");
			for (String line = stream.poll(200, TimeUnit.MILLISECONDS); line != null && entry == null; line = stream.poll(200, TimeUnit.MILLISECONDS))
				entry = line.contains("live log marker") ? line : null;
		}
		assertTrue(entry.contains("\"level\":\"WARNING\""));
	}

	@Test
	void pluginsPageListsPluginsAndReportsInstallsEscaped() throws Exception {
		// The title <b>rec</b> is sent URL-encoded and must come back HTML-escaped; type
		// configurator is reported as a "plugin".
		String installed = host.get("/console/plugins?success=true&type=configurator&title=%3Cb%3Erec%3C/b%3E").body();
		assertTrue(installed.contains("plugin \"&lt;b&gt;rec&lt;/b&gt;\" was installed successfully. You may need to restart the CaptureCast service"));
		assertTrue(installed.contains("<li>log-downloader-plugin</li>"));
		assertTrue(installed.contains("<li>" + ConsolePlugin.NAME + "</li>"));
		// A failed install of type processor is worded "media processing plugin ... was not
		// installed successfully".
		assertTrue(host.get("/console/plugins?success=false&type=processor&title=x").body()
				.contains("media processing plugin \"x\" was not installed successfully. </div>"));
	}

	@Test
	void settingsAreShownAndOnlyValidJsonIsWritten() throws Exception {
		File system = new File(dir, "system-settings.json");
		Files.writeString(system.toPath(), "{\"shown\": 1}");
		String page = host.get("/console/settings").body();
		// The file content is shown HTML-escaped, and the user settings, holding "Studio 4", are
		// shown too.
		assertTrue(page.contains("{&quot;shown&quot;: 1}") && page.contains("Studio 4"));

		assertEquals(200, host.post("/console/settings", "type", "system", "content", "{\"written\": 2}").statusCode());
		// A valid write stores the content verbatim, spacing and all.
		assertEquals("{\"written\": 2}", Files.readString(system.toPath()));
		HttpResponse<String> invalid = host.post("/console/settings", "type", "user", "content", "{no");
		// Invalid JSON answers 500 with an err object, and an unknown type gets its own err
		// message.
		assertEquals(500, invalid.statusCode());
		assertEquals("{\"err\":\"Content must be valid JSON\"}", invalid.body());
		HttpResponse<String> unknown = host.post("/console/settings", "type", "other", "content", "{}");
		assertEquals("{\"err\":\"Invalid type specified\"}", unknown.body());
		// Neither rejected request changed the system file, and the user file still holds the
		// original settings.
		assertEquals("{\"written\": 2}", Files.readString(system.toPath()));
		assertTrue(Files.readString(new File(dir, "user-settings.json").toPath()).contains("Studio 4"));
	}

	@Test
	void evalAnswersWithJson() throws Exception {
		// Results come back as JSON: the number 42 bare, and a script object as a JSON object.
		assertEquals("42", host.post("/console/eval", "code", "6 * 7").body());
		assertEquals("{\"unit\":\"Studio 4\"}", host.post("/console/eval", "code", "({unit: 'Studio ' + (2 + 2)})").body());
	}

	@Test
	void applicationLogViewListsAndShowsLogs() throws Exception {
		// The host's log file is found by its .log.0 suffix; stripping it gives the name the log
		// view uses.
		String name = new File(dir, "logs").list((folder, file) -> file.endsWith(".log.0"))[0].replace(".log.0", "");
		assertTrue(host.get("/console/logs/cattura").body().contains("data-log=\"" + name + "\""));
		// The list holds one entry per generation, with its number and the time of its first
		// record.
		assertTrue(host.get("/console/logs/cattura/" + name + "/list").body().matches("\\[\\{\"number\":0,\"time\":\"\\d{4}-\\d\\d-\\d\\d .*\"}]"));
		assertTrue(host.get("/console/logs/cattura/" + name + "/0").body().contains("Glances process launched"));

		// a log without a generation number is listed after the numbered ones of its date
		Files.writeString(new File(dir, "logs/" + name + ".log").toPath(), "2026-12-12 10:00:00 UTC INFO unnumbered\n");
		assertTrue(host.get("/console/logs/cattura").body().contains("data-log=\"" + name + "\""));
		assertTrue(host.get("/console/logs/cattura/" + name + "/list").body().endsWith(",{\"number\":1,\"time\":\"2026-12-12 10:00:00 UTC\"}]"));
		assertTrue(host.get("/console/logs/cattura/" + name + "/1").body().contains("unnumbered"));
	}

	@Test
	void systemLogViewsListNewestFirstAndServePlainOrGzippedLogs(@TempDir File logs) throws Exception {
		assertTrue(host.get("/console/logs/kernel").body().contains("Log Files"));

		Files.writeString(new File(logs, "app.log").toPath(), "plain lines");
		// Only the gzipped file is compressed, to show the view decompresses when serving.
		try (GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(new File(logs, "app.log.1.gz")))) {
			gzip.write("zipped lines".getBytes(StandardCharsets.UTF_8));
		}
		Files.writeString(new File(logs, "other.txt").toPath(), "");
		// Setting app.log's modification time to 1000 ms after the epoch makes it older than the
		// .gz file just written.
		new File(logs, "app.log").setLastModified(1000);
		// The view is added at /logs over the test's folder with the glob app.log*, so other.txt
		// does not match.
		host.host.getWebServer().add(new SystemLogViewService(host.host.getPlugin(), "/logs", logs, "app.log*"));
		String listing = host.get("/logs").body();
		// The newer app.log.1.gz is listed before the older app.log.
		assertTrue(listing.indexOf("app.log.1.gz") < listing.indexOf("'>app.log<"));
		assertFalse(listing.contains("other.txt"));
		assertEquals("plain lines", host.get("/logs/app.log").body());
		assertEquals("zipped lines", host.get("/logs/app.log.1.gz").body());
	}

	@Test
	void logReaderFallsBackToItsScriptAndFailsWithIt(@TempDir File folder) throws Exception {
		// A folder can't be read as a log, and falling back to the copied read_log script fails as
		// well, giving a SecurityException.
		assertThrows(SecurityException.class, () -> new LogReader(new File(host.plugin, "scripts/read_log")).read(folder));
		File script = new File(folder, "echo_log");
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"read $1\"\n");
		script.setExecutable(true);
		File missing = new File(folder, "missing.log");
		// For a missing file the reader runs the given script with the file's absolute path as $1
		// and returns the script's output bytes.
		assertArrayEquals(("read " + missing.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8), new LogReader(script).read(missing));
	}
}
