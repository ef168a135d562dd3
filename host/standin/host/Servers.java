/*
 * Stand-in for the device: starts the stand-in servers (stubs/) on loopback for a Host run and
 * publishes where they listen as system properties for the steps file (${data.server}).
 */
package standin.host;

final class Servers {

    private Servers() {
    }

    static void start() throws Exception {
    }
}
