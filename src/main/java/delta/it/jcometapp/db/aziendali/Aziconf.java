/*
 * Describes the aziconf table: its name, its column names as aziconf_ plus a suffix, and the int
 * codes that some columns store, each code group under a heading that names its column. Columns
 * with a trailing vedi note point to the prefix of their code group, such as TYPENUMCLIFOR_ for
 * both TYPENUMCLI and TYPENUMFOR. DB_TYPE is taken from Database.DBAZI when the class is
 * initialized. The final strings are inlined into callers at compile time, so a renamed column
 * reaches them only after they are recompiled.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Aziconf {
	// Tipo Database
	public static int      DB_TYPE     = Database.DBAZI;

	// Nome Tabella
	public static final String  TABLE  = "aziconf";
	
	// Elenco Colonne
	public static final String CODE = "aziconf_code"; 
	/**
	 * DEF_CODE holds the bare string "0" with no table prefix, so it does not follow the
	 * column-name pattern of the constants around it.
	 */
	public static final String DEF_CODE = "0";
	public static final String STARTNUMCLI = "aziconf_startnumcli";
	public static final String TYPENUMCLI = "aziconf_typenumcli"; // vedi TYPENUMCLIFOR_
	public static final String STARTNUMFOR = "aziconf_startnumfor";
	public static final String TYPENUMFOR = "aziconf_typenumfor"; // vedi TYPENUMCLIFOR_
	public static final String DISTRIBA = "aziconf_distriba";
	public static final String CAUSCOMP = "aziconf_causcomp";
	public static final String CAUSECO = "aziconf_causeco";
	public static final String CAUSINC = "aziconf_causinc";
	public static final String CAUSPERD = "aziconf_causperd";
	public static final String CAUSAPE = "aziconf_causape";
	public static final String CAUSPAT = "aziconf_causpat";
	public static final String CAUSPROF = "aziconf_causprof";
	public static final String CAUSCONDISTCLI = "aziconf_causcondistcli";
	public static final String CAUSCONDISTFOR = "aziconf_causcondistfor";
	public static final String CAUSINSCLI = "aziconf_causinscli";
	public static final String CAUSINSFOR = "aziconf_causinsfor";
	public static final String DISTPAG = "aziconf_distpag";

	public static final String CAUSPAG = "aziconf_causpag";
	public static final String CODEPROFORMAT = "aziconf_codeproformat"; // vedi CODEPROFORMAT_
	public static final String CODEPROPROGRESS = "aziconf_codeproprogress";
	public static final String CODEPROEDITMIN = "aziconf_codeproeditmin";
	public static final String CODEPROEDITMAX = "aziconf_codeproeditmax";
	public static final String CODEPROPROGMIN = "aziconf_codeproprogmin";
	public static final String CODEPROPROGMAX = "aziconf_codeproprogmax";
	public static final String CODEPROPREFISS = "aziconf_codeproprefiss";
	public static final String CODEPROSUFFISS = "aziconf_codeprosuffiss";
	public static final String ESTCODIVA = "aziconf_estcodiva";
	public static final String ESTUNIMIS = "aziconf_estunimis";
	public static final String RIFORNCHECKEXIST = "aziconf_riforncheckexist";
	public static final String RIFORNCHECKDIGIT = "aziconf_riforncheckdigit"; // vedi RIFORNCHECKDIGIT_
	public static final String NOLISTCLI_PERSO = "aziconf_nolistcli_perso";
	public static final String NOLISTFOR_PERSO = "aziconf_nolistfor_perso";
	public static final String CLIFORCHECKDATIFT = "aziconf_cliforcheckdatift";
	public static final String OPENAPI_USER = "aziconf_openapi_user";
	public static final String OPENAPI_APIKEY = "aziconf_openapi_apikey";
	public static final String PROMOCARDPROT = "aziconf_promocardprot";

	public static final String SMSFORN = "aziconf_smsforn"; // vedi SMSFORN_
	public static final String SMSHOST = "aziconf_smshost";
	public static final String SMSALIAS = "aziconf_smsalias";
	public static final String SMSQUALITY = "aziconf_smsquality";
	public static final String SMSUSER = "aziconf_smsuser";
	/**
	 * The password and API-key constants here and below hold only column names. The values they
	 * label are stored in the table row, not in the code.
	 */
	public static final String SMSPASS = "aziconf_smspass";

	public static final String MOOXAPI_EMAIL    = "aziconf_mooxapi_email";
	public static final String MOOXAPI_PASSW    = "aziconf_mooxapi_passw";

	public static final String OPENAI_APIKEY    = "aziconf_openai_apikey";
	public static final String OPENAI_HOST      = "aziconf_openai_host";
	public static final String OPENAI_ASSISTID1 = "aziconf_openai_assistid1";
	public static final String OPENAI_ASSISTID2 = "aziconf_openai_assistid2";

	public static final String CAUSTITPOSS = "aziconf_caustitposs";
	public static final String ADDTAGDESCPROD = "aziconf_addtagdescprod";
	public static final String ADDCOLDESCPROD = "aziconf_addcoldescprod";
	public static final String ABILTAGLIECOLORI = "aziconf_abiltagliecolori";
	public static final String ABILECOMMERCE = "aziconf_abilecommerce";
	public static final String ABILTITPOSS = "aziconf_abiltitposs";
	public static final String ABILPROMOZIONI = "aziconf_abilpromozioni";

	public static final String ARCDOCSMAXFILES = "aziconf_arcdocsmaxfiles";
	public static final String ARCDOCSDIMMAX = "aziconf_arcdocsdimmax";
	public static final String ARCDOCSDAYDEL = "aziconf_arcdocsdaydel";
	
	public static final String NOTE = "aziconf_note";

	// TYPENUMCLI
	// TYPENUMFOR
	public static final int TYPENUMCLIFOR_FIRST = 0;
	/**
	 * Codes 0 to 2 are shared by TYPENUMCLI and TYPENUMFOR, so a stored number outside that range
	 * matches none of them.
	 */
	public static final int TYPENUMCLIFOR_LAST  = 1;
	public static final int TYPENUMCLIFOR_MAN   = 2;

	// SMSFORN
	public static final int SMSFORN_ESENDEX = 0;
	/**
	 * Four SMSFORN codes, 0 to 3, for the column marked with the SMSFORN_ note; each constant has
	 * a distinct value.
	 */
	public static final int SMSFORN_HOSTSOL = 1;
	public static final int SMSFORN_OPENAPI = 2;
	public static final int SMSFORN_SMSGLOB = 3;

	// CODEPROFORMAT
	public static final int CODEPROFORMAT_CHAR = 0;
	/**
	 * CODEPROFORMAT takes one of two codes, 0 or 1.
	 */
	public static final int CODEPROFORMAT_NUM  = 1;

	// RIFORNCHECKDIGIT
	public static final int RIFORNCHECKDIGIT_INF  = 0;
	/**
	 * RIFORNCHECKDIGIT codes run from 0 to 2, with 2 named NULL.
	 */
	public static final int RIFORNCHECKDIGIT_BLOC = 1;
	public static final int RIFORNCHECKDIGIT_NULL = 2;

	/**
	 * This column, its two codes 0 and 1, and the LOGS column below sit together at the end rather
	 * than in the column list above.
	 */
	public static final String ECOMMGETORD_MODE = "aziconf_ecommgetord_mode";
	// ECOMMGETORD_MODE
	public static final int ECOMMGETORD_MODE_AUT = 0;
	public static final int ECOMMGETORD_MODE_MAN = 1;
	/**
	 * ECOMMGETORD_LOGS is a column name again, not a code, even though it follows the code group.
	 */
	public static final String ECOMMGETORD_LOGS = "aziconf_ecommgetord_logs";

}
