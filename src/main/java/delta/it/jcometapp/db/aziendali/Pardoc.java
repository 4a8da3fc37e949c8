/*
 * Holds the schema names for the pardoc table as compile-time constants: the table name, one
 * String per column, and groups of int codes for the values that coded columns take. Callers build
 * queries and read rows through these names rather than writing literals, so renaming a column
 * only needs its String changed here. Column names are the table name, an underscore and the
 * lowercase constant name. Each int group covers a run of values starting at 0 with no gaps. The
 * only member that is not a constant is DB_TYPE, a mutable static.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

/**
 * All members are static and are read through the class name; an instance would carry no data of
 * its own.
 */
public class Pardoc {
    
	/**
	 * The table name is bare, while each column name carries it as a prefix, so these columns
	 * cannot share a name with the tabage_ or tabcond_ columns declared in the other classes here.
	 */
	public  final static  String TABLE="pardoc";
	
	/**
	 * ABIL_ codes run from 0 to 3. The class ties them to no column itself. Being compile-time
	 * constants, their values are copied into every class that reads them, so changing one means
	 * rebuilding those classes too.
	 */
	public final static int ABIL_ALL = 0;
	public final static int ABIL_DISABLE = 1;
	public final static int ABIL_INVISIBLE = 2;
	public final static int ABIL_OBBLIG = 3;
	
