package cattura.utils.parsing;

import cattura.utils.data_structures.Either;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host program's JSON codec; Jackson does the work.
 */
public class JSON {
	public static final JSON JSON = new Default();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public Either<String> stringify(Object value) {
		return Either.of(() -> MAPPER.writeValueAsString(value));
	}

	public <T> Either<T> parse(String text, Class<T> type) {
		return Either.of(() -> MAPPER.readValue(text, type));
	}

	public static class Default extends JSON {
	}
}
