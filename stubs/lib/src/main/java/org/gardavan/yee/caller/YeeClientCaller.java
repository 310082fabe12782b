// Stand-in for the maker's yee library: opens and closes a client channel.
package org.gardavan.yee.caller;

import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.exception.ConnectionException;

public interface YeeClientCaller {
    void setHeartbeatPayload(HeartbeatPayload payload);

    void open() throws ConnectionException;

    void close();

    YeeClientChannel getYeeChannel();
}
