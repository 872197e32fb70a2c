/*
 * Stores a submitted review form as a text file for later evaluation. saveReviewToDir checks the
 * dw parameter against the known codes and records stats events. It writes a header of code, date,
 * remote host and remote address, followed by each parameter as a "key"="value" line.
 * Review.parseFile reads that format back, so the code must stay at the very start and values must
 * contain no double quote. Evaluation reads files only from reviews/accepted, not from this
 * default inbox.
 */
package swipe.review;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import swipe.pdf417.WebStats;

public class ReviewSubmission
{
    public static final String DEFAULT_SAVE_DIR = "reviews/inbox";

    /**
     * Same four codes as Evaluation.init; a submission with any other code is not saved.
     */
    public static Set validDWSet = new HashSet();

    static
    {
        validDWSet.add("cp");
        validDWSet.add("ax");
        validDWSet.add("lp");
        validDWSet.add("ex");
    }

    /**
     * Readable dump of every parameter with all its values, one bracketed value per line.
     */
    public static String getParametersAsString(HttpServletRequest req)
    {
        StringBuffer sb = new StringBuffer();

        Map params = req.getParameterMap();
        Set keys = params.keySet();
        sb.append("request parameters:\n");
        Iterator it = keys.iterator();
        while(it.hasNext())
         {
            String key = (String) it.next();
            String[] paramValues = (String[]) params.get(key);
            sb.append(key + "=");
            for (int i= 0; i < paramValues.length; i++)
            {
                sb.append("\t[" + paramValues[i] + "]\n");
            }
        }

        return sb.toString();
    }

    public static void saveReviewToDir (HttpServletRequest req)
    {
        saveReviewToDir(req, DEFAULT_SAVE_DIR);
    }

    public static void saveReviewToDir (HttpServletRequest req, String dir)
    {
        // Recorded before validation, so rejected forms are counted as well.
        WebStats.addEvent("8000 review form submitted");

        try
        {
            Map params = req.getParameterMap();
            // A missing dw parameter makes dwValues null; the resulting exception lands in the
            // catch below, and nothing is written.
            String[] dwValues = (String[]) params.get("dw");

	    String dw = dwValues[0];
            if (dw == null || !validDWSet.contains(dw))
            {
                System.err.println("" + new Date() + ": bad DW prop = " + dw);
                WebStats.addEvent("8100 bad review form submitted");
                return;
            }
            // getWarehouseName builds the Evaluation instance on first use, which loads every
            // accepted review.
            WebStats.addEvent("8200 " + Evaluation.getWarehouseName(dw) + " review submitted");

            // write the parameter data to the file dir/DW-<random number>

            String filename = dir + "/" + dw + "-" + getNextFilename();
            // The directory must already exist; otherwise FileOutputStream throws and the catch
            // logs it.
            PrintWriter out = new PrintWriter(new FileOutputStream(filename));
            out.println(dw);  // first line is DW
            out.println(new Date()); // second line is the date stamp
            out.println(req.getRemoteHost()); // sender's hostname
            out.println(req.getRemoteAddr()); // sender's ip

            out.println (getParametersForFileStorage(req));
            out.close();
        }
        catch (Exception e)
        {
            System.err.println("saveReviewToDir() exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Only the first value of each parameter is kept. Double quotes inside a value become single
     * quotes so the quote-splitting parser stays aligned. A parameter with no values is written as
     * an empty string.
     */
    public static String getParametersForFileStorage(HttpServletRequest req)
    {
        StringBuffer sb = new StringBuffer();

        Map params = req.getParameterMap();
        Set keys = params.keySet();
        Iterator it = keys.iterator();
        while(it.hasNext())
         {
            String key = (String) it.next();
            String[] paramValues = (String[]) params.get(key);
            sb.append("\"" + key + "\"=");
            if (paramValues.length > 0)
            {
                String value = paramValues[0];
                value = translateChar(value, '\"', '\'');
                sb.append("\"" + value + "\"\n");
            }
            else
            {
                sb.append("\"\"\n");
            }
        }

        return sb.toString();
    }

    /**
     * Replaces every c1 with c2; s must be non-null.
     */
    private static String translateChar (String s, char c1, char c2)
    {
        StringBuffer sb = new StringBuffer(s);
        int len = sb.length();
        for(int i = 0; i < len; i++)
        {
            if (sb.charAt(i) == c1) {sb.setCharAt(i, c2);}
        }

        return sb.toString();
    }

    private static String getNextFilename()
    {
        // A number from 0 up to just below Integer.MAX_VALUE, appended after the code and a dash.
        long n = (long) (Math.random() * Integer.MAX_VALUE);

        return "" + n;
    }

}
