package swipe.pdf417;

import java.awt.image.BufferedImage;

/**
 * one decoded symbol: its data and its area of the picture
 */
public class SymbolDecode {

	String data;
	BufferedImage dataImage;

	public SymbolDecode(String data, BufferedImage dataImage) {
		this.data = data;
		this.dataImage = dataImage;
	}

	public BufferedImage getDataImage() {
		return dataImage;
	}

	/**
	 * @return the data exactly as decoded
	 */
	public String toString() {
		return data;
	}
}
