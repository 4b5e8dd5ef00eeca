/*
 * Serves console files from the plugin's htdocs resource under /console, after redirecting a bare
 * GET /console and checking the user. The rest of the path picks a resource, and the handling
 * depends on its kind. .ghtml files are rendered by the Groovy engine, other HTML has its macros
 * filled by a strict jodd parser, executables with a known interpreter are run as processes, and
 * anything else is sent as raw bytes.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.UpdaterProxy;
import cattura.plugins.loader.PluginInfo;
import cattura.utils.io.ProcessHelper;
import cattura.utils.os.OSSystemState;
import cattura.utils.parsing.JSON;
import cattura.utils.validators.Validate;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.vos.RequestParameters;
import cattura.web.server.vos.RequestResponseHelper;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import jodd.template.StringTemplateParser;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class ClientConsoleService implements HttpHandler {
	private final Facade _facade;
	private final TemplateEngine _engine;
	private final ConsolePlugin _plugin;
	private final JSON _json = new JSON.Default();
	private final StringTemplateParser _templateParser = new StringTemplateParser();

	public ClientConsoleService(Facade facade, ConsolePlugin plugin) {
		_facade = facade;
		_engine = new TemplateEngine.GroovyTemplateEngine();
		_plugin = plugin;

		_templateParser.setStrictFormat();
	}

	@Override
	public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
		if (req.uri().equals("/console") && req.method().equalsIgnoreCase("get")) {
			// The relative Location resolves against /console to /console/.
			res.status(302).header("Location", "console/").end();
			return;
		}

		if (!(req.uri().startsWith("/console/") || req.uri().equals("/console"))) {
			control.nextHandler();
			return;
		}


		if (!_plugin.ensureValidUser(req, res)) {
			return;
		}

		RequestResponseHelper helper = new RequestResponseHelper(req, res);
		RequestParameters parameters = helper.parameters();
		// "/console/css/a.css" splits into ["console", "css/a.css"], and that path is split again
		// into child names. "/console" alone has no second part and serves index.html.
		String[] parts = helper.uri().substring(1).split("/", 2);
		String path = parts.length > 1 ? parts[1] : "index.html";
		PluginInfo.Resource file = _plugin.getInfo().getResource("htdocs").getChild(path.split("/"));
		// A missing resource falls through to the next handler.
		if (!file.exists()) {
			control.nextHandler();
			return;
		}

		if (file.extension().equals("ghtml")) {
			res
				.header("Content-Type", "text/html")
				.content(
						_engine.render(
								file.read().getVal(),
								getTemplateVariables(file, req, res)
						)
				)
				.end();
			return;
		}

		if (file.type().equals("text/html")) {
			res
				.header("Content-Type", file.type())
				.content(
						_templateParser.parse(
								file.read().getVal(),
								new Function<String, String>() {
									// The field initialiser runs once, when the function is
									// created, so the variables are built once per page rather
									// than once per macro.
									private final Map<String, Object> _values = getTemplateVariables(file, req, res);

									@Override
									public String apply(String macro) {
										// Macro names are lowercased before lookup, which is why
										// every variable key is lowercase. An unknown macro
										// becomes an empty string.
										if (_values.containsKey(macro.toLowerCase())) {
											return _values.get(macro.toLowerCase()).toString();
										}

										return "";
									}
								}
						)
				)
				.end();
			return;
		}

		if (file.canExecute() && ProcessHelper.getInterpreterForFile(file).isPresent()) {
			ProcessHelper runner = new ProcessHelper(file);
			Map<String, String> params = new LinkedHashMap<>();
			// Request parameters go to the process as ordered JSON in the PARAMETERS environment
			// variable. The process output becomes the response body with no Content-Type set.
			for (Object key : parameters) {
				params.put((String)key, parameters.getProperty((String)key));
			}

			runner.env("PARAMETERS", _json.stringify(params).getOrRethrow());
			res.content(runner.callUnchecked()).end();
			return;
		}

		res.header("Content-Type", file.type()).content(file.readBytes().getVal()).end();
	}

	private Map<String, Object> getTemplateVariables(File file, HttpRequest req, HttpResponse res) {
		boolean enableEval = _plugin.isEvalEnabled();
		boolean enableExceptionLogs = _plugin.isLoggingExceptions();
		UpdaterProxy updaterProxy = (UpdaterProxy)_facade.retrieveProxy(UpdaterProxy.NAME);
		UpdaterProxy.VersionInfo version = updaterProxy.getVersionInfo();

		SettingsProxy settings = (SettingsProxy)_facade.retrieveProxy("SettingsProxy");
		// ImmutableMap rejects null values, so a null or empty unit name is replaced by "Unnamed
		// Unit" below.
		String unitName = settings.getUserSettings().getString("unit-name").orElse(null);

		// The codename is wrapped in double quotes only when valid, otherwise "". For os, Linux is
		// matched by exact OS name before the mac, windows and unix checks, and the first match
		// wins.
		return ImmutableMap.<String, Object>builder()
				.put("file", file)
				.put("request", req)
				.put("response", res)
				.put("app", "Cattura CaptureCast")
				.put("version", version.getCurrentVersion())
				.put("build", version.getBuildNumber())
				.put("builddate", version.getLastUpdated())
				.put("codename", Validate.isValid(version.getBuildCodename()) ? "\"" + version.getBuildCodename() + "\"" : "")
				.put("enableeval", enableEval)
				.put("enableexceptionlogs", enableExceptionLogs)
				.put(
						"os",
						OSSystemState.getOSName().equalsIgnoreCase("linux") ? "linux" :
						OSSystemState.isMac() ? "mac" :
						OSSystemState.isWindows() ? "windows" :
						OSSystemState.isUnix() ? "unix" : "unknown"
				)
				.put("unitname", !Strings.isNullOrEmpty(unitName) ? unitName : "Unnamed Unit")
				.build();
	}
}
