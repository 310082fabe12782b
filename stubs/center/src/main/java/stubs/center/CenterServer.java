// Stand-in for the center server: starts the yee hub and serves the center's services through a ServiceMirror.
package stubs.center;

import java.io.IOException;
import java.util.Properties;

import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mirror.ServiceMirror;
import org.gardavan.morten.mortise.ServicesLookupMortise;
import org.gardavan.morten.node.service.NodeConfigurationService;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;
import org.gardavan.morten.node.service.NodeTagService;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.server.YeeHub;

public class CenterServer {
    protected YeeHub hub;
    protected ServiceMirror mirror;
    protected CenterServices services;

    public CenterServer(int port) {
        hub = new YeeHub(port);
    }

    public static void main(String[] args) throws Exception {
        CenterServer center = new CenterServer(args.length > 0 ? Integer.parseInt(args[0]) : 32570);
        center.start();
        System.out.println("Center listening on port " + center.getPort());
        Thread.currentThread().join();
    }

    public void start() throws IOException, ConnectionException, MortenServiceException {
        // Other clients wait until the center's services are registered, as if the center served them itself.
        hub.admitOnly("center");
        hub.start();
        Properties props = new Properties();
        props.setProperty("yee.server.address", "localhost:" + hub.getPort());
        mirror = new ServiceMirror("center", props);
        mirror.open();
        services = new CenterServices(mirror);
        mirror.registService(NodeConfigurationService.class, services);
        mirror.registService(NodeTagService.class, services);
        mirror.registService(NodeNotificationMonitorService.class, services);
        mirror.registService(ServicesLookupMortise.class, services);
        hub.admitAll();
    }

    public int getPort() {
        return hub.getPort();
    }

    public void stop() throws ConnectionException {
        mirror.close();
        hub.stop();
    }
}
