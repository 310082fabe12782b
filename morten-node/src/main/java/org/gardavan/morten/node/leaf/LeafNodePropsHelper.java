package org.gardavan.morten.node.leaf;

import java.util.Properties;

import org.gardavan.lang.util.PropertyHelper;

public abstract class LeafNodePropsHelper {

	public static final String PROP_NODE_LEAF_WORKMODE = "morten.node.leaf.workmode";

	public static final String PROP_NODE_LEAF_CONFIGFILE = "morten.node.leaf.configfile";

	public static final String PROP_NODE_LEAF_CONFIGMODE = "morten.node.leaf.configmode";

	public static final String PROP_NODE_LEAF_LOADMON = "morten.node.leaf.loadmon";

	public static final String PROP_NODE_LEAF_COMPWARE = "morten.node.leaf.compware";

	public static final String PROP_NODE_LEAF_STORAGEPATH = "morten.node.leaf.storagepath";
	
	public static final String PROP_NODE_LEAF_THREADPOOLSIZE = "morten.node.leaf.threadpoolsize";

	public static final String PROP_NODE_SHELL_SERVER_PORT="morten.node.leaf.shellserverport";
	
	public static final String DEFAULT_SHELL_SERVER_PORT="32569";
	/**
	 * 获取数据孵化节点工作模式
	 */
	public static WorkMode getLeafWorkMode(Properties props) {
		String workMode = PropertyHelper.getProperty(props,
				PROP_NODE_LEAF_WORKMODE, WorkMode.Online.name());
		// The name must match a WorkMode constant exactly, including case, or valueOf throws
		// IllegalArgumentException.
		return WorkMode.valueOf(workMode);
	}

	/**
	 * 获取数据孵化节点配置文件全路径
	 */
	public static String getLeafConfigFile(Properties props) {
		return PropertyHelper
				.getProperty(props, PROP_NODE_LEAF_CONFIGFILE, false);
	}

	/**
	 * 获取数据孵化节点配置模式
	 */
	public static ConfigMode getLeafConfigMode(Properties props) {
		String configMode = PropertyHelper.getProperty(props,
				PROP_NODE_LEAF_CONFIGMODE, ConfigMode.RemotePriority.name());
		// Same rule as the work mode: the value must exactly match a ConfigMode constant, or
		// valueOf throws.
		return ConfigMode.valueOf(configMode);
	}

	/**
	 * 判断是否进入节点监视模式
	 */
	public static boolean isMonitorLoad(Properties props) {
		String flag = PropertyHelper.getProperty(props,
				PROP_NODE_LEAF_LOADMON, "false");
		// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
		return Boolean.valueOf(flag);
	}

	/**
	 * 获取compware的实现类
	 */
	public static String getLeafCompware(Properties props) {
		return PropertyHelper.getProperty(props, PROP_NODE_LEAF_COMPWARE, true);
	}

	/**
	 * 获取本地文件存储路径
	 */
	public static String getLeafStoreagePath(Properties props) {
		return PropertyHelper.getProperty(props,
				PROP_NODE_LEAF_STORAGEPATH, false);
	}
	

	@Deprecated
	public static int getLeafThreadPoolSize(Properties props){
		int threadPoolSize = Integer.valueOf(PropertyHelper.getProperty(props, PROP_NODE_LEAF_THREADPOOLSIZE, "8"));
		// Sizes below 2, including zero and negatives, fall back to 8, so "1" becomes 8.
		if (threadPoolSize < 2) {
			threadPoolSize = 8;
		}
		return threadPoolSize;
	}
	
	public static int getShellServerPort(Properties props){
		// Non-numeric text throws NumberFormatException; the default 32569 goes through the same
		// parse.
		return Integer.valueOf(PropertyHelper.getProperty(props,
				PROP_NODE_SHELL_SERVER_PORT, DEFAULT_SHELL_SERVER_PORT));
	}
}
