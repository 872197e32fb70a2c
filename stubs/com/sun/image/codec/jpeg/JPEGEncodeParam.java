/*
 * Stand-in for Sun's old JPEG codec (com.sun.image.codec.jpeg), which is gone from the JDK.
 * The encoding parameters: only the quality is kept.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	/**
	 * @param quality 0 to 1
	 * @param forceBaseline ignored: javax.imageio writes baseline JPEG
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
