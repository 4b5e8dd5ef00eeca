package cattura.agents.configuration.model.proxies;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's maintenance scheduler: runs each submitted task at its interval.
 */
public class MaintenanceTaskProxy extends Proxy {
	public static final String NAME = "MaintenanceTaskProxy";
	private static final Logger LOGGER = Logger.getLogger(MaintenanceTaskProxy.class.getName());
	private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, NAME);
		thread.setDaemon(true);
		return thread;
	});
	private final List<Runnable> _tasks = new CopyOnWriteArrayList<>();

	public MaintenanceTaskProxy() {
		super(NAME);
	}

	public Builder builder() {
		return new Builder();
	}

	public <T> Optional<T> get(Class<T> type) {
		return _tasks.stream().filter(type::isInstance).map(type::cast).findFirst();
	}

	public class Builder {
		private String _title;
		private Runnable _runnable;
		private Duration _interval;

		public Builder withTitle(String title) {
			_title = title;
			return this;
		}

		public Builder withRunnable(Runnable runnable) {
			_runnable = runnable;
			return this;
		}

		public Builder withInterval(Duration interval) {
			_interval = interval;
			return this;
		}

		public void submit() {
			_tasks.add(_runnable);
			LOGGER.log(Level.INFO, "Scheduled maintenance task \"{0}\" every {1}", new Object[] { _title, _interval });
			_executor.scheduleAtFixedRate(_runnable, _interval.toMillis(), _interval.toMillis(), TimeUnit.MILLISECONDS);
		}
	}
}