    /**
     * These Strings are exact column names and must match the database spelling character for
     * character; a mismatch only shows up when a query runs.
     */
    public final static  String CODE="pardoc_code";
    public final static  String DESCRIPT="pardoc_descript";
    public final static  String PASSWORD="pardoc_password";
	/**
	 * PASSWORD_ codes 0 to 2 are declared right after the PASSWORD column. The same int appears in
	 * many groups, for example 1 is also ESP_ADD and FLAGARCDOCS_AUT, so a value only means
	 * something when compared with the group of the column it was read from.
	 */
	public final static int  PASSWORD_NULL=0;
	public final static int  PASSWORD_USERCUR=1;
	public final static int  PASSWORD_USERALL=2;
    /**
     * Every constant from here to ABILXMLFTELIMP is a column name starting with pardoc_abil; this
     * class doesn't describe the values those columns hold.
     */
    public final static  String ABILDTDECPAG="pardoc_abildtdecpag";
    public final static  String ABILCODSPEDOC="pardoc_abilcodspedoc";
    public final static  String ABILTYPEROW="pardoc_abiltyperow";
    public final static  String ABILNOTE_1="pardoc_abilnote_1";
    public final static  String ABILNOTE_2="pardoc_abilnote_2";
    public final static  String ABILDTSCADENZA="pardoc_abildtscadenza";
    public final static  String ABILPAGAM="pardoc_abilpagam";
    public final static  String ABILIVA="pardoc_abiliva";
    public final static  String ABILPROTIVA="pardoc_abilprotiva";
    public final static  String ABILDTCONS="pardoc_abildtcons";
    public final static  String ABILCODESIVA="pardoc_abilcodesiva";
    public final static  String ABILVALUTA="pardoc_abilvaluta";
    public final static  String ABILDESTIN_1="pardoc_abildestin_1";
    public final static  String ABILDESTIN_2="pardoc_abildestin_2";
    public final static  String ABILVETT_1="pardoc_abilvett_1";
    public final static  String ABILVETT_2="pardoc_abilvett_2";
    public final static  String ABILDTRITMERCE="pardoc_abildtritmerce";
    public final static  String ABILDTTRASP="pardoc_abildttrasp";
    public final static  String ABILASPETTOBENI="pardoc_abilaspettobeni";
    public final static  String ABILTRASPCAUS="pardoc_abiltraspcaus";
    public final static  String ABILCODPORDOC="pardoc_abilcodpordoc";
    public final static  String ABILREGCON="pardoc_abilregcon";
    public final static  String ABILCOPIEDOC="pardoc_abilcopiedoc";
    public final static  String ABILCOMPARAT="pardoc_abilcomparat";
    public final static  String ABILBOLLOVIRT="pardoc_abilbollovirt";
    public final static  String ABILPESOLORDO="pardoc_abilpesolordo";
    public final static  String ABILPESONETTO="pardoc_abilpesonetto";
    public final static  String ABILCOLLI="pardoc_abilcolli";
    public final static  String ABILTAGLIA="pardoc_abiltaglia";
    public final static  String ABILCOLORE="pardoc_abilcolore";
    public final static  String ABILPREZZOLORDO="pardoc_abilprezzolordo";
    public final static  String ABILPREZZONETTO="pardoc_abilprezzonetto";
    public final static  String ABILSCONTO_1="pardoc_abilsconto_1";
    public final static  String ABILSCONTO_2="pardoc_abilsconto_2";
    public final static  String ABILSCONTO_3="pardoc_abilsconto_3";
    public final static  String ABILSCONTO_4="pardoc_abilsconto_4";
    public final static  String ABILTOTPEZZI="pardoc_abiltotpezzi";
    public final static  String ABILTOTPESO="pardoc_abiltotpeso";
    public final static  String ABILTOTCOLLI="pardoc_abiltotcolli";
    public final static  String ABILPEZZI="pardoc_abilpezzi";
    public final static  String ABILOMAGGIO="pardoc_abilomaggio";
    public final static  String ABILPERCPROVV="pardoc_abilpercprovv";
    public final static  String ABILSPESETRASP="pardoc_abilspesetrasp";
    public final static  String ABILSPESEINCASSO="pardoc_abilspeseincasso";
    public final static  String ABILSPESEASSIC="pardoc_abilspeseassic";
    public final static  String ABILSPESEVARIE="pardoc_abilspesevarie";
    public final static  String ABILSPESECONTRAS="pardoc_abilspesecontras";
    public final static  String ABILSPESEESCL="pardoc_abilspeseescl";
    public final static  String ABILTABPROVV="pardoc_abiltabprovv";
    public final static  String ABILTABSCONT="pardoc_abiltabscont";
    public final static  String ABILEFFETT="pardoc_abileffett";
    public final static  String ABILDTVALID="pardoc_abildtvalid";
    public final static  String ABILQUANTITA="pardoc_abilquantita";
    public final static  String ABILDTCOMPETENZA="pardoc_abildtcompetenza";
    public final static  String ABILKIT="pardoc_abilkit";
    public final static  String ABILSCONTFIX="pardoc_abilscontfix";
    public final static  String ABILCONDUCEN="pardoc_abilconducen";
    public final static  String ABILTITPOSS="pardoc_abiltitposs";
    public final static  String ABILFTELCODE="pardoc_abilftelcode";
    public final static  String ABILRIFDOC="pardoc_abilrifdoc";
    public final static  String ABILLISTIN="pardoc_abillistin";
    public final static  String ABILBANCAPP="pardoc_abilbancapp";
    public final static  String ABILABICAB="pardoc_abilabicab";
    public final static  String ABILAGGCLF="pardoc_abilaggclf";
    public final static  String ABILESPCLF="pardoc_abilespclf";
    public final static  String ABILINFOCLF="pardoc_abilinfoclf";
    public final static  String ABILAGENTE="pardoc_abilagente";
    public final static  String ABILMANDANTE="pardoc_abilmandante";
    public final static  String ABILARROTOND="pardoc_abilarrotond";
    public final static  String ABILDESCPRO="pardoc_abildescpro";
    public final static  String ABILIMPPAG="pardoc_abilimppag";
    public final static  String ABILINDICONTAB="pardoc_abilindicontab";
    public final static  String ABILGIACEN="pardoc_abilgiacen";
    public final static  String ABILUNITAMIS="pardoc_abilunitamis";
    public final static  String ABILGROUPDOC="pardoc_abilgroupdoc";
    public final static  String ABILCENTRICOSTO="pardoc_abilcentricosto";
    public final static  String ABILPROMOZIONI="pardoc_abilpromozioni";
    public final static  String ABILRITACCONTO="pardoc_abilritacconto";
    public final static  String ABILACCOMP="pardoc_abilaccomp";
    public final static  String ABILCONTRATTO="pardoc_abilcontratto";
    public final static  String ABILDEPOSITO="pardoc_abildeposito";
    public final static  String ABILRAGGRDDT="pardoc_abilraggrddt";
    public final static  String ABILVUOTICONS="pardoc_abilvuoticons";
    public final static  String ABILVUOTIRESI="pardoc_abilvuotiresi";
    public final static  String ABILRAGSOC="pardoc_abilragsoc";
    public final static  String ABILCLIFOR="pardoc_abilclifor";
    public final static  String ABILTESTATA="pardoc_abiltestata";
    public final static  String ABILPIEDE="pardoc_abilpiede";
    public final static  String ABILSCONTOPIEDE="pardoc_abilscontopiede";
    public final static  String ABILNUMLOTTO="pardoc_abilnumlotto";
    public final static  String ABILSTATUSORDER="pardoc_abilstatusorder";
    public final static  String ABILXMLFTELIMP="pardoc_abilxmlftelimp";
    
