/*
 * Runs a command that prints 100000 lines through each of the three ShellCommandExecutor entry
 * points, and checks that the returned text ends with the last lines, so all of the output was
 * read. The timeout fails the test if a run never ends.
 */
package com.welmerix.rubix.cache.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * The command runs of the sync tasks (ShellCommandExecutor), with more output than a pipe holds.
 */
public class ShellCommandExecutorTest {

	/** 100000 numbered lines, about 590 kB. */
	private static final String LINES = "seq 1 100000";

	@Test(timeout = 20000)
	public void commandsWritingMoreThanAPipeHoldsEndWithAllTheirOutput() throws Exception {
		assertTrue(ShellCommandExecutor.execute(new String[] { "bash", "-c", LINES }).endsWith("\n99999\n100000\n"));
		assertTrue(ShellCommandExecutor.exectueCommand(LINES).endsWith("\n100000\n"));
		assertTrue(ShellCommandExecutor.executeCommand("bash", LINES).endsWith("\n100000\n"));
		try {
			// The lines go to standard error and the command exits with 3, so execute throws an
			// IOException whose message carries that text.
			ShellCommandExecutor.execute(new String[] { "bash", "-c", LINES + " >&2; exit 3" });
			throw new AssertionError("a failed command with error text is an error");
		} catch (IOException e) {
			assertTrue(e.getMessage().endsWith("\n100000\n"));
		}
		// The same error text with exit status 0 raises nothing, and the result holds only
		// standard output, which is empty.
		assertEquals("", ShellCommandExecutor.execute(new String[] { "bash", "-c", LINES + " >&2; exit 0" }));
	}
}
