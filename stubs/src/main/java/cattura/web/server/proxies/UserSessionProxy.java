package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;

import java.net.HttpCookie;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Stand-in for the host program's web sessions, kept by a cookie.
 */
public class UserSessionProxy extends Proxy {
	public static final String NAME = "UserSessionProxy";
	private static final String COOKIE = "session";
	private final Map<String, Session> _sessions = new ConcurrentHashMap<>();

	public UserSessionProxy() {
		super(NAME);
	}

	/**
	 * @return The session named by the request's cookie; a new one, with its cookie set on the response, when there
	 * is none.
	 */
	public Session getSessionForRequest(HttpRequest req, HttpResponse res) {
		Session session = (Session) req.data(NAME);
		if (session == null)
			session = _sessions.get(String.valueOf(req.cookieValue(COOKIE)));
		if (session == null) {
			String id = UUID.randomUUID().toString();
			HttpCookie cookie = new HttpCookie(COOKIE, id);
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			// a plain session cookie: no quoted attributes, no expiry
			cookie.setVersion(0);
			cookie.setMaxAge(Integer.MIN_VALUE);
			res.cookie(cookie);
			session = _sessions.computeIfAbsent(id, key -> new Session());
		}
		// later calls for the same request find the session before the browser has its cookie
		req.data(NAME, session);
		return session;
	}

	@Getter
	@Setter
	public static class Session {
		private volatile User _user;
	}
}
