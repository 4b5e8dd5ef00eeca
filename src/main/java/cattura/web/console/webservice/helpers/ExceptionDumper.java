/*
 * Writes incident reports as JSON files in dated folders under a log directory, each with an
 * attachments folder that may hold an info dump zip. It also keeps a soft-cached map, keyed by
 * date, of the newest reports read back from disk. dump hashes an incident and refuses it if it
 * matches the one before it, then writes the file, builds the attachments and registers the
 * report. The report goes into the loaded cache, or into a pending map while innerLoadExceptions
 * (the cache loader) is scanning. clear and invalidateCache reset the cache, and clear also
 * empties the log directory.
 */
package cattura.web.console.webservice.helpers;

import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.utilities.PathUtilities;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;
import cattura.processor.engine.service.ServiceInspector;
import cattura.utils.data_structures.Cached;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;
import com.google.common.io.Files;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jodd.exception.ExceptionUtil;
import jodd.io.FileNameUtil;
import jodd.io.FileUtil;
import jodd.io.findfile.FindFile;

import lombok.Data;
import lombok.SneakyThrows;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class ExceptionDumper {
	/*<editor-fold desc="Fields">*/
	private static final int MAX_EXCEPTION_LOGS_TO_LOAD = 100;
	/**
	 * The digest is used only for equality against the previous incident, so a long hash keeps
	 * accidental matches between different incidents negligible.
	 */
	private static final HashFunction EXCEPTION_HASHER = Hashing.sha512();

	/**
	 * While set, dump queues reports in _throwablesToAdd and invalidateCache returns without doing
	 * anything.
	 */
	private volatile boolean _isLoadingThrowables = false;
	private final Cached.Soft<Map<Date, SerializedIncidentReport>> _throwables = Cached.Soft.make(this::innerLoadExceptions);
	/**
	 * Reports dumped during a running load, merged into the load result at its end and then
	 * cleared, so they are not lost between the disk scan and the cache being filled.
	 */
	private final Map<Date, SerializedIncidentReport> _throwablesToAdd = Collections.synchronizedMap(Maps.newLinkedHashMap());

	private final FileWrapper _logDir;
	private final JSON _json = new JSON.Default();
	private final Facade _facade;
	private final Logger _logger;
	private final boolean _attachLogDumps;

	/**
	 * Holds only the most recent hash, so the sequence A, A refuses the second A while A, B, A
	 * dumps all three.
	 */
	private volatile HashCode _lastLoggedHash;
	/*</editor-fold>*/

	/*<editor-fold desc="Constructor">*/
	public ExceptionDumper(Facade facade, File logDirectory, boolean attachLogDumps, Logger logger) {
		_facade = facade;
		_logDir = new FileWrapper(logDirectory);
		_logger = logger;
		_logDir.mkdirs();
		_attachLogDumps = attachLogDumps;
	}
	/*</editor-fold>*/

	/*<editor-fold desc="Public Interface">*/
	public Optional<SerializedIncidentReport> dump(IncidentReport incident) {
		// Only the message and exception chain text are hashed; level, metadata and timestamp are
		// ignored, and two incidents with neither message nor exception hash alike, so the second
		// is refused.
		HashCode hash = EXCEPTION_HASHER.hashObject(incident, (IncidentReport reported, PrimitiveSink sink) -> {
			if (reported.getMessage() != null)
				sink.putString(reported.getMessage(), Charsets.UTF_8);
			if (reported.getException() != null)
				sink.putString(ExceptionUtil.exceptionChainToString(reported.getException()), Charsets.UTF_8);
		});
		if (_lastLoggedHash != null && _lastLoggedHash.equals(hash)) {
			_logger.log(Level.WARNING, "Refused to dump incident {0} because it appears to be identical to the previous.", new Object[] {
					MoreObjects.firstNonNull(incident.getMessage(), incident.getException() != null ?
							MoreObjects.firstNonNull(incident.getException().getLocalizedMessage(), incident.getException().getClass().getName()) :
							"<no message>") });
			return Optional.empty();
		}
		_lastLoggedHash = hash;

		Date now = new Date();
		Map serialized = incidentToSerialized(now, incident);
		FileWrapper parentDir = _logDir.getChild(PathUtilities.createPathForDate(now));
		parentDir.mkdirs();
		// File name is the date text with spaces and colons replaced by underscores, plus the
		// milliseconds of the dump and the exception class name, or the incident timestamp when
		// there is no exception.
		FileWrapper jsonFile = parentDir.getChild(
				now.toString().replace(" ", "_").replace(":", "_") + "_" + now.getTime() % 1000 + "_" +
						(incident.getException() != null ? incident.getException().getClass().getName() : incident.getTimestamp()) +
						".json");
		jsonFile.write(_json.stringify(serialized).getOrRethrow());
		File attachmentsDir = createAttachmentsForIncidentReport(incident, jsonFile);
		// listFiles returns null if the directory cannot be listed, which becomes an empty
		// attachment list.
		SerializedIncidentReport report = new SerializedIncidentReport(jsonFile, serialized, Optional.ofNullable(attachmentsDir.listFiles()).map(Arrays::asList).orElse(Collections.emptyList()));
		// When the cache is neither loaded nor loading, nothing is recorded because the next load
		// reads the new file from disk. Two dumps in the same millisecond share a Date key and the
		// later replaces the earlier.
		if (_throwables.isLoaded())
			_throwables.get().put(now, report);
		else if (_isLoadingThrowables)
			_throwablesToAdd.put(now, report);
		return Optional.of(report);
	}

	/**
	 * Deletes every dumped file and folder under the log directory. The last logged hash is kept,
	 * so an incident identical to the last one is still refused.
	 */
	public void clear() {
		_throwables.ifLoadedThen(Map::clear);
		clearLoggedExceptions();
	}

	/**
	 * Clearing before invalidating also empties any map a caller got earlier from
	 * getDumpedReports. The next get runs a fresh disk scan.
	 */
	public void invalidateCache() {
		if (_isLoadingThrowables)
			return;
		_throwables.ifLoadedThen(Map::clear);
		_throwables.invalidate();
		_isLoadingThrowables = false;
		_throwablesToAdd.clear();
	}

	/**
	 * The first call, or the first after invalidation, runs the full disk scan on the calling
	 * thread.
	 */
	public Map<Date, SerializedIncidentReport> getDumpedReports() {
		return _throwables.get();
	}
	/*</editor-fold>*/

	/*<editor-fold desc="Helper Methods">*/
	private Map incidentToSerialized(Date time, IncidentReport incident) {
		// Guava's builder rejects null values, which is why exception and message are added only
		// when present.
		ImmutableMap.Builder builder = ImmutableMap.builder()
				.put("time", time.getTime())
				.put("level", incident.getLevel().getName())
				.put("metadata", incident.getMetadata());

		if (incident.getException() != null)
			builder.put("exception", exceptionToSerialized(time, incident.getException()));
		if (incident.getMessage() != null)
			builder.put("message", incident.getMessage());

		return builder.build();
	}

	private Map exceptionToSerialized(Date time, Throwable throwable) {
		StringWriter out = new StringWriter();
		throwable.printStackTrace(new PrintWriter(out));
		return ImmutableMap.builder()
				.put("time", time.getTime())
				.put("type", throwable.getClass().getName())
				.put("message", MoreObjects.firstNonNull(throwable.getLocalizedMessage(), "<no message>"))
				.put("text", out.toString())
				.build();
	}

	private File createAttachmentsForIncidentReport(IncidentReport incident, File reportFile) {
		// The attachments folder is the report path minus its extension, for example a file named
		// report.json gets a folder named report. innerLoadExceptions uses the same rule to find
		// attachments.
		File attachmentsDir = new File(FileNameUtil.removeExtension(reportFile.getAbsolutePath()));
		attachmentsDir.mkdirs();

		// Copy failures are logged and not thrown, so the report is still returned, possibly with
		// an empty attachments folder.
		createInfoDumpForIncident(incident).ifPresent(tempLogFile -> {
			try {
				File infodumpFile = new File(attachmentsDir, "infodump.zip");
				Files.copy(tempLogFile, infodumpFile);
				_logger.log(Level.INFO, "Info dump generated at [{0}]", infodumpFile);
			} catch (Exception exception) {
				LogRecord record = new LogRecord(Level.WARNING, "Was unable to attach info dump to incident [{0}].");
				record.setThrown(exception);
				record.setParameters(new Object[] { reportFile });
				_logger.log(record);
			}
		});

		return attachmentsDir;
	}

	/**
	 * Returns empty if dumps are disabled, the plugin or its service is missing, disk space is
	 * low, the service returns null, or the call fails.
	 */
	public Optional<File> createInfoDumpForIncident(IncidentReport incident) {
		if (!_attachLogDumps) {
			_logger.log(Level.WARNING, "Not attaching info dump for incident because it is disabled.");
			return Optional.empty();
		}
		PluginProxy pluginProxy = (PluginProxy) _facade.retrieveProxy(PluginProxy.NAME);
		PluginInfo<?> logDownloaderPluginInfo = pluginProxy.getPluginInfo("log-downloader-plugin").orElse(null);
		if (logDownloaderPluginInfo == null) {
			_logger.log(Level.WARNING, "Was unable to generate info dump for incident because log downloader plugin is unavailable.");
			return Optional.empty();
		}

		MaintenanceTaskProxy maintenanceTaskProxy = (MaintenanceTaskProxy) _facade.retrieveProxy(MaintenanceTaskProxy.NAME);
		DiskSpaceWatcher diskSpaceWatcher = maintenanceTaskProxy.get(DiskSpaceWatcher.class).orElse(null);
		// A missing watcher is treated as enough disk space.
		if (diskSpaceWatcher != null && diskSpaceWatcher.isDiskSpaceLow()) {
			_logger.log(Level.WARNING, "Not generating info dump for incident because disk space is low.");
			return Optional.empty();
		}

		try {
			// get(0) throws IndexOutOfBoundsException when the plugin has no service of that name,
			// which the first catch reports.
			ServiceInspector.Service service = logDownloaderPluginInfo.getServicesByName("createLogArchiveForIncident").get(0);
			return Optional.ofNullable((File) service.invoke(ImmutableMap.of("incident", incident)));
		} catch (IndexOutOfBoundsException exception) {
			_logger.log(Level.WARNING, "Was unable to generate info dump for incident because log downloader plugin does not have log archive service.");
		} catch (Exception exception) {
			LogRecord record = new LogRecord(Level.WARNING, "Was unable to generate info dump for incident.");
			record.setThrown(exception);
			_logger.log(record);
		}
		return Optional.empty();
	}

	private Map<Date, SerializedIncidentReport> innerLoadExceptions() {
		_logger.log(Level.INFO, "Beginning to load exception dumps");
		_isLoadingThrowables = true;
		Map<Date, SerializedIncidentReport> loadedExceptions = Maps.newTreeMap();

		// Files are sorted newest first, so when the cap is reached the oldest dumps are the ones
		// skipped.
		FindFile finder = new FindFile() {
			protected boolean acceptFile(File file) {
				return file.isFile() && file.getName().endsWith(".json");
			}
		}.searchPath(_logDir).recursive(true).sortByTimeDesc();

		for (
				File file = finder.nextFile();
				file != null;
				file = finder.nextFile()) {
			try {
				// Unreadable files are never put into the map, so they do not count toward the
				// 100-file limit.
				if (loadedExceptions.size() >= MAX_EXCEPTION_LOGS_TO_LOAD) {
					_logger.log(Level.WARNING, "Reached the maximum number of exceptions to load ({0})", MAX_EXCEPTION_LOGS_TO_LOAD);
					break;
				}

				Map serialized = _json.parse(Files.toString(file, Charsets.UTF_8), Map.class).getOrRethrow();
				// The key comes from the stored time field, not the file date. The TreeMap keeps
				// reports in chronological order.
				Date date = new Date(((Number) serialized.get("time")).longValue());
				File attachmentsDir = new File(FileNameUtil.removeExtension(file.getAbsolutePath()));

				List<File> attachments = attachmentsDir.isDirectory() ? Arrays.asList(attachmentsDir.listFiles()) : Collections.emptyList();
				loadedExceptions.put(date, new SerializedIncidentReport(file, serialized, attachments));
			} catch (Exception exception) {
				_logger.log(Level.WARNING, "Failed to load exception from file [" + file + "]", exception);
			}
		}

		// Locking the synchronized map's own monitor keeps a concurrent put from dump from
		// slipping in between the merge and the clear.
		synchronized (_throwablesToAdd) {
			loadedExceptions.putAll(_throwablesToAdd);
			_throwablesToAdd.clear();
		}
		_logger.log(Level.INFO, "{0} exception dumps loaded", loadedExceptions.size());
		_isLoadingThrowables = false;

		// Wrapped because dump adds to this map from other threads after loading.
		return Collections.synchronizedMap(loadedExceptions);
	}

	@SneakyThrows
	private void clearLoggedExceptions() {
		// SneakyThrows lets an IOException from cleaning the directory propagate without being
		// declared.
		FileUtil.cleanDir(_logDir);
	}

	/*</editor-fold>*/

	/**
	 * A {@link SerializedIncidentReport} represents an {@link IncidentReport} which has been written to disk in a serialized format.
	 */
	@Data
	public static class SerializedIncidentReport {

		private final File _file;
		private final Map _data;
		private final List<File> _attachments;

		/**
		 * The constructor property names let bean-based serializers rebuild the report from its
		 * file, data and attachments properties.
		 */
		@ConstructorProperties({ "file", "data", "attachments" })
		public SerializedIncidentReport(File file, Map data, List<File> attachments) {
			_file = file;
			_data = data;
			_attachments = attachments;
		}
	}
}