    public final static  String ARTMANDANTE="pardoc_artmandante";
    public final static  String ARTLISTIN="pardoc_artlistin";
    
    public final static  String ALFANUMCODEDOC="pardoc_alfanumcodedoc";
    
    
    public final static  String BILCODE="pardoc_bilcode";
    /**
     * COMMCODE, COMMPOS and COMMTYPE each come as a _1 and _2 pair of columns, while the COMMPOS_
     * and COMMTYPE_ code sets below carry no suffix, so one code set sits beside both columns of a
     * pair.
     */
    public final static  String COMMCODE_1="pardoc_commcode_1";
    public final static  String COMMCODE_2="pardoc_commcode_2";
    public final static  String COMMPOS_1="pardoc_commpos_1";
    public final static  String COMMPOS_2="pardoc_commpos_2";
    public final static  String COMMTYPE_1="pardoc_commtype_1";
    public final static  String COMMTYPE_2="pardoc_commtype_2";
    public final static  String COMMPRODAUTO="pardoc_commprodauto";

    /**
     * COMMPOS_ codes run 0 to 3 and COMMTYPE_ codes 0 to 2. A value of 3 is COMMPOS_FINE but
     * matches no COMMTYPE_ code at all.
     */
    public final static int COMMPOS_ANN1=0;
    public final static int COMMPOS_ANN2=1;
    public final static int COMMPOS_INIZ=2;
    public final static int COMMPOS_FINE=3;
 
    public final static int COMMTYPE_GEN=0;
    public final static int COMMTYPE_SOG=1;
    public final static int COMMTYPE_DOC=2;

    public final static  String DIMCOLDESCPRO="pardoc_dimcoldescpro";
    public final static  String DUPDATIPULI="pardoc_dupdatipuli";
    /**
     * ESPORD and ESPDDT are two columns followed by a single unsuffixed ESP_ code set running from
     * 0 to 2.
     */
    public final static  String ESPORD="pardoc_espord";
    public final static  String ESPDDT="pardoc_espddt";
    
    public final static int ESP_NULL =0;
    public final static int ESP_ADD =1;
    public final static int ESP_DEL=2;

    public final static  String NUMGIOSCADEN="pardoc_numgioscaden";
    public final static  String NUMGIOVALID="pardoc_numgiovalid";
    public final static  String FLAGPROVVIG="pardoc_flagprovvig";
    public final static  String FLAGQTANETTRESI="pardoc_flagqtanettresi";
    
    public final static  String FLAGPREZLIS="pardoc_flagprezlis";
    
    /**
     * Here NULL comes last at 2, after LORDO at 0 and NETTO at 1. A column left at 0 therefore
     * reads as FLAGPREZLIS_LORDO, not as the unset code.
     */
    public final static int FLAGPREZLIS_LORDO=0;
    public final static int FLAGPREZLIS_NETTO=1;
    public final static int FLAGPREZLIS_NULL=2;
    
