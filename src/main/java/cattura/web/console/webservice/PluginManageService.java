/*
 * Renders the plugin management page after checking the console user. It gathers the plugin names
 * from the capture module of the media processing proxy and the plugin infos from the plugin
 * proxy. If the query holds a "success" key, it builds a status message about an install result
 * from the "type", "success" and "title" query parameters, HTML-escaping the title. The two lists,
 * the message and the success flag are handed to the plugins template.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.plugins.loader.PluginInfo;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.vos.TemplateEngine;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class PluginManageService implements HttpHandler {
    private final Facade _facade;
    private final TemplateEngine _engine;
    private final ConsolePlugin _plugin;
    private final PluginInfo.Resource _template;

    public PluginManageService(Facade facade, ConsolePlugin plugin) {
        _facade = facade;
        _engine = new TemplateEngine.GroovyTemplateEngine();
        _plugin = plugin;
        _template = _plugin.getInfo().getResource("templates", "plugins.gtmpl");
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        // A false result means the user check has already dealt with the response, so nothing more
        // is written here.
        if(!_plugin.ensureValidUser(req, res))
            return;

        MediaProcessingModule mpaModule = ((MediaProcessingProxy)_facade.retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
        Collection<String> mpaModulePlugins;
        // The capture module may be null or may have found no plugins; in both cases an empty list
        // is passed, so the template always gets a collection.
        if(mpaModule != null && mpaModule.hasFoundPlugins()) {
            mpaModulePlugins = mpaModule.getPlugins();
        } else {
            mpaModulePlugins = Collections.emptyList();
        }

        Collection<cattura.agents.configuration.model.vos.plugin.PluginInfo> confModulePlugins = ((PluginProxy)_facade.retrieveProxy(PluginProxy.NAME)).getPluginInfos();

        StringBuilder msg = new StringBuilder();
        boolean success = false;
        // Only the presence of the key starts the message; any value other than exactly "true",
        // including an empty one, counts as a failed install.
        if(req.queryParamKeys().contains("success")) {
            String type = req.queryParam("type");
            success = "true".equals(req.queryParam("success"));
            String title = req.queryParam("title");

            // Example: type=processor, success=true, title=Foo yields: The media processing plugin
            // "Foo" was installed successfully. You may need to restart the Media Processing Agent
            // module for the plugin to be loaded.
            msg.append("The ");

            if("configurator".equals(type)) {
                msg.append("configuration module ");
            } else if("processor".equals(type)) {
                msg.append("media processing ");
            }
            // If no title was given, escapeHtml returns null and StringBuilder.append writes the
            // text "null" in its place.
            msg.append("plugin \"").append(escapeHtml(title)).append("\" was");

            if(!success) {
                msg.append(" not");
            }
            msg.append(" installed successfully. ");

            // The restart hint is added only after a successful install; a failure message ends
            // with "was not installed successfully. ".
            if(success) {
                msg.append("You may need to restart the ");

                if("configurator".equals(type)) {
                    msg.append("CaptureCast service");
                } else if("processor".equals(type)) {
                    msg.append("Media Processing Agent module");
                }

                msg.append(" for the plugin to be loaded.");
            }
        }

        // Without a "success" key the message is empty and success stays false.
        res.content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
            .put("mpaModulePlugins", mpaModulePlugins)
            .put("confModulePlugins", confModulePlugins)
            .put("message", msg.toString())
            .put("success", success)
            .build()
        ))).end();
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character as
     * is, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; null input is returned as null.
     */
    private static String escapeHtml(String text) {
        if(text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
