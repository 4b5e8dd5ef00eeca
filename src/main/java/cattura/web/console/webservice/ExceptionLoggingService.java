/*
 * Pushes incident reports to console clients as server-sent "incident" events. log() hands each
 * report to the dumper and broadcasts only when the dumper returns a serialized report. A newly
 * opened, authenticated connection is first sent every report the dumper already holds, then live
 * ones until it closes.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.utils.parsing.JSON;
import cattura.web.console.ConsolePlugin;
import cattura.web.console.webservice.helpers.ExceptionDumper;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.webbitserver.EventSourceConnection;
import org.webbitserver.EventSourceHandler;
import org.webbitserver.EventSourceMessage;

public class ExceptionLoggingService implements EventSourceHandler {
	private final ExceptionDumper _dumper;
	private final Set<EventSourceConnection> _eventSourceConnections = new HashSet<>();
	private final JSON _json = new JSON.Default();
	private final ConsolePlugin _plugin;

	public ExceptionLoggingService(ConsolePlugin plugin, ExceptionDumper dumper) {
		_plugin = plugin;
		_dumper = dumper;
	}

	public void log(IncidentReport incident) {
		_dumper.dump(incident).ifPresent(this::send);
	}

	public ExceptionDumper getExceptionDumper() {
		return _dumper;
	}

	@Override
	public void onOpen(EventSourceConnection connection) throws Exception {
		// An event stream has no HTTP response to pass, so null is used, and a failed check closes
		// the connection.
		if (!_plugin.ensureValidUser(connection.httpRequest(), null)) {
			connection.close();
			return;
		}

		_eventSourceConnections.add(connection);
		// The replay goes only to the new connection, in the map's iteration order.
		for (Map.Entry<Date, ExceptionDumper.SerializedIncidentReport> entry : _dumper.getDumpedReports().entrySet()) {
			send(entry.getValue(), connection);
		}
	}

	@Override
	public void onClose(EventSourceConnection connection) throws Exception {
		_eventSourceConnections.remove(connection);
	}

	private void send(ExceptionDumper.SerializedIncidentReport report) {
		EventSourceMessage message = makeMessage(report);

		for (EventSourceConnection connection : _eventSourceConnections) {
			connection.send(message);
		}
	}

	private void send(ExceptionDumper.SerializedIncidentReport report, EventSourceConnection connection) {
		connection.send(makeMessage(report));
	}

	private EventSourceMessage makeMessage(ExceptionDumper.SerializedIncidentReport report) {
		EventSourceMessage message = new EventSourceMessage();
		// Data that already has a "level" key is sent as is. Otherwise it is wrapped as a SEVERE
		// incident with its time, empty metadata, and the data under "exception".
		Map incidentData = report.getData().containsKey("level") ? report.getData() :
				ImmutableMap.of(
						"time", report.getData().get("time"),
						"level", "SEVERE",
						"metadata", Collections.emptyMap(),
						"exception", report.getData()
				);
		// Attachments are sent by file name only.
		message
				.event("incident")
				.data(
						_json.stringify(
								ImmutableMap.of(
										"incident", incidentData,
										"attachments", report.getAttachments().stream().map(File::getName).collect(Collectors.toList())
								)
						).getOrRethrow());
		return message;
	}
}
