/*
 * Names the banchecc table, its column names as banchecc_ plus a suffix, and the int codes stored
 * by TIPOCC and STATO, whose vedi notes point to these groups. DB_TYPE is set from Database.DBAZI.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Banchecc {
	// Tipo Database
	public static int      DB_TYPE     = Database.DBAZI;

	// Nome Tabella
	public static final String  TABLE  = "banchecc";	
	
	// Elenco Colonne
	public static final String CODE = "banchecc_code";
	public static final String ABI = "banchecc_abi";
	public static final String CAB = "banchecc_cab";
	public static final String CODSIA = "banchecc_codsia";
	public static final String DESCRIPT = "banchecc_descript";
	public static final String TIPOCC = "banchecc_tipocc"; // vedi TIPOCC_
	public static final String CONTABIL_CC = "banchecc_contabil_cc";
	public static final String CONTABIL_SS = "banchecc_contabil_ss";
	public static final String CONTABIL_MM = "banchecc_contabil_mm";
	public static final String ESPMAX = "banchecc_espmax";
	public static final String FIRMAEMITT = "banchecc_firmaemitt";
	/**
	 * The Java name is CONTOORDIN, but the string is banchecc_contordin, one letter shorter; SQL
	 * sees only the string.
	 */
	public static final String CONTOORDIN = "banchecc_contordin";
	public static final String NUMAUTORIZ = "banchecc_numautoriz";
	public static final String DATAUTORIZ = "banchecc_datautoriz";
	public static final String NUMCONTO = "banchecc_numconto";
	public static final String IBAN = "banchecc_iban";
	public static final String BIC = "banchecc_bic";
	public static final String STATO = "banchecc_stato"; // vedi STATO_
	public static final String NOTE = "banchecc_note";

	// TIPOCC	
	public static final int TIPOCC_ORDINARIO = 0;
	/**
	 * TIPOCC codes run from 0 to 5 without gaps, so a stored value of 6 or more matches none of
	 * them.
	 */
	public static final int TIPOCC_SBF = 1;
	public static final int TIPOCC_SCOEFF = 2;
	public static final int TIPOCC_ANTIC = 3;
	public static final int TIPOCC_TRANS = 4;
	public static final int TIPOCC_GENERICO = 5;
	// STATO	
	public static final int STATO_APERTO = 0;
	/**
	 * STATO has two codes: 0 for APERTO and 1 for CHIUSO.
	 */
	public static final int STATO_CHIUSO = 1;

}
