// Stand-in for the maker's yee library: one provider of a service.
package org.gardavan.yee.rpc;

import org.gardavan.yee.exception.RpcException;

public interface ServiceInvoker {
    Object getTarget();

    ServiceType getServiceType();

    Object invoke(String methodName, Class[] paramTypes, Object[] args) throws RpcException;
}
