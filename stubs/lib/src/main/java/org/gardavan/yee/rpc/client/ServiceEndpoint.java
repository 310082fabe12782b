// Stand-in for the maker's yee library: what the client gate and the server skeleton share.
package org.gardavan.yee.rpc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.gardavan.yee.channel.Frame;
import org.gardavan.yee.channel.Frame.Kind;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.exception.RpcException;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;

public abstract class ServiceEndpoint {
    // The channel whose incoming arguments or results are being read, so delegate proxies bind to it.
    private static final ThreadLocal<YeeClientChannel> DECODING = new ThreadLocal<>();

    protected final YeeClientChannel channel;
    private final Map<String, ServiceGroup> services = new HashMap<>();
    private final Map<String, LocalInvoker> namedServices = new ConcurrentHashMap<>();
    private final Map<String, LocalInvoker> delegates = new ConcurrentHashMap<>();
    private final Set<String> tlsContextProperties = ConcurrentHashMap.newKeySet();

    protected ServiceEndpoint(YeeClientChannel channel) {
        this.channel = channel;
        channel.setCallHandler(this::answer);
    }

    public void setConnectionListener(YeeConnectionListener listener) {
        channel.setConnectionListener(listener);
    }

    public void close() throws ConnectionException {
        channel.close();
    }

    /** Registering a service already registered here tells the hub again (done after a reconnect). */
    public void registService(Class<?> serviceInterface, Object service, ServiceType serviceType)
            throws RegistrationException {
        LocalInvoker invoker = new LocalInvoker(service, serviceType, serviceInterface);
        synchronized (services) {
            ServiceGroup group = services.putIfAbsent(serviceInterface.getName(), new ServiceGroup(invoker));
            try {
                if (group != null) {
                    group.registService(invoker);
                }
            } catch (RegistrationException alreadyIn) {
                // Registered again after a reconnect: only the hub needs to hear it.
            }
        }
        Frame frame = new Frame(Kind.REGIST, serviceInterface.getName(), null);
        frame.type = serviceType;
        register(frame);
    }

    public boolean unregistService(Class<?> serviceInterface, Object service) throws RegistrationException {
        boolean removed;
        synchronized (services) {
            ServiceGroup group = services.get(serviceInterface.getName());
            removed = group != null && group.unregistService(service);
            if (group != null && !group.isEmpty()) {
                return removed;
            }
            services.remove(serviceInterface.getName());
        }
        register(new Frame(Kind.UNREGIST, serviceInterface.getName(), null));
        return removed;
    }

    public Object lookup(Class<?> serviceInterface) throws CommunicationException {
        return lookup(null, serviceInterface);
    }

    /** A proxy bound to that client, or routed by interface at each call when destinationId is null. */
    public Object lookup(String destinationId, Class<?> serviceInterface) throws CommunicationException {
        Set<String> ids = lookupAllDestinations(serviceInterface);
        if (destinationId == null ? ids.isEmpty() : !ids.contains(destinationId)) {
            return null;
        }
        return proxy(serviceInterface, new Remote(channel, destinationId, serviceInterface.getName(), null, null));
    }

    @SuppressWarnings("unchecked")
    public Set<String> lookupAllDestinations(Class<?> serviceInterface) throws CommunicationException {
        return (Set<String>) ask(new Frame(Kind.FIND, serviceInterface.getName(), null));
    }

    public void registNamedService(String serviceName, Class<?> serviceInterface, Object service)
            throws RegistrationException {
        namedServices.put(serviceName, new LocalInvoker(service, null, serviceInterface));
        register(new Frame(Kind.NAME, serviceInterface.getName(), serviceName));
    }

    public boolean unregistNamedService(String serviceName) throws RegistrationException {
        boolean removed = namedServices.remove(serviceName) != null;
        register(new Frame(Kind.UNNAME, null, serviceName));
        return removed;
    }

    public Object lookupNamedService(String serviceName) throws CommunicationException {
        String iface = (String) ask(new Frame(Kind.FIND_NAME, null, serviceName));
        if (iface == null) {
            return null;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = Class.forName(iface, false, loader != null ? loader : getClass().getClassLoader());
            return proxy(type, new Remote(channel, null, iface, serviceName, null));
        } catch (ClassNotFoundException e) {
            throw new CommunicationException("Unknown interface of named service " + serviceName, e);
        }
    }

    public Object delegate(Object callbackObject, Class delegatedClass) {
        String id = UUID.randomUUID().toString();
        delegates.put(id, new LocalInvoker(callbackObject, null, delegatedClass));
        return proxy(delegatedClass, new Remote(channel, channel.getSourceId(), delegatedClass.getName(), null, id));
    }

