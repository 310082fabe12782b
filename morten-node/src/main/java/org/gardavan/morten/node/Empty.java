/*
 * Declares an empty public class with no members of its own.
 */
package org.gardavan.morten.node;

public class Empty {

}
