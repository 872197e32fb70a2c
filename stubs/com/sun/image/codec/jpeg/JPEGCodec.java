/*
 * Stand-in for Sun's old JPEG codec (com.sun.image.codec.jpeg), which is gone from the JDK.
 * Only the members that swipe calls; the encoding is done by javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}
}