    public final static  String COPIEDOC="pardoc_copiedoc";
    public final static  String DOCCORRELCODE="pardoc_doccorrelcode";
    public final static  String FILEASCII="pardoc_fileascii";
    public final static  String FLAGARCMODE="pardoc_flagarcmode";
    
    /**
     * FLAGARCMODE_ and FLAGARCDOCS_ both span 0 to 3. The same int 2 is FLAGARCMODE_NEW in one
     * column and FLAGARCDOCS_MAN in the other.
     */
    public static final  int FLAGARCMODE_MEX=0;
    public static final  int FLAGARCMODE_NUL=1;
    public static final  int FLAGARCMODE_NEW=2;
    public static final  int FLAGARCMODE_REP=3;
    
    public final static  String FLAGARCDOCS="pardoc_flagarcdocs";
    
    public final static int FLAGARCDOCS_NULL=0;
    public final static int FLAGARCDOCS_AUT=1;
    public final static int FLAGARCDOCS_MAN=2;
    public final static int FLAGARCDOCS_MANS=3;

    
    public final static  String FLAGDISTBASE="pardoc_flagdistbase";
    public final static  String FLAGMACELL="pardoc_flagmacell";
    
    public final static  String FLAGCONTAB="pardoc_flagcontab";

    
	public final static  String COORDILIST="pardoc_coordilist";
    public final static  String FLAGCOMCLF="pardoc_flagcomclf";
    
    /**
     * FLAGCOMCLF_ uses 0 to 2 with the same NULL, AUT, MAN order as the first three FLAGARCDOCS_
     * codes.
     */
    public final static int FLAGCOMCLF_NULL=0;
    public final static int FLAGCOMCLF_AUT=1;
    public final static int FLAGCOMCLF_MAN=2;
    
    public final static  String FLAGLISTINI="pardoc_flaglistini";
    
    /**
     * FLAGLISTINI_ codes run 0 to 3, with 0 as the NULL code.
     */
    public final static int FLAGLISTINI_NULL =0;
    public final static int FLAGLISTINI_ALLPROD=1;  
    public final static int FLAGLISTINI_RIGASEL=2;
    public final static int FLAGLISTINI_SAVEDOC=3;

    
 
    public final static  String FLAGPARTITE="pardoc_flagpartite";
    public final static  String FLAGEFFETTI="pardoc_flageffetti";
    public final static  String FLAGQTAZERO="pardoc_flagqtazero";
    
    /**
     * FLAGQTAZERO_ codes run 0 to 2, with 0 as the NULL code.
     */
    public final static int FLAGQTAZERO_NULL=0;
    public final static int FLAGQTAZERO_ALL=1;
    public final static int FLAGQTAZERO_NOPRINT=2;
    

    public final static  String TYPEPREZIVA="pardoc_typepreziva";
    
    
    /**
     * TYPEPREZIVA_ codes run 0 to 3; the extra spaces before the equals signs do not change the
     * values.
     */
    public final static int TYPEPREZIVA_NETTIVA  =0;
    public final static int TYPEPREZIVA_LORDIVA  =1;
    public final static int TYPEPREZIVA_NETTLORD  =2;
    public final static int TYPEPREZIVA_LORDNETT  =3;

    
    public final static  String TYPERICPROD="pardoc_typericprod";
    public final static  String MODERICPROD="pardoc_modericprod";
    
    
    /**
     * The MODERICPROD_ codes, 0 and 1, are declared before the TYPERICPROD_ codes, 0 to 2, which
     * is the reverse of the order of the two columns above.
     */
    public final static int MODERICPROD_CONT =0;
    public final static int MODERICPROD_INIZ =1;

    
    public final static int TYPERICPROD_CODE =0;
    public final static int TYPERICPROD_EQUIVAL =1;
    public final static int TYPERICPROD_BARCODE=2;
    
