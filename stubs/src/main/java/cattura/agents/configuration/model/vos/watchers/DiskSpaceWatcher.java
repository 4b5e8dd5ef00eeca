package cattura.agents.configuration.model.vos.watchers;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host program's maintenance task that watches the free space of a folder's partition.
 */
public class DiskSpaceWatcher implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(DiskSpaceWatcher.class.getName());
	private final File _directory;
	private final long _thresholdBytes;

	public DiskSpaceWatcher(File directory, long thresholdBytes) {
		_directory = directory;
		_thresholdBytes = thresholdBytes;
	}

	public boolean isDiskSpaceLow() {
		return _directory.getUsableSpace() < _thresholdBytes;
	}

	@Override
	public void run() {
		if (isDiskSpaceLow())
			LOGGER.log(Level.WARNING, "Disk space is low under {0}", _directory);
	}
}
