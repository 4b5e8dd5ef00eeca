package cattura.utils.io.wrappers;

import cattura.utils.data_structures.Either;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.io.Files;

import java.io.File;
import java.net.URLConnection;

import lombok.SneakyThrows;

/**
 * Stand-in for the host program's file helper: a File with reading, writing and type lookups.
 */
public class FileWrapper extends File {
	public FileWrapper(File file) {
		super(file.getPath());
	}

	public FileWrapper(File parent, String... names) {
		super(parent, String.join(File.separator, names));
	}

	public FileWrapper getChild(String... names) {
		return new FileWrapper(this, names);
	}

	@SneakyThrows
	public void write(String text) {
		Files.asCharSink(this, Charsets.UTF_8).write(text);
	}

	public Either<String> read() {
		return Either.of(() -> Files.asCharSource(this, Charsets.UTF_8).read());
	}

	public Either<byte[]> readBytes() {
		return Either.of(() -> Files.toByteArray(this));
	}

	public String extension() {
		return Files.getFileExtension(getName());
	}

	/**
	 * @return The MIME type that the file's name implies; plain text when it implies none, as for most logs.
	 */
	public String type() {
		return MoreObjects.firstNonNull(URLConnection.guessContentTypeFromName(getName()), "text/plain");
	}
}
