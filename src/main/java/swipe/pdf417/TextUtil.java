/*
 * Turns text into a readable debug form: each ASCII control code (0 to 31) becomes its name in
 * angle brackets, DEL (127) becomes <DEL>, and all other characters pass through unchanged.
 */
package swipe.pdf417;

public class TextUtil {

	private static final String[] CONTROL_NAMES = {
		"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI",
		"DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US" };

	/**
	 * @param s
	 * @return the text with each control character shown visibly, e.g. <LF>
	 */
	public static String toDebug(String s) {

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// The table holds 32 names in code order, so the character's value indexes it
			// directly; for example a carriage return (13) maps to CONTROL_NAMES[13], giving <CR>.
			if (c < CONTROL_NAMES.length) {
				buf.append("<" + CONTROL_NAMES[c] + ">");
			}
			else if (c == 127) {
				buf.append("<DEL>");
			}
			else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
