/*
 * Names the arcmail table and its columns, plus two int codes, 0 and 1, grouped under the
 * operation-type heading with the TYPEMAIL_ prefix. This class declares no DB_TYPE field and
 * imports nothing.
 */
package delta.it.jcometapp.db.aziendali;

public class Arcmail {

	// Tipo di operazione
	public static final int     TYPEMAIL_SEND   = 0;
	/**
	 * The codes are plain ints, so a stored value other than 0 or 1 matches neither constant.
	 */
	public static final int     TYPEMAIL_RICE   = 1;

	// Nome Tabella
	public static final String  TABLE  = "arcmail";

	// Elenco Colonne

	public static final String  ID           = "arcmail_id";
	public static final String  UTENTE       = "arcmail_utente";
	public static final String  TYPEMAIL     = "arcmail_typemail";
	public static final String  DTMAIL       = "arcmail_dtmail";
	public static final String  MITTENTE     = "arcmail_mittente";
	public static final String  OGGETTO      = "arcmail_oggetto";
	public static final String  TESTO        = "arcmail_testo";
	public static final String  ALLEGFILE    = "arcmail_allegfile";
	public static final String  ALLEGNAME    = "arcmail_allegname";
	public static final String  ALLEGALTRI   = "arcmail_allegaltri";
	public static final String  ESITO        = "arcmail_esito";

}
