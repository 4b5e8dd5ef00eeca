package cattura.web.server.vos.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.webbitserver.WebServer;

/**
 * Stand-in for the host program's event that announces its web server before it starts.
 */
@Getter
@RequiredArgsConstructor
public class WebServerEvent {
	private final WebServer _webServer;
}
