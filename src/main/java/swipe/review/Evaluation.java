/*
 * Builds a per-warehouse summary of submitted review forms and renders it as an HTML table. The
 * single instance is created lazily: it first fills the static warehouse code list, the
 * display-name map and the field list. It then parses every file under reviews/accepted with
 * Review.parseFile and merges the reviews of each known warehouse into one running-total Review
 * kept in totals. getContent walks the field list row by row and, for each warehouse column, turns
 * those totals into an average or a response count plus a red percentage. Parsing checks codes
 * against the static list, so that list must be filled before any file is loaded.
 */
package swipe.review;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/* this class is to store data for the QA showdown between the data warehouses
 * the data is loaded from files extracted from the submitted review forms
 */

public class Evaluation
{
    /**
     * Fixed column order for the table, filled by init. It is null until the first instance is
     * built, so isValidWarehouse rejects every code before then.
     */
    public static List warehouses;   // the warehouse codes
    /**
     * Maps each warehouse code to the display name used in the table header and in submission
     * events.
     */
    public static Map columns;

    /**
     * Pixel widths written into the table's width attribute and each header cell's width
     * attribute.
     */
    public static final int tableWidth = 500;
    public static final int columnWidth = 80;

    /**
     * Created on the first getInstance call and reused afterwards, so the totals reflect only the
     * files present when it was built.
     */
    private static Evaluation instance = null;

    /**
     * Rows appear in the table in the order init adds them.
     */
    private static List fields; // a list of the fields/ 'rows' to evaluate

    /**
     * Warehouse code to a merged Review. Its values are sums over all accepted reviews of that
     * warehouse, and its response counts say how many reviews supplied each key.
     */
    public Map totals;
    /**
     * Averages print with at most one decimal, so 20 over 3 reviews (6.666...) prints as 6.7.
     */
    static DecimalFormat df1 = new DecimalFormat();
    static {
        df1.setMaximumFractionDigits(1);
    }

    /**
     * One table row. formName is the review key whose merged sum is shown, tableName is the row
     * label, and formAccuracyName is an optional key holding how many of those entries were
     * correct.
     */
    public static class Field
    {
        String formName;
        String tableName;
        String formAccuracyName;           // some fields, like the phone numbers, have a separate count for how many entries were actually correct

        public Field(String formName, String tableName)
        {
            this(formName, tableName, null);
        }

        public Field(String formName, String tableName, String formAccuracyName)
        {
            this.formName = formName;
            this.tableName = tableName;
            this.formAccuracyName = formAccuracyName;
        }

        /**
         * Chooses between the average-plus-accuracy cell and the response-count cell in
         * getContent.
         */
        public boolean hasSeparateAccuracyCount()
        {
            return formAccuracyName != null;
        }
    }

    /**
     * path is the base directory; only its accepted subdirectory is read.
     */
    private Evaluation(String path)
    {
        // Must run before loadReviews, because Review.parseFile drops any file whose code is not
        // yet in warehouses.
        init();
        File f = new File(path);

        File accepted = new File(f.getPath() + "/accepted");
        File processed = new File(f.getPath() + "/processed");

        List reviews = loadReviews(accepted);
        System.out.println("loaded " + reviews.size() + " reviews.");

        totals = new HashMap();
        Iterator it = reviews.iterator();
        while (it.hasNext())
        {
            Review r = (Review) it.next();
            // Reviews whose code is not in warehouses are left out of the totals.
            if (isValidWarehouse(r.warehouse))
            {
                Review total = (Review) totals.get(r.warehouse);
                // The first review of a warehouse creates an empty total Review; merge then adds
                // each numeric value into it, so totals hold sums rather than the original
                // answers.
                if (total == null)
                {
                    total = new Review(r.warehouse);
                    totals.put(r.warehouse, total);
                }
                total.merge(r);
            }
        }

        // Debug dump of each warehouse total to standard output.
        Set keys = totals.keySet();
        it = keys.iterator();
        while(it.hasNext())
        {
            String dw = (String) it.next();
            System.out.println("total for " + dw);
            Review total = (Review) totals.get(dw);
            System.out.println(total);
        }

    }

    public static String getWarehouseName(String dw)
    {
        // Forces the instance so that columns is filled; the first call also loads and merges
        // every accepted review.
        getInstance();

        return (String) columns.get(dw);
    }

