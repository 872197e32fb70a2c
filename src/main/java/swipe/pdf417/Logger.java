package swipe.pdf417;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * simple log: dated lines to the log file once one is set, else to stdout.
 * errors also go to stderr.
 */
public class Logger {

	private static PrintWriter logFile = null;

	public static synchronized void setLogFile(String filename) throws IOException {

		File f = new File(filename);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		logFile = new PrintWriter(new FileWriter(f, true), true);	// append, autoflush
	}

	public static void log(String s) {
		log(s, false);
	}

	public static synchronized void log(String s, boolean error) {

		String line = new Date() + (error ? " error: " : " ") + s;
		if (logFile != null) {
			logFile.println(line);
		}
		else {
			System.out.println(line);
		}
		if (error) {
			System.err.println(line);
		}
	}
}
