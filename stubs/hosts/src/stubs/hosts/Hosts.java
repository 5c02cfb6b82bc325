/*
 * Starts the stand-ins of the hosts that can't be had here, in one process: the shop's REST
 * server (RestServer, http://127.0.0.1:8765, seeded from stubs/hosts/data/seed.json) and the
 * realtime service (RealtimeServer, ws://127.0.0.1:8766). Ports and seed: -Dstubs.rest.port,
 * -Dstubs.realtime.port, -Dstubs.rest.seed. Runs until the process is stopped.
 */
package stubs.hosts;

public final class Hosts {
    public final RestServer rest;
    public final RealtimeServer realtime;

    private Hosts(RestServer rest, RealtimeServer realtime) {
        this.rest = rest;
        this.realtime = realtime;
    }

    public static Hosts start() throws Exception {
        RestServer rest = new RestServer(RestServer.defaultPort(), RestServer.defaultSeed());
        RealtimeServer realtime = new RealtimeServer(RealtimeServer.defaultPort());
        rest.start();
        realtime.start();
        return new Hosts(rest, realtime);
    }

    public void stop() throws InterruptedException {
        rest.stop();
        realtime.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        Hosts hosts = start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                hosts.stop();
            } catch (InterruptedException ignored) {
            }
        }));
        Thread.currentThread().join();
    }
}
