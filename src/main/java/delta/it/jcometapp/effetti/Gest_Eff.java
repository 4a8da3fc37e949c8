/*
 * Checks whether one account has unpaid or overdue bills and returns an Italian warning, or null
 * when none is found. One SQL query on the company database joins each bill to its tabdoc payment
 * row, then the rows are scanned in order until the first bill that is registered as unpaid or is
 * past due by more than gg.
 */
package delta.it.jcometapp.effetti;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.Calendar;

public class Gest_Eff {
    public static String check_effettiscaduti (Integer type, Integer cliforcode, String chardate, int gg) {
        // Keeps bills that are either still open (not posted and with no unpaid flag or dates) or
        // posted and flagged unpaid with a registration date but no collection date.
        String selectQuery = "SELECT * FROM effett FORCE INDEX (effett_clifor) "
                           + "LEFT JOIN tabdoc ON effett_typepag = tabdoc_code "
                           + "WHERE effett_type = " + type
                           + " AND effett_cliforcode = " + cliforcode
                           + " AND effett_typeffet <> 1"
                           + " AND tabdoc_typedoc >= 50 AND"
                           + " ((effett_dtcontab = '" + Globs.DEF_DATE + "' AND effett_effetinsol = 0 AND effett_dtreginsol = '" + Globs.DEF_DATE + "' AND effett_dtincassins = '" + Globs.DEF_DATE + "')"
                           + " OR (effett_dtcontab <> '" + Globs.DEF_DATE + "' AND effett_effetinsol = 1 AND effett_dtreginsol <> '" + Globs.DEF_DATE + "' AND effett_dtincassins = '" + Globs.DEF_DATE + "'))";
        //
        String ret = null;
        //
        Calendar caldate = Globs.chartocalendar (chardate);
        //
        ArrayList<MyHashMap> vetteff = MySQL.selectQueryVett (Database.DBAZI_NAME, selectQuery);
        //
        if (vetteff != null && !vetteff.isEmpty () && !vetteff.get (0).containsKey ("errmex")) {
            // The first hit ends the scan. A first row holding errmex marks a failed query and
            // yields null, like an empty result.
            for (int i = 0; i < vetteff.size (); i++) {
                MyHashMap rec = vetteff.get (i);
                if (rec == null || rec.isEmpty ()) continue;
                //
                Calendar enddate = Globs.chartocalendar (rec.getString ("effett_dtscaden"));
                // A row is skipped if either date cannot be parsed or if it has no joined tabdoc
                // row.
                if (enddate == null || caldate == null || rec.getString ("tabdoc_code") == null) continue;
                //
                if (!Globs.checkNullEmptyDate (rec.getString ("effett_dtreginsol"))) {
                    ret = "Risultano degli effetti insoluti per il soggetto!";
                    break;
                } else if (enddate.compareTo (caldate) < 0 && Globs.getDiffDate (5, rec.getString ("effett_dtscaden"), chardate) > gg) {
                    ret = "Risultano degli effetti scaduti per il soggetto!";
                    break;
                }
            }
        }
        //
        return ret;
    }
}
