package swipe.pdf417;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class WebStats {

	private static PrintWriter statFile = null;
	private static List events = new ArrayList();
	private static Map counts = new HashMap();
	private static Date start;
	private static String saveFilename;
	private static boolean changed = false;
	
	private static WebStats instance = null;
	
	//////////////////////////////////////////////////////////////////////////////
	//
	// Data structures for stats
	//
	//////////////////////////////////////////////////////////////////////////////
	
	static public class WebEvent {
		Date date;
		long mils;
		String type;
		
		public WebEvent(Date d, long m, String s) {
			date = d;
			mils = m;
			type = s;
		}
		
		public WebEvent(String s) {
			mils = System.currentTimeMillis();
			date = new Date();
			type = s;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Private constructor for singleton pattern
	//
	//////////////////////////////////////////////////////////////////////////////
	
	private WebStats() {
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Static methods
	//
	//////////////////////////////////////////////////////////////////////////////
		
	static public void init(String filenameToUse) {
		
		if (instance==null) {
			instance = new WebStats();
		}
		
		start = new Date();
		saveFilename = filenameToUse;
		// Each init resets the start date. A successful read replaces the totals and empties the
		// event list.
		read(saveFilename);				// load from file
	}
	
	protected void finalize() {
		close();
	}
	
	static public void close() {
		write(saveFilename);				// save to file		
	}

	/**
	 * increment count for the given event.
	 * we add a new WebEvent to the events list and increment the count
	 * kept for the event name.
	 * @param event
	 */
	static public synchronized void addEvent(String event) {
	
		events.add(new WebEvent(event));
		
		Integer count = (Integer)counts.get(event);
		
		if (count == null) {
			count = new Integer(0);
		}
		
		count = count + 1;
		counts.put(event,count);
		
		changed = true;
	}
	
	static public Iterator eventTypeIterator() {
		
		return counts.keySet().iterator();
	}
	
	static public synchronized String [] getSortedEventTypes() {
		
		Set keys = counts.keySet();
		String [] ret = new String[keys.size()];
		
		int n = 0;
		for (Iterator it = keys.iterator();it.hasNext();) {
			String key = (String)it.next();
			ret[n++] = key;
		}
		Arrays.sort(ret);
		return ret;
	}
	
	static public Date getStartDate() {
		return start;
	}
	
	static public String getStartDateString() {
		return start.toString();
	}
	
	/**
	 * get count of occurrences of given event that occurred in last  (minutes) minutes
	 * @param event
	 * @param minutes
	 * @return event count
	 */
	static public synchronized int getCountSince(String event, int minutes) {

		// This is int arithmetic, which holds for up to about 35791 minutes. For example, 5
		// minutes gives 300000 ms.
		long earlyMils = System.currentTimeMillis() - (minutes * 60 * 1000);
		
		// simply walk backwards in the event list and stop when the first event before minutes 
		// is reached.
		// list were made an arraylist so we can do a listiterator on it
	
        int count = 0;
		
        // Events are appended in time order, so walking backwards can stop at the first one older
        // than the window. Events are never loaded from file, so only this run's events are
        // counted.
        for (ListIterator it = events.listIterator(events.size()); it.hasPrevious();) {
        	
        	WebEvent we = (WebEvent)it.previous();
        	
        	// An event exactly at earlyMils is still counted.
        	if (we.mils < earlyMils) {	// all done
        		return count;
        	}
        	
        	if (we.type != null && we.type.equals(event)) {
        		count++;
        	}
        }
        
        return count;
	}
	
	static public synchronized int getTotalCount(String event) {

		Integer c = (Integer)counts.get(event);
		if (c==null) {
			return 0;
		} else {
			return c.intValue();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//
	// Input/output
	//
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * write all event counts to file
	 *
	 */
	static public synchronized void write() {
		write(saveFilename);
	}
	
	static public synchronized void write(String filenameToUse) {

		// don't write out anything unless something has changed
		if (!changed) {
			return;
		}
		// The flag is cleared before writing, so a later write happens only after new events
		// arrive.
		changed = false;
		
		PrintWriter pw = null;
		
		try {
			pw = new PrintWriter(new FileOutputStream(filenameToUse));
		}
		catch (Exception e) {
			System.err.println("====== could not open output file. writing to stdout!!! ======");
			// If the file cannot be opened, the same key=count lines go to stdout.
			pw = new PrintWriter(System.out);
		}
		
		for (Iterator it = counts.keySet().iterator(); it.hasNext();) {
			String type = (String)it.next();
			Integer count = (Integer)counts.get(type);
			pw.println(type + "=" + count);
		}
		pw.close();
	}

	/**
	 * read event counts from file
	 * all previous events are cleared
	 *
	 */
	static public synchronized void read(String filenameToUse) {

		if (!new File(filenameToUse).exists()) {
			return;
		}
		
		BufferedReader f = null;
		
		try {
			 f = new BufferedReader(new FileReader(filenameToUse));
		}
		catch (Exception e) {
			System.err.println("====== could not read webstats file ======\n" + e);
			return;
		}
		// Counts and events are reset only after the file opened; if the file is missing or
		// unreadable, the current data is kept.
		counts = new HashMap();
		events = new ArrayList();
		
		boolean eof = false;
		
		while (!eof) {
			String line = null;
			try {
				line = f.readLine();
			}
			catch (IOException e) {
				System.err.println("====== error reading webstats file ======\n" + e);
				// An IOException is treated as end of file, which ends the loop.
				line = null;
			}
			
			if (line != null) {
				String key = null;
				String val = null;
				// lastIndexOf lets keys containing '=' read back correctly. index > 0 skips lines
				// with no '=' or with an empty key.
				int index = line.lastIndexOf("=");
				if (index > 0) {
					key = line.substring(0,index);
					try {
						val = line.substring(index+1).trim();
						// A line whose count does not parse is dropped silently.
						int icount = Integer.parseInt(val);
						Integer count = new Integer(icount);
						counts.put(key,count);
					}
					catch (Exception e) { }
				}
			}
			else {
				eof = true;
			}
		}
		
		try {
			f.close();
		}
		catch (IOException e) {
			System.err.println("====== error closing webstats file ======\n" + e);
		}
	}

	/**
	 * Any value of "save" triggers a write, and that write is skipped if nothing changed.
	 */
	static public void handleRequest(HttpServletRequest request) {
		
		Map map = request.getParameterMap();
		
		String vals[] = (String [])map.get("save");
		if (vals != null && vals.length > 0) {
			System.out.println("WebStats: got save request");
			write();
		}
	}

}
