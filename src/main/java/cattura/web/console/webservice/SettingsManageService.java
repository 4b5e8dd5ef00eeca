/*
 * Lets a console user view and replace the system and user settings files. The constructor picks
 * the first path from each of the environment proxy's lists. Any method other than POST renders
 * both files' current text into the settings template. A POST takes the "type" and "content" form
 * fields, checks that the content parses as a JSON map, writes it to the chosen file and replies
 * with a JSON status. Any exception in that path becomes a 500 reply carrying an error text.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.plugins.loader.PluginInfo;
import cattura.utils.parsing.JSON;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SettingsManageService implements HttpHandler {
    private final Facade _facade;
    private final TemplateEngine _engine;
    private final ConsolePlugin _plugin;
    private final PluginInfo.Resource _template;
    private final JSON _json = new JSON.Default();
    /**
     * The first entry of each path list is used; these lists must hold at least one entry when the
     * service is built, or get(0) throws in the constructor.
     */
    private final File _systemSettingsFile;
    private final File _userSettingsFile;

    public SettingsManageService(Facade facade, ConsolePlugin plugin) {
        _facade = facade;
        _engine = new TemplateEngine.GroovyTemplateEngine();
        _plugin = plugin;
        _template = _plugin.getInfo().getResource("templates", "settings.gtmpl");

        EnvironmentProxy environment = (EnvironmentProxy)_facade.retrieveProxy(EnvironmentProxy.NAME);
        _systemSettingsFile = environment.getSystemSettingsFilePaths().get(0);
        _userSettingsFile = environment.getUserSettingsFilePaths().get(0);
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        if(!_plugin.ensureValidUser(req, res))
            return;

        // Compared without case; any other method shows the page instead of saving.
        if(req.method().equalsIgnoreCase("post")) {
            res.header("Content-Type", "application/json");

            try {
                String type = req.postParam("type");
                String content = req.postParam("content");
                // Content is written only when parsing it into a Map yields a value; otherwise
                // nothing is written and the request fails with a message.
                if(_json.parse(content, Map.class).hasValue()) {
                    // The type is matched without case, so "System" and "SYSTEM" both select the
                    // system file.
                    if(type.equalsIgnoreCase("system")) {
                        // The whole file is replaced with the posted text, written as UTF-8.
                        Files.write(content, _systemSettingsFile, Charsets.UTF_8);

                    } else if(type.equalsIgnoreCase("user")) {
                        Files.write(content, _userSettingsFile, Charsets.UTF_8);

                    } else {
                        throw new Exception("Invalid type specified");
                    }

                } else {
                    throw new Exception("Content must be valid JSON");
                }

                res.content(_json.stringify(ImmutableMap.of("status", "ok")).getOrRethrow());
            } catch(Exception e) {
                // If the exception carries no message, its class name is sent instead, so the
                // "err" field is never null.
                res.status(500).content(_json.stringify(ImmutableMap.of("err", MoreObjects.firstNonNull(e.getMessage(), e.getClass().getName()))).getOrRethrow());
            }

            // Reached after both the success and the error path, so every POST response is ended
            // exactly once here.
            res.end();

        } else {
            // Both files are read on every request, so the page always shows what is currently
            // saved.
            res.content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
                .put("systemSettings", Files.toString(_systemSettingsFile, Charsets.UTF_8))
                .put("userSettings", Files.toString(_userSettingsFile, Charsets.UTF_8))
                .build()
            ))).end();
        }

    }
}
