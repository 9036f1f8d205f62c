/*
 * Starts ProcessLauncher in a child JVM that runs a shell command, then reads the child's merged
 * output. The test expects the command's line forwarded as it is, and a line that ends in the
 * command's exit code after a timestamp.
 */
package drameno.okchat.server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.After;
import org.junit.Test;

public class ProcessLauncherTest {
    private Process child;

    @After
    public void endChild() {
        if (child != null)
            child.destroyForcibly();
    }

    /**
     * The timeout of 15000 ms fails the test if the child never produces the expected lines.
     */
    @Test(timeout = 15000)
    public void forwardsOutputAndReportsExitCode() throws Exception {
        // This is the classpath entry that holds ProcessLauncher, either a classes directory or a
        // jar.
        String classes = new File(ProcessLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        child = new ProcessBuilder(java, "-cp", classes, "drameno.okchat.server.ProcessLauncher",
                "sh", "-c", "echo two words; exit 3").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        boolean forwarded = false;
        boolean reported = false;
        String line;
        // The loop stops once both lines have been seen, or at end of stream if the child exits
        // first.
        while (!(forwarded && reported) && (line = out.readLine()) != null) {
            forwarded |= line.equals("two words");
            // the exit code follows the timestamp, whose last field is the year
            reported |= line.matches(".* \\d{4}3");
        }
        assertTrue(forwarded);
        assertTrue(reported);
    }
}
