/*
 * Stand-in for the device: starts the stand-in servers (stubs/) on loopback for a Host run: the
 * data server on a free port, published as the system property data.server for the steps file
 * (${data.server}), and the management server on the port that the app's policy.json names.
 */
package standin.host;

import java.net.BindException;
import java.nio.file.Paths;

import standin.data.DataServer;
import standin.mgmt.MgmtServer;

final class Servers {

    private Servers() {
    }

    static void start() throws Exception {
        DataServer data = DataServer.start(0, 0, null);
        System.setProperty("data.server", data.getServerName());
        System.out.println("host: data server on " + data.getServerName());
        try {
            MgmtServer mgmt = MgmtServer.start(Paths.get(MgmtServer.DEFAULT_SETTINGS), -1);
            System.out.println("host: management server on 127.0.0.1:" + mgmt.port());
        } catch (BindException e) {
            System.out.println("host: the management server's port (policy.json urls.prefix) is taken;"
                    + " the app talks to whatever listens there");
        }
    }
}
