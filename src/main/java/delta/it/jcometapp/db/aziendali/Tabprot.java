/*
 * Maps the tabprot table as column-name and code constants, with DB_TYPE linking it to
 * Database.DBAZI. The prefix and suffix settings share their code sets: the PREFSUFFTYPE codes
 * serve the PREFTYPE and SUFFTYPE columns, and the PREFSUFFCHAR codes serve PREFCHAR and SUFFCHAR.
 * One set of constants therefore covers both ends of a value.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Tabprot {
	public static final String TABLE = "tabprot";

	public static final String CODE           = "tabprot_code";
	public static final String DESCRIPT       = "tabprot_descript";
	public static final String TYPENUM        = "tabprot_typenum";   // tipo di numerazione
	/**
	 * TYPENUM codes run from 0 to 3 without gaps.
	 */
	public static final int TYPENUM_PROGRESSIVA = 0;
	public static final int TYPENUM_AUTOMATICA  = 1;
	public static final int TYPENUM_MANUALE     = 2;
	public static final int TYPENUM_PROGRNOCHECK= 3;
	public static final String ZERIPROT       = "tabprot_zeriprot";
	public static final String ANNO           = "tabprot_anno";
	public static final String LASTPROT       = "tabprot_lastprot";
	public static final String PREFTYPE       = "tabprot_preftype";
	/**
	 * These codes run from 0 to 5, with NULL at 0, so a PREFTYPE or SUFFTYPE column left at 0
	 * reads as the NULL code.
	 */
	public static final int PREFSUFFTYPE_NULL  = 0;
	public static final int PREFSUFFTYPE_TEXT  = 1;        //prefText
	public static final int PREFSUFFTYPE_ANNO2 = 2;
	public static final int PREFSUFFTYPE_ANNO4 = 3;
	public static final int PREFSUFFTYPE_PRTCODE = 4;      //cod tabprot
	public static final int PREFSUFFTYPE_DOCCODE = 5;      //cod tabdoc
	public static final String PREFCHAR       = "tabprot_prefchar";
	/**
	 * These codes run from 0 to 3 and also put NULL at 0.
	 */
	public static final int PREFSUFFCHAR_NULL      = 0;
	public static final int PREFSUFFCHAR_TRATTALT  = 1;
	public static final int PREFSUFFCHAR_TRATTBAS  = 2;
	public static final int PREFSUFFCHAR_SLASH     = 3;
	public static final String PREFTEXT       = "tabprot_preftext";
	public static final String SUFFTYPE       = "tabprot_sufftype";
	public static final String SUFFCHAR       = "tabprot_suffchar";
	public static final String SUFFTEXT       = "tabprot_sufftext";

	public static final String PROTPREC       = "tabprot_protprec";
	/**
	 * CURRPROTINT and CURRPROTSTR share one stem and differ only in their INT and STR suffixes.
	 */
	public static final String CURRPROTINT    = "tabprot_currprotint";
	public static final String CURRPROTSTR    = "tabprot_currprotstr";

	public static final String NOTE           = "tabprot_note";
	public static final String RECUPERO       = "tabprot_recupero";

	public static int DB_TYPE = Database.DBAZI;
}
