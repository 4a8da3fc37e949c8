/*
 * Drives LoginActivity under Robolectric. accedi fills the three fields, presses Login and returns
 * whichever message the press produced: a new dialog's text or the latest toast. Both the @Before
 * and @After methods wipe the local database, so saved credentials never carry over into another
 * test. The @Before method also nulls the Globs session rows and Database.DBAZI_NAME, so later
 * assertions see only what the current login loaded. orariDiAccesso skips the screen: it writes
 * demo_ora's weekly plan into the accessi table, calls Gest_Lancio.checkTimeAccess directly, and
 * in finally resets the plan to no enabled day.
 */
package delta.it.jcometapp.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import delta.it.jcometapp.LoginActivity;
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
 * The login (LoginActivity -> LoginProc) against the stand-ins: it ends at the licence check, which
 * the licence stand-in always refuses; the users of stubs/demo_azienda_app.sql show its refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The trailing slash is removed for typing; loginFinoAllaLicenza then expects MYSQLAPI_HOST to
     * be SERVER with the slash added back.
     */
    private static final String SERVER = TestEnv.SERVER.replaceAll("/$", "");

    @Before
    public void nuovaInstallazione() {
        TestEnv.resetLocalDb();
        // rifiuti relies on AZIENDA starting null, so that its final assertNull proves that no
        // refused login loaded a company.
        Globs.UTENTE = Globs.UTIGRP = Globs.AZIENDA = Globs.AZICONF = null;
        Database.DBAZI_NAME = null;
    }

    @After
    public void nessunaCredenziale() {
        // the saved login would start by itself in the next test that builds LoginActivity
        TestEnv.resetLocalDb();
    }

    /** Types the three fields and presses Login: the toast or the dialog's message. */
    private static String accedi(LoginActivity login, String url, String user, String pass) {
        ((EditText) login.findViewById(R.id.txt_weburl)).setText(url);
        ((EditText) login.findViewById(R.id.txt_logmail)).setText(user);
        ((EditText) login.findViewById(R.id.txt_logpass)).setText(pass);
        // The toast count and the current dialog are captured before the click, so the wait below
        // reacts only to a message from this press; rifiuti presses seven times on one activity.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.btn_login).performClick();
        // The login completes asynchronously, so the test polls until a new dialog is showing or
        // the toast count has grown.
        TestEnv.waitFor(() -> MainActivityTest.shown(before) != null || ShadowToast.shownToastCount() > toasts);
        AlertDialog d = MainActivityTest.shown(before);
        // A newly shown dialog takes precedence; otherwise the text of the latest toast is
        // returned.
        return d != null ? shadowOf(d).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginFinoAllaLicenza() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The licence refusal comes after the session is loaded: the activity stays open and the
        // globals below still hold the host, company database, user, group, company and
        // configuration rows.
        assertEquals("Licenza applicativo non valida!", accedi(login, SERVER, "demo", "demo"));
        assertFalse(login.isFinishing());
        assertEquals(SERVER + "/", Globs.MYSQLAPI_HOST);
        assertEquals("jcomet_demo", Database.DBAZI_NAME);
        assertEquals("demo", Globs.UTENTE.getString("utenti_name"));
        assertEquals("DEMO", Globs.UTIGRP.getString("utigroup_name"));
        assertEquals("01234567890", Globs.AZIENDA.getString("azienda_ragpiva"));
        assertEquals("0", Globs.AZICONF.getString("aziconf_code"));

        // next start: the saved credentials log in by themselves
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // No reset runs between the two builds, so this activity finds the saved credentials: the
        // URL field is hidden, the user is prefilled and the login starts without a click.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.txt_weburl).getVisibility());
        assertEquals("demo", ((EditText) again.findViewById(R.id.txt_logmail)).getText().toString());
        // before was captured ahead of the build, so the first login's dialog is not mistaken for
        // this one.
        TestEnv.waitFor(() -> MainActivityTest.shown(before) != null);
        assertEquals("Licenza applicativo non valida!", shadowOf(MainActivityTest.shown(before)).getMessage().toString());
    }

    @Test
    public void rifiuti() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty-field checks are exercised in order: URL, user, then password. The later lines
        // use users from the SQL fixture, each refused by the server-side checks.
        assertEquals("Il campo \"Server Web\" non può essere lasciato vuoto.", accedi(login, "", "demo", "demo"));
        assertEquals("Il campo \"Utente\" non può essere lasciato vuoto.", accedi(login, SERVER, "", "demo"));
        assertEquals("Il campo \"Password\" non può essere lasciato vuoto.", accedi(login, SERVER, "demo", ""));
        assertEquals("Utente e/o password non validi!", accedi(login, SERVER, "demo", "sbagliata"));
        assertEquals("Utente non abilitato!", accedi(login, SERVER, "demo_off", "demo"));
        assertEquals("Nome del database azienda non valido nella tabella utente!", accedi(login, SERVER, "demo_nodb", "demo"));
        assertEquals("L'utente non è abilitato ad accedere all'applicazione a causa delle restrizioni di orario.",
                accedi(login, SERVER, "demo_ora", "demo"));
        assertNull(Globs.AZIENDA);
    }

    /** The week of a planning field, Monday first: today's entry and the other days'. */
    private static String settimana(int oggi, String valOggi, String altri) {
        // Days are indexed from Monday as 0; for example oggi 2, valOggi "1" and altri "0" give
        // "0~0~1~0~0~0~0".
        String[] giorni = Collections.nCopies(7, altri).toArray(new String[0]);
        giorni[oggi] = valOggi;
        return String.join("~", giorni);
    }

    /** demo_ora's planned days and hours (two windows a day), then Gest_Lancio.checkTimeAccess. */
    private static boolean orari(String giorn, String iniz1, String fine1, String iniz2, String fine2) {
        MyHashMap row = new MyHashMap();
        row.put("accessi_pianifgiorn", giorn);
        row.put("accessi_pianifiniz1", iniz1);
        row.put("accessi_pianiffine1", fine1);
        row.put("accessi_pianifiniz2", iniz2);
        row.put("accessi_pianiffine2", fine2);
        // Only demo_ora's row with an empty accessi_applic is rewritten; the assertTrue makes a
        // failed write stop the test instead of checking an old plan.
        assertTrue(MySQL.updateQuery("", Database.DBGEN_NAME, "accessi", row,
                " WHERE accessi_utente = 'demo_ora' AND accessi_applic = ''", false));
        return Gest_Lancio.checkTimeAccess();
    }

    @Test
    public void orariDiAccesso() {
        TestEnv.login("demo_ora");
        // The weekday comes from NOW() on the database. DAYOFWEEK numbers days from Sunday as 1 to
        // Saturday as 7.
        int dow = TestEnv.one(Database.DBAZI_NAME, "SELECT DAYOFWEEK(NOW()) AS d").getInt("d");
        // This remaps to the Monday-first index used by settimana: Sunday 1 becomes 6, Monday 2
        // becomes 0 and Saturday 7 becomes 5.
        int oggi = dow == 1 ? 6 : dow - 2;
        // tutti enables every day, mai sets every time to 00:00, and fine sets every time to
        // 24:00.
        String tutti = settimana(oggi, "1", "1"), mai = settimana(oggi, "00:00", "00:00"), fine = settimana(oggi, "24:00", "24:00");
        try {
            // With only today enabled and a first window of 00:00–24:00, access is granted. With
            // today disabled and full windows on the other days, it is refused.
            assertTrue(orari(settimana(oggi, "1", "0"), mai, fine, mai, mai));
            assertFalse(orari(settimana(oggi, "0", "1"), mai, fine, mai, fine));
            // a window counts on its own day only, and either of the two lets in
            assertTrue(orari(tutti, settimana(oggi, "23:59", "00:00"), mai, mai, settimana(oggi, "24:00", "00:00")));
            // The 00:00–24:00 windows here sit on every day except today, so neither window covers
            // now and access is refused.
            assertFalse(orari(tutti, settimana(oggi, "23:59", "00:00"), settimana(oggi, "00:00", "24:00"),
                    settimana(oggi, "23:59", "00:00"), settimana(oggi, "00:00", "24:00")));
        } finally {
            // This runs even when an assertion fails, leaving demo_ora with no enabled day for
            // later tests.
            orari(settimana(oggi, "0", "0"), mai, fine, mai, mai);
        }
    }
}
