/*
 * Holds one review form's key/value answers for a warehouse, or the running totals of many such
 * forms. parseFile reads a saved submission file, takes its first two characters as the warehouse
 * code and turns the double-quoted "key"="value" pairs into String entries. merge folds a parsed
 * review into a total by adding each non-negative integer value and counting the contributors in
 * responseCount. The getters turn those sums and counts into the numbers Evaluation displays.
 */
package swipe.review;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/* this class is to store data for the QA showdown between the data warehouses
 */

public class Review
{
    /**
     * Values are Strings in a parsed review and Integer sums in a total built by merge.
     */
    Map map;
    /**
     * Per key, how many merged reviews supplied a non-negative integer; it stays empty in a parsed
     * review.
     */
    Map responseCount;
    public String warehouse = null;

    public Review (String dw)
    {
        warehouse = dw;
        map = new HashMap();
        responseCount = new HashMap();
    }

    public void addPair(String key, String val)
    {
        map.put(key, val);
        System.out.println("added: " + key + "<->" + val);
    }

    /**
     * Returns -2 for a null or absent key, and -1 for a negative or unparsable String or a value
     * of any other type; an Integer is returned as stored. So "4" gives 4 and "yes" gives -1.
     */
    public int getIntValue(String key)
    {
        if (key == null) {return -2;}
        Object value = map.get(key);
        if (value == null) {return -2;}

        if (value instanceof String)
        {
            try
            {
                String v = (String) value;
                int i = Integer.parseInt(v);
                if (i >= 0) {return i;}
                return -1;
            }
            catch (NumberFormatException e)
            {
                return -1;
            }

        }
        if (value instanceof Integer)
        {
            Integer v = (Integer) value;
            return v.intValue();
        }
          return -1;
    }

    // returns -2 if the value does not exist or is not positive
    // returns -1 if the average cant be determined
    public float getIntValueAvg(String key)
    {
        int sum = getIntValue(key);
        if (sum <= 0) {return -2;}

        Object count = responseCount.get(key);
        if (count == null) {return -2;}

        if (count instanceof Integer)
        {
            // Float division keeps the fraction: a sum of 7 over 2 responses gives 3.5.
            float n = ((Integer)count).intValue();
            if (n <= 0) {return -1;}

            return sum/n;
        }

        return -2;
    }

    /**
     * Returns 0 when the key was never merged, so callers cannot tell absence from zero responses.
     */
    public int getResponseCount(String key)
    {
        if (key == null) {return 0;}

        Integer n = (Integer) responseCount.get(key);
        if (n == null) {return 0;}

        return n.intValue();
    }


    public static Review parseFile (File f)
    {
        System.out.println("parsing " + f.getName());
        StringBuffer sb = loadFile (f);
        if (sb == null) {return null;}
        // Files shorter than ten characters are rejected. The first two characters must be a known
        // code, matching the code line that ReviewSubmission writes first.
        if (sb.length() < 10) {return null;}

        String warehouse = sb.substring(0, 2);
        if (!Evaluation.isValidWarehouse(warehouse)) {return null;}

        Review review = new Review(warehouse);

        // read through the file, convert each part into key/value pairs and store them
        String[] tokens = sb.toString().split("\"", -1); // keeps the empty token of a blank value
        // Tokens come in groups of four: key, =, value, then the newline between pairs. For
        // "Dob"="1" the tokens read are Dob, then =, then 1.
        int mod = 0;
        String key = null;
        // Token 0 is the header text before the first quote and is skipped, which assumes the
        // header lines contain no double quote.
        for (int i = 1; i < tokens.length; i++)
        {
            String token = tokens[i];
            if (mod == 0)
                key = token;
            else if (mod == 1)
            {
                if (!token.equals("="))
                    System.err.println("review.parseFile() file:" + f.getName() + " warning: got middle token:" + token);
            }
            else if (mod == 2)
            {
                // A repeated key keeps its last value.
                review.addPair(key, token);
            }
            mod++;
            mod %= 4;
        }

        return review;
    }


    /**
     * Reads the whole file in 2048-char chunks using the platform default charset. Any exception
     * yields null, which parseFile treats as unreadable.
     */
    private static StringBuffer loadFile(File f)
    {
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[2048];
        int len = 0;
        try
        {
            Reader in = new FileReader(f);
            while ((len = in.read(buffer)) > 0)
            {
                sb.append(buffer, 0, len);
            }
        }
        catch (Exception e)
        {
            System.err.println ( "error reading file " + f + ": " + e);
            return null;
        }

        return sb;
    }

    /**
     * Adds r's non-negative integer values to this total; text and negative values are skipped.
     * This map must hold Integers for those keys, as a fresh total does. Merging "3" and then "5"
     * leaves 8 with a response count of 2.
     */
    public void merge(Review r)
    {
        Set keySet = r.map.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            int v = r.getIntValue(key);
            if (v < 0) {continue;}

            Integer existingV = (Integer) map.get(key);
            if (existingV == null) {existingV = new Integer(0);}

            Integer existingN = (Integer) responseCount.get(key);
            if (existingN == null) {existingN = new Integer(0);}

            int newV = existingV.intValue() + v;
            int newN = existingN.intValue() + 1;

            map.put(key, new Integer(newV));
            responseCount.put(key, new Integer(newN));
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("review (" + warehouse + ")\n");
        Set keys = map.keySet();
        Iterator it = keys.iterator();
        while(it.hasNext())
        {
            String key = (String) it.next();
            sb.append(key + " = " + map.get(key) + "\n");
        }

        return sb.toString();
    }
};
