package swipe.pdf417;

/**
 * the codes (characters as numbers) of a symbol's data
 */
public class CodeArray {

	/** when set, the decoder also logs each symbol's data as its codes */
	public static boolean debug = false;

	public static String toString(String data) {

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length(); i++) {
			buf.append(i == 0 ? "" : " ").append((int) data.charAt(i));
		}
		return buf.toString();
	}
}
