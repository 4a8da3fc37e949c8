/*
 * Tests MainActivity on top of a session opened in @Before by TestEnv.login. avvia builds the
 * screen and waits for the drawer to fill from the user's menu. lancia presses one drawer item and
 * returns either the started intent or the toast that refused it. The tests compare the drawer
 * with the menu and progra rows of the general database, check launch parameters and access rules,
 * follow logout back to LoginActivity, and feed barcodes back as if BarcodeScanActivity had
 * returned them. shown is also used by LoginActivityTest to pick out only a newly shown message
 * dialog. Tests that change a progra row put it back in finally.
 */
package delta.it.jcometapp.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import delta.it.jcometapp.BarcodeScanActivity;
import delta.it.jcometapp.LoginActivity;
import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Gest_Lancio;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen (MainActivity) behind the login: the drawer from the user's menu, the launch of
 * each program (globs/Gest_Lancio), logout and the remote barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void sessione() {
        TestEnv.login();
    }

    static MainActivity avvia() {
        // The intent carries ".lanciatoDa" set to LoginActivity; barcode() uses the same key with
        // BarcodeScanActivity for its result data.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(".lanciatoDa", "LoginActivity");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The drawer is filled after setup returns, so avvia waits until it has at least one item
        // before any test reads it.
        TestEnv.waitFor(() -> drawer(main).size() > 0);
        return main;
    }

    static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** The drawer item i pressed: the program's intent, or the toast that refuses it. */
    private static Object lancia(MainActivity main, int i) {
        int toasts = ShadowToast.shownToastCount();
        // The item is fired by its id through the menu, which reaches the activity's
        // item-selection handling just as a tap would.
        drawer(main).performIdentifierAction(drawer(main).getItem(i).getItemId(), 0);
        // peek leaves the intent queued, and the next line removes it, so a later call of lancia
        // sees only its own launch.
        TestEnv.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The return type is Object, an Intent or a String; callers tell the two apart with
        // instanceof.
        return started != null ? started : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ogniProgrammaDelMenuParte() throws Exception {
        MainActivity main = avvia();
        // The rows are ordered by menu_progr, matching the drawer's order. The LEFT JOIN keeps
        // menu entries that have no progra row, so these also count toward the size check.
        ArrayList<MyHashMap> menu = TestEnv.rows(Database.DBGEN_NAME, "SELECT * FROM menu LEFT JOIN progra ON menu_name = progra_applic"
                + " WHERE menu_code = 'DEMO' ORDER BY menu_progr");
        assertEquals("Utente: Utente dimostrativo", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.lbl_main_username)).getText().toString());
        assertEquals("Azienda: " + Globs.AZIENDA.getString("azienda_ragsoc"),
                ((TextView) main.findViewById(R.id.lbl_titaziendainfo)).getText().toString());
        assertEquals("Versione: " + Globs.APP_VERS, ((TextView) main.findViewById(R.id.lbl_appversnum)).getText().toString());
        assertEquals(menu.size(), drawer(main).size());
        ArrayList<Intent> lanci = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MyHashMap row = menu.get(i);
            assertEquals(row.getString("progra_descript"), drawer(main).getItem(i).getTitle().toString());
            Object got = lancia(main, i);
            assertTrue(row.getString("menu_name") + ": " + got, got instanceof Intent);
            Intent intent = (Intent) got;
            // progra_package is an index into Globs.PACKAGE_ITEMS; the expected class is APP_PROG,
            // that package name and progra_program, joined with dots.
            String cls = Globs.APP_PROG + "." + Globs.PACKAGE_ITEMS[row.getInt("progra_package")] + "." + row.getString("progra_program");
            assertEquals(cls, intent.getComponent().getClassName());
            // The ".gl" extra is a serialized Gest_Lancio whose progra row must be the launched
            // menu entry.
            assertEquals(row.getString("menu_name"), ((Gest_Lancio) intent.getSerializableExtra(".gl")).progra.getString("progra_applic"));
            lanci.add(intent);
        }
        // then each program starts from its intent
        for (Intent intent : lanci) {
            // Each activity is built from its intent only after all launches have been collected,
            // and must not finish immediately on setup.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            assertFalse(cls.getName(), Robolectric.buildActivity(cls, intent).setup().get().isFinishing());
        }
    }

    /** Launch parameters with an error: the program still starts, with the parameters read before it. */
    @Test
    public void parametriErratiNelLancio() {
        String where = " WHERE progra_applic = 'mag0100_trasp'";
        String params = TestEnv.one(Database.DBGEN_NAME, "SELECT progra_params FROM progra" + where).getString("progra_params");
        // An unknown option is appended to the stored parameters; finally writes the original
        // string back.
        assertTrue(MySQL.updateQuery("test", Database.DBGEN_NAME, "progra", new MyHashMap("progra_params", params + " --sconosciuto=1"), where, false));
        try {
            // The drawer's second item is taken as the mag0100_trasp entry changed above.
            Object got = lancia(avvia(), 1);
            assertTrue("" + got, got instanceof Intent);
            // A non-null confapp shows that the options parsed before the bad one were kept.
            assertNotNull(((Gest_Lancio) ((Intent) got).getSerializableExtra(".gl")).confapp);
        } finally {
            MySQL.updateQuery("test", Database.DBGEN_NAME, "progra", new MyHashMap("progra_params", params), where, false);
        }
    }

    @Test
    public void accessiDelMenu() {
        TestEnv.login("demo_acc");
        MainActivity main = avvia();
        String negato = "Accesso al programma non consentito.";
        // con1800, ges2100, ges2260, ges3900, trasp0100, uti9999 (stubs/demo_azienda_app.sql): refusal, or the abildocs note
        Object[] atteso = {negato, "gruppo", "generale", negato, "utente", "Applicazione inesistente!"};
        for (int i = 0; i < atteso.length; i++) {
            Object got = lancia(main, i);
            if (got instanceof Intent)
                got = Globs.getMyHashMapCast(((Intent) got).getSerializableExtra(".abildocs")).getString("abildocs_note");
            // The item title is the failure message, so a mismatch names the program.
            assertEquals(drawer(main).getItem(i).getTitle().toString(), atteso[i], got);
        }
    }

    @Test
    public void logout() {
        MainActivity main = avvia();
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.img_user_logout).performClick();
        // The logout icon opens a confirm dialog. Its positive button must be clicked, then the
        // main looper idled, before the effects can be checked.
        AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confermi la disconnessione dell'utente?", shadowOf(conferma).getMessage().toString());
        conferma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertNull(Globs.UTENTE);
        // The check against the local database must also fail, so no saved login remains to start
        // on its own.
        assertFalse(Globs.checkUserLogged(Database.getInstance()));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent that logout started, LoginActivity shows an empty user field and
        // no ProgressDialog, meaning no automatic login began.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("", ((EditText) login.findViewById(R.id.txt_logmail)).getText().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    /** The barcode that BarcodeScanActivity hands back; returns the message the main screen then shows. */
    private static String barcode(MainActivity main, String code) {
        main.findViewById(R.id.btn_remotebarcode).performClick();
        // The button must have started BarcodeScanActivity for a result; its request intent is
        // reused to deliver the answer.
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        Intent data = new Intent().putExtra(".lanciatoDa", "BarcodeScanActivity").putExtra(".barcode", code);
        int toasts = ShadowToast.shownToastCount();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A RESULT_OK result is delivered with the ".barcode" extra, then the test waits for the
        // dialog or toast it produces.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, data);
        TestEnv.waitFor(() -> shown(before) != null || ShadowToast.shownToastCount() > toasts);
        return shown(before) != null ? shadowOf(shown(before)).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** A message dialog newer than before, on screen. */
    static AlertDialog shown(AlertDialog before) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog counts only if it differs from before, is showing and is not a ProgressDialog,
        // so busy indicators and older messages are skipped.
        return d != before && d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    @Test
    @Config(shadows = TestEnv.ShadowMexBox.class, instrumentedPackages = "delta.it.jcometapp.globs.MexBox")
    public void barcodeRemoto() {
        MainActivity main = avvia();
        // The local settings have no jComet user yet, so sending is refused first.
        assertEquals("Utente jComet non impostato nei settaggi dell'APP!", barcode(main, "8001234567890"));

        ContentValues cv = new ContentValues();
        cv.put("settings_jcometuser", "prova8");
        // The user is written straight into the SQLite settings row _id 1, without going through
        // the settings screen.
        Database.getInstance().getDb().update("settings", cv, "_id = 1", null);
        // The code is built from the current time, so it differs from run to run.
        String code = "8" + System.currentTimeMillis();
        assertEquals("Barcode trasmesso correttamente!", barcode(main, code));
        MyHashMap sent = TestEnv.one("jcomet_server", "SELECT * FROM barcodescan WHERE barcodescan_utente = 'prova8'");
        assertEquals("DEMO-0001", sent.getString("barcodescan_numserial"));
        assertEquals(code, sent.getString("barcodescan_code"));

        // An empty barcode is refused.
        assertEquals("Barcode non valido!", barcode(main, ""));
        // With the company's VAT number changed only in memory, the same code returns "Nessun
        // dato!".
        Globs.AZIENDA.put("azienda_ragpiva", "00000000000");
        assertEquals("Nessun dato!", barcode(main, code));
    }
}
