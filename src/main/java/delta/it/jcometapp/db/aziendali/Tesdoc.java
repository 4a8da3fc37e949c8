/*
 * Maps the tesdoc table: string constants name each column, and int constants give the codes for
 * TYPESOGG, SCPIEDEGEN and RAGGRDDT. Query code takes the names from here, and a value read from
 * one of those three columns is compared with the codes of its own group. Several columns come as
 * numbered pairs, or as sets that share a suffix pattern with other columns. DB_TYPE links the
 * table to Database.DBAZI.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Tesdoc {
	public static final String TABLE = "tesdoc";

	public static final String CODE             = "tesdoc_code";
	public static final String NUM              = "tesdoc_num";
	public static final String DATE             = "tesdoc_date";
	public static final String GROUP            = "tesdoc_group";
	public static final String CODMOVMAG        = "tesdoc_codmovmag";
	public static final String CLIFORCODE       = "tesdoc_cliforcode";
	public static final String CLIFORDESC       = "tesdoc_clifordesc";
	/**
	 * DESCDES, CODDES, ANNOTAZIONI, CODVETT, DTCONS and ESCPAGDOC each come as a _1 and a _2
	 * column in the same row.
	 */
	public static final String DESCDES_1        = "tesdoc_descdes_1";
	public static final String DESCDES_2        = "tesdoc_descdes_2";
	public static final String CODDES_1         = "tesdoc_coddes_1";
	public static final String CODDES_2         = "tesdoc_coddes_2";
	public static final String VALUTADOC        = "tesdoc_valutadoc";
	public static final String VALCAMBIODOC     = "tesdoc_valcambiodoc";
	public static final String ANNOTAZIONI_1    = "tesdoc_annotazioni_1";
	public static final String ANNOTAZIONI_2    = "tesdoc_annotazioni_2";
	public static final String IVACOMPRESA      = "tesdoc_ivacompresa";
	public static final String IMPIVA           = "tesdoc_impiva";
	public static final String BOLLOIMPO        = "tesdoc_bolloimpo";
	public static final String BOLLOFLAG        = "tesdoc_bolloflag";
	public static final String CODSPEDOC        = "tesdoc_codspedoc";
	public static final String ADDSPEDOC        = "tesdoc_addspedoc";
	public static final String TYPESOGG         = "tesdoc_typesogg";	//tipo soggetto
	/**
	 * TYPESOGG_NULL is 2, not 0 as the NULL codes are in Tabiva and Tabprot, so an integer column
	 * left at 0 reads as TYPESOGG_CLI. Code that means NULL has to store 2.
	 */
	public static final int TYPESOGG_CLI        = 0;
	public static final int TYPESOGG_FOR        = 1;
	public static final int TYPESOGG_NULL       = 2;
	public static final String ARROTDOC         = "tesdoc_arrotdoc";
	public static final String ASPETTOBENI      = "tesdoc_aspettobeni";
	public static final String CODEMEZZO        = "tesdoc_codemezzo";
	public static final String CHECKSCONTRINO   = "tesdoc_checkscontrino";
	public static final String CODESIVADOC      = "tesdoc_codesivadoc";
	public static final String NUMCONTO         = "tesdoc_numconto";
	public static final String SPESETRASP       = "tesdoc_spesetrasp";
	public static final String SPESEINCASSO     = "tesdoc_speseincasso";
	public static final String SPESEASSIC       = "tesdoc_speseassic";
	public static final String SPESECONTRAS     = "tesdoc_spesecontras";
	public static final String SPESEVARIE       = "tesdoc_spesevarie";
	public static final String SPESEESCL        = "tesdoc_speseescl";
	public static final String SPESEIVA         = "tesdoc_speseiva";
	public static final String SCPIEDEGEN       = "tesdoc_scpiedegen";
	/**
	 * SCPIEDEGEN holds 0 or 1, and its two codes carry the same PERC and IMPO endings as the
	 * SCPIEDEPERC and SCPIEDEIMPO columns that follow.
	 */
	public static final int SCPIEDEGEN_PERC        = 0;
	public static final int SCPIEDEGEN_IMPO        = 1;
	public static final String SCPIEDEPERC      = "tesdoc_scpiedeperc";
	public static final String SCPIEDEIMPO      = "tesdoc_scpiedeimpo";
	public static final String TOTPEZZI         = "tesdoc_totpezzi";
	public static final String TOTPESOLORDO     = "tesdoc_totpesolordo";
	public static final String TOTPESONETTO     = "tesdoc_totpesonetto";
	public static final String TOTCOLLI         = "tesdoc_totcolli";
	public static final String TOTPALLET        = "tesdoc_totpallet";
	public static final String TOTPALLSVR       = "tesdoc_totpallsvr";
	public static final String CODAGE           = "tesdoc_codage";
	public static final String TIMERITMERCE     = "tesdoc_timeritmerce";
	public static final String RITIMPORTO       = "tesdoc_ritimporto";
	public static final String TIMETRASP        = "tesdoc_timetrasp";
	public static final String CODVETT_1        = "tesdoc_codvett_1";
	public static final String CODVETT_2        = "tesdoc_codvett_2";
	public static final String DTCONS_1         = "tesdoc_dtcons_1";
	public static final String DTCONS_2         = "tesdoc_dtcons_2";
	public static final String IMPPAG           = "tesdoc_imppag";
	/**
	 * IMPPAG has a plain column plus _CC, _SS and _MM variants, the same three suffixes that
	 * Tabdoc uses for its CONTR column groups.
	 */
	public static final String IMPPAG_CC        = "tesdoc_imppag_cc";
	public static final String IMPPAG_SS        = "tesdoc_imppag_ss";
	public static final String IMPPAG_MM        = "tesdoc_imppag_mm";
	public static final String CODPAG           = "tesdoc_codpag";
	public static final String IMPDOC           = "tesdoc_impdoc";
	public static final String ESCPAGDOC_1      = "tesdoc_escpagdoc_1";
	public static final String ESCPAGDOC_2      = "tesdoc_escpagdoc_2";
	public static final String DTDECPAG         = "tesdoc_dtdecpag";
	public static final String CODREGIVA        = "tesdoc_codregiva";
	public static final String ART73            = "tesdoc_art73";
	public static final String CAUSCONTA        = "tesdoc_causconta";
	public static final String DTCOMPETENZA     = "tesdoc_dtcompetenza";
	public static final String DTREGCON         = "tesdoc_dtregcon";
	public static final String NUMREGCON        = "tesdoc_numregcon";
	/**
	 * The four GENDOC columns, and the four RIFDOC columns further down, carry the GROUP, CODE,
	 * DATE and NUM endings of this table's first four columns, so each set holds the same four
	 * fields a tesdoc row keeps in GROUP, CODE, DATE and NUM.
	 */
	public static final String GENDOCGROUP      = "tesdoc_gendocgroup";
	public static final String GENDOCCODE       = "tesdoc_gendoccode";
	public static final String GENDOCDATE       = "tesdoc_gendocdate";
	public static final String GENDOCNUM        = "tesdoc_gendocnum";
	public static final String UTLASTAGG        = "tesdoc_utlastagg";
	public static final String DTLASTAGG        = "tesdoc_dtlastagg";
	public static final String DTTRASP          = "tesdoc_dttrasp";
	public static final String DTRITMERCE       = "tesdoc_dtritmerce";
	public static final String DTCONFEVAS       = "tesdoc_dtconfevas";
	public static final String DTCONFORD        = "tesdoc_dtconford";
	public static final String CODEMEPA         = "tesdoc_codemepa";
	public static final String DTVALID          = "tesdoc_dtvalid";
	public static final String RAGGRDDT         = "tesdoc_raggrddt";
	/**
	 * RAGGRDDT codes run from 0 to 2, with SI at 0, so a column left at 0 reads as SI, not NO.
	 */
	public static final int RAGGRDDT_SI         = 0;
	public static final int RAGGRDDT_NO         = 1;
	public static final int RAGGRDDT_SOSP       = 2;
	public static final String CONDUCEN         = "tesdoc_conducen";
	public static final String RIFDOCGROUP      = "tesdoc_rifdocgroup";
	public static final String RIFDOCCODE       = "tesdoc_rifdoccode";
	public static final String RIFDOCDATE       = "tesdoc_rifdocdate";
	public static final String RIFDOCNUM        = "tesdoc_rifdocnum";
	public static final String SENDMAILDT       = "tesdoc_sendmaildt";
	public static final String SENDMAILID       = "tesdoc_sendmailid";
	public static final String SENDSERVER       = "tesdoc_sendserver";
	public static final String TOTOMAGGI        = "tesdoc_totomaggi";
	public static final String COPIEDOC         = "tesdoc_copiedoc";

	/**
	 * Public and not final, so any code may reassign it, and every reader of Tesdoc.DB_TYPE sees
	 * the change.
	 */
	public static int DB_TYPE = Database.DBAZI;
}
