/*
 * Computes a cache size as 5% of DeviceUtils.getMaxMemoryMB(), raised to at least 256, then
 * multiplied by 1024, so the result is never below 262144.
 */
package com.brirato.facefun;

import com.brirato.vyslib.DeviceUtils;

public final class BitmapSizes {

    public static int computeCacheSize() {
		float tempSize = DeviceUtils.getMaxMemoryMB() * 0.05f;
        if (tempSize < 256.0f) {tempSize = 256.0f;}
        return (int)(tempSize * 1024.0f);
	}

}
