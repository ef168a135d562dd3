package standin.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Plays steps through the host, as the start command does (stand-in servers on loopback, the app
 * built from its manifest), and returns all that the host printed: the screens after each step.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), as the app has one process.
 */
public final class JobSteps {

    private JobSteps() {
    }

    /** The steps that sign in through the launch gate as the stand-in's user alice. */
    public static final String[] GATE = {
        "wait", "type \"User name\" alice", "type Password wonder-7", "tap \"Sign in\"", "wait"
    };

    public static String play(String... steps) throws Exception {
        File file = File.createTempFile("job", ".steps");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", steps).getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.steps", file.getAbsolutePath());
        Servers.start();
        final PrintStream out = System.out;
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                seen.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                seen.write(b, off, len);
            }
        }, true, "UTF-8"));
        try {
            Result result = new JUnitCore().run(HostSession.class);
            if (!result.wasSuccessful()) {
                throw new AssertionError(result.getFailures().get(0).getTrace());
            }
        } finally {
            System.setOut(out);
        }
        return seen.toString("UTF-8");
    }

    /** What the screen showed after the last step. */
    public static String lastScreen(String played) {
        return played.substring(Math.max(0, played.lastIndexOf("\n> ")));
    }
}
