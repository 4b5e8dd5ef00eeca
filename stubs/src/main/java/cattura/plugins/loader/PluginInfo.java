package cattura.plugins.loader;

import cattura.utils.io.wrappers.FileWrapper;

import java.io.File;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Stand-in for the host program's record of a loaded plugin: its name, resource folder and logger.
 */
public class PluginInfo {
	@Getter
	private final String _name;
	private final File _resourceDirectory;

	public PluginInfo(String name, File resourceDirectory) {
		_name = name;
		_resourceDirectory = resourceDirectory;
	}

	public Resource getResource(String... path) {
		return new Resource(_resourceDirectory, path);
	}

	public Logger getLogger() {
		return Logger.getLogger(_name);
	}

	/**
	 * A file under a plugin's resource folder.
	 */
	public static class Resource extends FileWrapper {
		public Resource(File parent, String... names) {
			super(parent, names);
		}

		@Override
		public Resource getChild(String... names) {
			return new Resource(this, names);
		}
	}
}
