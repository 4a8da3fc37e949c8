/*
 * Tests con1800 and its picker screens without real navigation. dalMenu selects a drawer item by
 * title and builds the activity it started. scegli and rispondi open a picker from a button, tap
 * the row showing a given text, and hand the picker's result back to the caller. stampa picks an
 * operation from the popup menu after Print. Before and after each test, the demo user's parapps
 * row for con1800 and every coordi row with a code starting T11 are deleted, so layout choices and
 * test layouts do not leak. The PDF in PATH_STAMPE is read back with iText to check its text.
 */
package delta.it.jcometapp.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Estratto conto (con1800) con i suoi selettori: layout (uti0580), soggetto (CliforListaActivity),
 * banca (ges2100), operazione (PopMenuActivity); uti0580 e ges2100 anche dal menu. Dati demo:
 * layout "EC" (stubs/demo_azienda_con.sql) e movimenti del cliente 1 (stubs/demo_company_con.sql).
 */
@RunWith(RobolectricTestRunner.class)
public class EstrattoContoTest {

    private static final String EC = "Estratto conto clienti/fornitori";
    /**
     * The same WHERE clause is used for deleting and for reading back the saved layout choice.
     */
    private static final String PARAPPS = " WHERE parapps_utente = 'demo' AND parapps_applic = 'con1800'";

    @Before
    public void avvio() {
        TestEnv.login();
        // Cleaning before the test as well lets a run start clean even if an earlier one stopped
        // before @After.
        pulisci();
    }

    @After
    public void pulisci() {
        MySQL.deleteQuery("", Database.DBGEN_NAME, "parapps", PARAPPS, null, false);
        MySQL.deleteQuery("", Database.DBGEN_NAME, "coordi", " WHERE coordi_code LIKE 'T11%'", null, false);
    }

    @Test
    public void estrattoContoInPdfEPerEmail() throws Exception {
        Activity con = dalMenu(EC);
        TextView layout = con.findViewById(R.id.txt_layoutsel);
        scegli(con, R.id.btn_layoutsel, R.id.listmain_layout, "EC");
        assertEquals("Estratto conto", layout.getText().toString());
        // The chosen layout is written to parapps as soon as it is picked, before any print.
        assertEquals("EC", TestEnv.one(Database.DBGEN_NAME, "SELECT * FROM parapps" + PARAPPS).getString("parapps_layout"));
        scegli(con, R.id.btn_ec_clifor, R.id.listmain_clifor, "Rossi Mario S.r.l.");
        scegli(con, R.id.btn_ec_banchecc, R.id.listmain_bcc, "Banca Demo - Filiale di Milano");

        // Opening the document produces an ACTION_VIEW intent for a PDF served through the app's
        // file provider authority.
        Intent vista = stampa(con, "Apri documento");
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals("delta.it.jcometapp.provider", vista.getData().getAuthority());
        assertEquals("application/pdf", vista.getType());
        String pdf = testoPdf();
        // Amounts are formatted the same way as the document. The running balance is 610 − 400 =
        // 210, then 210 + 122 = 332, so the totals are 732, 400 and 332.
        DecimalFormat f = new DecimalFormat("#,##0.00");
        for (String s : new String[]{"ESTRATTO CONTO", "Rossi Mario S.r.l.", "Demo S.r.l.", "Dall'inizio " + Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATE),
                "FT del 20/01/2026 n. 10/1 " + f.format(610) + " " + f.format(400) + " " + f.format(210),
                "FT del 10/03/2026 n. 12/1 " + f.format(122) + "  " + f.format(332),
                "Totali " + f.format(732) + " " + f.format(400) + " " + f.format(332),
                "IT60X0542811101000000123456"})
            assertTrue(s + "\n" + pdf, pdf.contains(s));
        // altro cliente (FT n. 11) e fornitore con lo stesso codice (FA n. 77) restano fuori
        assertFalse(pdf, pdf.contains("n. 11/1") || pdf.contains("FA del"));

