package cattura.agents.configuration.model.vos.events.internal;

/**
 * Stand-in for the host program's event sent before a user initiated poweroff.
 */
public class ImminentUserPoweroffEvent {
}
