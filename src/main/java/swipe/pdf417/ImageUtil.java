package swipe.pdf417;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageUtil {

	/**
	 * read a picture from a file
	 * @param path
	 * @return the picture, null if the file is not a readable picture
	 */
	public static Image getImage(String path) {

		try {
			return ImageIO.read(new File(path));
		}
		catch (Exception e) {
			Logger.log("could not read image " + path + ": " + e, true);
			return null;
		}
	}

	public static BufferedImage getBufferedImage(String path) {
		return getBufferedImage(getImage(path));
	}

	/**
	 * @param img
	 * @return a new RGB copy of the image, null if img is null
	 */
	public static BufferedImage getBufferedImage(Image img) {

		if (img == null) {
			return null;
		}
		BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return copy;
	}
}
