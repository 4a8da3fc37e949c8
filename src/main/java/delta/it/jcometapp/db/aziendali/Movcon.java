/*
 * Names the movcon table, its columns and its database category, along with the int codes stored
 * in the sezione, typepartita and tipoconto columns. The doc and rifdoc columns use the same four
 * suffixes (code, date, num, group), so a row can hold one document reference alongside a second
 * one.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

/**
 * 
 * tabella dei movimenti contabili
 * 
 */

public class Movcon
{
	public final static String TABLE = "movcon";

    public static final String DATE= "movcon_date";
    public static final String NUM= "movcon_num";
    public static final String DOCDATE= "movcon_docdate";
    public static final String DOCNUM= "movcon_docnum";
    public static final String DOCCODE= "movcon_doccode";
    public static final String DOCGROUP= "movcon_docgroup";
    public static final String CAUSCONTA= "movcon_causconta";
    public static final String NUMGIORNALE= "movcon_numgiornale";
    public static final String NOTERIGA= "movcon_noteriga";
    public static final String DTCOMPETENZA= "movcon_dtcompetenza";
    public static final String MASTRO= "movcon_mastro";
    public static final String CONTO= "movcon_conto";
    public static final String SOTTOCONTO= "movcon_sottoconto";
    public static final String SEZIONE= "movcon_sezione";
    /**
     * Values for movcon_sezione. Only 0 and 1 are defined, so any other stored value matches
     * neither constant.
     */
    public static final int SEZIONE_DARE = 0;
    public static final int SEZIONE_AVERE = 1;
    public static final String TYPEPARTITA= "movcon_typepartita";
    /**
     * Values for movcon_typepartita. CHIUSAFORCE is 2, separate from CHIUSA at 1, so a test for a
     * closed entry that compares only with TYPEPARTITA_CHIUSA will not match rows holding 2.
     */
    public static final int TYPEPARTITA_APERTA = 0;
    public static final int TYPEPARTITA_CHIUSA = 1;
    public static final int TYPEPARTITA_CHIUSAFORCE = 2;
    public static final String IMPORTO= "movcon_importo";
    public static final String VALCAMBIO= "movcon_valcambio";
    public static final String DESCSOTTOCONTO= "movcon_descsottoconto";
    public static final String TIPOCONTO= "movcon_tipoconto";
    /**
     * Values for movcon_tipoconto: 0 CLI, 1 FOR, 2 PCO. These match the CLI and FOR order of the
     * movmag TYPESOGG codes (0 and 1).
     */
    public static final int TIPOCONTO_CLI = 0;
    public static final int TIPOCONTO_FOR = 1;
    public static final int TIPOCONTO_PCO = 2;
    public static final String RIGA= "movcon_riga";
    public static final String RIFDOCCODE= "movcon_rifdoccode";
    public static final String RIFDOCDATE= "movcon_rifdocdate";
    public static final String RIFDOCNUM= "movcon_rifdocnum";
    public static final String RIFDOCGROUP= "movcon_rifdocgroup";
    
    /**
     * Not final and read at run time; it starts as Database.DBAZI.
     */
    public static int DB_TYPE=Database.DBAZI;	

}
