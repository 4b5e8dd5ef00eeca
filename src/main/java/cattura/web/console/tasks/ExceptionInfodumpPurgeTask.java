/*
 * Deletes exception infodump archives when the inherited purge settings allow it. A run does
 * nothing unless purging is enabled. If disk space is already low, it logs the configured
 * threshold. It then walks the dump directory and deletes, in path order, each .zip file for which
 * the inherited per-file low-disk-space check holds.
 */
package cattura.web.console.tasks;

import cattura.agents.configuration.model.vos.tasks.StoragePurgeTask;
import cattura.utils.settings.Settings;

import com.google.common.collect.Streams;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jodd.io.FileNameUtil;

@SuppressWarnings("FieldCanBeLocal")
public class ExceptionInfodumpPurgeTask extends StoragePurgeTask {
	private static final Logger LOGGER = Logger.getLogger(ExceptionInfodumpPurgeTask.class.getName());
	private final File _exceptionDumpDirectory;
	private final Settings _settings;

	public ExceptionInfodumpPurgeTask(Settings settings, File exceptionDumpDirectory) {
		super(settings);
		_settings = settings;
		_exceptionDumpDirectory = exceptionDumpDirectory;
	}

	@Override
	public void run() {
		if (!isPurgeEnabled()) {
			return;
		}

		LOGGER.log(Level.INFO, "Running exception infodump purge task");
		if (isLowDiskSpace()) {
			LOGGER.log(
					Level.INFO,
					" --> Purging exception infodumps in order to free up disk space above [{0}%]",
					new Object[] { _settings.getInteger("purge-disk-space-percentage").get() }
			);
		}

		for (File infodump : getExceptionInfodumpsSorted()) {
			if (isPurgeable(infodump)) {
				LOGGER.log(Level.INFO, " ----> Purging exception infodump [{0}]", new Object[] { infodump });
				infodump.delete();
			}
		}
	}

	private boolean isPurgeable(File file) {
		return isLowDiskSpace(file);
	}

	/**
	 * Traversal starts at the dump directory itself and keeps only regular files whose extension
	 * is exactly "zip", so "ZIP" is skipped. The files are sorted by File's natural lexicographic
	 * path order. A directory with no such files yields an empty list.
	 */
	private List<File> getExceptionInfodumpsSorted() {
		return Streams
				.stream(Files.fileTraverser().breadthFirst(_exceptionDumpDirectory))
				.filter(File::isFile)
				.filter(file -> FileNameUtil.getExtension(file.getName()).equals("zip"))
				.sorted()
				.collect(Collectors.toList());
	}
}
