/*
 * Names the server table and the field keys of a version record, plus the int codes for enabling
 * and classifying an update. UpdateApp sends TABLE in its request and reads VERSION, DATEAGG,
 * DATEDISP and ABILAGG, comparing ABILAGG with ABILAGG_NO, from the parsed reply.
 */
package delta.it.jcometapp.utility.updates;

public class Versionapp {
    public static final String TABLE = "version_app";   // Nome tabella

    // Costanti campi del DB
    public static final String CODLIC = "codlic";
    public static final String CLIENTNAME = "clientname";
    public static final String APPNAME = "appname";
    public static final String VERSION = "version";
    public static final String DATEAGG = "dateagg";
    public static final String DATEDISP = "datedisp";
    public static final String NOTEAGG = "noteagg";
    public static final String URLAGG = "urlagg";
    /**
     * The keys must match the key text before " = " in the server reply.
     */
    public static final String ABILAGG = "abilagg";
    public static final String TYPEAGG = "typeagg";

    // Costanti flag abilita/blocca aggiornamento
    public static final int ABILAGG_NO = 0;
    /**
     * CheckUpdates only tests for ABILAGG_NO; any other value lets the update through.
     */
    public static final int ABILAGG_SI = 1;

    // Costanti flag tipologia aggiornamento
    public static final int TYPEAGG_FACOLT = 0;
    /**
     * The TYPEAGG codes double as indexes into TYPEAGG_ITEMS: 0 gives "Facoltativo" and 1 gives
     * "Obbligatorio".
     */
    public static final int TYPEAGG_OBBLIG = 1;

    // Descrizioni tipo aggiornamento
    public static String[] TYPEAGG_ITEMS = new String[]{
            "Facoltativo",
            "Obbligatorio"
    };
}
