/*
 * Reports the VM's heap limit in whole MB, rounded down, so 201326592 bytes gives 192.
 */
package com.brirato.vyslib;

public final class DeviceUtils {

	/**
	 * The most heap this VM may use, in MB.
	 */
	public static long getMaxMemoryMB() {
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}
}
