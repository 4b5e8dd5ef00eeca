package cattura.utils.data_structures;

import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Stand-in for the host program's result type: the value of a computation, or the exception it threw.
 */
public final class Either<T> {
	@Getter
	private final T _val;
	private final Exception _error;

	private Either(T val, Exception error) {
		_val = val;
		_error = error;
	}

	public static <T> Either<T> of(Callable<T> computation) {
		try {
			return new Either<>(computation.call(), null);
		} catch (Exception exception) {
			return new Either<>(null, exception);
		}
	}

	public boolean hasValue() {
		return _val != null;
	}

	public T or(T fallback) {
		return hasValue() ? _val : fallback;
	}

	@SneakyThrows
	public T getOrRethrow() {
		if (_error != null)
			throw _error;
		return _val;
	}
}