    public final static  String SAVEACTION="pardoc_saveaction";
    /**
     * Unlike most groups here, SAVEACTION_NULL is 1 and SAVEACTION_POPUP is 0. A column holding 0
     * therefore selects SAVEACTION_POPUP. The group still covers 0 to 4 with no gaps.
     */
    public final static int SAVEACTION_NULL  =1;
    public final static int SAVEACTION_POPUP  =0;
    public final static int SAVEACTION_PREVIEW=2;
    public final static int SAVEACTION_PRINT  =3;
    public final static int SAVEACTION_EXPORT  =4;
    
    
    public final static  String PRINTPREDEF="pardoc_printpredef";
    public final static  String ASPETTOBENI="pardoc_aspettobeni";
    public final static  String TRASPCAUS="pardoc_traspcaus";
    public final static  String ANNOTAZIONI_1="pardoc_annotazioni_1";
    public final static  String ANNOTAZIONI_2="pardoc_annotazioni_2";
    public final static  String DTTRASP="pardoc_dttrasp";
    
    /**
     * DTTRASP_, DTCONSPREDEF_ and DTRITMERCE_ share one layout: NULL 0, DTDOC 1, DTCUR 2.
     */
    public final static int DTTRASP_NULL=0;
    public final static int DTTRASP_DTDOC=1;
    public final static int DTTRASP_DTCUR=2;
    
    
    public final static  String DTCONSPREDEF="pardoc_dtconspredef";
   
    public final static int DTCONSPREDEF_NULL=0;
    public final static int DTCONSPREDEF_DTDOC=1;
    public final static int DTCONSPREDEF_DTCUR=2;
    
    
    
    public final static  String CONDUCEN="pardoc_conducen";
    public final static  String UTENTE="pardoc_utente";
    public final static  String UTIGROUP="pardoc_utigroup";
    
    public final static  String DTRITMERCE="pardoc_dtritmerce";
    
    public final static int DTRITMERCE_NULL=0;
    public final static int DTRITMERCE_DTDOC=1;
    public final static int DTRITMERCE_DTCUR=2;
    
    public final static  String NOTIF_USERMITT="pardoc_notif_usermitt";
    public final static  String NOTIFAGE_TYPE="pardoc_notifage_type";
    
    /**
     * NOTIFAGE_TYPE_ codes run 0 to 2 and are separate from the NOTIFAGE_ columns that follow.
     */
    public final static int NOTIFAGE_TYPE_AGE =0;
    public final static int NOTIFAGE_TYPE_CAPO =1;
    public final static int NOTIFAGE_TYPE_ALL =2;

    
    /**
     * The NOTIFAGE, NOTIFCLF and NOTIFGEN prefixes each name three DOCNEW, DOCMOD and DOCDEL
     * columns and three SMS, WA and MAIL columns. Only NOTIFGEN adds a CHAT column.
     */
    public final static  String NOTIFAGE_DOCNEW="pardoc_notifage_docnew";
    public final static  String NOTIFAGE_DOCMOD="pardoc_notifage_docmod";
    public final static  String NOTIFAGE_DOCDEL="pardoc_notifage_docdel";
    
    public final static  String NOTIFAGE_SMS="pardoc_notifage_sms";
	public final static  String NOTIFAGE_WA="pardoc_notifage_wa";
    public final static  String NOTIFAGE_MAIL="pardoc_notifage_mail";
    
    
    public final static  String NOTIFCLF_DOCNEW="pardoc_notifclf_docnew";
    public final static  String NOTIFCLF_DOCMOD="pardoc_notifclf_docmod";
    public final static  String NOTIFCLF_DOCDEL="pardoc_notifclf_docdel";
    
    public final static  String NOTIFCLF_SMS="pardoc_notifclf_sms";
	public final static  String NOTIFCLF_WA="pardoc_notifclf_wa";
    public final static  String NOTIFCLF_MAIL="pardoc_notifclf_mail";
    
