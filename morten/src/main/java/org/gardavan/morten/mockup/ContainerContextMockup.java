/*
 * Stands in for a container context in tests and demos by keeping everything in memory inside one
 * object. Services live in two registries keyed by interface class, one used by registService and
 * lookup and one by registLocalService and localLookup, each grouping supplier objects wrapped as
 * ServiceInvokerDelegation; named services sit in a plain name-to-object map. Timer jobs go to a
 * SchedulerX that both constructors create and that start and stop drive. Notification monitoring
 * is forwarded to the object registered under NotificationMortise in the non-local registry, so
 * that service must be registered first. Property storage works only when a storage path was
 * given.
 */
package org.gardavan.morten.mockup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.event.audit.AuditEvent;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenEventListener;
import org.gardavan.morten.mortise.NotificationListener;
import org.gardavan.morten.mortise.NotificationMortise;
import org.gardavan.morten.util.PropertiesWarehouse;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.timerx.scheduler.SchedulerX;
import org.gardavan.timerx.scheduler.TimerJob;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;

public class ContainerContextMockup extends GeneralFlowContext
    implements ContainerContext
{
    /**
     * A fresh compact UUID per instance, so two mockups in one test report different container
     * ids.
     */
    protected String containerId = UUIDUtils.compactUUID();
    /**
     * Null unless the storage-path constructor was used; loadProperties and storeProperties check
     * for that.
     */
    protected PropertiesWarehouse propertiesWarehouse;
    /**
     * Register and unregister synchronize on the map itself; a group that becomes empty on
     * unregister is removed from the map.
     */
    protected Map<Class, ServiceGroup> serviceMap = new HashMap<>();
    protected Map<Class, ServiceGroup> localServiceMap = new HashMap<>();
    /**
     * Keyed by name alone; the interface passed on registration is not kept.
     */
    protected Map<String, Object> namedServiceMap = new HashMap<>();
    /**
     * Read by getContainerProperty; nothing here loads it, so callers fill it through
     * getProperties.
     */
    protected Properties properties = new Properties();

    protected SchedulerX schedulerX;

    public ContainerContextMockup()
    {
        schedulerX = new SchedulerX();
    }

    public ContainerContextMockup(String storagePath)
        throws IOException
    {
        // Chains to the no-argument constructor so the scheduler exists here too.
        this();
        propertiesWarehouse = new PropertiesWarehouse(storagePath);
    }

    @Override
    public String getContainerId()
    {
        return containerId;
    }

    @Override
    public String getContainerProperty(String property)
    {
        return properties.getProperty(property);
    }

    @Override
    public void reportAuditEvent(AuditEvent auditEvent)
    {
        // Audit events are only printed to standard output in their map form.
        System.out.println(auditEvent.toMap());
    }

    @Override
    public boolean schedule(TimerJob timerJob)
    {
        // Goes to the scheduler made in the constructor; the boolean is whatever addJob reports.
        return schedulerX.addJob(timerJob);
    }

    @Override
    public TimerJob unSchedule(String jobName)
    {
        return schedulerX.removeJob(jobName);
    }

    @Override
    public void registEventListener(MortenEventListener eventListener)
    {

    }

    @Override
    public void unregistEventListener(MortenEventListener eventListener)
    {

    }

    @Override
    public void registerCommand(String name, SimpleShellServer.Command command)
    {

    }

    @Override
    public SimpleShellServer.Command unregisterCommand(String name)
    {
        return null;
    }

    @Override
    public Properties loadProperties(String uuid)
        throws IOException
    {
        // Without a storage path there is nothing to read, so null is returned rather than empty
        // Properties.
        if (propertiesWarehouse == null) {
            return null;
        }
        return propertiesWarehouse.loadProperties(uuid);
    }

    @Override
    public void storeProperties(String uuid, Properties properties)
        throws IOException
    {
        // Without a storage path the call stores nothing and returns normally.
        if (propertiesWarehouse == null) {
            return;
        }
        propertiesWarehouse.storeProperties(uuid, properties);
    }

    @Override
    public void registService(Class<?> serviceInterface, Object serviceSupplier,
        ServiceType serviceType)
        throws MortenServiceException
    {
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        Validate.notNull(serviceSupplier, "serviceSupplier is null!");
        // A null type falls back to MASTER, while the two-argument overload passes CLUSTER, so
        // omitting the argument and passing null give different types.
        if (serviceType == null) {
            serviceType = ServiceType.MASTER;
        }
        // Rejects a supplier that does not implement the interface, for example a String
        // registered under Runnable, before any map is touched.
        if (!serviceInterface.isInstance(serviceSupplier)) {
            throw new IllegalArgumentException(
                String.format("%s is not instance of %s",
                    serviceSupplier.getClass().getCanonicalName(),
                    serviceInterface.getCanonicalName()));
        }
        // The lock makes get-then-put atomic, so two first registrations for one interface cannot
        // each create their own group.
        synchronized (serviceMap) {
            ServiceInvoker serviceInvoker = new ServiceInvokerDelegation(
                serviceSupplier, serviceInterface, serviceType);
            ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
            if (serviceGroup == null) {
                serviceGroup = new ServiceGroup(serviceInvoker);
                serviceMap.put(serviceInterface, serviceGroup);
            }
            else {
                // A failed addition to an existing group surfaces as an unchecked
                // IllegalArgumentException carrying the RegistrationException as its cause.
                try {
                    serviceGroup.registService(serviceInvoker);
                }
                catch (RegistrationException e) {
                    throw new IllegalArgumentException("Regist service failed!",
                        e);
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
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        // Stays false when no group exists for the interface or when the group reports the
        // supplier was not in it.
        boolean unregist = false;
        synchronized (serviceMap) {
            ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
            if (serviceGroup != null) {
                unregist = serviceGroup.unregistService(serviceSupplier);
                // Dropping the empty group makes lookup return null again and lets the next
                // registration start a new group.
                if (serviceGroup.isEmpty()) {
                    serviceMap.remove(serviceInterface);
                }
            }
        }
        return unregist;
    }

    @Override
    public Object lookup(Class<?> serviceInterface)
        throws MortenServiceException
    {
        // Returns the target of whichever invoker the group's getService picks, or null when
        // nothing is registered for the interface.
        ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
        if (serviceGroup != null) {
            return serviceGroup.getService().getTarget();
        }
        return null;
    }

    @Override
    public void registNamedService(String serviceName, Class<?> serviceInterface,
        Object serviceSupplier)
        throws MortenServiceException
    {
        synchronized (namedServiceMap) {
            // A second registration under the same name replaces the first object.
            namedServiceMap.put(serviceName, serviceSupplier);
        }
    }

    @Override
    public boolean unregistNamedService(String serviceName)
        throws MortenServiceException
    {
        boolean unregist = false;
        synchronized (namedServiceMap) {
            // True only if the name was mapped to a non-null object, since remove returns the old
            // value.
            if (namedServiceMap.remove(serviceName) != null) {
                unregist = true;
            }
        }
        return unregist;
    }

    @Override
    public Object lookupNamedService(String serviceName)
        throws MortenServiceException
    {
        synchronized (namedServiceMap) {
            return namedServiceMap.get(serviceName);
        }
    }

    /**
     * Same checks and defaults as registService, but kept in localServiceMap, so lookup and
     * localLookup never see each other's services.
     */
    @Override
    public void registLocalService(Class<?> serviceInterface,
        Object serviceSupplier, ServiceType serviceType)
    {
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        Validate.notNull(serviceSupplier, "serviceSupplier is null!");
        if (serviceType == null) {
            serviceType = ServiceType.MASTER;
        }
        if (!serviceInterface.isInstance(serviceSupplier)) {
            throw new IllegalArgumentException(
                String.format("%s is not instance of %s",
                    serviceSupplier.getClass().getCanonicalName(),
                    serviceInterface.getCanonicalName()));
        }
        synchronized (localServiceMap) {
            ServiceInvoker serviceInvoker = new ServiceInvokerDelegation(
                serviceSupplier, serviceInterface, serviceType);
            ServiceGroup serviceGroup = localServiceMap.get(serviceInterface);
            if (serviceGroup == null) {
                serviceGroup = new ServiceGroup(serviceInvoker);
                localServiceMap.put(serviceInterface, serviceGroup);
            }
            else {
                try {
                    serviceGroup.registService(serviceInvoker);
                }
                catch (RegistrationException e) {
                    throw new IllegalArgumentException("Regist service failed!",
                        e);
                }
            }
        }
    }

    @Override
    public void registLocalService(Class<?> serviceInterface,
        Object serviceSupplier)
    {
        // Like the non-local overload, the short form defaults to CLUSTER.
        registLocalService(serviceInterface, serviceSupplier,
            ServiceType.CLUSTER);
    }

    @Override
    public boolean unregistLocalService(Class<?> serviceInterface,
        Object serviceSupplier)
    {
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        boolean unregist = false;
        synchronized (localServiceMap) {
            ServiceGroup serviceGroup = localServiceMap.get(serviceInterface);
            if (serviceGroup != null) {
                unregist = serviceGroup.unregistService(serviceSupplier);
                if (serviceGroup.isEmpty()) {
                    localServiceMap.remove(serviceInterface);
                }
            }
        }
        return unregist;
    }

    @Override
    public Object localLookup(Class<?> serviceInterface)
    {
        // Reads localServiceMap only, returning the picked invoker's target or null.
        ServiceGroup serviceGroup = localServiceMap.get(serviceInterface);
        if (serviceGroup != null) {
            return serviceGroup.getService().getTarget();
        }
        return null;
    }

    @Override
    public String[] getTag(String tag)
    {
        return null;
    }

    @Override
    public String[] setTag(String tag, String[] value)
    {
        return null;
    }

    @Override
    public String[] removeTag(String tag)
    {
        return null;
    }

    @Override
    public Object delegate(Object callbackObject, Class delegatedClass)
    {
        // Hands back the given object itself and ignores delegatedClass; undelegate likewise
        // returns its argument, so the pair round-trips to the same instance.
        return callbackObject;
    }

    @Override
    public Object undelegate(Object delegateObject)
    {
        return delegateObject;
    }

    @Override
    public void monitorNotifications(String[] notifications,
        NotificationListener listener)
    {
        try {
            // Finds the notification service through the non-local registry; the checked
            // MortenServiceException is rethrown wrapped in a RuntimeException.
            NotificationMortise notificationMortise = (NotificationMortise) lookup(
                NotificationMortise.class);
            notificationMortise.monitorNotifications(notifications, listener);
        }
        catch (MortenServiceException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unMonitorNotifications(String[] notifications,
        NotificationListener listener)
    {
        try {
            NotificationMortise notificationMortise = (NotificationMortise) lookup(
                NotificationMortise.class);
            notificationMortise.unMonitorNotifications(notifications, listener);
        }
        catch (MortenServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the live Properties object, so entries set through it show up in
     * getContainerProperty.
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * start and stop only run and halt the scheduler.
     */
    public void start()
    {
        schedulerX.start();
    }

    public void stop()
    {
        schedulerX.stop();
    }
}
