/*
 * Checks the three daemon-script writers in turn. Each gets a fresh temporary install folder and
 * must return true. It must write bin/sum4jta with its own style marker and the fixed MAIN,
 * SUMDIR, DAEMON and ARGS lines. Then a shell must parse the script without error.
 */
package sum.configureinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each daemon script writer writes bin/sum4jta for the install folder, and the shell accepts it
 */
public class InstallScriptGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachWriterWritesAValidScript() throws Exception {
		// The SysV script is parsed with plain sh and the other two with bash, so only the SysV
		// one has to avoid bash-only syntax.
		check(InstallScriptGenerator::writeSysVScript, "start-stop-daemon", "sh");
		check(InstallScriptGenerator::writeLsbScript, "### BEGIN INIT INFO", "bash");
		check(InstallScriptGenerator::writeChkconfigScript, "# chkconfig:", "bash");
	}

	private void check(Predicate<String> writer, String mark, String shell) throws Exception {
		String dir = tmp.newFolder().getPath();
		// The test makes bin itself, so the check does not depend on the writer creating folders.
		Files.createDirectory(Path.of(dir, "bin"));
		assertTrue(writer.test(dir));
		Path script = Path.of(dir, "bin", "sum4jta");
		String text = Files.readString(script);
		assertTrue(text.contains(mark));
		// Each expected line ends in a newline, so a value that continues past the closing quote
		// fails the match.
		assertTrue(text.contains("MAIN=\"" + dir + "/lib/NodeManager.jar\"\n"));
		assertTrue(text.contains("SUMDIR=\"" + dir + "\"\n"));
		assertTrue(text.contains("DAEMON=\"/usr/bin/java\"\n"));
		assertTrue(text.contains("ARGS=\"-Djava.awt.headless=true -Dlog4j.home=/var/log -DSUMDIR=$SUMDIR -jar $MAIN\"\n"));
		// The -n option makes the shell read the script without running any command, and exit code
		// 0 means no syntax error was found.
		assertEquals(0, new ProcessBuilder(shell, "-n", script.toString()).inheritIO().start().waitFor());
	}
}