    public final static  String NOTIFGEN_DOCNEW="pardoc_notifgen_docnew";
    public final static  String NOTIFGEN_DOCMOD="pardoc_notifgen_docmod";
    public final static  String NOTIFGEN_DOCDEL="pardoc_notifgen_docdel";
    
    public final static  String NOTIFGEN_SMS="pardoc_notifgen_sms";
	public final static  String NOTIFGEN_WA="pardoc_notifgen_wa";
    public final static  String NOTIFGEN_MAIL="pardoc_notifgen_mail";
    public final static  String NOTIFGEN_CHAT="pardoc_notifgen_chat";
    
    public final static  String CAMBIOSOGG="pardoc_cambiosogg";
    
    /**
     * CAMBIOSOGG_ codes run 0 to 2, with 0 as the NULL code.
     */
    public final static int CAMBIOSOGG_NULL=0;
    public final static int CAMBIOSOGG_CONF=1;
    public final static int CAMBIOSOGG_LOCK=2;
    
	public final static  String CHECKPIVACF="pardoc_checkpivacf";
	
    /**
     * CHECKPIVACF_, CHECKSCONT, CHECKPREZZ_ and CHECKDTDOC_ share one layout: NULL 0, NOLOCK 1,
     * LOCK 2. The value-1 code in the CHECKSCONT group is spelled CHECKSCONTZ_NOLOCK.
     */
    public final static int CHECKPIVACF_NULL=0;
    public final static int CHECKPIVACF_NOLOCK=1;
    public final static int CHECKPIVACF_LOCK=2;

	public final static  String CHECKSCONT="pardoc_checkscont";

    public final static int CHECKSCONT_NULL=0;
    public final static int CHECKSCONTZ_NOLOCK=1;
    public final static int CHECKSCONT_LOCK=2;

	public final static  String CHECKSCORTA="pardoc_checkscorta";
    
    /**
     * CHECKSCORTA_ has only two codes, 0 and 1, so any higher stored value matches none of them.
     */
    public final static int CHECKSCORTA_NULL=0;
    public final static int CHECKSCORTA_ABIL=1;
	
	public final static  String CHECKSCADEN="pardoc_checkscaden";
	
    /**
     * CHECKSCADEN_ keeps the 0 to 2 NULL, NOLOCK, LOCK layout and adds NOLOCKNOTE at 3 and
     * LOCKNOTE at 4.
     */
    public final static int CHECKSCADEN_NULL=0;
    public final static int CHECKSCADEN_NOLOCK=1;
    public final static int CHECKSCADEN_LOCK=2;
    public final static int CHECKSCADEN_NOLOCKNOTE=3;
    public final static int CHECKSCADEN_LOCKNOTE=4;

	public final static  String CHECKPREZZ="pardoc_checkprezz";

    public final static int CHECKPREZZ_NULL=0;
    public final static int CHECKPREZZ_NOLOCK=1;
    public final static int CHECKPREZZ_LOCK=2;

	public final static  String CHECKGIACEN="pardoc_checkgiacen";
    
    /**
     * CHECKGIACEN_ likewise keeps 0 to 2 and adds EQUIVNOLOCK at 3 and EQUIVLOCK at 4.
     */
    public final static int CHECKGIACEN_NULL=0;
    public final static int CHECKGIACEN_NOLOCK=1;
    public final static int CHECKGIACEN_LOCK=2;
    public final static int CHECKGIACEN_EQUIVNOLOCK=3;
    public final static int CHECKGIACEN_EQUIVLOCK=4;
    
    public final static  String CHECKDTSCAD="pardoc_checkdtscad";

    /**
     * CHECKDTSCAD_ also runs 0 to 3, but its codes after NULL are named after dates, DTDOC, DTSPED
     * and DTCONS, rather than after lock levels.
     */
    public final static int CHECKDTSCAD_NULL=0;
    public final static int CHECKDTSCAD_DTDOC=1;
    public final static int CHECKDTSCAD_DTSPED=2;
    public final static int CHECKDTSCAD_DTCONS=3;
    
    public final static  String CHECKDTDOC="pardoc_checkdtdoc";
    
