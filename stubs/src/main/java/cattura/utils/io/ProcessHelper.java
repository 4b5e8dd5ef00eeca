package cattura.utils.io;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Stand-in for the host program's process runner: a command with its arguments and environment.
 */
public class ProcessHelper {
	@Getter
	private final List<String> _command;
	private final Map<String, String> _environment = new HashMap<>();
	private Process _process;

	public ProcessHelper(String path) {
		this(List.of(path));
	}

	public ProcessHelper(File file) {
		this(file.getAbsolutePath());
	}

	private ProcessHelper(List<String> command) {
		_command = command;
	}

	/**
	 * @return A new helper for the same command with the arguments appended.
	 */
	public ProcessHelper clone(String... args) {
		ProcessHelper clone = new ProcessHelper(ImmutableList.<String>builder().addAll(_command).add(args).build());
		clone._environment.putAll(_environment);
		return clone;
	}

	public ProcessHelper env(String name, String value) {
		_environment.put(name, value);
		return this;
	}

	/**
	 * Runs the command to its end.
	 *
	 * @return Its standard output.
	 */
	public String call() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(_command).redirectError(ProcessBuilder.Redirect.INHERIT);
		builder.environment().putAll(_environment);
		_process = builder.start();
		String output = new String(_process.getInputStream().readAllBytes(), Charsets.UTF_8);
		_process.waitFor();
		return output;
	}

	@SneakyThrows
	public String callUnchecked() {
		return call();
	}

	/**
	 * @return The process that the last call ran.
	 */
	public Process process() {
		return _process;
	}

	/**
	 * @return The interpreter named by the file's {@code #!} line, empty when it has none.
	 */
	@SneakyThrows
	public static Optional<String> getInterpreterForFile(File file) {
		String firstLine = Optional.ofNullable(Files.asCharSource(file, Charsets.UTF_8).readFirstLine()).orElse("");
		return firstLine.startsWith("#!") ? Optional.of(firstLine.substring(2).trim()) : Optional.empty();
	}
}
