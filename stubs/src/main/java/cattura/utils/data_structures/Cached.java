package cattura.utils.data_structures;

import java.lang.ref.SoftReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for the host program's lazily computed values.
 */
public final class Cached {
	private Cached() {
	}

	/**
	 * A value computed on first get and kept through a soft reference until invalidated or collected.
	 */
	public static final class Soft<T> {
		private final Supplier<T> _supplier;
		private volatile SoftReference<T> _reference = new SoftReference<>(null);

		private Soft(Supplier<T> supplier) {
			_supplier = supplier;
		}

		public static <T> Soft<T> make(Supplier<T> supplier) {
			return new Soft<>(supplier);
		}

		public synchronized T get() {
			T value = _reference.get();
			if (value == null) {
				value = _supplier.get();
				_reference = new SoftReference<>(value);
			}
			return value;
		}

		public boolean isLoaded() {
			return _reference.get() != null;
		}

		public void ifLoadedThen(Consumer<T> action) {
			T value = _reference.get();
			if (value != null)
				action.accept(value);
		}

		public void invalidate() {
			_reference = new SoftReference<>(null);
		}
	}
}
