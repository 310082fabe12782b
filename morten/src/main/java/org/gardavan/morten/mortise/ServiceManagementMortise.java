/*
 * Declares the registration, removal and lookup of services by class or by name pattern, each of
 * which may throw MortenServiceException, and local variants that declare no checked exception. It
 * also declares wrapping an instance behind an interface, and undelegate, which takes a proxy.
 */
package org.gardavan.morten.mortise;

import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.yee.rpc.ServiceType;

public interface ServiceManagementMortise {

	void registService(Class<?> serviceClass, Object service, ServiceType serviceType)
			throws MortenServiceException;

	void registService(Class<?> serviceClass, Object service) throws MortenServiceException;

	boolean unregistService(Class<?> serviceClass, Object service) throws MortenServiceException;

	Object lookup(Class<?> serviceClass) throws MortenServiceException;

	void registNamedService(String serviceNamePattern, Class<?> serviceClass, Object service)
			throws MortenServiceException;

	boolean unregistNamedService(String serviceNamePattern) throws MortenServiceException;

	Object lookupNamedService(String serviceNamePattern) throws MortenServiceException;

	/**
	 * The local methods mirror registService, unregistService and lookup but declare no
	 * MortenServiceException.
	 */
	void registLocalService(Class<?> serviceClass, Object service, ServiceType serviceType);

	void registLocalService(Class<?> serviceClass, Object service);

	boolean unregistLocalService(Class<?> serviceClass, Object service);

	Object localLookup(Class<?> serviceClass);

	Object delegate(Object instance, Class interfaceClass);
	
	Object undelegate(Object proxy);
}
