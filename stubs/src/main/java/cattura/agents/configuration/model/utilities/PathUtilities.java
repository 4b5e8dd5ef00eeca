package cattura.agents.configuration.model.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host program's path helpers.
 */
public final class PathUtilities {
	private PathUtilities() {
	}

	/**
	 * @return The relative path year/month/day of the date.
	 */
	public static String createPathForDate(Date date) {
		return new SimpleDateFormat("yyyy/MM/dd").format(date);
	}
}