    /**
     * Several rows share a formName, such as credit, credit_items and owners, so one summed count
     * serves as the denominator for several accuracy keys.
     */
    private void init()
    {
        warehouses = new ArrayList();
        columns = new HashMap();
        warehouses.add("cp"); columns.put("cp", "ChoicePoint");
        warehouses.add("ax"); columns.put("ax", "Acxiom");
        warehouses.add("lp"); columns.put("lp", "LocatePlus");
        warehouses.add("ex"); columns.put("ex", "Experian");

        addField(new Field("Name",	"Name") );
        addField(new Field("Add",	"Current Address") );
        addField(new Field("Add2",	"Past Address") );
        addField(new Field("Dob",	"Date of Birth") );
        addField(new Field("Telephone",	"Telephone Number", "tel_accurate") );
        addField(new Field("Ss",	"Social Security Number") );
        addField(new Field("alias",	"Aliases", "alias_accurate") );

        addField(new Field("other_soc",	"Other SSN", "other_soc_accurate") );
        addField(new Field("other_soc_name",	"Other SSN Records", "other_soc_name_accurate") );
        addField(new Field("dl",	"Other Drivers Licenses", "dl_accurate") );

        addField(new Field("address_list",	"Other Addresses", "address_list_accurate") );
        addField(new Field("phone_list",	"Other Phone Numbers", "phone_list_accurate") );
        addField(new Field("time_list",	"Address History", "time_list_accurate") );

        addField(new Field("relatives_list",	"Relatives/Roomates", "relatives_list_accurate") );
        addField(new Field("rel_dob_list",	"Relative/Roomate DoB", "rel_dob_list_accurate") );
        addField(new Field("rel_ss_list",	"Relative/Roomate SSN", "rel_ss_list_accurate") );

        addField(new Field("owners",	"Property Owners", "owners_accurate") );
        addField(new Field("owners",	"Property Values", "values_accurate") );
        addField(new Field("veh_list",	"Vehicles", "veh_list_accurate") );

        addField(new Field("credit",	"Credit Headers") );
        addField(new Field("credit",	"Credit Header Name", "ch_name_accurate") );
        addField(new Field("credit",	"Credit Header DoB", "ch_ob_accurate") );
        addField(new Field("credit",	"Credit Header Gender", "ch_gender_accurate") );
        addField(new Field("credit",	"Credit Header Address", "ch_add_accurate") );
        addField(new Field("credit",	"Credit Header Phone", "ch_ph_accurate") );

        addField(new Field("credit_items",	"Credit Items") );
        addField(new Field("credit_items",	"Credit Item Names", "ci_names_accurate") );
        addField(new Field("credit_items",	"Credit Item Dates", "ci_date_accurate") );
        addField(new Field("credit_items",	"Credit Item Types", "ci_types_accurate") );
        addField(new Field("credit_items",	"Credit Item Responsibilities", "ci_res_accurate") );
        addField(new Field("credit_items",	"Credit Item Limits", "ci_limit_accurate") );
        addField(new Field("credit_items",	"Credit Item Balances", "ci_balance_accurate") );
        addField(new Field("credit_items",	"Credit Item Payments", "ci_pay_accurate") );
        addField(new Field("credit_items",	"Credit Item Status", "ci_status_accurate") );

        addField(new Field("bank",	"Bank Names", "bank_names_accurate") );
        addField(new Field("balance",	"Balances", "balance_accurate") );

        addField(new Field("requests",	"Credit Report Requests (%approved)", "requests_app") );
        addField(new Field("law",	"Bankruptcies, Liens, and Judgements", "law_accurate") );

        addField(new Field("emp_name",	"Employer Names", "emp_name_accurate") );
        addField(new Field("emp_add",	"Employer Addresses", "emp_add_accurate") );

        addField(new Field("textarea",	"Comments") );
    }

    /**
     * Creates the static list on first use; entries keep insertion order.
     */
    private void addField(Field f)
    {
        if(fields == null) {fields = new ArrayList();}
        fields.add(f);
    }

    /**
     * The relative path reviews is resolved against the process working directory.
     */
    public static Evaluation getInstance()
    {
        if (instance == null) {
            instance = new Evaluation("reviews");
        }
        return instance;
    }

