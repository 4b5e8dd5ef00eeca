/*
 * Streams log records live to authenticated console clients as server-sent "entry" events. Each
 * record passed to send() is serialized once and written to every open connection. Connections are
 * added on open after the user check and removed on close, and earlier records are not replayed.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.utils.parsing.JSON;
import cattura.web.console.ConsolePlugin;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.EventSourceConnection;
import org.webbitserver.EventSourceHandler;
import org.webbitserver.EventSourceMessage;

@SuppressWarnings("FieldCanBeLocal")
public class LogEventStreamService implements EventSourceHandler {
	private final JSON _json = new JSON.Default();
	private final Facade _facade;
	private final Formatter _formatter;
	private final Set<EventSourceConnection> _eventSourceConnections = new HashSet<>();
	private final ConsolePlugin _plugin;

	public LogEventStreamService(Facade facade, ConsolePlugin plugin) {
		_facade = facade;
		_plugin = plugin;
		LoggingProxy proxy = (LoggingProxy)_facade.retrieveProxy(LoggingProxy.NAME);
		// The formatter is read once here, so one replaced later in the proxy is not picked up.
		_formatter = proxy.getFormatter();
	}

	public void send(LogRecord record) {
		EventSourceMessage message = new EventSourceMessage();
		message
				.event("entry")
				.data(serializeRecord(record));

		for (EventSourceConnection connection : _eventSourceConnections) {
			connection.send(message);
		}
	}

	@Override
	public void onOpen(EventSourceConnection connection) throws Exception {
		if (!_plugin.ensureValidUser(connection.httpRequest(), null)) {
			connection.close();
			return;
		}

		_eventSourceConnections.add(connection);
	}

	@Override
	public void onClose(EventSourceConnection connection) throws Exception {
		_eventSourceConnections.remove(connection);
	}

	private final String serializeRecord(LogRecord record) {
		// A linked map keeps the JSON keys in this order. "message" is the raw record message
		// without parameter substitution, while "formatted" is the formatter's full output.
		// "source" joins class and method names with a dot and reads "null.null" when both are
		// unknown.
		Map<String, Object> structure = Maps.newLinkedHashMap();
		structure.put("timeStamp", record.getMillis());
		structure.put("logger", record.getLoggerName());
		structure.put("message", record.getMessage());
		structure.put("level", record.getLevel().getName());
		structure.put("source", record.getSourceClassName() + "." + record.getSourceMethodName());
		structure.put("formatted", _formatter.format(record));
		return _json.stringify(structure).getOrRethrow();
	}
}
