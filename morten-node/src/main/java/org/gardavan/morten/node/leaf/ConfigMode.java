package org.gardavan.morten.node.leaf;

/**
 * 节点配置模式
 */
public enum ConfigMode {
	/**
	 * 本地优先
	 */
	LocalPriority,
	/**
	 * 远程优先
	 */
	RemotePriority
}
