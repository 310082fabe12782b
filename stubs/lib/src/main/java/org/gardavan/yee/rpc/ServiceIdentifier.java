// Stand-in for the maker's yee library: something with a service id.
package org.gardavan.yee.rpc;

public interface ServiceIdentifier {
    String getId();
}
