// Stand-in for the maker's yee library: a service registry that opens and closes its own channel.
package org.gardavan.yee.rpc.client;

import java.util.Properties;

import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.exception.ConnectionException;

public class YeeServerServiceSkeleton extends ServiceEndpoint {
    public YeeServerServiceSkeleton(YeeClientChannel channel, Properties props) {
        super(channel);
    }

    public void open() throws ConnectionException {
        channel.open();
    }
}
