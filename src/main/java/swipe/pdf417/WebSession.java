package swipe.pdf417;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class WebSession {

	public static final int DEFAULT_EXPIRATION_TIME_SECS = 600; // seconds

	int sessionID;

	File sourceImageFile;
	File markupImageFile;
	String sourceImageName;
	String markupImageName;

	SymbolDecode decode = null;

	AAMVASymbolDecode aamvaDecode = null;
	
	BufferedImage image = null;
	BufferedImage markupImage = null;

	int lifetime = DEFAULT_EXPIRATION_TIME_SECS;
	long startTime;
	long endTime;
	
	boolean dead = false;
	
	boolean tooBig = false;
	
	WebInterface wi = null;
	
	public WebSession(File sourceImg, WebInterface wi) {

		sourceImageFile = sourceImg;
		this.wi = wi;
		
		// The id is drawn from 0 to Integer.MAX_VALUE - 1. Uniqueness against open sessions is not
		// checked here.
		sessionID = getSessionID();

		startTime = System.currentTimeMillis(); // now
		endTime = -1; // no end time yet
		
		tooBig = imageTooBig();
	}

	/**
	 * turn session off forever.  imagefile removed and moved to /dead directory;
	 * markup image file removed.
	 * seems really silly to have to copy the file to the dead directory.
	 * @return always false
	 */
	public boolean destroy() {
		// dead is set first, so isDead() reports true even if archiving below fails.
		dead = true;
		
		Logger.log("destroying session " + this);

		if (sourceImageFile != null && sourceImageFile.exists()) {
			// The copy's result is ignored, so the original is deleted even when archiving failed.
			// The relative dead/upload directory must exist under the working directory.
			copyFile(sourceImageFile,"dead/upload/"+sourceImageFile.getName()); // archive the image (boo hiss)
			sourceImageFile.delete();	// clean up original image file
		}

		if (markupImageFile != null && markupImageFile.exists()) {
			// Markup copies get the session id prefix; source copies keep only the file name.
			copyFile(markupImageFile,"dead/markup/"+sessionID+"-"+markupImageFile.getName());
			markupImageFile.delete(); // clean up the marked-up version of the image
		}

		return false;
	}

	/**
	 * start the expiration timer.
	 * lifetime is in seconds.
	 */
	public void startExpirationTimer() {
		
		// The lifetime * 1000 product is computed in int before it is widened to long, so lifetime
		// must stay below 2147484 seconds. With the default of 600 seconds, endTime is now plus
		// 600000 ms.
		endTime = System.currentTimeMillis() + lifetime * 1000; // endTime is something like 12378950001235
	}
	
	/**
	 * destroy the session if it is expired
	 * @return true if expired
	 */
	public boolean destroyIfExpired() {
		
		// An endTime of -1 means startExpirationTimer() was never called, so such a session never
		// expires here.
		if (endTime < 0) {
			return false;
		}
			
		if (System.currentTimeMillis() >= endTime) {
			destroy();
			return true;
		}
		
		// not destroyed and not yet expired
		return false;
	}
	
	/**
	 * copy the contents of the passed file to the passed destination (filename)
	 * @param src
	 * @param dest
	 * @return true on error
	 */
	private boolean copyFile(File src, String dest) {
		// return silently
		if (src == null || dest == null) {
			// true means error, matching the method's return convention.
			return true;
		}
		try {
			InputStream fi = new FileInputStream(src);
		    OutputStream fo = new FileOutputStream(dest);
		    byte[] buf = new byte[4096];
		    int len;
		    while ((len = fi.read(buf)) >= 0) {
		      fo.write(buf, 0, len);
		    }
		    fo.close();
		    fi.close();
		}
		catch (Exception e) {
			Logger.log("error copying file: " + e,true);
			return true;
		}
		
		return false;	// no error
	}

	/**
	 * getter for session id
	 * @return
	 */
	public int getID() {
		return sessionID;
	}
	
	public int hashCode() {
		return sessionID;
	}
	
	public boolean isDead() {
		return dead;
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Private helper methods
	//
	//////////////////////////////////////////////////////////////////////////////

	// Assume a uniform distribution of session ids.  Based on the number
	// of sessions that might be open simultaneously, tune the range of possible
	// session ids accordingly.
	private int getSessionID() {
		
		SecureRandom rand = new SecureRandom();
		int range = Integer.MAX_VALUE;
	
		return rand.nextInt(range);
	}
	
	public void setDecode(SymbolDecode sd) {
		decode = sd;
		// The AAMVA parse happens eagerly and replaces any earlier parse.
		aamvaDecode = new AAMVASymbolDecode(sd);	// parse and load DL data
	}

	public SymbolDecode getDecode() {
		return decode;
	}

	/**
	 * return aamva decoded data.  aamva decode data is loaded from the low-level decode.
	 * can be null, check before use.
	 * @return
	 */
	public AAMVASymbolDecode getAAMVADecode() {
		
		// Every call adds stats events, so calling this repeatedly inflates the counts.
		if (decode == null) {
			WebStats.addEvent("3200 decode failure");
			return null;
		}
		
		// This covers a decode field that was set without going through setDecode().
		if (aamvaDecode == null) {	// XXX kludgy code
			aamvaDecode = new AAMVASymbolDecode(decode);
		}

		if (aamvaDecode.looksValid()) {
			WebStats.addEvent("3002 decode looks like DL barcode");
			String state = aamvaDecode.getState();
			if (state != null) {
				state = state.trim();
				// Only states that are exactly two characters after trimming get their own counter
				// key.
				if (state.length() == 2) {
					WebStats.addEvent("3200 decode DL state = " + state);
				}
			}
		}
		else {
			WebStats.addEvent("3010 poor decode or not DL barcode");
		}
		
		return aamvaDecode;
	}

	/**
	 * handy to dump parameters and values
	 * @param request
	 * @return string with request parameters and values
	 */
	public static String getParametersAsString(HttpServletRequest request) {
		
		StringBuffer buf = new StringBuffer();
		
		Map map = request.getParameterMap();
		Set keyset = map.keySet();
		
		buf.append("request parameters:\n");
		
		for (Iterator it = keyset.iterator(); it.hasNext();) {
			String key = (String)it.next();
			String [] values = (String [])map.get(key);
			buf.append(key+"=");
			for (int i=0;i<values.length;i++) {
				buf.append("\t[" + values[i] +"]\n");
			}
		}
		
		return buf.toString();
	}
	
	public static final String PROBLEM_IMAGE_DIR = "problemImages/";
	
	/**
	 * save problem image... to be analyzed and used for improvement.
	 * also saves emailed from swipe applet.
	 */
	public void handleProblemImage(HttpServletRequest request) {
		
		if (sourceImageFile != null && sourceImageFile.exists()) {
			
			String destName = PROBLEM_IMAGE_DIR + sessionID + "-" + sourceImageFile.getName();
			copyFile(sourceImageFile,destName);

			// check parameters for email, write file
			Map map = request.getParameterMap();
			// Only the first email value is used.
			String [] vals = (String [])map.get("email");
			
			// if we got a request parameter, save it to a file along with the image filename
			if (vals != null && vals.length > 0) {
				String em = vals[0];
				// write destName to filename.txt
				writeToFile(PROBLEM_IMAGE_DIR+"/"+sessionID+".txt", em + "\n" + new Date() + "\n" + destName);
			}
			else {
				// no request parameter
				Logger.log("saveProblemImage(): no email given",true);
			}
			
			WebStats.addEvent("4000 undecoded image saves");
			
			// Destroying here also archives the source image into dead/upload and deletes it.
			destroy();
		}
		else {
			Logger.log("error saving problem image (no image)",true);
			WebStats.addEvent("4100 undecoded image save error");
		}
	}

	public void writeToFile(String filename, String contents) {
		
		try {
			PrintWriter pw = new PrintWriter(new FileOutputStream(filename));
			pw.println(contents);
			pw.close();
		}
		catch (Exception e) {
			Logger.log("error writing email file: " + e,true);
			e.printStackTrace();
		}
		
	}
	

	//////////////////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * create markupfile if necessary we write this to a file in a fixed place
	 * because there is no real good way to stream an image directly to a jsp
	 * output
	 * 
	 * @return
	 */
	public File getMarkupFile(String markupImageDirectory) {

		// Both a decode and a markup image must be set, otherwise null is returned. markupImage is
		// filled only by getMarkupImage().
		if (!(decode != null && markupImage != null)) {
			return null;
		}

		String path = markupImageDirectory + "/" + sessionID + "-markup.jpg"; // same path,
																				// session
																				// id
																				// prefix
																				// to
																				// ensure
																				// uniqueness
		File existing = new File(path);

		// A file already at this path is returned as is, even if markupImage has changed since it
		// was written.
		if (existing.exists()) {
			return existing;
		} else {
			markupImageFile = saveMarkup(markupImage,path);
			return markupImageFile;
		}
	}
	
	/**
	 * save markup image (the shrunk version of the original) to the filepath name specified
	 * @param inimg
	 * @param filepath
	 * @return the file on success, null on failure
	 */
	public File saveMarkup(BufferedImage inimg, String filepath) {

		if (inimg == null) {
			return null;
		}

		BufferedOutputStream out = null;

		// Determine the scaled size
		int maxWidth = 600;
		int maxHeight = 400;
		// This is the aspect ratio of the 600x400 box, which is 1.5. A 1200x600 image has a ratio
		// of 2.0, which is above 1.5, so it becomes 600x300. An 800x800 image has a ratio of 1.0,
		// so it becomes 400x400.
		double widthScale = (double) maxWidth / maxHeight;
		double imageScale = (double) inimg.getWidth(null)
				/ inimg.getHeight(null);
		int scaledWidth;
		int scaledHeight;

		if (widthScale < imageScale) {
			scaledWidth = maxWidth;
			scaledHeight = (int) (maxWidth / imageScale);
		} else {
			scaledHeight = maxHeight;
			scaledWidth = (int) (scaledHeight * imageScale);
		}
		
		// Create a buffered image in which to draw
		BufferedImage bufferedImage = new BufferedImage(scaledWidth,	scaledHeight, BufferedImage.TYPE_INT_RGB);

		// Create a graphics contents on the buffered image
		Graphics2D g2d = bufferedImage.createGraphics();

		// Set rendering hints.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Draw the scaled image
		g2d.drawImage(inimg, 0, 0, scaledWidth, scaledHeight, null);

		try {
			out = new BufferedOutputStream(new FileOutputStream(filepath));
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam param = encoder
					.getDefaultJPEGEncodeParam(bufferedImage);
			/* Default quality is 0.75 -- now we scale the image so we can go for some better quality */
			float quality = 0.70f; // XXX what quality to use?  need to lower this so the payload is not too much
			// In this encoder API the boolean argument is forceBaseline, not a chroma setting.
			// false leaves the quantization tables unrestricted to baseline values.
			param.setQuality(quality, false); // false = chroma compression setting (it is an optimization, don't know what else it affects)
			encoder.setJPEGEncodeParam(param);
			encoder.encode(bufferedImage);
			out.close();
		} catch (Exception e) {
			Logger.log("caught exception: " + e, true);
			e.printStackTrace();

			return null;
		}
		
		return new File(filepath);
	}

	public BufferedImage getSourceImage() {
		
		if (image == null) {
			if (sourceImageFile == null) {
				return null;
			}
			image = ImageUtil.getBufferedImage(sourceImageFile.getPath());
		}
		return image;
	}
	
	public BufferedImage getMarkupImage() {
		
		if (markupImage == null) {
			markupImage = ImageUtil.getBufferedImage(getSourceImage());
		}
		return markupImage;
	}

	/**
	 * check whether the source image is too big.
	 * the loaded image is dropped afterwards to keep memory down.
	 * @return
	 */
	public boolean imageTooBig() {
		
		boolean ret = wi.checkImageSize(getSourceImage());	
		// This drops the cached image; the next getSourceImage() reads the file again.
		image = null;
		return ret;
	}
	
	public void cleanUp() {

		image = null;
		markupImage = null;
	}
	
	public String toString() {
		
		// This is the age since construction in seconds, not the configured lifetime field.
		long lifetimeSeconds = (System.currentTimeMillis() - startTime)/1000;
		String filename = null;
		if (sourceImageFile != null) {
			filename = sourceImageFile.getName();
		}
		return "(WebSession id=" + sessionID + " image=" + filename +" lifetime=" + lifetimeSeconds + ")";
	}
	
	/**
	 * a temp hack to determine if a session is ok
	 * @return
	 */
	public boolean sessionOk() {
		// Only the file reference is checked, not whether the file still exists.
		if (sourceImageFile == null) {
			return false;
		}
		return true;
	}
}
