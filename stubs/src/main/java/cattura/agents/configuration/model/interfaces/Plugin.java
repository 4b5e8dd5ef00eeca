package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host program's plugin interface. The host's loader reads the annotations below:
 * it injects the annotated fields and then calls the {@link On.Load} methods.
 */
public interface Plugin {
	interface Inject {
		/** Receives the plugin's PluginInfo. */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Info {
		}

		/** Receives the user Settings. */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Settings {
		}

		/** Receives the host's PureMVC facade. */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Facade {
		}
	}

	interface On {
		/** Called once all fields are injected. */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		@interface Load {
		}
	}
}
