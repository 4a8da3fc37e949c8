/*
 * Names the movmag table, its columns and its database category, plus the int codes for the
 * typemov, typesogg, promotype and statusorder columns. Several groups of columns share suffixes
 * to record one document reference each: code, group, date and num for the row's own document;
 * docorder for an order; origdoc for an originating document. Rows can be matched to giacen and
 * gialot through codepro, codedep and numlotto. The class has only constants and no methods, so
 * the codes here are the only shown meaning of each stored int.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Movmag 
{
	public static final String TABLE = "movmag";

	public static final String TYPEMOV = "movmag_typemov";
	/**
	 * Values for movmag_typemov: 0 ART, 1 COM, 2 EST.
	 */
	public static final int TYPEMOV_ART = 0;
	public static final int TYPEMOV_COM = 1;
	public static final int TYPEMOV_EST = 2;
	
	public static final String TYPESOGG = "movmag_typesogg"; //tipo soggetto per il docum
	/**
	 * Here the NULL case is 2, after CLI at 0 and FOR at 1. This order follows the movcon
	 * TIPOCONTO codes for CLI and FOR.
	 */
	public static final int TYPESOGG_CLI = 0;
	public static final int TYPESOGG_FOR = 1;
	public static final int TYPESOGG_NULL = 2;

    public static final String CODE = "movmag_code"; 
    public static final String GROUP = "movmag_group"; 
    public static final String DATE = "movmag_date"; 
    public static final String NUM = "movmag_num"; 
	public static final String CODEMOV = "movmag_codemov"; 
	/**
	 * These five docorder columns (code, num, date, riga, group) together point to one row of
	 * another document. They carry the riga suffix on top of the four used for the row's own
	 * document, so a lookup needs all five to reach a single line.
	 */
	public static final String CODEDOCORDER  = "movmag_codedocorder"; 
	public static final String NUMDOCORDER = "movmag_numdocorder";
	public static final String DTDOCORDER = "movmag_dtdocorder";
	public static final String RIGADOCORDER = "movmag_rigadocorder";
	public static final String GROUPDOCORDER = "movmag_groupdocorder";
		
    /**
     * Together with code, group, date and num above, riga picks out one line within a document.
     */
    public static final String RIGA = "movmag_riga"; 
    public static final String CODEDEP = "movmag_codedep"; 
	public static final String CODEPRO = "movmag_codepro"; 
    public static final String NUMLOTTO = "movmag_numlotto"; 
	public static final String NOTERIGA = "movmag_noteriga"; 
	public static final String QUANTITA = "movmag_quantita"; 

	public static final String PREZNETTIVA = "movmag_preznettiva"; 
	public static final String PREZLORDIVA = "movmag_prezlordiva"; 
	public static final String SCONTO_1 = "movmag_sconto_1"; 
	public static final String SCONTO_2 = "movmag_sconto_2"; 
	public static final String SCONTO_3 = "movmag_sconto_3"; 
	public static final String SCONTO_4 = "movmag_sconto_4";
	
	public static final String DESCPRO = "movmag_descpro";
	public static final String CODIVA = "movmag_codiva";
	public static final String INDICONTAB = "movmag_indicontab";
	public static final String PESOLORDO = "movmag_pesolordo";
	public static final String PESONETTO = "movmag_pesonetto";
	public static final String IMPONETTIVA = "movmag_imponettiva";
	public static final String IMPOLORDIVA = "movmag_impolordiva";
	public static final String NUMCOLLI = "movmag_numcolli";
	public static final String NUMEROSAL = "movmag_numerosal";
	public static final String IMPOSCONTO = "movmag_imposconto";
	
	public static final String DTCONS_1 = "movmag_dtcons_1";
	public static final String DTCONS_2 = "movmag_dtcons_2";
	public static final String TABSCONTOCLF = "movmag_tabscontoclf";
	public static final String TABPROVVCLF = "movmag_tabprovvclf";
	public static final String PERCPROVV = "movmag_percprovv";
	public static final String IMPOPROVV = "movmag_impoprovv";	
	
	public static final String UMMAGCOD = "movmag_ummagcod";
	public static final String UMMAGQTA = "movmag_ummagqta";
	public static final String UMMAGRPC = "movmag_ummagrpc";
	public static final String ASSORTPRO = "movmag_assortpro";
	public static final String TABSCONTOPRO = "movmag_tabscontopro";
	public static final String TABPROVVPRO = "movmag_tabprovvpro";
	
	/**
	 * Each of quantita and numpezzi has a second column ending in 2. Code reading one of them does
	 * not see the other.
	 */
	public static final String QUANTITA2 = "movmag_quantita2"; 	
	public static final String NUMPEZZI = "movmag_numpezzi";
	public static final String NUMPEZZI2 = "movmag_numpezzi2";
	public static final String TABTAGLIA = "movmag_tabtaglia";
	public static final String TABCOLORE = "movmag_tabcolore";
	public static final String OMAGGIO = "movmag_omaggio";
	public static final String SCONTOMAX = "movmag_scontomax";
	public static final String UNITAMIS = "movmag_unitamis"; //sigla unita di misura	

	public static final String PROMOCODE = "movmag_promocode";
	public static final String PROMOTYPE = "movmag_promotype";
	/**
	 * Unlike TYPESOGG, here NULL is 0, so zero means "none" in movmag_promotype but CLI in
	 * movmag_typesogg. Check which column a zero came from before treating it as empty.
	 */
	public static final int PROMOTYPE_NULL = 0;
	public static final int PROMOTYPE_PUNTI = 1;
	public static final int PROMOTYPE_PREMI = 2;
	
	public static final String PROMOPUNTI = "movmag_promopunti";
	
	public static final String STATUSGIAC = "movmag_statusgiac";
		
	public static final String STATUSORDER = "movmag_statusorder"; //se impegnato o scaricato da ordine
	/**
	 * Values for movmag_statusorder, from 0 NULL to 3 CONSAL. Only these four codes are defined
	 * here.
	 */
	public static final int STATUSORDER_NULL = 0;
	public static final int STATUSORDER_INORDI = 1;
	public static final int STATUSORDER_CONSAC = 2;
	public static final int STATUSORDER_CONSAL = 3;

	public static final String CLIFORCODE = "movmag_cliforcode"; //cod. cliente/fornitore per gestione contratto
	public static final String CONTRATTO = "movmag_contratto"; //cod. contratto per gestione
	
	public static final String DTSCADENZA = "movmag_dtscadenza"; //data scadenza

	public static final String CODELISTIN = "movmag_codelistin";
	public static final String COEFMOLTIP = "movmag_coefmoltip"; //dal listino
	/**
	 * The origdoc columns repeat the docorder pattern with five suffixes (code, num, date, group,
	 * riga), but they refer to a different document from the docorder group above.
	 */
	public static final String ORIGDOCCODE = "movmag_origdoccode";
	public static final String ORIGDOCNUM = "movmag_origdocnum";
	public static final String ORIGDOCDATE = "movmag_origdocdate";
	public static final String ORIGDOCGROUP = "movmag_origdocgroup";
	public static final String ORIGDOCRIGA = "movmag_origdocriga";
	
	/**
	 * Counts and amounts here pair up by suffix: vuoticons with impvuoticons, and vuotiresi with
	 * impvuotiresi. vuoticode has no amount column.
	 */
	public static final String VUOTICODE = "movmag_vuoticode";
	public static final String VUOTICONS = "movmag_vuoticons";
	public static final String IMPVUOTICONS = "movmag_impvuoticons";
	public static final String VUOTIRESI = "movmag_vuotiresi";
	public static final String IMPVUOTIRESI = "movmag_impvuotiresi";
	
    /**
     * Not final, so it is read at run time rather than copied into callers; it starts as
     * Database.DBAZI.
     */
    public static int DB_TYPE=Database.DBAZI;	

}
