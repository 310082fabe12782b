/*
 * Wraps a plain local object as a ServiceInvoker so ContainerContextMockup can hold it in a
 * ServiceGroup. Callers take the object from getTarget and call it directly, since invoke always
 * throws UnsupportedOperationException.
 */
package org.gardavan.morten.mockup;

import org.gardavan.yee.exception.RpcException;
import org.gardavan.yee.rpc.ServiceIdentifier;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;

public class ServiceInvokerDelegation implements ServiceInvoker, ServiceIdentifier
{
    protected Object target;
    protected Class serviceInterface;
    protected ServiceType serviceType;

    public ServiceInvokerDelegation(Object serviceSupplier,
        Class serviceInterface, ServiceType serviceType)
    {
        this.target = serviceSupplier;
        this.serviceInterface = serviceInterface;
        this.serviceType = serviceType;
    }

    public String getId()
    {
        // The id is the target's toString, so two suppliers with the same string form get the same
        // id.
        return target.toString();
    }

    @Override
    public Object getTarget()
    {
        return target;
    }

    @Override
    public ServiceType getServiceType()
    {
        return serviceType;
    }

    public Object invoke(String methodGenericString, Class[] paramTypes,
        Object[] args)
        throws RpcException
    {
        throw new UnsupportedOperationException();
    }

    public Class getServiceInterface()
    {
        return serviceInterface;
    }
}
