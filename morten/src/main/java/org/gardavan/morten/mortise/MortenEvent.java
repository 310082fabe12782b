/*
 * A marker type with no members; it is the type that MortenEventListener receives.
 */
package org.gardavan.morten.mortise;

public interface MortenEvent {

}