    /**
     * The request is not read; the output depends only on the totals built at first load.
     */
    public static String getContent (HttpServletRequest req)
    {
        Evaluation ev = getInstance();

        StringBuffer sb = new StringBuffer();

        /* start building the table string */

        sb.append("<table border=1 width=" + tableWidth + ">");

        // add the header row first
        {
            // Empty corner cell, then one header cell per code; codes without a display name get
            // no header cell.
            sb.append("<tr> <th></th>");
            Iterator it = warehouses.iterator();
            while(it.hasNext())
            {
                String key = (String) it.next();
                if (key == null) {continue;}
                String s = (String) columns.get(key);
                if (s == null) {continue;}
                sb.append("<th width=" + columnWidth + "> " + s + " </th>");
            }

            sb.append("</tr>");
        }


        final int numColumns = warehouses.size();

        // add row for each 'field' we have
        Iterator it = fields.iterator();
        while (it.hasNext())
        {
            Field field = (Field) it.next();

            if (field.tableName == "Comments") {continue;} // comments are not displayed

            sb.append("<tr>");
            sb.append("<th align=right>" + field.tableName + "</th>");

            // for each warehouse which has made a review, display the site average for this field
            try
            {
                // Cells follow the warehouses order so they line up with the header; a warehouse
                // with no accepted reviews gets a dash.
                for (int i = 0; i < numColumns; i++)
                {
                    String col = (String) warehouses.get(i);
                    Review total = (Review) ev.totals.get(col);
                    if (total != null)
                    {
                        if (field.hasSeparateAccuracyCount())
                        {
                            // count is the summed entry count, countAvg is that sum divided by the
                            // number of reviews that gave the key, and accCount is the summed
                            // correct count; a key that no review gave yields -2 from getIntValue.
                            int count = total.getIntValue(field.formName);
                            float countAvg = total.getIntValueAvg(field.formName);
                            int accCount = total.getIntValue(field.formAccuracyName);
                            int accP = -1;

                            // Percentage correct, truncated: 20 entries with 15 correct gives 75.
                            // With no correct entries, accP stays -1 and no percentage is shown.
                            if (count > 0 && accCount > 0)
                            {
                                accP = (int)( 100.0 * accCount/count);
                            }
                            // A key no review supplied (count -2) shows a dash.
                            if (count >= 0)
                            {
                                sb.append("<td> " + df1.format(countAvg));
                                if (accP >= 0)
                                {
                                    sb.append("&nbsp;&nbsp;&nbsp;<font color=red>" + accP + "%</font>"); // the font showing %accuracy
                                }
                                sb.append(" </td>");
                            }
                            else
                            {
                                sb.append("<td> - </td>");
                            }
                        }
                        else
                        {
                            // Rows without an accuracy key show how many reviews answered the key
                            // and what share of them the summed value is: 4 responses summing to 3
                            // give 75%.
                            int reviews = total.getResponseCount(field.formName);
                            int count = total.getIntValue(field.formName);
                            int accP = -1;

                            if (reviews > 0 && count > 0)
                            {
                                accP = (int)(100.0 * count / reviews);
                            }

                            if (reviews >= 0)
                            {
                                sb.append("<td> " + reviews);
                                if (accP >= 0)
                                {
                                    sb.append("&nbsp;&nbsp;&nbsp;<font color=red>" + accP + "%</font>");
                                }
                                sb.append(" </td>");
                            }
                            else
                            {
                                sb.append("<td> - </td>");
                            }
                        }
                    }
                    else
                    {
                        sb.append("<td> - </td>");   // this warehouse has not been reviewed
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure ends this row's cells early; the cells already appended stay, and
                // one dash cell follows them.
                System.err.println("e: " + e);
                e.printStackTrace();
                sb.append("<td> - </td>");  // encountered error - nothing to report
            }
            sb.append("</tr>");
        }

        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Parses every entry in dir. A missing path or a non-directory gives an empty list, and files
     * that fail to parse are skipped. Order follows File.listFiles, which guarantees none.
     */
    public static List loadReviews(File dir)
    {
        List reviews = new ArrayList();

        if (dir == null || !dir.exists() || !dir.isDirectory()) {return reviews;}

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            Review r = Review.parseFile(files[i]);
            if (r == null) {continue;}
            reviews.add(r);
        }

        return reviews;
    }

    /**
     * Returns false until init has run. dw must be non-null, since equals is called on it.
     */
    public static boolean isValidWarehouse(String dw)
    {
        if(warehouses == null) {return false;}
        System.out.println("isvalid:" +dw);

        Iterator names = warehouses.iterator();
        while(names.hasNext())
        {
            if(dw.equals(names.next())) {return true;}
        }
        System.out.println ("no!");
        return false;
    }

    /**
     * Running the class alone loads and merges the accepted reviews and prints the totals.
     */
    public static void main(String[] args) {getInstance();}
}
