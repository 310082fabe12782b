/*
 * Carries one node's load readings: CPU and memory usage, three load averages and available
 * storage. The static helpers convert an instance to and from either Gson JSON or a fixed 48-byte
 * binary record. In the JSON form fields are matched by name, while in the byte form they are
 * matched only by position.
 */
package org.gardavan.morten.node.dto;

import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.gardavan.lang.util.BytesConvertor;

public class NodeLoad implements Serializable {
	protected double cpuUsage;
	protected double memUsage;
	protected double loadAverage1;
	protected double loadAverage5;
	protected double loadAverage15;
	protected long storageAvailable;

	/**
	 * @return the cpuUsage
	 */
	public double getCpuUsage() {
		return cpuUsage;
	}

	/**
	 * @param cpuUsage
	 *            the cpuUsage to set
	 */
	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	/**
	 * @return the memUsage
	 */
	public double getMemUsage() {
		return memUsage;
	}

	/**
	 * @param memUsage
	 *            the memUsage to set
	 */
	public void setMemUsage(double memUsage) {
		this.memUsage = memUsage;
	}

	/**
	 * @return the loadAverage1
	 */
	public double getLoadAverage1() {
		return loadAverage1;
	}

	/**
	 * @param loadAverage1
	 *            the loadAverage1 to set
	 */
	public void setLoadAverage1(double loadAverage1) {
		this.loadAverage1 = loadAverage1;
	}

	/**
	 * @return the loadAverage5
	 */
	public double getLoadAverage5() {
		return loadAverage5;
	}

	/**
	 * @param loadAverage5
	 *            the loadAverage5 to set
	 */
	public void setLoadAverage5(double loadAverage5) {
		this.loadAverage5 = loadAverage5;
	}

	/**
	 * @return the loadAverage15
	 */
	public double getLoadAverage15() {
		return loadAverage15;
	}

	/**
	 * @param loadAverage15
	 *            the loadAverage15 to set
	 */
	public void setLoadAverage15(double loadAverage15) {
		this.loadAverage15 = loadAverage15;
	}

	/**
	 * @return the storageAvailable
	 */
	public long getStorageAvailable() {
		return storageAvailable;
	}

	/**
	 * @param storageAvailable
	 *            the storageAvailable to set
	 */
	public void setStorageAvailable(long storageAvailable) {
		this.storageAvailable = storageAvailable;
	}

	/**
	 * Builds a fresh Gson per call, so fields appear under their Java names, for example
	 * {"cpuUsage":0.5,...}.
	 */
	public static String toJson(NodeLoad nodeLoad) {
		return new GsonBuilder().create().toJson(nodeLoad);
	}

	/**
	 * Fields absent from the JSON keep their default of 0 in the returned instance.
	 */
	public static NodeLoad fromJson(String json) {
		return new GsonBuilder().create().fromJson(json, NodeLoad.class);
	}

	/**
	 * Writes six 8-byte slots (6 × 8 = 48) in the order cpu, mem, storage, load1, load5, load15,
	 * which is not the field declaration order. The offset advances by what each converter call
	 * returns.
	 */
	public static byte[] toBytes(NodeLoad nodeLoad) {
		// The size must stay equal to the slot count times 8 if a field is added or removed.
		byte[] data = new byte[48];
		int offset = 0;
		offset += BytesConvertor.double2Bytes(nodeLoad.getCpuUsage(), data, offset);
		offset += BytesConvertor.double2Bytes(nodeLoad.getMemUsage(), data, offset);
		offset += BytesConvertor.long2Bytes(nodeLoad.getStorageAvailable(), data, offset);
		offset += BytesConvertor.double2Bytes(nodeLoad.getLoadAverage1(), data, offset);
		offset += BytesConvertor.double2Bytes(nodeLoad.getLoadAverage5(), data, offset);
		offset += BytesConvertor.double2Bytes(nodeLoad.getLoadAverage15(), data, offset);
		return data;
	}

	/**
	 * Reads the slots in exactly the order toBytes writes them, stepping a fixed 8 bytes each, so
	 * bytes 16 to 23 hold the long storage value. Reordering either method alone silently swaps
	 * values between fields.
	 */
	public static NodeLoad fromBytes(byte[] data) {
		NodeLoad nodeLoad = new NodeLoad();
		int offset = 0;
		nodeLoad.setCpuUsage(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		nodeLoad.setMemUsage(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		nodeLoad.setStorageAvailable(BytesConvertor.bytes2Long(data, offset));
		offset += 8;
		nodeLoad.setLoadAverage1(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		nodeLoad.setLoadAverage5(BytesConvertor.bytes2Double(data, offset));
		offset += 8;
		nodeLoad.setLoadAverage15(BytesConvertor.bytes2Double(data, offset));
		return nodeLoad;
	}
}
