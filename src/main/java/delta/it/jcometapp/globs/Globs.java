package delta.it.jcometapp.globs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Costanti, variabili di sessione e funzioni di utilità comuni a tutta l'applicazione.
 */
public class Globs
{
    // codici di ritorno delle elaborazioni
    public static final String RET_OK = "OK";
    public static final String RET_ERROR = "ERROR";
    public static final String RET_NODATA = "NODATA";
    public static final String RET_CANCEL = "CANCEL";

    // valori di default (vuoti)
    public static final String DEF_STRING = "";
    public static final int DEF_INT = 0;
    public static final double DEF_DOUBLE = 0.0;                // primitivo: i chiamanti lo confrontano con ==
    public static final float DEF_FLOAT = 0f;
    public static final long DEF_LONG = 0L;
    public static final String DEF_DATE = "0000-00-00";
    public static final String DEF_TIME = "00:00:00";
    public static final String DEF_DATETIME = "0000-00-00 00:00:00";

    // formati data: database, visualizzazione, nomi di file
    public static final int DATE_DBS = 0;                       // yyyy-MM-dd  HH:mm:ss
    public static final int DATE_VIS = 1;                       // dd/MM/yyyy  HH:mm:ss
    public static final int DATE_FILE = 2;                      // yyyyMMdd_HHmmss
    public static final int DATE_FILE3 = 3;                     // yyyyMMdd_HHmmssSSS
    // parte della data richiesta
    public static final int TYPE_DATE = 0;
    public static final int TYPE_TIME = 1;
    public static final int TYPE_DATETIME = 2;

    // tastiera virtuale
    public static final int KEYB_HIDE = 0;
    public static final int KEYB_SHOW = 1;

    // applicazione
    public static final String APP_NAME = "jCometApp";
    public static final String APP_VERS = "1.0";
    public static final String APP_DATE = "01/08/2026";
    public static final String APP_PROG = "delta.it.jcometapp";
    // pacchetti dei programmi, indicizzati come progra_package (vedi db/generali/Progra.java)
    public static final String[] PACKAGE_ITEMS = new String[]{
            "",                 // PACKAGE_NULL
            "base",
            "utility",
            "contabilita",
            "magazzino",
            "effetti",
            "provvigioni",
            "acquisti",
            "vendite",
            "produzione",
            "cespiti",
            "centricosto",
            "macellazione",
            "trasporti"
    };
    // operatori dei parametri di lancio: Gest_Lancio li cerca dall'ultimo al primo,
    // quindi chi ne contiene uno più corto deve stare dopo di lui
    public static final String[] OPER_ITEMS = new String[]{"=", "<", ">", "<>", "<=", ">="};
    // controllo licenza all'accesso
    public static final boolean LIC_CHECK = true;

    public static final String CRLF = "\r\n";
    public static final String LF = "\n";

    // sessione: utente, azienda, configurazione e gruppo dell'utente collegato
    public static MyHashMap UTENTE = null;
    public static MyHashMap AZIENDA = null;
    public static MyHashMap AZICONF = null;
    public static MyHashMap UTIGRP = null;

    // cartelle dell'applicazione (terminano con il separatore)
    public static String PATH_APP = null;
    public static String PATH_SYNCFILE = null;
    public static String PATH_SYNCLOGS = null;
    public static String PATH_IMAGES = null;
    public static String PATH_STAMPE = null;

    // server: l'host lo digita l'utente al login, gli altri puntano a questa macchina
    public static String MYSQLAPI_HOST = "http://127.0.0.1:8090/";
    public static String MYSQLAPI_ENDPOINT = "dbactions/db_query.php";
    public static String SERVER_ROOT = "http://127.0.0.1:8090";
    public static String SERVER_DB = SERVER_ROOT + "/";
    public static String SERVER_AGG = SERVER_ROOT + "/jcomet/.updates/";
    public static String SERVER_WSAPI = SERVER_ROOT + "/wsapi/barcodescan.php";

    // data (yyyy-MM-dd o dd/MM/yyyy) con ora facoltativa, oppure sola ora
    private static final Pattern PAT_DATA = Pattern.compile("^(?:(\\d{4})-(\\d{1,2})-(\\d{1,2})|(\\d{1,2})/(\\d{1,2})/(\\d{4}))"
            + "(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?(?:\\.\\d*)?)?$");
    private static final Pattern PAT_ORA = Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?(?:\\.\\d*)?$");
    private static final int CON_DATA = 1;
    private static final int CON_ORA = 2;


