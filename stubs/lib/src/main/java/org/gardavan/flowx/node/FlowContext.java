// Stand-in for the maker's flowx library: what a flow's nodes share.
package org.gardavan.flowx.node;

public interface FlowContext {
}
