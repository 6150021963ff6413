/*
 * Checks how File and Directory fail: a copy whose source cannot be opened or read reports false,
 * and listing a directory that is really a regular file yields no entries.
 */
package syritec.io.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.util.Pair;

/**
 * Files and directories on disk: copying a file, listing a directory.
 */
class FileTest {
	@TempDir
	Path dir;

	@Test
	void copyFromASourceThatCannotBeOpenedLeavesTheTarget() throws Exception {
		Files.writeString(dir.resolve("target.v"), "kept");
		Directory directory = new Directory(dir.toFile());

		// The source does not exist; copy reports false and the target keeps its earlier contents.
		assertFalse(new File("target.v", directory).copy(new File("missing.v", directory)));
		assertEquals("kept", Files.readString(dir.resolve("target.v")));
	}

	@Test
	void copyFailsWhenTheSourceFailsToRead() {
		Directory directory = new Directory(dir.toFile());
		// The subclass returns a stream whose first read throws, so both copy methods meet a read
		// failure rather than a missing file.
		File source = new File("source.v", directory) {
			private static final long serialVersionUID = 1L;

			@Override
			public InputStream getInputStream() {
				// The first read fails, and after it the stream is at its end.
				return new InputStream() {
					// After the first failure, reads report end of stream, so a copy that ignored
					// the exception would see an empty source and could wrongly succeed.
					private boolean failed;

					@Override
					public int read() throws IOException {
						if (failed) return -1;
						failed = true;
						throw new IOException("read failed");
					}
				};
			}
		};

		assertFalse(new File("bytes.v", directory).copy(source));
		// The overload taking string pairs must report the read failure as well.
		assertFalse(new File("lines.v", directory).copy(source, new Pair<String, String>("a", "b")));
	}

	@Test
	void populatingADirectoryThatIsAPlainFileAddsNothing() throws Exception {
		Files.writeString(dir.resolve("plain"), "");
		// The Directory wraps a regular file; populate must leave it with no entries.
		Directory directory = new Directory(dir.resolve("plain").toFile());

		directory.populate();
		assertEquals(0, directory.size());
	}
}
