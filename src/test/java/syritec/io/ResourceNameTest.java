/*
 * Checks how names of files and packaged resources are parsed, what paths they yield, and what
 * they create on disk or find beside a class.
 */
package syritec.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.Main;
import syritec.io.file.Directory;
import syritec.io.jar.ClassResource;
import syritec.io.jar.Package;

/**
 * Names of files and packaged resources: parsing, the paths they give, and what they create.
 */
class ResourceNameTest {
	@Test
	void fileNameStepsUpAtParentReferences() {
		// "a/.." cancels, the second ".." remains as one parent step, and the empty segment from
		// "//" is dropped, leaving "b/c".
		syritec.io.file.ResourceName name = new syritec.io.file.ResourceName(null, "a/../../b//c");

		assertEquals(1, name.getParentCount());
		assertEquals("b/c", name.toString());
	}

	@Test
	void directoryCreatesNamedFileWithTheDirectoriesAboveIt(@TempDir Path dir) {
		Directory root = new Directory(dir.toFile());
		// The named file sits in a subdirectory that does not yet exist; create() must make that
		// directory as well as the file.
		Resource file = root.create(new ResourceName(null, "sub/f.v"), false, null);

		assertEquals(dir.resolve("sub/f.v").toString(), file.toString());
		assertTrue(file.create());
		assertTrue(dir.resolve("sub/f.v").toFile().isFile());
	}

	@Test
	void packagedResourceIsFoundBesideItsClass() {
		Package root = new Package(Main.class.getPackage());

		// The name is resolved relative to Main's package, so an existing and a missing entry both
		// test the lookup.
		assertTrue(new ClassResource("config/TestSuite.xsd", root).exists());
		assertFalse(new ClassResource("config/Missing.xsd", root).exists());
	}
}
