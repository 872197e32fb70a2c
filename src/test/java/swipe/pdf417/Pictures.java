/*
 * Holds two AAMVA sample texts and draws any text as a PDF417 symbol into a PNG file for the
 * tests.
 */
package swipe.pdf417;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

/** test pictures: PDF417 symbols made with zxing's writer, saved as PNG */
class Pictures {

	/**
	 * The designator DL00310060 points at offset 31: 9 header characters, IIN 6, version 2,
	 * jurisdiction version 2, entries 2 and one 10-character designator.
	 */
	static final String AAMVA_08 = "@\n\u001e\rANSI 636000080001DL00310060DLDAQT64235789\nDCSSAMPLE\nDACMICHAEL\nDAJVA\nDAK232690000  \r";
	/**
	 * Version 01 has no jurisdiction version, so the single designator ends at 28 and its offset
	 * is 29.
	 */
	static final String AAMVA_01 = "@\n\u001e\rANSI 6360010101DL00290040DLDAQ123456\nDAASMITH,JOHN\nDAJMA\r";

	static File png(String text, File file) throws Exception {

		BitMatrix m = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 600, 300);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) {
				// Set modules become black pixels, the rest white.
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
			}
		}
		ImageIO.write(img, "png", file);
		return file;
	}
}
