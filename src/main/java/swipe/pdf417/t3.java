/*
 * Command-line test that loads the image named by the first argument, decodes PDF417 symbols from
 * it with debug output turned on, and shows the results in a Swing window. Each decode is printed,
 * parsed as AAMVA data and printed again, while the frame stacks the work image once, followed by
 * each symbol's data image when it has one.
 */
package swipe.pdf417;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * quick test/experiment class that reads a barcode image from a file, decodes it
 * and displays it in a frame
 *
 */
public class t3 extends JFrame {

	Image img = null;
	BufferedImage bimg = null;
	JPanel imagePanel = null;
	
	public t3(String[] args) {

		super("barcode test 1");
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		ImagePDF417Decoder decoder = new ImagePDF417Decoder();

		decoder.setDebug(true);
		ImagePDF417Decoder.debug = true;
		
		try {
			Logger.setLogFile("log/t3.log");
		}
		catch (Exception e) {
			System.err.println("error: " + e);
		}

		// args[0] must be present; main reads it first, so an empty argument array fails there
		// before any frame is built.
		img = ImageUtil.getImage(args[0]);
		bimg = ImageUtil.getBufferedImage(img);
		BufferedImage workImage = ImageUtil.getBufferedImage(img);
		
		CodeArray.debug = true;
		
		Collection decodes = decoder.decode(bimg,workImage);

		if (decodes != null) {
			boolean first = true;
			for (Iterator it = decodes.iterator();it.hasNext();) {
				SymbolDecode content = (SymbolDecode)it.next();
				System.out.println("content: \n" + content);

				// The work image is added only for the first decode, so two decodes give one work
				// image and up to two data images.
				if (first) {
					getContentPane().add(new JLabel(new ImageIcon(workImage)));
				}
				
				if (content.getDataImage() != null) {
					getContentPane().add(new JLabel(new ImageIcon(content.getDataImage())));				
				}
				
				
			
				AAMVASymbolDecode aamvaContent = new AAMVASymbolDecode(content);
				System.out.println("parsed AAMVA symbol:");
				System.out.println(aamvaContent);
				
				System.out.println("dubug: \n" + TextUtil.toDebug(content.toString()));
				
				first = false;
			}				
		}
		else {
			System.err.println("no decode found");
			// Without any decode the work image is still shown, so the window is never empty.
			getContentPane().add(new JLabel(new ImageIcon(workImage)));
		}

		// pack sizes the frame to fit the labels stacked by the vertical BoxLayout.
		pack();
	}

	public static final void main(String args[]) {
		
		System.out.println("arg[0] = " + args[0]);
		new t3(args).setVisible(true);
	}
}
