package cattura.agents.configuration.model.proxies;

import java.util.Date;

import lombok.Getter;
import lombok.Value;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's updater, which knows the running version.
 */
public class UpdaterProxy extends Proxy {
	public static final String NAME = "UpdaterProxy";
	@Getter
	private final VersionInfo _versionInfo;

	public UpdaterProxy(VersionInfo versionInfo) {
		super(NAME);
		_versionInfo = versionInfo;
	}

	@Value
	public static class VersionInfo {
		String _currentVersion;
		String _buildNumber;
		Date _lastUpdated;
		String _buildCodename;
	}
}
