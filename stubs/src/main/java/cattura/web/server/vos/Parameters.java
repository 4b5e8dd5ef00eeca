package cattura.web.server.vos;

import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the host program's named string parameters.
 */
public class Parameters extends Properties {
	public boolean has(String... names) {
		return Arrays.stream(names).allMatch(this::containsKey);
	}

	public String getString(String name) {
		return getProperty(name);
	}
}
