/*
 * Runs SQL against a remote MySQL service over HTTP instead of a direct connection: each method
 * builds SQL text, URL-encodes it with the shared charset, and posts it as form fields (action,
 * dbname, query) to the configured API endpoint. It then parses a delimited text reply whose first
 * row or column carries an OK/KO outcome. Reads turn data rows into MyHashMap field-to-value maps,
 * and errors travel back under the key errmex. Writes build INSERT, UPDATE or DELETE text from map
 * entries and can attach a second INSERT for the log table, built by getQueryLog, as a query_log
 * field of the same POST. No connection is held; every call is an independent request sharing only
 * the static fields and Globs settings.
 */
package delta.it.jcometapp.db;

import android.util.Log;

import delta.it.jcometapp.db.generali.Logs;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

///////CLASSE PER LA RICHIESTA DI DATI, INSERIMENTO, AGGIORNAMENTO, CANCELLAZIONE DATI SU MYSQL (TABELLE AZIENDALI)

public class MySQL
{
    public static int QUERY_LIMIT = 50;
    /**
     * Encoding used by every URLEncoder.encode call below, so all SQL text and log subqueries
     * reach the server percent-encoded as windows-1252 bytes.
     */
    public static String charset = "windows-1252";

    /**
     * Gates the log subquery in all write methods; as a static boolean it starts false, and while
     * false no request carries a query_log field.
     */
    private static boolean logabil;





    //CHECK CONNESSIONE
    public static boolean checkConnection(String dbn)
    {
        // A trivial query whose only purpose is to make the server answer with an outcome row; the
        // data returned is ignored.
        String sql = "SELECT 1";

        // A null or empty name falls back to Database.DBGEN_NAME, so the check can run before any
        // company database is chosen.
        String db = Globs.checkNullEmpty(dbn)? Database.DBGEN_NAME : dbn;

        // Encoding is needed because the SQL goes inside a form body where spaces, '&' and '='
        // would break the fields; if the charset is unsupported the raw text is sent and only a
        // log line records it.
        try{ sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }
        String dbname = "dbname=" + db + "&";
        String query = "query=" + sql;
        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, "action=select&" + dbname + query);

        // A null or empty reply counts as no connection, the same as an explicit KO.
        if(rese==null || rese.isEmpty()) return false;

        // The negative limit keeps trailing empty strings, so row positions stay fixed;
        // Pattern.quote makes the separator match literally rather than as a regex.
        String[] righe = rese.split(Pattern.quote(HTTP.REST_SEPROWS),-2);
        for(int i=0; i<righe.length; i++)
        {
            if(!righe[i].isEmpty())
            {
                String[] colonne = righe[i].split(Pattern.quote(HTTP.REST_SEPCOLS),-2);

                ///i==0 LA PRIMA COLONNA E' IL RISULTATO DI ESITO OK/KO [OBBLIGATORI]
                if(i==0)
                {
                    // A first row with fewer than two columns is treated as KO, e.g. a reply of
                    // just "OK" with no separator yields esito "KO" and the check fails.
                    String esito = colonne.length>1? colonne[0] : "KO";
                    String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
                    if(esito.equals("KO")) return false;
                }
            }
        }

