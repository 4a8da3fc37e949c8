/*
 * Manages the stock side of a document: choosing document parameters, writing movement rows,
 * updating stock and lot balances, customer/supplier exposure, document numbering, line amounts
 * and notifications. Document rows flow through scriviMovmag, which writes the normalised values
 * back into each row, and the same rows then drive scriviGiacen and scriviGialot. SQL text is
 * built by string concatenation and run either through the MySQL helper or by POSTing URL-encoded
 * statements to Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT. A reply whose first
 * HTTP.REST_SEPCOLS field is "KO" counts as failure. Globs.UTENTE and Globs.AZIENDA are read as
 * the current user and company, and every method is static.
 */
package delta.it.jcometapp.magazzino;

import android.content.Context;
import android.util.Log;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.utility.email.SendEmail;
import delta.it.jcometapp.utility.sms.SmsAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Has no instance state: every method is static and works only on the maps and lists passed in,
 * plus globals from Globs.
 */
public class Gest_Mag {

    public static String ETIC_SEPCHARCOL = "$";
    public static String ETIC_SEPCHARTAG = "#";

    /**
     * cerca in pardoc i parametri del documento corrente o quelli di default,
     * scegliendo quelli dell'utente, del suo gruppo o quelli generici
     * @param typemov - tipo di movimento
     * @param currCausMagCode - causale magazzino
     * @param currDocCode - codice documento
     * @return - Parametri doc
     */
    public static MyHashMap getPardoc(int typemov, int currCausMagCode, String currDocCode) {
        // The fallback code comes from the movement type and causal alone. When no fallback exists
        // the method returns null before querying, even if currDocCode has its own pardoc rows.
        String defpardoc =  getPardocDefCode(typemov,currCausMagCode);

        if (defpardoc == null)
            return null;

        // Fetches both the document's own rows and the fallback rows in one query. With no ORDER
        // BY, rows arrive in whatever order the database returns them, and the loop below treats
        // earlier and later generic rows differently.
        String querySel = "SELECT * FROM pardoc WHERE pardoc_code = '" + currDocCode + "' OR pardoc_code = '" + defpardoc + "'";

        ArrayList<MyHashMap> arrPardoc = MySQL.selectQueryVett(Database.DBAZI_NAME, querySel);
        MyHashMap pardoc = null;
        // An "errmex" key in the first row marks a failed query. A failure or an empty result
        // leaves pardoc null, and null is returned.
        if (arrPardoc != null && !arrPardoc.isEmpty() && !arrPardoc.get(0).containsKey("errmex")){

            // Several candidates: user rows win, then group rows, then generic rows. A generic row
            // (no user, no group) is taken when nothing is chosen yet. It replaces a chosen row
            // only when that row has no group and the new row's code is currDocCode. Example:
            // generic default "1" then generic "FT" gives "FT"; in the reverse order "FT" is kept,
            // because "1" is not currDocCode.
            if (arrPardoc.size() > 1){
                for (int i = 0; i < arrPardoc.size(); i++){
                    // A row with a user set is compared only to the user name. If it names another
                    // user it is skipped and never falls through to the group or generic cases.
                    if (!arrPardoc.get(i).getString("pardoc_utente").isEmpty()) {
                        // The compare ignores case against Globs.UTENTE's utenti_name. A match is
                        // final, so the loop stops here.
                        if (arrPardoc.get(i).getString("pardoc_utente").equalsIgnoreCase(Globs.UTENTE.getString("utenti_name"))) {
                            pardoc = arrPardoc.get(i);
                            break;
                        }
                    }
                    else if (!arrPardoc.get(i).getString("pardoc_utigroup").isEmpty()) {
                        // A matching group row replaces any earlier choice, including a generic
                        // one. A later matching group row replaces it again.
                        if (arrPardoc.get(i).getString("pardoc_utigroup").equalsIgnoreCase(Globs.UTENTE.getString("utenti_gruppo"))) {
                            pardoc = arrPardoc.get(i);      // no break: a user row later in the list still wins
                        }
                    }
                    else if (pardoc == null || (pardoc.getString("pardoc_utigroup").isEmpty() && arrPardoc.get(i).getString("pardoc_code").equals(currDocCode)))
                        pardoc = arrPardoc.get(i);
                }
            }
            else {
                // With only one row, it is used only if its user matches, its group matches, or it
                // has neither. Otherwise the method returns null even though a row was found.
                if (!arrPardoc.get(0).getString("pardoc_utente").isEmpty()) {
                    if (arrPardoc.get(0).getString("pardoc_utente").equalsIgnoreCase(Globs.UTENTE.getString("utenti_name")))
                        pardoc = arrPardoc.get(0);
                } else if (!arrPardoc.get(0).getString("pardoc_utigroup").isEmpty()) {
                    if (arrPardoc.get(0).getString("pardoc_utigroup").equalsIgnoreCase(Globs.UTENTE.getString("utenti_gruppo")))
                        pardoc = arrPardoc.get(0);
                } else if (arrPardoc.get(0).getString("pardoc_utente").isEmpty() && arrPardoc.get(0).getString("pardoc_utigroup").isEmpty())
                    pardoc = arrPardoc.get(0);
            }
        }

        // Null when no default code exists, when the query failed, or when no row fits the current
        // user.
        return pardoc;
    }

    /**
     * ritorna il codice del parametro doc di default
     * @return codice di default, null se non previsto
     */
    public static String getPardocDefCode(int typemov, int currCausMagCode){
        // Stays null for any combination not listed below, and the caller getPardoc then returns
        // null.
        String code = null;

        // typemov 1 maps causals 0, 1, {2,3}, {7,8} and 4 to codes "1", "2", "3", "5" and "6".
        if (typemov == 1) {
            if (currCausMagCode == 0)
                code = "1";
            else if (currCausMagCode == 1)
                code = "2";
            else if (currCausMagCode == 3 || currCausMagCode == 2)
                code = "3";
            else if (currCausMagCode == 7 || currCausMagCode == 8)
                code = "5";
            else if (currCausMagCode == 4)
                code = "6";
        } else if (typemov == 0) {
            // typemov 0 uses its own codes and maps more causals. Here 7 and 8 get separate codes
            // ("25" and "26"), and 5 and 11 are mapped only in this branch.
            if (currCausMagCode == 0)
                code = "21";
            else if (currCausMagCode == 1)
                code = "22";
            else if (currCausMagCode == 3 || currCausMagCode == 2)
                code = "23";
            else if (currCausMagCode == 7)
                code = "25";
            else if (currCausMagCode == 8)
                code = "26";
            else if (currCausMagCode == 4)
                code = "30";
            else if (currCausMagCode == 5)
                code = "31";
            else if (currCausMagCode == 11)
                code = "32";
        }

        // Causals 9 and 10 are checked after both branches and override them for any typemov,
        // including values other than 0 and 1. Example: typemov 1 with causal 9 gives "40";
        // typemov 0 with causal 6 gives null.
        if (currCausMagCode == 9)
            code = "40";
        else if (currCausMagCode == 10)
            code = "41";

        // The value is a pardoc_code string, matched literally in getPardoc's query.
        return code;
    }

