/*
 * Declares read access to a node's id, name, location and tag map.
 */
package org.gardavan.morten.node;

import java.util.Map;

public interface MortenNodeKnown {

	String getId();

	String getName();

	String getLocation();

	Map<String, String[]> getTags();
}
