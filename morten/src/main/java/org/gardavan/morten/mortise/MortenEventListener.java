/*
 * Declares the callback that receives each event delivered to a registered listener.
 */
package org.gardavan.morten.mortise;

public interface MortenEventListener {
    public void onEvent(MortenEvent event);
}
