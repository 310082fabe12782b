// Stand-in for the maker's yee library: the hub that clients connect to; it routes calls between them.
package org.gardavan.yee.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.gardavan.yee.channel.Frame;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;

public class YeeHub {
    private final int port;
    private volatile ServerSocket server;
    private volatile Thread acceptThread;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, ObjectOutputStream> clients = new ConcurrentHashMap<>();
    // Guarded by this: providers per interface name, and {client id, interface name} per service name.
    private final Map<String, ServiceGroup> services = new HashMap<>();
    private final Map<String, String[]> names = new HashMap<>();
    // Guarded by this: while set, only that client is served and the others wait (see admitOnly).
    private String admitted;

    public YeeHub(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        YeeHub hub = new YeeHub(args.length > 0 ? Integer.parseInt(args[0]) : 32570);
        hub.start();
        System.out.println("Yee hub listening on port " + hub.getPort());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        server = s;
        acceptThread = daemon(() -> {
            try {
                while (true) {
                    Socket socket = s.accept();
                    sockets.add(socket);
                    if (s.isClosed()) {
                        // Accepted while stop() was closing the server socket.
                        closeQuietly(socket);
                        return;
                    }
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // Stopped.
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Until admitAll(), the hub serves only this client, so the others find what it registers first. */
    public synchronized void admitOnly(String id) {
        admitted = id;
    }

    public synchronized void admitAll() {
        admitted = null;
        notifyAll();
    }

    private synchronized void admit(String id) throws InterruptedException {
        while (admitted != null && !admitted.equals(id)) {
            wait();
        }
    }

    /** Returns once the accept thread has ended, so the port is free for a new hub at once. */
    public void stop() {
        admitAll();
        closeQuietly(server);
        sockets.forEach(YeeHub::closeQuietly);
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(Socket socket) {
        String id = null;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            id = ((Frame) in.readObject()).from;
            admit(id);
            ObjectOutputStream old = clients.put(id, out);
            if (old != null) {
                closeQuietly(old);
                forget(id);
            }
            while (true) {
                handle(id, out, (Frame) in.readObject());
            }
        } catch (Exception e) {
            // The client went away or the hub stopped.
        } finally {
            closeQuietly(socket);
            sockets.remove(socket);
            if (id != null && clients.remove(id, out)) {
                forget(id);
            }
        }
    }

    private void handle(String id, ObjectOutputStream out, Frame frame) {
        Frame reply = frame.reply();
        switch (frame.kind) {
            case HEARTBEAT -> {
                System.out.println(id + " heartbeat: " + new String(frame.data, StandardCharsets.UTF_8));
                return;
            }
            case CALL -> {
                String destination = destination(frame);
                ObjectOutputStream target = destination == null ? null : clients.get(destination);
                if (target != null) {
                    frame.from = id;
                    send(target, frame);
                    return;
                }
                reply.error = true;
                reply.text = destination == null ? "No provider of " + (frame.name != null ? frame.name : frame.iface)
                        : "Client " + destination + " is not connected";
            }
            case REPLY -> {
                ObjectOutputStream target = clients.get(frame.to);
                if (target != null) {
                    send(target, frame);
                }
                return;
            }
            default -> reply.value = registry(id, frame);
        }
        send(out, reply);
    }

    private synchronized Serializable registry(String id, Frame frame) {
        ServiceGroup group = frame.iface == null ? null : services.get(frame.iface);
        switch (frame.kind) {
            case REGIST -> {
                if (group == null) {
                    services.put(frame.iface, new ServiceGroup(new Provider(id, frame.type)));
                } else {
                    try {
                        group.registService(new Provider(id, frame.type));
                    } catch (RegistrationException alreadyIn) {
                        // Registered again after a reconnect: it keeps its place.
                    }
                }
            }
            case UNREGIST -> {
                if (group != null && group.unregistService(id) && group.isEmpty()) {
                    services.remove(frame.iface);
                }
            }
            case FIND -> {
                return group == null ? new LinkedHashSet<String>() : group.getServices().stream()
                        .map(provider -> (String) provider.getTarget()).collect(Collectors.toCollection(LinkedHashSet::new));
            }
            case NAME -> names.put(frame.name, new String[] {id, frame.iface});
            case UNNAME -> {
                String[] named = names.get(frame.name);
                return named != null && named[0].equals(id) && names.remove(frame.name) != null;
            }
            case FIND_NAME -> {
                String[] named = names.get(frame.name);
                return named == null ? null : named[1];
            }
            default -> {
            }
        }
        return null;
    }

    private synchronized String destination(Frame frame) {
        if (frame.to != null) {
            return frame.to;
        }
        if (frame.name != null) {
            String[] named = names.get(frame.name);
            return named == null ? null : named[0];
        }
        ServiceGroup group = services.get(frame.iface);
        return group == null ? null : (String) group.getService().getTarget();
    }

    private synchronized void forget(String id) {
        services.values().removeIf(group -> group.unregistService(id) && group.isEmpty());
        names.values().removeIf(named -> named[0].equals(id));
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "yee-hub");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void send(ObjectOutputStream out, Frame frame) {
        synchronized (out) {
            try {
                out.writeObject(frame);
                out.flush();
                out.reset();
            } catch (IOException e) {
                // The client's own reader sees its connection end.
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Closing anyway.
        }
    }

    private record Provider(String id, ServiceType type) implements ServiceInvoker {
        public Object getTarget() {
            return id;
        }

        public ServiceType getServiceType() {
            return type;
        }

        public Object invoke(String methodName, Class[] paramTypes, Object[] args) {
            throw new UnsupportedOperationException("The hub runs no services");
        }
    }
}
