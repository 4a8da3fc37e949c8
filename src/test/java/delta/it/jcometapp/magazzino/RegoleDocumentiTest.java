/*
 * Checks the rules behind document entry by driving real screens and calculation helpers under
 * Robolectric against the demo data after a login. Before each test the FT document type, the VEN
 * stock movement and the FT document parameters are read into fields, which the row and document
 * helpers then pass on as intent extras. Screens are started with avvia and list rows tapped with
 * tocca, both from the static import of Documenti, and each screen's result is read back from its
 * shadow. Pure calculations, such as list prices and GS1-128 parsing, are called directly with
 * hand-built maps and their numbers checked.
 */
package delta.it.jcometapp.magazzino;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.PrezziListaActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.aziendali.Barcode128;
import delta.it.jcometapp.globs.Gest_Listin;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import static delta.it.jcometapp.magazzino.Documenti.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the document jobs rest on: customer checks, prices, GS1-128 labels, VAT and totals of a row. */
@RunWith(RobolectricTestRunner.class)
public class RegoleDocumentiTest {

    /**
     * Rows of tabdoc, pardoc and causmag for the FT invoice, read again by accesso before every
     * test.
     */
    private MyHashMap tabdoc, pardoc, causmag;

    /**
     * Login comes first; every read below goes to the company database named by DBAZI_NAME.
     */
    @Before
    public void accesso() {
        TestEnv.login();
        tabdoc = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = 'FT'");
        causmag = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM causmag WHERE causmag_code = 'VEN'");
        // getPardoc(0, 4, "FT") picks the FT parameters for the logged-in user;
        // parametriDellUtente shows that a user row wins over a group row.
        pardoc = Gest_Mag.getPardoc(0, 4, "FT");
    }

    /**
     * One demo customer by code, with code type 0, the same value the customer list is opened with
     * in controlliCliente.
     */
    private static MyHashMap cliente(int code) {
        return TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM clifor WHERE clifor_codetype = 0 AND clifor_code = " + code);
    }

