package cattura.processor.engine.service;

import java.util.Map;

/**
 * Stand-in for the host program's service registry types.
 */
public final class ServiceInspector {
	private ServiceInspector() {
	}

	/**
	 * A service that a plugin offers to others, called with named arguments.
	 */
	@FunctionalInterface
	public interface Service {
		Object invoke(Map<String, Object> arguments) throws Exception;
	}
}
