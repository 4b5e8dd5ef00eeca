/*
 * Serves the console login form and handles its submission. A GET renders the login template with
 * an empty error. Any other method looks up the request's session, reads the username and password
 * parameters and authenticates them through the authentication proxy. The user is stored on the
 * session only if they also hold the Administrator role. Each failed check re-renders the same
 * template with an error text and returns, and success ends in a 302 redirect to the console.
 */
package cattura.web.console.webservice;

import cattura.plugins.loader.PluginInfo;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.proxies.UserSessionProxy;
import cattura.web.server.vos.Parameters;
import cattura.web.server.vos.RequestResponseHelper;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class LoginService implements HttpHandler {
    private final Facade _facade;
    private final TemplateEngine _engine;
    private final ConsolePlugin _plugin;
    /**
     * Resolved once when the service is built; its content is read again on every render, so each
     * response uses what the resource holds at that moment.
     */
    private final PluginInfo.Resource _template;

    public LoginService(Facade facade, ConsolePlugin plugin) {
        _facade = facade;
        _engine = new TemplateEngine.GroovyTemplateEngine();
        _plugin = plugin;
        _template = _plugin.getInfo().getResource("templates", "login.gtmpl");
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        // Compared without case, so "GET" and "get" both only show the form; any other method, not
        // just POST, goes through the credential checks.
        if(req.method().equalsIgnoreCase("get")) {
            res.header("Content-Type", "text/html").content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
                .put("error", "")
                .build()
            ))).end();

        } else {
            UserSessionProxy userSession = (UserSessionProxy)_facade.retrieveProxy(UserSessionProxy.NAME);
            // The session is looked up before any check, but it is changed only at the end, after
            // authentication and the role check have both passed.
            UserSessionProxy.Session session = userSession.getSessionForRequest(req, res);
            RequestResponseHelper reqRes = new RequestResponseHelper(req, res);
            Parameters params = reqRes.parameters();

            // Both fields must be present; a missing field gives the same "Invalid credentials"
            // text as a wrong password, so the page does not reveal which one failed.
            if(!params.has("username", "password")) {
                res.header("Content-Type", "text/html").content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
                    .put("error", "Invalid credentials")
                    .build()
                ))).end();

                return;
            }

            AuthenticationProxy authProxy = (AuthenticationProxy)_facade.retrieveProxy(AuthenticationProxy.NAME);
            // A missing password value becomes the empty string, and an empty Optional becomes
            // null for the check below.
            User user = authProxy.authenticate(params.getString("username"), params.getProperty("password", "")).orElse(null);
            if(user == null) {
                res.header("Content-Type", "text/html").content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
                    .put("error", "Invalid credentials")
                    .build()
                ))).end();

                return;
            }

            // A correctly authenticated user without this role is still turned away, and the
            // session is left without a user.
            if(!user.isRole("Administrator")) {
                res.header("Content-Type", "text/html").content(_engine.render(_template.read().getVal(), Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
                    .put("error", "Insufficient permission")
                    .build()
                ))).end();

                return;
            }

            session.setUser(user);

            res.status(302).header("Location", "http://" + req.header("Host") + "/console").end();

        }

    }
}
