package cattura.web.server.vos;

import com.google.common.base.Strings;

import java.util.Iterator;

import org.webbitserver.HttpRequest;

/**
 * Stand-in for the host program's parameters of a web request: its query and form parameters, iterable by name.
 */
public class RequestParameters extends Parameters implements Iterable<Object> {
	public RequestParameters(HttpRequest req) {
		req.queryParamKeys().forEach(name -> put(name, Strings.nullToEmpty(req.queryParam(name))));
		req.postParamKeys().forEach(name -> put(name, Strings.nullToEmpty(req.postParam(name))));
	}

	@Override
	public Iterator<Object> iterator() {
		return keySet().iterator();
	}
}
