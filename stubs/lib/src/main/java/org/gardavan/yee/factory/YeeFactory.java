// Stand-in for the maker's yee library: builds client channels.
package org.gardavan.yee.factory;

import java.util.Properties;

import org.gardavan.yee.channel.YeeClientChannel;

public class YeeFactory {
    public static YeeClientChannel createYeeClientChannel(YeeChannelType type, String sourceId, Properties props) {
        return new YeeClientChannel(sourceId, props);
    }
}
