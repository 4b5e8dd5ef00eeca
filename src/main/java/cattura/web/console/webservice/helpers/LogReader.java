package cattura.web.console.webservice.helpers;

import cattura.agents.configuration.model.utilities.ProcessUtilities;
import cattura.utils.io.ProcessHelper;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * Reads log files directly and falls back to a privileged helper script when the process lacks
 * permission.
 */
public class LogReader {
	/*<editor-fold desc="Fields">*/
	private final ProcessHelper _script;
	/*</editor-fold>*/

	/*<editor-fold desc="Constructor">*/
	public LogReader(File scriptFile) {
		_script = ProcessUtilities.createPrivilegedProcess(new ProcessHelper(scriptFile.getAbsolutePath()));
	}
	/*</editor-fold>*/

	/*<editor-fold desc="Public Interface">*/
	public byte[] read(File file) throws Exception {
		try {
			// Try to read the file first
			return Files.toByteArray(file);
		} catch (IOException exception) {
			// If that fails, invoke the script, providing it with the file path
			ProcessHelper process = _script.clone(file.getAbsolutePath());
			// The script's standard output is taken as the file content, so binary files come back
			// re-encoded as UTF-8 text.
			byte[] data = process.call().getBytes(Charsets.UTF_8);

			// A non-zero exit is reported as failure even when some output was captured.
			if (process.process().exitValue() != 0)
				throw new SecurityException("Was unable to read log file " + file.getAbsolutePath() + " with elevated privileges");

			return data;
		}
	}
	/*</editor-fold>*/
}
