package delta.it.jcometapp.globs;

import android.util.Log;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gestione parametri di lancio dei programmi.
 * Datemi un codice applicazione e vi calcolo tutto!
 * A voi solo preparare i dati dei parametri secondo la sintassi corretta.
 */
public class Gest_Lancio implements Serializable
{
    // costanti
    public static int VISMODE_TAB = 0;
    public static int VISMODE_DLG = 1;
    /**
     * Each parsed instruction is a String[PAR_NUM] indexed by PAR_VALUE (0), PAR_OPER (1) and
     * PAR_STATE (2). The three indexes must stay distinct and below PAR_NUM.
     */
    public static int PAR_NUM = 3;
    public static int PAR_OPER = 1;					// ordinal del parametro !!!
    public static int OPT_NULL = 0;                 // se null
    public static int OPT_VALUE = 1;                // se valore non nullo
    public static int OPT_STATE = 2;                // se (valore non nullo e campo di stato==1
    public static int PAR_VALUE = 0;				// ordinal del parametro !!!
    public static int PAR_STATE = 2;				// ordinal del parametro !!!
    public static int NUM_TMPKEYS = 1;				// ordinal del parametro !!!
    public static int NUM_FIXKEYS = 2;				// ordinal del parametro !!!
    public static int NUM_TMPDATA = 3;				// ordinal del parametro !!!
    public static int NUM_FIXDATA = 4;				// ordinal del parametro !!!
    public static int NUM_CONFAPP = 5;				// ordinal del parametro !!!
    public static int NUM_NEWDATA = 6;				// ordinal del parametro !!!
    public static int NUM_CONNTYPE = 0;				// ordinal del parametro !!!
    public static String PAR_TMPKEYS = "--tmpkeys";
    public static String PAR_FIXKEYS = "--fixkeys";
    public static String PAR_TMPDATA = "--tmpdata";
    public static String PAR_FIXDATA = "--fixdata";
    public static String PAR_CONFAPP = "--confapp";
    public static String PAR_NEWDATA = "--newdata";
    public static String PAR_CONNTYPE = "--conntype";
    // variabili
    public MyHashMap progra = null;
    public MyHashMap accessi = null;
    public String progname = "";                        // composizione: package + activity
    public String args = "";                            // parametri di lancio previsti in tabella
    public Integer conntype = null;                     // tipo connessione (0 o 1)
    public MyHashMap tmpkeys = null;                    // valori chiave inclusi, esclusi e di default temporanei
    public MyHashMap fixkeys = null;                    // valori chiave inclusi, esclusi e di default fissi
    public MyHashMap tmpdata = null;                    // valori temporanei ai campi dati
    public MyHashMap fixdata = null;                    // valori fissi ai campi dati
    public MyHashMap confapp = null;                    // modalità di gestione e conferma in rete locale
    public MyHashMap newdata = null;                    // valori temporanei ai campi dati per preparare nuovi inserimenti multipli dell'archivio


