/*
 * Each test gets a fresh scratch layout from makeLayout and then starts the step through run.
 * After the log path, the child takes a mode argument, a props file and a DNS file, and the word
 * none fills positions a test does not use. The merged child output is kept in output and passed
 * as the message of exit-code asserts, so a failure shows what the child printed. Results are then
 * checked through read, value and count on the files left under the scratch home.
 */
package sum.configureinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installation step as the installer does: a child JVM whose HOME is a scratch folder
 * holding the RaceCatcher layout, then reads its exit code, output, files and log.
 */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path home;
	private Path product;
	private String output;

	@Before
	public void makeLayout() throws IOException {
		home = tmp.getRoot().toPath();
		product = home.resolve("ExampleVendor/RaceCatcher");
		for (String dir : new String[] { "config", "lib", "bin", "sv_filters" }) {
			Files.createDirectories(product.resolve(dir));
		}
		// The seed config holds a comment line, a duplicated key, a line with no equals sign and a
		// two-value port. The tests expect the comment to be dropped, the first duplicate to be
		// kept and NOVALUE to be written with an empty value.
		Files.writeString(product.resolve("config/Sum.cfg"), "# comment\nA/KEY=first\nA/KEY=second\nNOVALUE\nSRV/PORT=1,2\n");
		// The stale SUM4JAVA export lets a test check that old exports are replaced rather than
		// kept next to the new ones.
		Files.writeString(home.resolve(".bashrc"), "alias ll='ls -l'\nexport SUM4JAVA=/old\n");
	}

	/**
	 * Mac run: the socket classes are loaded under the real os.name, then os.name says Mac
	 */
	public static void main(String[] args) throws Exception {
		new ServerSocket(0).close();
		System.setProperty("os.name", "Mac OS X");
		Main.main(args);
	}

	/**
	 * Reusing java.home and java.class.path gives the child the same JVM and classes, and the HOME
	 * override points every home-relative write into the temporary folder.
	 */
	private int run(Class<?> mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), mainClass.getName(), home.resolve("install.log").toString()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("HOME", home.toString());
		Process process = builder.start();
		// Output is drained before waitFor so that a child filling the pipe buffer cannot block
		// forever.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private String read(String path) throws IOException {
		return Files.readString(home.resolve(path));
	}

	private String config() throws IOException {
		return read("ExampleVendor/RaceCatcher/config/Sum.cfg");
	}

	/**
	 * Returns the text after the first key= line, or null if no line starts that way. For example,
	 * with A/KEY=first followed by A/KEY=second it returns first.
	 */
	private static String value(String config, String key) {
		for (String line : config.split("\n")) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so a match at the very end still counts. For
		// example, xabyab split on ab gives x, y and an empty piece, so the count is 3 - 1 = 2.
		// The quote makes the dollar signs in the PATH line literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private void assertExportsOnce(String text) {
		assertEquals(1, count(text, "export SUM4JAVA=" + product + "\n"));
		assertEquals(1, count(text, "export PATH=$PATH:$SUM4JAVA/bin\n"));
	}

	private static boolean ownerMayRun(Path file) throws IOException {
		return Files.getPosixFilePermissions(file).contains(PosixFilePermission.OWNER_EXECUTE);
	}

	@Test
	public void configureWritesPortsAndPathsAndKeepsEntries() throws Exception {
		assertEquals(output, 0, run(Main.class));
		String cfg = config();
		String[] srvPorts = value(cfg, "SRV/PORT").split(",");
		assertEquals(2, srvPorts.length);
		// The two SRV/PORT values and the DB port must all lie in 50000 to 65535 and differ from
		// each other. Otherwise the filter or distinct drops one and the count falls below 3.
		assertEquals(3, Arrays.asList(value(cfg, "SRV/DB_TCP_PORT"), srvPorts[0], srvPorts[1]).stream()
				.map(Integer::valueOf).filter(port -> port >= 50000 && port <= 65535).distinct().count());
		assertEquals(product + "/sum4jta/sum_kb/", value(cfg, "COMMON/SE_CLASSPATH"));
		assertEquals(product + "/config/srvlog4j.properties", value(cfg, "SRV/LOG4J"));
		assertEquals(product + "/config/log4j.properties", value(cfg, "COMMON/LOG4J"));
		assertEquals(product + "/lib/", value(cfg, "COMMON/LIB"));
		assertEquals(product.toString(), value(cfg, "SRV/usrhome"));
		assertEquals(product + "/sv_filters/", value(cfg, "COMMON/NEXT_RUN"));
		assertEquals("first", value(cfg, "A/KEY"));
		assertEquals("", value(cfg, "NOVALUE"));
		assertFalse(cfg.contains("comment"));
		assertTrue(read("install.log").contains("Configuration is updated"));
	}

	@Test
	public void propsEntriesAreMergedIntoConfig() throws Exception {
		Files.writeString(home.resolve("props"), "A/KEY=override\nNEW/KEY=  added  \nBROKEN\n");
		assertEquals(output, 0, run(Main.class, "none", home.resolve("props").toString()));
		String cfg = config();
		assertEquals("override", value(cfg, "A/KEY"));
		// The surrounding spaces in the props value are expected to be trimmed.
		assertEquals("added", value(cfg, "NEW/KEY"));
		assertNull(value(cfg, "BROKEN"));
		assertTrue(read("install.log").contains("No value for key BROKEN"));
	}

	@Test
	public void bashrcGetsExportsOnceWithBackup() throws Exception {
		String old = read(".bashrc");
		assertEquals(output, 0, run(Main.class));
		// The backup must hold the pre-run text. The second run then shows that repeating the step
		// does not duplicate the exports.
		assertEquals(old, read(".bashrc-backup"));
		assertEquals(output, 0, run(Main.class));
		String bashrc = read(".bashrc");
		assertTrue(bashrc.contains("alias ll='ls -l'\n"));
		assertFalse(bashrc.contains("/old"));
		assertExportsOnce(bashrc);
	}

	@Test
	public void missingBashrcIsCreated() throws Exception {
		Files.delete(home.resolve(".bashrc"));
		assertEquals(output, 0, run(Main.class));
		assertExportsOnce(read(".bashrc"));
	}

	@Test
	public void dnsFileIsCopiedToFilters() throws Exception {
		Files.writeString(home.resolve("dns"), "example.com\n");
		// The exit code is not checked here. A missing DNS file is only expected to be reported in
		// the log.
		run(Main.class, "none", "none", home.resolve("dns").toString());
		assertEquals("example.com\n", read("ExampleVendor/RaceCatcher/sv_filters/.proj_dns"));
		run(Main.class, "none", "none", home.resolve("missing").toString());
		assertTrue(read("install.log").contains("Failed to update Dns filters from provided file."));
	}

	@Test
	public void execBitsAreSetInBinAndClearedOnJars() throws Exception {
		Path tool = Files.createFile(product.resolve("bin/rcstart"));
		Path icon = Files.createFile(product.resolve("bin/logo.png"));
		Path jar = Files.createFile(product.resolve("lib/rc.jar"));
		// The jar is made executable first, so a cleared bit proves the step removed it.
		jar.toFile().setExecutable(true);
		run(Main.class);
		assertTrue(ownerMayRun(tool));
		assertFalse(ownerMayRun(icon));
		assertFalse(ownerMayRun(jar));
	}

	@Test
	public void generatePicksScriptByDistribution() throws Exception {
		String cfg = config();
		String version = Files.readString(Path.of("/proc/version"));
		// Mirrors the expected choice order: a Red Hat-style functions file wins, then Ubuntu or
		// Debian in /proc/version, then SUSE. Any other system expects no script.
		String expected = new File("/etc/rc.d/init.d/functions").exists() ? "# chkconfig:"
				: version.contains("Ubuntu") || version.contains("Debian") ? "start-stop-daemon"
				: version.contains("SUSE") ? "### BEGIN INIT INFO" : null;
		int exit = run(Main.class, "generate");
		if (expected == null) {
			assertEquals(1, exit);
			assertTrue(read("install.log").contains("Not supported linux flavor"));
			// On an unsupported system the step must exit with 1 and leave the config text
			// untouched.
			assertEquals(cfg, config());
		} else {
			assertEquals(output, 0, exit);
			assertTrue(read("ExampleVendor/RaceCatcher/bin/sum4jta").contains(expected));
		}
	}

	@Test
	public void macProfileIsCreatedThenUpdated() throws Exception {
		// Running MainTest.class makes the child start at the main method above, so the step takes
		// its Mac path. The first run must create .bash_profile, and the second must back it up
		// and still export only once.
		assertEquals(output, 0, run(MainTest.class));
		String profile = read(".bash_profile");
		assertTrue(profile.startsWith("# .bash_profile"));
		assertExportsOnce(profile);
		assertEquals(output, 0, run(MainTest.class));
		assertEquals(profile, read(".bash_profile-backup"));
		profile = read(".bash_profile");
		assertTrue(profile.startsWith("# .bash_profile"));
		assertExportsOnce(profile);
	}

	@Test
	public void missingConfigStops() throws Exception {
		Files.delete(product.resolve("config/Sum.cfg"));
		// Without Sum.cfg the step must stop with exit status 255 and print its reason.
		assertEquals(255, run(Main.class));
		assertTrue(output.contains("Installation is missing config file"));
	}
}
