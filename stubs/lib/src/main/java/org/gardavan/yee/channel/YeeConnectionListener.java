// Stand-in for the maker's yee library: told when a channel connects to or loses the hub.
package org.gardavan.yee.channel;

public interface YeeConnectionListener {
    void onConnected(String address);

    void onBreaked(String address);
}
