/*
 * Tests FileLogger and StdoutLogger from the outside. The first test checks the dated file name,
 * the line format, reopening after pause and resume, and how an absolute subdir is treated. The
 * second captures standard output to check which levels get written.
 */
package drameno.okchat.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String today() {
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, so the first ten characters are
		// the date in the form the file names use.
		return new Timestamp(System.currentTimeMillis()).toString().substring(0, 10);
	}

	@Test
	public void fileLoggerWritesOneFileADayAndReopensAfterResume() throws Exception {
		FileLogger logger = new FileLogger();
		logger.setBaseDir(tmp.getRoot().getPath());
		logger.setSubdir("logs");
		logger.setFilePrefix("chat-");
		logger.setFileSuffix(".log");
		logger.log("first");
		logger.log("second");

		// The file name is expected to be base dir, subdir, prefix, today's date and suffix.
		File file = new File(tmp.getRoot(), "logs" + File.separator + "chat-" + today() + ".log");
		List lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		// Each line is expected to carry the date, the time to the second, one space and then the
		// message.
		assertTrue(((String) lines.get(0)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d first"));

		// a paused logger keeps its writer until resume() closes it; the next line opens the file anew
		assertTrue(file.delete());
		logger.pause();
		logger.resume();
		logger.log("third");
		lines = Files.readAllLines(file.toPath());
		// Only one line is there because the deleted file was created anew for the third message.
		assertEquals(1, lines.size());
		assertTrue(((String) lines.get(0)).endsWith(" third"));

		// an absolute subdir ignores the base dir
		File elsewhere = tmp.newFolder("elsewhere");
		FileLogger absolute = new FileLogger();
		absolute.setBaseDir(tmp.getRoot().getPath() + File.separator + "unused");
		absolute.setSubdir(elsewhere.getPath());
		absolute.log("x");
		// With no prefix or suffix set, the file is expected to be named by the date alone.
		assertTrue(new File(elsewhere, today()).exists());
		// The base dir is never created when the subdir is absolute.
		assertFalse(new File(tmp.getRoot(), "unused").exists());
	}

	@Test
	public void levelsWriteAtOrBelowTheSetLevel() {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured with autoflush, so each write reaches the buffer at once.
		System.setOut(new PrintStream(out, true));
		try {
			StdoutLogger logger = new StdoutLogger();
			// With the level at WARN, the assertions below expect ERROR and WARN lines written and
			// INFO and DEBUG lines dropped.
			logger.setLevel(Logger.LEVEL_WARN);
			logger.logIfEnabled("error-line", Logger.LEVEL_ERROR);
			logger.logIfEnabled("warn-line", Logger.LEVEL_WARN);
			logger.logIfEnabled("info-line", Logger.LEVEL_INFO);
			logger.logThrowableIfEnabled("warn-trace", new Exception("boom"), Logger.LEVEL_WARN);
			logger.logThrowableIfEnabled("debug-trace", new Exception("bang"), Logger.LEVEL_DEBUG);
		} finally {
			// The real stream is restored even if logging throws, so later tests print normally.
			System.setOut(saved);
		}
		String text = out.toString();
		assertTrue(text.contains("error-line"));
		assertTrue(text.contains("warn-line"));
		assertFalse(text.contains("info-line"));
		// The throwable variant writes both the message and the exception's text.
		assertTrue(text.contains("warn-trace") && text.contains("boom"));
		assertFalse(text.contains("debug-trace") || text.contains("bang"));
	}
}