    ////////////////////////////////// CONTROLLI

    public static boolean checkNullEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static boolean checkNullZero(Integer value)
    {
        return value == null || value == 0;
    }

    /**
     * Vera per una data nulla, vuota o a zeri, in formato database o visualizzazione
     */
    public static boolean checkNullEmptyDate(String value)
    {
        return value == null || value.trim().isEmpty() || isDataZero(leggiData(value));
    }

    public static boolean checkNullEmptyDateTime(String value)
    {
        return checkNullEmptyDate(value);
    }


    ////////////////////////////////// DATE

    /**
     * Data e/o ora correnti del dispositivo nel formato richiesto
     */
    public static String getCurrDateTime(int format, int type)
    {
        return calendartochar(Calendar.getInstance(), format, type);
    }

    public static String calendartochar(Calendar cal, int format, int type)
    {
        if (cal == null)
            return DEF_STRING;
        SimpleDateFormat sdf = new SimpleDateFormat(getFormato(format, type), Locale.ITALY);
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(cal.getTime());
    }

    /**
     * Converte data, ora o data e ora (in formato database o visualizzazione) nel formato richiesto.
     * Un valore vuoto o non riconosciuto torna com'è, una data a zeri torna come DEF_DATE / DEF_DATETIME.
     */
    public static String convdate(int format, int type, String value)
    {
        if (value == null)
            return DEF_STRING;
        int[] campi = leggiData(value);
        // serve la data (o l'ora per TYPE_TIME): altrimenti il valore torna com'è
        if (campi == null || (campi[6] & (type == TYPE_TIME ? CON_ORA : CON_DATA)) == 0)
            return value;
        if (type == TYPE_TIME)
        {
            campi[0] = 1970;
            campi[1] = 1;
            campi[2] = 1;
        }
        else if (isDataZero(campi))
            return (type == TYPE_DATE ? DEF_DATE : DEF_DATETIME);
        Calendar cal = creaCalendario(campi, TimeZone.getTimeZone("UTC"));
        if (cal == null)
            return value;
        return calendartochar(cal, format, type);
    }

    /**
     * Una parte della data secondo le costanti di Calendar: YEAR (4 cifre), MONTH (da 1, 2 cifre),
     * DAY_OF_MONTH (2 cifre); le altre come le dà Calendar. Vuota se la data non è valida.
     */
    public static String getCampoData(int campo, String value)
    {
        int[] campi = leggiData(value);
        if (campi == null || (campi[6] & CON_DATA) == 0)
            return DEF_STRING;
        if (campo == Calendar.YEAR)
            return String.format(Locale.ITALY, "%04d", campi[0]);
        if (campo == Calendar.MONTH)
            return String.format(Locale.ITALY, "%02d", campi[1]);
        if (campo == Calendar.DAY_OF_MONTH)
            return String.format(Locale.ITALY, "%02d", campi[2]);
        Calendar cal = creaCalendario(campi, TimeZone.getDefault());
        if (cal == null)
            return DEF_STRING;
        return String.valueOf(cal.get(campo));
    }

