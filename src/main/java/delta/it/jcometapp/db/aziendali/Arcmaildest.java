/*
 * Names the arcmaildest table and its five columns, plus three recipient-type int codes, 0 to 2,
 * that share the TYPEDEST_ prefix with the TYPEDEST column. This class declares no DB_TYPE field.
 */
package delta.it.jcometapp.db.aziendali;

public class Arcmaildest {

	// Tipo di destinatario
	public static final int     TYPEDEST_A       = 0;
	public static final int     TYPEDEST_CC      = 1;
	public static final int     TYPEDEST_CCN     = 2;

	// Nome Tabella
	public static final String  TABLE  = "arcmaildest";

	// Elenco Colonne

	public static final String  IDMAIL       = "arcmaildest_idmail";
	public static final String  MAILDEST     = "arcmaildest_maildest";
	public static final String  CLIFORTYPE   = "arcmaildest_clifortype";
	public static final String  CLIFORCODE   = "arcmaildest_cliforcode";
	public static final String  TYPEDEST     = "arcmaildest_typedest";

}
