/*
 * Wraps another handler so that it runs only for requests whose URI is the prefix itself or lies
 * below it; every other request is passed on to the next handler in the server's chain.
 */
package cattura.web.console.webservice;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class PathPrefixService implements HttpHandler {
    private final String _prefix;
    private final HttpHandler _delegate;

    public PathPrefixService(String prefix, HttpHandler delegate) {
        _prefix = prefix;
        _delegate = delegate;
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        if(!checkPrefix(req)) {
            control.nextHandler();
            return;
        }

        _delegate.handleHttpRequest(req, res, control);
    }

    /**
     * The slash is appended before startsWith, so with prefix "/logs" the URIs "/logs" and
     * "/logs/a" match but "/logsx" does not.
     */
    protected boolean checkPrefix(HttpRequest req) {
        return req.uri().equals(_prefix) || req.uri().startsWith(_prefix + "/");
    }
}
