// Stand-in for the maker's yee library: MASTER calls go to the first provider, CLUSTER ones in turn.
package org.gardavan.yee.rpc;

public enum ServiceType {
    MASTER, CLUSTER
}