    /**
     * elimina movimenti di magazzino
     * @param tesdoc
     * @return
     */
    public static boolean deleteMovmag(MyHashMap tesdoc){

        /**** MOVMAG ****/
        String wheremov = Globs.DEF_STRING.concat(" @AND movmag_code = '" + tesdoc.getString("tesdoc_code") + "'");
        // Identifies the document's movements by the six header keys: code, date, number, group,
        // subject type and subject code. Each condition is prefixed with an "@AND" marker, to be
        // rewritten below.
        wheremov = wheremov.concat(" @AND movmag_date = '" + tesdoc.getString("tesdoc_date") + "'");
        wheremov = wheremov.concat(" @AND movmag_num = " + tesdoc.getInt("tesdoc_num"));
        wheremov = wheremov.concat(" @AND movmag_group = '" + tesdoc.getString("tesdoc_group") + "'");
        wheremov = wheremov.concat(" @AND movmag_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
        wheremov = wheremov.concat(" @AND movmag_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));

        // The first marker becomes WHERE and the rest become AND. Example: " @AND a = 1 @AND b =
        // 2" becomes " WHERE a = 1 AND b = 2".
        if (!wheremov.isEmpty()) {
            wheremov = wheremov.replaceFirst("@AND", "WHERE");
            wheremov = wheremov.replaceAll("@AND", "AND");
        }

        // The same six key values are passed to MySQL.deleteQuery as a map, alongside the WHERE
        // text.
        MyHashMap MyLinkdb = new MyHashMap();
        MyLinkdb.put("movmag_code", tesdoc.getString("tesdoc_code"));
        MyLinkdb.put("movmag_date", tesdoc.getString("tesdoc_date"));
        MyLinkdb.put("movmag_num", tesdoc.getInt("tesdoc_num"));
        MyLinkdb.put("movmag_group", tesdoc.getString("tesdoc_group"));
        MyLinkdb.put("movmag_typesogg", tesdoc.getInt("tesdoc_typesogg"));
        MyLinkdb.put("movmag_cliforcode", tesdoc.getInt("tesdoc_cliforcode"));
        // The helper's boolean result is the method's result. Whether removing zero rows counts as
        // success is decided inside MySQL.deleteQuery.
        if (!MySQL.deleteQuery("Gest_Mag", Database.DBAZI_NAME, "movmag", wheremov, MyLinkdb, true))
            return false;

        return true;
    }

    /**
     * scrive movimenti di magazzino
     * @param tesdoc - testata doc.
     * @param causmag - parametri causale
     * @param vetrdoc - vettore righe doc.
     * @return true=tutto ok, false=error
     */
    public static boolean scriviMovmag(MyHashMap tesdoc, MyHashMap causmag, ArrayList<MyHashMap> vetrdoc) {

        // A null list returns false here, while scriviGiacen and scriviGialot return true for null
        // or empty input.
        if (vetrdoc == null)
            return false;

        /**** MOVMAG ****/
        ArrayList<MyHashMap> vetmovmag = new ArrayList<>();

        // movmag_riga is taken from the list index, so skipped null entries leave gaps. Example: a
        // null at index 1 yields rows numbered 1 and 3.
        for (int i = 0; i < vetrdoc.size(); i++) {
            MyHashMap rdoc = vetrdoc.get(i);
            if (rdoc == null)
                continue;

            MyHashMap movmag = new MyHashMap();

            // Each movement gets the causal code and the header keys. The same header keys are the
            // ones deleteMovmag later uses to find these rows.
            movmag.put("movmag_codemov", causmag.getString("causmag_code"));
            movmag.put("movmag_code", tesdoc.getString("tesdoc_code"));
            movmag.put("movmag_date", tesdoc.getDateDB("tesdoc_date"));
            movmag.put("movmag_num", tesdoc.getInt("tesdoc_num"));
            movmag.put("movmag_group", tesdoc.getString("tesdoc_group"));
            movmag.put("movmag_riga", i + 1);
            movmag.put("movmag_typesogg", tesdoc.getInt("tesdoc_typesogg"));
            movmag.put("movmag_cliforcode", tesdoc.getInt("tesdoc_cliforcode"));
            // The per-row movmag_typemov is copied unchanged. scriviGiacen and scriviGialot
            // process only rows where it is 0.
            movmag.put("movmag_typemov", rdoc.getInt("movmag_typemov"));
            movmag.put("movmag_codepro", rdoc.getString("movmag_codepro"));
            movmag.put("movmag_descpro", rdoc.getString("movmag_descpro"));

            // A row without its own deposit inherits the causal's causmag_deposito. The chosen
            // deposit is also what scriviGiacen and scriviGialot read, once it has been written
            // back into the row.
            if (Globs.checkNullEmpty(rdoc.getString("movmag_codedep")))
                movmag.put("movmag_codedep", causmag.getString("causmag_deposito"));
            else
                movmag.put("movmag_codedep", rdoc.getString("movmag_codedep"));

            movmag.put("movmag_codiva", rdoc.getString("movmag_codiva").trim());
            movmag.put("movmag_numlotto", rdoc.getString("movmag_numlotto"));

            movmag.put("movmag_unitamis", rdoc.getString("movmag_unitamis"));
            movmag.put("movmag_quantita", rdoc.getDouble("movmag_quantita"));
            movmag.put("movmag_quantita2", rdoc.getDouble("movmag_quantita2"));
            // Weights and piece/package counts are rounded to 3 decimals, and amounts below to 2.
            // Unit prices and quantities are stored as given.
            movmag.put("movmag_pesonetto", Globs.DoubleRound(rdoc.getDouble("movmag_pesonetto"), 3));
            movmag.put("movmag_pesolordo", Globs.DoubleRound(rdoc.getDouble("movmag_pesolordo"), 3));
            movmag.put("movmag_numpezzi", Globs.DoubleRound(rdoc.getDouble("movmag_numpezzi"), 3));
            movmag.put("movmag_numpezzi2", Globs.DoubleRound(rdoc.getDouble("movmag_numpezzi2"), 3));
            movmag.put("movmag_numcolli", Globs.DoubleRound(rdoc.getDouble("movmag_numcolli"), 3));

            movmag.put("movmag_coefmoltip", rdoc.getDouble("movmag_coefmoltip"));

            movmag.put("movmag_preznettiva", rdoc.getDouble("movmag_preznettiva"));
            movmag.put("movmag_imponettiva", Globs.DoubleRound(rdoc.getDouble("movmag_imponettiva"), 2));
            movmag.put("movmag_prezlordiva", rdoc.getDouble("movmag_prezlordiva"));
            movmag.put("movmag_impolordiva", Globs.DoubleRound(rdoc.getDouble("movmag_impolordiva"), 2));
            movmag.put("movmag_omaggio", rdoc.getBoolean("movmag_omaggio"));

            movmag.put("movmag_tabscontopro", rdoc.getString("movmag_tabscontopro").trim());
            movmag.put("movmag_tabscontoclf", rdoc.getString("movmag_tabscontoclf").trim());

            movmag.put("movmag_sconto_1", rdoc.getDouble("movmag_sconto_1"));
            movmag.put("movmag_sconto_2", rdoc.getDouble("movmag_sconto_2"));
            movmag.put("movmag_sconto_3", rdoc.getDouble("movmag_sconto_3"));
            movmag.put("movmag_sconto_4", rdoc.getDouble("movmag_sconto_4"));
            movmag.put("movmag_scontomax", rdoc.getDouble("movmag_scontomax"));
            movmag.put("movmag_imposconto", Globs.DoubleRound(rdoc.getDouble("movmag_imposconto"), 2));

            movmag.put("movmag_ummagcod", rdoc.getString("movmag_ummagcod"));
            movmag.put("movmag_ummagrpc", rdoc.getDouble("movmag_ummagrpc"));
            movmag.put("movmag_ummagqta", rdoc.getDouble("movmag_ummagqta"));

            movmag.put("movmag_tabprovvpro", rdoc.getString("movmag_tabprovvpro").trim());
            movmag.put("movmag_tabprovvclf", rdoc.getString("movmag_tabprovvclf").trim());
            movmag.put("movmag_percprovv", rdoc.getDouble("movmag_percprovv"));
            movmag.put("movmag_impoprovv", rdoc.getDouble("movmag_impoprovv"));

            movmag.put("movmag_dtscadenza", rdoc.getDateDB("movmag_dtscadenza"));

            // When both returnable-container quantities equal Globs.DEF_DOUBLE, the container code
            // is cleared too, so a code without quantities is not stored.
            if (rdoc.getDouble("movmag_vuoticons").equals(Globs.DEF_DOUBLE) && rdoc.getDouble("movmag_vuotiresi").equals(Globs.DEF_DOUBLE)) {
                movmag.put("movmag_vuoticode", Globs.DEF_STRING);
                movmag.put("movmag_vuoticons", Globs.DEF_DOUBLE);
                movmag.put("movmag_vuotiresi", Globs.DEF_DOUBLE);
            } else {
                movmag.put("movmag_vuoticode", rdoc.getString("movmag_vuoticode"));
                movmag.put("movmag_vuoticons", rdoc.getDouble("movmag_vuoticons"));
                movmag.put("movmag_vuotiresi", rdoc.getDouble("movmag_vuotiresi"));
            }
            movmag.put("movmag_impvuoticons", rdoc.getDouble("movmag_impvuoticons"));
            movmag.put("movmag_impvuotiresi", rdoc.getDouble("movmag_impvuotiresi"));

            movmag.put("movmag_statusorder", rdoc.getInt("movmag_statusorder"));
            movmag.put("movmag_codedocorder", rdoc.getString("movmag_codedocorder"));
            movmag.put("movmag_dtdocorder", rdoc.getDateDB("movmag_dtdocorder"));
            movmag.put("movmag_numdocorder", rdoc.getInt("movmag_numdocorder"));
            movmag.put("movmag_groupdocorder", rdoc.getString("movmag_groupdocorder"));
            movmag.put("movmag_rigadocorder", rdoc.getInt("movmag_rigadocorder"));

            movmag.put("movmag_origdoccode", rdoc.getString("movmag_origdoccode"));
            movmag.put("movmag_origdocdate", rdoc.getDateDB("movmag_origdocdate"));
            movmag.put("movmag_origdocnum", rdoc.getInt("movmag_origdocnum"));
            movmag.put("movmag_origdocgroup", rdoc.getString("movmag_origdocgroup"));
            movmag.put("movmag_origdocriga", rdoc.getInt("movmag_origdocriga"));

            movmag.put("movmag_dtcons_1", rdoc.getDateDB("movmag_dtcons_1"));
            // An empty row delivery date takes the header's delivery date, but only when the
            // header has one and the row's typemov is not 1.
            if (Globs.checkNullEmptyDate(rdoc.getDateDB("movmag_dtcons_1"))) {
                /** riporta la data consegna di testata */
                if (!Globs.checkNullEmptyDate(tesdoc.getDateDB("tesdoc_dtcons_1")) && !rdoc.getInt("movmag_typemov").equals(1))
                    movmag.put("movmag_dtcons_1", tesdoc.getDateDB("tesdoc_dtcons_1"));
            }
            // The second delivery date follows the same fallback rule as the first.
            movmag.put("movmag_dtcons_2", rdoc.getDateDB("movmag_dtcons_2"));
            if (Globs.checkNullEmptyDate(rdoc.getDateDB("movmag_dtcons_2"))) {
                /** riporta la data consegna di testata */
                if (!Globs.checkNullEmptyDate(tesdoc.getDateDB("tesdoc_dtcons_2")) && !rdoc.getInt("movmag_typemov").equals(1))
                    movmag.put("movmag_dtcons_2", tesdoc.getDateDB("tesdoc_dtcons_2"));
            }

            movmag.put("movmag_indicontab", rdoc.getInt("movmag_indicontab"));

            movmag.put("movmag_codelistin", rdoc.getString("movmag_codelistin").trim());

            movmag.put("movmag_statusgiac", rdoc.getBoolean("movmag_statusgiac"));

            /** riferimenti di taglia/colore */
            movmag.put("movmag_tabtaglia", rdoc.getString("movmag_tabtaglia").trim());
            movmag.put("movmag_tabcolore", rdoc.getString("movmag_tabcolore").trim());
            movmag.put("movmag_assortpro", rdoc.getString("movmag_assortpro"));

            /** campi aggiunti per le transazioni */
            movmag.put("movmag_contratto", rdoc.getString("movmag_contratto").trim());
            movmag.put("movmag_numerosal", rdoc.getInt("movmag_numerosal"));
            movmag.put("movmag_promocode", rdoc.getString("movmag_promocode"));
            movmag.put("movmag_promotype", rdoc.getInt("movmag_promotype"));
            movmag.put("movmag_promopunti", rdoc.getDouble("movmag_promopunti"));

            /** Campi aggiunti per gestione planning */
            movmag.put("movmag_noteriga", rdoc.getString("movmag_noteriga"));

            // The movement joins the batch. After it, rdoc.putAll(movmag) overwrites the caller's
            // row with these normalised values, for example movmag_date and the resolved deposit,
            // which later calls on the same rows read.
            vetmovmag.add(movmag);

            /** aggiunge i dati della riga ripuliti */
            rdoc.putAll(movmag);
        }

        // All movements go to the movmag table in one MySQL.insertQueryVett call. If it reports
        // failure, the method returns false, even though the callers' rows have already been
        // updated.
        if (!MySQL.insertQueryVett("Gest_Mag", Database.DBAZI_NAME, "movmag", vetmovmag, true))
            return false;


        return true;
    }

    /**
     * scrive le giacenze di magazzino
     * @param causmag - causale di magazzino
     * @param tabdoc - tipo documento
     * @param vetrdoc - vettore righe da scrivere in giacen
     * @param isDelete - indica se i campi devono poi essere cancellati
     * @return true=righe scritte/aggiornate correttamente, false=errore nell'aggiornamento giacen
     */
    public static boolean scriviGiacen(MyHashMap causmag, MyHashMap tabdoc, ArrayList<MyHashMap> vetrdoc, boolean isDelete){

        // A missing causal means there is nothing to post, so it counts as success.
        if (causmag == null || causmag.isEmpty())
            return true;

        if (vetrdoc == null || vetrdoc.isEmpty())
            return true;

        /** recupera gli articoli di magazzino sui quali lavorare */
        StringBuffer buffer = new StringBuffer("action=insert");
        // Every statement for every row is appended to this one form body, so the whole update
        // travels in a single POST.
        buffer.append("&dbname=" + Database.DBAZI_NAME);

        for (int i = 0; i < vetrdoc.size(); i++) {

            MyHashMap movmag = vetrdoc.get(i);
            // Rows whose typemov is not 0 leave stock untouched.
            if (movmag == null || !movmag.getInt("movmag_typemov").equals(0))
                continue;

            // A row needs both product and deposit to address a stock row, and is skipped
            // otherwise.
            if (movmag.getString("movmag_codepro").isEmpty() || movmag.getString("movmag_codedep").isEmpty())
                continue;

            String coddep = movmag.getString("movmag_codedep").trim();
            String codetag = movmag.getString("movmag_tabtaglia").trim();
            String codecol = movmag.getString("movmag_tabcolore").trim();
            // The net amount, quantity and piece count read here feed the price and every quantity
            // and value column below.
            Double impnetto = movmag.getDouble("movmag_imponettiva");
            Double quantita = movmag.getDouble("movmag_quantita");
            Double pezzi = movmag.getDouble("movmag_numpezzi");
            // Just below, quantita switches to movmag_ummagqta when a stock unit code is set and
            // its ratio differs from Globs.DEF_DOUBLE. That stock-unit quantity then drives the
            // quantity columns and the price division.
            Double prezzo = Globs.DEF_DOUBLE;

            /**
             * gestisce i colli di magazzino
             */
            if (!movmag.getString("movmag_ummagcod").isEmpty() && !movmag.getDouble("movmag_ummagrpc").equals(Globs.DEF_DOUBLE))
                quantita = movmag.getDouble("movmag_ummagqta");

            /** primo passaggio sulla giacenza generale, il secondo solo se c'è taglia/colore */
            int tagcol = 1;

            // Copied into locals so they can be zeroed for one row without changing the shared
            // causmag map.
            Integer qtaordfor = causmag.getInt("causmag_qtaordfor");
            Integer qtaimpcli = causmag.getInt("causmag_qtaimpcli");

            /** se tipo doc. = ObbligoInt considera le qta solo con l'opzione della causale */
            if (tabdoc != null && !tabdoc.getInt("tabdoc_typedoc").equals(1)) {
                /** se il riferimento documento ordine non è impostato azzera l'impegno */
                if (movmag.getString("movmag_codedocorder").isEmpty()) {
                    // For a document type other than 1 with no linked order document, this row
                    // moves neither supplier-order nor customer-commitment quantities. Example:
                    // typedoc 4 with empty movmag_codedocorder gives qtaordfor = qtaimpcli = 0.
                    qtaordfor = 0;
                    qtaimpcli = 0;
                }
            }

            /** giacen da valorizzare */
            do {

                // Each pass builds three parallel lists: column names, SELECT values for the
                // insert, and SET assignments for the duplicate-key update. The loop test tagcol++
                // < 2 allows a second pass (tagcol 2) only when a size or colour exists. The first
                // pass always targets the general row with default size/colour.
                StringBuilder listarr = new StringBuilder();
                StringBuilder listval = new StringBuilder();
                StringBuilder listupd = new StringBuilder();

                // Product and deposit always open the column list, so the INSERT always names the
                // key columns.
                listarr.append("giacen_codepro,");
                listval.append("'" + movmag.getString("movmag_codepro") + "',");

                listarr.append("giacen_codedep,");
                listval.append("'" + coddep + "',");

                listarr.append("giacen_codetag,");
                // Pass 1 stores Globs.DEF_STRING for size and colour. Pass 2 stores the row's real
                // codes, so the same movement updates both the general row and the size/colour
                // row.
                if (tagcol == 1)
                    listval.append("'" + Globs.DEF_STRING + "',");
                else if (tagcol == 2)
                    listval.append("'" + codetag + "',");

                listarr.append("giacen_codecol,");
                if (tagcol == 1)
                    listval.append("'" + Globs.DEF_STRING + "',");
                else if (tagcol == 2)
                    listval.append("'" + codecol + "',");

                // Last load/unload dates are set only when writing, never when reversing. Causal
                // value 3 stores the movement date, 4 stores Globs.DEF_DATE, and any other value
                // leaves the column out.
                if (!isDelete) {
                    if (causmag.getInt("causmag_ultdtcar").equals(3)) {
                        listarr.append("giacen_ultdtcar,");
                        listval.append("'" + movmag.getDateDB("movmag_date") + "',");

                        listupd.append("giacen_ultdtcar = '" + movmag.getDateDB("movmag_date") + "',");
                    } else if (causmag.getInt("causmag_ultdtcar").equals(4)) {
                        listarr.append("giacen_ultdtcar,");
                        listval.append("'" + Globs.DEF_DATE + "',");

                        listupd.append("giacen_ultdtcar = '" + Globs.DEF_DATE + "',");
                    }

                    if (causmag.getInt("causmag_ultdtscar").equals(3)) {
                        listarr.append("giacen_ultdtscar,");
                        listval.append("'" + movmag.getDateDB("movmag_date") + "',");

                        listupd.append("giacen_ultdtscar = '" + movmag.getDateDB("movmag_date") + "',");
                    } else if (causmag.getInt("causmag_ultdtscar").equals(4)) {
                        listarr.append("giacen_ultdtscar,");
                        listval.append("'" + Globs.DEF_DATE + "',");

                        listupd.append("giacen_ultdtscar = '" + Globs.DEF_DATE + "',");
                    }
                }

                // Unit price is the net amount divided by quantity, rounded to 6 decimals, and
                // needs both to differ from the default. Example: 120 / 8 gives 15.0.
                prezzo = Globs.DEF_DOUBLE;
                if (!impnetto.equals(Globs.DEF_DOUBLE)) {
                    if (!quantita.equals(Globs.DEF_DOUBLE))
                        prezzo = Globs.DoubleRound((impnetto / quantita), 6);
                }

                // With no price computed, the last-purchase and last-sale price columns are left
                // out entirely.
                if (!prezzo.equals(Globs.DEF_DOUBLE)) {
                    if (!causmag.getInt("causmag_ultprezacq").equals(0)) {
                        listarr.append("giacen_ultprezacq,");
                        // Each column calls calcola_giacenza_query twice. A null column name gives
                        // the signed value for the INSERT, and the column name gives the update
                        // assignment. Example: type 1, price 15.0 gives "ROUND(+15.0, 6)" and
                        // "giacen_ultprezacq = ROUND(giacen_ultprezacq + 15.0, 6)".
                        listval.append(calcola_giacenza_query(causmag.getInt("causmag_ultprezacq"), null, prezzo, 6, isDelete) + ",");

                        listupd.append(calcola_giacenza_query(causmag.getInt("causmag_ultprezacq"), "giacen_ultprezacq", prezzo, 6, isDelete) + ",");
                    }

                    if (!causmag.getInt("causmag_ultprezven").equals(0)) {
                        listarr.append("giacen_ultprezven,");
                        listval.append(calcola_giacenza_query(causmag.getInt("causmag_ultprezven"), null, prezzo, 6, isDelete) + ",");

                        listupd.append(calcola_giacenza_query(causmag.getInt("causmag_ultprezven"), "giacen_ultprezven", prezzo, 6, isDelete) + ",");
                    }
                }

                // From here each causal field selects a calculation type, and 0 leaves its column
                // out. Quantity columns use quantita and piece columns use pezzi, both with 3
                // decimals.
                if (!causmag.getInt("causmag_giaceiniz").equals(0)) {
                    listarr.append("giacen_giaciniz,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_giaceiniz"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_giaceiniz"), "giacen_giaciniz", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_giacatt").equals(0)) {
                    listarr.append("giacen_giacatt,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_giacatt"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_giacatt"), "giacen_giacatt", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_giacpeziniz").equals(0)) {
                    listarr.append("giacen_giacpeziniz,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_giacpeziniz"), null, pezzi, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_giacpeziniz"), "giacen_giacpeziniz", pezzi, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_giacpezatt").equals(0)) {
                    listarr.append("giacen_giacpezatt,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_giacpezatt"), null, pezzi, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_giacpezatt"), "giacen_giacpezatt", pezzi, 3, isDelete) + ",");
                }

                // This block sits outside the price check, so it runs with prezzo still equal to
                // Globs.DEF_DOUBLE when no price could be computed.
                if (!causmag.getInt("causmag_costoiniz").equals(0)) {
                    listarr.append("giacen_costoiniz,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_costoiniz"), null, prezzo, 6, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_costoiniz"), "giacen_costoiniz", prezzo, 6, isDelete) + ",");
                }

                // The order and commitment columns use the local qtaordfor and qtaimpcli, so a row
                // zeroed above contributes nothing to them. The piece counterparts below follow
                // the same locals.
                if (quantita != null && !qtaordfor.equals(0)) {
                    listarr.append("giacen_qtaordfor,");
                    listval.append(calcola_giacenza_query(qtaordfor, null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(qtaordfor, "giacen_qtaordfor", quantita, 3, isDelete) + ",");
                }

                if (quantita != null && !qtaimpcli.equals(0)) {
                    listarr.append("giacen_qtaimpcli,");
                    listval.append(calcola_giacenza_query(qtaimpcli, null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(qtaimpcli, "giacen_qtaimpcli", quantita, 3, isDelete) + ",");
                }

                if (pezzi != null && !qtaordfor.equals(0)) {
                    listarr.append("giacen_pezordfor,");
                    listval.append(calcola_giacenza_query(qtaordfor, null, pezzi, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(qtaordfor, "giacen_pezordfor", pezzi, 3, isDelete) + ",");
                }

                if (pezzi != null && !qtaimpcli.equals(0)) {
                    listarr.append("giacen_pezimpcli,");
                    listval.append(calcola_giacenza_query(qtaimpcli, null, pezzi, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(qtaimpcli, "giacen_pezimpcli", pezzi, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtaacq").equals(0)) {
                    listarr.append("giacen_qtaacq,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtaacq"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtaacq"), "giacen_qtaacq", quantita, 3, isDelete) + ",");
                }

                // Value columns take the row's net amount movmag_imponettiva, with 3 decimals,
                // rather than the derived price.
                if (!causmag.getInt("causmag_valacq").equals(0)) {
                    listarr.append("giacen_valacq,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valacq"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valacq"), "giacen_valacq", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtaven").equals(0)) {
                    listarr.append("giacen_qtaven,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtaven"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtaven"), "giacen_qtaven", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valven").equals(0)) {
                    listarr.append("giacen_valven,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valven"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valven"), "giacen_valven", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtaresifor").equals(0)) {
                    listarr.append("giacen_qtaresifor,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtaresifor"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtaresifor"), "giacen_qtaresifor", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valresifor").equals(0)) {
                    listarr.append("giacen_valresifor,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valresifor"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valresifor"), "giacen_valresifor", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtaresicli").equals(0)) {
                    listarr.append("giacen_qtaresicli,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtaresicli"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtaresicli"), "giacen_qtaresicli", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valresicli").equals(0)) {
                    listarr.append("giacen_valresicli,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valresicli"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valresicli"), "giacen_valresicli", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtainprod").equals(0)) {
                    listarr.append("giacen_qtainprod,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtainprod"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtainprod"), "giacen_qtainprod", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valinprod").equals(0)) {
                    listarr.append("giacen_valinprod,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valinprod"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valinprod"), "giacen_valinprod", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtacali").equals(0)) {
                    listarr.append("giacen_qtacali,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtacali"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtacali"), "giacen_qtacali", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valcali").equals(0)) {
                    listarr.append("giacen_valcali,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valcali"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valcali"), "giacen_valcali", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtaaumen").equals(0)) {
                    listarr.append("giacen_qtaaumen,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtaaumen"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtaaumen"), "giacen_qtaaumen", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valaumen").equals(0)) {
                    listarr.append("giacen_valaumen,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valaumen"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valaumen"), "giacen_valaumen", impnetto, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_qtascarti").equals(0)) {
                    listarr.append("giacen_qtascarti,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_qtascarti"), null, quantita, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_qtascarti"), "giacen_qtascarti", quantita, 3, isDelete) + ",");
                }

                if (!causmag.getInt("causmag_valscarti").equals(0)) {
                    listarr.append("giacen_valscarti,");
                    listval.append(calcola_giacenza_query(causmag.getInt("causmag_valscarti"), null, impnetto, 3, isDelete) + ",");

                    listupd.append(calcola_giacenza_query(causmag.getInt("causmag_valscarti"), "giacen_valscarti", impnetto, 3, isDelete) + ",");
                }

                // Every appended item ends with a comma, so the final one is stripped from each
                // list before the statement is assembled.
                if (listarr.length() > 0 && listarr.charAt(listarr.length() - 1) == ',')
                    listarr.deleteCharAt(listarr.length() - 1);
                if (listval.length() > 0 && listval.charAt(listval.length() - 1) == ',')
                    listval.deleteCharAt(listval.length() - 1);
                if (listupd.length() > 0 && listupd.charAt(listupd.length() - 1) == ',')
                    listupd.deleteCharAt(listupd.length() - 1);

                // With no assignment there is nothing for ON DUPLICATE KEY UPDATE, so no statement
                // is queued. In a do/while, continue jumps to the loop test, so tagcol still
                // increments and the size/colour pass can still run.
                if (listupd.length() == 0) {
                    continue;
                }

                // The INSERT ... SELECT returns a row only when the product exists in anapro with
                // anapro_giacen = 0. Otherwise nothing is inserted or updated. When the insert
                // collides with an existing giacen key, the listupd assignments are applied to
                // that row instead.
                String query = "INSERT INTO giacen(" + listarr + ") SELECT " +listval
                        + " FROM anapro WHERE anapro_code = '" + movmag.getString("movmag_codepro") + "' AND anapro_giacen = 0 ON DUPLICATE KEY UPDATE " + listupd;

                try {
                    // Each statement is URL-encoded with MySQL.charset to fit the form body. If
                    // encoding throws, the error is logged and the raw text is appended.
                    query = URLEncoder.encode(query, MySQL.charset);
                } catch (UnsupportedEncodingException err) {
                    Log.e("HTTP", "Errore URLEncoder = " + err);
                }

                // The parameter name query[] is repeated once per statement, so all passes and
                // rows share one request.
                buffer.append("&query[]=" + query);

            }
            while(tagcol++ < 2 && (!Globs.checkNullEmpty(codetag) || !Globs.checkNullEmpty(codecol)));

        }

        // When every row was skipped, the method succeeds without contacting the server.
        if (!buffer.toString().contains("&query"))
            return true;

        String urlStr = Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT;

        // HTTP.POST returns the reply as text. A null or empty reply is treated as failure below.
        String result = HTTP.POST(urlStr, buffer.toString());

        if (result != null && !result.isEmpty()) {

            // The negative limit keeps trailing empty fields. Example: "OK" followed by the
            // separator splits into ["OK", ""], two parts, so success. A reply with no separator
            // has one part and fails.
            String[] vetret = result.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);

            if (vetret == null || vetret.length <= 1)
                return false;

            // Only an explicit "KO" first field fails. Any other first field with at least two
            // parts counts as success.
            if (vetret[0].equals("KO"))
                return false;
        }
        else
            return false;

        return true;
    }

    /**
     * scrive in gialot le quantità
     * @param causmag
     * @param vetrdoc
     * @param isDelete - indica se devo andare a cancellare
     * @return
     */
    public static boolean scriviGialot(MyHashMap causmag, ArrayList<MyHashMap> vetrdoc, boolean isDelete) {

        // As in scriviGiacen, a missing causal or empty row list is a no-op success.
        if (causmag == null || causmag.isEmpty())
            return true;

        if (vetrdoc == null || vetrdoc.isEmpty())
            return true;

        // Each row sends its own UPDATE and POST. The first failure returns false immediately, and
        // updates already sent for earlier rows stay applied.
        for (int i = 0; i < vetrdoc.size(); i++) {

            MyHashMap movmag = vetrdoc.get(i);
            if (movmag == null || !movmag.getInt("movmag_typemov").equals(0))
                continue;


            // Lot balances are addressed by product, deposit and lot number, so rows without a lot
            // number are skipped.
            if (movmag.getString("movmag_codepro").isEmpty() || movmag.getString("movmag_codedep").isEmpty() || movmag.getString("movmag_numlotto").isEmpty())
                continue;

            // The WHERE clause is built with "@AND" markers, and the first is rewritten to WHERE
            // just below.
            String where = Globs.DEF_STRING;

            where = where.concat(" @AND gialot_codepro = '" + movmag.getString("movmag_codepro") + "'");
            where = where.concat(" @AND gialot_codedep = '" + movmag.getString("movmag_codedep") + "'");
            where = where.concat(" @AND gialot_numlotto = '" + movmag.getString("movmag_numlotto") + "'");

            if (!where.isEmpty())
                where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            String listupd = Globs.DEF_STRING;

            // When reversing, dates and expiry are left as they are. Only the quantity columns are
            // inverted.
            if (!isDelete) {
                // Codes 3 and 4 have the same meaning as in scriviGiacen: movement date or
                // Globs.DEF_DATE.
                if (causmag.getInt("causmag_ultdtcar").equals(3))
                    listupd = listupd.concat("gialot_ultdtcar = '" + movmag.getString("movmag_date") + "',");
                else if (causmag.getInt("causmag_ultdtcar").equals(4))
                    listupd = listupd.concat("gialot_ultdtcar = '" + Globs.DEF_DATE + "',");

                if (causmag.getInt("causmag_ultdtscar").equals(3))
                    listupd = listupd.concat("gialot_ultdtscar = '" + movmag.getString("movmag_date") + "',");
                else if (causmag.getInt("causmag_ultdtscar").equals(4))
                    listupd = listupd.concat("gialot_ultdtscar = '" + Globs.DEF_DATE + "',");


                // Expiry is always written when not deleting, so listupd is never empty in that
                // mode.
                listupd = listupd.concat("gialot_scadenza = '"+ movmag.getString("movmag_dtscadenza") + "',");
            }

            // calcola_giacenza returns either an assignment ending in a comma or Globs.DEF_STRING.
            // Lot initial and current quantities use their own lot causal fields, while the piece
            // columns reuse the giacen piece fields.
            listupd = listupd.concat(calcola_giacenza(causmag.getInt("causmag_lotqtainiz"), "gialot_giaciniz", movmag.getDouble("movmag_quantita"), 3, isDelete));
            listupd = listupd.concat(calcola_giacenza(causmag.getInt("causmag_lotqtaatt"), "gialot_giacatt", movmag.getDouble("movmag_quantita"), 3, isDelete));
            listupd = listupd.concat(calcola_giacenza(causmag.getInt("causmag_giacpeziniz"), "gialot_giacpeziniz", movmag.getDouble("movmag_numpezzi"), 3, isDelete));
            listupd = listupd.concat(calcola_giacenza(causmag.getInt("causmag_giacpezatt"), "gialot_giacpezatt", movmag.getDouble("movmag_numpezzi"), 3, isDelete));

            // Causal movement type 1 adds to the inbound column and 2 to the outbound one, both
            // under the current-lot calculation type. Any other type touches neither.
            if (causmag.getInt("causmag_typemov").equals(1))
                listupd = listupd.concat(calcola_giacenza(causmag.getInt("causmag_lotqtaatt"), "gialot_qtaentrata", movmag.getDouble("movmag_quantita"), 3, isDelete));
            else if (causmag.getInt("causmag_typemov").equals(2))
                listupd = listupd.concat(calcola_giacenza(causmag.getInt("causmag_lotqtaatt"), "gialot_qtauscita", movmag.getDouble("movmag_quantita"), 3, isDelete));

            // Reachable only when deleting with every calculation type 0, and then the row is
            // skipped.
            if (listupd.isEmpty())
                continue;

            if (listupd.endsWith(","))
                listupd = listupd.substring(0, listupd.length() - 1);

            // Only an UPDATE is issued, so a row appears in gialot only if it already existed.
            // Missing lots are not created here.
            String query = "UPDATE gialot SET " + listupd + where;

            try {
                query = URLEncoder.encode(query, MySQL.charset);
            } catch (UnsupportedEncodingException err) {
                Log.e("HTTP", "Errore URLEncoder = " + err);
            }

            // Unlike scriviGiacen, this uses action=update with a single query parameter.
            StringBuffer buffer = new StringBuffer("action=update&").append("dbname=" + Database.DBAZI_NAME + "&").append("query=" + query);
            String urlStr = Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT;
            String result = HTTP.POST(urlStr, buffer.toString());

            if (result != null && !result.isEmpty()) {
                String[] vetret = result.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
                // A reply without a separator has fewer than two parts and becomes "KO", so it
                // fails the same way as an explicit "KO".
                String retcode = vetret.length > 1 ? vetret[0] : "KO";
                String retmsg = vetret.length > 1 ? vetret[1] : result;
                if (retcode.equals("KO"))
                    return false;
            }
            else
                return false;
        }

        return true;
    }

    /**
     * query di calcolo delle giacenza
     * @param calctype - tipo di calcolo giacenza
     * @param columnname - nome campo di giacenza da aggiornare
     * @param value - valore da aggiungere o sottrarre
     * @param decimal - numero di decimali
     * @param isDelete - determina se si vuole cancellare
     * @return - la query
     */
    public static String calcola_giacenza_query(Integer calctype, String columnname, Double value, Integer decimal, boolean isDelete) {

        // Unknown calculation types, 0 or above 4, leave this value in place.
        String listval = Globs.DEF_STRING;
        Integer decimals = decimal;

        // A null decimal count falls back to Globs.DEF_INT inside the ROUND call.
        if (decimals == null)
            decimals = Globs.DEF_INT;

        /**
         * se la variazione è in cancellazione i valori vanno tutti invertiti
         */
        if (!isDelete) {

            // With no column, the result is a bare expression for the INSERT ... SELECT value
            // list. The sign carries the direction.
            if (columnname == null) {
                // Type 1 adds, 2 subtracts, 3 sets the value and 4 writes Globs.DEF_DOUBLE.
                // Example: type 2, value 5.0, 3 decimals gives "ROUND(-5.0, 3)". calctype must not
                // be null, because equals is called on it.
                if (calctype.equals(1))
                    listval = "ROUND(+" + value + ", " + decimals + ")";
                else if (calctype.equals(2))
                    listval = "ROUND(-" + value + ", " + decimals + ")";
                else if (calctype.equals(3))
                    listval = "ROUND(" + value + ", " + decimals + ")";
                else if (calctype.equals(4))
                    listval = Globs.DEF_DOUBLE + "";
            } else {
                // With a column, the result is a SET assignment relative to the stored value.
                // Example: type 1 on giacen_giacatt with 5.0 gives "giacen_giacatt =
                // ROUND(giacen_giacatt + 5.0, 3)".
                if (calctype.equals(1))
                    listval = columnname + " = ROUND(" + columnname + " + " + value + ", " + decimals + ")";
                else if (calctype.equals(2))
                    listval = columnname + " = ROUND(" + columnname + " - " + value + ", " + decimals + ")";
                else if (calctype.equals(3))
                    listval = columnname + " = ROUND(" + value + ", " + decimals + ")";
                else if (calctype.equals(4))
                    listval = columnname + " = " + Globs.DEF_DOUBLE;
            }

        } else {
            // When deleting, types 1 and 2 swap sign so the earlier write is undone. Types 3 and 4
            // produce the same text in both modes, since an absolute set has no inverse here.
            if (columnname == null) {
                if (calctype.equals(1))
                    listval = "ROUND(-" + value + ", " + decimals + ")";
                else if (calctype.equals(2))
                    listval = "ROUND(+" + value + ", " + decimals + ")";
                else if (calctype.equals(3))
                    listval = "ROUND(" + value + ", " + decimals + ")";
                else if (calctype.equals(4))
                    listval = Globs.DEF_DOUBLE + "";
            } else {
                if (calctype.equals(1))
                    listval = columnname + " = ROUND(" + columnname + " - " + value + ", " + decimals + ")";
                else if (calctype.equals(2))
                    listval = columnname + " = ROUND(" + columnname + " + " + value + ", " + decimals + ")";
                else if (calctype.equals(3))
                    listval = columnname + " = ROUND(" + value + ", " + decimals + ")";
                else if (calctype.equals(4))
                    listval = columnname + " = " + Globs.DEF_DOUBLE;
            }
        }

        return listval;
    }

    /**
     * Query di calcolo delle giacenza
     * @param calctype - tipo di calcolo giacenza
     * @param columnname - nome campo di giacenza da aggiornare
     * @param value - valore da aggiungere o sottrarre
     * @param decimal - numero di decimali
     * @param isDelete - determina se si vuole cancellare
     * @return - la query
     */
    public static String calcola_giacenza(Integer calctype, String columnname, Double value, Integer decimal, boolean isDelete) {

        // Any null argument returns Globs.DEF_STRING, so callers can concatenate the result
        // unconditionally.
        if (calctype == null || columnname == null || value == null)
            return Globs.DEF_STRING;

        // Type 0 means the causal does not touch this column.
        if (calctype.equals(0))
            return Globs.DEF_STRING;

        String listval = Globs.DEF_STRING;

        /** se la variazione è in cancellazione i valori vanno tutti invertiti, perché */
        /** i positivi dovranno andare a diminuire le giacenze */
        if (!isDelete) {

            // Same type meanings as calcola_giacenza_query, but with no ROUND and with a trailing
            // comma. Example: type 1, gialot_giacatt, 5.0 gives "gialot_giacatt = gialot_giacatt +
            // 5.0,".
            if (calctype.equals(1))
                listval = columnname + " = " + columnname + " + " + value +",";
            else if (calctype.equals(2))
                listval = columnname + " = " + columnname + " - " + value +",";
            else if (calctype.equals(3))
                listval = columnname + " = " + value +",";
            else if (calctype.equals(4))
                listval = columnname + " = " + Globs.DEF_DOUBLE + ",";

        }
        else {

            // When reversing, add and subtract swap, while set and reset stay the same.
            if (calctype.equals(1))
                listval = columnname + " = " + columnname + " - " + value +",";
            else if (calctype.equals(2))
                listval = columnname + " = " + columnname + " + " + value +",";
            else if (calctype.equals(3))
                listval = columnname + " = " + value +",";
            else if (calctype.equals(4))
                listval = columnname + " = " + Globs.DEF_DOUBLE +",";

        }

        // Types above 4 also yield Globs.DEF_STRING.
        return listval;
    }

    /**
     * riscrive il rischio clienti/fornitori
     * @param tesdoc - testata del documento
     * @param pardoc - parametri del documento
     * @param isDelete - indica se sono in cancellazione
     */
    public static boolean scriviRischioClifor(MyHashMap tesdoc, MyHashMap pardoc, boolean isDelete){

        /** esclude il tipo soggetto 2 e i documenti con raggruppamento 2 */
        if (tesdoc == null || tesdoc.getInt("tesdoc_typesogg").equals(2) || tesdoc.getInt("tesdoc_raggrddt").equals(2))
            return true;

        // Targets the single clifor row identified by subject type and code.
        String where = Globs.DEF_STRING;

        where = where.concat(" @AND clifor_codetype = " + tesdoc.getInt("tesdoc_typesogg"));
        where = where.concat(" @AND clifor_code = " + tesdoc.getInt("tesdoc_cliforcode"));

        if (!where.isEmpty())
            where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

        String listupd = Globs.DEF_STRING;

        // The exposure date is always stamped with today's date from Globs.getCurrDateTime, even
        // when neither exposure column changes.
        listupd = listupd.concat("clifor_dtesp = '" + Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE) + "',");
        // pardoc must not be null, because its fields are read directly. Orders and delivery notes
        // each get their own calculation type, applied to the same document and payment amounts.
        listupd = listupd.concat(calcola_rischioclifor(pardoc.getInt("pardoc_espord"), "clifor_espord", tesdoc.getDouble("tesdoc_impdoc"), tesdoc.getDouble("tesdoc_imppag"), isDelete));
        listupd = listupd.concat(calcola_rischioclifor(pardoc.getInt("pardoc_espddt"), "clifor_espddt", tesdoc.getDouble("tesdoc_impdoc"), tesdoc.getDouble("tesdoc_imppag"), isDelete));

        if (listupd.isEmpty())
            return true;

        if (listupd.endsWith(","))
            listupd = listupd.substring(0, listupd.length() - 1);

        // The WHERE text begins with WHERE after the marker rewrite, so the two parts can be
        // joined directly.
        String query = "UPDATE clifor SET " + listupd + where;

        try {
            query = URLEncoder.encode(query, MySQL.charset);
        } catch (UnsupportedEncodingException err) {
            Log.e("HTTP", "Errore URLEncoder = " + err);
        }

        // Posted like a scriviGialot update, as one statement.
        StringBuffer buffer = new StringBuffer("action=update&").append("dbname=" + Database.DBAZI_NAME + "&").append("query=" + query);
        String urlStr = Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT;
        String result = HTTP.POST(urlStr, buffer.toString());

        if (result != null && !result.isEmpty()) {
            String[] vetret = result.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
            // Fewer than two reply parts means "KO", and the method returns false.
            String retcode = vetret.length > 1 ? vetret[0] : "KO";
            String retmsg = vetret.length > 1 ? vetret[1] : result;
            if (retcode.equals("KO"))
                return false;
        }
        else
            return false;

        return true;
    }

    /**
     * query di calcolo del rischio cliente/fornitore
     * @param calctype - tipo di calcolo rischio cli./forn.
     * @param columnname - nome campo di rischio cli. da aggiornare
     * @param impdoc - importo del documento
     * @param imppag - importo pagamento
     * @param isDelete - determina se si vuole cancellare
     * @return - la query
     */
    public static String calcola_rischioclifor(Integer calctype, String columnname, Double impdoc, Double imppag, boolean isDelete) {

        // A null type or column contributes nothing to the SET list.
        if (calctype == null || columnname == null)
            return Globs.DEF_STRING;

        // Type 0 means this exposure column is not tracked for the document kind.
        if (calctype.equals(0))
            return Globs.DEF_STRING;

        String listval = Globs.DEF_STRING;

        /* se la variazione è in cancellazione i valori vanno tutti invertiti */
        if (!isDelete) {
            // Type 1 raises exposure by the unpaid part, and type 2 lowers it. Example: impdoc
            // 500.0, imppag 200.0, type 1 gives "clifor_espord = ROUND(clifor_espord + 500.0 -
            // 200.0, 2)", a rise of 300.
            if (calctype.equals(1))
                listval = columnname + " = ROUND(" + columnname + " + " + impdoc +" - "+ imppag + ", 2),";
            else if (calctype.equals(2))
                listval = columnname + " = ROUND(" + columnname + " - " + impdoc +" + "+ imppag +", 2),";

        }
        else {
            // Deleting mirrors the signs, so the same example lowers exposure by 300.
            if (calctype.equals(1))
                listval = columnname + " = ROUND(" + columnname + " - " + impdoc +" + "+ imppag + ", 2),";
            else if (calctype.equals(2))
                listval = columnname + " = ROUND(" + columnname + " + " + impdoc +" - "+ imppag +", 2),";

        }

        // The trailing comma is stripped by scriviRischioClifor after all parts are joined.
        return listval;
    }

    /**
     * ritorna il numero e la stringa progressiva per il documento corrente
     * @param cntrcode - codice contatore
     * @param protanno - anno di riferimento
     * @param protdoc - stringa da inserire nella progressiva alfanumerica
     * @return - contatore
     */
    public static MyHashMap getLastCurrProt(String cntrcode, String protanno, String protdoc){

        // Both the counter code and the year are required, and null is returned otherwise.
        if (Globs.checkNullEmpty(cntrcode) || Globs.checkNullEmpty(protanno))
            return null;

        String where = Globs.DEF_STRING;

        where = where.concat(" @AND tabprot_code = '" + cntrcode + "'");
        where = where.concat(" @AND tabprot_anno = '" + protanno + "'");

        if (!where.isEmpty())
            where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

        // The counter row is keyed by code and year.
        String querySel = "SELECT * FROM tabprot" + where;

        MyHashMap tabprot = MySQL.selectQuery(Database.DBAZI_NAME, querySel);
        // A missing row is created on the fly. It is seeded from the previous year's row when one
        // exists, or from fixed defaults otherwise, then stored and read back.
        if (tabprot == null || tabprot.isEmpty() || tabprot.containsKey("errmex")) {

            /** controlla se esiste la stessa progressiva ma con l'anno precedente */
            where = Globs.DEF_STRING;

            where = where.concat(" @AND tabprot_code = '" + cntrcode + "'");
            where = where.concat(" @AND tabprot_anno = '" + (Integer.valueOf(protanno) - 1) + "'");

            if (!where.isEmpty())
                where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            // protanno must parse as an integer, since the previous year is computed as protanno -
            // 1.
            querySel = "SELECT * FROM tabprot" + where;

            MyHashMap last_tabprot = MySQL.selectQuery(Database.DBAZI_NAME, querySel);
            if (last_tabprot != null && !last_tabprot.isEmpty() && !last_tabprot.containsKey("errmex")) {
                // The new row starts from the previous year's settings, built by
                // Globs.copy_hashmap.
                tabprot = Globs.copy_hashmap(last_tabprot);

                // Code and year are overwritten so the insert creates the current year's row.
                tabprot.put("tabprot_code", cntrcode);
                tabprot.put("tabprot_anno", protanno);

                /** se non prosegue la numerazione dell'anno precedente azzera la progressiva */
                if (!last_tabprot.getBoolean("tabprot_protprec"))
                    tabprot.put("tabprot_lastprot", Globs.DEF_INT);
            }
            else {

                // Fallback counter: no text prefix fields, numbering from Globs.DEF_INT, no
                // carry-over and no recovery.
                tabprot = new MyHashMap();

                tabprot.put("tabprot_code", cntrcode);
                tabprot.put("tabprot_anno", protanno);
                tabprot.put("tabprot_descript", "Descrizione Vuota");
                tabprot.put("tabprot_lastprot", Globs.DEF_INT);
                tabprot.put("tabprot_protprec", false);
                tabprot.put("tabprot_typenum", 0);
                tabprot.put("tabprot_recupero", false);
            }

            // If the insert fails, null is returned and callers such as setLastProt return false.
            if (!MySQL.insertQuery("Gest_Mag", Database.DBAZI_NAME, "tabprot", tabprot, true))
                return null;

            where = Globs.DEF_STRING;

            where = where.concat(" @AND tabprot_code = '" + cntrcode + "'");
            where = where.concat(" @AND tabprot_anno = '" + protanno + "'");

            if (!where.isEmpty())
                where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            querySel = "SELECT * FROM tabprot" + where;

            // Re-reading returns the row as stored, including any columns the database filled in.
            // getProtAlfa then adds tabprot_currprotint and tabprot_currprotstr to it.
            tabprot = MySQL.selectQuery(Database.DBAZI_NAME, querySel);
        }

        /** restituisce la progressiva numerica e alfanumerica convertite in string */
        getProtAlfa(tabprot, null, protdoc);

        // The map returned carries the stored counter plus the computed next number and its text
        // form.
        return tabprot;
    }

    /**
     * restituisce il numero o la progressiva alfanumerica per il documento corrente
     * @param mytabprot - parametri del numeratore
     * @param lastprot - numero progressivo corrente
     * @param protdoc - stringa da inserire nella progressiva alfanumerica
     */
    public static void getProtAlfa(MyHashMap mytabprot, Integer lastprot, String protdoc){

        // A null map, such as a failed lookup, is left alone.
        if (mytabprot == null)
            return;

        // Without an explicit number, the next number is last + 1. Example: tabprot_lastprot 41
        // gives tabprot_currprotint 42.
        if (lastprot != null)
            mytabprot.put("tabprot_currprotint", lastprot);
        else
            mytabprot.put("tabprot_currprotint", mytabprot.getInt("tabprot_lastprot") + 1);

        // A null protdoc becomes Globs.DEF_STRING, so prefix or suffix type 5 can concatenate it.
        if (protdoc == null)
            protdoc = Globs.DEF_STRING;

        /** progressiva alfanumerica */
        String protcurr;
        String protpref = Globs.DEF_STRING;

        // Prefix type 1 is free text, 2 is the year from its third character on, 3 the full year,
        // 4 the counter code and 5 protdoc. Type 2 needs a year at least two characters long.
        if (!mytabprot.getInt("tabprot_preftype").equals(0)) {

            if (mytabprot.getInt("tabprot_preftype").equals(1))
                protpref = protpref.concat(mytabprot.getString("tabprot_preftext"));
            else if (mytabprot.getInt("tabprot_preftype").equals(2))
                protpref = protpref.concat(mytabprot.getString("tabprot_anno").substring(2));
            else if (mytabprot.getInt("tabprot_preftype").equals(3))
                protpref = protpref.concat(mytabprot.getString("tabprot_anno"));
            else if (mytabprot.getInt("tabprot_preftype").equals(4))
                protpref = protpref.concat(mytabprot.getString("tabprot_code"));
            else if (mytabprot.getInt("tabprot_preftype").equals(5))
                protpref = protpref.concat(protdoc);

        }

        // Separator codes 1, 2 and 3 give "-", "_" and "/". Any other nonzero value adds nothing.
        if (!mytabprot.getInt("tabprot_prefchar").equals(0)) {

            if (mytabprot.getInt("tabprot_prefchar").equals(1))
                protpref = protpref.concat("-");
            else if (mytabprot.getInt("tabprot_prefchar").equals(2))
                protpref = protpref.concat("_");
            else if (mytabprot.getInt("tabprot_prefchar").equals(3))
                protpref = protpref.concat("/");

        }

        /**
         * se la lunghezza della progressiva è settata e il numero di cifre della
         * progressiva corrente è inferiore precede il numero con degli zeri
         */
        if (!mytabprot.getInt("tabprot_zeriprot").equals(Globs.DEF_INT) && mytabprot.getString("tabprot_currprotint").length() < mytabprot.getInt("tabprot_zeriprot"))
            protcurr = protpref.concat(Globs.justifyStr(mytabprot.getString("tabprot_currprotint"), '0', mytabprot.getInt("tabprot_zeriprot"), 1));
        else
            protcurr = protpref.concat(mytabprot.getString("tabprot_currprotint"));

        // protcurr now holds the prefix plus the number. The number is padded with '0' through
        // Globs.justifyStr up to tabprot_zeriprot characters when zeriprot differs from
        // Globs.DEF_INT and the number is shorter.
        if (!mytabprot.getInt("tabprot_suffchar").equals(0)) {

            if (mytabprot.getInt("tabprot_suffchar").equals(1))
                protcurr = protcurr.concat("-");
            else if (mytabprot.getInt("tabprot_suffchar").equals(2))
                protcurr = protcurr.concat("_");
            else if (mytabprot.getInt("tabprot_suffchar").equals(3))
                protcurr = protcurr.concat("/");

        }

        // The suffix uses the same codes as the prefix but is appended after the number and its
        // separator.
        if (!mytabprot.getInt("tabprot_sufftype").equals(0)) {

            if (mytabprot.getInt("tabprot_sufftype").equals(1))
                protcurr = protcurr.concat(mytabprot.getString("tabprot_sufftext"));
            else if (mytabprot.getInt("tabprot_sufftype").equals(2))
                protcurr = protcurr.concat(mytabprot.getString("tabprot_anno").substring(2));
            else if (mytabprot.getInt("tabprot_sufftype").equals(3))
                protcurr = protcurr.concat(mytabprot.getString("tabprot_anno"));
            else if (mytabprot.getInt("tabprot_sufftype").equals(4))
                protcurr = protcurr.concat(mytabprot.getString("tabprot_code"));
            else if (mytabprot.getInt("tabprot_sufftype").equals(5))
                protcurr = protcurr.concat(protdoc);

        }

        // Example: code "FT", preftype 4, prefchar 3, number 42 unpadded, suffchar 1, sufftype 5,
        // protdoc "A" gives "FT/42-A".
        mytabprot.put("tabprot_currprotstr", protcurr);
    }

    /**
     * esegue l'aggiornamento del numero protocollo delle nuove registrazioni,
     * ma solo se il numero registrazione è maggiore o uguale all'ultima progressiva
     * impostata in tabprot
     * @param tabprot_code - codice parametro progressivo
     * @param tabprot_anno - anno di riferimento progressivo
     * @param num - numero registrazione
     * @param isDelete - indica se sono in cancellazione
     * @return TRUE se l'impostazione della nuova progressiva è andata a buon fine
     */
    public static boolean setLastProt(String tabprot_code, String tabprot_anno, Integer num, boolean isDelete){

        // Without code and year there is no counter to update, so the method returns false.
        if (Globs.checkNullEmpty(tabprot_code) || Globs.checkNullEmpty(tabprot_anno))
            return false;

        /** LETTURA PARAMETRI DELLA PROGRESSIVA */
        MyHashMap mytabprot = getLastCurrProt(tabprot_code, tabprot_anno, null);

        // The lookup just above can insert the counter row if it is missing. A null result means
        // the lookup or insert failed.
        if (mytabprot != null) {
            Integer tabprot_lastprot = mytabprot.getInt("tabprot_lastprot");
            Integer tabprot_typenum = mytabprot.getInt("tabprot_typenum");
            Boolean tabprot_recupero = mytabprot.getBoolean("tabprot_recupero");

            // Only a number at or beyond the stored last counter changes it. Lower numbers leave
            // it untouched and still return true. num must not be null. Example: last 10, num 10
            // with recovery on stores 9. Type 2 outside deletion keeps 10. Otherwise num is
            // stored, for instance 12 for num 12.
            if (num.compareTo(tabprot_lastprot) >= 0) {

                /* se la progressiva è recuperabile e il numero è l'ultimo, torna al precedente */
                if (tabprot_recupero && num.equals(tabprot_lastprot))
                    num = num - 1;
                /* con numerazione di tipo 2, fuori dalla cancellazione, mantiene l'ultima progressiva */
                else if (!isDelete && tabprot_typenum.equals(2))
                    num = tabprot_lastprot;

                MyHashMap MyLinkdb = new MyHashMap();

                // Only tabprot_lastprot is updated, and on the row keyed by the same code and year
                // used for the lookup.
                MyLinkdb.put("tabprot_lastprot", num);

                String where = Globs.DEF_STRING;

                where = where.concat(" @AND tabprot_code = '" + tabprot_code + "'");
                where = where.concat(" @AND tabprot_anno = '" + tabprot_anno + "'");

                if (!where.isEmpty())
                    where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

                // An update failure reports false, and the number is left as it was.
                if (!MySQL.updateQuery("Gest_Mag", Database.DBAZI_NAME, "tabprot", MyLinkdb, where, true))
                    return false;

            }
        }
        else
            return false;

        return true;
    }

    /**
     * ricalcola mediante le aliquote e le percentuali sconto gli importi della
     * riga settati nel vettore
     * @param movmag - parametri doc. attuali
     */
    public static void ricalcola_importi(MyHashMap movmag){

        // All results start at Globs.DEF_DOUBLE and stay there when quantity or price is missing.
        Double impbase = Globs.DEF_DOUBLE;
        Double impnetto = Globs.DEF_DOUBLE;
        Double imporder = Globs.DEF_DOUBLE;
        Double prezzotmp = Globs.DEF_DOUBLE;
        Double impsconto = Globs.DEF_DOUBLE;
        // The base is the net-of-VAT unit price, which is reduced in place by the discounts.
        Double prezzo = movmag.getDouble("movmag_preznettiva");

        // Both quantity and price must differ from Globs.DEF_DOUBLE. Otherwise the three amounts
        // are written back as defaults.
        if (!movmag.getDouble("movmag_quantita").equals(Globs.DEF_DOUBLE) && !prezzo.equals(Globs.DEF_DOUBLE)) {

            /** calcola il prezzo netto dopo lo sconto */
            if (!movmag.getDouble("movmag_sconto_1").equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - prezzo * movmag.getDouble("movmag_sconto_1") / 100.0;
            // Discounts cascade, each applied to the already-discounted price. Example: 100 with
            // 10 then 5 gives 90 then 85.5, not 85.
            if (!movmag.getDouble("movmag_sconto_2").equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - prezzo * movmag.getDouble("movmag_sconto_2") / 100.0;
            if (!movmag.getDouble("movmag_sconto_3").equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - prezzo * movmag.getDouble("movmag_sconto_3") / 100.0;
            if (!movmag.getDouble("movmag_sconto_4").equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - prezzo * movmag.getDouble("movmag_sconto_4") / 100.0;

            // The discounted unit price is rounded to 4 decimals before the line total is
            // computed.
            prezzotmp = Globs.DoubleRound(prezzo, 4);
            prezzo = prezzotmp;

            /** calcola il totale dell'importo, soggetto all'IVA della riga */
            impnetto = Globs.DoubleRound((movmag.getDouble("movmag_quantita") * prezzo), 2);

            /** calcola l'importo senza lo sconto */
            imporder = (movmag.getDouble("movmag_quantita") * movmag.getDouble("movmag_preznettiva"));
            // The discount amount is the undiscounted total (quantity times the original price,
            // unrounded) minus the rounded net. Example: price 10, quantity 3, discount 10 gives
            // 30.0 - 27.0 = 3.0.
            if (!imporder.equals(Globs.DEF_DOUBLE))
                impsconto = imporder - impnetto;

            /** calcola l'importo lordo del riga */
            if (!impnetto.equals(Globs.DEF_DOUBLE) && movmag.containsKey("movmag_perciva") && !movmag.getDouble("movmag_perciva").equals(Globs.DEF_DOUBLE)) {
                /** calcola la percentuale */
                impbase = impnetto + impnetto * movmag.getDouble("movmag_perciva") / 100.0;

                // The gross amount adds VAT on the net total and rounds to 2. Example: net 27.0 at
                // 22 gives 27 + 5.94 = 32.94. Without a VAT rate, gross equals net.
                impbase = Globs.DoubleRound(impbase, 2);
            }
            else
                impbase = impnetto;
        }

        /** aggiorna gli importi nel vetrdoc */
        movmag.put("movmag_imponettiva", impnetto);
        // Writes into the caller's map, replacing any stored amounts.
        movmag.put("movmag_imposconto", impsconto);
        movmag.put("movmag_impolordiva", impbase);
    }

    /**
     * gestione invio notifiche documenti emessi
     * @param action - 0=nuovo, 1=modifica, 2=elimina
     * @param tabdoc - parametri causale documento
     * @param pardoc - parametri  notifiche
     * @param tesdoc - testata documento
     */
    public static boolean sendNotification(Context mycontext, int action, MyHashMap tabdoc, MyHashMap pardoc, MyHashMap tesdoc) {


        // Missing input means nothing to notify and is reported as success. Every later path also
        // returns true, so send failures only appear in logs.
        if (tabdoc == null || tabdoc.isEmpty())
            return true;

        if (pardoc == null || pardoc.isEmpty())
            return true;

        if (tesdoc == null || tesdoc.isEmpty())
            return true;

        /** lettura dati dell'utente che ha emesso il documento */
        MyHashMap utente = Globs.UTENTE;
        // Reused for several unrelated lookups below: sender user, mail settings, destination,
        // subject and agents.
        ArrayList<MyHashMap> arrUtenti;
        MyHashMap MyLinkdb;

        // A configured sender name replaces the current user, but only if that user exists in the
        // general database.
        if (!Globs.checkNullEmpty(pardoc.getString("pardoc_notif_usermitt"))) {

            arrUtenti = MySQL.selectQueryVett(Database.DBGEN_NAME, "SELECT * FROM utenti WHERE utenti_name = '" + pardoc.getString("pardoc_notif_usermitt") + "'");
            if (arrUtenti != null && !arrUtenti.isEmpty() && !arrUtenti.get(0).containsKey("errmex"))
                utente = arrUtenti.get(0);

        }

        /** prima mail dell'utente */
        String useremail = Globs.DEF_STRING;

        // Only the first "~"-separated address is used. Example: "a~b" gives "a", and a value
        // without "~" is used whole.
        String[] useremailsplit = utente.getString("utenti_email").split("~", -1);
        if (useremailsplit != null && useremailsplit.length > 0)
            useremail = useremailsplit[0];

        /** lettura dati mail utente valido */
        MyHashMap tabmail = null;
        // Mail settings come from tabmail for that address. If none are found, tabmail stays null
        // and the client and general mail sends are skipped.
        if (!Globs.checkNullEmpty(useremail)) {

            /** controlla se l'utente possiede dei parametri salvati di mail */
            arrUtenti = MySQL.selectQueryVett(Database.DBGEN_NAME, "SELECT * FROM tabmail WHERE tabmail_address = '" + useremail + "'");
            if (arrUtenti != null && !arrUtenti.isEmpty() && !arrUtenti.get(0).containsKey("errmex"))
                tabmail = arrUtenti.get(0);
        }

        /** riferimento alla destinazione merce */
        String messagedest = Globs.DEF_STRING;

        // A coded destination is looked up in varind, where subject type 1 uses varind_type 1 and
        // any other type uses 0. Subject type 2 never uses a coded destination.
        if (!tesdoc.getInt("tesdoc_typesogg").equals(2) && !Globs.checkNullEmpty(tesdoc.getString("tesdoc_coddes_1"))) {

            int varind_type = 0;

            if (tesdoc.getInt("tesdoc_typesogg").equals(1))
                varind_type = 1;

            arrUtenti = MySQL.selectQueryVett(Database.DBAZI_NAME, "SELECT * FROM varind WHERE varind_type = " + varind_type +
                    "  AND varind_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode") + " AND varind_code = '" + tesdoc.getString("tesdoc_coddes_1") + "'");
            if (arrUtenti != null && !arrUtenti.isEmpty() && !arrUtenti.get(0).containsKey("errmex")) {

                // Builds a multi-line block: name, then street and number, then postcode, town and
                // province in parentheses, each part only when present.
                messagedest = "\nDestinazione: " + arrUtenti.get(0).getString("varind_ragsoc");

                if (!arrUtenti.get(0).getString("varind_ragind").isEmpty()) {

                    messagedest = messagedest.concat("\n" + arrUtenti.get(0).getString("varind_ragind"));

                    // The street number is skipped when the street line already ends with it, so
                    // it is not printed twice.
                    if (!arrUtenti.get(0).getString("varind_ragnum").isEmpty() && !messagedest.endsWith(arrUtenti.get(0).getString("varind_ragnum")))
                        messagedest = messagedest.concat(", " + arrUtenti.get(0).getString("varind_ragnum"));

                }
                if (!arrUtenti.get(0).getString("varind_ragcom").isEmpty()) {

                    messagedest = messagedest.concat("\n");

                    if (!arrUtenti.get(0).getString("varind_ragcap").isEmpty())
                        messagedest = messagedest.concat(arrUtenti.get(0).getString("varind_ragcap") + " ");

                    messagedest = messagedest.concat(arrUtenti.get(0).getString("varind_ragcom"));


                    if (!arrUtenti.get(0).getString("varind_ragprv").isEmpty())
                        messagedest = messagedest.concat(" (" + arrUtenti.get(0).getString("varind_ragprv") + ")");

                }
            }

        }
        /** destinaz. abbinata direttamente al tesdoc */
        else if (!Globs.checkNullEmpty(tesdoc.getString("tesdoc_descdes_1"))) {
            // Used when the subject type is 2 or no destination code is set, taking the free-text
            // destination stored on the header.
            messagedest = "\nDestinazione: " + tesdoc.getString("tesdoc_descdes_1");
        }

        /** controlla il tipo di operazione */
        String oper = "Nuovo";
        // Any action other than 1 or 2 is reported as "Nuovo".
        if (action == 1)
            oper = "Modifica";
        else if (action == 2)
            oper = "Cancellazione";

        /** crea il messaggio di invio notifica email/sms/wa */
        String msg_mail = oper + " documento: \n" + Globs.getDocDesc(tesdoc.getString("tesdoc_code"), tesdoc.getDateDB("tesdoc_date"), tesdoc.getInt("tesdoc_num"), tesdoc.getString("tesdoc_group"), tesdoc.getInt("tesdoc_cliforcode"));
        // The mail text includes the destination block, while the SMS text below leaves it out to
        // stay shorter.
        msg_mail = msg_mail.concat("\nIntestatario: " + tesdoc.getString("tesdoc_clifordesc") + messagedest + "\nTotale: " + tesdoc.getDouble("tesdoc_impdoc")+"\n\n");
        msg_mail = msg_mail.concat("Saluti, " + Globs.AZIENDA.getString("azienda_ragsoc"));

        String msg_sms = oper + " documento: \n" + Globs.getDocDesc(tesdoc.getString("tesdoc_code"), tesdoc.getDateDB("tesdoc_date"), tesdoc.getInt("tesdoc_num"), tesdoc.getString("tesdoc_group"), tesdoc.getInt("tesdoc_cliforcode"));
        msg_sms = msg_sms.concat("\nIntestatario: " + tesdoc.getString("tesdoc_clifordesc") + "\nTotale: " + tesdoc.getDouble("tesdoc_impdoc")+"\n\n");
        msg_sms = msg_sms.concat("Saluti, " + Globs.AZIENDA.getString("azienda_ragsoc"));

        /**
         * NOTIFICHE PER CLIENTI/FORNITORI
         */
        do {

            /** esclude il tipo soggetto 2 */
            if (tesdoc.getInt("tesdoc_typesogg").equals(2))
                break;

            /** controlla se devo inviare la notifica in base al tipo del messaggio variazione del documento */
            if (! ((action == 0 && pardoc.getBoolean("pardoc_notifclf_docnew")) || (action == 1 && pardoc.getBoolean("pardoc_notifclf_docmod")) ||
                    (action == 2 && pardoc.getBoolean("pardoc_notifclf_docdel"))) )
                break;

            /** carica i parametri del Cliente per recuperare l'indirizzi mail/sms/wa */
            MyHashMap clifor = null;

            // Runs only when the subject type is not 2 and the pardoc flag for this action is set.
            // break leaves just this do/while(false) block, so agent and general notifications
            // still run.
            arrUtenti = MySQL.selectQueryVett(Database.DBAZI_NAME, "SELECT * FROM clifor WHERE clifor_codetype = " + tesdoc.getInt("tesdoc_typesogg") +
                    " AND clifor_code = " + tesdoc.getInt("tesdoc_cliforcode"));

            if (arrUtenti != null && !arrUtenti.isEmpty() && !arrUtenti.get(0).containsKey("errmex"))
                clifor = arrUtenti.get(0);

            if (clifor == null || clifor.isEmpty())
                break;

            // Client mail needs both the pardoc flag and sender mail settings.
            if (pardoc.getBoolean("pardoc_notifclf_mail") && tabmail != null) {

                /** indirizzo mail */
                String mailaddress = Globs.DEF_STRING;

                /** indirizzo per invio notifica */
                if (tabdoc != null) {

                    // Document type picks the address: 4, 7 or 8 use the invoice address, 1, 2 or
                    // 3 the order address, and 0 the quote address.
                    if (tabdoc.getInt("tabdoc_typedoc").equals(4) || tabdoc.getInt("tabdoc_typedoc").equals(7) || tabdoc.getInt("tabdoc_typedoc").equals(8))
                        mailaddress = clifor.getString("clifor_email_fat");
                    else if (tabdoc.getInt("tabdoc_typedoc").equals(1) || tabdoc.getInt("tabdoc_typedoc").equals(3) || tabdoc.getInt("tabdoc_typedoc").equals(2))
                        mailaddress = clifor.getString("clifor_email_ord");
                    else if (tabdoc.getInt("tabdoc_typedoc").equals(0))
                        mailaddress = clifor.getString("clifor_email_prv");
                }

                // An empty specific address falls back to the general client address.
                if (Globs.checkNullEmpty(mailaddress))
                    mailaddress = clifor.getString("clifor_email_gen");

                if (!mailaddress.isEmpty()) {

                    SendEmail smail = new SendEmail(tabmail);

                    // Nothing is sent when SendEmail built no values or has an empty account.
                    if (smail.mailvalues != null && !smail.mailvalues.getString(SendEmail.ACCOUNT).isEmpty()) {

                        smail.mailvalues.put(SendEmail.DESTIN_A, new String[]{mailaddress});
                        // The subject defaults to the new-document text and is replaced for modify
                        // and delete actions.
                        smail.mailvalues.put(SendEmail.OGGETTO, "Nuovo Documento");

                        if (action == 1)
                            smail.mailvalues.put(SendEmail.OGGETTO, "Modifica Documento");
                        else if (action == 2)
                            smail.mailvalues.put(SendEmail.OGGETTO, "Cancellazione Documento");

                        smail.mailvalues.put(SendEmail.TESTO, msg_mail);
                        // Subject type and code are attached to the message alongside recipient
                        // and text.
                        smail.mailvalues.put(SendEmail.CLIFORTYPE, tesdoc.getInt("tesdoc_typesogg"));
                        smail.mailvalues.put(SendEmail.CLIFORCODE, tesdoc.getInt("tesdoc_cliforcode"));

                        smail.sendMessage();
                    }
                }
            }

            /**
             * invia la notifica via SMS
             */
            if (pardoc.getBoolean("pardoc_notifclf_sms")) {

                String telnumber_sms = Globs.DEF_STRING;

                if (clifor != null) {
                    // The third phone field is preferred, and the fourth is used only when the
                    // third is empty.
                    if (!clifor.getString("clifor_telefono_3").isEmpty())
                        telnumber_sms = clifor.getString("clifor_telefono_3");
                    else if (!clifor.getString("clifor_telefono_4").isEmpty())
                        telnumber_sms = clifor.getString("clifor_telefono_4");
                }

                if (!telnumber_sms.isEmpty()) {

                    // Numbers without a leading "+" get "+39" prepended.
                    if (!telnumber_sms.startsWith("+"))
                        telnumber_sms = "+39".concat(telnumber_sms);

                    SmsAPI sms_notif = new SmsAPI(mycontext, utente);
                    String result_sms = null;

                    // Any reply other than "OK" is logged. A null reply throws inside the try, so
                    // it is logged through the catch with the exception message.
                    try {
                        result_sms = sms_notif.invio(telnumber_sms, msg_sms, null);

                        if (!result_sms.equalsIgnoreCase("OK"))
                            Log.e("GestMag", "Errore invio SMS di notifica! - " + result_sms);
                    }
                    catch (Exception err) {
                        if (result_sms == null)
                            Log.e("GestMag", "Errore invio SMS di notifica! - " + err.getMessage());
                        else if (!result_sms.equalsIgnoreCase("OK"))
                            Log.e("GestMag", "Errore invio SMS di notifica! - " + result_sms + " - " + err.getMessage());
                    }

                    // Called after the try/catch, so it runs whether or not sending failed.
                    sms_notif.finalize();
                }
            }


        }
        while(false);

        /**
         * NOTIFICHE PER AGENTI
         */
        do {

            /** controlla se devo inviare la notifica in base al tipo del messaggio variazione del documento */
            if (!((action == 0 && pardoc.getBoolean("pardoc_notifage_docnew")) || (action == 1 && pardoc.getBoolean("pardoc_notifage_docmod")) ||
                    (action == 2 && pardoc.getBoolean("pardoc_notifage_docdel"))))
                break;

            /** carica i parametri agenti per recuperare l'indirizzi mail/sms/wa */
            MyHashMap tabage = null;
            // Agent notifications use the agent code on the document header, and stop if no such
            // agent exists.
            arrUtenti = MySQL.selectQueryVett(Database.DBAZI_NAME, "SELECT * FROM tabage WHERE tabage_code = '" + tesdoc.getString("tesdoc_codage") + "'");

            if (arrUtenti != null && !arrUtenti.isEmpty() && !arrUtenti.get(0).containsKey("errmex"))
                tabage = arrUtenti.get(0);

            if (tabage == null || tabage.isEmpty())
                break;

            // Pass 1 targets the document's agent when the notification type is 0 or 2. Pass 2
            // targets the agent named in tabage_capoarea when the type is 1 or 2. Type 2 therefore
            // notifies both.
            for (int a = 1; a <= 2; a++) {

                /** indirizzo mail */
                String mailaddress = Globs.DEF_STRING;
                // Reset each pass, so pass 2 never reuses pass 1's recipients.
                String telnumber_sms = Globs.DEF_STRING;

                /**
                 * invia al venditore (tipo notifica 0 o 2)
                 */
                if (a == 1 && (pardoc.getInt("pardoc_notifage_type").equals(0) || pardoc.getInt("pardoc_notifage_type").equals(2))) {

                    /**
                     * indirizzo mail del venditore
                     */
                    if (pardoc.getBoolean("pardoc_notifage_mail")) {

                        // The first agent email is preferred, and the second is used only when the
                        // first is empty.
                        if (!tabage.getString("tabage_email_1").isEmpty())
                            mailaddress = tabage.getString("tabage_email_1");
                        else if (!tabage.getString("tabage_email_2").isEmpty())
                            mailaddress = tabage.getString("tabage_email_2");
                    }

                    // The number is collected when either SMS or the "wa" flag is set, but only
                    // the SMS flag triggers a send below.
                    if (pardoc.getBoolean("pardoc_notifage_sms") ||  pardoc.getBoolean("pardoc_notifage_wa")) {

                        if (!tabage.getString("tabage_telefono_3").isEmpty())
                            telnumber_sms = tabage.getString("tabage_telefono_3");
                        else if (!tabage.getString("tabage_telefono_4").isEmpty())
                            telnumber_sms = tabage.getString("tabage_telefono_4");
                    }
                }

                /**
                 * invia al responsabile di zona (tipo notifica 1 o 2)
                 */
                if (a == 2 && (pardoc.getInt("pardoc_notifage_type").equals(1) || pardoc.getInt("pardoc_notifage_type").equals(2))) {

                    /**
                     * indirizzo mail del capoarea
                     */
                    arrUtenti = MySQL.selectQueryVett(Database.DBAZI_NAME, "SELECT * FROM tabage WHERE tabage_code = '" + tabage.getString("tabage_capoarea") + "'");

                    // A failed or empty lookup leaves no area agent, and pass 2 sends nothing.
                    if (arrUtenti == null || arrUtenti.isEmpty() || arrUtenti.get(0).containsKey("errmex"))
                        arrUtenti = null;

                    MyHashMap tabage_capoarea = null;

                    if (arrUtenti != null)
                        tabage_capoarea = arrUtenti.get(0);

                    if (tabage_capoarea != null && !tabage_capoarea.isEmpty()) {
                        if (pardoc.getBoolean("pardoc_notifage_mail")) {

                            if (!tabage_capoarea.getString("tabage_email_1").isEmpty())
                                mailaddress = tabage_capoarea.getString("tabage_email_1");
                            else if (!tabage_capoarea.getString("tabage_email_2").isEmpty())
                                mailaddress = tabage_capoarea.getString("tabage_email_2");
                        }

                        if (pardoc.getBoolean("pardoc_notifage_sms") ||  pardoc.getBoolean("pardoc_notifage_wa")) {

                            if (!tabage_capoarea.getString("tabage_telefono_3").isEmpty())
                                telnumber_sms = tabage_capoarea.getString("tabage_telefono_3");
                            else if (!tabage_capoarea.getString("tabage_telefono_4").isEmpty())
                                telnumber_sms = tabage_capoarea.getString("tabage_telefono_4");
                        }

                    }
                }

                /**
                 * INVIO NOTIFICHE VIA MAIL
                 */
                if (pardoc.getBoolean("pardoc_notifage_mail")) {

                    // An empty address means this pass sends no mail.
                    if (!mailaddress.isEmpty()) {

                        SendEmail smail = new SendEmail(tabmail);

                        /** controllo di impostazione parametri mail */
                        if (smail.mailvalues != null && !smail.mailvalues.getString(SendEmail.ACCOUNT).isEmpty()) {

                            smail.mailvalues.put("nofindaddress", true);

                            smail.mailvalues.put(SendEmail.DESTIN_A, new String[]{mailaddress});
                            smail.mailvalues.put(SendEmail.OGGETTO, "Nuovo Documento");

                            if (action == 1)
                                smail.mailvalues.put(SendEmail.OGGETTO, "Modifica Documento");
                            else if (action == 2)
                                smail.mailvalues.put(SendEmail.OGGETTO, "Cancellazione Documento");

                            smail.mailvalues.put(SendEmail.TESTO, msg_mail);

                            // Subject references are attached only for subject types other than 2.
                            if (!tesdoc.getInt("tesdoc_typesogg").equals(2)) {
                                smail.mailvalues.put(SendEmail.CLIFORTYPE, tesdoc.getInt("tesdoc_typesogg"));
                                smail.mailvalues.put(SendEmail.CLIFORCODE, tesdoc.getInt("tesdoc_cliforcode"));
                            }

                            smail.sendMessage();

                        }
                    }
                }

                /**
                 * invio della notifica via SMS
                 */
                if (pardoc.getBoolean("pardoc_notifage_sms")) {

                    // The stored number is passed as is, with no "+" prefix added.
                    if (!telnumber_sms.isEmpty()) {

                        SmsAPI sms_notif = new SmsAPI(mycontext, utente);
                        String result_sms = null;

                        try {
                            result_sms = sms_notif.invio(telnumber_sms, msg_sms, null);

                            if (!result_sms.equalsIgnoreCase("OK"))
                                Log.e("GestMag", "Errore invio SMS di notifica! - " + result_sms);
                        }
                        catch (Exception err) {
                            if (result_sms == null)
                                Log.e("GestMag", "Errore invio SMS di notifica! - " + err.getMessage());
                            else if (!result_sms.equalsIgnoreCase("OK"))
                                Log.e("GestMag", "Errore invio SMS di notifica! - " + result_sms + " - " + err.getMessage());
                        }

                        sms_notif.finalize();
                    }
                }

            }

        }
        while(false);


        /**
         * NOTIFICHE GENERALI
         */
        do {

            /** controlla se devo inviare la notifica in base al tipo del messaggio variazione del documento */
            if (!((action == 0 && pardoc.getBoolean("pardoc_notifgen_docnew")) || (action == 1 && pardoc.getBoolean("pardoc_notifgen_docmod")) ||
                    (action == 2 && pardoc.getBoolean("pardoc_notifgen_docdel"))))
                break;

            /** invia tramite tabella utenti i tipi di notifica scelti */
            if (!Globs.checkNullEmpty(pardoc.getString("pardoc_notifgen_mail")) && tabmail != null) {

                // The comma-separated list goes out as one message to every address. A trailing
                // comma leaves an empty last entry.
                String[] split = pardoc.getString("pardoc_notifgen_mail").split(Pattern.quote(","), -2);

                if (split != null && split.length > 0) {

                    SendEmail smail = new SendEmail(tabmail);

                    if (smail.mailvalues != null && !smail.mailvalues.getString(SendEmail.ACCOUNT).isEmpty()) {

                        smail.mailvalues.put(SendEmail.DESTIN_A, split);
                        smail.mailvalues.put(SendEmail.OGGETTO, "Nuovo Documento");

                        if (action == 1)
                            smail.mailvalues.put(SendEmail.OGGETTO, "Modifica Documento");
                        else if (action == 2)
                            smail.mailvalues.put(SendEmail.OGGETTO, "Cancellazione Documento");

                        smail.mailvalues.put(SendEmail.TESTO, msg_mail);

                        if (!tesdoc.getInt("tesdoc_typesogg").equals(2)) {
                            smail.mailvalues.put(SendEmail.CLIFORTYPE, tesdoc.getInt("tesdoc_typesogg"));
                            smail.mailvalues.put(SendEmail.CLIFORCODE, tesdoc.getInt("tesdoc_cliforcode"));
                        }

                        smail.sendMessage();

                    }
                }
            }

            /**
             * invia la notifica via sms
             */
            if (!Globs.checkNullEmpty(pardoc.getString("pardoc_notifgen_sms"))) {

                // The whole configured string is passed as the destination of one SMS, without
                // splitting.
                String notif_sms = pardoc.getString("pardoc_notifgen_sms");

                if (!notif_sms.isEmpty()) {

                    SmsAPI sms = new SmsAPI(mycontext, utente);
                    String result_sms = null;

                    try {
                        result_sms = sms.invio(notif_sms, msg_sms, null);

                        if (!result_sms.equalsIgnoreCase("OK"))
                            Log.e("GestMag", "Errore invio SMS di notifica! - " + result_sms);
                    }
                    catch (Exception err) {
                        if (result_sms == null)
                            Log.e("GestMag", "Errore invio SMS di notifica! - " + err.getMessage());
                        else if (!result_sms.equalsIgnoreCase("OK"))
                            Log.e("GestMag", "Errore invio SMS di notifica! - " + result_sms + " - " + err.getMessage());
                    }

                    sms.finalize();
                }
            }

            /**
             * invio notifica via CHAT
             */
            if (!Globs.checkNullEmpty(pardoc.getString("pardoc_notifgen_chat"))) {

                // One chat row is written per comma-separated recipient. A trailing comma yields
                // an empty recipient after trim.
                String[] split = pardoc.getString("pardoc_notifgen_chat").split(Pattern.quote(","), -2);

                if (split != null && split.length > 0) {

                    // Date and time are taken once, so all recipients share the same send
                    // timestamp.
                    String chat_dtsend = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
                    String chat_time = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_TIME);

                    for (int i = 0; i < split.length; i++) {

                        MyLinkdb = new MyHashMap();
                        MyLinkdb.put("chat_usermitt", utente.getString("utenti_name"));
                        // Names are trimmed so "a, b" addresses "a" and "b".
                        MyLinkdb.put("chat_userdest", split[i].trim());
                        MyLinkdb.put("chat_dtsend", chat_dtsend);
                        MyLinkdb.put("chat_timesend", chat_time);
                        MyLinkdb.put("chat_dtrice", Globs.DEF_DATETIME);
                        MyLinkdb.put("chat_dtread", Globs.DEF_DATETIME);
                        MyLinkdb.put("chat_message", msg_mail);

                        // Insert results are not checked, so one failed chat row does not stop the
                        // rest.
                        MySQL.insertQuery("Gest_Mag", Database.DBGEN_NAME, "chat", MyLinkdb, true);
                    }
                }
            }

        }
        while(false);

        // The result does not reflect whether any notification was delivered.
        return true;
    }
}
