// Stand-in for the maker's flowx library: receives the items written to a port.
package org.gardavan.flowx.node;

public interface FlowDataListener<D> {
    void onData(D data);
}
