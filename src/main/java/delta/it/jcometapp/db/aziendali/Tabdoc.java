/*
 * Maps the tabdoc table: string constants give its column names, and int constants give the codes
 * for TYPEDOC, TYPEPREZ, REGIMECE and TRANSACE. Query code takes the names from here and compares
 * a value read from one of those columns with the codes of its own group. The groups reuse the
 * same small numbers, so a stored value means something only next to its column: 0 is PREVENTIVO
 * in TYPEDOC, LISTCLIFOR in TYPEPREZ and NOTCE in both REGIMECE and TRANSACE. DB_TYPE links the
 * table to Database.DBAZI.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Tabdoc {
	public static final String TABLE = "tabdoc";

	public static final String CODE                = "tabdoc_code";
	public static final String DESCRIPT            = "tabdoc_descript";
	public static final String TYPEDOC             = "tabdoc_typedoc";
	/**
	 * TYPEDOC codes 0 to 12 run without gaps, and the next block starts at 50, so a stored value
	 * from 13 to 49 matches no constant here.
	 */
	public static final int TYPEDOC_PREVENTIVO     = 0;
	public static final int TYPEDOC_ORDINE         = 1;
	public static final int TYPEDOC_BOLLA          = 2;
	public static final int TYPEDOC_DDT            = 3;
	public static final int TYPEDOC_FATTURA        = 4;
	public static final int TYPEDOC_SCONTRINO      = 5;
	public static final int TYPEDOC_CORRISPETTIVO  = 6;
	public static final int TYPEDOC_NOTACREDITO    = 7;
	public static final int TYPEDOC_NOTADEBITO     = 8;
	public static final int TYPEDOC_INVENTARIO     = 9;
	public static final int TYPEDOC_INTERNO        = 10;
	public static final int TYPEDOC_RAPPORTINT     = 11;
	public static final int TYPEDOC_DOCDOCNUM      = 12;

	/**
	 * TYPEDOC_DOCPAGNUM and TYPEDOC_BONIFICO share the value 50, so a stored 50 compares equal to
	 * both, and a switch over TYPEDOC can use only one of them as a case label; this block runs
	 * from 50 to 56.
	 */
	public static final int TYPEDOC_DOCPAGNUM        = 50;	// fuori standard
	public static final int TYPEDOC_BONIFICO         = 50;
	public static final int TYPEDOC_CONTANTE         = 51;
	public static final int TYPEDOC_INSOLUTO         = 52;
	public static final int TYPEDOC_RIEPEFFETTO      = 53;
	public static final int TYPEDOC_RIMDIRETTA       = 54;
	public static final int TYPEDOC_RIBA             = 55;
	public static final int TYPEDOC_TRATTA           = 56;

	public static final String TYPEPREZ                   = "tabdoc_typeprez";
	/**
	 * TYPEPREZ codes run from 0 to 14 without gaps and in the order the constants are listed.
	 */
	public static final int TYPEPREZ_LISTCLIFOR           = 0;
	public static final int TYPEPREZ_LISTAZIEND           = 1;
	public static final int TYPEPREZ_ULTPREZDOC           = 2;
	public static final int TYPEPREZ_ULTPREZACQ           = 3;
	public static final int TYPEPREZ_ULTPREZVEN           = 4;
	public static final int TYPEPREZ_COSTOINVE            = 5;
	public static final int TYPEPREZ_PREZMEDACQ           = 6;
	public static final int TYPEPREZ_PREZMEDVEN           = 7;
	public static final int TYPEPREZ_PREZMEDRESFOR        = 8;
	public static final int TYPEPREZ_PREZMEDRESCLI        = 9;
	public static final int TYPEPREZ_PREZMEDINPROD        = 10;
	public static final int TYPEPREZ_PREZMEDDAPROD        = 11;
	public static final int TYPEPREZ_PREZMEDDIMIN         = 12;
	public static final int TYPEPREZ_PREZMEDAUMEN         = 13;
	public static final int TYPEPREZ_PREZMEDSCARTI        = 14;

	public static final String CODECAUSMAG         = "tabdoc_codecausmag";
	public static final String CODECAUSCON         = "tabdoc_codecauscon";
	public static final String CODEPROT            = "tabdoc_codeprot";
	/**
	 * CONTRMERCI stands alone. The seven column groups after it each come as a triple with the
	 * suffixes _CC, _SS and _MM, twenty-one columns in all, so adding a group here means adding
	 * three names.
	 */
	public static final String CONTRMERCI          = "tabdoc_contrmerci";
	public static final String CONTRSPETRA_CC      = "tabdoc_contrspetra_cc";
	public static final String CONTRSPETRA_SS      = "tabdoc_contrspetra_ss";
	public static final String CONTRSPETRA_MM      = "tabdoc_contrspetra_mm";
	public static final String CONTRSPEESC_CC      = "tabdoc_contrspeesc_cc";
	public static final String CONTRSPEESC_SS      = "tabdoc_contrspeesc_ss";
	public static final String CONTRSPEESC_MM      = "tabdoc_contrspeesc_mm";
	public static final String CONTRINCASS_CC      = "tabdoc_contrincass_cc";
	public static final String CONTRINCASS_SS      = "tabdoc_contrincass_ss";
	public static final String CONTRINCASS_MM      = "tabdoc_contrincass_mm";
	public static final String CONTRRITACC_CC      = "tabdoc_contrritacc_cc";
	public static final String CONTRRITACC_SS      = "tabdoc_contrritacc_ss";
	public static final String CONTRRITACC_MM      = "tabdoc_contrritacc_mm";
	public static final String CONTROMAGGI_CC      = "tabdoc_contromaggi_cc";
	public static final String CONTROMAGGI_SS      = "tabdoc_contromaggi_ss";
	public static final String CONTROMAGGI_MM      = "tabdoc_contromaggi_mm";
	public static final String CONTRSCONTI_CC      = "tabdoc_contrsconti_cc";
	public static final String CONTRSCONTI_SS      = "tabdoc_contrsconti_ss";
	public static final String CONTRSCONTI_MM      = "tabdoc_contrsconti_mm";
	public static final String CONTRSPEACC_CC      = "tabdoc_contrspeacc_cc";
	public static final String CONTRSPEACC_SS      = "tabdoc_contrspeacc_ss";
	public static final String CONTRSPEACC_MM      = "tabdoc_contrspeacc_mm";
	public static final String IVASPEESC           = "tabdoc_ivaspeesc";
	public static final String REGIMECE            = "tabdoc_regimece";	//regimeDoganale
	/**
	 * REGIMECE codes run from 0 to 6, with NOTCE at 0. TRANSACE below also has a NOTCE code of 0,
	 * but its other numbers mean different things, so the two columns must not be compared with
	 * each other's codes.
	 */
	public static final int REGIMECE_NOTCE         = 0;
	public static final int REGIMECE_SPEDIZDEF     = 1;
	public static final int REGIMECE_SPEDIZTEMP    = 2;
	public static final int REGIMECE_RISPEDIZIONE  = 3;
	public static final int REGIMECE_INTRODDEF     = 4;
	public static final int REGIMECE_INTRODTEMP    = 5;
	public static final int REGIMECE_RIINTRODUZIONE= 6;
	public static final String TRANSACE            = "tabdoc_transace";
	/**
	 * TRANSACE codes run from 0 to 9 without gaps, and ALTRE takes the highest value, 9.
	 */
	public static final int TRANSACE_NOTCE         = 0;
	public static final int TRANSACE_ACQVEN        = 1;
	public static final int TRANSACE_RESTMERCE     = 2;
	public static final int TRANSACE_AIUTIGOV      = 3;
	public static final int TRANSACE_LAVRIPPRE     = 4;
	public static final int TRANSACE_LAVRIPPOST    = 5;
	public static final int TRANSACE_TRASFPRO      = 6;
	public static final int TRANSACE_PROGRINTERGOV = 7;
	public static final int TRANSACE_MATERCOSTR    = 8;
	public static final int TRANSACE_ALTRE         = 9;

	/**
	 * FTELCODEDOC and FTELCODEPAG are plain columns and have no code constants in this class.
	 */
	public static final String FTELCODEDOC         = "tabdoc_ftelcodedoc";
	public static final String FTELCODEPAG         = "tabdoc_ftelcodepag";
	public static final String NOTE                = "tabdoc_note";

	/**
	 * Public and not final, so it can be reassigned while the program runs, and each class that
	 * reads Tabdoc.DB_TYPE sees the new value.
	 */
	public static int DB_TYPE = Database.DBAZI;
}
