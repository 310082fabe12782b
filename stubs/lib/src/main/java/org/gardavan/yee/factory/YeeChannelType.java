// Stand-in for the maker's yee library: the kinds of client channel.
package org.gardavan.yee.factory;

public enum YeeChannelType {
    Netty
}
