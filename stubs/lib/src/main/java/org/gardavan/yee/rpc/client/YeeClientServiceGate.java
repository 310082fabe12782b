// Stand-in for the maker's yee library: a node's service registry over its caller's channel.
package org.gardavan.yee.rpc.client;

import java.util.Properties;

import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.rpc.YeeServiceRegistry;

public class YeeClientServiceGate extends ServiceEndpoint implements YeeServiceRegistry {
    public YeeClientServiceGate(YeeClientChannelCaller caller, Properties props) {
        super(caller.getYeeChannel());
    }
}
