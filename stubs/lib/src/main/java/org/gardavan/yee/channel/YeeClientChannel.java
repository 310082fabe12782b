// Stand-in for the maker's yee library: one client's TCP connection to the hub, kept alive and reconnected.
package org.gardavan.yee.channel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.exception.RpcException;

public class YeeClientChannel {
    private final String sourceId;
    private final String address;
    private final long heartbeatInterval;
    private final long reconnectInterval;
    private final long callTimeout;
    private final Map<Long, CompletableFuture<Frame>> pending = new ConcurrentHashMap<>();
    private final AtomicLong requestIds = new AtomicLong();
    private volatile HeartbeatPayload heartbeatPayload;
    private volatile YeeConnectionListener connectionListener;
    private volatile Function<Frame, Frame> callHandler;
    private volatile boolean closed = true;
    // Guarded by this; writes to out also lock out.
    private Socket socket;
    private ObjectInputStream in;
    private volatile ObjectOutputStream out;
    private Thread reader;
    private ExecutorService workers;
    // Sends the heartbeats and reports connection events, in order and off the reader thread.
    private ScheduledExecutorService timer;

    public YeeClientChannel(String sourceId, Properties props) {
        this.sourceId = sourceId;
        address = props.getProperty("yee.server.address", "localhost:32570");
        heartbeatInterval = Long.parseLong(props.getProperty("yee.heartbeat.interval", "5000"));
        reconnectInterval = Long.parseLong(props.getProperty("yee.reconnect.interval", "2000"));
        callTimeout = Long.parseLong(props.getProperty("yee.call.timeout", "30000"));
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setHeartbeatPayload(HeartbeatPayload heartbeatPayload) {
        this.heartbeatPayload = heartbeatPayload;
    }

    public void setConnectionListener(YeeConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /** The handler answers the calls other clients send here; it runs on a worker thread. */
    public void setCallHandler(Function<Frame, Frame> callHandler) {
        this.callHandler = callHandler;
    }

    public synchronized String getLocalIp() {
        try {
            return socket != null ? socket.getLocalAddress().getHostAddress()
                    : InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public synchronized void open() throws ConnectionException {
        if (!closed) {
            return;
        }
        closed = false;
        try {
            connect();
        } catch (IOException e) {
            closed = true;
            throw new ConnectionException("Cannot reach the hub at " + address, e);
        }
        workers = Executors.newCachedThreadPool(daemon("yee-worker-" + sourceId));
        timer = Executors.newSingleThreadScheduledExecutor(daemon("yee-timer-" + sourceId));
        timer.scheduleWithFixedDelay(this::beat, heartbeatInterval, heartbeatInterval, TimeUnit.MILLISECONDS);
        reader = daemon("yee-reader-" + sourceId).newThread(this::read);
        reader.start();
        report(true);
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            disconnect();
        }
        reader.interrupt();
        workers.shutdownNow();
        timer.shutdownNow();
    }

    /** Sends a frame and waits up to yee.call.timeout ms for its reply. */
    public Frame request(Frame frame) throws RpcException {
        frame.id = requestIds.incrementAndGet();
        CompletableFuture<Frame> answer = new CompletableFuture<>();
        pending.put(frame.id, answer);
        try {
            send(frame);
            return answer.get(callTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new RpcException("No answer within " + callTimeout + " ms");
        } catch (ExecutionException e) {
            throw new RpcException(e.getCause().getMessage(), e.getCause());
        } catch (IOException | InterruptedException e) {
            throw new RpcException(e.getMessage(), e);
        } finally {
            pending.remove(frame.id);
        }
    }

    public void send(Frame frame) throws IOException {
        ObjectOutputStream o = out;
        if (o == null) {
            throw new IOException("Not connected to the hub at " + address);
        }
        synchronized (o) {
            o.writeObject(frame);
            o.flush();
            o.reset();
        }
    }

    private void connect() throws IOException {
        Socket s = new Socket(address.substring(0, address.lastIndexOf(':')),
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        try {
            ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
            Frame hello = new Frame(Frame.Kind.HELLO, null, null);
            hello.from = sourceId;
            o.writeObject(hello);
            o.flush();
            ObjectInputStream i = new ObjectInputStream(s.getInputStream());
            synchronized (this) {
                if (closed) {
                    throw new IOException("Channel closed");
                }
                socket = s;
                in = i;
                out = o;
            }
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    private synchronized void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Closing anyway.
        }
        socket = null;
        out = null;
        pending.values().forEach(p -> p.completeExceptionally(new IOException("Connection to the hub broke")));
    }

    private void read() {
        while (!closed) {
            try {
                ObjectInputStream i;
                synchronized (this) {
                    i = in;
                }
                while (true) {
                    receive((Frame) i.readObject());
                }
            } catch (Exception e) {
                // The connection broke, or close() closed it.
            }
            if (closed) {
                return;
            }
            disconnect();
            report(false);
            do {
                try {
                    Thread.sleep(reconnectInterval);
                    connect();
                    break;
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    // The hub is still away; try again.
                }
            } while (!closed);
            report(true);
        }
    }

    private void receive(Frame frame) {
        if (frame.kind == Frame.Kind.REPLY) {
            CompletableFuture<Frame> answer = pending.remove(frame.id);
            if (answer != null) {
                answer.complete(frame);
            }
        } else if (frame.kind == Frame.Kind.CALL) {
            workers.execute(() -> {
                Function<Frame, Frame> handler = callHandler;
                Frame reply = frame.reply();
                if (handler != null) {
                    reply = handler.apply(frame);
                } else {
                    reply.error = true;
                    reply.text = "No services at client " + sourceId;
                }
                try {
                    send(reply);
                } catch (IOException e) {
                    // The caller sees the broken connection or times out.
                }
            });
        }
    }

    private void beat() {
        try {
            HeartbeatPayload payload = heartbeatPayload;
            Frame frame = new Frame(Frame.Kind.HEARTBEAT, null, null);
            frame.data = payload == null ? null : payload.getPayload();
            if (frame.data != null) {
                send(frame);
            }
        } catch (Exception e) {
            // Not connected now; the next beat tries again.
        }
    }

    private void report(boolean connected) {
        YeeConnectionListener listener = connectionListener;
        if (listener != null && !closed) {
            timer.execute(() -> {
                if (connected) {
                    listener.onConnected(address);
                } else {
                    listener.onBreaked(address);
                }
            });
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
