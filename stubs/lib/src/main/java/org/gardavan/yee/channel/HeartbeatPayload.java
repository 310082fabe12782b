// Stand-in for the maker's yee library: what a channel sends with each heartbeat.
package org.gardavan.yee.channel;

public interface HeartbeatPayload {
    byte[] getPayload();
}
