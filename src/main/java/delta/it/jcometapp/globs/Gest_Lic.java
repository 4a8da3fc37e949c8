/*
 * Checks a license code against a remote service. checkLic posts the code, and the serial when
 * present, to licenze.php through HTTP.POST, then turns the plain-text reply into one map per row.
 * It reports whether any row enables this app without being blocked. Rows are split on
 * HTTP.REST_SEPROWS and columns on HTTP.REST_SEPCOLS, and each column has the form key = value.
 */
package delta.it.jcometapp.globs;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Gestione licenze
 */
public class Gest_Lic
{
    /**
     * Built once, when the class is loaded, from Globs.SERVER_ROOT, so a later change to that root
     * does not reach this path.
     */
    public static String SERVERLIC = Globs.SERVER_ROOT + "/jcomet/.licenze/";


    /**
     * Controlla nel server remoto il codice di licenza
     *
     * @param codlic
     * @param numserial
     * @return
     */
    public static boolean checkLic(String codlic, String numserial)
    {
        StringBuffer buffer = new StringBuffer("tabell=licenze");
        String jresult = null;
        ArrayList<MyHashMap> records = null;
        boolean bloccolic = false;

        buffer.append("&licenze_codlic=" + codlic);
        // The serial is optional: when it is null or empty, only the license code is sent.
        if (!Globs.checkNullEmpty(numserial))
            buffer.append("&licenze_numserial=" + numserial);

        jresult = HTTP.POST(SERVERLIC + "licenze.php", buffer.toString());

        if (jresult != null && !jresult.isEmpty())
        {
            // i record:                 record \n record \n record
            // i campi nel record:       colonna | colonna | colonna
            String[] rows = null;
            String[] cols = null;
            String kcol = null;
            String vcol = null;
            // A negative limit keeps trailing empty strings, and the loop below skips empty rows.
            // An error reply from HTTP.POST, KO followed by a message, gives no record unless the
            // message itself holds " = ", so the result is then false.
            rows = jresult.split(HTTP.REST_SEPROWS, -2);
            if (rows != null && rows.length > 0)
            {
                for (int i = 0; i < rows.length; i++)
                {
                    // not empty-blank
                    if (rows[i].isEmpty()) continue;
                    // Pattern.quote is needed because | is the regex alternation sign; unquoted,
                    // split would cut between every character.
                    cols = rows[i].split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
                    MyHashMap record = null;
                    for (int k = 0; k < cols.length; k++)
                    {
                        // solo colonne nella forma "chiave = valore"
                        if (cols[k].indexOf(" = ") != -1)
                        {
                            kcol = cols[k].substring(0, cols[k].indexOf(" = "));
                            vcol = cols[k].substring(cols[k].indexOf(" = ") + 3);
                            if (!Globs.checkNullEmpty(kcol))
                            {
                                if (record == null) record = new MyHashMap();
                                record.put(kcol, vcol);
                            }
                        }
                    }
                    // aggiungo il record all'elenco
                    if (record != null && !record.isEmpty())
                    {
                        if (records == null) records = new ArrayList<MyHashMap>();
                        records.add(record);
                    }
                }
            }
        }

        // licenza valida se abilitata a jcometapp e non bloccata
        if (records != null && records.size() > 0)
        {
            for (int n = 0; n < records.size(); n++)
            {
                // A row qualifies when licenze_app_jcometapp is not 0 and licenze_bloccolic is not
                // 1. The first such row ends the search with true, whatever the other rows hold.
                if (!records.get(n).getInt("licenze_app_jcometapp").equals(0)
                        && !records.get(n).getInt("licenze_bloccolic").equals(1))
                {
                    bloccolic = true;
                    break;
                }
            }
        }

        return bloccolic;
    }

}
