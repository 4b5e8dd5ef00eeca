package cattura.agents.configuration.model.vos.tasks;

import cattura.utils.settings.Settings;

import java.io.File;

/**
 * Stand-in for the host program's base of storage purge tasks: purging is on when the user settings set
 * {@code purge-disk-space-percentage}, and space is low when a partition has less free space than that share.
 */
public abstract class StoragePurgeTask implements Runnable {
	private final Settings _settings;

	protected StoragePurgeTask(Settings settings) {
		_settings = settings;
	}

	public boolean isPurgeEnabled() {
		return _settings.getInteger("purge-disk-space-percentage").isPresent();
	}

	public boolean isLowDiskSpace(File file) {
		return 100.0 * file.getUsableSpace() / file.getTotalSpace() < _settings.getInteger("purge-disk-space-percentage").orElse(0);
	}

	public boolean isLowDiskSpace() {
		return isLowDiskSpace(new File("."));
	}
}
