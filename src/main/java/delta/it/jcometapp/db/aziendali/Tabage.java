/*
 * Names the tabage table and its columns as String constants, each column being the table name, an
 * underscore and the lowercase constant name, plus a two-value int code set for TYPERAPP.
 */
package delta.it.jcometapp.db.aziendali;

public class Tabage {

	public final static String TABLE="tabage";
    
    public final static String CODE="tabage_code";
    public final static String RAGSOC="tabage_ragsoc";
    public final static String RAGNUM="tabage_ragnum";
    public final static String RAGIND="tabage_ragind";
    public final static String RAGCAP="tabage_ragcap";
    public final static String RAGCOM="tabage_ragcom";
    public final static String RAGPRV="tabage_ragprv";
    public final static String RAGNAZ="tabage_ragnaz";
    public final static String ZONA="tabage_zona";
    
    /**
     * The contact columns come in numbered sets of different sizes: four TELEFONO, two EMAIL and
     * two FAX columns.
     */
    public final static String TELEFONO_1="tabage_telefono_1";
    public final static String TELEFONO_2="tabage_telefono_2";
    public final static String TELEFONO_3="tabage_telefono_3";
    public final static String TELEFONO_4="tabage_telefono_4";
    public final static String EMAIL_1="tabage_email_1";
    public final static String EMAIL_2="tabage_email_2";
    public final static String FAX_1="tabage_fax_1";
    public final static String FAX_2="tabage_fax_2";
    public final static String WEB="tabage_web";
    public final static String CODEFOR="tabage_codefor";
    public final static String DTRAPPINI="tabage_dtrappini";
    public final static String DTRAPPFIN="tabage_dtrappfin";
    public final static String NOTIF_DOC="tabage_notif_doc";
    public final static String ENASARCO="tabage_enasarco";
    public final static String CAPOAREA="tabage_capoarea";
    public final static String NOTE="tabage_note";
    
    public final static String TYPERAPP="tabage_typerapp";

    /**
     * TYPERAPP_ has only the codes 0 and 1. Unlike Pardoc and Tabcond, this class declares no
     * DB_TYPE.
     */
    public final static int TYPERAPP_NULL =0;
    public final static int TYPERAPP_ESCL =1;
	
}
