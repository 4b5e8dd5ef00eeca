package cattura.agents.configuration.model.proxies;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host program's logging: writes the root logger's records to files named
 * {@code <date>_<time>.log.<n>} in the log folder and hands every record to the registered callbacks.
 */
public class LoggingProxy extends Proxy {
	public static final String NAME = "LoggingProxy";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "HH-mm-ss";

	@Getter
	private final Formatter _formatter = new Formatter() {
		@Override
		public String format(LogRecord record) {
			StringWriter thrown = new StringWriter();
			if (record.getThrown() != null)
				record.getThrown().printStackTrace(new PrintWriter(thrown));
			return String.format("%1$tF %1$tT %1$tZ %2$s %3$s: %4$s%n%5$s",
					record.getMillis(), record.getLevel(), record.getLoggerName(), formatMessage(record), thrown);
		}
	};
	private final List<Consumer<LogRecord>> _callbacks = new CopyOnWriteArrayList<>();

	public LoggingProxy(File logDirectory) throws IOException {
		super(NAME);
		Date now = new Date();
		String name = getDateFormat().format(now) + "_" + getTimeFormat().format(now) + ".log.%g";
		FileHandler file = new FileHandler(new File(logDirectory, name).getPath(), 5 << 20, 5, true);
		file.setFormatter(_formatter);
		Logger.getLogger("").addHandler(file);
		Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				_callbacks.forEach(callback -> callback.accept(record));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public DateFormat getDateFormat() {
		return new SimpleDateFormat(DATE_PATTERN);
	}

	public DateFormat getTimeFormat() {
		return new SimpleDateFormat(TIME_PATTERN);
	}

	public void addCallback(Consumer<LogRecord> callback) {
		_callbacks.add(callback);
	}
}
