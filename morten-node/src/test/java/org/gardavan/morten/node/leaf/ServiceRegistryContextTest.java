/*
 * Checks that ServiceRegistryContext keeps every service registered under one class, so
 * reRegistService sends both again in registration order. The gate subclass records each object
 * instead of sending it, and the client channel exists only to build the gate.
 */
package org.gardavan.morten.node.leaf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.factory.YeeChannelType;
import org.gardavan.yee.factory.YeeFactory;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.junit.jupiter.api.Test;

class ServiceRegistryContextTest {

    @Test
    void reRegistSendsEveryServiceOfAClass() throws Exception {
        List<Object> sent = new ArrayList<>();
        YeeClientChannelCaller caller = new YeeClientChannelCaller(
            YeeFactory.createYeeClientChannel(YeeChannelType.Netty, "n1", new Properties()), new Properties());
        ServiceRegistryContext context = new ServiceRegistryContext(new YeeClientServiceGate(caller, new Properties()) {
            @Override
            public void registService(Class<?> aClass, Object o, ServiceType serviceType) {
                sent.add(o);
            }
        });
        Runnable a = () -> { };
        Runnable b = () -> { };
        context.registService(Runnable.class, a, ServiceType.CLUSTER);
        context.registService(Runnable.class, b, ServiceType.CLUSTER);
        // Clearing drops the sends made during registration, so only the re-registration calls are
        // counted.
        sent.clear();
        context.reRegistService();
        // The two lambdas are distinct objects, so the list holds both only if the registry kept
        // each service and not just one per class.
        assertEquals(List.of(a, b), sent);
    }
}
