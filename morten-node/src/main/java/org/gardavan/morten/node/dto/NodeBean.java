/*
 * Holds a node's data as a serializable value: the constructor fixes the id, while name, IP
 * address and location start as null and tags start as an empty map.
 */
package org.gardavan.morten.node.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A node as the center knows it: id, name, IP address, location and tags.
 */
public class NodeBean implements Serializable {
	protected String id;
	protected String name;
	protected String ipAddress;
	protected String location;
	protected Map<String, String[]> tags = new HashMap<String, String[]>();

	public NodeBean(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the stored map itself, so changes a caller makes to it show up in this bean.
	 */
	public Map<String, String[]> getTags() {
		return tags;
	}

	/**
	 * Replaces the map reference rather than merging entries into the old map.
	 */
	public void setTags(Map<String, String[]> tags) {
		this.tags = tags;
	}
}
