// Stand-in for the maker's yee library: a caller over one client channel.
package org.gardavan.yee.caller.client;

import java.util.Properties;

import org.gardavan.yee.caller.YeeClientCaller;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.exception.ConnectionException;

public class YeeClientChannelCaller implements YeeClientCaller {
    private final YeeClientChannel channel;

    public YeeClientChannelCaller(YeeClientChannel channel, Properties props) {
        this.channel = channel;
    }

    public void setHeartbeatPayload(HeartbeatPayload payload) {
        channel.setHeartbeatPayload(payload);
    }

    public void open() throws ConnectionException {
        channel.open();
    }

    public void close() {
        channel.close();
    }

    public YeeClientChannel getYeeChannel() {
        return channel;
    }
}