    /** The customer list as DocumentoActivity opens it for FT; each refused customer gets its message and is not returned. */
    @Test
    @Config(shadows = TestEnv.ShadowMexBox.class, instrumentedPackages = "delta.it.jcometapp.globs.MexBox")
    public void controlliCliente() {
        // These extras make the list behave as it does when DocumentoActivity calls it in
        // selection mode, so a tap runs the customer checks for this document type before anything
        // is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CliforListaActivity.class);
        intent.putExtra(".lanciatoDa", "magazzino.DocumentoActivity");
        intent.putExtra(".typeoper", CliforListaActivity.TYPEOPER_SEL);
        intent.putExtra(".clifor_codetype", 0);
        intent.putExtra(".tabdoc", tabdoc);
        intent.putExtra(".pardoc", pardoc);
        CliforListaActivity clf = avvia(CliforListaActivity.class, intent);
        // Demo customers 91 to 95, each paired with the exact message it must raise: not
        // authorised, overdue bills, unpaid bills, over the credit limit by 50, and no VAT number.
        String[][] casi = {
                {"91", "L'emissione di questo documento non è autorizzata per il sSoggetto selezionato!"},
                {"92", "Risultano degli effetti scaduti per il soggetto!\n\nImpossibile emettere il documento!"},
                {"93", "Risultano degli effetti insoluti per il soggetto!\n\nImpossibile emettere il documento!"},
                {"94", "Soggetto fuori fido di -50.0, impossibile emettere documento!"},
                {"95", "Soggetto senza partita iva!"}};
        for (String[] caso : casi) {
            tocca(clf, R.id.listmain_clifor, "clifor_code", caso[0]);
            // The check shows a dialog of its own first; the loop waits until that dialog closes
            // so that the latest alert read next is the refusal.
            Dialog controllo = ShadowDialog.getLatestDialog();
            TestEnv.waitFor(() -> !controllo.isShowing());
            AlertDialog mex = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(caso[1], shadowOf(mex).getMessage().toString());
            // The list must stay open, because a refused customer is never handed back to the
            // caller.
            assertFalse(caso[0], clf.isFinishing());
            // Closes the refusal so the next customer is tapped on a clear screen.
            mex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void prezzoListino() {
        // Price 100 with discounts 10 and 5 and rounding 2, reused and extended by every case
        // below.
        MyHashMap lis = new MyHashMap("listin_prezatt", 100.0);
        lis.put("listin_scontoatt_1", 10.0);
        lis.put("listin_scontoatt_2", 5.0);
        lis.put("listin_arrotond", 2);
        // discounts compound: 100 - 10% - 5%
        assertEquals(85.5, Gest_Listin.calcola_prezzo(oggi(), 1.0, lis, null, Gest_Listin.MODPREZZ_NULL, null, null).getDouble("listin_prezatt"), 1e-9);
        // payment terms 2: the full list price, no discounts left
        MyHashMap pieno = Gest_Listin.calcola_prezzo(oggi(), 1.0, lis, 2, Gest_Listin.MODPREZZ_NULL, null, null);
        // Only the fourth argument changed, from null to 2, so the 100 here instead of 85.5 comes
        // from those payment terms alone.
        assertEquals(100.0, pieno.getDouble("listin_prezatt"), 1e-9);
        // The returned map carries the discount cleared to 0. The price-mode case after it traces
        // as 100 + 20% = 120, less 10% = 108, less 5% = 102.6.
        assertEquals(0.0, pieno.getDouble("listin_scontoatt_1"), 1e-9);
        // a price mode: +20% on the list price, then the discounts
        assertEquals(102.6, Gest_Listin.calcola_prezzo(oggi(), 1.0, lis, null, Gest_Listin.MODPREZZ_PERCVAR, 20.0, null).getDouble("listin_prezatt"), 1e-9);
        // from listin_dtvig on the future price; 3 for 2; of the quantity tiers only the highest reached
        lis.put("listin_dtvig", "2020-01-01");
        // Today is past listin_dtvig, so the future price 30 replaces 100.
        lis.put("listin_prezfut", 30.0);
        // Take 3, pay 2: the unit price becomes 30 × 2 / 3 = 20.
        lis.put("listin_prendi", 3);
        lis.put("listin_paghi", 2);
        // There are two tiers: 10% from quantity 50 and 60% from quantity 10. Quantity 60 reaches
        // both, and 18 = 20 less 10% shows that the tier with the higher threshold is taken, not
        // the larger discount.
        lis.put("listin_sconqta_1", 10.0);
        lis.put("listin_qtascon_1", 50.0);
        lis.put("listin_sconqta_2", 60.0);
        lis.put("listin_qtascon_2", 10.0);
        assertEquals(18.0, Gest_Listin.calcola_prezzo(oggi(), 60.0, lis, null, Gest_Listin.MODPREZZ_NULL, null, null).getDouble("listin_prezatt"), 1e-9);
    }

    @Test
    public void etichettaGs1() {
        // without a barcode128 row the values come by AI: fixed, date, weight with decimals, variable ended by '|', variable to the end
        ContentValues v = Barcode128.getBarcodeValues(RuntimeEnvironment.getApplication(), null, null, "0100000000012345" + "17261231" + "3102001250" + "10LOT7|" + "3712");
        // AI 01 has a fixed length of 14 digits, so AI 17 starts right after them with no
        // separator.
        assertEquals("00000000012345", v.getAsString("01"));
        // AI 17 is year, month and day in two digits each, and comes back as an ISO date: 261231
        // gives 2026-12-31.
        assertEquals("2026-12-31", v.getAsString("17"));
        // The fourth digit of 3102 gives the number of decimals, so 001250 with two decimals is
        // 12.50.
        assertEquals(12.5, v.getAsDouble("310"), 1e-9);
        // AI 10 has variable length and stops at the '|' separator.
        assertEquals("LOT7", v.getAsString("10"));
        // AI 37 is last, so it runs to the end of the string: 12.
        assertEquals(12.0, v.getAsDouble("37"), 1e-9);
        // a three-digit AI (240) is read whole, and the AIs after it follow
        v = Barcode128.getBarcodeValues(RuntimeEnvironment.getApplication(), null, null, "240ART9|10LOT8");
        // 240 is read as one three-digit AI, and the separator after ART9 lets AI 10 be found
        // after it.
        assertEquals("ART9", v.getAsString("240"));
        assertEquals("LOT8", v.getAsString("10"));
        // with the row of mag0100 (demo data): its columns, leading zeros dropped, AIs it lacks left out
        v = Barcode128.getBarcodeValues(RuntimeEnvironment.getApplication(), "mag0100", null, "0100000000MAG0011726123110LOT42");
        // With the mag0100 row the values come back under column names instead of AI codes, and
        // 00000000MAG001 loses its leading zeros.
        assertEquals("MAG001", v.getAsString("movmag_codepro"));
        assertEquals("LOT42", v.getAsString("movmag_numlotto"));
        // There are exactly two entries: the date AI 17 is in the input, but the row lacks it, so
        // it is left out.
        assertEquals(2, v.size());
    }

    /** An ad-hoc row of 3 at 100 with discounts 10 and 5 at VAT 22, with net or gross prices as pardoc asks. */
    private MyHashMap riga(int typepreziva, int campoPrezzo, String prezzo) {
        // Works on a copy so that changing pardoc_typepreziva never touches the shared pardoc
        // field; 0 makes the row priced net and 1 gross, as the two calls in ivaETotaliRiga use
        // it.
        MyHashMap par = Globs.copy_hashmap(pardoc);
        par.put("pardoc_typepreziva", typepreziva);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopRigaDocActivity.class);
        intent.putExtra(".typeoper", PopRigaDocActivity.TYPEOPER_ROWNEW);
        intent.putExtra(".tabdoc", tabdoc);
        intent.putExtra(".pardoc", par);
        intent.putExtra(".clifor", cliente(CLIENTE));
        intent.putExtra(".causmag", causmag);
        intent.putExtra(".values", new MyHashMap());
        PopRigaDocActivity pr = avvia(PopRigaDocActivity.class, intent);
        ((Spinner) pr.findViewById(R.id.cmb_typerow)).setSelection(2);
        // Idles the main looper so that the selection of the ad-hoc row type is handled before the
        // fields are filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) pr.findViewById(R.id.txt_artdesc)).setText("Lavorazione");
        ((EditText) pr.findViewById(R.id.txt_artiva)).setText("22");
        ((EditText) pr.findViewById(R.id.txt_artqta)).setText("3");
        ((EditText) pr.findViewById(campoPrezzo)).setText(prezzo);
        ((EditText) pr.findViewById(R.id.txt_sc1)).setText("10");
        ((EditText) pr.findViewById(R.id.txt_sc2)).setText("5");
        // Saving closes the screen, and the row it built comes back as .vettrow in the result
        // intent.
        shadowOf(pr).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(pr::isFinishing);
        return Globs.getMyHashMapCast(shadowOf(pr).getResultIntent().getSerializableExtra(".vettrow"));
    }

    @Test
    public void ivaETotaliRiga() {
        // Net entry: 3 × 100 = 300, less 10% = 270, less 5% = 256.50. The discounts total 300 -
        // 256.50 = 43.50. With VAT 22 the gross amount is 256.50 × 1.22 = 312.93 and the gross
        // unit price is 100 × 1.22 = 122.
        MyHashMap netto = riga(0, R.id.txt_preznettiva, "100");
        assertEquals(2, (int) netto.getInt("movmag_typemov"));
        assertEquals(256.50, netto.getDouble("movmag_imponettiva"), 1e-9);   // 3 x 100 - 10% - 5%
        assertEquals(43.50, netto.getDouble("movmag_imposconto"), 1e-9);
        assertEquals(312.93, netto.getDouble("movmag_impolordiva"), 1e-9);
        assertEquals(122.0, netto.getDouble("movmag_prezlordiva"), 1e-9);
        // A gross entry of 122 must give the same row back: 312.93 / 1.22 = 256.50 and 122 / 1.22
        // = 100.
        MyHashMap lordo = riga(1, R.id.txt_prezlordiva, "122");
        assertEquals(312.93, lordo.getDouble("movmag_impolordiva"), 1e-9);
        assertEquals(256.50, lordo.getDouble("movmag_imponettiva"), 1e-9);   // VAT taken out of the gross amount
        assertEquals(100.0, lordo.getDouble("movmag_preznettiva"), 1e-9);
        // a fourth discount, as a row read from the server may carry, when the amounts are computed again
        netto.put("movmag_sconto_4", 10.0);
        // ricalcola_importi rebuilds the amounts from the discounts held in the map, so the extra
        // 10% turns 256.50 into 256.50 × 0.9 = 230.85.
        Gest_Mag.ricalcola_importi(netto);
        assertEquals(230.85, netto.getDouble("movmag_imponettiva"), 1e-9);
    }

    /** Document parameters for the user and for the user's group: the user's win, whatever the order of the rows. */
    @Test
    public void parametriDellUtente() {
        // The group row is inserted first and the user row second, and the result must still come
        // from the user row.
        MyHashMap gruppo = new MyHashMap("pardoc_code", "FT");
        gruppo.put("pardoc_utigroup", Globs.UTENTE.getString("utenti_gruppo"));
        gruppo.put("pardoc_descript", "gruppo");
        MyHashMap utente = new MyHashMap("pardoc_code", "FT");
        utente.put("pardoc_utente", Globs.UTENTE.getString("utenti_name"));
        utente.put("pardoc_descript", "utente");
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "pardoc", gruppo, false));
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "pardoc", utente, false));
        try {
            assertEquals("utente", Gest_Mag.getPardoc(0, 4, "FT").getString("pardoc_descript"));
        } finally {
            // Removes the FT rows that name a user or a group and leaves those with neither, so
            // later tests read the same pardoc.
            MySQL.deleteQuery("test", Database.DBAZI_NAME, "pardoc", " WHERE pardoc_code = 'FT' AND (pardoc_utente <> '' OR pardoc_utigroup <> '')", null, false);
        }
    }

    /** "Documenti recenti" in PrezziListaActivity, as PopRigaDocActivity opens it: the customer's past prices, named with the customer (numbering per customer). */
    @Test
    public void prezziDocumentiRecenti() {
        // Switches on numbering per customer in the shared company record; because of this the
        // document description ends with "/" and the customer code, as asserted below.
        Globs.AZIENDA.put("azienda_art73numdoc", true);
        // Saves an FT with one row of MAG002, quantity 2 at 1.35, so that the customer has a past
        // price to list.
        MyHashMap doc = creaDocumento(new Object[]{"MAG002", "Guarnizione in gomma", 2.0, 1.35});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrezziListaActivity.class);
        intent.putExtra(".typeoper", PrezziListaActivity.TYPEOPER_PREZSEL);
        intent.putExtra(".anapro", new MyHashMap("anapro_code", "MAG002"));
        intent.putExtra(".clifor", cliente(CLIENTE));
        intent.putExtra(".causmag", causmag);
        PrezziListaActivity pl = avvia(PrezziListaActivity.class, intent);
        ((Spinner) pl.findViewById(R.id.cmb_listprez_type)).setSelection(1);
        String estremi = Globs.getDocDesc("FT", oggi(), doc.getInt("tesdoc_num"), doc.getString("tesdoc_group"), CLIENTE);
        assertTrue(estremi.endsWith("/" + CLIENTE));
        // Spinner index 1 of the list type shows past documents, and tapping the row whose
        // estremidoc matches returns that row's price.
        tocca(pl, R.id.listmain_prezzi, "estremidoc", estremi);
        TestEnv.waitFor(pl::isFinishing);
        MyHashMap listin = Globs.getMyHashMapCast(shadowOf(pl).getResultIntent().getSerializableExtra(".listin"));
        // The past row's price, 1.35, is what comes back in the result.
        assertEquals(1.35, listin.getDouble("listin_prezatt"), 1e-9);
    }

    /** A new FT for CLIENTE, opened as mag0100 opens it. */
    private DocumentoActivity nuovoDocumento() {
        // Each call opens a separate screen on a new FT dated today; righeUniteEConservate opens
        // it twice to see rows recovered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentoActivity.class);
        intent.putExtra(".tesdoc_code", "FT");
        intent.putExtra(".tesdoc_date", oggi());
        intent.putExtra(".tabdoc", tabdoc);
        intent.putExtra(".pardoc", pardoc);
        intent.putExtra(".causmag", causmag);
        intent.putExtra(".clifor", cliente(CLIENTE));
        return avvia(DocumentoActivity.class, intent);
    }

    /** settings_addrowtype 1: the same article again adds to its row; rows wait in the local table until saved or dropped. */
    @Test
    public void righeUniteEConservate() {
        // Opens the database on the device to set settings_addrowtype to 1 in the settings row
        // with _id 1 before the document opens.
        Database db = Database.getInstance();
        db.openDatabase(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("settings_addrowtype", 1);
        db.getDb().update("settings", cv, "_id = 1", null);
        DocumentoActivity doc = nuovoDocumento();
        ListView righe = doc.findViewById(R.id.listdoc_movmag);
        // Rows are added only once the list has its adapter.
        TestEnv.waitFor(() -> righe.getAdapter() != null);
        // Two passes add MAG002, first with quantity 2 and then with 3, each through its own
        // PopRigaDocActivity.
        for (String qta : new String[]{"2", "3"}) {
            doc.findViewById(R.id.btn_addart).performClick();
            // The launch request is taken from the document, so the row screen starts with that
            // intent and its result goes back through rispondi.
            IntentForResult req = richiesta(doc);
            PopRigaDocActivity pr = avvia(PopRigaDocActivity.class, req.intent);
            EditText bc = pr.findViewById(R.id.txt_barcode);
            bc.setText("MAG002");
            // The search action on the barcode field looks up the article, and the wait on
            // txt_artcode makes sure the lookup has finished before the quantity is typed.
            bc.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TestEnv.waitFor(() -> ((EditText) pr.findViewById(R.id.txt_artcode)).getText().toString().equals("MAG002"));
            ((EditText) pr.findViewById(R.id.txt_artqta)).setText(qta);
            shadowOf(pr).clickMenuItem(R.id.action_save);
            rispondi(doc, req, pr);
        }
        // With addrowtype 1 the second MAG002 is merged into the first row: one row holding 2 + 3
        // = 5.
        assertEquals(1, righe.getAdapter().getCount());
        assertEquals(5.0, ((MyHashMap) righe.getAdapter().getItem(0)).getDouble("movmag_quantita"), 1e-9);
        // The local movmag table keeps the unsaved rows under user demo and code FT.
        String tmp = "SELECT movmag_quantita FROM movmag WHERE movmag_utente = 'demo' AND movmag_code = 'FT'";
        try (Cursor c = db.getDb().rawQuery(tmp, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5.0, c.getDouble(0), 1e-9);
            assertEquals(1, c.getCount());
        }

        // left without saving (a crash): the next opening offers the rows back
        DocumentoActivity ancora = nuovoDocumento();
        // A second screen on the same FT finds the rows left behind and asks whether to recover
        // them.
        ListView recuperate = ancora.findViewById(R.id.listdoc_movmag);
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Numero righe da recuperare: 1"));
        // Accepting the recovery loads the single row back into the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> recuperate.getAdapter() != null && recuperate.getAdapter().getCount() == 1);

        // leaving for good drops them
        ancora.onBackPressed();
        // Confirms leaving without saving; the local rows are removed, so the same query now
        // counts 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(ancora::isFinishing);
        try (Cursor c = db.getDb().rawQuery(tmp, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
