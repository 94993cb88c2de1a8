package com.st.files;

/**
 * One partition of a USB-DFU device (alternate setting).
 */
public class PartitionInfo {
	public String partitionName;
	public int partId;
	public int partSize;
	public String partSizeUnit;
	public String accessRights;
}