    public Object undelegate(Object delegateObject) {
        if (delegateObject == null || !Proxy.isProxyClass(delegateObject.getClass())
                || !(Proxy.getInvocationHandler(delegateObject) instanceof Remote remote) || remote.delegate == null) {
            return null;
        }
        LocalInvoker invoker = delegates.remove(remote.delegate);
        return invoker == null ? null : invoker.getTarget();
    }

    public void addTlsContextProperty(String property) {
        tlsContextProperties.add(property);
    }

    public void removeTlsContextProperty(String property) {
        tlsContextProperties.remove(property);
    }

    public Set<String> getTlsContextProperties() {
        return tlsContextProperties;
    }

    private Object ask(Frame frame) throws RpcException {
        Frame reply = channel.request(frame);
        if (reply.error) {
            throw new RpcException(reply.text);
        }
        return reply.value;
    }

    private void register(Frame frame) throws RegistrationException {
        try {
            ask(frame);
        } catch (RpcException e) {
            throw new RegistrationException("Hub registration failed: " + e.getMessage(), e);
        }
    }

    /** Answers a call from another client with the target's result, or with what it threw. */
    private Frame answer(Frame call) {
        Frame reply = call.reply();
        try {
            LocalInvoker target;
            synchronized (services) {
                ServiceGroup group = services.get(call.iface);
                target = call.delegate != null ? delegates.get(call.delegate)
                        : call.name != null ? namedServices.get(call.name)
                        : group == null ? null : (LocalInvoker) group.getService();
            }
            if (target == null) {
                throw new RpcException("No such service at " + channel.getSourceId() + ": " + call.iface);
            }
            Object[] request = (Object[]) decode(channel, call.data);
            reply.data = encode(target.invoke((String) request[0], (Class[]) request[1], (Object[]) request[2]));
        } catch (RpcException e) {
            // Only a failure of the target itself comes with a cause: that is what the caller gets.
            Throwable thrown = e.getCause() != null ? e.getCause() : e;
            reply.error = true;
            reply.text = thrown.toString();
            try {
                reply.data = encode(thrown);
            } catch (RpcException notSerializable) {
                reply.data = null;
            }
        }
        return reply;
    }

    private static Object proxy(Class<?> type, Remote handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static byte[] encode(Object value) throws RpcException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new RpcException("Cannot serialize: " + e);
        }
        return bytes.toByteArray();
    }

    private static Object decode(YeeClientChannel channel, byte[] data) throws RpcException {
        YeeClientChannel previous = DECODING.get();
        DECODING.set(channel);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RpcException("Cannot deserialize: " + e);
        } finally {
            DECODING.set(previous);
        }
    }

    /** A local object answering calls for one interface. */
    private record LocalInvoker(Object target, ServiceType type, Class<?> iface) implements ServiceInvoker {
        public Object getTarget() {
            return target;
        }

        public ServiceType getServiceType() {
            return type;
        }

        /** A failure of the target comes as an RpcException caused by what the target threw. */
        public Object invoke(String methodName, Class[] paramTypes, Object[] args) throws RpcException {
            try {
                Method method = iface.getMethod(methodName, paramTypes);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw new RpcException(String.valueOf(e.getCause()), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RpcException("Cannot call " + methodName + " of " + iface.getName() + ": " + e);
            }
        }
    }

    /** Sends each call through the hub: to a client ("to"), a named service, a delegate, or by interface. */
    private static class Remote implements InvocationHandler, Serializable {
        private transient YeeClientChannel channel;
        private final String to;
        private final String iface;
        private final String name;
        private final String delegate;

        Remote(YeeClientChannel channel, String to, String iface, String name, String delegate) {
            this.channel = channel;
            this.to = to;
            this.iface = iface;
            this.name = name;
            this.delegate = delegate;
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            channel = DECODING.get();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "yee proxy of " + iface + (to != null ? " at " + to : "");
                };
            }
            if (channel == null) {
                throw new RpcException("Proxy of " + iface + " is bound to no channel");
            }
            Frame frame = new Frame(Kind.CALL, iface, name);
            frame.to = to;
            frame.delegate = delegate;
            frame.data = encode(new Object[] {method.getName(), method.getParameterTypes(), args});
            Frame reply = channel.request(frame);
            if (!reply.error) {
                return decode(channel, reply.data);
            }
            throw reply.data != null ? (Throwable) decode(channel, reply.data) : new RpcException(reply.text);
        }
    }
}
