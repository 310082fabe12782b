/*
 * Declares setting, reading and removing the string values of a named tag for a node id.
 */
package org.gardavan.morten.node.service;

public interface NodeTagService {

    public String[] setTag(String nodeId, String tag, String[] values);

    public String[] getTag(String nodeId, String tag);

    public String[] removeTag(String nodeId, String tag);

}
