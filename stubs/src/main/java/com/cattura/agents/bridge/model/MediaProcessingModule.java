package com.cattura.agents.bridge.model;

import java.util.Collection;

import lombok.Getter;

/**
 * Stand-in for the host program's handle on a media processing agent process and the plugins it found.
 */
public class MediaProcessingModule {
	@Getter
	private final int _PID;
	@Getter
	private final Collection<String> _plugins;

	public MediaProcessingModule(int pid, Collection<String> plugins) {
		_PID = pid;
		_plugins = plugins;
	}

	public boolean hasFoundPlugins() {
		return _plugins != null;
	}
}
