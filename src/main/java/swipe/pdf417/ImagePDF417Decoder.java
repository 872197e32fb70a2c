package swipe.pdf417;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

/**
 * finds and decodes the PDF417 symbols in a picture (through zxing)
 */
public class ImagePDF417Decoder {

	public static boolean debug = false;

	public void setDebug(boolean d) {
		debug = d;
	}

	/**
	 * decode the PDF417 symbols in the image and outline each one on workImage
	 * @param image
	 * @param workImage the marked-up picture, can be null
	 * @return a SymbolDecode per symbol found, null if none is found
	 */
	public Collection decode(BufferedImage image, BufferedImage workImage) {

		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));

		Result[] results;
		try {
			results = new PDF417Reader().decodeMultiple(bitmap);
		}
		catch (NotFoundException e) {
			results = new Result[0];
		}
		if (debug) {
			Logger.log("found " + results.length + " PDF417 symbol(s)");
		}
		if (results.length == 0) {
			return null;
		}

		Collection decodes = new ArrayList();
		for (int i = 0; i < results.length; i++) {

			// the symbol's bounding box, from the corners zxing found
			int x0 = w, y0 = h, x1 = 0, y1 = 0;
			ResultPoint[] points = results[i].getResultPoints();
			for (int p = 0; p < points.length; p++) {
				if (points[p] != null) {
					x0 = Math.min(x0, (int) points[p].getX());
					y0 = Math.min(y0, (int) points[p].getY());
					x1 = Math.max(x1, (int) Math.ceil(points[p].getX()));
					y1 = Math.max(y1, (int) Math.ceil(points[p].getY()));
				}
			}
			x0 = Math.max(x0, 0);
			y0 = Math.max(y0, 0);
			x1 = Math.min(x1, w - 1);
			y1 = Math.min(y1, h - 1);

			BufferedImage dataImage = null;
			if (x1 > x0 && y1 > y0) {
				dataImage = ImageUtil.getBufferedImage(image.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1));
				if (workImage != null) {
					Graphics2D g = workImage.createGraphics();
					g.setColor(Color.RED);
					g.setStroke(new BasicStroke(3));
					g.drawRect(x0, y0, x1 - x0, y1 - y0);
					g.dispose();
				}
			}

			String text = results[i].getText();
			if (debug) {
				Logger.log("symbol " + i + " at (" + x0 + "," + y0 + ")-(" + x1 + "," + y1 + "): " + TextUtil.toDebug(text));
			}
			if (CodeArray.debug) {
				Logger.log("symbol " + i + " codes: " + CodeArray.toString(text));
			}
			decodes.add(new SymbolDecode(text, dataImage));
		}
		return decodes;
	}
}
