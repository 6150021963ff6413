package syritec.hw.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.error.LogHandler;
import syritec.error.Logger;
import syritec.io.ResourceName;
import syritec.io.file.Directory;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Value;

/**
 * The bundled module library: the modules a design instantiates are copied into the output with
 * the ones they depend on, and no others.
 */
class CopyModuleLibraryTest {
	@TempDir
	Path input;
	@TempDir
	Path output;

	private CopyModuleLibrary library(LogHandler log) {
		Logger logger = new Logger();
		logger.addHandler(log);
		CopyModuleLibrary library = new CopyModuleLibrary();
		// The input folder has no library of that name, so the bundled one is read.
		assertTrue(library.setup(null, null, logger, false, new Directory(input.toFile())));
		assertTrue(library.start(null, null, logger, false, null, new Directory(output.toFile())));
		assertTrue(library.resolveComplete(null, new Parameter_Value[] { new Parameter_Value(null, new Value("library/Library.xml"), false, null) }, logger, null, null));
		return library;
	}

	@Test
	void usedModulesAreCopiedWithTheirDependencies() throws Exception {
		LogHandler log = new LogHandler();
		CopyModuleLibrary library = library(log);
		assertEquals("SyritecFIFO", library.instantiate("FIFO", "queue").getModuleName());
		library.renderModules(null, null);
		assertEquals(List.of(), log);
		assertTrue(Files.exists(output.resolve("SyritecFIFO.v")));
		assertTrue(Files.exists(output.resolve("SyritecRAM.v")));
		String compiled = Verilog.run(output, List.of(output.resolve("SyritecFIFO.v"), output.resolve("SyritecRAM.v")));
		assertTrue(compiled == null || compiled.isEmpty(), compiled);

		// Into a group of another destination, as a back end asks.
		library.renderModules(new Directory(input.toFile()), new ResourceName(null, "sub/ERROR"));
		assertTrue(Files.exists(input.resolve("sub/SyritecRAM.v")));
	}

	@Test
	void modulesNothingUsesStayOut() {
		LogHandler log = new LogHandler();
		CopyModuleLibrary library = library(log);
		assertNotNull(library.instantiate("RAM", "store"));
		library.renderModules(null, null);
		assertEquals(List.of(), log);
		assertTrue(Files.exists(output.resolve("SyritecRAM.v")));
		assertFalse(Files.exists(output.resolve("SyritecFIFO.v")));
	}
}
