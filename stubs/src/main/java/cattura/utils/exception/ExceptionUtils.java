package cattura.utils.exception;

import cattura.utils.data_structures.Either;

import java.util.concurrent.Callable;

/**
 * Stand-in for the host program's exception helpers.
 */
public final class ExceptionUtils {
	private ExceptionUtils() {
	}

	public static <T> Either<T> asEither(Callable<T> computation) {
		return Either.of(computation);
	}
}
