/*
 * Implements the service registry in two ways, depending on whether a client gate was given. With
 * a gate, registrations go to the gate and are also cached locally, while lookups and the
 * named-service, delegation and TLS-property calls go only to the gate. Without a gate, services
 * live only in a map from interface to service group and lookups are answered from it. In that
 * case the named and TLS calls do nothing and return true or null. The local cache is what lets
 * reRegistService replay each registration to the gate, and all access to it is synchronized on
 * the map itself.
 */
package org.gardavan.morten.node.leaf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gardavan.morten.mockup.ServiceInvokerDelegation;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.YeeServiceRegistry;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;

public class ServiceRegistryContext implements YeeServiceRegistry {

    protected YeeClientServiceGate clientServiceGate;

    /**
     * Holds one ServiceGroup per interface, and the entry is removed once unregistering leaves its
     * group empty.
     */
    protected Map<Class, ServiceGroup> serviceCache = new HashMap<Class, ServiceGroup>();

    public ServiceRegistryContext() {
        super();
    }

    public ServiceRegistryContext(YeeClientServiceGate clientServiceGate) {
        super();
        this.clientServiceGate = clientServiceGate;
    }

    public void registService(Class<?> serviceInterface, Object service,
            ServiceType serviceType) throws RegistrationException {
        // The gate is called first, so if it throws RegistrationException the service is not
        // cached locally either.
        if (this.clientServiceGate != null) {
            this.clientServiceGate.registService(serviceInterface, service, serviceType);
        }
        synchronized (this.serviceCache) {
            // The invoker keeps the service together with its interface and type, which
            // reRegistService later reads back.
            ServiceInvoker serviceInvoker = new ServiceInvokerDelegation(service,
                    serviceInterface, serviceType);
            ServiceGroup serviceGroup = this.serviceCache.get(serviceInterface);
            // The first service for an interface creates the group seeded with it, and later ones
            // join that group.
            if (serviceGroup == null) {
                serviceGroup = new ServiceGroup(serviceInvoker);
                this.serviceCache.put(serviceInterface, serviceGroup);
            } else {
                serviceGroup.registService(serviceInvoker);
            }
        }
    }

    public boolean unregistService(Class<?> serviceInterface, Object service)
            throws RegistrationException {
        // A failure in the gate aborts the call before the local entry is removed.
        if (this.clientServiceGate != null) {
            this.clientServiceGate.unregistService(serviceInterface, service);
        }
        boolean unregist = false;
        synchronized (this.serviceCache) {
            ServiceGroup serviceGroup = this.serviceCache.get(serviceInterface);
            if (serviceGroup != null) {
                // The result reflects only the local group, and it stays false when the interface
                // was never cached.
                unregist = serviceGroup.unregistService(service);
                if (serviceGroup.isEmpty()) {
                    this.serviceCache.remove(serviceInterface);
                }
            }
        }
        return unregist;
    }

    public Object lookup(Class<?> serviceInterface)
            throws CommunicationException {
        // With a gate, the local cache is never consulted for lookups, even for services
        // registered here.
        if (this.clientServiceGate != null) {
            return this.clientServiceGate.lookup(serviceInterface);
        }
        synchronized (this.serviceCache) {
            ServiceGroup serviceGroup = this.serviceCache.get(serviceInterface);
            if (serviceGroup != null) {
                // ServiceGroup.getService decides which member of a group with several services is
                // returned.
                return serviceGroup.getService().getTarget();
            }
            return null;
        }
    }

    public Object delegate(Object callbackObject, Class delegatedClass) {
        if (this.clientServiceGate != null) {
            return this.clientServiceGate.delegate(callbackObject,
                    delegatedClass);
        }
        // Without a gate, the callback object is handed back unchanged.
        return callbackObject;
    }

    public Object undelegate(Object delegateObject) {
        if (this.clientServiceGate != null) {
            return this.clientServiceGate.undelegate(delegateObject);
        }
        // Without a gate, undelegate returns null rather than the object it was given.
        return null;
    }

    /**
     * Registers all locally cached services with the client gate again.
     */
    public void reRegistService() throws RegistrationException {
        // Without a gate there is nothing to resend, so the call does nothing.
        if (this.clientServiceGate != null) {
            synchronized (this.serviceCache) {
                for (Map.Entry<Class, ServiceGroup> entry : this.serviceCache
                        .entrySet()) {
                    // Every member of the group is sent. An exception stops the loop, so later
                    // services are not sent.
                    for (ServiceInvoker serviceInvoker : entry.getValue()
                            .getServices()) {
                        this.clientServiceGate.registService(entry.getKey(),
                                serviceInvoker.getTarget(),
                                serviceInvoker.getServiceType());
                    }
                }
            }
        }
    }

    public void registNamedService(String serviceName,
            Class<?> serviceInterface, Object serviceSupplier)
            throws RegistrationException {
        if (this.clientServiceGate != null) {
            this.clientServiceGate.registNamedService(serviceName,
                    serviceInterface, serviceSupplier);
        }
    }

    public boolean unregistNamedService(String serviceName)
            throws RegistrationException {
        if (this.clientServiceGate != null) {
            return this.clientServiceGate.unregistNamedService(serviceName);
        }
        // Without a gate this reports success, although nothing was ever registered by name.
        return true;
    }

    public Object lookupNamedService(String serviceName)
            throws CommunicationException {
        if (this.clientServiceGate != null) {
            return this.clientServiceGate.lookupNamedService(serviceName);
        }
        return null;
    }

    public void addTlsContextProperty(String property) {
        if (this.clientServiceGate != null) {
            this.clientServiceGate.addTlsContextProperty(property);
        }
    }

    public void removeTlsContextProperty(String property) {
        if (this.clientServiceGate != null) {
            this.clientServiceGate.removeTlsContextProperty(property);
        }
    }

    public Set<String> getTlsContextProperties() {
        if (this.clientServiceGate != null) {
            return this.clientServiceGate.getTlsContextProperties();
        }
        // Without a gate the result is null, not an empty set, so callers must check for null.
        return null;
    }

}
