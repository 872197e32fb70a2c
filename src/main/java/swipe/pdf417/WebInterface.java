package swipe.pdf417;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServlet;

/**
 * the web application's servlet
 */
public class WebInterface extends HttpServlet {

	public static final int MAX_IMAGE_WIDTH = 4000;
	public static final int MAX_IMAGE_HEIGHT = 4000;

	/**
	 * @param image
	 * @return true if the picture is bigger than the web application accepts
	 */
	public boolean checkImageSize(BufferedImage image) {
		return image != null && (image.getWidth() > MAX_IMAGE_WIDTH || image.getHeight() > MAX_IMAGE_HEIGHT);
	}
}
