package delta.it.jcometapp.magazzino;

import android.util.Log;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class GestMag {  
    /** Separatore caratteri di colore */
    public static String ETIC_SEPCHARCOL = "$";
    /** Separatore caratteri di taglia */
    public static String ETIC_SEPCHARTAG = "#";
    /**
     * Estrae la registrazione del pardoc con il codice passato oppure con il codice preimpostato
     * in base al tipo documento e tipo movimento.
     * Se sono presenti più registrazioni cerca la registrazione dell'utente abilitato o del suo gruppo, altrimenti quella senza utente (se presente).
     * @param tesdocTypedoc - Tipo documento
     * @param tesdocTypemov - Tipo movimento
     * @param pardocCode - Codice documento
     * @return Registrazione Pardoc trovata, altrimenti null
     */
    public static MyHashMap getPardoc(int tesdocTypedoc, int tesdocTypemov, String pardocCode) {
        //Estraggo il codice del pardoc preimpostato
        String pardocDefCode = getPardocDefCode(tesdocTypedoc, tesdocTypemov);
        MyHashMap pardocDef = null;
        if (pardocDefCode == null) {
            return null;
        }
        //Estraggo la registrazione dalla tab pardoc sfruttando il codice dato dall'utente
        String querySel = "SELECT * FROM pardoc WHERE pardoc_code = '"+pardocCode+"' OR pardoc_code = '"+pardocDefCode+"'";
        ArrayList<MyHashMap> arrTmp = MySQL.selectQueryVett(Database.DBAZI_NAME, querySel);
        //Verifico che sia stato restituito qualcosa
        if ((arrTmp == null) || (arrTmp.isEmpty())) {
            return null;
        }
        //Verifico se la registrazione è un messaggio di errore
        if (arrTmp.get(0).containsKey("errmex")) {
            return null;
        }
        //Verifico se sono presenti più registrazioni
        if (arrTmp.size() > 1) {
            for (int i=0; i<arrTmp.size(); i++) {
                if (!arrTmp.get(i).getString("pardoc_utente").isEmpty()) {
                    if (arrTmp.get(i).getString("pardoc_utente").equalsIgnoreCase(Globs.UTENTE.getString("utenti_name"))) {
                        //Ho trovato quella con l'utente abilitato
                        return arrTmp.get(i);
                    }
                } else if (!arrTmp.get(i).getString("pardoc_utigroup").isEmpty()) {
                    if (arrTmp.get(i).getString("pardoc_utigroup").equalsIgnoreCase(Globs.UTENTE.getString("utenti_gruppo"))) {
                        //Ho trovato quella associata al gruppo di utenti
                        return arrTmp.get(i);
                    }
                    
                } else {
                    //Salvo la registrazione che non ha un utente associato, perché mi potrebbe tornare utile
                    if ((pardocDef == null) || (arrTmp.get(i).getString("pardoc_code").equals(pardocCode))) {
                        pardocDef = arrTmp.get(i);
                    }
                }
            }
        } else {
            //Come prima condizione controllo le registrazioni che hanno specificato un utente
            if ((!arrTmp.get(0).getString("pardoc_utente").isEmpty()) &&
                (arrTmp.get(0).getString("pardoc_utente").equalsIgnoreCase(Globs.UTENTE.getString("utenti_name")))) {
                return arrTmp.get(0);
            } else if ((!arrTmp.get(0).getString("pardoc_utigroup").isEmpty()) &&
                       (arrTmp.get(0).getString("pardoc_utigroup").equalsIgnoreCase(Globs.UTENTE.getString("utenti_gruppo")))) {
                return arrTmp.get(0);
            } else if ((arrTmp.get(0).getString("pardoc_utente").isEmpty()) && (arrTmp.get(0).getString("pardoc_utigroup").isEmpty())) {
                return arrTmp.get(0);
            }
        }
        return pardocDef;
    }
    
    /**
     * Restituisce il codice associato al PARDOC in base al tipo documento e movimento
     * @param tesdocTypedoc - Tipo documento
     * @param tesdocTypemov - Tipo movimento
     * @return Restituisce il codice associato al PARDOC in base al tipo documento e movimento, altrimenti null
     */
    public static String getPardocDefCode(int tesdocTypedoc, int tesdocTypemov) {
        //Inserisco il codice del pardoc preimpostato in base al tipo documento e movimento
        String codePardoc = null;
        if (tesdocTypedoc == 1) {
            if (tesdocTypemov == 0) {
                codePardoc = "1";
            } else if (tesdocTypemov == 1) {
                codePardoc = "2";
            } else if ((tesdocTypemov == 3) || (tesdocTypemov == 2)) {
                codePardoc = "3";
            } else if ((tesdocTypemov == 7) || (tesdocTypemov == 8)) {
                codePardoc = "5";
            } else if (tesdocTypemov == 4) {
                codePardoc = "6";
            }
        } else if (tesdocTypedoc == 0) {
            if (tesdocTypemov == 0) {
                codePardoc = "21";
            } else if (tesdocTypemov == 1) {
                codePardoc = "22";
            } else if ((tesdocTypemov == 3) || (tesdocTypemov == 2)) {
                codePardoc = "23";
            } else if (tesdocTypemov == 7) {
                codePardoc = "25";
            } else if (tesdocTypemov == 8) {
                codePardoc = "26";
            } else if (tesdocTypemov == 4) {
                codePardoc = "30";
            } else if (tesdocTypemov == 5) {
                codePardoc = "31";
            }  else if (tesdocTypemov == 11) {
                codePardoc = "32";
            }
        }
        
        //Questi tipi movimento hanno lo stesso codice per qualsiasi tipo documento
        if (tesdocTypemov == 9) {
            codePardoc = "40";
        } else if (tesdocTypemov == 10) {
            codePardoc = "41";
        }
        return codePardoc;
    }
    
    /**
     * Cancella la registrazione nella tabella "movmag" in base ai codici passati in input
     * @param infoForMagazzino - Codice documento, data, ecc.
     * @return true se la cancellazione riesce
     */
    public static boolean deleteMovmag(MyHashMap infoForMagazzino) {
        //Creo la condizione dinamicamente con i dati del documento
        String queryExpr = Globs.DEF_STRING.concat(" @AND movmag_code = '"   +infoForMagazzino.getString("tesdoc_code")+"'")
                                           .concat(" @AND movmag_date = '"   +infoForMagazzino.getString("tesdoc_date")+"'")
                                           .concat(" @AND movmag_num = "     +infoForMagazzino.getInt("tesdoc_num"))
                                           .concat(" @AND movmag_group = '"  +infoForMagazzino.getString("tesdoc_group")+"'")
                                           .concat(" @AND movmag_typesogg = "+infoForMagazzino.getInt("tesdoc_typesogg"))
                                           .concat(" @AND movmag_cliforcode = "+infoForMagazzino.getInt("tesdoc_cliforcode"));
        //Sistemo la query
        if (!queryExpr.isEmpty()) {
            queryExpr = queryExpr.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
        }
        //Effettuo la delete
        return MySQL.deleteQuery("GestMag", Database.DBAZI_NAME, "movmag", queryExpr, null, true);
    }

    
    /**
     * Scrive il vettore passato in input inserendo tutti i dati necessari nella tab "movmag"
     * @param infoForMagazzino - Codice documento, data, ecc.
     * @param tesdocInfo - Causale di magazzino (codice e deposito)
     * @param arrMovmag - Vettore contenente i dati da scrivere nella tabella movmag
     * @return True movmag aggiornato con successo, altrimenti False
     */
    public static boolean scriviMovmag(MyHashMap infoForMagazzino, MyHashMap tesdocInfo, ArrayList<MyHashMap> arrMovmag) {
        //Provvedo a scrivere nella tab movmag tutto ciò che è stato ricalcolato
        if (arrMovmag == null) {
            return false;
        }
        for (int i=0; i<arrMovmag.size(); i++) {
            MyHashMap mapMovmag = arrMovmag.get(i);
            if (mapMovmag != null) {
                mapMovmag.put("movmag_codemov", tesdocInfo.getString("causmag_code"));
                mapMovmag.put("movmag_code", infoForMagazzino.getString("tesdoc_code"));
                mapMovmag.put("movmag_date", infoForMagazzino.getDateDB("tesdoc_date"));
                mapMovmag.put("movmag_num", infoForMagazzino.getInt("tesdoc_num"));
                mapMovmag.put("movmag_group", infoForMagazzino.getString("tesdoc_group"));
                mapMovmag.put("movmag_riga", i+1);
                mapMovmag.put("movmag_typesogg", infoForMagazzino.getInt("tesdoc_typesogg"));
                mapMovmag.put("movmag_cliforcode", infoForMagazzino.getInt("tesdoc_cliforcode"));
                mapMovmag.put("movmag_codedep", tesdocInfo.getString("causmag_deposito"));
                
                //Scrivo i dati
                if (!MySQL.insertQuery("GestMag", Database.DBAZI_NAME, "movmag", mapMovmag, true)) {                    
                    return false;
                }
            }
        }
        return true;
    }
    
    
    /**
     * Scrive i dati indicati alla tab "giacen" in base al carico/scarico e alla quantità indicata.
     * @param tesdocInfo - Causale di magazzino di cui tenere conto
     * @param arrMovmag - Vettore contenente i movimenti magazzino (movmag)
     * @param typeOperation - Indica il tipo di operazione che si sta effettuando (true = eliminazione / false = inserimento)
     * @return True Movimento scritto con successo, altrimenti False
     */
    public static boolean scriviGiacen(MyHashMap tesdocInfo, ArrayList<MyHashMap> arrMovmag, boolean typeOperation) {
        if ((arrMovmag == null) || (arrMovmag.isEmpty())) {
            return true;
        }
        //Leggo il vettore dei movimenti per scrivere, le quantità su giacen
        for (int i=0; i<arrMovmag.size(); i++) {
            //Estraggo il movimento da movmag
            MyHashMap mapMovmag = arrMovmag.get(i);
            //Se il movimento è null, salto il record e passo al successivo
            if (mapMovmag == null) {
                continue;
            }
            //Se il tipo di movimento è differente da 0, salto il record e passo al successivo
            if (!mapMovmag.getInt("movmag_typemov").equals(0)) {
                continue;
            }
            //Verifico che siano stati inseriti il codice prodotto
            if (mapMovmag.getString("movmag_codepro").isEmpty()) {
                continue;
            }
            //Verifico che sia stato indicato il deposito
            if (mapMovmag.getString("movmag_codedep").isEmpty()) {
                continue;
            }
            //Ottengo il prezzo unitario del movimento
            Double ultPrezAcc = Globs.DEF_DOUBLE;
            if ((!mapMovmag.getDouble("movmag_imponettiva").equals(Globs.DEF_DOUBLE)) && (!mapMovmag.getDouble("movmag_quantita").equals(Globs.DEF_DOUBLE))) {
                ultPrezAcc = Globs.DoubleRound(mapMovmag.getDouble("movmag_imponettiva") / mapMovmag.getDouble("movmag_quantita"), 6);
            }
            //Faccio la scrittura della tab "giacen" in modo generale, e nel caso di taglia/colore su movmag, riscrivo i dati su giacen anche per questi codici
            for (int j=1; j<=2; j++) {
                //Rieseguo la query per movimentare solo i codici di taglie/colori se esistono
                if ((j == 2) && (Globs.checkNullEmpty(mapMovmag.getString("movmag_tabtaglia"))) && (Globs.checkNullEmpty(mapMovmag.getString("movmag_tabcolore")))) {
                    break;
                }
                
                /**Creo una stringa nella quale salvo CIO' che verrà aggiunto alla stringa di AGGIORNAMENTO*/
                String updateValToSave = Globs.DEF_STRING;
                /**Imposto la data di carico e scarico solo se sto salvando un inserimento*/
                if (!typeOperation) {
                    if (tesdocInfo.getInt("causmag_ultdtcar").equals(3)) {
                        updateValToSave = updateValToSave.concat("giacen_ultdtcar = '" +mapMovmag.getString("movmag_date")+"',");
                    } else if (tesdocInfo.getInt("causmag_ultdtcar").equals(4)) {
                        updateValToSave = updateValToSave.concat("giacen_ultdtcar = '" +Globs.DEF_DATE+"',");
                    }
                    if (tesdocInfo.getInt("causmag_ultdtscar").equals(3)) {
                        updateValToSave = updateValToSave.concat("giacen_ultdtscar = '" +mapMovmag.getString("movmag_date")+"',");
                    } else if (tesdocInfo.getInt("causmag_ultdtscar").equals(4)) {
                        updateValToSave = updateValToSave.concat("giacen_ultdtscar = '" +Globs.DEF_DATE+"',");
                    }
                }
                //Aggiungo all'update tutti gli altri dati che possono essere ottenuti in modo uguale
                updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_giaceiniz")  , "giacen_giaciniz"   , mapMovmag.getDouble("movmag_quantita"), 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_giacatt")    , "giacen_giacatt"    , mapMovmag.getDouble("movmag_quantita"), 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_giacpeziniz"), "giacen_giacpeziniz", mapMovmag.getDouble("movmag_numpezzi"), 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_giacpezatt") , "giacen_giacpezatt" , mapMovmag.getDouble("movmag_numpezzi"), 3, typeOperation));
                if (!ultPrezAcc.equals(Globs.DEF_DOUBLE)) {
                    updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_ultprezacq"), "giacen_ultprezacq", ultPrezAcc, 6, typeOperation));
                }
                if (!ultPrezAcc.equals(Globs.DEF_DOUBLE)) {
                    updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_ultprezven"), "giacen_ultprezven", ultPrezAcc, 6, typeOperation));
                }
                updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_costoiniz")  , "giacen_costoiniz" , ultPrezAcc                                , 6, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtaacq")     , "giacen_qtaacq"    , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valacq")     , "giacen_valacq"    , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtaven")     , "giacen_qtaven"    , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valven")     , "giacen_valven"    , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtaresifor") , "giacen_qtaresifor", mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valresifor") , "giacen_valresifor", mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtaresicli") , "giacen_qtaresicli", mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valresicli") , "giacen_valresicli", mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtainprod")  , "giacen_qtainprod" , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valinprod")  , "giacen_valinprod" , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtadaprod")  , "giacen_qtadaprod" , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valdaprod")  , "giacen_valdaprod" , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtacali")    , "giacen_qtacali"   , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valcali")    , "giacen_valcali"   , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtaaumen")   , "giacen_qtaaumen"  , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valaumen")   , "giacen_valaumen"  , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_qtascarti")  , "giacen_qtascarti" , mapMovmag.getDouble("movmag_quantita")   , 3, typeOperation))
                                         .concat(calcola_giacenza(tesdocInfo.getInt("causmag_valscarti")  , "giacen_valscarti" , mapMovmag.getDouble("movmag_imponettiva"), 2, typeOperation));
                //Se la stringa da salvare non è vuota, salvo i dati
                if (!updateValToSave.isEmpty()) {
                    //Se trovo che l'ultimo carattere è una virgola, la tolgo perché non servirà per l'aggiornamento del record
                    if (updateValToSave.endsWith(",")) {
                        updateValToSave = updateValToSave.substring(0, updateValToSave.length() - 1);
                    }
                    //Dichiaro prima il where in modo da poter vedere se il record esiste già
                    String where = Globs.DEF_STRING.concat(" @AND giacen_codepro = '" + mapMovmag.getString("movmag_codepro")+"'").concat(" @AND giacen_codedep = '" +mapMovmag.getString("movmag_codedep")+"'");
                    //Faccio la scrittura di base (Non con taglie e colori)
                    if (j == 1) {
                        where = where.concat(" @AND giacen_codetag = '" + Globs.DEF_STRING+"'")
                                     .concat(" @AND giacen_codecol = '" + Globs.DEF_STRING+"'");
                    }
                    //Faccio la scrittura con i dati di taglia e colore
                    else if (j == 2) {
                        where = where.concat(" @AND giacen_codetag = '" + mapMovmag.getString("movmag_tabtaglia")+"'")
                                     .concat(" @AND giacen_codecol = '" + mapMovmag.getString("movmag_tabcolore")+"'");
                    }
                    //Sistemo i dati dopo di modo da effettuare una query nel corretto modo
                    where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                    //Cerco la giacenza già presente
                    MyHashMap mapGiacen = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM giacen"+where);
                    //Faccio l'insert tra le giacenze se quest'ultima non è presente
                    if ((mapGiacen == null) || (mapGiacen.containsKey("errmex"))) {
                        mapGiacen = new MyHashMap();
                        mapGiacen.put("giacen_codepro", mapMovmag.getString("movmag_codepro"));
                        mapGiacen.put("giacen_codedep", mapMovmag.getString("movmag_codedep"));
                        if (j == 1) {
                            mapGiacen.put("giacen_codetag", Globs.DEF_STRING);
                            mapGiacen.put("giacen_codecol", Globs.DEF_STRING);
                        } else if (j == 2) {
                            mapGiacen.put("giacen_codetag", mapMovmag.getString("movmag_tabtaglia"));
                            mapGiacen.put("giacen_codecol", mapMovmag.getString("movmag_tabcolore"));
                        }
                        //Faccio l'inserimento
                        if (!MySQL.insertQuery("GestMag", Database.DBAZI_NAME, "giacen", mapGiacen, true)) {
                            return false;
                        }
                    }
                    //Sistemo la querySel in modo da poter fare tutte le modifiche all'interno della tabella delle giacenze
                    String querySel = "UPDATE giacen SET "+updateValToSave+where;
                    //Trasformo la query in modo da poterla inviare correttamente via http
                    try {
                        querySel = URLEncoder.encode(querySel, MySQL.charset);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("HTTP", "Errore URLEncoder = "+e);
                    }
                    //Costruisco la stringa da inviare in post con i dati
                    StringBuffer postData = new StringBuffer("action=update&")
                                           .append("dbname=" + Database.DBAZI_NAME + "&")
                                           .append("query="  + querySel);
                    String risp = HTTP.POST(Globs.SERVER_DB + "dbactions/db_query.php", postData.toString());
                    //Sistemo la risposta e restituisco la risposta al chiamante
                    String[] creResp;
                    if ((risp != null) && (!risp.isEmpty())) {
                        creResp = risp.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
                        String respons = creResp.length > 1 ? creResp[0] : "KO";
                        String errmex = creResp.length > 1 ? creResp[1] : risp;
                        //Se l'esito della query non è OK, interrompo la scrittura
                        if (respons.equals("KO")) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        
        //Restituisco il valore booleano al chiamante
        return true;
    }
    
    /**
     * Scrive i dati indicati alla tab "gialot" in base al carico/scarico e alla quantità indicata.
     * @param tesdocInfo - Causale di magazzino di cui tenere conto
     * @param arrMovmag - Vettore contenente i movimenti magazzino (movmag)
     * @param typeOperation - Indica il tipo di operazione che si sta effettuando (true = eliminazione / false = inserimento)
     * @return True Movimento scritto con successo, altrimenti False
     */
    public static boolean scriviGialot(MyHashMap tesdocInfo, ArrayList<MyHashMap> arrMovmag, boolean typeOperation) {
        if ((arrMovmag == null) || (arrMovmag.isEmpty())) {
            return true;
        }
        //Leggo il vettore dei movimenti per scrivere, le quantità su gialot
        for (int i=0; i<arrMovmag.size(); i++) {
            //Estraggo il movimento da movmag
            MyHashMap mapMovmag = arrMovmag.get(i);
            //Se il movimento è null, salto il record e passo al successivo
            if (mapMovmag == null) {
                continue;
            }
            //Se il tipo di movimento è differente da 0, salto il record e passo al successivo
            if (!mapMovmag.getInt("movmag_typemov").equals(0)) {
                continue;
            }
            //Verifico che siano stati inseriti il codice prodotto
            if (mapMovmag.getString("movmag_codepro").isEmpty()) {
                continue;
            }
            //Verifico che sia stato indicato il deposito
            if (mapMovmag.getString("movmag_codedep").isEmpty()) {
                continue;
            }
            //Verifico che sia stato inserito il numero del lotto
            if (mapMovmag.getString("movmag_numlotto").isEmpty()) {
                continue;
            }
            //Dichiaro il where per il lotto
            String where = Globs.DEF_STRING.concat(" @AND gialot_codepro = '"+mapMovmag.getString("movmag_codepro")+"'")
                                           .concat(" @AND gialot_codedep = '" +mapMovmag.getString("movmag_codedep")+"'")
                                           .concat(" @AND gialot_numlotto = '"+mapMovmag.getString("movmag_numlotto")+"'");
            //Sistemo i dati dopo di modo da effettuare una query nel corretto modo
            //NB. Questa tabella non deve avere le possibilità di taglia e colore
            if (!where.isEmpty()) {
                where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            }
            //Creo una stringa nella quale salvo CIO' che verrà aggiunto alla stringa di AGGIORNAMENTO
            String updateValToSave = Globs.DEF_STRING;
            //Imposto la data di carico e scarico solo se sto salvando un inserimento
            if (!typeOperation) {
                //Imposto i dati della data di carico
                if (tesdocInfo.getInt("causmag_ultdtcar").equals(3)) {
                    updateValToSave = updateValToSave.concat("gialot_ultdtcar = '" +mapMovmag.getString("movmag_date")+"',");
                } else if (tesdocInfo.getInt("causmag_ultdtcar").equals(4)) {
                    updateValToSave = updateValToSave.concat("gialot_ultdtcar = '" +Globs.DEF_DATE+"',");
                }
                //Imposto i dati della data di scarico
                if (tesdocInfo.getInt("causmag_ultdtscar").equals(3)) {
                    updateValToSave = updateValToSave.concat("gialot_ultdtscar = '" +mapMovmag.getString("movmag_date")+"',");
                } else if (tesdocInfo.getInt("causmag_ultdtscar").equals(4)) {
                    updateValToSave = updateValToSave.concat("gialot_ultdtscar = '" +Globs.DEF_DATE+"',");
                }
                //Imposto la data di scadenza
                updateValToSave = updateValToSave.concat("gialot_scadenza = '" +mapMovmag.getString("movmag_dtscadenza")+"',");
            }
            //Aggiungo all'update tutti gli altri dati che possono essere ottenuti in modo uguale
            updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_lotqtainiz")  , "gialot_giaciniz"   , mapMovmag.getDouble("movmag_quantita"), 3, typeOperation))
                                             .concat(calcola_giacenza(tesdocInfo.getInt("causmag_lotqtaatt")   , "gialot_giacatt"    , mapMovmag.getDouble("movmag_quantita"), 3, typeOperation))
                                             .concat(calcola_giacenza(tesdocInfo.getInt("causmag_giacpeziniz") , "gialot_giacpeziniz", mapMovmag.getDouble("movmag_numpezzi"), 3, typeOperation))
                                             .concat(calcola_giacenza(tesdocInfo.getInt("causmag_giacpezatt")  , "gialot_giacpezatt" , mapMovmag.getDouble("movmag_numpezzi"), 3, typeOperation));
            if (tesdocInfo.getInt("causmag_typemov").equals(1)) {
                updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_lotqtaatt")  , "gialot_qtaentrata", mapMovmag.getDouble("movmag_quantita"), 3, typeOperation));
            } else if (tesdocInfo.getInt("causmag_typemov").equals(2)) {
                updateValToSave = updateValToSave.concat(calcola_giacenza(tesdocInfo.getInt("causmag_lotqtaatt")  , "gialot_qtauscita", mapMovmag.getDouble("movmag_quantita"), 3, typeOperation));
            }
            //Se la stringa da salvare non è vuota, salvo i dati
            if (!updateValToSave.isEmpty()) {
                //Se trovo che l'ultimo carattere è una virgola, la tolgo perché non servirà per l'aggiornamento del record
                if (updateValToSave.endsWith(",")) {
                    updateValToSave = updateValToSave.substring(0, updateValToSave.length() - 1);
                }
                //Sistemo la querySel in modo da poter fare tutte le modifiche all'interno della tabella per il LOTTO
                String querySel = "UPDATE gialot SET "+updateValToSave+where;
                //Trasformo la query in modo da poterla inviare correttamente via http
                try {
                    querySel = URLEncoder.encode(querySel, MySQL.charset);
                } catch (UnsupportedEncodingException e) {
                    Log.e("HTTP", "Errore URLEncoder = "+e);
                }
                //Costruisco la stringa da inviare in post con i dati
                StringBuffer postData = new StringBuffer("action=update&")
                                       .append("dbname=" + Database.DBAZI_NAME + "&")
                                       .append("query="  + querySel);
                String risp = HTTP.POST(Globs.SERVER_DB + "dbactions/db_query.php", postData.toString());
                //Sistemo la risposta e restituisco la risposta al chiamante
                String[] creResp;
                if ((risp != null) && (!risp.isEmpty())) {
                    creResp = risp.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
                    String respons = creResp.length > 1 ? creResp[0] : "KO";
                    String errmex = creResp.length > 1 ? creResp[1] : risp;
                    //Se l'esito della query non è OK, interrompo la scrittura
                    if (respons.equals("KO")) {
                        return false;
                    }
                }
            }
        }        
        
        //Restituisco il valore booleano al chiamante
        return true;
    }
    
    /**
     * Crea l'assegnazione SQL per un campo delle giacenze
     * @param giacenOperation - Operazione da effettuare (0 Non specificato / 1 Somma / 2 Sottrai / 3 Sostituisci / 4 Azzera)
     * @param nomeTabella - Nome del campo all'interno della tabella
     * @param valToWrite - Valore da scrivere
     * @param tipoValore - Indica se è stata passata una quantità, importo, ed il numero di decimali da mettere
     * @param typeOperation - Indica che tipo di operazione si sta effettuando (true = eliminazione, con somma e sottrazione invertite / false = inserimento)
     * @return Ritorna SQL per aggiornare il vettore dei dati da aggiornare
     */
    public static String calcola_giacenza(Integer giacenOperation, String nomeTabella, Double valToWrite, Integer tipoValore, boolean typeOperation) {
        //Controllo che i dati passati sono corretti
        String ret = Globs.DEF_STRING;
        if ((giacenOperation == null) || (nomeTabella == null) || (valToWrite == null)) {
            return Globs.DEF_STRING;
        }
        //Se l'operazione da effettuare è "non specificato" restituisco subito il controllo al chiamante
        if (giacenOperation.equals(0)) {
            return Globs.DEF_STRING;
        }
        
        if (typeOperation) {
            if (giacenOperation.equals(1)) {
                ret = nomeTabella+" = "+nomeTabella+" - "+valToWrite+",";
            } else if (giacenOperation.equals(2)) {
                ret = nomeTabella+" = "+nomeTabella+" + "+valToWrite+",";
            } else if (giacenOperation.equals(3)) {
                ret = nomeTabella+" = "+valToWrite+",";
            } else if (giacenOperation.equals(4)) {
                ret = nomeTabella+" = "+Globs.DEF_DOUBLE+",";
            }
        }else{
            if (giacenOperation.equals(1)) {
                ret = nomeTabella+" = "+nomeTabella+" + "+valToWrite+",";
            } else if (giacenOperation.equals(2)) {
                ret = nomeTabella+" = "+nomeTabella+" - "+valToWrite+",";
            } else if (giacenOperation.equals(3)) {
                ret = nomeTabella+" = "+valToWrite+",";
            } else if (giacenOperation.equals(4)) {
                ret = nomeTabella+" = "+Globs.DEF_DOUBLE+",";
            }
        }
        
        //Restituisco il risultato al chiamante
        return ret;
    }
    
    
    /**
     * Aggiorna l'esposizione del cliente/fornitore nella tab "clifor"
     * @param tesdocInfo - Testata del documento
     * @param pardocInfo - Parametri del documento
     * @param typeOperation - Tipo di operazione che si sta effettuando (true = eliminazione / false = inserimento)
     * @return False se il server risponde KO, altrimenti True
     */
    public static boolean scriviRischioClifor(MyHashMap tesdocInfo, MyHashMap pardocInfo, boolean typeOperation) {
        //Aggiorno solo se il documento non è null e il tipo soggetto e il raggruppamento ddt sono diversi da 2
        if ((tesdocInfo != null) &&
            (tesdocInfo.getInt("tesdoc_typesogg") != 2) &&
            (tesdocInfo.getInt("tesdoc_raggrddt") != 2)) {
            
            //Creo del dati dinamicamente
            String queryExpr = Globs.DEF_STRING.concat(" @AND clifor_codetype = "+tesdocInfo.getInt("tesdoc_typesogg"))
                                               .concat(" @AND clifor_code = "+tesdocInfo.getInt("tesdoc_cliforcode"));
            //Sistemo la query
            if (!queryExpr.isEmpty()) {
                queryExpr = queryExpr.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            }
            
            //Preparo il campo querySel
            String querySel = Globs.DEF_STRING;
            //Preparo l'aggiornamento della data di esposizione
            querySel = querySel.concat("clifor_dtesp = '"+Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE)+"',");            
            
            
            //Aggiorno l'esposizione degli ordini e dei ddt
            querySel = querySel.concat(calcola_rischioclifor(pardocInfo.getInt("pardoc_espord"), "clifor_espord", tesdocInfo.getDouble("tesdoc_impdoc"), tesdocInfo.getDouble("tesdoc_imppag"), typeOperation))
                               .concat(calcola_rischioclifor(pardocInfo.getInt("pardoc_espddt"), "clifor_espddt", tesdocInfo.getDouble("tesdoc_impdoc"), tesdocInfo.getDouble("tesdoc_imppag"), typeOperation));
            //Aggiorno la tabella clifor
            if (!querySel.isEmpty()) {
                //Sistemo la stringa da inviare
                querySel = "UPDATE clifor SET "+((querySel.endsWith(",")) ? querySel.substring(0, querySel.length() - 1) : querySel)+queryExpr;
                //Trasformo la query in modo da poterla inviare correttamente via http
                try {
                    querySel = URLEncoder.encode(querySel, MySQL.charset);
                } catch (UnsupportedEncodingException e) {
                    Log.e("HTTP", "Errore URLEncoder = "+e);
                }
                //Costruisco la stringa da inviare in post con i dati
                StringBuffer postData = new StringBuffer("action=update&")
                                       .append("dbname=" + Database.DBAZI_NAME + "&")
                                       .append("query="  + querySel);
                String risp = HTTP.POST(Globs.SERVER_DB + "dbactions/db_query.php", postData.toString());
                //Sistemo la risposta e restituisco la risposta al chiamante
                String[] creResp;
                if ((risp != null) && (!risp.isEmpty())) {
                    creResp = risp.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
                    String respons = creResp.length > 1 ? creResp[0] : "KO";
                    String errmex = creResp.length > 1 ? creResp[1] : risp;
                    //Se l'esito della query non è OK, segnalo l'errore
                    if (respons.equals("KO")) {
                        return false;
                    }
                }
            }
        }
        //Segnalo che è andato tutto a buon fine
        return true;
    }
    
    
    /**
     * Crea l'assegnazione SQL per un campo di esposizione della tab "clifor"
     * @param giacenOperation - Operazione da effettuare (0 Non specificato / 1 Somma / 2 Sottrai)
     * @param nomeTabella - Nome del campo all'interno della tabella
     * @param impDocumento - Importo del documento
     * @param importoPagato - Importo che è stato pagato nella registrazione
     * @param typeOperation - Tipo di operazione che si sta effettuando (true = eliminazione / false = inserimento)
     * @return Assegnazione SQL, oppure stringa vuota
     */
    public static String calcola_rischioclifor(Integer giacenOperation, String nomeTabella, Double impDocumento, Double importoPagato, boolean typeOperation) {
        /**Controllo che i dati passati sono corretti*/
        String ret = Globs.DEF_STRING;
        if ((giacenOperation == null) || (nomeTabella == null)) {
            return Globs.DEF_STRING;
        }
        /**Se l'operazione da effettuare è "non specificato" restituisco subito il controllo al chiamante*/
        if (giacenOperation.equals(0)) {
            return Globs.DEF_STRING;
        }
        
        if (typeOperation) {
            /**In eliminazione le operazioni sono invertite */
            if (giacenOperation.equals(1)) {
                ret = nomeTabella+" = ROUND("+nomeTabella+" - "+impDocumento+" + "+importoPagato+", 2),";
            } else if (giacenOperation.equals(2)) {
                ret = nomeTabella+" = ROUND("+nomeTabella+" + "+impDocumento+" - "+importoPagato+", 2),";
            }
        }else {
            /**Scrivo i dati su "esposizione", sommandola con l'importo del documento al netto del pagato */
            if (giacenOperation.equals(1)) {
                ret = nomeTabella+" = ROUND("+nomeTabella+" + "+impDocumento+" - "+importoPagato+", 2),";
            } else if (giacenOperation.equals(2)) {
                ret = nomeTabella+" = ROUND("+nomeTabella+" - "+impDocumento+" + "+importoPagato+", 2),";
            }
        }
        
        /**Restituisco il risultato al chiamante*/
        return ret;
    }
    
    
    
    /**
     * Estrae il protocollo dell'anno indicato; se manca lo crea copiandolo dall'anno precedente o vuoto.
     * @param tabprotCode - Codice del protocollo
     * @param tabprotAnno - Anno del protocollo
     * @param extraText - Testo da inserire nel caso in cui c'è da inserire il testo all'interno del protocollo
     * @return Ritorna il TABPROT con il protocollo corrente già pronto
     */
    public static MyHashMap getLastCurrProt(String tabprotCode, String tabprotAnno, String extraText) {
        if (Globs.checkNullEmpty(tabprotCode) || Globs.checkNullEmpty(tabprotAnno)) {
            return null;
        }
        //Estraggo il protocollo
        //Creo del dati dinamicamente
        String queryExpr = Globs.DEF_STRING.concat(" @AND tabprot_code = '"+tabprotCode+"'")
                                           .concat(" @AND tabprot_anno = '"+tabprotAnno+"'");
        //Sistemo la query
        if (!queryExpr.isEmpty()) {
            queryExpr = queryExpr.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
        }
        MyHashMap infoTabprot = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot"+queryExpr);
        //Verifico che l'info tabprot sia valido e quindi non sia null, oppure che sia un errore
        if ((infoTabprot == null) || (infoTabprot.isEmpty()) || (infoTabprot.containsKey("errmex"))) {
            //Decido che cosa fare:
            //1) Inserisco dall'anno precedente quello attuale
            //2) Inserisco una nuova registrazione
            queryExpr = Globs.DEF_STRING.concat(" @AND tabprot_code = '"  +tabprotCode+"'")
                                        .concat(" @AND tabprot_anno = '"+(Integer.valueOf(tabprotAnno) - 1)+"'");
            //Sistemo la query
            if (!queryExpr.isEmpty()) {
                queryExpr = queryExpr.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            }
            MyHashMap infoTabprotPrec = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot"+queryExpr);
            //Controllo l'informazione del protocollo precedente
            MyHashMap newMapTabprot;
            if ((infoTabprotPrec != null) && (!infoTabprotPrec.isEmpty()) && (!infoTabprotPrec.containsKey("errmex"))) {
                //Copio i dati dall'anno precedente e cambio l'anno
                newMapTabprot = Globs.copy_hashmap(infoTabprotPrec);
                newMapTabprot.put("tabprot_code", tabprotCode);
                newMapTabprot.put("tabprot_anno", tabprotAnno);
                //Azzero l'ultimo protocollo se l'anno precedente NON prevedeva il recupero di quest'ultimo
                if (!infoTabprotPrec.getBoolean("tabprot_protprec")) {
                    newMapTabprot.put("tabprot_lastprot", Globs.DEF_INT);
                }
            } else {
                //Mi preparo i dati da aggiungere al protocollo, perché devo inserire un protocollo nuovo
                newMapTabprot = new MyHashMap();
                newMapTabprot.put("tabprot_code", tabprotCode);
                newMapTabprot.put("tabprot_anno", tabprotAnno);
                newMapTabprot.put("tabprot_descript", "Descrizione Vuota");
                newMapTabprot.put("tabprot_lastprot", Globs.DEF_INT);
                newMapTabprot.put("tabprot_protprec", false);
                newMapTabprot.put("tabprot_typenum", 0);
                newMapTabprot.put("tabprot_recupero", false);
            }
            
            //Scrivo la tabella sul db
            if (!MySQL.insertQuery("GestMag", Database.DBAZI_NAME, "tabprot", newMapTabprot, true)) {
                return null;
            } else {
                //Riseleziono il protocollo per averlo pulito e correttamente nella tabella
                queryExpr = Globs.DEF_STRING.concat(" @AND tabprot_code = '"+tabprotCode+"'")
                                            .concat(" @AND tabprot_anno = '"+tabprotAnno+"'");
                //Sistemo la query
                if (!queryExpr.isEmpty()) {
                    queryExpr = queryExpr.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                }
                infoTabprot = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot"+queryExpr);
            }
        }
        
        getProtAlfa(infoTabprot, null, extraText);
        return infoTabprot;
    }
    /**
     * Inserisce all'interno del protocollo il nuovo protocollo in formato stringa (AL PROTOCOLLO VA SOMMATO 1 dato che è quello che ancora non è stato utilizzato)
     * @param infoTabprot - Protocollo in cui ci sono i dati di configurazione
     * @param setCurrProtIntForced - Protocollo da usare al posto dell'ultimo protocollo + 1 (se non null)
     * @param extraText - Testo da inserire nel caso in cui c'è da inserire il testo all'interno del protocollo
     */
    public static void getProtAlfa(MyHashMap infoTabprot, Integer setCurrProtIntForced, String extraText) {
        if (infoTabprot == null) {
            return;
        }
        /**Controllo se è stato forzato l'inserimento dell'ultimo protocollo*/
        if (setCurrProtIntForced != null) {
            infoTabprot.put("tabprot_currprotint", setCurrProtIntForced);
        } else {
            //Inserisco il protocollo <NUMERO> + 1
            infoTabprot.put("tabprot_currprotint", infoTabprot.getInt("tabprot_lastprot") + 1);
        }

        /**Controllo se è stato passato un testo extra da inserire nel protocollo*/
        String extraTextTmp = extraText;
        if (extraText == null) {
            extraTextTmp = Globs.DEF_STRING;
        }
        
        
        /**Creo la stringa del protocollo correttamente*/
        String currentProt = Globs.DEF_STRING;
        
        /**Aggiungo il PREFISSO*/ //PREFISSO -INIZIO-
        if (!infoTabprot.getInt("tabprot_preftype").equals(0)) {
            if (infoTabprot.getInt("tabprot_preftype").equals(1)) {
                //Stringa
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_preftext"));
            } else if (infoTabprot.getInt("tabprot_preftype").equals(2)) {
                //Anno senza le prime 2 cifre
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_anno").substring(2));
            } else if (infoTabprot.getInt("tabprot_preftype").equals(3)) {
                //Anno completo
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_anno"));
            } else if (infoTabprot.getInt("tabprot_preftype").equals(4)) {
                //Codice del protocollo
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_code"));
            } else if (infoTabprot.getInt("tabprot_preftype").equals(5)) {
                //Stringa extra che deve essere passata al metodo
                currentProt = currentProt.concat(extraTextTmp);
            }
        }
        //Aggiungo il CARATTERE del PREFISSO
        if (!infoTabprot.getInt("tabprot_prefchar").equals(0)) {
            if (infoTabprot.getInt("tabprot_prefchar").equals(1)) {
                //Carattere prefisso -
                currentProt = currentProt.concat("-");
            } else if (infoTabprot.getInt("tabprot_prefchar").equals(2)) {
                //Carattere prefisso _
                currentProt = currentProt.concat("_");
            } else if (infoTabprot.getInt("tabprot_prefchar").equals(3)) {
                //Carattere prefisso /
                currentProt = currentProt.concat("/");
            }
        }
        //PREFISSO -FINE-
        
        /**Aggiungo i ZERI ed il PROTOCOLLO*/ //PROTOCOLLO -INIZIO-
        if (infoTabprot.getInt("tabprot_zeriprot").equals(Globs.DEF_INT)) {
            //Aggiungo solo il protocollo
            currentProt = currentProt.concat(infoTabprot.getString("tabprot_currprotint"));
        } else {
            //Controllo la lunghezza della stringa del protocollo
            if (infoTabprot.getString("tabprot_currprotint").length() < infoTabprot.getInt("tabprot_zeriprot")) {
                //Aggiungi gli zeri e poi il protocollo
                currentProt = currentProt.concat(Globs.justifyStr(infoTabprot.getString("tabprot_currprotint"), '0', infoTabprot.getInt("tabprot_zeriprot"), 1));
            } else {
                //Aggiungo solo il protocollo
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_currprotint"));
            }
        }
        //PROTOCOLLO -FINE-
        
        /**Aggiungo il SUFFISSO*/ //SUFFISSO -INIZIO-
        //Aggiungo il CARATTERE del SUFFISSO
        if (!infoTabprot.getInt("tabprot_suffchar").equals(0)) {
            if (infoTabprot.getInt("tabprot_suffchar").equals(1)) {
                //Carattere suffisso -
                currentProt = currentProt.concat("-");
            } else if (infoTabprot.getInt("tabprot_suffchar").equals(2)) {
                //Carattere suffisso _
                currentProt = currentProt.concat("_");
            } else if (infoTabprot.getInt("tabprot_suffchar").equals(3)) {
                //Carattere suffisso /
                currentProt = currentProt.concat("/");
            }
        }
        //Lo aggiungo se non è a zero
        if (!infoTabprot.getInt("tabprot_sufftype").equals(0)) {
            if (infoTabprot.getInt("tabprot_sufftype").equals(1)) {
                //Stringa
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_sufftext"));
            } else if (infoTabprot.getInt("tabprot_sufftype").equals(2)) {
                //Anno senza le prime 2 cifre
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_anno").substring(2));
            } else if (infoTabprot.getInt("tabprot_sufftype").equals(3)) {
                //Anno completo
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_anno"));
            } else if (infoTabprot.getInt("tabprot_sufftype").equals(4)) {
                //Codice del protocollo
                currentProt = currentProt.concat(infoTabprot.getString("tabprot_code"));
            } else if (infoTabprot.getInt("tabprot_sufftype").equals(5)) {
                //Stringa extra che deve essere passata al metodo
                currentProt = currentProt.concat(extraTextTmp);
            }
        }
        //SUFFISSO -FINE-
        
        /**Inserisco il dato all'interno della mappa*/
        infoTabprot.put("tabprot_currprotstr", currentProt);
    }
    
    
    /**
     * Aggiorna l'ultimo protocollo utilizzato nella tab "tabprot"
     * @param infoTabprotPardoc Codice del protocollo
     * @param infoTabprotTabprot Anno del protocollo
     * @param protCardForced Protocollo utilizzato
     * @param refreshOtherProt Se false e il tipo numerazione è 2, mantiene l'ultimo protocollo presente
     * @return True se aggiornato o non necessario, altrimenti False
     */
    public static boolean setLastProt(String infoTabprotPardoc, String infoTabprotTabprot, Integer protCardForced, boolean refreshOtherProt){
        if ((Globs.checkNullEmpty(infoTabprotPardoc)) || (Globs.checkNullEmpty(infoTabprotTabprot))) {
            return false;
        }
        //Codice e anno del protocollo
        String tabprotCode = infoTabprotPardoc;
        String tabprotAnno = infoTabprotTabprot;
        //Inserisco l'ultimo protocollo utilizzato
        Integer lastProt = 0; Integer typeNum = 0; Boolean recovery = false;
        MyHashMap mapTabprot = GestMag.getLastCurrProt(tabprotCode, tabprotAnno, null);
        if (mapTabprot != null) {
            //Ora controllo il mapTabprot con il protCard passato e vedo se quest'ultimo
            //è maggiore o uguale a quello che ho in tabprot
            Integer dbProt = mapTabprot.getInt("tabprot_lastprot");
            typeNum = mapTabprot.getInt("tabprot_typenum");
            recovery = mapTabprot.getBoolean("tabprot_recupero");
            //Se il protocollo passato è minore di quello presente non aggiorno nulla
            if (protCardForced.compareTo(dbProt) < 0) {
                return true;
            }
            //Ora controllo quale protocollo inserire
            if ((recovery) && (protCardForced.equals(dbProt))) {
                //INSERISCO ESATTAMENTE IL PROTOCOLLO BUCATO
                lastProt = protCardForced - 1;
            } else if ((!refreshOtherProt) && (typeNum.equals(2))) {
                //LASCIO IL PROTOCOLLO PRESENTE
                lastProt = dbProt;
            } else {
                //INSERISCO QUELLO ARRIVATO
                lastProt = protCardForced;
            }
            
            //In ogni caso scrivo la riga sulla tab tabprot, con il dato che ho passato al metodo
            mapTabprot = new MyHashMap();
            mapTabprot.put("tabprot_lastprot", lastProt);
            String queryExpr = Globs.DEF_STRING.concat(" @AND tabprot_code = '"+tabprotCode+"'")
                                        .concat(" @AND tabprot_anno = '"+tabprotAnno+"'");
            //Sistemo la query
            if (!queryExpr.isEmpty()) {
                queryExpr = queryExpr.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            }
            //Aggiorno il protocollo
            if (!MySQL.updateQuery("GestMag", Database.DBAZI_NAME, "tabprot", mapTabprot, queryExpr, true)){
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
    
    
    
    /**Carica i dati di importo utilizzando il prezzo passato e le misure inserite in riga <br>*/
    public static void ricalcola_importi(MyHashMap dataRiga) {
        //Inizializzo i valori
        Double impNonScont = Globs.DEF_DOUBLE;
        Double impNetto = Globs.DEF_DOUBLE;
        Double impLordo = Globs.DEF_DOUBLE;
        Double impScont = Globs.DEF_DOUBLE;
        
        //Inizializzo il prezzo netto (Quello base di riga)
        Double prezzoNetto = dataRiga.getDouble("movmag_preznettiva");
        
        //Verifico quantità/prezzo 
        if ((!dataRiga.getDouble("movmag_quantita").equals(Globs.DEF_DOUBLE)) && (!prezzoNetto.equals(Globs.DEF_DOUBLE))) {
            //Applico in cascata i 4 campi sconto al prezzo
            
            //Controllo sconto 1
            if (!dataRiga.getDouble("movmag_sconto_1").equals(Globs.DEF_DOUBLE)) {
                prezzoNetto = prezzoNetto - (prezzoNetto * dataRiga.getDouble("movmag_sconto_1") / 100);
            }
            //Controllo sconto 2
            if (!dataRiga.getDouble("movmag_sconto_2").equals(Globs.DEF_DOUBLE)) {
                prezzoNetto = prezzoNetto - (prezzoNetto * dataRiga.getDouble("movmag_sconto_2") / 100);
            }
            //Controllo sconto 3
            if (!dataRiga.getDouble("movmag_sconto_3").equals(Globs.DEF_DOUBLE)) {
                prezzoNetto = prezzoNetto - (prezzoNetto * dataRiga.getDouble("movmag_sconto_3") / 100);
            }
            //Controllo sconto 4
            if (!dataRiga.getDouble("movmag_sconto_4").equals(Globs.DEF_DOUBLE)) {
                prezzoNetto = prezzoNetto - (prezzoNetto * dataRiga.getDouble("movmag_sconto_4") / 100);
            }
            
            
            //Arrotondo il prezzo da moltiplicare nelle quantità (Valore massimo 4 decimali)
            Double prezzoB4Calc = Globs.DoubleRound(prezzoNetto, 4);
            
            //Imposto l'importo scontato
            impNetto = Globs.DoubleRound(dataRiga.getDouble("movmag_quantita") * prezzoB4Calc, 2);
            
            //Importo non scontato (non arrotondato)
            prezzoNetto = (dataRiga.getDouble("movmag_quantita") * dataRiga.getDouble("movmag_preznettiva"));
            impNonScont = prezzoNetto;
            if (!impNonScont.equals(Globs.DEF_DOUBLE)) {
                impScont = impNonScont - impNetto;
            }
            
            //Calcolo l'importo lordo (Quindi con l'IVA)
            if ((impNetto.equals(Globs.DEF_DOUBLE)) || (!dataRiga.containsKey("movmag_perciva"))) {
                impLordo = impNetto;
            } else if (dataRiga.getDouble("movmag_perciva").equals(Globs.DEF_DOUBLE)) {
                impLordo = impNetto;
            } else {
                impLordo = Globs.DoubleRound(impNetto + impNetto * dataRiga.getDouble("movmag_perciva") / 100, 2);
            }
            
        }        
        
        //Inserisco i valori nella MyHashMap in modo da far vedere all'utente i valori modificati
        dataRiga.put("movmag_imponettiva", impNetto);
        dataRiga.put("movmag_imposconto", impScont);
        dataRiga.put("movmag_impolordiva", impLordo);
    }
}
