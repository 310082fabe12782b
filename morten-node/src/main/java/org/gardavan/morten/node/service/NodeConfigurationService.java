/*
 * Declares node registration by id, a check for it, and reading and writing one configuration
 * string per node id.
 */
package org.gardavan.morten.node.service;

import org.gardavan.morten.node.dto.NodeBean;

public interface NodeConfigurationService {

    public boolean isRegisted(String nodeId);

    public void registNode(NodeBean nodeBean, String nodeId);

    public String getConfiguration(String nodeId);

    public void setConfiguration(String nodeId, String configuration);

}
