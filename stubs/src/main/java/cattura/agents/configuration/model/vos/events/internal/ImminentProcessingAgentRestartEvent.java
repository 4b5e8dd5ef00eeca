package cattura.agents.configuration.model.vos.events.internal;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the host program's event sent before it restarts a processing agent; the module may be null.
 */
@Getter
@RequiredArgsConstructor
public class ImminentProcessingAgentRestartEvent {
	private final MediaProcessingModule _module;
}
