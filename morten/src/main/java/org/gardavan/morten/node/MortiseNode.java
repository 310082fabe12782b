/*
 * Adds access to the node's Yee client caller on top of its identity.
 */
package org.gardavan.morten.node;

import org.gardavan.yee.caller.YeeClientCaller;

public interface MortiseNode extends MortenNodeKnown {

	YeeClientCaller getYeeCaller();
}
