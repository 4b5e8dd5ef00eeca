package cattura.agents.configuration.model.vos;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import lombok.Getter;

/**
 * Stand-in for the host program's incident: a message or an exception, with its level, metadata and time.
 */
@Getter
public class IncidentReport {
	private final String _message;
	private final Throwable _exception;
	private final Level _level;
	private final Map<String, Object> _metadata = new HashMap<>();
	private final long _timestamp = System.currentTimeMillis();

	public IncidentReport(String message) {
		_message = message;
		_exception = null;
		_level = Level.INFO;
	}

	public IncidentReport(Throwable exception) {
		_message = null;
		_exception = exception;
		_level = Level.SEVERE;
	}
}