    /**
     * Costruttore
     *
     * @param applic
     */
    public Gest_Lancio(String applic)
    {
        String query, wherequ;

        // leggo il programma in tabella
        query = "SELECT * FROM progra"
                + " WHERE progra_applic = '" + sqlText(applic) + "'";
        // The program is looked up by application code in the general database. No row, or an
        // "errmex" key, ends the constructor with progname and args empty and every map, accessi
        // included, still null.
        progra = MySQL.selectQuery(Database.DBGEN_NAME, query);
        if (progra == null || progra.isEmpty() || progra.containsKey("errmex"))
            return;             // non lo trovo, buonanotte e non mandatemi la fattura

        // compongo il nome activity
        progname = Globs.APP_PROG + "." + Globs.PACKAGE_ITEMS[progra.getInt("progra_package")] + "." + progra.getString("progra_program");
        // args keeps the raw text. The call below parses it with local set, so special variables
        // in the values are resolved at this point.
        args = progra.getString("progra_params");
        // leggo i parametri freschi dalla tabella
        ReadArgs(progra.getString("progra_params"));

        // leggo le autorizzazioni di accesso a questo programma
        for (int seq = 1; seq <= 4; ++seq)
        {
            // Access rows are tried from most to least specific: company database, user and group;
            // then company database and group with an empty user; then user and group with an
            // empty database; then group alone. The first query that returns a row wins, and if
            // none does, accessi stays null.
            wherequ = Globs.DEF_STRING;
            if (seq == 1)
                wherequ = " WHERE accessi_dbazi = '" + sqlText(Database.DBAZI_NAME) + "'"
                        + " AND accessi_utente = '" + sqlText(Globs.UTENTE.getString("utenti_name")) + "'"
                        + " AND accessi_gruppo = '" + sqlText(Globs.UTENTE.getString("utenti_gruppo")) + "'"
                        + " AND accessi_applic = '" + sqlText(progra.getString("progra_applic")) + "'";
            else if (seq == 2)
                wherequ = " WHERE accessi_dbazi = '" + sqlText(Database.DBAZI_NAME) + "'"
                        + " AND accessi_utente = '" + Globs.DEF_STRING + "'"
                        + " AND accessi_gruppo = '" + sqlText(Globs.UTENTE.getString("utenti_gruppo")) + "'"
                        + " AND accessi_applic = '" + sqlText(progra.getString("progra_applic")) + "'";
            else if (seq == 3)
                wherequ = " WHERE accessi_dbazi = '" + Globs.DEF_STRING + "'"
                        + " AND accessi_utente = '" + sqlText(Globs.UTENTE.getString("utenti_name")) + "'"
                        + " AND accessi_gruppo = '" + sqlText(Globs.UTENTE.getString("utenti_gruppo")) + "'"
                        + " AND accessi_applic = '" + sqlText(progra.getString("progra_applic")) + "'";
            else if (seq == 4)
                wherequ = " WHERE accessi_dbazi = '" + Globs.DEF_STRING + "'"
                        + " AND accessi_utente = '" + Globs.DEF_STRING + "'"
                        + " AND accessi_gruppo = '" + sqlText(Globs.UTENTE.getString("utenti_gruppo")) + "'"
                        + " AND accessi_applic = '" + sqlText(progra.getString("progra_applic")) + "'";

            accessi = MySQL.selectQuery(Database.DBGEN_NAME, "SELECT * FROM accessi" + wherequ);
            if (accessi != null && !accessi.isEmpty() && !accessi.containsKey("errmex"))
                break;              // possiede le autorizzazioni
            else
                accessi = null;
        }
    }


    /**
     * Lettura parametri in chiamata
     *
     * @param params
     */
    public void ReadArgs(String params)
    {
        ReadArgs(params, true, true);
    }

