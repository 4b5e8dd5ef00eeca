package cattura.web.server.interfaces;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Stand-in for the host program's web user.
 */
public interface User {
	boolean isRole(String role);

	/**
	 * A named role and the permissions granted to it; the host knows the Administrator role.
	 */
	final class Role {
		private static final Map<String, Role> ROLES = new ConcurrentHashMap<>(Map.of("Administrator", new Role()));
		@Getter
		private final Set<String> _permissions = ConcurrentHashMap.newKeySet();

		private Role() {
		}

		public static Optional<Role> get(String name) {
			return Optional.ofNullable(ROLES.get(name));
		}

		public void grant(String permission) {
			_permissions.add(permission);
		}
	}
}
