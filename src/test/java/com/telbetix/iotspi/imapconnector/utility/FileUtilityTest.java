/*
 * Checks that FileUtility copies a file and writes text to files named without a folder.
 */
package com.telbetix.iotspi.imapconnector.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilityTest {

	@Test
	void copiesAndWritesToABareFileNameInTheWorkingFolder(@TempDir Path aDir) throws Exception {
		File vSource = Files.writeString(aDir.resolve("a.txt"), "ciao").toFile();
		// Bare names resolve against the process's working folder; nanoTime keeps them unique, and
		// the finally block removes them.
		File vCopy = new File("copia-" + System.nanoTime() + ".txt");
		File vWritten = new File("scritto-" + System.nanoTime() + ".txt");
		try {
			assertTrue(FileUtility.copy(vSource, vCopy));
			assertEquals("ciao", Files.readString(vCopy.toPath()));
			FileUtility.write("testo", vWritten, false);
			assertEquals("testo", Files.readString(vWritten.toPath()));
		}
		finally {
			vCopy.delete();
			vWritten.delete();
		}
	}
}
