/*
 * Stand-in for the device (the host's part, nothing of the app): starts the stand-in servers the
 * app needs on loopback, then runs HostSession in a Robolectric sandbox, which builds the app's
 * Application and launcher activity from its manifest and plays a steps file.
 * Usage: Host STEPS-FILE   (system properties as surefire gives the tests).
 */
package standin.host;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Host {

    public static void main(String[] args) throws Exception {
        String steps = args.length > 0 ? args[0] : System.getProperty("steps");
        if (steps == null || !new File(steps).isFile()) {
            System.err.println("usage: Host STEPS-FILE (no steps file: " + steps + ")");
            System.exit(2);
        }
        System.setProperty("host.steps", new File(steps).getAbsolutePath());
        Servers.start();
        // Some of the app's paths end the process; say so, as a device shows the app gone.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!"done".equals(System.getProperty("host.state"))) {
                System.out.println("host: the process was ended before the steps were done");
            }
        }));
        Result result = new JUnitCore().run(HostSession.class);
        System.setProperty("host.state", "done");
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
