/*
 * Checks the infodump purge task and ExceptionDumper directly, without a web host. The dumper runs
 * on a bare PureMVC facade holding only the proxies each test registers. Files on disk are the
 * evidence: infodumps deleted or kept, and reports reloaded from the dumps folder after the
 * dumper's cache is invalidated.
 */
package cattura.web.console;

import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;
import cattura.utils.settings.Settings;
import cattura.web.console.tasks.ExceptionInfodumpPurgeTask;
import cattura.web.console.webservice.helpers.ExceptionDumper;

import com.google.common.collect.ImmutableListMultimap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.puremvc.java.multicore.patterns.facade.Facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExceptionDumpRulesTest {
	private static final Logger LOGGER = Logger.getLogger(ExceptionDumpRulesTest.class.getName());

	@TempDir
	File dir;

	@Test
	void purgeDeletesInfodumpsOnlyBelowTheConfiguredFreeSpace() throws Exception {
		// Each setting gets its own dumps folder. At 100 percent, free space is always below the
		// limit, so the infodump is purged. At 0 percent, and with no setting, it is kept.
		for (String settings : List.of("{\"purge-disk-space-percentage\": 100}", "{\"purge-disk-space-percentage\": 0}", "{}")) {
			File dumps = Files.createTempDirectory(dir.toPath(), "dumps").toFile();
			File infodump = new File(dumps, "2026/12/12/report/infodump.zip");
			infodump.getParentFile().mkdirs();
			Files.writeString(infodump.toPath(), "zip");
			File report = new File(dumps, "2026/12/12/report.json");
			Files.writeString(report.toPath(), "{}");
			File settingsFile = new File(dumps, "settings.json");
			Files.writeString(settingsFile.toPath(), settings);

			new ExceptionInfodumpPurgeTask(new Settings(settingsFile), dumps).run();
			// The infodump exists only when the setting lacks "100"; the report .json survives in
			// every case.
			assertEquals(!settings.contains("100"), infodump.exists(), settings);
			assertTrue(report.exists());
		}
	}

	@Test
	void dumpsAreReloadedAfterInvalidationAndGetNoInfodumpWithoutItsPrerequisites() throws Exception {
		// A random key gives each test its own facade instance.
		Facade facade = new Facade(UUID.randomUUID().toString());
		PluginProxy plugins = new PluginProxy();
		MaintenanceTaskProxy tasks = new MaintenanceTaskProxy();
		facade.registerProxy(plugins);
		facade.registerProxy(tasks);
		File dumps = new File(dir, "dumps");
		ExceptionDumper dumper = new ExceptionDumper(facade, dumps, true, LOGGER);
		assertTrue(dumper.getDumpedReports().isEmpty());

		// Without a log-downloader-plugin registered there is nothing to build an infodump from.
		assertTrue(dump(dumper, "no log downloader").getAttachments().isEmpty());
		// A fake log-downloader-plugin whose createLogArchiveForIncident writes a new zip into the
		// test folder and returns it; the dumper stores it as infodump.zip.
		plugins.add(new PluginInfo<>("log-downloader-plugin", dir, ImmutableListMultimap.of("createLogArchiveForIncident",
				arguments -> Files.writeString(new File(dir, UUID.randomUUID() + ".zip").toPath(), "zip").toFile())));
		// Passing false for the third argument disables infodumps even with the plug-in present.
		assertTrue(dump(new ExceptionDumper(facade, dumps, false, LOGGER), "dumps disabled").getAttachments().isEmpty());
		assertEquals("infodump.zip", dump(dumper, "attached").getAttachments().get(0).getName());
		// A DiskSpaceWatcher with limit Long.MAX_VALUE is registered; its first run is an hour
		// away, so it does not run during the test.
		tasks.builder().withTitle("watcher").withRunnable(new DiskSpaceWatcher(dir, Long.MAX_VALUE)).withInterval(Duration.ofHours(1)).submit();
		assertTrue(dump(dumper, "low disk").getAttachments().isEmpty());

		// Three, not four: the "dumps disabled" report was written by the other dumper, so it is
		// not in this one's cache until the cache is invalidated and the folder reread.
		assertEquals(3, dumper.getDumpedReports().size());
		dumper.invalidateCache();
		assertEquals(4, dumper.getDumpedReports().size());
		// The reloaded "attached" report still carries its attachment.
		assertFalse(dumper.getDumpedReports().values().stream().filter(report -> report.getData().get("message").equals("attached"))
				.findAny().get().getAttachments().isEmpty());
	}

	@Test
	void incidentsOfOneExceptionClassWithinASecondAreEachKeptOnDisk() throws Exception {
		ExceptionDumper dumper = new ExceptionDumper(new Facade(UUID.randomUUID().toString()), new File(dir, "dumps"), false, LOGGER);
		for (int i = 0; i < 5; i++) {
			Thread.sleep(5);
			// Five reports of one exception class, each 5 ms apart, must each get its own stored
			// file.
			dumper.dump(new IncidentReport(new IllegalStateException("fault " + i)));
		}
		dumper.invalidateCache();
		assertEquals(5, dumper.getDumpedReports().size());
	}

	private static ExceptionDumper.SerializedIncidentReport dump(ExceptionDumper dumper, String message) throws Exception {
		// reports are keyed by the millisecond of their dump
		Thread.sleep(5);
		return dumper.dump(new IncidentReport(message)).get();
	}
}