    /**
     * The syntax is ' --name=value', repeated. For the map parameters the value is a '~' list of
     * instructions 'field<op>value', each with an optional '|state', where <op> is one of
     * Globs.OPER_ITEMS. Parsing stops at the first error and keeps whatever was already stored.
     * local decides whether values go through getVarValue.
     */
    public void ReadArgs(String params, boolean clear, boolean local)
    {
        String[] items;
        String cvalue, campo, coper, parval;
        String[] args;
        String[] subs;
        MyHashMap coppie;
        ArrayList values;
        String operspa, valspa, statspa, mexerr;
        int opspa1, opspa2;
        Integer condst;

        // For null, empty or at most three characters, nothing is parsed and no field changes.
        if (Globs.checkNullEmpty(params) || params.length() <= 3)
            return;

        if (clear)
        {
            tmpkeys = null;
            fixkeys = null;
            tmpdata = null;
            fixdata = null;
            confapp = null;
            newdata = null;
        }

        // The leading space lets the first parameter match the ' --' separator too. ' --conntype=1
        // --tmpkeys=...' splits into '', 'conntype=1', 'tmpkeys=...', and the loop skips index 0.
        if (!params.startsWith(" "))
            params = " " + params;
        if (params.indexOf(" --") == -1)
        {
            mexerr = "Sintassi errata nei parametri di lancio!";
            Log.e("Gest_Lancio", mexerr);
            return;
        }
        // estraiamo i vari parametri
        subs = params.split(" --");         // numero di parametri (uno prima)
        for (int kpar = 1; kpar < subs.length; ++kpar)
        {
            // A parameter without '=' stops parsing, and the parameters before it remain stored.
            if (subs[kpar].indexOf("=") == -1)
            {
                mexerr = "Errore parametro: " + subs[kpar];
                Log.e("Gest_Lancio", mexerr);
                return;
            }
            // Only the first '=' separates name from value, so the value may contain more '='.
            campo = subs[kpar].substring(0, subs[kpar].indexOf("="));
            cvalue = subs[kpar].substring(subs[kpar].indexOf("=") + 1);

            // connection-type
            if (campo.equalsIgnoreCase("conntype"))
            {
                // An empty value skips the parameter and leaves the field as it was.
                if (cvalue == null || cvalue.isEmpty())
                    continue;

                try
                {
                    condst = Integer.valueOf(cvalue);
                    // Only 0 or 1 is accepted. Out-of-range or non-numeric text stops parsing with
                    // conntype unchanged.
                    if (condst < 0 || condst > 1)
                    {
                        mexerr = "Valore del parametro non corretto: " + campo + "=" + cvalue;
                        Log.e("Gest_Lancio", mexerr);
                        return;
                    }
                    conntype = condst;
                }
                catch (NumberFormatException ex)
                {
                    mexerr = "Valore del parametro non corretto: " + campo + "=" + cvalue;
                    Log.e("Gest_Lancio", mexerr);
                    return;
                }
            }
            // altri parametri
            else if (campo.equalsIgnoreCase("tmpkeys") || campo.equalsIgnoreCase("fixkeys")
                    || campo.equalsIgnoreCase("tmpdata") || campo.equalsIgnoreCase("fixdata")
                    || campo.equalsIgnoreCase("confapp") || campo.equalsIgnoreCase("newdata"))
            {
                if (cvalue == null || cvalue.isEmpty())
                    continue;

                // contenitore delle variabili da trattare, le une accodate alle altre, sino a scrivere tutti i valori in considerazione
                coppie = new MyHashMap();
                parval = cvalue.trim();
                // Limit -1 keeps trailing empty items, so 'a~' yields an empty second instruction
                // that still goes through the operator search.
                args = parval.split("~", -1);
                // processiamo l'array di variabili
                for (int k = 0; k < args.length; ++k)
                {
                    values = new ArrayList<String[]>();
                    coper = null;
                    opspa1 = -1;
                    opspa2 = -1;

                    // cerco l'operatore, dall'ultimo al primo dell'elenco
                    for (int n = Globs.OPER_ITEMS.length - 1; n >= 0; --n)
                    {
                        // OPER_ITEMS is scanned from its last entry back, and the first operator
                        // found anywhere in the instruction wins, at its first occurrence. An
                        // operator that contains a shorter one must therefore come after it in
                        // OPER_ITEMS to be matched.
                        if (args[k].contains(Globs.OPER_ITEMS[n]))
                        {
                            coper = Globs.OPER_ITEMS[n];
                            opspa1 = args[k].indexOf(coper);
                            opspa2 = coper.length();
                            break;
                        }
                    }
                    if (coper == null)
                    {
                        mexerr = "Valore del parametro sconosciuto: " + campo + "=" + parval;
                        Log.e("Gest_Lancio", mexerr);
                        return;
                    }

                    // array dei possibili valori dell'istruzione in corso
                    items = new String[PAR_NUM];            // valore / operatore / campo di stato
                    // variabili dell'istruzione
                    operspa = args[k].substring(0, opspa1);
                    // The field name is the text before the operator and the value is the text
                    // after it; neither is trimmed.
                    valspa = args[k].substring(opspa1 + opspa2);
                    // eventuale campo di stato
                    if (valspa.indexOf("|") != -1)
                    {
                        // The state is the text after the first '|': 'x|1' gives value 'x' and
                        // state '1'. Without '|' the state is null.
                        statspa = valspa.substring(valspa.indexOf("|") + 1);
                        valspa = valspa.substring(0, valspa.indexOf("|"));
                    }
                    else
                        statspa = null;
                    // interpreto le eventuali variabili speciali nel valore
                    if (local)
                        valspa = getVarValue(valspa);
                    // update array dell'istruzione
                    items[PAR_OPER] = coper;
                    // Only the value went through getVarValue; the field name and the state are
                    // kept as written.
                    items[PAR_VALUE] = valspa;
                    items[PAR_STATE] = statspa;

                    // verifico se ho già istruzioni su questo campo
                    if (coppie.containsKey(operspa))
                        values = coppie.getArrayList(operspa);
                    // aggiungo il valore nell'istruzione
                    values.add(items);
                    // Repeated instructions on one field accumulate, in order, in the same list.
                    // getTmpFixValue reads only the first of them.
                    coppie.put(operspa, values);
                }

                // agiungo l'insieme dei comandi (parametro) al contenitore dei valori
                if (campo.equalsIgnoreCase("tmpkeys"))
                {
                    if (tmpkeys == null)
                        tmpkeys = new MyHashMap();
                    // putAll replaces the whole list of any field already present, so a later
                    // parameter of the same kind overrides the fields it names and keeps the
                    // others. Maps are created only when null, so repeated calls without clear add to them.
                    tmpkeys.putAll((MyHashMap)coppie.clone());
                }
                else if (campo.equalsIgnoreCase("fixkeys"))
                {
                    if (fixkeys == null)
                        fixkeys = new MyHashMap();
                    fixkeys.putAll((MyHashMap)coppie.clone());
                }
                else if (campo.equalsIgnoreCase("tmpdata"))
                {
                    if (tmpdata == null)
                        tmpdata = new MyHashMap();
                    tmpdata.putAll((MyHashMap)coppie.clone());
                }
                else if (campo.equalsIgnoreCase("fixdata"))
                {
                    if (fixdata == null)
                        fixdata = new MyHashMap();
                    fixdata.putAll((MyHashMap)coppie.clone());
                }
                else if (campo.equalsIgnoreCase("confapp"))
                {
                    if (confapp == null)
                        confapp = new MyHashMap();
                    confapp.putAll((MyHashMap)coppie.clone());
                }
                else if (campo.equalsIgnoreCase("newdata"))
                {
                    if (newdata == null)
                        newdata = new MyHashMap();
                    newdata.putAll((MyHashMap)coppie.clone());
                }
            }
            else
            {
                mexerr = "Parametro inesistente: " + campo;
                Log.e("Gest_Lancio", mexerr);
                return;
            }
        }
    }


