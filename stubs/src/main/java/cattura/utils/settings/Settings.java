package cattura.utils.settings;

import cattura.utils.parsing.JSON;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * Stand-in for the host program's settings: the values of a JSON object file, read once.
 */
public class Settings {
	private final Map<?, ?> _values;

	@SneakyThrows
	public Settings(File file) {
		_values = JSON.JSON.parse(Files.asCharSource(file, Charsets.UTF_8).read(), Map.class).getOrRethrow();
	}

	public Optional<Boolean> getBoolean(String name) {
		return getString(name).map(Boolean::valueOf);
	}

	public Optional<Integer> getInteger(String name) {
		return Optional.ofNullable(_values.get(name)).map(value ->
				value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
	}

	public Optional<String> getString(String name) {
		return Optional.ofNullable(_values.get(name)).map(Object::toString);
	}
}
