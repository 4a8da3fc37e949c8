/*
 * Produces the printed PDF of a stored document for the app. It either reuses the newest copy
 * archived in arcdocs or rebuilds it from layout coordinates and document data. creaPDF first
 * looks for an archived copy unless savedoc is set, and decodes its Base64 blob to a local file.
 * Otherwise, or when forcegen lets a missing copy fall through, it chains lookups: tabdoc, then
 * causmag, then pardoc, then the layout in coordi, then the joined document rows. The header row
 * and each line row go into the ScriviPDF maps vettdf and vettdc, and settaVar fills derived
 * values into those same maps before each write. The finished file is stored back in arcdocs, and
 * the outcome is reported through err/mex plus a null or non-null return.
 */
package delta.it.jcometapp.stampa;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.globs.ScriviPDF;
import delta.it.jcometapp.magazzino.Gest_Mag;
import delta.it.jcometapp.trasporti.GlobsTrasp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Each instance holds the state of one creaPDF run. Callers read getErrCode and getErrMex after
 * the call to learn why a null came back.
 */
public class StampaDOC {

  public static int ACTION_NULL = 0,
                    ACTION_OPEN = 1,
                    ACTION_EMAIL = 2;

  /**
   * err is set to Globs.RET_OK or Globs.RET_ERROR by creaPDF and mex to a readable message; both
   * stay null until creaPDF runs.
   */
  private String      err = null,
                      mex = null;


  /**
   * These are handed unchanged to the ScriviPDF writer when a new PDF has to be generated.
   */
  private Context     context = null;
  private Database    db = null;
  private int         typeoper = 0;

  /**
   * Header of the document to print: its code, date, number, group, subject type and code are used
   * both to find the archived copy and to filter the data query, and tesdoc_firma holds the
   * customer signature bytes.
   */
  private MyHashMap   tesdoc = null;
  /**
   * savedoc true skips the archive lookup and always regenerates; forcegen true turns a missing or
   * empty archived copy into a regeneration instead of an error.
   */
  private boolean     savedoc = false,
                      forcegen = false;

  /**
   * PDF writer created in creaPDF; its vettdf (header) and vettdc (current line) maps are the
   * shared state that settaVar writes into.
   */
  private ScriviPDF   genpdf = null;

  /**
   * Lookup records loaded one after another in creaPDF, each keyed by a value of the previous one;
   * pardoc is also read by settaVar(1) to choose gross or net prices.
   */
  private MyHashMap   tabdoc = null,
                      causmag = null,
                      pardoc = null;
  /**
   * Rows of the main data query, one per document line with the header columns repeated; row 0
   * feeds the header map, and settaVar(0) scans every row for its totals.
   */
  private ArrayList<MyHashMap>
                      vett_dati = null;





  /**
   * Only stores the arguments; all database and file work happens in creaPDF.
   */
  public StampaDOC(Context context, Database db, int typeoper, MyHashMap tesdoc, boolean savedoc, boolean forcegen) {
    this.context = context;
    this.db = db;
    this.typeoper = typeoper;
    this.tesdoc = tesdoc;
    this.savedoc = savedoc;
    this.forcegen = forcegen;
  }





