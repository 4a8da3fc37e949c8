/*
 * Drives the warehouse documents screen mag0100 end to end under Robolectric: it opens it from the
 * navigation menu, works it through its popups and child screens, then checks the database rows,
 * stock, customer exposure, locks and generated PDFs. Each child screen is started by hand from
 * the intent its parent queued, filled in, and its result is handed back to the parent with the
 * shared helpers. Documents are seeded straight into tesdoc and movmag on the current protocol
 * number, so tests compare stock and exposure as differences from values read first. Lock
 * scenarios plant a lockrec row for another operator and remove it before retrying.
 */
package delta.it.jcometapp.magazzino;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import delta.it.jcometapp.ArticoliListaActivity;
import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.CommentiListaActivity;
import delta.it.jcometapp.FirmaActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import static delta.it.jcometapp.magazzino.Documenti.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of mag0100, from the menu entry, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DocumentiTest {

    @Before
    public void accesso() {
        // Runs before every test so each one starts with a logged-in session; the menu, the
        // default document code and the lock owner all come from it.
        TestEnv.login();
    }

    /**
     * Opens mag0100 the way the menu entry does and returns only once the document list has an
     * adapter, since the list is filled asynchronously and later lookups on it would otherwise see
     * nothing.
     */
    private static mag0100 apriElenco() {
        mag0100 mag = avvia(mag0100.class, dalMenu("Documenti di magazzino"));
        TestEnv.waitFor(() -> ((ListView) mag.findViewById(R.id.listview_doclista)).getAdapter() != null);
        return mag;
    }

    /** Runs the action and waits for the list it reloads. */
    private static ListView ricarica(Activity a, int lista, Runnable azione) {
        // Returns the same ListView, so callers can keep reading it after the reload.
        ListView lv = a.findViewById(lista);
        // The adapter is kept by identity: the wait below ends only when the screen installs a new
        // adapter, so an action that refilled the existing adapter in place would make this wait
        // never finish.
        Object prima = lv.getAdapter();
        azione.run();
        TestEnv.waitFor(() -> lv.getAdapter() != prima);
        return lv;
    }

    /** Long press on the document in the list of mag0100, then the popup entry (0 print, 1 e-mail, 2 edit, 3 delete). */
    private static void menuDocumento(mag0100 mag, MyHashMap doc, int voce) {
        // The row position is looked up by document number and not assumed, because other tests
        // leave their documents in the same list.
        ListView lv = mag.findViewById(R.id.listview_doclista);
        int pos = posizione(lv, "tesdoc_num", doc.getString("tesdoc_num"));
        // Calls the long-click listener directly with a null view; the screen must rely only on
        // the position to find the document.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
        popup(mag, voce);
    }

    /** A row through PopRigaDocActivity: the screen's own setup, then the fields, then save. */
    private interface Riga { void compila(PopRigaDocActivity pr); }

    /**
     * Order matters: the add button queues PopRigaDocActivity for a result, the caller's setup
     * runs on the started screen, then save finishes it and its result is passed back so the row
     * reaches the document.
     */
    private static void aggiungiRiga(DocumentoActivity doc, Riga riga) {
        doc.findViewById(R.id.btn_addart).performClick();
        IntentForResult req = richiesta(doc);
        PopRigaDocActivity pr = avvia(PopRigaDocActivity.class, req.intent);
        riga.compila(pr);
        shadowOf(pr).clickMenuItem(R.id.action_save);
        rispondi(doc, req, pr);
    }

    /**
     * Waits until the screen has filled in the article code after its own lookup, and only then
     * sets the quantity.
     */
    private static void attendiArticolo(PopRigaDocActivity pr, String codice, String quantita) {
        EditText artcode = pr.findViewById(R.id.txt_artcode);
        TestEnv.waitFor(() -> artcode.getText().toString().equals(codice));
        ((EditText) pr.findViewById(R.id.txt_artqta)).setText(quantita);
    }

    /**
     * Builds a new FT from scratch and checks every table it touches.
     */
    @Test
    public void nuovoDocumento() throws Exception {
        // Stock of both articles and the customer's exposure are read before the save, because
        // other tests also move them; the assertions below check only the change.
        double giac1 = giacenza("MAG001"), giac2 = giacenza("MAG002"), esp = esposizione();
        // A note made unique with nanoTime is the only way the test finds the saved header again,
        // since the number is assigned by the screen.
        String nota = "nuovo-" + System.nanoTime();
        mag0100 mag = apriElenco();
        shadowOf(mag).clickMenuItem(R.id.action_docadd);
        IntentForResult reqDoc = richiesta(mag);
        DocumentoActivity doc = avvia(DocumentoActivity.class, reqDoc.intent);

        // the customer, picked in CliforListaActivity and checked there
        IntentForResult req = richiesta(doc);
        // The customer picker is the first screen DocumentoActivity starts by itself on a new
        // document.
        CliforListaActivity clf = avvia(CliforListaActivity.class, req.intent);
        tocca(clf, R.id.listmain_clifor, "clifor_code", String.valueOf(CLIENTE));
        rispondi(doc, req, clf);

        // row 1: a GS1-128 label (article and lot), priced on the customer's list L1
        aggiungiRiga(doc, pr -> {
            EditText bc = pr.findViewById(R.id.txt_barcode);
            // The scanned label must yield article MAG001 and lot LOT42, as the asserts below
            // check; pressing search on the field triggers the parsing.
            bc.setText("0100000000MAG00110LOT42");
            bc.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            attendiArticolo(pr, "MAG001", "10");
            assertEquals("LOT42", ((EditText) pr.findViewById(R.id.txt_artlotto)).getText().toString());
        });

        // the document's price list, chosen in ges5500: L2
        doc.findViewById(R.id.btn_docliscode).performClick();
        // Choosing list L2 here after row 1 means only row 2 is priced on L2, while row 1 keeps
        // its price of 2.00.
        req = richiesta(doc);
        ges5500 lis = avvia(ges5500.class, req.intent);
        tocca(lis, R.id.listmain_docs, "listin_code", "L2");
        rispondi(doc, req, lis);

        // row 2: found in ArticoliListaActivity, priced on L2
        aggiungiRiga(doc, pr -> {
            // Row 2 uses the article finder instead of a barcode, and its result goes back to
            // PopRigaDocActivity, not to the document.
            pr.findViewById(R.id.btn_popfindart).performClick();
            IntentForResult reqArt = richiesta(pr);
            ArticoliListaActivity art = avvia(ArticoliListaActivity.class, reqArt.intent);
            tocca(art, R.id.listmain_articoli, "anapro_code", "MAG002");
            rispondi(pr, reqArt, art);
            attendiArticolo(pr, "MAG002", "5");
        });

        // row 3: a comment from CommentiListaActivity
        aggiungiRiga(doc, pr -> {
            ((Spinner) pr.findViewById(R.id.cmb_typerow)).setSelection(1);
            // Running the main looper delivers the spinner's selection, so the find button
            // afterwards opens the comments list instead of the articles list.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            pr.findViewById(R.id.btn_popfindart).performClick();
            IntentForResult reqCom = richiesta(pr);
            CommentiListaActivity com = avvia(CommentiListaActivity.class, reqCom.intent);
            tocca(com, R.id.listmain_commenti, "commen_code", "1");
            rispondi(pr, reqCom, com);
        });

        // the customer's signature
        shadowOf(doc).clickMenuItem(R.id.action_firma);
        req = richiesta(doc);
        FirmaActivity firma = avvia(FirmaActivity.class, req.intent);
        // The drawing view is the first child the signature screen adds to its panel.
        View area = ((LinearLayout) firma.findViewById(R.id.pnl_firmaview)).getChildAt(0);
        // The action constants 0, 2 and 1 give touch points (20,20), (140,60) and (80,40), so
        // down, move and up draw a stroke and the saved signature is not blank.
        for (int azione : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, azione, 20 + 60 * azione, 20 + 20 * azione, 0));
        // Saving the signature finishes FirmaActivity; its result is then handed to the document
        // screen before the document is saved.
        shadowOf(firma).clickMenuItem(R.id.action_firmasave);
        rispondi(doc, req, firma);

        ((EditText) doc.findViewById(R.id.txt_tabtestata_note_1)).setText(nota);
        // Saving the document finishes DocumentoActivity, and its result goes back to mag0100,
        // which started it.
        shadowOf(doc).clickMenuItem(R.id.action_save);
        rispondi(mag, reqDoc, doc);
        // Read after rispondi, which has already waited for the document screen to finish.
        assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());

        // The unique note picks out exactly this header.
        MyHashMap tesdoc = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tesdoc WHERE tesdoc_annotazioni_1 = '" + nota + "'");
        assertEquals(CLIENTE, (int) tesdoc.getInt("tesdoc_cliforcode"));
        assertEquals(31.72, tesdoc.getDouble("tesdoc_impdoc"), 0.001);   // (10 x 2.00 + 5 x 1.20) + 22%
        // 26.00 taxable times 0.22 gives 5.72, and 26.00 plus 5.72 gives the 31.72 above.
        assertEquals(5.72, tesdoc.getDouble("tesdoc_impiva"), 0.001);
        // Only row 1 adds weight: 10 pieces of MAG001 at 0.12 kg each; the comment row adds
        // nothing.
        assertEquals(1.2, tesdoc.getDouble("tesdoc_totpesolordo"), 0.001);   // 10 x 0.12 kg
        // Rows are ordered by movmag_riga, so index 0 is the barcode row, 1 the L2 row and 2 the
        // comment.
        ArrayList<MyHashMap> righe = TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM movmag" + chiave("movmag_", tesdoc) + " ORDER BY movmag_riga");
        assertEquals(3, righe.size());
        assertEquals("LOT42", righe.get(0).getString("movmag_numlotto"));
        assertEquals(2.0, righe.get(0).getDouble("movmag_preznettiva"), 0.001);
        assertEquals("L2", righe.get(1).getString("movmag_codelistin"));
        assertEquals(1.2, righe.get(1).getDouble("movmag_preznettiva"), 0.001);
        // The comment row stores the comment text as its description.
        assertEquals("Pagamento a 30 giorni data fattura.", righe.get(2).getString("movmag_descpro"));
        // The sale takes the row quantities off stock in warehouse 01: 10 of MAG001 and 5 of
        // MAG002.
        assertEquals(giac1 - 10, giacenza("MAG001"), 0.001);
        assertEquals(giac2 - 5, giacenza("MAG002"), 0.001);
        // An FT raises the customer's exposure by its full amount including VAT.
        assertEquals(esp + 31.72, esposizione(), 0.001);
        // Selling from lot LOT42 sets that lot's last unload date to today.
        assertEquals(oggi(), TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM gialot WHERE gialot_numlotto = 'LOT42'").getString("gialot_ultdtscar"));

        // the signed PDF, archived with the document
        MyHashMap arc = TestEnv.one(Database.DBAZI_NAME, "SELECT arcdocs_arcfilename FROM arcdocs" + chiave("arcdocs_doc", tesdoc));
        // The signed document is archived under the signed file name, unlike a plain print, which
        // stays jCometApp_doc.pdf.
        assertEquals("jCometApp_doc_firmato.pdf", arc.getString("arcdocs_arcfilename"));
        File pdf = new File(Globs.PATH_STAMPE, "jCometApp_doc_firmato.pdf");
        String testo = testoPdf(pdf);
        // The text is taken from page 1 only, so every expected string must appear on the first
        // page.
        for (String atteso : new String[]{"Magazzino Prova S.r.l.", "BM8", "Bulloni M8 zincati", "Guarnizione in gomma", "31.72"})
            assertTrue(atteso + " in " + testo, testo.contains(atteso));
        PdfReader r = new PdfReader(pdf.getAbsolutePath());
        // A page with an XObject dictionary in its resources holds an image, which here can only
        // be the signature.
        assertNotNull(r.getPageResources(1).getAsDict(PdfName.XOBJECT));   // the signature image
        r.close();
    }

    /**
     * Checks how the list chooses and shows documents: the default code, the confirmation marks,
     * search, date range and the document-code picker.
     */
    @Test
    public void elencoDocumenti() {
        // 4 x 1.50 = 6.00 taxable, which with 22% gives the 7,32 € total checked below.
        MyHashMap doc = creaDocumento(new Object[]{"MAG002", "Guarnizione in gomma", 4.0, 1.5});
        MyHashMap conf = creaDocumento(new Object[]{"MAG002", "Guarnizione in gomma", 1.0, 1.5});
        MyHashMap dtconf = new MyHashMap("tesdoc_dtconford", oggi());
        // Giving the second document a confirmation date hides it from the default list, which
        // shows unconfirmed documents only.
        assertTrue(MySQL.updateQuery("test", Database.DBAZI_NAME, "tesdoc", dtconf, chiave("tesdoc_", conf), false));

        // the user's default code (abildocs), today's documents not yet confirmed
        mag0100 mag = apriElenco();
        // The starting code comes from the user's defaults, not from the documents in the table.
        assertEquals("FT - Fattura immediata", ((TextView) mag.findViewById(R.id.lbl_docdesc)).getText().toString());
        ListView lv = mag.findViewById(R.id.listview_doclista);
        // Builds the row view from the adapter, so the labels are checked exactly as the list
        // would draw them.
        View riga = lv.getAdapter().getView(posizione(lv, "tesdoc_num", doc.getString("tesdoc_num")), null, lv);
        String data = Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, oggi());
        assertEquals("Doc. FT del " + data + " num. " + doc.getInt("tesdoc_num"), ((TextView) riga.findViewById(R.id.lbl_listdoc_keys)).getText().toString());
        assertEquals(CLIENTE + " - Magazzino Prova S.r.l.", ((TextView) riga.findViewById(R.id.lbl_listdoc_sogg)).getText().toString());
        // The total is shown with a decimal comma and the euro sign, unlike the 7.32 in the PDF
        // text.
        assertEquals("Totale: 7,32 €", ((TextView) riga.findViewById(R.id.lbl_listdoc_total)).getText().toString());
        // A green bubble marks a document not yet confirmed; the red one is checked below for the
        // confirmed document.
        assertEquals(R.drawable.bubble_green, shadowOf(((ImageView) riga.findViewById(R.id.img_listdoc_send)).getDrawable()).getCreatedFromResId());
        assertEquals(-1, trova(lv, "tesdoc_num", conf.getString("tesdoc_num")));

        // "view all" adds the confirmed one, with the red mark
        lv = ricarica(mag, R.id.listview_doclista, () -> ((CheckBox) mag.findViewById(R.id.chk_doclist_viewall)).setChecked(true));
        riga = lv.getAdapter().getView(posizione(lv, "tesdoc_num", conf.getString("tesdoc_num")), null, lv);
        assertEquals(R.drawable.bubble_red, shadowOf(((ImageView) riga.findViewById(R.id.img_listdoc_send)).getDrawable()).getCreatedFromResId());

        // search text, then clear (the box only) and refresh
        EditText ric = mag.findViewById(R.id.txt_doclistric);
        ric.setText("Magazzino Prova");
        // Pressing search on the box runs the filter; every row left must belong to the searched
        // customer.
        lv = ricarica(mag, R.id.listview_doclista, () -> ric.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        int trovati = lv.getAdapter().getCount();
        for (int i = 0; i < trovati; i++)
            assertEquals("Magazzino Prova S.r.l.", ((MyHashMap) lv.getAdapter().getItem(i)).getString("tesdoc_clifordesc"));
        // The clear button empties the text only; the list keeps the filtered rows until refresh
        // reloads it.
        mag.findViewById(R.id.btn_doclistclear).performClick();
        assertEquals("", ric.getText().toString());
        assertEquals(trovati, lv.getAdapter().getCount());
        lv = ricarica(mag, R.id.listview_doclista, () -> mag.findViewById(R.id.btn_doclistrefresh).performClick());
        // At least as many as the filtered count, since refresh drops the text filter and other
        // tests' documents may also appear.
        assertTrue(lv.getAdapter().getCount() >= trovati);

        // a date range ending yesterday: nothing
        Calendar ieri = Calendar.getInstance();
        // Yesterday as the end date excludes every document dated today, including both seeded
        // here.
        ieri.add(Calendar.DAY_OF_MONTH, -1);
        mag.findViewById(R.id.btn_filter_datefine).performClick();
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dlg.updateDate(ieri.get(Calendar.YEAR), ieri.get(Calendar.MONTH), ieri.get(Calendar.DAY_OF_MONTH));
        // The dialog's OK button applies the date and reloads the list.
        ricarica(mag, R.id.listview_doclista, () -> dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("Nessun documento", ((TextView) mag.findViewById(R.id.lbl_doclist_numdoc)).getText().toString());

        // another code from ges2260, offered among the document types (up to 12)
        mag.findViewById(R.id.btn_filter_codedoc).performClick();
        // The code picker is started for a result from mag0100, like the document screen.
        IntentForResult req = richiesta(mag);
        ges2260 tab = avvia(ges2260.class, req.intent);
        ListView codici = tab.findViewById(R.id.listmain_docs);
        // Opened from mag0100 the picker offers FT but not RB, while the same table opened from
        // the menu shows both, as tabelleDalMenu checks.
        posizione(codici, "tabdoc_code", "FT");
        assertEquals(-1, trova(codici, "tabdoc_code", "RB"));
        tocca(tab, R.id.listmain_docs, "tabdoc_code", "DDT");
        // Handing the picker's result back is what reloads the list, so it runs inside ricarica.
        ricarica(mag, R.id.listview_doclista, () -> rispondi(mag, req, tab));
        assertEquals("DDT - Documento di trasporto", ((TextView) mag.findViewById(R.id.lbl_docdesc)).getText().toString());
    }

    /** The document's lock, held by the operator rossi; returns its WHERE. */
    private static String bloccatoDaAltri(MyHashMap doc) {
        // The lock key joins table name, code, today's date, number, group, subject type 0 and the
        // customer code; it must match what the app builds, or the planted row would not block the
        // document.
        String lock = "tesdoc" + "FT" + oggi() + doc.getInt("tesdoc_num") + doc.getString("tesdoc_group") + "0" + CLIENTE;
        MyHashMap altro = new MyHashMap("lockrec_chiavelock", lock);
        altro.put("lockrec_database", Database.DBAZI_NAME);
        altro.put("lockrec_utente", "rossi");
        // The lock row goes into the general database, not the company one.
        assertTrue(MySQL.insertQuery("test", Database.DBGEN_NAME, "lockrec", altro, false));
        return " WHERE lockrec_chiavelock = '" + lock + "'";
    }

    @Test
    public void modificaDocumento() {
        // The old document holds 3 x 2.00 + 4 x 1.50 = 12.00 taxable, 14.64 with VAT.
        MyHashMap doc = creaDocumento(new Object[]{"MAG001", "Bulloni M8 zincati", 3.0, 2.0}, new Object[]{"MAG002", "Guarnizione in gomma", 4.0, 1.5});
        double giac1 = giacenza("MAG001"), giac2 = giacenza("MAG002"), esp = esposizione();
        String wlock = bloccatoDaAltri(doc);

        // held by another operator: refused
        mag0100 mag = apriElenco();
        // The refusal reloads the list, so the wait ends after the toast has been shown.
        ricarica(mag, R.id.listview_doclista, () -> menuDocumento(mag, doc, 2));
        assertEquals("Il documento è occupato da un altro operatore (rossi)!", ShadowToast.getTextOfLatestToast());
        // Nothing was queued for a result, so no edit screen was opened.
        assertNull(shadowOf(mag).peekNextStartedActivityForResult());
        // Removing the other operator's lock frees the document for the next attempt.
        assertTrue(MySQL.deleteQuery("test", Database.DBGEN_NAME, "lockrec", wlock, null, false));

        // free: opened with its rows, and locked by this user
        menuDocumento(mag, doc, 2);
        IntentForResult reqDoc = richiesta(mag);
        DocumentoActivity dact = avvia(DocumentoActivity.class, reqDoc.intent);
        // Opening for edit takes over the same lock key, now held by this session's user.
        assertEquals("demo", TestEnv.one(Database.DBGEN_NAME, "SELECT * FROM lockrec" + wlock).getString("lockrec_utente"));
        ListView righe = dact.findViewById(R.id.listdoc_movmag);
        // Both seeded rows must be loaded before filtering, so the count of 2 proves the screen
        // loaded the whole document.
        TestEnv.waitFor(() -> righe.getAdapter() != null && righe.getAdapter().getCount() == 2);

        // a search narrows the rows to one, which is changed: the save keeps the other one too
        EditText ric = dact.findViewById(R.id.txt_docricriga);
        ric.setText("Guarnizione");
        // The search filters only the rows shown; the save must still write the row hidden by it.
        ricarica(dact, R.id.listdoc_movmag, () -> ric.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals(1, righe.getAdapter().getCount());
        // Tapping the only visible row opens it in PopRigaDocActivity for a result.
        righe.performItemClick(null, 0, 0);
        IntentForResult req = richiesta(dact);
        PopRigaDocActivity pr = avvia(PopRigaDocActivity.class, req.intent);
        // The quantity of MAG002 goes from 4 to 6.
        attendiArticolo(pr, "MAG002", "6");
        shadowOf(pr).clickMenuItem(R.id.action_save);
        rispondi(dact, req, pr);
        shadowOf(dact).clickMenuItem(R.id.action_save);
        rispondi(mag, reqDoc, dact);

        // Ordered by article code, so index 0 is MAG001 and index 1 is MAG002.
        ArrayList<MyHashMap> mov = TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM movmag" + chiave("movmag_", doc) + " ORDER BY movmag_codepro");
        assertEquals(2, mov.size());
        assertEquals(3.0, mov.get(0).getDouble("movmag_quantita"), 0.001);
        assertEquals(6.0, mov.get(1).getDouble("movmag_quantita"), 0.001);
        // New taxable 3 x 2.00 + 6 x 1.50 = 15.00, which is 18.30 with 22% VAT.
        assertEquals(18.30, TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + chiave("tesdoc_", doc)).getDouble("tesdoc_impdoc"), 0.001);
        assertEquals(giac1, giacenza("MAG001"), 0.001);
        // Only the difference of 2 pieces is taken from stock; MAG001 is untouched.
        assertEquals(giac2 - 2, giacenza("MAG002"), 0.001);
        assertEquals(esp + 18.30 - 14.64, esposizione(), 0.001);   // the old amount out, the new one in
        // Saving releases the lock.
        assertTrue(TestEnv.rows(Database.DBGEN_NAME, "SELECT * FROM lockrec" + wlock).isEmpty());
    }

    /**
     * Deletes a document along with its rows and archive entry, and also a header with no rows.
     */
    @Test
    public void eliminaDocumento() {
        // 2 x 1.50 = 3.00 taxable, 3.66 with VAT, taken back from the exposure below.
        MyHashMap doc = creaDocumento(new Object[]{"MAG002", "Guarnizione in gomma", 2.0, 1.5});
        MyHashMap arc = new MyHashMap("arcdocs_doccode", "FT");
        arc.put("arcdocs_docdate", oggi());
        arc.put("arcdocs_docnum", doc.getInt("tesdoc_num"));
        arc.put("arcdocs_docgroup", doc.getString("tesdoc_group"));
        arc.put("arcdocs_cliforcode", CLIENTE);
        arc.put("arcdocs_arcfilename", "jCometApp_doc.pdf");
        // An archive entry for the document, which the delete must also remove.
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "arcdocs", arc, false));
        // Read after seeding, so the delete is expected to return exactly this document's effect.
        double giac = giacenza("MAG002"), esp = esposizione();
        // A number from 900000 to 999999, far from the protocol, so deleting it must not depend on
        // any movmag rows or on the protocol.
        MyHashMap vuoto = new MyHashMap("tesdoc_code", "FT");      // a header with no rows, outside the protocol
        vuoto.put("tesdoc_date", oggi());
        vuoto.put("tesdoc_num", 900000 + (int) (System.currentTimeMillis() % 100000));
        vuoto.put("tesdoc_cliforcode", CLIENTE);
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "tesdoc", vuoto, false));

        // held by another operator: refused, the document stays
        String wlock = bloccatoDaAltri(doc);
        // The list is opened only after the lock is planted, so the first delete already meets it.
        mag0100 mag = apriElenco();
        // Entry 3 opens a confirmation dialog; the lock is checked only after confirming.
        menuDocumento(mag, doc, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> "Il documento è occupato da un altro operatore (rossi)!".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the header is still there.
        assertEquals(1, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + chiave("tesdoc_", doc)).size());
        assertTrue(MySQL.deleteQuery("test", Database.DBGEN_NAME, "lockrec", wlock, null, false));

        // Same steps with the lock removed: now the delete goes through.
        menuDocumento(mag, doc, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView lv = mag.findViewById(R.id.listview_doclista);
        // Wait until the document has left the list, which happens after the delete.
        TestEnv.waitFor(() -> trova(lv, "tesdoc_num", doc.getString("tesdoc_num")) == -1);

        assertTrue(TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + chiave("tesdoc_", doc)).isEmpty());
        assertTrue(TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM movmag" + chiave("movmag_", doc)).isEmpty());
        // The archive entry planted above is gone with the document.
        assertTrue(TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM arcdocs" + chiave("arcdocs_doc", doc)).isEmpty());
        assertEquals(giac + 2, giacenza("MAG002"), 0.001);
        assertEquals(esp - 3.66, esposizione(), 0.001);
        // The deleted document was the last one on the protocol, so the protocol's last number
        // goes back by one.
        assertEquals(doc.getInt("tesdoc_num") - 1, (int) TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tabprot WHERE tabprot_code = 'V' AND tabprot_anno = '"
                + Calendar.getInstance().get(Calendar.YEAR) + "'").getInt("tabprot_lastprot"));

        // The header with no rows must also be removable through the same menu.
        menuDocumento(mag, vuoto, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> trova(lv, "tesdoc_num", vuoto.getString("tesdoc_num")) == -1);
        assertTrue(TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + chiave("tesdoc_", vuoto)).isEmpty());
    }

    /**
     * Prints an FT, checks the PDF and its archive entry, then prints a document whose header is
     * gone.
     */
    @Test
    public void stampaDocumento() throws Exception {
        // 3 x 2.00 gives the 6.00 row amount and 7.32 total looked for in the PDF text.
        MyHashMap doc = creaDocumento(new Object[]{"MAG001", "Bulloni M8 zincati", 3.0, 2.0});
        MyHashMap via = creaDocumento(new Object[]{"MAG001", "Bulloni M8 zincati", 1.0, 2.0});
        mag0100 mag = apriElenco();
        menuDocumento(mag, doc, 0);
        // Printing launches a viewer with ACTION_VIEW; avviata skips any other started intents on
        // the shared queue.
        Intent view = avviata(mag, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        // The PDF is offered through the app's content provider, not as a file path.
        assertEquals("delta.it.jcometapp.provider", view.getData().getAuthority());

        // The file name is the last path segment of the provider URI, resolved in the print
        // folder.
        String testo = testoPdf(new File(Globs.PATH_STAMPE, view.getData().getLastPathSegment()));
        String desc = "FT del " + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, oggi()) + " n. " + doc.getInt("tesdoc_num");
        for (String atteso : new String[]{"Demo S.r.l.", desc, "Magazzino Prova S.r.l.", "BM8", "Bulloni M8 zincati", "6.00", "7.32"})
            assertTrue(atteso + " in " + testo, testo.contains(atteso));
        // A print archives the document under the unsigned file name.
        assertEquals("jCometApp_doc.pdf", TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM arcdocs" + chiave("arcdocs_doc", doc)).getString("arcdocs_arcfilename"));

        // a document removed meanwhile by someone else: no data to print, said so
        assertTrue(MySQL.deleteQuery("test", Database.DBAZI_NAME, "tesdoc", chiave("tesdoc_", via), via, false));
        menuDocumento(mag, via, 0);
        // The print then reports an error toast instead of opening a viewer.
        TestEnv.waitFor(() -> "Errore ricerca dati da stampare!\nNessun dato!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sends a document by e-mail when the user has no mail address of their own.
     */
    @Test
    public void inviaDocumentoSenzaAccountPosta() {
        // An empty user address leads the app to a share chooser instead of its own sending.
        Globs.UTENTE.put("utenti_email", "");
        MyHashMap doc = creaDocumento(new Object[]{"MAG001", "Bulloni M8 zincati", 1.0, 2.0});
        mag0100 mag = apriElenco();
        menuDocumento(mag, doc, 1);
        // The send intent is wrapped inside the chooser.
        Intent chooser = avviata(mag, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The recipient is not the empty user address but the one this assert expects, with a
        // fixed subject.
        assertArrayEquals(new String[]{"fatture@prova.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Invio fattura", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("delta.it.jcometapp.provider", pdf.getAuthority());
        // The attachment is a non-empty file written in the print folder.
        assertTrue(new File(Globs.PATH_STAMPE, pdf.getLastPathSegment()).length() > 0);
    }

    /**
     * The document-code and price-list tables open straight from their menu entries.
     */
    @Test
    public void tabelleDalMenu() {
        // Opened from the menu the code table lists both FT and RB, unlike the picker launched
        // from mag0100.
        ges2260 tab = avvia(ges2260.class, dalMenu("Tabella documenti"));
        posizione(tab.findViewById(R.id.listmain_docs), "tabdoc_code", "FT");
        posizione(tab.findViewById(R.id.listmain_docs), "tabdoc_code", "RB");
        // Both price lists must be listed; posizione waits for each row to appear.
        ges5500 lis = avvia(ges5500.class, dalMenu("Listini"));
        posizione(lis.findViewById(R.id.listmain_docs), "listin_code", "L1");
        posizione(lis.findViewById(R.id.listmain_docs), "listin_code", "L2");
    }
}