        // pressione lunga: niente banca nel documento per email
        con.findViewById(R.id.btn_ec_banchecc).performLongClick();
        // The long press clears the selected bank.
        assertEquals("", ((TextView) con.findViewById(R.id.txt_ec_banchecc)).getText().toString());
        // "Allega email" returns an intent whose EXTRA_INTENT is the ACTION_SEND mail carrying the
        // client's address, the subject and the PDF.
        Intent scelta = stampa(con, "Allega email");
        Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"rossi@cliente.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Invio Estratto Conto", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("delta.it.jcometapp.provider", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The regenerated PDF no longer contains the bank's IBAN.
        assertFalse(testoPdf().contains("IT60X"));

        // il layout scelto torna al successivo avvio
        TextView riletto = dalMenu(EC).findViewById(R.id.txt_layoutsel);
        // The saved layout is loaded after setup returns, so the test waits for the text to
        // appear.
        TestEnv.waitFor(() -> riletto.getText().toString().equals("Estratto conto"));
    }

    @Test
    public void erroriDiStampa() {
        Activity con = dalMenu(EC);
        // Printing without a subject stops at a toast, before the popup menu opens or any activity
        // starts.
        shadowOf(con).clickMenuItem(R.id.action_print);
        assertEquals("Selezionare un soggetto!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(con).peekNextStartedActivity());

        // layout senza campi fissi (tipo 1): prima la stampa usciva vuota
        coordi("T11FF", 0, "movcon");
        scegli(con, R.id.btn_layoutsel, R.id.listmain_layout, "T11FF");
        scegli(con, R.id.btn_ec_clifor, R.id.listmain_clifor, "Rossi Mario S.r.l.");
        stampa(con, "Apri documento");
        assertEquals("Errore ricerca coordinate di stampa (FF)!", ShadowToast.getTextOfLatestToast());

        // tabella dei movimenti inesistente: il messaggio del server
        coordi("T11DB", 0, "movcon_assente");
        // Adding a type-1 row gets past the fields check, so the query on the missing table
        // reaches the server, whose message names that table.
        coordi("T11DB", 1, "");
        scegli(con, R.id.btn_layoutsel, R.id.listmain_layout, "T11DB");
        stampa(con, "Apri documento");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("movcon_assente"));
    }

    @Test
    public void layoutDalMenu() {
        ricerca(dalMenu("Layout di stampa"), R.id.txt_listlayout_ric, R.id.btn_listlayout_clear, R.id.listmain_layout, "EC");
    }

    @Test
    public void bancheDalMenu() {
        ricerca(dalMenu("Banche"), R.id.txt_listbcc_ric, R.id.btn_listbcc_clear, R.id.listmain_bcc, "Banca Demo - Filiale di Milano");
    }

    /** Lista con la riga demo; una ricerca senza risultati la svuota; la cancellazione la ripristina. */
    private static void ricerca(Activity act, int txt, int btn, int lista, String riga) {
        ListView lv = act.findViewById(lista);
        // The demo row must appear before the search, so the later empty list is caused by the
        // search.
        TestEnv.waitFor(() -> riga(lv, riga) >= 0);
        EditText ric = act.findViewById(txt);
        ric.setText("nessuna voce");
        // The search runs on the IME search action, not on each change to the text.
        ric.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestEnv.waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals("Nessun dato!", ShadowToast.getTextOfLatestToast());
        // The clear button empties the search and brings the demo row back.
        act.findViewById(btn).performClick();
        TestEnv.waitFor(() -> riga(lv, riga) >= 0);
    }

    /** Una riga di coordi di prova: quella generale (tipo 0) o un campo fisso (tipo 1). */
    private static void coordi(String code, int type, String tablegen) {
        MyHashMap r = new MyHashMap();
        r.put("coordi_code", code);
        r.put("coordi_progr", "con1800");
        // coordi_numprog and coordi_type both take the type value; coordi_object is 0 for the
        // general row and 3 for a field row.
        r.put("coordi_numprog", type);
        r.put("coordi_type", type);
        r.put("coordi_object", type == 0 ? 0 : 3);
        r.put("coordi_descript", code);
        r.put("coordi_tablegen", tablegen);
        r.put("coordi_param", "Prova");
        r.put("coordi_posx", 40);
        r.put("coordi_posy", 40);
        r.put("coordi_fontdim", 10);
        assertTrue(MySQL.insertQuery("", Database.DBGEN_NAME, "coordi", r, false));
    }