  // Prepara un valore testuale per l'inserimento tra apici in una query
  private static String sqlStr(String value) {
    // A null value passes through unchanged. Otherwise each backslash and each single quote is
    // doubled so the text stays inside a quoted SQL literal, e.g. l'ora becomes l''ora and a\b
    // becomes a\\b.
    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Outcome of the last creaPDF call, valid only after it has run.
   */
  public String getErrCode() { return this.err; }
  public String getErrMex() { return this.mex; }





  /**
   * Returns the PDF file, or null with err/mex describing the failure. An empty nomefile gets a
   * default name that depends on whether a signature is present. If only the archive save fails,
   * the file is still returned with err set to RET_ERROR.
   */
  public File creaPDF(String nomefile) {

    // Layout coordinate records split by coordi_type 1 to 5. They are created lazily, so a list
    // that stays null means the layout has no record of that type.
    ArrayList fixedFF_fields = null,
              fixedFC_fields = null,
              cyclicCC_fields = null,
              cyclicPL_fields = null,
              cyclicPC_fields = null;
    MyHashMap this_record = null;
    String    where = "",
              query = "",
              filtri = "",
              coordi_code = "",
              coordi_progr = "";
    int       i = 0,
              j = 0;
    File      file = null;
    byte[]    content_byte = null;

    // Starts optimistic; every failure path below overwrites both fields before returning.
    this.err = Globs.RET_OK;
    this.mex = "Elaborazione terminata correttamente!";

    // Controllo i dati principali
    if (tesdoc == null || tesdoc.isEmpty()) {
      this.err = Globs.RET_ERROR;
      this.mex = "Dati documento non validi!";
      return null;
    }

    // Se il nome del file non è valorizzato uso quello predefinito
    if (Globs.checkNullEmpty(nomefile)) {
      // A signed document gets a different default name. The archive lookup's LIKE pattern matches
      // both names, and since '_' sorts after '.' in ASCII order, the descending sort there ranks
      // the signed name first.
      if (this.tesdoc.getBytes("tesdoc_firma") != null &&
          this.tesdoc.getBytes("tesdoc_firma").length > 0)
        nomefile = Globs.APP_NAME + "_doc_firmato.pdf";  // File PDF firma cliente
      else
        nomefile = Globs.APP_NAME + "_doc.pdf";  // File PDF
    }

    // Controllo se esiste un file PDF nella cartella di lavoro e lo elimino
    file = new File(Globs.PATH_STAMPE + nomefile);
    // Removes a copy left by an earlier run, so neither the archive path nor the generator can
    // leave a stale file behind.
    if (file != null && file.exists())
      file.delete();

    // Se non vengo lanciato per il sol salvataggio del documento controllo se è già presente in archivio
    // altrimenti lo scarico e lo apro direttamente
    if (!savedoc) {

      // Controllo se il documento è già stato salvato su database
      where = Globs.DEF_STRING;
      where += " @AND arcdocs_doccode = '" + sqlStr(this.tesdoc.getString("tesdoc_code")) + "'";
      where += " @AND arcdocs_docdate = '" + this.tesdoc.getDateDB("tesdoc_date") + "'";
      where += " @AND arcdocs_docnum = " + this.tesdoc.getInt("tesdoc_num");
      where += " @AND arcdocs_docgroup = '" + sqlStr(this.tesdoc.getString("tesdoc_group")) + "'";
      // For subject type 2 the customer/supplier filters are left out, matching the way the save
      // step stores such documents with default type and code.
      if (!this.tesdoc.getInt("tesdoc_typesogg").equals(2)) { // 2=Generico
        where += " @AND arcdocs_clifortype = " + this.tesdoc.getInt("tesdoc_typesogg");
        where += " @AND arcdocs_cliforcode = " + this.tesdoc.getInt("tesdoc_cliforcode");
      }
      where += " @AND arcdocs_arcfilename LIKE '" + Globs.APP_NAME + "_doc%.pdf'";
      if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

      // Only one archived copy is reused: the first under descending file name order.
      query = "SELECT * FROM arcdocs" + where + " ORDER BY arcdocs_arcfilename DESC LIMIT 1";
      this_record = MySQL.selectQuery(Database.DBAZI_NAME, query);
      // selectQuery reports failure through an "errmex" key in the returned map, a convention
      // checked after every query in this class.
      if (this_record != null && !this_record.isEmpty() && !this_record.containsKey("errmex")) {
        // The blob column is read as Base64 text and decoded back to the raw PDF bytes.
        content_byte = Base64.decode(this_record.getString("arcdocs_arcfileblob"), Base64.DEFAULT);

        if (content_byte != null && content_byte.length > 0) {
          // Writing the archived bytes to the local path ends the call at once, with no
          // regeneration and no re-archiving.
          try (FileOutputStream outFile = new FileOutputStream(file)) {
            outFile.write(content_byte);
            return file;
          } catch (FileNotFoundException fnfe) {
            Log.e("creaPDF", "FileNotFoundException: " + fnfe.getMessage());
            this.err = Globs.RET_ERROR;
            this.mex = "Errore generazione PDF: " + fnfe.getMessage();
            return null;
          } catch (IOException ioe) {
            Log.e("creaPDF", "IOException: " + ioe.getMessage());
            this.err = Globs.RET_ERROR;
            this.mex = "Errore generazione PDF: " + ioe.getMessage();
            return null;
          }
        } else if (!forcegen) {
          this.err = Globs.RET_ERROR;
          this.mex = "File PDF non trovato in archivio documenti!";
          return null;
        }
      } else if (!forcegen) {
        this.err = Globs.RET_ERROR;
        this.mex = "File PDF non trovato in archivio documenti!";
        return null;
      }
    }

    // Generation path. Any unexpected exception in it ends with mex set to the exception message
    // and a null result.
    try {

      // Log.e is used here only as a timing marker at start, midway and end.
      Log.e("StampaDOC", "creapdf inizio: " + Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATETIME));

      // Leggo il codice documento dalla tabella codici documento
      query = "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(this.tesdoc.getString("tesdoc_code")) + "'";
      this.tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, query);
      if (this.tabdoc == null || this.tabdoc.containsKey("errmex")) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca in tabella codici documento!";
        return null;
      }

