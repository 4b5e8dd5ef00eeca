/*
 * Gathers the process IDs of all media processing modules plus the publishing module, after
 * checking the console user. When the query holds a "pids" key it answers with just that list as
 * JSON; otherwise it renders the threads template with the modules, the publishing module and the
 * ID list.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.plugins.loader.PluginInfo;
import cattura.utils.parsing.JSON;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.vos.TemplateEngine;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class ThreadViewService implements HttpHandler {
    private final TemplateEngine _engine = new TemplateEngine.GroovyTemplateEngine();
    private final ConsolePlugin _plugin;
    private final PluginInfo.Resource _template;
    /**
     * Both proxies are handed in through the constructor instead of being looked up from a facade.
     */
    private final MediaProcessingProxy _mediaProcessingProxy;
    private final PublishingProxy _publishingProxy;

    public ThreadViewService(ConsolePlugin plugin, MediaProcessingProxy mediaProcessingProxy, PublishingProxy publishingProxy) {
        _plugin = plugin;
        _template = _plugin.getInfo().getResource("templates", "threads.gtmpl");
        _mediaProcessingProxy = mediaProcessingProxy;
        _publishingProxy = publishingProxy;
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        if(!_plugin.ensureValidUser(req, res)) {
            return;
        }

        List<MediaProcessingModule> mpaModules = _mediaProcessingProxy.getAllMediaProcessingModules();
        List<Integer> pids = Lists.newArrayList();
        for(MediaProcessingModule m : mpaModules) {
            // IDs follow the order in which the proxy returns the modules.
            pids.add(m.getPID());
        }
        MediaProcessingModule publishingModule = _publishingProxy.getPublishingMediaProcessingModule();
        // The publishing module's ID is always appended last, so the list holds one more entry
        // than mpaModules.
        pids.add(publishingModule.getPID());

        // Only the presence of the key matters, so a bare "?pids" is enough to get the JSON list.
        if(req.queryParamKeys().contains("pids")) {
            res.content(JSON.JSON.stringify(pids).getOrRethrow())
               .end();

        } else {
            // The same modules and ID list used for the JSON reply are also passed to the
            // template, so both views show the same set of processes.
            res.header("Content-Type", "text/html")
               .content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>of("mpaModules", mpaModules, "publishingModule", publishingModule, "pids", pids))))
               .end();
        }
    }
}
