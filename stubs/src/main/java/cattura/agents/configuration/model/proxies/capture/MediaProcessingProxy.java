package cattura.agents.configuration.model.proxies.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.List;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's media processing agents; the first module is the capture module.
 */
public class MediaProcessingProxy extends Proxy {
	public static final String NAME = "MediaProcessingProxy";
	@Getter
	private final List<MediaProcessingModule> _allMediaProcessingModules;

	public MediaProcessingProxy(List<MediaProcessingModule> modules) {
		super(NAME);
		_allMediaProcessingModules = modules;
	}

	public MediaProcessingModule getCaptureModule() {
		return _allMediaProcessingModules.isEmpty() ? null : _allMediaProcessingModules.get(0);
	}
}
