/*
 * Integration tests that start a new JVM on the packaged jar and check its combined output and
 * exit code. Each child JVM gets this JVM's preferences root, so an install done by one run is
 * visible to the next, and the host program then reports whether the plug-in is installed.
 */
package nornedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs the packaged jar as a user does. */
public class MainIT
{
	static String java(String... args) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot")));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing the child's input gives it end of input at once, so the host's command loop ends
		// right after the media line.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		// The output is the assertion message, so a non-zero exit shows what the child printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void helpPrintsTheJarVersionAndUsage() throws Exception
	{
		// null stands for running the jar with no argument.
		for( String option : new String[] {null, "-help", "-h"} )
		{
			String out = option == null ? java("-jar", "target/nornedor.jar") : java("-jar", "target/nornedor.jar", option);
			assertTrue(out, out.startsWith("Version: " + System.getProperty("release.version") + "\n"));
			assertTrue(out, out.endsWith(Main.m_help));
		}
		// nativeAPI can also run as a main class; it prints only the version, with no trailing
		// newline.
		assertEquals("Version: " + System.getProperty("release.version"), java("-cp", "target/nornedor.jar", "nornedor.nativeAPI"));
	}

	@Test
	public void installRecordsReaderAndPageAndUninstallRemovesThem() throws Exception
	{
		String cp = "target/nornedor.jar" + File.pathSeparator + "../stubs/target/stubs.jar";
		// The stub jar supplies the host, JCP, OCF and PC/SC classes, and the library path lets
		// the native calls reach the stub PC/SC.
		String[] host = {"-Djava.library.path=../stubs/target", "-cp", cp, "host.Example"};

		assertEquals("Installed reader nornedor.JCP.RutokenReader and page nornedor.JCP.RutokenPage\n",
			java("-jar", "target/nornedor.jar", "-install", "-rutoken"));
		assertEquals("media: Rutoken\n", java(host));

		assertTrue(java("-jar", "target/nornedor.jar", "-uninstall").startsWith("Uninstalled"));
		assertEquals("not installed\n", java(host));

		// -install without -rutoken prints the help text and still exits with 0.
		assertEquals(Main.m_help, java("-jar", "target/nornedor.jar", "-install"));
	}
}
