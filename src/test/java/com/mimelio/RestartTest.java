/*
 * Checks that settings and the chosen client survive a full exit and restart by starting the
 * program twice in separate JVMs that share one working folder and one preferences root. The first
 * run starts from an empty folder, so it must prompt for a client and create the database script
 * file. The second run reuses that folder and must reopen the same client without prompting. Each
 * run reports what it saw as KEY=value lines on its output.
 */
package com.mimelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * File > Exit shuts the program down, and the next start reopens the same client with the units
 * and toolbar chosen before.
 */
public class RestartTest {

	/**
	 * Runs ExitRun in a child JVM with the given argument, using dir as both working folder and
	 * preferences root, and returns its merged output; the output is read to the end before
	 * waitFor so a full pipe cannot stall the child, and it serves as the failure message when the
	 * exit code is not 0.
	 */
	private String run(File dir, String arg) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		cmd.add("-Djava.util.prefs.userRoot=" + new File(dir, "prefs").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(ExitRun.class.getName());
		cmd.add(arg);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String l = r.readLine(); l != null; l = r.readLine()) out.append(l).append('\n');
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}

	@Test
	public void exitAndRestartReopenTheSameClient() throws Exception {
		File dir = new File("restart").getAbsoluteFile();
		Driver.deleteTree(dir);
		dir.mkdirs();
		String first = run(dir, "fresh");
		assertTrue(first, first.contains("TITLE=Log Book [First Client]"));
		assertTrue(first, first.contains("PROMPTED=true"));
		// The script file written by the first run is the state the second run starts from.
		assertTrue(new File(dir, "data/pdabs.script").exists());
		String second = run(dir, "again");
		assertTrue(second, second.contains("TITLE=Log Book [First Client]"));
		assertTrue(second, second.contains("PROMPTED=false"));
		assertTrue(first, first.contains("AMERICAN=true") && first.contains("TOOLBAR=true"));
		assertTrue(second, second.contains("AMERICAN=false") && second.contains("TOOLBAR=false"));
	}
}