      // Leggo la causale di magazzino del documento
      query = "SELECT * FROM causmag WHERE causmag_code = '" + sqlStr(this.tabdoc.getString("tabdoc_codecausmag")) + "'";
      this.causmag = MySQL.selectQuery(Database.DBAZI_NAME, query);
      if (this.causmag == null || this.causmag.containsKey("errmex")) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca in tabella causali di magazzino!";
        return null;
      }

      // Leggo i parametri del tipo documento
      this.pardoc = Gest_Mag.getPardoc(causmag.getInt("causmag_typesogg"), tabdoc.getInt("tabdoc_typedoc"), tabdoc.getString("tabdoc_code"));
      if (pardoc == null || pardoc.isEmpty()) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore lettura parametri documento!";
        return null;
      }

      // Ricavo i parametri di coordinate stampa classica (potranno essere diverse per ogni tipo documento)
      coordi_code = Globs.DEF_STRING;
      coordi_progr = Globs.DEF_STRING;
      if (this.pardoc.getString("pardoc_coordilist") != null && !this.pardoc.getString("pardoc_coordilist").isEmpty()) {
        String[] coordis = pardoc.getString("pardoc_coordilist").split("~", -1);
        if (coordis != null && coordis.length > 0) {
          for (i = 0; i < coordis.length; i++) {
            String[] parti = coordis[i].split("-", -1);
            if (parti.length > 0) {
              coordi_code = parti[0];
              coordi_progr = parti[1];
              break;
            }
          }
        }
      }

      // Controllo se ho trovato il codice layout di stampa
      if (coordi_code.isEmpty()) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca layout di stampa!";
        return null;
      }

      // Costruisco la query di prelievo delle coordinate del record generale o principale (GG)
      where = Globs.DEF_STRING;
      where += " @AND coordi_code = '" + sqlStr(coordi_code) + "'";
      where += " @AND coordi_progr = '" + sqlStr(coordi_progr) + "'";
      where += " @AND coordi_numprog = " + Globs.DEF_INT;
      where += " @AND coordi_type = 0";
      where += " @AND coordi_object = 0";
      if (!where.toString().isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
      query = "SELECT * FROM coordi" + where;
      this_record = MySQL.selectQuery(Database.DBAZI_NAME, query);
      if (this_record == null || this_record.isEmpty() || this_record.containsKey("errmex")) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca coordinate di stampa (GG)!";
        return null;
      }

      // Creo il file PDF con le coordinate di stampa del record generale o principale (GG)
      genpdf = new ScriviPDF(this.context, this.db);
      // Starts the PDF with the page-wide settings and the chosen file name; any later writer call
      // depends on this succeeding.
      if (!genpdf.settaGenerali(this_record, nomefile)) {
        this.err = Globs.RET_ERROR;
        this.mex = genpdf.getMex();
        return null;
      }

      // Costruisco la query di prelievo delle coordinate dei campi
      where = Globs.DEF_STRING;
      where += " @AND coordi_code = '" + sqlStr(coordi_code) + "'";
      where += " @AND coordi_progr = '" + sqlStr(coordi_progr) + "'";
      where += " @AND coordi_numprog > " + Globs.DEF_INT;
      where += " @AND coordi_type >= 1"; // Seleziono le stampe di tipo da 1 a 5
      where += " @AND coordi_type <= 5";
      where += " @AND coordi_object >= 1"; // Seleziono gli oggetti da 1 a 8
      where += " @AND coordi_object <= 8";
      if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
      where += " ORDER BY coordi_levelobj ASC, coordi_object DESC, coordi_numprog ASC";
      query = "SELECT * FROM coordi" + where;
      ArrayList<MyHashMap> vett_coordi = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
      if (vett_coordi == null || vett_coordi.isEmpty() || vett_coordi.get(0).containsKey("errmex")) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca coordinate di stampa (ALL)!";
        return null;
      }

      // Suddivido le coordinate nei vettori per tipo di stampa
      for (i = 0; i < vett_coordi.size(); i++) {
        // Each record is copied into its own map before being filed under its type list.
        MyHashMap record = new MyHashMap();
        record.putAll(vett_coordi.get(i));

        if (vett_coordi.get(i).getInt("coordi_type").equals(1)) {
          if (fixedFF_fields == null) fixedFF_fields = new ArrayList();
          fixedFF_fields.add(record);
        } else if (vett_coordi.get(i).getInt("coordi_type").equals(2)) {
          if (fixedFC_fields == null) fixedFC_fields = new ArrayList();
          fixedFC_fields.add(record);
        } else if (vett_coordi.get(i).getInt("coordi_type").equals(3)) {
          if (cyclicCC_fields == null) cyclicCC_fields = new ArrayList();
          cyclicCC_fields.add(record);
        } else if (vett_coordi.get(i).getInt("coordi_type").equals(4)) {
          if (cyclicPL_fields == null) cyclicPL_fields = new ArrayList();
          cyclicPL_fields.add(record);
        } else if (vett_coordi.get(i).getInt("coordi_type").equals(5)) {
          if (cyclicPC_fields == null) cyclicPC_fields = new ArrayList();
          cyclicPC_fields.add(record);
        }
      }

      // Controllo che ci siano coordinate fisse
      if (fixedFF_fields == null) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca coordinate di stampa (FF)!";
        return null;
      }

      // Builds a comma-separated list of the coordi_param values of object-1 fixed fields. "*" is
      // replaced by the first one, each new name is appended with ", ", and the trailing separator
      // is cut, so params a, b, a give "a, b".
      filtri = "*";
      for (i = 0; i < fixedFF_fields.size(); i++) {  // Creo l'elenco dei campi richiesti dal layout
        if (((MyHashMap)fixedFF_fields.get(i)).getInt("coordi_object").equals(1) &&
          !((MyHashMap)fixedFF_fields.get(i)).getString("coordi_param").isEmpty()) {
          if (filtri.equalsIgnoreCase("*" )) filtri = Globs.DEF_STRING;
          if (filtri.indexOf(((MyHashMap)fixedFF_fields.get(i)).getString("coordi_param") + ", " ) == -1)
            filtri = filtri + ((MyHashMap)fixedFF_fields.get(i)).getString("coordi_param") + ", ";
        }
      }
      if (filtri.endsWith(", "))
        filtri = filtri.substring(0, filtri.lastIndexOf(","));

      // Creo l'elenco delle tabelle da interrogare, in base al layout di stampa
      String tabjoin = Globs.DEF_STRING;

      // When the layout declares joins, the tables of the general database are listed to decide
      // which database each table lives in.
      if (!this_record.getString("coordi_tablejoin").isEmpty()) { // Carico la lista delle tabelle del database generale
        query = "SHOW TABLES FROM " + Database.DBGEN_NAME;
        ArrayList<MyHashMap> tabelle = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
        if (tabelle != null && !tabelle.isEmpty() && !tabelle.get(0).containsKey("errmex")) {
          tabjoin = " " + this_record.getString("coordi_tablejoin");
          // A SHOW TABLES result column is named after the database, so the key of the first row's
          // first entry is taken and reused to read every table name.
          Map.Entry<String, Object> tabpri = (Map.Entry) tabelle.get(0).entrySet().iterator().next();
          if (tabpri != null) {
            // The main table counts as general-database when its name appears in that list,
            // otherwise as company-database.
            int dbpri = Database.DBAZI;
            for (i = 0; i < tabelle.size(); i++) {
              if (tabelle.get(i).getString(tabpri.getKey()).equalsIgnoreCase(this_record.getString("coordi_tablegen"))) {
                dbpri = Database.DBGEN;
                break;
              }
            }

            // Aggiungo il nome del database alle tabelle in join che stanno in un database diverso dalla principale
            String[] joins = tabjoin.split("LEFT JOIN ");
            for (j = 1; j < joins.length; j++) {
              if (joins[j].startsWith(" "))
                joins[j] = joins[j].substring(1);
              String tmptab = Globs.DEF_STRING;
              if (joins[j].indexOf(" AS ") != -1)
                tmptab = joins[j].substring(0, joins[j].indexOf(" AS ")); // Tolgo l'eventuale alias
              else if (joins[j].indexOf(" ON ") != -1)
                tmptab = joins[j].substring(0, joins[j].indexOf(" ON ")); // Tolgo la clausola ON
              else
                continue;
              int dbsec = Database.DBAZI;
              for (i = 0; i < tabelle.size(); i++) {
                if (tabelle.get(i).getString(tabpri.getKey()).equalsIgnoreCase(tmptab)) {
                  dbsec = Database.DBGEN;
                  break;
                }
              }

              // Only joins that cross databases are qualified: "LEFT JOIN clienti" becomes "LEFT
              // JOIN <other db>.clienti". replaceFirst changes just the first occurrence of that
              // join text.
              if (dbpri == Database.DBAZI && dbsec == Database.DBGEN)
                tabjoin = tabjoin.replaceFirst("LEFT JOIN " + tmptab, "LEFT JOIN " + Database.DBGEN_NAME + "." + tmptab);
              if (dbpri == Database.DBGEN && dbsec == Database.DBAZI)
                tabjoin = tabjoin.replaceFirst("LEFT JOIN " + tmptab, "LEFT JOIN " + Database.DBAZI_NAME + "." + tmptab);
            }
          }
        }
      }

      // Costruisco la clausola where della query
      where = Globs.DEF_STRING;
      where += " @AND tesdoc_code = '" + sqlStr(this.tesdoc.getString("tesdoc_code")) + "'";
      where += " @AND tesdoc_date = '" + sqlStr(this.tesdoc.getString("tesdoc_date")) + "'";
      where += " @AND tesdoc_num = " + this.tesdoc.getInt("tesdoc_num");
      where += " @AND tesdoc_group = '" + sqlStr(this.tesdoc.getString("tesdoc_group")) + "'";
      where += " @AND tesdoc_typesogg = " + this.tesdoc.getInt("tesdoc_typesogg");
      where += " @AND tesdoc_cliforcode = " + this.tesdoc.getInt("tesdoc_cliforcode");
      if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

      // Preparo la query di interrogazione al database
      query = "SELECT * FROM " + this_record.getString("coordi_tablegen") + tabjoin + where;

      Log.e("StampaDOC", "creapdf query: " + query);

      // Leggo la tabella tesdoc richiesta
      this.vett_dati = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
      if (this.vett_dati == null || this.vett_dati.isEmpty() || this.vett_dati.get(0).containsKey("errmex")) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore ricerca dati da stampare!";
        // The database message is appended only when the first row actually carries a non-empty
        // errmex.
        if (this.vett_dati != null && this.vett_dati.size() > 0 && !this.vett_dati.get(0).getString("errmex").isEmpty())
          this.mex = this.mex + ("\n" + this.vett_dati.get(0).getString("errmex"));
        return null;
      }

      Log.e("StampaDOC", "creapdf passo: " + Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATETIME));

      // Genero il vettore dei campi di testa coi dati letti
      genpdf.vettdf.clear();
      int serirec = 0;
      genpdf.vettdf.putAll(this.vett_dati.get(serirec)); // Importo il record di riferimento nella mappa dei fissi

        // Setto le variabili fisse
        settaVar(0);

        // Scrivo i fixedFF_fields di testa
        genpdf.scrivi_fissi(fixedFF_fields, 0, Globs.DEF_INT, true);

        // Scrivo i fixedFF_fields della seconda fase
        genpdf.scrivi_fissi(fixedFF_fields, 1, Globs.DEF_INT, false);

      // Scrivo le righe del documento
      for (i = 0; i < this.vett_dati.size(); i++) {
        // Each row replaces the line map, then settaVar(1) derives line values from it before the
        // cyclic fields are written; reversing these steps would print the previous row's derived
        // values.
        genpdf.vettdc.clear();
        genpdf.vettdc.putAll(this.vett_dati.get(i));

        // Setto le variabili di ciclo
        settaVar(1);
        genpdf.scrivi_ciclici(cyclicCC_fields);

      }

      // Scrivo i fixedFF_fields di coda
      genpdf.scrivi_fissi(fixedFF_fields, 2, Globs.DEF_INT, false);
      if (!genpdf.closeFile()) {
        this.err = Globs.RET_ERROR;
        this.mex = "Errore nella generazione del file PDF!";
        return null;
      }

      // Controllo se il file PDF è stato generato
      file = genpdf.getFilePDF();
      if (file == null || !file.exists()) {
        this.err = Globs.RET_ERROR;
        this.mex = "Si sono verificati degli errori nella generazione del file PDF!";
        return null;
      }

      // Archiving step. An exception here returns null, but a failed insert or update only sets
      // err/mex and the generated file is still returned.
      try {

        // Controllo se la cartella di destinazione sull'archivio documenti esiste, altrimenti la creo
        int folderid = Globs.DEF_INT;
        where = Globs.DEF_STRING;
        where += " @AND arcdirs_name = '" + Globs.APP_NAME + "'";
        if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
        query = "SELECT * FROM arcdirs" + where;
        MyHashMap tmptabarcdir = MySQL.selectQuery(Database.DBAZI_NAME, query);
        if (tmptabarcdir == null || tmptabarcdir.isEmpty() || tmptabarcdir.containsKey("errmex")) {
          MyHashMap arcdirs = new MyHashMap();
          arcdirs.put("arcdirs_idparent", Globs.DEF_INT);
          arcdirs.put("arcdirs_name", Globs.APP_NAME);
          arcdirs.put("arcdirs_order", Globs.DEF_INT);
          arcdirs.put("arcdirs_dtcreaz", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE));
          arcdirs.put("arcdirs_utcreaz", Globs.UTENTE.getString("utenti_name"));
          arcdirs.put("arcdirs_rifmenu", Globs.DEF_STRING);
          arcdirs.put("arcdirs_note", Globs.DEF_STRING);
          if (MySQL.insertQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "arcdirs", arcdirs, true)) {
            where = Globs.DEF_STRING;
            where += " @AND arcdirs_name = '" + Globs.APP_NAME + "'";
            if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            query = "SELECT * FROM arcdirs" + where;
            tmptabarcdir = MySQL.selectQuery(Database.DBAZI_NAME, query);
            if (tmptabarcdir != null && !tmptabarcdir.isEmpty() && !tmptabarcdir.containsKey("errmex")) {
              folderid = tmptabarcdir.getInt("arcdirs_idfolder");
            }
          }
        } else {
          folderid = tmptabarcdir.getInt("arcdirs_idfolder");
        }

        // Controllo se il folder esiste
        if (folderid == Globs.DEF_INT) {
          this.err = Globs.RET_ERROR;
          this.mex = "Errore ricerca cartella per salvataggio file PDF su database!";
          return null;
        }

        // Preparo la descrizione del file su database con l'intestazione del documento
        String descrizione = "Doc. " + this.tesdoc.getString("tesdoc_code") + " del "
                + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, this.tesdoc.getString("tesdoc_date"))
                + " n. " + Globs.getDocNum(this.tesdoc.getInt("tesdoc_num"),
                this.tesdoc.getString("tesdoc_group"),
                this.tesdoc.getInt("tesdoc_cliforcode"));
        // Integro la descrizione del file con l'intestazione del documento
        if (!this.tesdoc.getInt("tesdoc_typesogg").equals(2)) {
          if (this.tesdoc.getInt("tesdoc_typesogg").equals(0))
            descrizione += "\n" + "Cliente: " + this.tesdoc.getString("tesdoc_cliforcode") + " - "
                    + this.tesdoc.getString("tesdoc_clifordesc");
          else if (this.tesdoc.getInt("tesdoc_typesogg").equals(1))
            descrizione += "\n" + "Fornitore: " + this.tesdoc.getString("tesdoc_cliforcode") + " - "
                    + this.tesdoc.getString("tesdoc_clifordesc");
        }

        // Preparo l'archivio documenti per il salvataggio del file
        MyHashMap arcdocs = new MyHashMap();
        // dtlastmod is copied from arcfiledate so both carry the same timestamp.
        arcdocs.put("arcdocs_arcfiledate", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME));
        arcdocs.put("arcdocs_arcfilename", file.getName());
        // The file bytes are Base64-encoded and wrapped in a from_base64('...') expression string,
        // the inverse of the decode used when reusing an archived copy.
        arcdocs.put("arcdocs_arcfileblob", "from_base64('" + Base64.encodeToString(Globs.filetoblob(file), Base64.DEFAULT) + "')");
        arcdocs.put("arcdocs_arcfiledesc", descrizione);
        arcdocs.put("arcdocs_arcapplic", Globs.APP_NAME);
        arcdocs.put("arcdocs_arcutente", Globs.UTENTE.getString("utenti_name"));
        arcdocs.put("arcdocs_dtlastmod", arcdocs.getString("arcdocs_arcfiledate"));
        arcdocs.put("arcdocs_doccode", this.tesdoc.getString("tesdoc_code"));
        arcdocs.put("arcdocs_docdate", this.tesdoc.getDateDB("tesdoc_date"));
        arcdocs.put("arcdocs_docnum", this.tesdoc.getInt("tesdoc_num"));
        arcdocs.put("arcdocs_docgroup", this.tesdoc.getString("tesdoc_group"));
        // Type and code default to DEF_INT and are replaced by the real ones unless the subject is
        // generic (2), mirroring the lookup filters.
        arcdocs.put("arcdocs_clifortype", Globs.DEF_INT);
        arcdocs.put("arcdocs_cliforcode", Globs.DEF_INT);
        if (!this.tesdoc.getInt("tesdoc_typesogg").equals(2)) {
          arcdocs.put("arcdocs_clifortype", this.tesdoc.getInt("tesdoc_typesogg"));
          arcdocs.put("arcdocs_cliforcode", this.tesdoc.getInt("tesdoc_cliforcode"));
        }
        arcdocs.put("arcdocs_folderid", folderid);
        arcdocs.put("arcdocs_note", Globs.DEF_STRING);

        // Controllo se esiste già un file PDF simile al salvataggio che si sta per fare, e ne ritorno l'eventuale id
        Integer arcfileid = null;
        where = Globs.DEF_STRING;
        where += " @AND arcdocs_doccode = '" + sqlStr(this.tesdoc.getString("tesdoc_code")) + "'";
        where += " @AND arcdocs_docdate = '" + this.tesdoc.getDateDB("tesdoc_date")+ "'";
        where += " @AND arcdocs_docnum = " + this.tesdoc.getInt("tesdoc_num");
        where += " @AND arcdocs_docgroup = '" + sqlStr(this.tesdoc.getString("tesdoc_group")) + "'";
        if (!this.tesdoc.getInt("tesdoc_typesogg").equals(2)) { // 2=Generico
          where += " @AND arcdocs_clifortype = " + this.tesdoc.getInt("tesdoc_typesogg");
          where += " @AND arcdocs_cliforcode = " + this.tesdoc.getInt("tesdoc_cliforcode");
        }
        where += " @AND arcdocs_arcfilename = '" + sqlStr(file.getName()) + "'";
        if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
        query = "SELECT arcdocs_arcfileid FROM arcdocs" + where;
        MyHashMap previous_rec_arcdocs = MySQL.selectQuery(Database.DBAZI_NAME, query);
        if (previous_rec_arcdocs != null && !previous_rec_arcdocs.isEmpty() && !previous_rec_arcdocs.containsKey("errmex")) {
          arcfileid = previous_rec_arcdocs.getInt("arcdocs_arcfileid");
        }

        // Salvo l'archivio
        boolean success = false;
        if (arcfileid !=null) {
          where = Globs.DEF_STRING;
          where += " @AND arcdocs_arcfileid = " + arcfileid;
          if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
          success = MySQL.updateQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "arcdocs", arcdocs, where, true);
        } else { // Inserisco il nuovo record
          success = MySQL.insertQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "arcdocs", arcdocs, true);
        }
        if (!success) {
          this.err = Globs.RET_ERROR;
          this.mex = "Errore salvataggio file PDF su archivio documenti!";
        }

      } catch (Exception e) {
        this.err = Globs.RET_ERROR;
        this.mex = e.getMessage();
        return null;
      }

      // Final guard that the generated file is still on disk before it is returned.
      if (file == null || !file.exists()) {
        this.err = Globs.RET_ERROR;
        this.mex = "Si sono verificati degli errori nella generazione del file PDF!";
        return null;
      }

    } catch (Exception e) {
      this.err = Globs.RET_ERROR;
      this.mex = e.getMessage();
      return null;
    }

    Log.e("StampaDOC", "creapdf fine: " + Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATETIME));

    return file;
  }







  /**
   * tipoVar 0 fills header-derived keys in vettdf using all of vett_dati; tipoVar 1 fills
   * line-derived keys in vettdc from the current row only; any other value changes nothing.
   */
  private void settaVar(int tipoVar) {

    int     indrec = 0;


    // Calcola alcuni valori fissi di riferimento
    // Reimposta il numero del documento come lo vuole vedere l'utilizzatore
    if (tipoVar == 0) {
      // Document numbers and descriptions are formatted by Globs for both this document and the
      // referenced one, with null as the last argument.
      genpdf.vettdf.put("FF_DOCNUM", Globs.getDocNum(genpdf.vettdf.getInt("tesdoc_num"), genpdf.vettdf.getString("tesdoc_group"), null));
      genpdf.vettdf.put("FF_DOCDESC", Globs.getDocDesc(genpdf.vettdf.getString("tesdoc_code"), genpdf.vettdf.getString("tesdoc_date"),
              genpdf.vettdf.getInt("tesdoc_num"), genpdf.vettdf.getString("tesdoc_group"), null));
      genpdf.vettdf.put("FF_RIFDOCNUM", Globs.getDocNum(genpdf.vettdf.getInt("tesdoc_rifdocnum"), genpdf.vettdf.getString("tesdoc_rifdocgroup"), null));
      genpdf.vettdf.put("FF_RIFDOCDESC", Globs.getDocDesc(genpdf.vettdf.getString("tesdoc_rifdoccode"), genpdf.vettdf.getString("tesdoc_rifdocdate"),
              genpdf.vettdf.getInt("tesdoc_rifdocnum"), genpdf.vettdf.getString("tesdoc_rifdocgroup"), null));
      genpdf.vettdf.put("FF_FIRMAUTENTE", Globs.UTENTE.getString("utenti_firmafile"));
      // The signature comes from the caller's tesdoc, not from the database row, and is passed to
      // the layout as Base64 text.
      genpdf.vettdf.put("FF_FIRMACLIFOR", Base64.encodeToString(this.tesdoc.getBytes("tesdoc_firma"), Base64.DEFAULT));
      // Riepilogo delle quantità per unità di misura
      ArrayList<String[]> vettRiepu = new ArrayList<String[]>();
      for (indrec = 0; indrec < vett_dati.size(); indrec++) {
        if (vett_dati.get(indrec).getInt("magazzino.movmag_typemov").equals(1) || vett_dati.get(indrec).getString("magazzino.movmag_unitamis").isEmpty())
          continue;
        int cont = 0;
        for (cont = 0; cont < vettRiepu.size(); cont++) {
          if (vettRiepu.get(cont)[0].equalsIgnoreCase(vett_dati.get(indrec).getString("magazzino.movmag_unitamis")))
            break;
        }
        if (cont < vettRiepu.size()) { // sommo quantità al conteggio
          // The running total is kept as text and re-parsed with Globs.chartodouble at each
          // addition, then stored back via String.valueOf.
          double tmpqta = Double.valueOf(Globs.chartodouble(vettRiepu.get(cont)[2]));
          tmpqta += Double.valueOf(vett_dati.get(indrec).getDouble("magazzino.movmag_quantita"));
          vettRiepu.get(cont)[2] = String.valueOf(tmpqta);
        } else {  // aggiungo ex novo
          String[] tmprow = {vett_dati.get(indrec).getString("magazzino.movmag_unitamis"), vett_dati.get(indrec).getString("magazzino.movmag_unitamis"), vett_dati.get(indrec).getDouble("magazzino.movmag_quantita").toString()};
          String where = Globs.DEF_STRING;
          where += " @AND tabum_code = '" + sqlStr(vett_dati.get(indrec).getString("magazzino.movmag_unitamis")) + "'";
          if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
          String query = "SELECT * FROM tabum" + where;
          MyHashMap tmprec = MySQL.selectQuery(Database.DBAZI_NAME, query);
          if (tmprec != null && !tmprec.isEmpty() && !tmprec.containsKey("errmex")) {
            tmprow[1] = tmprec.getString("tabum_descript");
          }
          vettRiepu.add(tmprow);
        }
      }
      // Units are numbered from 1 in first-seen order, giving FF_RIEPUMDES_1/FF_RIEPUMQTA_1 and so
      // on. Higher numbers are simply absent, because vettdf was cleared before this call.
      for (int i = 0; i < vettRiepu.size(); i++)
        {genpdf.vettdf.put("FF_RIEPUMDES_" + (i + 1), vettRiepu.get(i)[1]);
          genpdf.vettdf.put("FF_RIEPUMQTA_" + (i + 1), vettRiepu.get(i)[2]);
      }
      genpdf.vettdf.put("FF_RAPPFATT", Globs.DEF_STRING);
      // FF_RAPPFATT prints "X" for every value of tesdoc_raggrddt except 2.
      if (!genpdf.vettdf.getInt("tesdoc_raggrddt").equals(2))
        genpdf.vettdf.put("FF_RAPPFATT", "X");
      // Taxable amount rounded to 2 decimals: impdoc 122.00, impiva 22.00 and totomaggi 10.00 give
      // TESDOC_IMPIMP 90.00 and TESDOC_IMPIMP_OMAG 100.00.
      genpdf.vettdf.put("TESDOC_IMPIMP", Globs.DoubleRound(genpdf.vettdf.getDouble("tesdoc_impdoc") - genpdf.vettdf.getDouble("tesdoc_impiva") - genpdf.vettdf.getDouble("tesdoc_totomaggi"), 2));  // imponibile al netto degli omaggi
      genpdf.vettdf.put("TESDOC_IMPIMP_OMAG", Globs.DoubleRound(genpdf.vettdf.getDouble("tesdoc_impdoc") - genpdf.vettdf.getDouble("tesdoc_impiva"), 2)); // imponibile comprensivo degli omaggi
      genpdf.vettdf.put("FF_TRASP_TOTKM", Globs.DEF_DOUBLE);
      Double minkm = Globs.DEF_DOUBLE, maxkm = Globs.DEF_DOUBLE;
      // Rows whose description contains the transport separator are split, and field 1 is parsed
      // as km. DEF_DOUBLE acts as the "not set" marker for minkm, and the stored total is the
      // highest minus the lowest km value found.
      for (indrec = 0; indrec < vett_dati.size(); indrec++) { // Calcolo i km totali dai dati di trasporto contenuti nel campo descpro
        if (vett_dati.get(indrec).getString("magazzino.movmag_descpro").contains(GlobsTrasp.TRASPCAMPI_SEP)) {
          Double km = Globs.DEF_DOUBLE;
          String[] tmpdef = vett_dati.get(indrec).getString("magazzino.movmag_descpro").split(GlobsTrasp.TRASPCAMPI_SEP, -2);
          if (tmpdef.length >= 2 && !tmpdef[1].isEmpty())
            km = Globs.chartodouble(tmpdef[1]);
          if (km != Globs.DEF_DOUBLE) {
            if (minkm == Globs.DEF_DOUBLE || km < minkm) minkm = km;
            if (km > maxkm) maxkm = km;
          }
        }
      }
      genpdf.vettdf.put("FF_TRASP_TOTKM", maxkm - minkm);

    // Calcola i vari valori ad ogni record passato
    } else if (tipoVar == 1) {
      // Amount and price default to net of VAT; pardoc_typepreziva 1 or 2 switches both to gross
      // values. After that, a 100% first discount replaces the amount with "SCONTO\nMERCE", and
      // only otherwise does the gift flag give "OMAGGIO".
      genpdf.vettdc.put("MOVMAG_IMPORTO", genpdf.vettdc.getString("magazzino.movmag_imponettiva")); // importo riga netto senza iva
      genpdf.vettdc.put("MOVMAG_PREZZO", genpdf.vettdc.getString("magazzino.movmag_preznettiva")); // prezzo riga netto senza iva
      if (pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(2))  { // Tipi prezzo 1 e 2: importi e prezzi lordi iva
        genpdf.vettdc.put("MOVMAG_IMPORTO", genpdf.vettdc.getString("magazzino.movmag_impolordiva")); // importo riga lordo iva
        genpdf.vettdc.put("MOVMAG_PREZZO", genpdf.vettdc.getString("magazzino.movmag_prezlordiva")); // prezzo riga lordo iva
      }
      if (genpdf.vettdc.getDouble("magazzino.movmag_sconto_1").equals(100.0))
        genpdf.vettdc.put("MOVMAG_IMPORTO", "SCONTO\nMERCE");
        else if (genpdf.vettdc.getBoolean("magazzino.movmag_omaggio"))
          genpdf.vettdc.put("MOVMAG_IMPORTO", "OMAGGIO");
      genpdf.vettdc.put("CC_CODEPRO", genpdf.vettdc.getString("magazzino.movmag_codepro"));
      // The product code printed on the line is replaced by prodotto.anapro_riforn whenever that
      // field is non-empty.
      if (!Globs.checkNullEmpty(genpdf.vettdc.getString("prodotto.anapro_riforn")))
        genpdf.vettdc.put("CC_CODEPRO", genpdf.vettdc.getString("prodotto.anapro_riforn"));
      genpdf.vettdc.put("CC_DESCTAGCOL", genpdf.vettdc.getString("magazzino.movmag_descpro"));
      // Size and colour are appended only when both the company configuration enables them and the
      // matching add flag is set, e.g. "Maglia" with size M and colour BLU gives "Maglia Tag. M
      // Col. BLU".
      if ((!genpdf.vettdc.getString("magazzino.movmag_tabtaglia").isEmpty() || !genpdf.vettdc.getString("magazzino.movmag_tabcolore").isEmpty()) &&
              Globs.AZICONF != null && Globs.AZICONF.getBoolean("aziconf_abiltagliecolori")) { // Aggiungo al prodotto eventuale taglia e colore
        if (Globs.AZICONF.getBoolean("aziconf_addtagdescprod") && !genpdf.vettdc.getString("magazzino.movmag_tabtaglia").isEmpty())
          genpdf.vettdc.put("CC_DESCTAGCOL", genpdf.vettdc.getString("CC_DESCTAGCOL").concat(" Tag. ".concat(genpdf.vettdc.getString("magazzino.movmag_tabtaglia"))));
        if (Globs.AZICONF.getBoolean("aziconf_addcoldescprod") && !genpdf.vettdc.getString("magazzino.movmag_tabcolore").isEmpty())
          genpdf.vettdc.put("CC_DESCTAGCOL", genpdf.vettdc.getString("CC_DESCTAGCOL").concat(" Col. ".concat(genpdf.vettdc.getString("magazzino.movmag_tabcolore"))));
      }
      genpdf.vettdc.put("CC_DESCTRASP", Globs.DEF_STRING);
      // The transport fields packed in the description are split on the separator. Positions 0–4
      // get the labels S/R, Km, Partenza, Arrivo and Note, each non-empty one on its own line;
      // extra fields are ignored, so fields "A", "35", "", "X" give "S/R: A\nKm: 35\nArrivo: X\n".
      if (genpdf.vettdc.getString("magazzino.movmag_descpro").contains(GlobsTrasp.TRASPCAMPI_SEP)) { // Recupero i dati del trasporto estraendoli per stamparli su doc
        String[] tmpdef = genpdf.vettdc.getString("magazzino.movmag_descpro").split(GlobsTrasp.TRASPCAMPI_SEP, -2);
        for (int i = 0; i < tmpdef.length; i++) {
          if (i == 0 && !tmpdef[i].isEmpty())
            genpdf.vettdc.put("CC_DESCTRASP", genpdf.vettdc.getString("CC_DESCTRASP").concat("S/R: " + tmpdef[i] + "\n"));
          else if (i == 1 && !tmpdef[i].isEmpty())
            genpdf.vettdc.put("CC_DESCTRASP", genpdf.vettdc.getString("CC_DESCTRASP").concat("Km: " + tmpdef[i] + "\n"));
          else if (i == 2 && !tmpdef[i].isEmpty())
            genpdf.vettdc.put("CC_DESCTRASP", genpdf.vettdc.getString("CC_DESCTRASP").concat("Partenza: " + tmpdef[i] + "\n"));
          else if (i == 3 && !tmpdef[i].isEmpty())
            genpdf.vettdc.put("CC_DESCTRASP", genpdf.vettdc.getString("CC_DESCTRASP").concat("Arrivo: " + tmpdef[i] + "\n"));
          else if (i == 4 && !tmpdef[i].isEmpty())
            genpdf.vettdc.put("CC_DESCTRASP", genpdf.vettdc.getString("CC_DESCTRASP").concat("Note: " + tmpdef[i] + "\n"));
        }
      }

    }

  }


}
