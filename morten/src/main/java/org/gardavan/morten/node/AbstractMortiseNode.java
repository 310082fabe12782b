/*
 * A base node that reads its identity from properties and runs a lifecycle around a Yee client
 * channel. start() calls initialize (open communication, then innerInitialize) and then
 * innerStart. stop() calls innerStop and then destroy (innerDestroy, then close communication).
 * Both are synchronized and guarded by the running flag, so repeated calls do nothing. Heartbeats
 * take their bytes from the subclass's buildHeartBeatPayload.
 */
package org.gardavan.morten.node;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.util.PropertiesWarehouse;
import org.gardavan.yee.caller.YeeClientCaller;
import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.factory.YeeChannelType;
import org.gardavan.yee.factory.YeeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMortiseNode implements MortiseNode {
	protected static final Logger logger = LoggerFactory.getLogger(AbstractMortiseNode.class);
	protected String id;
	protected String name;
	protected String location;
	protected Map<String, String[]> tags = new HashMap<String, String[]>();
	protected PropertiesWarehouse propertiesWarehouse;
	protected Properties properties;
	protected boolean running = false;
	protected YeeClientChannelCaller yeeCaller;

	public AbstractMortiseNode(Properties properties) {
		this(properties, true);
	}

	/**
	 * With warehouse true, properties stored under the node id are merged over the given ones, so
	 * stored values win, before name, location and tags are read. The id is read before the merge.
	 * The given Properties object is changed and kept, and an IOException becomes a
	 * MortenRuntimeException.
	 */
	public AbstractMortiseNode(Properties properties, boolean warehouse) {
		Validate.notEmpty(properties, "properties is empty!");
		this.id = NodePropsHelper.getNodeId(properties);
		if (warehouse) {
			try {
				propertiesWarehouse = new PropertiesWarehouse(
						NodePropsHelper.getNodePropertiesWarehousePath(properties));
				Properties props = propertiesWarehouse.loadProperties(id);
				properties.putAll(props);
				name = NodePropsHelper.getNodeName(properties);
				location = NodePropsHelper.getNodeLocation(properties);
				tags = NodePropsHelper.getNodeTags(properties);
			} catch (IOException e) {
				throw new MortenRuntimeException(e);
			}
		} else {
			this.name = NodePropsHelper.getNodeName(properties);
			this.location = NodePropsHelper.getNodeLocation(properties);
			this.tags = NodePropsHelper.getNodeTags(properties);
		}
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public Map<String, String[]> getTags() {
		return tags;
	}

	public YeeClientCaller getYeeCaller() {
		return yeeCaller;
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		// running is set before initialization, so the stop() in the catch sees it as true and
		// tears down whatever was set up. It then clears the flag, and the original throwable is
		// rethrown.
		running = true;
		try {
			initialize();
			innerStart();
			logger.info(String.format("Morten container '%s' started!", id));
		} catch (Throwable t) {
			logger.warn("Morten container '{}' start failed!", id, t);
			stop();
			throw t;
		}
	}

	protected void initialize() {
		try {
			initializeCommunication();
			innerInitialize();
		} catch (Throwable t) {
			// A MortenRuntimeException passes through unchanged; anything else, including a
			// CommunicationException, is wrapped with its message.
			if (t instanceof MortenRuntimeException) {
				throw (MortenRuntimeException) t;
			} else {
				throw new MortenRuntimeException(t.getMessage(), t);
			}
		}
	}

	protected abstract void innerInitialize();

	protected void initializeCommunication() throws CommunicationException {
		YeeChannelType yeeChannelType = NodePropsHelper.getContainerCommunicationType(this.properties,
				YeeChannelType.Netty.name());
		YeeClientChannel yeeChannel = YeeFactory.createYeeClientChannel(yeeChannelType, this.id, this.properties);
		yeeCaller = new YeeClientChannelCaller(yeeChannel, this.properties);
		yeeCaller.setHeartbeatPayload(new InnerHeartBeatPayload());
		yeeCaller.open();
	}

	protected abstract void innerStart();

	protected void destroy() {
		try {
			innerDestroy();
		} catch (Throwable t) {
			throw new MortenRuntimeException(t.getMessage(), t);
		} finally {
			try {
				destroyCommunication();
			} catch (Throwable t) {
				throw new MortenRuntimeException(t.getMessage(), t);
			}
		}
	}

	protected abstract void innerDestroy();

	protected void destroyCommunication() throws CommunicationException {
		if (this.yeeCaller != null) {
			this.yeeCaller.close();
			// Clearing the field makes a second close do nothing, and getYeeCaller returns null
			// after a stop.
			this.yeeCaller = null;
		}
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}

		// Each step's failure is only logged, so destroy still runs and running is reset.
		try {
			innerStop();
		} catch (Throwable t) {
			logger.warn("inner stop failed!", t);
		}

		try {
			destroy();
		} catch (Throwable t) {
			logger.warn("destroy failed!", t);
		}

		running = false;
	}

	protected abstract void innerStop();

	protected abstract byte[] buildHeartBeatPayload();

	protected class InnerHeartBeatPayload implements HeartbeatPayload {
		public byte[] getPayload() {
			return buildHeartBeatPayload();
		}

	}
}
