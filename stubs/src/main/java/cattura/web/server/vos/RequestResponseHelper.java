package cattura.web.server.vos;

import cattura.utils.io.wrappers.FileWrapper;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Stand-in for the host program's helper around one web request and its response.
 */
public class RequestResponseHelper {
	private final HttpRequest _req;
	private final HttpResponse _res;

	public RequestResponseHelper(HttpRequest req, HttpResponse res) {
		_req = req;
		_res = res;
	}

	/**
	 * @return The request's decoded path, without its query string or a trailing '/'.
	 */
	public String uri() {
		String path = URI.create(_req.uri()).getPath();
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	public RequestParameters parameters() {
		return new RequestParameters(_req);
	}

	/**
	 * @return The relative link from the requested page back to the server root.
	 */
	public String getRelativeRoot() {
		return Strings.repeat("../", CharMatcher.is('/').countIn(URI.create(_req.uri()).getRawPath()) - 1);
	}

	/**
	 * Answers the request with the file's content and type.
	 */
	public void serve(File file) throws IOException {
		_res.header("Content-Type", new FileWrapper(file).type()).content(Files.toByteArray(file)).end();
	}
}
