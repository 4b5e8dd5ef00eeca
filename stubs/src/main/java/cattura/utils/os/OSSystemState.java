package cattura.utils.os;

/**
 * Stand-in for the host program's operating system facts, from {@code os.name}.
 */
public final class OSSystemState {
	private OSSystemState() {
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	public static boolean isMac() {
		return getOSName().toLowerCase().startsWith("mac");
	}

	public static boolean isWindows() {
		return getOSName().toLowerCase().startsWith("windows");
	}

	public static boolean isUnix() {
		return !isWindows();
	}
}
