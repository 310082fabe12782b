// Stand-in for the maker's yee library: registering, finding and delegating services.
package org.gardavan.yee.rpc;

import java.util.Set;

import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;

public interface YeeServiceRegistry {
    void registService(Class<?> serviceInterface, Object service, ServiceType serviceType) throws RegistrationException;

    boolean unregistService(Class<?> serviceInterface, Object service) throws RegistrationException;

    Object lookup(Class<?> serviceInterface) throws CommunicationException;

    void registNamedService(String serviceName, Class<?> serviceInterface, Object service) throws RegistrationException;

    boolean unregistNamedService(String serviceName) throws RegistrationException;

    Object lookupNamedService(String serviceName) throws CommunicationException;

    Object delegate(Object callbackObject, Class delegatedClass);

    Object undelegate(Object delegateObject);

    void addTlsContextProperty(String property);

    void removeTlsContextProperty(String property);

    Set<String> getTlsContextProperties();
}
