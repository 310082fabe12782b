/*
 * Keeps local copies of services registered through it and forwards every registration,
 * unregistration and lookup to a remote server through a YeeServerServiceSkeleton built on a
 * client channel. Lookups by interface or name check the local caches first and go to the skeleton
 * only on a miss. Each time the channel reports a connection, a connection listener queues a job
 * on a SchedulerX that replays every cached typed registration to the skeleton. Construction
 * builds the skeleton and starts the scheduler, open() starts it and opens the skeleton before
 * resolving the remote node lookup, and close() reverses this. The local-service variants throw
 * UnsupportedOperationException.
 */
package org.gardavan.morten.mirror;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.biztypes.BaseTypeFactory;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mockup.ServiceInvokerDelegation;
import org.gardavan.morten.mortise.ServiceManagementMortise;
import org.gardavan.morten.mortise.ServicesLookupMortise;
import org.gardavan.morten.node.NodePropsHelper;
import org.gardavan.timerx.scheduler.SchedulerX;
import org.gardavan.timerx.scheduler.TimerJob;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.factory.YeeChannelType;
import org.gardavan.yee.factory.YeeFactory;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeServerServiceSkeleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirror of morten's services, you can regist services into this mirror object, and then lookup services from it.
 */
public class ServiceMirror implements ServiceManagementMortise,
        ServicesLookupMortise{
    protected static final Logger logger = LoggerFactory
            .getLogger(ServiceMirror.class);

    /**
     * Read by initializeScheduleX and parsed with BaseTypeFactory.intValue, so "8" sets a pool of
     * 8 threads.
     */
    public static final String PROP_MIRROR_THREAD_POOL_SIZE = "morten.mirror.threadPoolSize";

    /**
     * Created in initialize, so every constructor leaves it set; all remote registration and
     * lookup calls pass through it.
     */
    protected YeeServerServiceSkeleton serviceSkeleton;

    /**
     * Maps each interface to the group of local invokers registered for it; access is guarded by
     * locking this map itself, and it feeds both lookup and the replay in reRegistService.
     */
    protected Map<Class, ServiceGroup> serviceCache = new HashMap<Class, ServiceGroup>();

    /**
     * Maps a service name to its supplier and is guarded by its own monitor; reRegistService does
     * not replay these entries.
     */
    protected Map<String, Object> namedServiceCache = new HashMap<String, Object>();

    protected SchedulerX schedulerX;

    /**
     * Volatile because getNodeLookupService reads it outside the lock in its double-checked
     * initialization; open() also sets it directly.
     */
    protected volatile ServicesLookupMortise mortenNodeLookupMortise;

    /**
     * construct ServiceMirror object
     *
     * @param sourceId
     *      source id of the client channel
     */
    public ServiceMirror(String sourceId)
    {
        // Uses a Netty channel with empty properties, so the scheduler keeps its default pool
        // size.
        YeeClientChannel clientChannel = YeeFactory.createYeeClientChannel(
                YeeChannelType.Netty, sourceId, new Properties());
        initialize(clientChannel, new Properties());
    }

    /**
     * construct ServiceMirror object
     *
     * @param props
     *      node's properties
     */
    public ServiceMirror(Properties props)
    {
        // The node id read from the properties becomes the channel's source id.
        String sourceId = NodePropsHelper.getNodeId(props);
        YeeClientChannel clientChannel = YeeFactory.createYeeClientChannel(
                YeeChannelType.Netty, sourceId, props);
        initialize(clientChannel, props);
    }

    /**
     * construct ServiceMirror object
     *
     * @param sourceId
     *      source id of the client channel
     * @param   channelType
     *      node's channelType
     * @param props
     *      node's properties
     */
    public ServiceMirror(String sourceId, YeeChannelType channelType,
                         Properties props)
    {
        YeeClientChannel clientChannel = YeeFactory.createYeeClientChannel(channelType,
                sourceId, props);
        initialize(clientChannel, props);
    }

    /**
     * construct ServiceMirror object
     *
     * @param sourceId
     *      source id of the client channel
     * @param props
     *      node's properties
     */
    public ServiceMirror(String sourceId, Properties props)
    {
        YeeClientChannel clientChannel = YeeFactory.createYeeClientChannel(YeeChannelType.Netty,
                sourceId, props);
        initialize(clientChannel, props);
    }

    /**
     * construct ServiceMirror object
     *
     * @param clientChannel
     *      yee client
     */
    public ServiceMirror(YeeClientChannel clientChannel)
    {
        // Validate.notNull throws a NullPointerException carrying this message before any channel
        // setup.
        Validate.notNull(clientChannel, "clientChannel is null!");
        initialize(clientChannel, new Properties());
    }

    /**
     * The heartbeat payload is set on the channel before the skeleton wraps it, and the connection
     * listener is attached before the scheduler exists; the listener reads schedulerX only when a
     * connection arrives.
     */
    private void initialize(YeeClientChannel clientChannel,
                            Properties props)
    {
        clientChannel.setHeartbeatPayload(new InnerHeartBeatPayload());
        serviceSkeleton = new YeeServerServiceSkeleton(clientChannel, props);
        serviceSkeleton.setConnectionListener(new InnerConnectionListener());
        initializeScheduleX(props);
    }

    /**
     * The pool size is set only when the property is present; otherwise SchedulerX keeps its own
     * default. The scheduler is started here so it is running before any onConnected callback can
     * add a job; close() stops it and open() starts it again.
     */
    protected void initializeScheduleX(Properties props)
    {
        schedulerX = new SchedulerX();
        if (props != null)
        {
            String value = props.getProperty(PROP_MIRROR_THREAD_POOL_SIZE);
            if (value != null)
            {
                schedulerX.setThreadPoolSize(BaseTypeFactory.intValue(value));
            }
        }
        schedulerX.start();
    }

    @Override
    public void registService(Class<?> serviceInterface, Object serviceSupplier,
                              ServiceType serviceType) throws MortenServiceException
    {
        // A null type falls back to MASTER, whereas the two-argument overload passes CLUSTER.
        if (serviceType == null)
        {
            serviceType = ServiceType.MASTER;
        }
        // The type check runs before anything is sent, so a supplier that does not implement the
        // interface never reaches the skeleton or the cache.
        if (!serviceInterface.isInstance(serviceSupplier))
        {
            throw new IllegalArgumentException(String.format("%s is not instance of %s", serviceSupplier.getClass()
                    .getCanonicalName(), serviceInterface.getCanonicalName()));
        }
        try
        {
            // Remote registration comes first; if it fails the local cache is left untouched.
            serviceSkeleton.registService(serviceInterface, serviceSupplier, serviceType);
        } catch (RegistrationException e)
        {
            throw new MortenServiceException(e);
        }
        synchronized (serviceCache)
        {
            // The first supplier for an interface creates its group, and later suppliers are added
            // to that group; a rejection by the group is rethrown as MortenServiceException.
            ServiceInvoker serviceInvoker = new ServiceInvokerDelegation(
                    serviceSupplier, serviceInterface, serviceType);
            ServiceGroup serviceGroup = serviceCache.get(serviceInterface);
            if (serviceGroup == null)
            {
                serviceGroup = new ServiceGroup(serviceInvoker);
                serviceCache.put(serviceInterface, serviceGroup);
            } else
            {
                try
                {
                    serviceGroup.registService(serviceInvoker);
                } catch (RegistrationException e)
                {
                    throw new MortenServiceException(e);
                }
            }
        }
    }

    @Override
    public void registService(Class<?> serviceInterface, Object serviceSupplier)
            throws MortenServiceException
    {
        registService(serviceInterface, serviceSupplier, ServiceType.CLUSTER);
    }

    @Override
    public boolean unregistService(Class<?> serviceInterface,
                                   Object serviceSupplier)
                throws MortenServiceException
    {
        // The return value reflects only the local cache; the skeleton is asked to unregister even
        // when nothing was cached locally.
        boolean unregist = false;
        synchronized (serviceCache)
        {
            ServiceGroup serviceGroup = serviceCache.get(serviceInterface);
            if (serviceGroup != null)
            {
                unregist = serviceGroup.unregistService(serviceSupplier);
                // An empty group is dropped so that later lookups fall through to the skeleton
                // instead of reaching a group with no services.
                if (serviceGroup.isEmpty())
                {
                    serviceCache.remove(serviceInterface);
                }
            }
        }
        try
        {
            serviceSkeleton.unregistService(serviceInterface, serviceSupplier);
            return unregist;
        } catch (RegistrationException e)
        {
            throw new MortenServiceException(e);
        }
    }

    @Override
    public Object lookup(Class<?> serviceInterface)
            throws MortenServiceException
    {
        // Local first: the group hands out one of its invokers and its target is returned; only on
        // a miss is the skeleton queried, with CommunicationException wrapped.
        synchronized (serviceCache)
        {
            ServiceGroup serviceGroup = serviceCache.get(serviceInterface);
            if (serviceGroup != null)
            {
                return serviceGroup.getService().getTarget();
            }
        }
        try
        {
            return serviceSkeleton.lookup(serviceInterface);
        } catch (CommunicationException e)
        {
            throw new MortenServiceException(e);
        }
    }

    @Override
    public void registLocalService(Class<?> serviceInterface,
                                   Object serviceSupplier, ServiceType serviceType)
    {
        throw new UnsupportedOperationException("");
    }

    @Override
    public void registNamedService(String serviceName,
                                   Class<?> serviceInterface, Object serviceSupplier)
            throws MortenServiceException
    {
        try
        {
            // Remote first, then cached; a second registration under the same name replaces the
            // earlier supplier in the map.
            serviceSkeleton.registNamedService(serviceName, serviceInterface, serviceSupplier);
        } catch (RegistrationException e)
        {
            throw new MortenServiceException(e);
        }
        synchronized (namedServiceCache)
        {
            namedServiceCache.put(serviceName, serviceSupplier);
        }
    }

    @Override
    public boolean unregistNamedService(String serviceName)
            throws MortenServiceException
    {
        boolean unregist = false;
        synchronized (namedServiceCache)
        {
            // True only when the name was cached locally; the remote unregistration is still
            // attempted either way.
            if (namedServiceCache.remove(serviceName) != null)
            {
                unregist = true;
            }
        }
        try
        {
            serviceSkeleton.unregistNamedService(serviceName);
            return unregist;
        } catch (RegistrationException e)
        {
            throw new MortenServiceException(e);
        }
    }

    @Override
    public Object lookupNamedService(String serviceName)
            throws MortenServiceException
    {
        synchronized (namedServiceCache)
        {
            // A cached null cannot be told apart from a miss, so a null supplier falls through to
            // the remote lookup.
            Object obj = namedServiceCache.get(serviceName);
            if (obj != null)
            {
                return obj;
            }
        }
        try
        {
            return serviceSkeleton.lookupNamedService(serviceName);
        } catch (CommunicationException e)
        {
            throw new MortenServiceException(e);
        }
    }

    @Override
    public void registLocalService(Class<?> serviceInterface,
                                   Object serviceSupplier)
    {
        // Forwards to the three-argument version, which throws UnsupportedOperationException.
        registLocalService(serviceInterface, serviceSupplier, ServiceType.CLUSTER);
    }

    @Override
    public boolean unregistLocalService(Class<?> serviceInterface,
                                        Object serviceSupplier)
    {
        throw new UnsupportedOperationException("");
    }

    @Override
    public Object localLookup(Class<?> serviceInterface)
    {
        throw new UnsupportedOperationException("");
    }

    @Override
    public Object delegate(Object callbackObject, Class delegatedClass)
    {
        return serviceSkeleton.delegate(callbackObject, delegatedClass);
    }

    @Override
    public Object undelegate(Object delegateObject)
    {
        return serviceSkeleton.undelegate(delegateObject);
    }

    public void open() throws ConnectionException
    {
        // The skeleton must be open before the lookup below, because a miss in the local cache
        // goes to the skeleton.
        schedulerX.start();
        serviceSkeleton.open();
        try
        {
            // A ServicesLookupMortise registered locally wins over the remote one because lookup
            // checks serviceCache first; a failure is rethrown as MortenRuntimeException.
            mortenNodeLookupMortise = (ServicesLookupMortise) lookup(ServicesLookupMortise.class);
        } catch (MortenServiceException e)
        {
            throw new MortenRuntimeException(e);
        }
    }

    public void close() throws ConnectionException
    {
        // The skeleton is closed before the scheduler stops; mortenNodeLookupMortise keeps its
        // value, and open() resolves it again.
        serviceSkeleton.close();
        schedulerX.stop();
    }

    @Override
    public Set<String> lookupByTags(Class<?> serviceInterface,
                                    Map<String, String[]> tags)
            throws CommunicationException
    {
        // Resolves the node lookup lazily when open() was not called or left it null; if it is
        // still null, an empty mutable set is returned.
        getNodeLookupService();
        if (mortenNodeLookupMortise != null)
        {
            return mortenNodeLookupMortise.lookupByTags(serviceInterface, tags);
        }
        return new HashSet<String>();
    }

    /**
     * Double-checked locking on this instance; if lookup returns null the field stays null and
     * every later call tries again.
     */
    private void getNodeLookupService()
    {
        if (mortenNodeLookupMortise == null)
        {
            try
            {
                synchronized (this)
                {
                    if (mortenNodeLookupMortise == null)
                    {
                        mortenNodeLookupMortise = (ServicesLookupMortise) lookup(ServicesLookupMortise.class);
                    }
                }
            } catch (MortenServiceException e)
            {
                throw new MortenRuntimeException(e);
            }
        }
    }

    @Override
    public Set<String> lookupByNamePattern(Class<?> serviceInterface,
                                           String namePattern) throws CommunicationException
    {
        getNodeLookupService();
        if (mortenNodeLookupMortise != null)
        {
            return mortenNodeLookupMortise.lookupByNamePattern(serviceInterface, namePattern);
        }
        return new HashSet<String>();
    }

    @Override
    public Set<String> lookupAllDestinations(Class<?> serviceInterface) throws CommunicationException
    {
        // Goes straight to the skeleton and does not use the node lookup service.
        return serviceSkeleton.lookupAllDestinations(serviceInterface);
    }

    /**
     * Skips the local cache and, unlike lookup(Class), lets CommunicationException through
     * unwrapped.
     */
    public Object lookup(String destinationId, Class<?> serviceInterface) throws CommunicationException
    {
        return serviceSkeleton.lookup(destinationId, serviceInterface);
    }

    protected class InnerHeartBeatPayload implements HeartbeatPayload
    {
        /**
         * The same array is returned on every heartbeat, so changing its contents changes every
         * later heartbeat.
         */
        protected byte[] payload = "mirror".getBytes();

        public byte[] getPayload()
        {
            return payload;
        }
    }

    /**
     * Replays each cached interface and invoker pair with its original service type. The
     * serviceCache lock is held during the remote calls, so registrations and lookups wait until
     * the replay ends, and the first RegistrationException stops the remaining entries.
     */
    public void reRegistService()
            throws RegistrationException
    {
        if (serviceSkeleton != null)
        {
            synchronized (serviceCache)
            {
                for (Map.Entry<Class, ServiceGroup> entry : serviceCache.entrySet())
                {
                    for (ServiceInvoker serviceInvoker : entry.getValue().getServices())
                    {
                        serviceSkeleton.registService(entry.getKey(),
                            serviceInvoker.getTarget(),
                            serviceInvoker.getServiceType());
                    }
                }
            }
        }
    }

    /**
     * Schedules re-registration of all cached services whenever a connection is established.
     */
    protected class InnerConnectionListener
            implements YeeConnectionListener, Runnable
    {
        /**
         * One job instance per listener, added again to the scheduler on every connection.
         */
        protected TimerJob timerJob = new TimerJob("Connect", null, this);

        /**
         * Queues the replay on the scheduler's threads rather than running it on the thread that
         * delivers the callback.
         */
        public void onConnected(String destinationId)
        {
            schedulerX.addJob(timerJob);
        }

        /**
         * Nothing is cleared on a break, so the caches remain available for the replay on the next
         * connection.
         */
        public void onBreaked(String destinationId)
        {
        }

        @Override
        public void run()
        {
            // A failed replay is logged and swallowed, so the scheduler job ends normally;
            // services missing on the server stay missing until the next connection triggers
            // another replay.
            try
            {
                reRegistService();
            } catch (RegistrationException e)
            {
                logger.error("Reregist services failed!", e);
            }
        }
    }
}
