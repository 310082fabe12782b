/*
 * Lists the two work modes, Online and Offline.
 */
package org.gardavan.morten.node.leaf;

public enum WorkMode {

    Online, Offline

}