    /** Avvia il programma dalla sua voce del menu, come fa MainActivity. */
    private static Activity dalMenu(String voce) {
        // MainActivity is built without extras, and after the drawer fills,
        // onNavigationItemSelected is called for each item whose title matches.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        TestEnv.waitFor(() -> menu.size() > 0);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(voce))
                main.onNavigationItemSelected(menu.getItem(i));
        TestEnv.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started activity is removed from both queues, so later peeks see only new starts.
        return avvia(prossima(main).intent);
    }

    /** La schermata avviata per ultima, tolta da entrambe le code (startActivity vi entra in tutte e due). */
    private static IntentForResult prossima(Activity da) {
        shadowOf(da).getNextStartedActivity();
        // The for-result entry is the one returned, because it holds the intent that receiveResult
        // needs.
        return shadowOf(da).getNextStartedActivityForResult();
    }

    private static Activity avvia(Intent intent) {
        try {
            // The class is loaded by the name in the intent; if it does not exist, the test fails
            // with an AssertionError.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stampa con l'operazione scelta nel menu a comparsa; ritorna l'activity lanciata col PDF. */
    private static Intent stampa(Activity con, String operazione) {
        shadowOf(con).clickMenuItem(R.id.action_print);
        int toast = ShadowToast.shownToastCount();
        rispondi(con, R.id.listview_popmenu, operazione);
        TestEnv.waitFor(() -> shadowOf(con).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toast);
        // Returns null when a toast ended the print instead of an activity starting.
        return shadowOf(con).peekNextStartedActivity() == null ? null : prossima(con).intent;
    }

    private static void scegli(Activity da, int bottone, int lista, String testo) {
        da.findViewById(bottone).performClick();
        rispondi(da, lista, testo);
    }

    /** Apre la schermata chiesta da "da", tocca la riga che mostra il testo e le rende il risultato. */
    private static void rispondi(Activity da, int lista, String testo) {
        IntentForResult req = prossima(da);
        // The picker named by the request is built and its list watched until the wanted row is
        // present.
        Activity sel = avvia(req.intent);
        ListView lv = sel.findViewById(lista);
        TestEnv.waitFor(() -> lv.getAdapter() != null && riga(lv, testo) >= 0);
        int pos = riga(lv, testo);
        // The click is given a real row view from the adapter, with position and id both equal to
        // pos.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        TestEnv.waitFor(sel::isFinishing);
        // The picker's own result code and intent are delivered back against the original request
        // intent.
        shadowOf(da).receiveResult(req.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
    }

    /**
     * Returns the first row whose views contain the text exactly, or -1 if none does.
     */
    private static int riga(ListView lv, String testo) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (testi(lv.getAdapter().getView(i, null, lv), new ArrayList<>()).contains(testo))
                return i;
        return -1;
    }

    private static List<String> testi(View v, List<String> out) {
        // The search is depth first; a TextView, including subclasses such as buttons and fields,
        // ends the descent on its branch.
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                testi(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String testoPdf() throws Exception {
        // Every print writes APP_NAME_doc.pdf in PATH_STAMPE, so this reads the latest document.
        PdfReader r = new PdfReader(new File(Globs.PATH_STAMPE, Globs.APP_NAME + "_doc.pdf").getAbsolutePath());
        StringBuilder sb = new StringBuilder();
        // iText numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
        for (int p = 1; p <= r.getNumberOfPages(); p++)
            sb.append(PdfTextExtractor.getTextFromPage(r, p)).append('\n');
        r.close();
        return sb.toString();
    }
}