    /**
     * Differenza data2 - data1 nell'unità del campo Calendar (YEAR, MONTH, altrimenti giorni).
     */
    public static int getDiffDate(int campo, String data1, String data2)
    {
        Calendar cal1 = creaCalendario(leggiData(data1), TimeZone.getTimeZone("UTC"));
        Calendar cal2 = creaCalendario(leggiData(data2), TimeZone.getTimeZone("UTC"));
        if (cal1 == null || cal2 == null)
            return DEF_INT;
        if (campo == Calendar.YEAR)
            return cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
        if (campo == Calendar.MONTH)
            return (cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR)) * 12 + cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH);
        return (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 86400000L);
    }

    /**
     * Calendar della data (a mezzanotte se senza ora); null se non valida o a zeri
     */
    public static Calendar chartocalendar(String value)
    {
        int[] campi = leggiData(value);
        if (campi == null || (campi[6] & CON_DATA) == 0 || isDataZero(campi))
            return null;
        return creaCalendario(campi, TimeZone.getDefault());
    }

    private static String getFormato(int format, int type)
    {
        String data, ora, sep = " ";
        if (format == DATE_VIS)
        {
            data = "dd/MM/yyyy";
            ora = "HH:mm:ss";
        }
        else if (format == DATE_FILE)
        {
            data = "yyyyMMdd";
            ora = "HHmmss";
            sep = "_";
        }
        else if (format == DATE_FILE3)
        {
            data = "yyyyMMdd";
            ora = "HHmmssSSS";
            sep = "_";
        }
        else
        {
            data = "yyyy-MM-dd";
            ora = "HH:mm:ss";
        }
        if (type == TYPE_DATE)
            return data;
        if (type == TYPE_TIME)
            return ora;
        return data + sep + ora;
    }

    /**
     * Scompone il testo in {anno, mese, giorno, ore, minuti, secondi, parti presenti (CON_DATA | CON_ORA)};
     * null se non riconosciuto
     */
    private static int[] leggiData(String value)
    {
        if (value == null)
            return null;
        String testo = value.trim();
        Matcher m = PAT_DATA.matcher(testo);
        if (m.matches())
        {
            int[] campi = new int[7];
            if (m.group(1) != null)
            {
                campi[0] = Integer.parseInt(m.group(1));
                campi[1] = Integer.parseInt(m.group(2));
                campi[2] = Integer.parseInt(m.group(3));
            }
            else
            {
                campi[0] = Integer.parseInt(m.group(6));
                campi[1] = Integer.parseInt(m.group(5));
                campi[2] = Integer.parseInt(m.group(4));
            }
            if (m.group(7) != null)
            {
                campi[3] = Integer.parseInt(m.group(7));
                campi[4] = Integer.parseInt(m.group(8));
                campi[5] = (m.group(9) != null ? Integer.parseInt(m.group(9)) : 0);
                campi[6] = CON_ORA;
            }
            campi[6] |= CON_DATA;
            return campi;
        }
        m = PAT_ORA.matcher(testo);
        if (m.matches())
        {
            // sola ora: la data resta 1970-01-01
            return new int[]{1970, 1, 1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    (m.group(3) != null ? Integer.parseInt(m.group(3)) : 0), CON_ORA};
        }
        return null;
    }

    private static boolean isDataZero(int[] campi)
    {
        return campi != null && (campi[6] & CON_DATA) != 0 && campi[0] == 0 && campi[1] == 0 && campi[2] == 0;
    }

    private static Calendar creaCalendario(int[] campi, TimeZone tz)
    {
        if (campi == null || isDataZero(campi))
            return null;
        Calendar cal = Calendar.getInstance(tz);
        cal.clear();
        cal.setLenient(false);
        cal.set(campi[0], campi[1] - 1, campi[2], campi[3], campi[4], campi[5]);
        try
        {
            cal.getTimeInMillis();              // verifica i campi
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        cal.setLenient(true);
        return cal;
    }


    ////////////////////////////////// CONVERSIONI

    public static int chartoint(String value)
    {
        if (checkNullEmpty(value))
            return DEF_INT;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return DEF_INT;
        }
    }

    /**
     * Accetta sia il punto che la virgola come separatore decimale ("1.234,5" o "1234.5")
     */
    public static double chartodouble(String value)
    {
        if (checkNullEmpty(value))
            return DEF_DOUBLE;
        String testo = value.trim();
        if (testo.contains(","))
            testo = testo.replace(".", "").replace(",", ".");
        try
        {
            return Double.parseDouble(testo);
        }
        catch (NumberFormatException e)
        {
            return DEF_DOUBLE;
        }
    }

    /**
     * Vero per "1" (o altro numero diverso da zero), "true", "S", "Si", "Y", "Yes"
     */
    public static boolean chartobool(String value)
    {
        if (checkNullEmpty(value))
            return false;
        String testo = value.trim();
        if (testo.equalsIgnoreCase("true") || testo.equalsIgnoreCase("S") || testo.equalsIgnoreCase("Si")
                || testo.equalsIgnoreCase("Y") || testo.equalsIgnoreCase("Yes"))
            return true;
        return chartoint(testo) != 0;
    }


    ////////////////////////////////// NUMERI E STRINGHE

    /**
     * Arrotonda (per eccesso dal mezzo) al numero di decimali richiesto
     */
    public static Double DoubleRound(Double value, int decimali)
    {
        if (value == null)
            return DEF_DOUBLE;
        if (value.isNaN() || value.isInfinite())
            return value;
        return new BigDecimal(Double.toString(value)).setScale(decimali, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Toglie l'IVA da un importo lordo: lordo / (1 + aliquota / 100), senza arrotondare
     */
    public static Double scorporo(Double lordo, Double percaliq)
    {
        double imp = (lordo == null ? DEF_DOUBLE : lordo);
        double perc = (percaliq == null ? DEF_DOUBLE : percaliq);
        return imp / (1 + perc / 100);
    }

    /**
     * Formatta un numero con il modello dato e il separatore decimale scelto (migliaia con l'altro fra '.' e ',')
     */
    public static String setdec(Double value, String modello, char sepdec)
    {
        DecimalFormatSymbols simboli = new DecimalFormatSymbols(Locale.ITALY);
        simboli.setDecimalSeparator(sepdec);
        simboli.setGroupingSeparator(sepdec == ',' ? '.' : ',');
        DecimalFormat df = new DecimalFormat(modello, simboli);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value == null ? DEF_DOUBLE : value);
    }

    /**
     * Porta la stringa alla lunghezza data con il carattere di riempimento:
     * modo 1 davanti (es. zeri prima del numero), altrimenti in coda
     */
    public static String justifyStr(String value, char riemp, int lung, int modo)
    {
        StringBuilder sb = new StringBuilder(value == null ? DEF_STRING : value);
        while (sb.length() < lung)
        {
            if (modo == 1)
                sb.insert(0, riemp);
            else
                sb.append(riemp);
        }
        return sb.toString();
    }

    /**
     * Toglie i bianchi e gli zeri iniziali
     */
    public static String justifynozero(String value)
    {
        if (value == null)
            return DEF_STRING;
        int i = 0;
        while (i < value.length() && (value.charAt(i) == ' ' || value.charAt(i) == '0' || value.charAt(i) == '\0'))
            i++;
        return value.substring(i);
    }


    ////////////////////////////////// DOCUMENTI

    /**
     * Numero del documento come lo vede l'utente: numero/serie, e con la numerazione per cliente
     * (azienda_art73numdoc) anche /codice soggetto
     */
    public static String getDocNum(Integer num, String group, Integer cliforcode)
    {
        String docnum = String.valueOf(num == null ? DEF_INT : num);
        if (group != null && !group.trim().isEmpty())
            docnum = docnum + "/" + group.trim();
        if (AZIENDA != null && AZIENDA.getBoolean("azienda_art73numdoc") && !checkNullZero(cliforcode))
            docnum = docnum + "/" + cliforcode;
        return docnum;
    }

    /**
     * Descrizione del documento: "codice del gg/mm/aaaa n. numero"; vuota senza codice
     */
    public static String getDocDesc(String code, String date, Integer num, String group, Integer cliforcode)
    {
        if (checkNullEmpty(code))
            return DEF_STRING;
        return code + " del " + convdate(DATE_VIS, TYPE_DATE, date) + " n. " + getDocNum(num, group, cliforcode);
    }


    ////////////////////////////////// ANDROID

    /**
     * Nasconde (KEYB_HIDE) o mostra (KEYB_SHOW) la tastiera per il campo; senza campo usa il fuoco dell'activity
     */
    public static void setKeyboard(Activity activity, View view, int mode)
    {
        if (activity == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        View campo = (view != null ? view : activity.getCurrentFocus());
        if (mode == KEYB_SHOW)
        {
            if (campo != null)
            {
                campo.requestFocus();
                imm.showSoftInput(campo, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        else
        {
            IBinder token = null;
            if (campo != null)
                token = campo.getWindowToken();
            else if (activity.getWindow() != null)
                token = activity.getWindow().getDecorView().getWindowToken();
            if (token != null)
                imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * Abilita o disabilita tutti i componenti del pannello (anche quelli annidati)
     */
    public static void setPanelCompEnabled(ViewGroup panel, boolean enabled)
    {
        if (panel == null)
            return;
        for (int i = 0; i < panel.getChildCount(); i++)
        {
            View child = panel.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup)
                setPanelCompEnabled((ViewGroup) child, enabled);
        }
    }

    /**
     * Connessione di rete attiva sul dispositivo (nessuna richiesta al server)
     */
    @SuppressWarnings("deprecation")
    public static boolean checkConnection(Context context)
    {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Utente collegato: la riga locale settings (_id = 1) ha utente e password, che il logout svuota
     */
    public static boolean checkUserLogged(Database db)
    {
        boolean logged = false;
        Cursor cursor = null;
        if (db == null || db.getDb() == null)
            return false;
        try
        {
            cursor = db.getDb().rawQuery("SELECT settings_user, settings_pass FROM settings WHERE _id = 1", null);
            if (cursor != null && cursor.moveToFirst())
                logged = !checkNullEmpty(cursor.getString(0)) && !checkNullEmpty(cursor.getString(1));
        }
        catch (Exception e)
        {
            Log.e("Globs", "Errore lettura settings: " + e.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return logged;
    }

    /**
     * Salva nel Bundle lo stato di sessione, perso se Android chiude il processo
     */
    public static void saveGlobs(Context context, Bundle bundle)
    {
        if (bundle == null)
            return;
        bundle.putSerializable("globs_utente", UTENTE);
        bundle.putSerializable("globs_azienda", AZIENDA);
        bundle.putSerializable("globs_aziconf", AZICONF);
        bundle.putSerializable("globs_utigrp", UTIGRP);
        bundle.putString("globs_mysqlapi_host", MYSQLAPI_HOST);
        bundle.putString("globs_path_app", PATH_APP);
        bundle.putString("globs_path_syncfile", PATH_SYNCFILE);
        bundle.putString("globs_path_synclogs", PATH_SYNCLOGS);
        bundle.putString("globs_path_images", PATH_IMAGES);
        bundle.putString("globs_path_stampe", PATH_STAMPE);
        bundle.putString("globs_dbazi_name", Database.DBAZI_NAME);
        bundle.putString("globs_charset", MySQL.charset);
    }

    /**
     * Ripristina lo stato di sessione salvato, solo se è andato perso (nessun utente in memoria)
     */
    @SuppressWarnings("deprecation")
    public static void restoreGlobs(Context context, Bundle bundle)
    {
        if (bundle == null || UTENTE != null || !bundle.containsKey("globs_utente"))
            return;
        UTENTE = getMyHashMapCast(bundle.getSerializable("globs_utente"));
        AZIENDA = getMyHashMapCast(bundle.getSerializable("globs_azienda"));
        AZICONF = getMyHashMapCast(bundle.getSerializable("globs_aziconf"));
        UTIGRP = getMyHashMapCast(bundle.getSerializable("globs_utigrp"));
        MYSQLAPI_HOST = bundle.getString("globs_mysqlapi_host", MYSQLAPI_HOST);
        PATH_APP = bundle.getString("globs_path_app");
        PATH_SYNCFILE = bundle.getString("globs_path_syncfile");
        PATH_SYNCLOGS = bundle.getString("globs_path_synclogs");
        PATH_IMAGES = bundle.getString("globs_path_images");
        PATH_STAMPE = bundle.getString("globs_path_stampe");
        Database.DBAZI_NAME = bundle.getString("globs_dbazi_name");
        MySQL.charset = bundle.getString("globs_charset", MySQL.charset);
    }

    /**
     * Contenuto del file; array vuoto se manca o non è leggibile
     */
    public static byte[] filetoblob(File file)
    {
        if (file == null || !file.isFile())
            return new byte[0];
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int letti;
            while ((letti = in.read(buffer)) != -1)
                out.write(buffer, 0, letti);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            Log.e("Globs", "Errore lettura file " + file.getName() + ": " + e.getMessage());
            return new byte[0];
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }


    ////////////////////////////////// MAPPE E LISTE

    /**
     * MyHashMap da un extra: Android, passando per un Parcel, può restituirla come semplice HashMap
     */
    public static MyHashMap getMyHashMapCast(Serializable obj)
    {
        return toMyHashMap(obj);
    }

    public static ArrayList<MyHashMap> getMyHashMapArrayListCast(Serializable obj)
    {
        if (!(obj instanceof List))
            return null;
        ArrayList<MyHashMap> lista = new ArrayList<MyHashMap>();
        for (Object item : (List<?>) obj)
            lista.add(toMyHashMap(item));
        return lista;
    }

    public static MyHashMap copy_hashmap(MyHashMap map)
    {
        if (map == null)
            return null;
        return (MyHashMap) map.clone();
    }

    /**
     * Nuova lista con la copia di ogni mappa
     */
    public static ArrayList<MyHashMap> copy_arraylist(ArrayList<MyHashMap> lista)
    {
        if (lista == null)
            return null;
        ArrayList<MyHashMap> copia = new ArrayList<MyHashMap>();
        for (MyHashMap map : lista)
            copia.add(copy_hashmap(map));
        return copia;
    }

    private static MyHashMap toMyHashMap(Object obj)
    {
        if (obj instanceof MyHashMap)
            return (MyHashMap) obj;
        if (!(obj instanceof Map))
            return null;
        MyHashMap map = new MyHashMap();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet())
            map.put(String.valueOf(e.getKey()), e.getValue());
        return map;
    }
}
