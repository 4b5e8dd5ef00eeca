package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.IncidentReport;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the host program's event that carries an incident to its subscribers.
 */
@Getter
@RequiredArgsConstructor
public class IncidentEvent {
	private final IncidentReport _incident;
}
