package cattura.utils.validators;

/**
 * Stand-in for the host program's validators.
 */
public final class Validate {
	private Validate() {
	}

	public static boolean isValid(String text) {
		return text != null && !text.isBlank();
	}
}
