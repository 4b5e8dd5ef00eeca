package cattura.agents.configuration.model.proxies;

import java.io.File;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's environment: the folders and settings files under one data folder.
 */
public class EnvironmentProxy extends Proxy {
	public static final String NAME = "EnvironmentProxy";
	private final File _dataDirectory;

	public EnvironmentProxy(File dataDirectory) {
		super(NAME);
		_dataDirectory = dataDirectory;
	}

	public File getStorageDirPath() {
		return new File(_dataDirectory, "storage");
	}

	public File getLogPath() {
		return new File(_dataDirectory, "logs");
	}

	public List<File> getSystemSettingsFilePaths() {
		return List.of(new File(_dataDirectory, "system-settings.json"));
	}

	public List<File> getUserSettingsFilePaths() {
		return List.of(new File(_dataDirectory, "user-settings.json"));
	}
}
