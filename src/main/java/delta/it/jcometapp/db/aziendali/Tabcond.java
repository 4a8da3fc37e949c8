/*
 * Names the tabcond table and its columns as String constants and keeps in DB_TYPE the Database
 * constant the table is tied to.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Tabcond {
	

	public final static String TABLE="tabcond";
    

    public final static  String CODE="tabcond_code";
    public final static  String COGNOME="tabcond_cognome";
    public final static  String NOME="tabcond_nome";
    public final static  String MATRICOLA="tabcond_matricola";
    public final static  String EMAIL="tabcond_email";
    public final static  String TELEFONO_1="tabcond_telefono_1";
    public final static  String TELEFONO_2="tabcond_telefono_2";
    public final static  String NOTE="tabcond_note";
    public final static  String DIRETTO="tabcond_diretto";
    public final static  String TARGA="tabcond_targa";
    
    /**
     * As in Pardoc, DB_TYPE is a non-final static set to Database.DBAZI, so it can be reassigned
     * at run time.
     */
    public static int DB_TYPE = Database.DBAZI;

	
}
