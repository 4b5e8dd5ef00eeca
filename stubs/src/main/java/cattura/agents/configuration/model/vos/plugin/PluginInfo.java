package cattura.agents.configuration.model.vos.plugin;

import cattura.processor.engine.service.ServiceInspector;

import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the host program's record of a configuration plugin, with the services it offers by name.
 *
 * @param <T> The type of the plugin.
 */
public class PluginInfo<T> extends cattura.plugins.loader.PluginInfo {
	private final ListMultimap<String, ServiceInspector.Service> _services;

	public PluginInfo(String name, File resourceDirectory, ListMultimap<String, ServiceInspector.Service> services) {
		super(name, resourceDirectory);
		_services = services;
	}

	public List<ServiceInspector.Service> getServicesByName(String name) {
		return _services.get(name);
	}
}
