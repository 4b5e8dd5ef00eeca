/*
 * Evaluates JavaScript sent in the "code" parameter of a POST request and returns the result as
 * JSON. One engine per service holds the plugin and facade as "plugin" and "facade", so globals
 * persist between requests. Requests that are not POST or carry no code go to the next handler.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.utilities.JSON;
import cattura.web.console.ConsolePlugin;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

@SuppressWarnings("FieldCanBeLocal")
public class ClientEvalService implements HttpHandler {
	private final JSON _json = new JSON();
	private final ScriptEngine _engine;

	public ClientEvalService(Facade facade, ConsolePlugin plugin) {
		_engine = new ScriptEngineManager().getEngineByName("javascript");

		_engine.put("plugin", plugin);
		_engine.put("facade", facade);
	}

	@Override
	public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
		if (!req.method().equalsIgnoreCase("post")) {
			control.nextHandler();
			return;
		}

		String code = req.postParam("code");
		if (code == null) {
			control.nextHandler();
			return;
		}

		Object result = _engine.eval(code);

		res
			.header("Content-Type", "application/json")
			.content(_json.stringify(result).getOrRethrow())
			.end();
	}
}
