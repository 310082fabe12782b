// Stand-in for the maker's flowx library: the plain flow context.
package org.gardavan.flowx.node;

public class GeneralFlowContext implements FlowContext {
}
