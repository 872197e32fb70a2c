/*
 * Tests the decoding side: t3 built from a generated symbol picture, AAMVA parsing of a version 01
 * header (no jurisdiction version) and a version 08 header, rejection of text that is not AAMVA,
 * and a blank picture giving no decodes.
 */
package swipe.pdf417;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class DecoderTest {

	@Test
	void viewerShowsPictureAndDataImageAndPrintsFields() throws Exception {

		File picture = Pictures.png(Pictures.AAMVA_08, new File("viewer.png"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		t3 frame;
		try {
			frame = new t3(new String[] { picture.getPath() });
		}
		finally {
			// Standard output is restored in finally, so a failing constructor cannot leave later
			// tests printing into the buffer.
			System.setOut(out);
		}

		assertTrue(printed.toString().contains("content: \n" + Pictures.AAMVA_08));
		assertTrue(printed.toString().contains("DAJ=VA"));
		assertTrue(printed.toString().contains("ANSI 636000080001DL00310060DLDAQT64235789<LF>DCSSAMPLE"));
		assertEquals(2, frame.getContentPane().getComponentCount());
		ImageIcon shown = (ImageIcon) ((JLabel) frame.getContentPane().getComponent(0)).getIcon();
		assertEquals(ImageUtil.getImage(picture.getPath()).getWidth(null), shown.getIconWidth());
		ImageIcon data = (ImageIcon) ((JLabel) frame.getContentPane().getComponent(1)).getIcon();
		assertTrue(data.getIconWidth() < shown.getIconWidth());
		frame.dispose();
	}

	@Test
	void aamvaHeadersOfVersion01AndLaterParse() {

		AAMVASymbolDecode v01 = new AAMVASymbolDecode(new SymbolDecode(Pictures.AAMVA_01, null));
		assertTrue(v01.looksValid());
		assertEquals("MA", v01.getState());
		assertTrue(v01.toString().contains("DAA=SMITH,JOHN\n"));

		AAMVASymbolDecode v08 = new AAMVASymbolDecode(new SymbolDecode(Pictures.AAMVA_08, null));
		assertTrue(v08.looksValid());
		assertEquals("VA", v08.getState());
		// The version prints as 8, not "08", because it is parsed to an int, and DAQ comes first
		// because the element map keeps insertion order.
		assertTrue(v08.toString().startsWith("IIN 636000 version 8\nDAQ=T64235789\n"));
	}

	@Test
	void textThatIsNotAamvaIsNotValid() {

		// Plain text and the empty string fail the header prefix check; the cut header reads IIN
		// and version, then throws on the entry count, which the constructor catches, so iin stays
		// null.
		String[] texts = { "hello world", "@\n\u001e\rANSI 63600008", "" };
		for (int i = 0; i < texts.length; i++) {
			AAMVASymbolDecode d = new AAMVASymbolDecode(new SymbolDecode(texts[i], null));
			assertFalse(d.looksValid());
			assertNull(d.getState());
		}
	}

	@Test
	void pictureWithNoSymbolDecodesToNull() {

		BufferedImage blank = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		// zxing finds nothing in an all-black picture, so decode returns null rather than an empty
		// collection.
		assertNull(new ImagePDF417Decoder().decode(blank, ImageUtil.getBufferedImage(blank)));
	}
}
