/*
 * Copies every byte from one stream to another in 8 KB chunks, leaving both streams open.
 */
package com.brirato.vyslib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamUtils {

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
