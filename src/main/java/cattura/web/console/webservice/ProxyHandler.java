/*
 * Relays requests under a path prefix to another base URL. It checks the prefix with the inherited
 * rule, sends the method and body on to the target, waits for the reply and copies its headers,
 * status and body back to the client. Requests outside the prefix go to the next handler.
 */
package cattura.web.console.webservice;

import cattura.utils.io.network.HTTP;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class ProxyHandler extends PathPrefixService {
    private final String _prefix;
    private final String _target;
    private final HTTP _http = new HTTP.Default();

    public ProxyHandler(String prefix, String target) {
        // No delegate is needed because this class overrides handleHttpRequest itself; only the
        // prefix check is reused from the superclass.
        super(prefix, null);

        _prefix = prefix;
        _target = target;
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        if(!checkPrefix(req)) {
            control.nextHandler();
            return;
        }

        // Forward the remainder of the path after the prefix to the target
        String postfix = req.uri().substring(_prefix.length());
        HTTP.Request request = _http.request(_target + postfix)
            .verb(req.method())
            .data(req.body())
            .execute()
            .asFuture()
            .get();

        // Each remote header value is turned into text with toString before it is set on the
        // client response.
        request.responseHeaders().forEach((name, value) -> {
            res.header(name, value.toString());
        });

        res.status(request.status())
           .content(request.response())
           .end();
    }
}
