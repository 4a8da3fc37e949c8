package delta.it.jcometapp.magazzino;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import android.support.design.widget.NavigationView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the warehouse documents share: the launch from the menu, the screens' hand-overs, their own documents. */
final class Documenti {

    /** The demo customer of these tests (stubs/demo_company_mag.sql). */
    static final int CLIENTE = 90;

    private Documenti() {}

    /** The intent MainActivity builds when the menu entry with this title is chosen. */
    static Intent dalMenu(String voce) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem[] item = new MenuItem[1];
        TestEnv.waitFor(() -> {
            for (int i = 0; i < nav.getMenu().size(); i++)
                if (nav.getMenu().getItem(i).getTitle().toString().equals(voce)) item[0] = nav.getMenu().getItem(i);
            return item[0] != null;
        });
        main.onNavigationItemSelected(item[0]);
        TestEnv.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivityForResult();   // the queues are shared by all activities
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T avvia(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen the activity starts for a result, once its task has started it. */
    static IntentForResult richiesta(Activity a) {
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The next activity started with that action (screens started for a result are on the same queue). */
    static Intent avviata(Activity a, String azione) {
        Intent[] trovata = new Intent[1];
        TestEnv.waitFor(() -> {
            for (Intent i = shadowOf(a).getNextStartedActivity(); i != null && trovata[0] == null; i = shadowOf(a).getNextStartedActivity())
                if (azione.equals(i.getAction())) trovata[0] = i;
            return trovata[0] != null;
        });
        return trovata[0];
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void rispondi(Activity padre, IntentForResult req, Activity figlio) {
        TestEnv.waitFor(figlio::isFinishing);
        shadowOf(padre).receiveResult(req.intent, shadowOf(figlio).getResultCode(), shadowOf(figlio).getResultIntent());
    }

    /** Position of the list row whose field holds the value, -1 if none. */
    static int trova(ListView lv, String campo, String valore) {
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            if (valore.equals(((MyHashMap) lv.getAdapter().getItem(i)).getString(campo))) return i;
        return -1;
    }

    /** Position of the list row whose field holds the value, once the list shows it. */
    static int posizione(ListView lv, String campo, String valore) {
        TestEnv.waitFor(() -> trova(lv, campo, valore) >= 0);
        return trova(lv, campo, valore);
    }

    /** Taps the list row whose field holds the value. */
    static void tocca(Activity a, int lista, String campo, String valore) {
        ListView lv = a.findViewById(lista);
        int pos = posizione(lv, campo, valore);
        lv.performItemClick(null, pos, pos);
    }

    /** Chooses an entry of the PopMenuActivity the activity has started, and hands its result back. */
    static void popup(Activity padre, int voce) {
        IntentForResult req = richiesta(padre);
        PopMenuActivity pm = avvia(PopMenuActivity.class, req.intent);
        ((ListView) pm.findViewById(R.id.listview_popmenu)).performItemClick(null, voce, voce);
        rispondi(padre, req, pm);
    }

    static String oggi() {
        return Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
    }

    /**
     * A FT document of today for CLIENTE, numbered on its protocol as SalvaDocumento numbers it,
     * with rows {code, description, quantity, net price} at VAT 22.
     */
    static MyHashMap creaDocumento(Object[]... righe) {
        String anno = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        MyHashMap prot = Gest_Mag.getLastCurrProt("V", anno, "FT");
        MyHashMap tesdoc = new MyHashMap();
        tesdoc.put("tesdoc_code", "FT");
        tesdoc.put("tesdoc_date", oggi());
        tesdoc.put("tesdoc_num", prot.getInt("tabprot_currprotint"));
        tesdoc.put("tesdoc_group", prot.getString("tabprot_currprotstr"));
        tesdoc.put("tesdoc_typesogg", 0);
        tesdoc.put("tesdoc_cliforcode", CLIENTE);
        tesdoc.put("tesdoc_clifordesc", "Magazzino Prova S.r.l.");
        tesdoc.put("tesdoc_codmovmag", "VEN");
        double imp = 0;
        for (int i = 0; i < righe.length; i++) {
            MyHashMap mov = new MyHashMap();
            for (String k : new String[]{"code", "date", "num", "group", "typesogg", "cliforcode"})
                mov.put("movmag_" + k, tesdoc.get("tesdoc_" + k));
            double riga = Globs.DoubleRound((Double) righe[i][2] * (Double) righe[i][3], 2);
            imp += riga;
            mov.put("movmag_riga", i + 1);
            mov.put("movmag_codemov", "VEN");
            mov.put("movmag_codedep", "01");
            mov.put("movmag_codepro", righe[i][0]);
            mov.put("movmag_descpro", righe[i][1]);
            mov.put("movmag_unitamis", "PZ");
            mov.put("movmag_codiva", "22");
            mov.put("movmag_quantita", righe[i][2]);
            mov.put("movmag_preznettiva", righe[i][3]);
            mov.put("movmag_imponettiva", riga);
            mov.put("movmag_impolordiva", Globs.DoubleRound(riga * 1.22, 2));
            assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "movmag", mov, false));
        }
        tesdoc.put("tesdoc_impdoc", Globs.DoubleRound(imp * 1.22, 2));
        tesdoc.put("tesdoc_impiva", Globs.DoubleRound(imp * 0.22, 2));
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "tesdoc", tesdoc, false));
        assertTrue(Gest_Mag.setLastProt("V", anno, tesdoc.getInt("tesdoc_num"), false));
        return tesdoc;
    }

    /** WHERE on the rows of the document in a table whose key columns are prefix + code, date, num. */
    static String chiave(String prefisso, MyHashMap tesdoc) {
        return " WHERE " + prefisso + "code = 'FT' AND " + prefisso + "date = '" + oggi() + "' AND " + prefisso + "num = " + tesdoc.getInt("tesdoc_num");
    }

    static double giacenza(String codepro) {
        return TestEnv.one(Database.DBAZI_NAME, "SELECT giacen_giacatt FROM giacen WHERE giacen_codepro = '" + codepro
                + "' AND giacen_codedep = '01'").getDouble("giacen_giacatt");
    }

    /** The exposure of CLIENTE that FT documents move (pardoc_espddt). */
    static double esposizione() {
        return TestEnv.one(Database.DBAZI_NAME, "SELECT clifor_espddt FROM clifor WHERE clifor_codetype = 0 AND clifor_code = " + CLIENTE).getDouble("clifor_espddt");
    }

    static String testoPdf(File pdf) throws IOException {
        PdfReader r = new PdfReader(pdf.getAbsolutePath());
        String testo = PdfTextExtractor.getTextFromPage(r, 1);
        r.close();
        return testo;
    }
}