    /**
     * Se richiesta (in stringa) la presenza di una variabile speciale, viene interpretata
     *
     * @param varspe
     * @return
     */
    private String getVarValue(String varspe)
    {
        // Names match case-insensitively. Any other text is returned as is, and so is USERNAMECURR
        // when there is no current user. DATECURR and DATECURRAZI give the same value. The
        // year-bound names give the current year followed by '-01-01' or '-12-31'.
        if (varspe == null)
            return varspe;
        else if (varspe.equalsIgnoreCase("DATECURR"))
            varspe = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
        else if (varspe.equalsIgnoreCase("DATECURRAZI"))
            varspe = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
        else if (varspe.equalsIgnoreCase("DATEINIZANNOCURR"))
            varspe = Globs.getCampoData(1, Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE)) + "-01-01";
        else if (varspe.equalsIgnoreCase("DATEFINEANNOCURR"))
            varspe = Globs.getCampoData(1, Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE)) + "-12-31";
        else if (varspe.equalsIgnoreCase("USERNAMECURR"))
        {
            if (Globs.UTENTE != null)
                varspe = Globs.UTENTE.getString("utenti_name");
        }
        return varspe;
    }


    /**
     * Restituisce un valore dai valori temporanei o fissi del lancio.
     *
     * @param coda
     * @param campo
     * @param posicam
     * @return
     */
    public static String getTmpFixValue(MyHashMap coda, String campo, Integer posicam)
    {
        String[] values;

        if (coda != null && campo != null)
        {
            if (coda.containsKey(campo))
            {
                // Only the first instruction stored for the field is read, and posicam picks
                // PAR_VALUE, PAR_OPER or PAR_STATE from it. A missing map, field or array gives
                // null.
                values = (String[]) coda.getArrayList(campo).get(0);
                if (values != null)
                    return values[posicam];
            }
        }
        return null;
    }


    /**
     * Ottiene da DBAZI l'orario corrente ed il numero del giorno della settimana
     *
     * @return
     */
    public static MyHashMap getDBCurrTime()
    {
        MyHashMap mohmap;
        String query;

        // Leggo ora e minuti correnti sul database e giorno della settimana
        query = "SELECT TIME(NOW()) AS currtime, DAYOFWEEK(NOW()) AS currday;";
        // Time and weekday come from the company database server, so schedules follow the server
        // clock, not the device. currtime is 'HH:MM:SS'; currday runs from 1 (Sunday) to 7.
        mohmap = MySQL.selectQuery(Database.DBAZI_NAME, query);
        if (mohmap == null || mohmap.containsKey("errmex"))
            return null;
        else
            return mohmap;
    }


    /**
     * Verifica con accessi se l'utente ha la possibilità in questo momento di lanciare questo programma.
     *
     * @return
     */
    public static boolean checkTimeAccess()
    {
        String query;
        int k;

        // leggo gli accessi generali all'app per l'utente corrente
        query = Globs.DEF_STRING.concat(" @AND accessi_utente = '" + sqlText(Globs.UTENTE.getString("utenti_name")) + "'")
                .concat(" @AND accessi_applic = '" + Globs.DEF_STRING + "'");
        // Conditions are written with an '@AND' marker. The first becomes WHERE and the rest AND,
        // so a condition can be added or dropped without tracking which one comes first. An empty
        // accessi_applic selects the app-wide row.
        if (!query.isEmpty())
            query = query.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
        query = "SELECT * FROM accessi" + query;
        MyHashMap rowast = MySQL.selectQuery(Database.DBGEN_NAME, query);
        // No row, or a query error, means no schedule, so access is allowed.
        if (rowast == null || rowast.containsKey("errmex"))
            return true;                        // nessuna pianificazione trovata

        MyHashMap mohmap = getDBCurrTime();
        if (mohmap != null && rowast.getBoolean("accessi_pianifabil"))
        {
            // Each schedule field holds one '~'-separated entry per weekday, Monday first, read at
            // index currday - 1.
            String[] pianifgiorn = rowast.getString("accessi_pianifgiorn").split("~", -1);
            String[] pianifiniz1 = rowast.getString("accessi_pianifiniz1").split("~", -1);
            String[] pianiffine1 = rowast.getString("accessi_pianiffine1").split("~", -1);
            String[] pianifiniz2 = rowast.getString("accessi_pianifiniz2").split("~", -1);
            String[] pianiffine2 = rowast.getString("accessi_pianiffine2").split("~", -1);
            // DAYOFWEEK parte dalla domenica (1): la riporto a 7
            int currday = mohmap.getInt("currday");
            // After this Monday is 1 and Sunday is 7, which gives schedule indexes 0 to 6.
            if (currday == 1)
                currday = 7;
            else
                currday -= 1;

            for (k = 0; k < pianifgiorn.length; ++k)
            {
                // accesso non consentito in questo giorno
                if (!Globs.chartobool(pianifgiorn[currday - 1]))
                    return false;
            }

            // acquisizione momento attuale
            String datetime = mohmap.getString("currtime");
            // acquisizione intervallo
            String val_pianifiniz1_att = pianifiniz1[currday - 1].concat(":00");
            // Times are stored as 'HH:MM'. Appending ':00' makes them comparable as strings with
            // 'HH:MM:SS', which holds only while both are zero-padded: '08:30' becomes '08:30:00',
            // which sorts before '09:15:42'.
            String val_pianiffine1_att = pianiffine1[currday - 1].concat(":00");
            String val_pianifiniz2_att = pianifiniz2[currday - 1].concat(":00");
            String val_pianiffine2_att = pianiffine2[currday - 1].concat(":00");

            // Access is refused only when the time is outside both windows; the bounds are
            // inclusive.
            if ((datetime.compareTo(val_pianifiniz1_att) < 0 || datetime.compareTo(val_pianiffine1_att) > 0)
                    && (datetime.compareTo(val_pianifiniz2_att) < 0 || datetime.compareTo(val_pianiffine2_att) > 0))
                return false;
        }

        return true;
    }


    /**
     * @return
     */
    private MyHashMap getAccessi()
    {
        return accessi;
    }


    /**
     * Rende un valore utilizzabile come stringa letterale SQL tra apici
     *
     * @param value
     * @return
     */
    private static String sqlText(String value)
    {
        if (value == null)
            return value;
        // Backslashes and single quotes are both doubled: O'Hara becomes O''Hara and a\b becomes
        // a\\b. Null is returned as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    @Override
    protected void finalize()
    {
        progname = null;
        args = null;
        conntype = null;
        tmpkeys = null;
        fixkeys = null;
        tmpdata = null;
        fixdata = null;
        confapp = null;
    }

}
