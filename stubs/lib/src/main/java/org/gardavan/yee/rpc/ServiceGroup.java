// Stand-in for the maker's yee library: the providers of one service; the first one's type picks how.
package org.gardavan.yee.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.gardavan.yee.exception.RegistrationException;

public class ServiceGroup {
    private final List<ServiceInvoker> services = new ArrayList<>();
    private final ServiceType serviceType;
    private int next;

    public ServiceGroup(ServiceInvoker first) {
        serviceType = first.getServiceType();
        services.add(first);
    }

    public synchronized void registService(ServiceInvoker invoker) throws RegistrationException {
        for (ServiceInvoker service : services) {
            if (Objects.equals(service.getTarget(), invoker.getTarget())) {
                throw new RegistrationException("Service already registered: " + invoker.getTarget());
            }
        }
        services.add(invoker);
    }

    public synchronized boolean unregistService(Object target) {
        return services.removeIf(service -> Objects.equals(service.getTarget(), target));
    }

    public synchronized boolean isEmpty() {
        return services.isEmpty();
    }

    public synchronized ServiceInvoker getService() {
        if (services.isEmpty()) {
            return null;
        }
        if (serviceType != ServiceType.CLUSTER) {
            return services.get(0);
        }
        next = next % services.size();
        return services.get(next++);
    }

    public synchronized List<ServiceInvoker> getServices() {
        return new ArrayList<>(services);
    }
}
