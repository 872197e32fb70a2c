package swipe.pdf417;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * the AAMVA driver's licence / ID card data of a symbol:
 * header "@" LF RS CR "ANSI " IIN(6) version(2) [jurisdiction version(2), from version 02] entries(2),
 * then a designator per subfile (type(2) offset(4) length(4)).
 * the DL or ID subfile holds elements: a 3-letter id and its value ended by LF, the subfile ended by CR.
 */
public class AAMVASymbolDecode {

	String iin = null;
	int version = -1;
	Map elements = new LinkedHashMap();	// element id -> value

	public AAMVASymbolDecode(SymbolDecode sd) {

		try {
			parse(sd.toString());
		}
		catch (RuntimeException e) {
			// not AAMVA data, or cut short: iin stays null
		}
	}

	private void parse(String text) {

		if (!text.startsWith("@\n\u001e\rANSI ")) {
			return;
		}
		int p = 9;
		String iinRead = text.substring(p, p + 6);
		version = Integer.parseInt(text.substring(p + 6, p + 8));
		p += (version >= 2) ? 10 : 8;	// jurisdiction version from version 02 on
		int entries = Integer.parseInt(text.substring(p, p + 2));
		p += 2;
		int designatorsEnd = p + 10 * entries;

		for (int i = 0; i < entries; i++, p += 10) {
			String type = text.substring(p, p + 2);
			int offset = Integer.parseInt(text.substring(p + 2, p + 6));
			if (!type.equals("DL") && !type.equals("ID")) {
				continue;
			}
			int start = text.startsWith(type, offset) ? offset : text.indexOf(type, designatorsEnd);
			if (start < 0) {
				continue;
			}
			int end = text.indexOf('\r', start);
			String[] lines = text.substring(start + 2, end < 0 ? text.length() : end).split("\n");
			for (int l = 0; l < lines.length; l++) {
				if (lines[l].length() >= 3) {
					elements.put(lines[l].substring(0, 3), lines[l].substring(3));
				}
			}
		}
		iin = iinRead;
	}

	/**
	 * @return true if the header parsed and the DL/ID subfile has elements
	 */
	public boolean looksValid() {
		return iin != null && !elements.isEmpty();
	}

	/**
	 * @return the jurisdiction (DAJ), null if absent
	 */
	public String getState() {
		return (String) elements.get("DAJ");
	}

	public String toString() {

		StringBuffer buf = new StringBuffer("IIN " + iin + " version " + version + "\n");
		for (Iterator it = elements.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			buf.append(e.getKey() + "=" + e.getValue() + "\n");
		}
		return buf.toString();
	}
}
