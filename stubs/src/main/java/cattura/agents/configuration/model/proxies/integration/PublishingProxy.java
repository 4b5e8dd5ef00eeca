package cattura.agents.configuration.model.proxies.integration;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's publishing agent.
 */
public class PublishingProxy extends Proxy {
	public static final String NAME = "PublishingProxy";
	@Getter
	private final MediaProcessingModule _publishingMediaProcessingModule;

	public PublishingProxy(MediaProcessingModule module) {
		super(NAME);
		_publishingMediaProcessingModule = module;
	}
}
