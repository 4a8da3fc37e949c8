/*
 * Names the arcsms table and its nine columns, with two groups of string codes: five OPER_ values
 * under the operation heading and four QUALITY_ values under the transmission-quality heading.
 * This class declares no DB_TYPE field.
 */
package delta.it.jcometapp.db.aziendali;

public class Arcsms {

	// Tipo di operazione
	public static final String  OPER_TEXT        = "TEXT";
	public static final String  OPER_MULTITEXT   = "MULTITEXT";
	public static final String  OPER_UCS2        = "UCS2";
	public static final String  OPER_MULTIUCS2   = "MULTIUCS2";
	public static final String  OPER_WAPPUSH     = "WAPPUSH";

	// Tipo di qualità di trasmissione
	public static final String  QUALITY_ALTA     = "N";
	public static final String  QUALITY_MEDIA    = "L";
	public static final String  QUALITY_BASSA    = "LL";
	public static final String  QUALITY_ESTERO   = "EE";

	// Nome Tabella
	public static final String  TABLE  = "arcsms";

	// Elenco Colonne

	public static final String  IDSPED        = "arcsms_idsped";
	public static final String  UTENTE        = "arcsms_utente";
	public static final String  DTSPED        = "arcsms_dtsped";
	public static final String  OPERATION     = "arcsms_operation";
	public static final String  DESTIN        = "arcsms_destin";
	public static final String  ALIAS         = "arcsms_alias";
	public static final String  QUALITY       = "arcsms_quality";
	public static final String  TESTO         = "arcsms_testo";
	public static final String  ESITO         = "arcsms_esito";

}
