package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;

import com.google.common.collect.Table;

import java.util.Optional;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's authentication: checks credentials against the accounts it was given.
 */
public class AuthenticationProxy extends Proxy {
	public static final String NAME = "AuthenticationProxy";
	/**
	 * Role of each account, by user name and password.
	 */
	private final Table<String, String, String> _accounts;

	public AuthenticationProxy(Table<String, String, String> accounts) {
		super(NAME);
		_accounts = accounts;
	}

	public Optional<User> authenticate(String name, String password) {
		return Optional.ofNullable(_accounts.get(name, password)).map(role -> role::equals);
	}
}
