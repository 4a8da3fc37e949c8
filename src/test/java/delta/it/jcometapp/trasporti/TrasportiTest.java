/*
 * Drives the transport screens end to end under Robolectric: a test opens MainActivity, picks a
 * navigation menu entry by its title and follows the screens started for a result. Each started
 * screen is built from the captured intent (lanciata), and its result is handed back to the caller
 * by hand (risposta). List rows are found by a field value and tapped, or long-pressed to reach
 * the pop-up menu (tocca, riga, voce). Saved data is checked straight on the server tables tesdoc,
 * movmag, arcdocs, tabprot and lockrec. Rows that a test writes itself take numbers from the
 * clock, and OGGI fixes today's date for every key and query.
 */
package delta.it.jcometapp.trasporti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import delta.it.jcometapp.CameraActivity;
import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.magazzino.Gest_Mag;
import delta.it.jcometapp.vendite.ges3900;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Documenti di trasporto (mag0100_trasp) dalle voci di menu della demo: DDT con foto, rapporto di
 * viaggio con le tappe, stampa / email / cancellazione dalla lista, il lock del documento aperto.
 */
@RunWith(RobolectricTestRunner.class)
public class TrasportiTest {

    /**
     * Today's date in the database format, computed once when the class loads; document keys and
     * queries are built with it.
     */
    private static final String OGGI = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);

    @Before
    public void setUp() {
        TestEnv.login();
    }

    /** Il programma di una voce di menu, lanciato da MainActivity (Gest_Lancio, .gl, .abildocs). */
    private static <T extends Activity> T dalMenu(Class<T> cls, String voce) {
        // A fresh MainActivity on each call. The menu may still be empty right after setup, hence
        // the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        TestEnv.waitFor(() -> nav.getMenu().size() > 0);
        // Every entry whose title equals voce is selected; if none matches, lanciata waits for a
        // start that never comes.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (item.getTitle().toString().equals(voce)) main.onNavigationItemSelected(item);
        }
        return lanciata(main, cls);
    }

    /** La schermata che caller ha lanciato per un risultato, avviata col suo intent. */
    private static <T extends Activity> T lanciata(Activity caller, Class<T> cls) {
        // Robolectric does not start the next screen by itself, so the helper waits for the
        // request, checks its target class and builds that screen from the same intent.
        TestEnv.waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Il risultato della schermata chiusa torna al chiamante. */
    private static void risposta(Activity caller, Activity called) {
        TestEnv.waitFor(called::isFinishing);
        // The called screen's own intent stands for the request, together with the result code and
        // intent it set before finishing.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Tocca la riga della lista con campo = valore (dopo il caricamento). */
    private static void tocca(Activity act, int listId, String campo, String valore) {
        ListView list = act.findViewById(listId);
        // Waits until the row is present, since the list may still be loading its data.
        TestEnv.waitFor(() -> riga(list, campo, valore) >= 0);
        int pos = riga(list, campo, valore);
        // The click goes through the adapter's view at that position, so the list's item listener
        // runs as it does for a real tap.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static int riga(ListView list, String campo, String valore) {
        // Linear scan comparing the field's string value; returns -1 while there is no adapter or
        // no matching row.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((MyHashMap) list.getAdapter().getItem(i)).getString(campo).equals(valore)) return i;
        return -1;
    }

    /** Sceglie una riga nel selettore che caller ha lanciato e gli rende il risultato. */
    private static void scegli(Activity caller, Class<? extends Activity> cls, int listId, String campo, String valore) {
        Activity sel = lanciata(caller, cls);
        tocca(sel, listId, campo, valore);
        risposta(caller, sel);
    }

    private static String testo(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void ddtConFotoSalvato() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        mag0100_trasp lista = dalMenu(mag0100_trasp.class, "Documenti di trasporto");
        shadowOf(lista).clickMenuItem(R.id.action_docadd);
        Ddt_Activity ddt = lanciata(lista, Ddt_Activity.class);
        // The driver and vehicle come filled in when the screen opens, and the wait lets that
        // finish before anything is typed.
        TestEnv.waitFor(() -> testo(ddt, R.id.txt_mezzocode).equals("Furgone"));   // autista dell'utente e sua targa
        // Document number T plus the clock modulo 100000000, so that each run writes a different
        // group in tesdoc.
        String numero = "T" + System.currentTimeMillis() % 100000000;
        ((TextView) ddt.findViewById(R.id.txt_tesdoc_num)).setText(numero);

        ddt.findViewById(R.id.btn_cliforcode).performClick();
        // Picks customer 1, then driver 1, from their selectors and sends each choice back to the
        // DDT.
        scegli(ddt, CliforListaActivity.class, R.id.listmain_clifor, "clifor_code", "1");
        ddt.findViewById(R.id.btn_autistacode).performClick();
        scegli(ddt, ges3900.class, R.id.listmain_tabcond, "tabcond_code", "1");
        // The customer's name shows only once the choice has been applied.
        TestEnv.waitFor(() -> testo(ddt, R.id.txt_cliforcode).equals("Rossi Mario S.r.l."));

        // la foto: CameraActivity chiede la fotocamera, che scrive il JPEG nel file indicato
        ddt.findViewById(R.id.btn_listfoto_add).performClick();
        CameraActivity camera = lanciata(ddt, CameraActivity.class);
        // CameraActivity asks for the system camera with an image-capture intent; that request is
        // read here without anything being started.
        Intent scatto = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, scatto.getAction());
        // Writes a 16 × 12 JPEG to temp.jpg under PATH_IMAGES, the file the capture fills, before
        // the result is delivered; its bytes are kept for the final comparison.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", new File(Globs.PATH_IMAGES + "temp.jpg"));
        byte[] jpeg = Globs.filetoblob(new File(Globs.PATH_IMAGES + "temp.jpg"));
        shadowOf(camera).receiveResult(scatto, Activity.RESULT_OK, null);
        risposta(ddt, camera);
        // One photo is in the list after the camera screen returns.
        assertEquals(1, ((ListView) ddt.findViewById(R.id.list_fotodoc)).getAdapter().getCount());

        shadowOf(ddt).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(ddt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ddt).getResultCode());

        MyHashMap tes = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tesdoc WHERE tesdoc_code = 'DDT' AND tesdoc_date = '" + OGGI
                + "' AND tesdoc_group = '" + numero + "'");
        // Customer, driver and vehicle codes joined with '|'. M1 was never chosen, so it comes
        // from the values filled in when the screen opened.
        assertEquals("1|1|M1", tes.getString("tesdoc_cliforcode") + "|" + tes.getString("tesdoc_conducen") + "|" + tes.getString("tesdoc_codemezzo"));

        // riaperto dalla lista: la foto torna dall'archivio e il nuovo salvataggio la conserva
        risposta(lista, ddt);
        tocca(lista, R.id.listview_doclista, "tesdoc_group", numero);
        Ddt_Activity modifica = lanciata(lista, Ddt_Activity.class);
        ListView fotodoc = modifica.findViewById(R.id.list_fotodoc);
        // Waits for the photo list and the customer field to be loaded before saving again.
        TestEnv.waitFor(() -> fotodoc.getAdapter() != null && fotodoc.getAdapter().getCount() == 1 && testo(modifica, R.id.txt_cliforcode).length() > 0);
        shadowOf(modifica).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(modifica::isFinishing);
        ArrayList<MyHashMap> foto = TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM arcdocs WHERE arcdocs_doccode = 'DDT' AND arcdocs_docdate = '"
                + OGGI + "' AND arcdocs_docgroup = '" + numero + "'");
        // There is still exactly one archived file after the second save, so the photo is kept
        // once and not duplicated.
        assertEquals(1, foto.size());
        assertTrue(foto.get(0).getString("arcdocs_arcfilename").matches("img_.*\\.jpg"));
        // The archive holds the file encoded in Base64; once decoded it must match the JPEG bytes
        // written above.
        assertArrayEquals(jpeg, android.util.Base64.decode(foto.get(0).getString("arcdocs_arcfileblob"), android.util.Base64.DEFAULT));
    }

    /** Una tappa da RappRiga_Activity: i campi a video tornano uniti in movmag_descpro. */
    private static void tappa(Rapp_Activity rapp, boolean semirimorchio, String km, String part, String arr, String note) {
        rapp.findViewById(R.id.btn_viaggi_add).performClick();
        RappRiga_Activity riga = lanciata(rapp, RappRiga_Activity.class);
        // The semi-trailer is optional; when it is asked for, vehicle S1 is chosen and its
        // description awaited.
        if (semirimorchio) {
            riga.findViewById(R.id.btn_dativiag_sr).performClick();
            scegli(riga, trasp0100.class, R.id.listmain_traspmezzi, "traspmezzi_code", "S1");
            TestEnv.waitFor(() -> testo(riga, R.id.txt_dativiag_sr).equals("Semirimorchio telonato"));
        }
        ((TextView) riga.findViewById(R.id.txt_dativiag_km)).setText(km);
        ((TextView) riga.findViewById(R.id.txt_dativiag_part)).setText(part);
        ((TextView) riga.findViewById(R.id.txt_dativiag_arr)).setText(arr);
        ((TextView) riga.findViewById(R.id.txt_dativiag_note)).setText(note);
        // Saving closes the stop screen, and risposta delivers the stop to the report.
        shadowOf(riga).clickMenuItem(R.id.action_save);
        risposta(rapp, riga);
    }

    @Test
    public void rapportoConDueTappeSalvatoConTotaliEPdf() throws Exception {
        // The expected number is the year's last 'R' protocol plus one; the end of the test checks
        // that the protocol moved to it.
        int num = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tabprot WHERE tabprot_code = 'R' AND tabprot_anno = '"
                + OGGI.substring(0, 4) + "'").getInt("tabprot_lastprot") + 1;
        mag0100_trasp lista = dalMenu(mag0100_trasp.class, "Rapporti di viaggio");
        shadowOf(lista).clickMenuItem(R.id.action_docadd);
        Rapp_Activity rapp = lanciata(lista, Rapp_Activity.class);
        // The driver comes filled in when the screen opens; only vehicle M2 is chosen.
        TestEnv.waitFor(() -> testo(rapp, R.id.txt_autistacode).equals("Neri Luca"));
        rapp.findViewById(R.id.btn_mezzocode).performClick();
        scegli(rapp, trasp0100.class, R.id.listmain_traspmezzi, "traspmezzi_code", "M2");
        TestEnv.waitFor(() -> testo(rapp, R.id.txt_mezzocode).equals("Autocarro"));

        // Two stops at 1200 and 1350 km; the summary shows their count and 1350 - 1200 = 150.
        tappa(rapp, true, "1200", "Milano", "Torino", "");
        tappa(rapp, false, "1350", "Torino", "Genova", "Scarico");
        assertEquals("Tappe: 2", testo(rapp, R.id.lbl_viaggimov_riepnum));
        assertEquals("TOT KM: 150", testo(rapp, R.id.lbl_viaggimov_riepkm));
        // la tappa riaperta ritrova i suoi campi; corretti i km, il totale e' la nuova differenza
        ListView viaggi = rapp.findViewById(R.id.list_viaggimov);
        // Reopens the first stop from the report's list.
        viaggi.performItemClick(viaggi.getAdapter().getView(0, null, viaggi), 0, 0);
        RappRiga_Activity riga = lanciata(rapp, RappRiga_Activity.class);
        TestEnv.waitFor(() -> testo(riga, R.id.txt_dativiag_km).equals("1200"));
        // The fields come back as they were saved: semi-trailer, departure, arrival and an empty
        // note.
        assertEquals("Semirimorchio telonato|Milano|Torino|", testo(riga, R.id.txt_dativiag_sr) + "|" + testo(riga, R.id.txt_dativiag_part)
                + "|" + testo(riga, R.id.txt_dativiag_arr) + "|" + testo(riga, R.id.txt_dativiag_note));
        ((TextView) riga.findViewById(R.id.txt_dativiag_km)).setText("1250");
        shadowOf(riga).clickMenuItem(R.id.action_save);
        risposta(rapp, riga);
        // With the first stop corrected to 1250, the total becomes 1350 - 1250 = 100.
        assertEquals("TOT KM: 100", testo(rapp, R.id.lbl_viaggimov_riepkm));
        ((TextView) rapp.findViewById(R.id.txa_tesdoc_annotazioni_1)).setText("Rientro in sede");

        shadowOf(rapp).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(rapp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rapp).getResultCode());

        // %1$s takes the table prefix, and the leading _code gets it by concatenation, so the same
        // key serves tesdoc and movmag; the group is R- followed by the number.
        String chiave = "_code = 'RAP' AND %1$s_date = '" + OGGI + "' AND %1$s_num = " + num + " AND %1$s_group = 'R-" + num + "'";
        MyHashMap tes = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tesdoc WHERE " + String.format("tesdoc" + chiave, "tesdoc"));
        assertEquals("M2|Rientro in sede", tes.getString("tesdoc_codemezzo") + "|" + tes.getString("tesdoc_annotazioni_1"));
        ArrayList<MyHashMap> tappe = TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM movmag WHERE " + String.format("movmag" + chiave, "movmag") + " ORDER BY movmag_riga");
        assertEquals(2, tappe.size());
        // A stop's fields are stored in one text with ##TSEP## after each of them: semi-trailer,
        // km, departure, arrival and note (empty here).
        assertEquals("Semirimorchio telonato##TSEP##1250##TSEP##Milano##TSEP##Torino##TSEP##", tappe.get(0).getString("movmag_descpro"));
        assertEquals(Integer.valueOf(num), TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tabprot WHERE tabprot_code = 'R' AND tabprot_anno = '"
                + OGGI.substring(0, 4) + "'").getInt("tabprot_lastprot"));
        // Saving also archives the printed PDF under the name jCometApp_doc.pdf.
        MyHashMap pdf = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM arcdocs WHERE arcdocs_doccode = 'RAP' AND arcdocs_docdate = '" + OGGI
                + "' AND arcdocs_docnum = " + num + " AND arcdocs_arcfilename = 'jCometApp_doc.pdf'");
        // Reads the text of page 1 with iText from the decoded blob.
        String testo = com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(new com.itextpdf.text.pdf.PdfReader(
                android.util.Base64.decode(pdf.getString("arcdocs_arcfileblob"), android.util.Base64.DEFAULT)), 1);
        // The heading holds the code, the date in display format, and the number followed by
        // /group.
        assertTrue(testo, testo.contains("RAP del " + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, OGGI) + " n. " + num + "/R-" + num));
        assertTrue(testo, testo.contains("Totale km: 100"));
        // Both stops appear: the first with its semi-trailer, the second with its km and note.
        assertTrue(testo, testo.contains("S/R: Semirimorchio telonato") && testo.contains("Km: 1350") && testo.contains("Note: Scarico"));
    }

    /** Pressione lunga sulla riga della lista documenti e voce scelta nel PopMenuActivity. */
    private static void voce(mag0100_trasp lista, String campo, String valore, int voce) {
        ListView list = lista.findViewById(R.id.listview_doclista);
        TestEnv.waitFor(() -> riga(list, campo, valore) >= 0);
        int pos = riga(list, campo, valore);
        // Calls the long-click listener directly with a null view; the list then starts
        // PopMenuActivity.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        PopMenuActivity menu = lanciata(lista, PopMenuActivity.class);
        ListView voci = menu.findViewById(R.id.listview_popmenu);
        // voce is the position in the pop-up menu; the tests use 0 to view the PDF, 1 for e-mail
        // and 3 for deletion.
        voci.performItemClick(voci.getAdapter().getView(voce, null, voci), voce, voce);
        // The menu's choice has to go back to the list for the action to run.
        risposta(lista, menu);
    }

    /** Una testata di oggi del cliente 2 e del conducente 1, scritta sul server. */
    private static MyHashMap testata(String code, int num, String group) {
        MyHashMap tes = new MyHashMap();
        // Keys are given without the tesdoc_ prefix and get it in the loop; customer 2, driver 1,
        // subject type 0.
        for (String[] c : new String[][]{{"code", code}, {"date", OGGI}, {"num", "" + num}, {"group", group}, {"typesogg", "0"},
                {"cliforcode", "2"}, {"conducen", "1"}}) tes.put("tesdoc_" + c[0], c[1]);
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "tesdoc", tes, true));
        return tes;
    }

    @Test
    public void dallaListaStampaEmailECancellazione() {
        // un rapporto con una tappa, con numero fuori dal protocollo
        int num = 800000 + (int) (System.currentTimeMillis() % 100000);
        // num is 800000 plus the clock modulo 100000, so it falls between 800000 and 899999.
        MyHashMap tes = testata("RAP", num, "X");
        ArrayList<MyHashMap> righe = new ArrayList<>();
        righe.add(new MyHashMap());
        righe.get(0).put("movmag_typemov", 1);
        // A stop with no semi-trailer, 500 km, from Pavia to Lodi, in the ##TSEP## layout.
        righe.get(0).put("movmag_descpro", "##TSEP##500##TSEP##Pavia##TSEP##Lodi##TSEP##");
        // scriviMovmag writes that row under the header using the RAP stock movement.
        assertTrue(Gest_Mag.scriviMovmag(tes, TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM causmag WHERE causmag_code = 'RAP'"), righe));

        mag0100_trasp lista = dalMenu(mag0100_trasp.class, "Rapporti di viaggio");
        voce(lista, "tesdoc_num", "" + num, 0);
        TestEnv.waitFor(() -> shadowOf(lista).peekNextStartedActivityForResult() != null);
        Intent vista = shadowOf(lista).getNextStartedActivityForResult().intent;
        // Choice 0 opens the PDF through a view intent of type application/pdf served by the app's
        // file provider.
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals("application/pdf", vista.getType());
        assertEquals("delta.it.jcometapp.provider", vista.getData().getAuthority());

        voce(lista, "tesdoc_num", "" + num, 1);
        TestEnv.waitFor(() -> shadowOf(lista).peekNextStartedActivityForResult() != null);
        // Choice 1 starts an intent that wraps the ACTION_SEND one in EXTRA_INTENT; that inner
        // intent carries the customer's address and the PDF stream.
        Intent email = shadowOf(lista).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"bianchi@cliente.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
        // The string starts with _doccode so that the arcdocs prefix completes the column name.
        String doc = "_doccode = 'RAP' AND arcdocs_docnum = " + num;
        // After the view and the e-mail, the PDF is archived exactly once.
        assertEquals(1, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM arcdocs WHERE arcdocs" + doc).size());

        // Choice 3 asks for a confirmation before deleting; the wait for the row to leave the list
        // comes before the server is checked.
        voce(lista, "tesdoc_num", "" + num, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = lista.findViewById(R.id.listview_doclista);
        TestEnv.waitFor(() -> riga(list, "tesdoc_num", "" + num) < 0);
        // Header, stops and archived PDF are all gone.
        assertEquals(0, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM tesdoc WHERE tesdoc_code = 'RAP' AND tesdoc_num = " + num).size());
        assertEquals(0, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM movmag WHERE movmag_code = 'RAP' AND movmag_num = " + num).size());
        assertEquals(0, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM arcdocs WHERE arcdocs" + doc).size());
    }

    @Test
    public void documentoApertoBloccatoFinoAllaChiusura() {
        // i documenti della demo del cliente 2 (tipo soggetto 0): DDT 0/2 e rapporto 1/1
        String[][] docs = {{"Documenti di trasporto", "DDT", "0", "2"}, {"Rapporti di viaggio", "RAP", "1", "1"}};
        for (String[] d : docs) {
            mag0100_trasp lista = dalMenu(mag0100_trasp.class, d[0]);
            tocca(lista, R.id.listview_doclista, "tesdoc_group", d[3]);
            // The lock key joins tesdoc, the code, the date, the number, the group and 02 with no
            // separators; it is read from the general database.
            String lock = "SELECT * FROM lockrec WHERE lockrec_chiavelock = 'tesdoc" + d[1] + OGGI + d[2] + d[3] + "02'";
            Class<? extends Activity> cls = d[1].equals("DDT") ? Ddt_Activity.class : Rapp_Activity.class;
            Activity editor = lanciata(lista, cls);
            // While the editor is open exactly one lock row exists.
            assertEquals(1, TestEnv.rows(Database.DBGEN_NAME, lock).size());
            editor.onBackPressed();
            // Leaving asks for confirmation, and once it is given the lock row is gone.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestEnv.waitFor(editor::isFinishing);
            assertEquals(0, TestEnv.rows(Database.DBGEN_NAME, lock).size());
        }
    }

    @Test
    public void conducentiEMezziDalMenu() {
        ges3900 conducenti = dalMenu(ges3900.class, "Conducenti");
        tocca(conducenti, R.id.listmain_tabcond, "tabcond_code", "1");
        // Opened from the menu for browsing, the driver list stays open after a tap.
        assertFalse(conducenti.isFinishing());      // in consultazione il tocco non sceglie
        trasp0100 mezzi = dalMenu(trasp0100.class, "Mezzi di trasporto");
        ListView list = mezzi.findViewById(R.id.listmain_traspmezzi);
        // Both vehicles S1 and M1 must be listed; the wait covers the list loading.
        TestEnv.waitFor(() -> riga(list, "traspmezzi_code", "S1") >= 0 && riga(list, "traspmezzi_code", "M1") >= 0);
    }

    @Test
    public void cancellazioneBloccataOSenzaRighe() {
        // un DDT senza righe di magazzino, con numero fuori dal protocollo
        int num = 800000 + (int) (System.currentTimeMillis() % 100000);
        // An empty DDT, with a header and no movement rows.
        testata("DDT", num, "Y");
        // il DDT 0/2 della demo, aperto da un altro operatore
        String lock = "tesdoc" + "DDT" + OGGI + "0" + "2" + "02";
        MyHashMap altro = new MyHashMap("lockrec_chiavelock", lock);
        altro.put("lockrec_database", Database.DBAZI_NAME);
        altro.put("lockrec_utente", "rossi");
        assertTrue(MySQL.insertQuery("test", Database.DBGEN_NAME, "lockrec", altro, false));
        mag0100_trasp lista = dalMenu(mag0100_trasp.class, "Documenti di trasporto");
        // Deleting that DDT is refused: after the confirmation a toast names the operator holding
        // the lock.
        voce(lista, "tesdoc_group", "2", 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> "Il documento \u00e8 occupato da un altro operatore (rossi)!".equals(ShadowToast.getTextOfLatestToast()));
        // The lock is removed and its removal asserted, so the demo DDT is free again for the rest
        // of the test and for other tests.
        assertTrue(MySQL.deleteQuery("test", Database.DBGEN_NAME, "lockrec", " WHERE lockrec_chiavelock = '" + lock + "'", null, false));

        // libero, il DDT senza righe si cancella
        voce(lista, "tesdoc_num", "" + num, 3);
        // A DDT without movement rows is deleted all the same; its header leaves both the list and
        // the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = lista.findViewById(R.id.listview_doclista);
        TestEnv.waitFor(() -> riga(list, "tesdoc_num", "" + num) < 0);
        assertEquals(0, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM tesdoc WHERE tesdoc_code = 'DDT' AND tesdoc_num = " + num).size());
    }
}
