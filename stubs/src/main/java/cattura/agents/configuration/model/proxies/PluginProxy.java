package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.plugin.PluginInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's registry of loaded configuration plugins.
 */
public class PluginProxy extends Proxy {
	public static final String NAME = "PluginProxy";
	private final Map<String, PluginInfo> _plugins = new ConcurrentSkipListMap<>();

	public PluginProxy() {
		super(NAME);
	}

	public void add(PluginInfo info) {
		_plugins.put(info.getName(), info);
	}

	public Optional<PluginInfo> getPluginInfo(String name) {
		return Optional.ofNullable(_plugins.get(name));
	}

	public Collection<PluginInfo> getPluginInfos() {
		return _plugins.values();
	}
}
