package cattura.agents.configuration.model.utilities;

import cattura.utils.io.ProcessHelper;

/**
 * Stand-in for the host program's process helpers.
 */
public final class ProcessUtilities {
	private ProcessUtilities() {
	}

	/**
	 * @return The process run as root: unchanged when this program is root already, else through {@code sudo -n}.
	 */
	public static ProcessHelper createPrivilegedProcess(ProcessHelper process) {
		if ("root".equals(System.getProperty("user.name")))
			return process;
		return new ProcessHelper("sudo").clone("-n").clone(process.getCommand().toArray(new String[0]));
	}
}
