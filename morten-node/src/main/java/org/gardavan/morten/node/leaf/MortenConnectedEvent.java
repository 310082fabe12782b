package org.gardavan.morten.node.leaf;

import org.gardavan.morten.mortise.MortenEvent;

/**
 * Carries no data; receiving this event type is itself the signal.
 */
public class MortenConnectedEvent implements MortenEvent {

}
