/*
 * Static helpers that read node settings from Properties under the morten.node.* keys and convert
 * tag maps to and from one string. The name falls back to the id, the location to "local", the
 * tags to an empty map, and the channel type to the caller's default.
 */
package org.gardavan.morten.node;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.lang.util.ObjectConvertor;
import org.gardavan.lang.util.PropertyHelper;
import org.gardavan.lang.util.StringSpliter;
import org.gardavan.yee.factory.YeeChannelType;

public abstract class NodePropsHelper {
	public static final String PROP_NODE_ID = "morten.node.id";
	public static final String PROP_NODE_NAME = "morten.node.name";
	public static final String PROP_NODE_LOCATION = "morten.node.location";
	public static final String PROP_NODE_TAGS = "morten.node.tags";
	public static final String PROP_NODE_COMM_TYPE = "morten.node.comm.type";
	public static final String PROP_NODE_PROPSWARE_PATH = "morten.node.propsware.path";
	public static final String DEFAULT_PROP_NODE_LOCATION = "local";

	public static String getNodeId(Properties properties) {
		return PropertyHelper.getProperty(properties, PROP_NODE_ID, false);
	}

	public static String getNodeName(Properties properties) {
		String nodeName = PropertyHelper.getProperty(properties, PROP_NODE_NAME, true);
		if (nodeName == null) {
			return PropertyHelper.getProperty(properties, PROP_NODE_ID, false);
		} else {
			return nodeName;
		}
	}

	public static String getNodeLocation(Properties properties) {
		return PropertyHelper.getProperty(properties, PROP_NODE_LOCATION, DEFAULT_PROP_NODE_LOCATION);
	}

	public static Map<String, String[]> getNodeTags(Properties properties) {
		String value = PropertyHelper.getProperty(properties, PROP_NODE_TAGS, true);
		if (value == null) {
			return new HashMap<String, String[]>();
		} else {
			return string2Tags(value);
		}
	}

	/**
	 * Each non-blank segment is split at its first ':' only. Quotes are stripped from the ends of
	 * the value, and the value is split on ','. For example, env:"a,b" gives env → ["a","b"], and
	 * k:x:y gives k → ["x:y"]. A segment with no ':' is a tag with no value: k gives k → [""], as
	 * k:"" does.
	 */
	public static Map<String, String[]> string2Tags(String data) {
		Map<String, String[]> tags = new HashMap<String, String[]>();
		Collection<String> segs = StringSpliter.enclosureSplit(data, ';', '"', '"');
		for (String seg : segs) {
			if (StringUtils.isBlank(seg)) {
				continue;
			}

			int index = seg.indexOf(':');
			String k = (index < 0 ? seg : seg.substring(0, index)).trim();
			String v = index < 0 ? "" : StringUtils.strip(seg.substring(index + 1).trim(), "\"");
			// A later segment with the same key replaces an earlier one. "a,,b" gives
			// ["a","","b"], but String.split drops trailing empty strings, so "a," gives ["a"].
			tags.put(k, v.split(","));
		}
		return tags;
	}

	/**
	 * Skips null and empty strings, converts each remaining one with
	 * ObjectConvertor.toPrimativeValue, and keeps their order.
	 */
	protected static Object[] toObjectArray(String[] strings) {
		List<Object> list = new LinkedList<Object>();
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] == null) {
				continue;
			} else if (strings[i].isEmpty()) {
				continue;
			}

			list.add(ObjectConvertor.toPrimativeValue(strings[i]));
		}
		return list.toArray();
	}

	/**
	 * Writes each entry as key:"v1,v2", joined by ';', in the map's iteration order; a null or
	 * empty array gives key:"". string2Tags reads this form back, though such an array comes back
	 * as [""], and a value that contains ',' is split in two.
	 */
	public static String tags2String(Map<String, String[]> tags) {
		StringBuffer sbuf = new StringBuffer();
		int i = 0;
		for (Map.Entry<String, String[]> entry : tags.entrySet()) {
			// The counter puts ';' only between entries, never before the first.
			if (i++ != 0) {
				sbuf.append(";");
			}
			sbuf.append(entry.getKey());
			sbuf.append(":");
			sbuf.append("\"");
			if (entry.getValue() != null && entry.getValue().length > 0) {
				sbuf.append(StringUtils.join(entry.getValue(), ","));
			}
			sbuf.append("\"");
		}
		return sbuf.toString();
	}

	public static String getNodePropertiesWarehousePath(Properties properties) {
		return PropertyHelper.getProperty(properties, PROP_NODE_PROPSWARE_PATH, false);
	}

	public static YeeChannelType getContainerCommunicationType(Properties properties, String defalutValue) {
		String value = PropertyHelper.getProperty(properties, PROP_NODE_COMM_TYPE, defalutValue);
		// valueOf is case sensitive and throws IllegalArgumentException for an unknown name, so
		// "Netty" works but "netty" fails.
		return YeeChannelType.valueOf(value);
	}
}