    public final static int CHECKDTDOC_NULL=0;
    public final static int CHECKDTDOC_NOLOCK=1;
    public final static int CHECKDTDOC_LOCK=2;

    
    public final static  String INTESTDOCCODE="pardoc_intestdoccode";
    
    public final static  String COPYLASTDOC="pardoc_copylastdoc";
    
    /**
     * COPYLASTDOC_ codes run 0 to 2, with 0 as the NULL code.
     */
    public final static int COPYLASTDOC_NULL=0;
    public final static int COPYLASTDOC_ALLROWS=1;
    public final static int COPYLASTDOC_ARTROWS=2;
    
    
    public final static  String GESTPEZZI="pardoc_gestpezzi";
    
    /**
     * GESTPEZZI_ codes run 0 to 5 and start with PEZANAGART rather than a NULL code. A stored 4
     * here is GESTPEZZI_QTAZERO.
     */
    public final static int GESTPEZZI_PEZANAGART=0;
    public final static int GESTPEZZI_MOLTARTQTA=1;
    public final static int GESTPEZZI_QTAPESONETT=2;
    public final static int GESTPEZZI_QTAPESOLORD=3;
    public final static int GESTPEZZI_QTAZERO=4;
    public final static int GESTPEZZI_QTAUNO=5;
    
    
    public final static  String GESTQTA="pardoc_gestqta";
    
    /**
     * GESTQTA_ spans ten codes, 0 to 9. A stored 4 here is GESTQTA_PNXPEZZI, while the same 4 in
     * the GESTPEZZI column is GESTPEZZI_QTAZERO.
     */
    public final static int GESTQTA_PEZZI=0;
    public final static int GESTQTA_COLLI=1;
    public final static int GESTQTA_PESONETT=2;
    public final static int GESTQTA_PESOLORD=3;
    public final static int GESTQTA_PNXPEZZI=4;
    public final static int GESTQTA_PLXPEZZI=5;
    public final static int GESTQTA_VOLUME=6;
    public final static int GESTQTA_ZERO=7;
    public final static int GESTQTA_UNO=8;
    public final static int GESTQTA_SCORTA=9;

    
	public final static  String FLAGFIRMADOC="pardoc_flagfirmadoc";
    
    /**
     * FLAGFIRMADOC_ codes run 0 to 2, with 0 as the NULL code.
     */
    public final static int FLAGFIRMADOC_NULL=0;
    public final static int FLAGFIRMADOC_ABILFAC=1;
    public final static int FLAGFIRMADOC_ABILOBB=2;

   
	public final static  String CALCTOTPESO="pardoc_calctotpeso";
    
    /**
     * CALCTOTPESO_ codes run 0 to 5, with NULL at 0 followed by the SUM variants.
     */
    public final static int CALCTOTPESO_NULL=0;
    public final static int CALCTOTPESO_SUMPES=1;
    public final static int CALCTOTPESO_SUMPESQTA=2;
    public final static int CALCTOTPESO_SUMXPEZZI=3;
    public final static int CALCTOTPESO_SUMXCOLLI=4;
    public final static int CALCTOTPESO_SUMXQUANT=5;

   
	/**
	 * FLAGVUOTICONSQTA, TYPEADDROW, FLAGNEWLINE and REGCONDTSYS are column names with no int code
	 * set declared for them in this class.
	 */
	public final static  String FLAGVUOTICONSQTA="pardoc_flagvuoticonsqta";
	

	public final static  String TYPEADDROW="pardoc_typeaddrow";
	public final static  String FLAGNEWLINE="pardoc_flagnewline";
	
	
    public final static  String REGCONDTSYS="pardoc_regcondtsys";

    /**
     * DB_TYPE is the only non-final member. It starts as Database.DBAZI, but any class may
     * reassign it. Because it is not a compile-time constant, readers see its current value at run
     * time rather than a copy fixed when they were compiled.
     */
    public static int DB_TYPE = Database.DBAZI;

}