        // Reached when the first row did not report KO; later rows are split but never inspected.
        return true;
    }




    //SELECT QUERY (RITORNA 1 RIGA)
    public static MyHashMap selectQuery(String dbn, String sql)
    {
        // The caller must pass a complete SELECT; dbn is used as given, with no default database
        // here.
        try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }

        String dbname = "dbname=" + dbn + "&";
        String query = "query=" + sql;
        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, "action=select&" + dbname + query);

        // Stays null when the reply is empty or has an OK row but no data rows, so callers must
        // test for null before reading fields.
        MyHashMap miomap = null;
        if(rese==null || rese.isEmpty()) return miomap;

        String[] righe = rese.split(Pattern.quote(HTTP.REST_SEPROWS),-2);
        for(int i=0; i<righe.length; i++)
        {
            if(!righe[i].isEmpty())
            {
                String[] colonne = righe[i].split(Pattern.quote(HTTP.REST_SEPCOLS),-2);

                ///i==0 LA PRIMA COLONNA E' IL RISULTATO DI ESITO OK/KO [OBBLIGATORI]
                if(i==0)
                {
                    String esito = colonne.length>1? colonne[0] : "KO";
                    String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
                    // On KO the caller gets a map holding only errmex with the server message, not
                    // null, so a result must be checked for that key.
                    if(esito.equals("KO"))
                    {
                        if(miomap==null) miomap = new MyHashMap();
                        miomap.put("errmex",messaggio);
                        return miomap;
                    }
                }
                else
                {
                    // Every data row is merged into the same map, so with several rows a field
                    // name seen again overwrites the earlier value and the last row wins; the
                    // method is meant for single-row results.
                    if(miomap==null) miomap = new MyHashMap();
                    for(int j=0; j<colonne.length; j++)
                    {
                        // Limit 2 splits only at the first field/value separator, so a value that
                        // itself contains the separator stays whole; pieces without a separator
                        // are dropped.
                        String[] campval = colonne[j].split(Pattern.quote(HTTP.REST_SEPCVAL),2);
                        //campval[0]=campo, campval[1]=valore
                        if(campval.length==2) miomap.put(campval[0],campval[1]);
                    }
                }
            }
        }

        return miomap;
    }


    //SELECT QUERY (RITORNA + RIGHE)
    public static ArrayList<MyHashMap> selectQueryVett(String dbn, String sql)
    {
        // The list is returned empty, never null, when the reply is empty.
        ArrayList<MyHashMap> tabdati = new ArrayList<>();
        try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }

        String dbname = "dbname=" + dbn + "&";
        String query = "query=" + sql;
        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, "action=select&" + dbname + query);

        if(rese==null || rese.isEmpty()) return tabdati;

        // Unlike the other readers, the row separator here is passed as a regex without
        // Pattern.quote.
        String[] righe = rese.split(HTTP.REST_SEPROWS,-2);
        for(int i=0; i<righe.length; i++)
        {
            if(!righe[i].isEmpty())
            {
                String[] colonne = righe[i].split(Pattern.quote(HTTP.REST_SEPCOLS),-2);

                ///i==0 LA PRIMA COLONNA E' IL RISULTATO DI ESITO OK/KO [OBBLIGATORI]
                if(i==0)
                {
                    String esito = colonne.length>1? colonne[0] : "KO";
                    String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
                    // An error comes back as a one-element list whose map holds only errmex, so
                    // callers must check the first element before treating it as data.
                    if(esito.equals("KO"))
                    {
                        MyHashMap miomap = new MyHashMap();
                        miomap.put("errmex",messaggio);
                        tabdati.add(miomap);
                        return tabdati;
                    }
                }
                else
                {
                    MyHashMap miomap = new MyHashMap();
                    for(int j=0; j<colonne.length; j++)
                    {
                        String[] campval = colonne[j].split(HTTP.REST_SEPCVAL,2);
                        //campval[0]=campo, campval[1]=valore
                        if(campval.length==2)
                        {
                            String valore = campval[1];
                            // Carriage returns in a value become line feeds, e.g. "a\rb" is stored
                            // as "a\nb".
                            if(valore!=null && valore.contains("\r")) campval[1] = campval[1].replace("\r","\n");
                            miomap.put(campval[0],campval[1]);
                        }
                    }
                    // Rows with no valid field/value pair add nothing, so the list size can be
                    // smaller than the number of rows received.
                    if(!miomap.isEmpty()) tabdati.add(miomap);
                }
            }
        }

        return tabdati;
    }



    //INSERT QUERY (ESEGUE QUERY)
    public static boolean insertQuery(String applic, String dbn, String tabn, MyHashMap miomap, boolean nolog)
    {
        StringBuilder campi = new StringBuilder();
        StringBuilder valori = new StringBuilder();

        // Columns and values follow the map's iteration order, and both builders advance together
        // so each value stays paired with its column.
        Iterator it = miomap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            String apex = Globs.DEF_STRING;

            Object valo = pair.getValue();
            if(valo instanceof String)
            {
                String testo = (String)valo;
                // A string starting with from_base64( is inserted unquoted so MySQL evaluates it
                // as a function call; other strings get quotes with each inner quote doubled, e.g.
                // O'Neil becomes 'O''Neil'.
                if(testo.startsWith("from_base64("))
                    apex = Globs.DEF_STRING;
                else
                {
                    valo = testo.replaceAll("'", "''");
                    apex = "'";
                }
            }

            // Non-string values go in unquoted through their text form, and a null value is
            // appended as the word null; e.g. {name="Rossi", qty=3} gives (name,qty) VALUES
            // ('Rossi',3).
            campi.append(pair.getKey()); valori.append(apex); valori.append(valo); valori.append(apex);
            if(it.hasNext()) { campi.append(","); valori.append(","); }
        }

        String sql = "INSERT INTO " + tabn + " (" + campi + ") VALUES (" + valori + ")";
        try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }

        StringBuilder postdata = new StringBuilder("action=insert");
        postdata.append("&dbname=" + dbn);
        postdata.append("&query=" + sql);


        //CREA LA SOTTOQUERY PER SCRIVERE IL LOG
        if(MySQL.logabil && nolog)
        {
            ArrayList<MyHashMap> arr = new ArrayList<>();
            arr.add(miomap);

            String sqllog = getQueryLog(applic, dbn, tabn, Logs.TYPE_INSERT, arr, false);
            // getQueryLog returns null when the user has logging turned off or the build fails,
            // and then the request goes without query_log.
            if(!Globs.checkNullEmpty(sqllog))
            {
                try { sqllog = URLEncoder.encode(sqllog, charset); } catch(UnsupportedEncodingException e){ Log.e("HTTP", "Errore URLEncoder = " + e); }
                postdata.append("&query_log=" + sqllog);
            }
        }


        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, postdata.toString());
        if (rese == null || rese.isEmpty()) return false;

        // Write replies are one row only, so just the column separator is used; fewer than two
        // columns is treated as KO.
        String[] colonne = rese.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
        //colonne[0]=esito[OK/KO], colonne[1]=errore/messaggio
        String esito = colonne.length>1? colonne[0] : "KO";
        String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
        if (esito.equals("KO"))
        {
            Log.e("HTTP", "Errore insertQuery: " + esito + " - " + messaggio);
            return false;
        }

        return true;
    }


    //INSERT QUERY ED ESTRAI ID INSERITO
    public static Integer insertQueryLastId(String applic, String dbn, String tabn, MyHashMap miomap, boolean nolog)
    {
        StringBuilder campi = new StringBuilder();
        StringBuilder valori = new StringBuilder();

        Iterator it = miomap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            String apex = Globs.DEF_STRING;

            Object valo = pair.getValue();
            if(valo instanceof String)
            {
                String testo = (String)valo;
                if(testo.startsWith("from_base64("))
                    apex = Globs.DEF_STRING;
                else
                {
                    valo = testo.replaceAll("'", "''");
                    apex = "'";
                }
            }

            campi.append(pair.getKey()); valori.append(apex); valori.append(valo); valori.append(apex);
            if(it.hasNext()) { campi.append(","); valori.append(","); }
        }

        String sql = "INSERT INTO " + tabn + " (" + campi + ") VALUES (" + valori + ")";
        try { sql = URLEncoder.encode(sql, charset); } catch(UnsupportedEncodingException e){ Log.e("HTTP", "Errore URLEncoder = " + e); }

        // The insert_lastid action asks the server to return the generated key as a third reply
        // column.
        StringBuilder postdata = new StringBuilder("action=insert_lastid&");
        postdata.append("dbname=" + dbn + "&");
        postdata.append("query=" + sql);


        //CREA LA SOTTOQUERY PER SCRIVERE IL LOG
        if(MySQL.logabil && nolog)
        {
            ArrayList<MyHashMap> arr = new ArrayList<>();
            arr.add(miomap);

            String sqllog = getQueryLog(applic, dbn, tabn, Logs.TYPE_INSERT, arr, false);
            if(!Globs.checkNullEmpty(sqllog))
            {
                try { sqllog = URLEncoder.encode(sqllog, charset); } catch (UnsupportedEncodingException e){ Log.e("HTTP", "Errore URLEncoder = " + e); }
                postdata.append("&query_log=" + sqllog);
            }
        }


        Integer rids = null;
        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, postdata.toString());
        if(rese == null || rese.isEmpty()) return rids;

        String[] colonne = rese.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
        //colonne[0]=esito[OK/KO], colonne[1]=errore/messaggio, colonne[2]=risultato/id_inserito
        String esito = colonne.length>1? colonne[0] : "KO";
        String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
        if(esito.equals("KO"))
        {
            Log.e("HTTP", "Errore insertQueryLastId: " + esito + " - " + messaggio);
            return null;
        }
        // The id is the third column converted by Globs.chartoint; the result is null after an
        // empty reply, after KO, or when the server sends no third column.
        if(colonne.length>2) rids = Globs.chartoint(colonne[2]);

        return rids;
    }


    //INSERT QUERY MULTIPLA (ESEGUE QUERY)
    public static boolean insertQueryVett(String applic, String dbn, String tabn, ArrayList<MyHashMap> arrymap, boolean nolog)
    {
        // An empty list sends no request and counts as success.
        if(arrymap.isEmpty()) return true;
        StringBuilder sb = new StringBuilder();


        //RECUPERARE IL NOME DEI CAMPI PER LA QUERY
        ArrayList<String> nomecampi = null;
        for(int i=0; i<arrymap.size(); i++)
        {
            sb.append("(");

            // Column names come from the first map only; every later row is read by those names,
            // so a key absent from a later map gives null, written as null, and extra keys are
            // ignored.
            if(nomecampi==null)
            {
                nomecampi = new ArrayList<>();
                for (String key : arrymap.get(i).keySet())
                { nomecampi.add(key); }
            }

            for (int j = 0; j < nomecampi.size(); j++)
            {
                String apex = Globs.DEF_STRING;

                Object valo = arrymap.get(i).get(nomecampi.get(j));
                if(valo instanceof String)
                {
                    String testo = (String)valo;
                    if(testo.startsWith("from_base64("))
                        apex = Globs.DEF_STRING;
                    else
                    {
                        valo = testo.replaceAll("'", "''");
                        apex = "'";
                    }
                }

                // Each row becomes a parenthesized tuple joined by commas, e.g. two maps
                // {a=1,b="x"} and {a=2,b="y"} give (1,'x'),(2,'y').
                sb.append(apex); sb.append(valo); sb.append(apex);
                if (j < nomecampi.size() - 1) sb.append(",");
            }

            sb.append(")");
            if (i < arrymap.size() - 1) sb.append(",");
        }

        StringBuilder campi = new StringBuilder();
        // nomecampi is set here because the empty-list case already returned, so the first loop
        // ran at least once.
        for(int j=0; j<nomecampi.size(); j++)
        {
            campi.append(nomecampi.get(j));
            if (j < nomecampi.size() - 1) campi.append(",");
        }

        String sql = "INSERT INTO " + tabn + " (" + campi + ") VALUES " + sb;
        try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }

        StringBuilder postdata = new StringBuilder("action=insert");
        postdata.append("&dbname=" + dbn);
        postdata.append("&query=" + sql);


        //CREA LA SOTTOQUERY PER SCRIVERE IL LOG
        if(MySQL.logabil && nolog)
        {
            // Unlike the single-row writers, the whole list is passed, so one log INSERT covers
            // every row inserted.
            String sqllog = getQueryLog(applic, dbn, tabn, Logs.TYPE_INSERT, arrymap, false);
            if(!Globs.checkNullEmpty(sqllog))
            {
                try { sqllog = URLEncoder.encode(sqllog, charset); } catch (UnsupportedEncodingException e){ Log.e("HTTP", "Errore URLEncoder = " + e); }
                postdata.append("&query_log=" + sqllog);
            }
        }


        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, postdata.toString());
        if(rese==null || rese.isEmpty()) return false;

        String[] colonne = rese.split(Pattern.quote(HTTP.REST_SEPCOLS),-2);
        //colonne[0]=esito[OK/KO], colonne[1]=errore/messaggio
        String esito = colonne.length>1? colonne[0] : "KO";
        String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
        if(esito.equals("KO"))
        {
            Log.e("HTTP", "Errore insertQueryVett: " + esito + " - " + messaggio);
            return false;
        }

        return true;
    }


    //UPDATE QUERY (ESEGUE QUERY)
    public static boolean updateQuery(String applic, String dbn, String tabn, MyHashMap miomap, String where, boolean nolog)
    {
        StringBuilder campi = new StringBuilder();

        Iterator it = miomap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            String apex = Globs.DEF_STRING;

            Object valo = pair.getValue();
            if(valo instanceof String)
            {
                String testo = (String)valo;
                if(testo.startsWith("from_base64("))
                    apex = Globs.DEF_STRING;
                else
                {
                    valo = testo.replaceAll("'", "''");
                    apex = "'";
                }
            }

            // Each entry becomes "field = value" using the same quoting rule as the inserts, e.g.
            // {qty=3} gives qty = 3.
            campi.append(pair.getKey() + " = " + apex + valo + apex);
            if(it.hasNext()) { campi.append(","); }
        }

        // where is appended with nothing added in between, so it must start with a space and carry
        // its own keyword, e.g. " WHERE id = 5"; an empty where updates every row of the table.
        String sql = "UPDATE " + tabn + " SET " + campi + where;
        try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }

        StringBuilder postdata = new StringBuilder("action=update");
        postdata.append("&dbname=" + dbn);
        postdata.append("&query=" + sql);


        //CREA LA SOTTOQUERY PER SCRIVERE IL LOG
        if(MySQL.logabil && nolog)
        {
            ArrayList<MyHashMap> arr = new ArrayList<>();
            arr.add(miomap);

            // The log records only the new values in miomap; the where condition is not part of
            // the log row.
            String sqllog = getQueryLog(applic, dbn, tabn, Logs.TYPE_UPDATE, arr, false);
            if(!Globs.checkNullEmpty(sqllog))
            {
                try { sqllog = URLEncoder.encode(sqllog, charset); } catch (UnsupportedEncodingException e){ Log.e("HTTP", "Errore URLEncoder = " + e); }
                postdata.append("&query_log=" + sqllog);
            }
        }


        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, postdata.toString());
        if(rese==null || rese.isEmpty()) return false;

        String[] colonne = rese.split(Pattern.quote(HTTP.REST_SEPCOLS),-2);
        //colonne[0]=esito[OK/KO], colonne[1]=errore/messaggio
        String esito = colonne.length>1? colonne[0] : "KO";
        String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
        if(esito.equals("KO"))
        {
            Log.e("HTTP", "Errore updateQuery: " + esito + " - " + messaggio);
            return false;
        }

        return true;
    }


    //DELETE QUERY (ESEGUE QUERY)
    public static boolean deleteQuery(String applic, String dbn, String tabn, String where, MyHashMap miomap, boolean nolog)
    {
        String sql = Globs.DEF_STRING;
        // As in updateQuery, where needs its own leading space and keyword, and an empty where
        // deletes every row.
        sql = "DELETE FROM " + tabn + where;
        try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }

        StringBuilder postdata = new StringBuilder("action=delete");
        postdata.append("&dbname=" + dbn);
        postdata.append("&query=" + sql);


        //CREA LA SOTTOQUERY PER SCRIVERE IL LOG
        if(MySQL.logabil && nolog)
        {
            // miomap here is only the data written to the log; the deletion itself is chosen
            // solely by where.
            ArrayList<MyHashMap> arr = new ArrayList<>();
            arr.add(miomap);

            String sqllog = getQueryLog(applic, dbn, tabn, Logs.TYPE_DELETE, arr, false);
            if(!Globs.checkNullEmpty(sqllog))
            {
                try { sqllog = URLEncoder.encode(sqllog, charset); } catch (UnsupportedEncodingException e){ Log.e("HTTP", "Errore URLEncoder = " + e); }
                postdata.append("&query_log=" + sqllog);
            }
        }


        String rese = HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, postdata.toString());
        if(rese==null || rese.isEmpty()) return false;

        String[] colonne = rese.split(Pattern.quote(HTTP.REST_SEPCOLS),-2);
        //colonne[0]=esito[OK/KO], colonne[1]=errore/messaggio
        String esito = colonne.length>1? colonne[0] : "KO";
        String messaggio = colonne.length>1? colonne[1] : "Errore non specificato.";
        if(esito.equals("KO"))
        {
            Log.e("HTTP", "Errore deleteQuery: " + esito + " - " + messaggio);
            return false;
        }

        return true;
    }





    //RICAVARE LA SOTTOQUERY PER SCRIVERE NEL LOG DELLA TABELLA log
    public static String getQueryLog(String vapplic, String dbname, String tabn, Integer vtype, ArrayList<MyHashMap> arrymap, boolean forzato)
    {
        String response = Globs.DEF_STRING;

        try
        {
            // Returns null when not forced, a user is logged in and that user's utenti_logabil
            // flag is false; with no user logged in the log is always built.
            if(!forzato && Globs.UTENTE!=null && !Globs.UTENTE.getBoolean("utenti_logabil")) return null;

            String user = Globs.DEF_STRING;
            // A null user name ends up in the log as the text null between quotes, since string
            // concatenation turns the null into that word.
            if(Globs.UTENTE!=null) user = Globs.UTENTE.getString("utenti_name");

            StringBuilder valo = new StringBuilder();
            for(int i=0; i<arrymap.size(); i++)
            {
                StringBuffer sb = new StringBuffer();

                //SCRITTURA MAPPA LOG (STRINGA KEY-VALUE SEPARATA DALLA TILDE ~)
                for (Map.Entry pair: arrymap.get(i).entrySet())
                {
                    // Entries with null values are left out of the log text entirely.
                    if(pair.getValue()!=null)
                    {
                        //CONTROLLO CHE NON SIA UN BLOB; SE BLOB NON SCRIVO NULLA
                        if(pair.getValue() instanceof String && pair.getValue().toString().startsWith("from_base64("))
                            sb.append(pair.getKey()).append("~").append("~");
                            //CONTROLLO CHE IL VALORE NON ABBIA IL CARATTERE TILDE (PER NON DARE PROBLEMI DI SEPARATORE)
                        else if(pair.getValue().toString().contains("~"))
                            sb.append(pair.getKey()).append("~").append(pair.getValue().toString().replaceAll("~","»")).append("~");
                        else
                            sb.append(pair.getKey()).append("~").append(pair.getValue()).append("~");
                    }
                }
                // Removes the trailing tilde, e.g. {a=1,b="x~y"} gives "a~1~b~x»y"; if every value
                // was null sb is empty, this throws, and the catch returns null.
                sb.deleteCharAt(sb.length()-1);//CANCELLO L'ULTIMA TILDE DALLA STRINGA


                valo.append("(");
                // Quotes in the user name and in the data text are doubled, while dbname, tabn and
                // vapplic are inserted between quotes as given and vtype goes in unquoted.
                valo.append("'" + (user == null ? null : user.replace("'", "''")) + "',");
                // Every row of one call shares the same timestamp format from Globs, taken at
                // build time on the device rather than on the server.
                valo.append("'" + Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME) + "',");   //data e ora attuale,
                valo.append("'" + dbname + "',");
                valo.append("'" + tabn + "',");
                valo.append(vtype + ",");
                valo.append("'" + vapplic + "',");
                valo.append("'" + sb.toString().replace("'", "''") + "'");
                valo.append(")");

                //SE NON E' L'ULTIMO AGGIUNGO , PER IL SUCCESSIVO VALORE
                if (i < arrymap.size() - 1) valo.append(",");
            }

            // One multi-row INSERT into the log table, one tuple per map, in the column order
            // listed here.
            response = "INSERT INTO log (log_utente,log_periodo,log_dbname,log_tablename,log_type,log_applic,log_dati) VALUES " + valo;
        }
        catch(Exception e){ Log.e("MySQL", "Errore writeLog: " + e.getMessage()); return null; }

        return response;
    }




    //RICHIAMA L'API PER L'ASSOCIAZIONE DEL BARCODE/QRCODE ALL'UTENTE
    public static boolean sendRemoteBarcode(String serial, String user, String code)
    {
        // REPLACE INTO makes MySQL delete an existing row with the same unique key before
        // inserting, so a repeated scan overwrites instead of duplicating; each value has its
        // quotes doubled through escapeSql.
        String sql = "REPLACE INTO barcodescan (barcodescan_numserial, barcodescan_utente, barcodescan_code) VALUES ('"+escapeSql(serial)+"','"+escapeSql(user)+"', '"+escapeSql(code)+"');";

        try
        {
            try { sql = URLEncoder.encode(sql, charset); } catch (UnsupportedEncodingException e) { Log.e("HTTP", "Errore URLEncoder = " + e); }
            String query = "query=" + sql;
            // This goes to Globs.SERVER_WSAPI, not the MySQL API endpoint, and sends only the
            // query field with no action or dbname.
            String rese = HTTP.POST(Globs.SERVER_WSAPI, "" + query);

            if(rese==null || rese.isEmpty()) return false;

            String[] colonne = rese.split(Pattern.quote(HTTP.REST_SEPCOLS),-2);
            //colonne[0]=esito[OK/KO], colonne[1]=errore/messaggio
            String esito = colonne[0];
            String messaggio = colonne[1];
            if(esito.equals("KO"))
            {
                Log.e("HTTP", "Errore sendRemoteBarcode: " + esito + " - " + messaggio);
                return false;
            }
        }
        catch(Exception e){ Log.e("HTTP", "Errore = " + e); return false; }

        return true;
    }


    //RADDOPPIA GLI APICI PER L'USO IN UNA STRINGA SQL (NULL RESTA NULL)
    private static String escapeSql(String valore)
    {
        // Doubles each single quote, e.g. it's becomes it''s; null returns null, which
        // concatenation then writes as the text null.
        return valore == null ? null : valore.replace("'", "''");
    }




}
