/*
 * Checks app updates against the version_app row on jcomet_server. abilagg writes that row's
 * abilagg column for Globs.APP_NAME. offertoAllAvvio enables it, starts MainActivity, waits for
 * the "Aggiornamento" offer of 9.9.9, declines, checks no apk was stored, and disables it again in
 * finally. dalMenuForzato keeps the row disabled: without forcing, the menu check finds nothing;
 * with the force box ticked, the apk is downloaded and starting the installer fails. dalMenu
 * drives the menu item, its checkbox and the confirm button.
 */
package delta.it.jcometapp.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Updates (utility/updates/UpdateApp) against the update stand-in, whose version_app row
 * (stubs/server.sql) offers 9.9.9 but blocked (abilagg 0) until a test opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    @Before
    public void sessione() {
        TestEnv.login();
    }

    private static void abilagg(int value) {
        MyHashMap row = new MyHashMap();
        row.put("abilagg", String.valueOf(value));
        // The assertTrue makes a failed write stop the test rather than run against the old flag.
        assertTrue(MySQL.updateQuery("", "jcomet_server", "version_app", row, " WHERE appname = '" + Globs.APP_NAME + "'", false));
    }

    @Test
    public void offertoAllAvvio() {
        abilagg(1);
        try {
            // Here MainActivity is built directly with no extras, and the update offer must appear
            // on this start.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Aggiornamento".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            // The expected release date is the current date in dd/MM/yyyy, so the row's date must
            // be today.
            assertEquals("E' presente un nuovo aggiornamento di jCometApp.\n\nVersione: 9.9.9\nData rilascio: "
                    + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "\n\nSi vuole procedere con l'aggiornamento?",
                    shadowOf(offer).getMessage().toString());
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            TestEnv.waitFor(() -> !offer.isShowing());
            // After declining, no apk may appear in PATH_SYNCFILE.
            assertFalse(new File(Globs.PATH_SYNCFILE + "jCometApp.apk").exists());
        } finally {
            abilagg(0);
        }
    }

    /** The menu item "Aggiornamenti", its "Forza aggiornamento" box, then Si: the toast that ends it. */
    private static String dalMenu(MainActivity main, boolean forza) {
        shadowOf(main).clickMenuItem(R.id.menumain_updates);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0)).setChecked(forza);
        int toasts = ShadowToast.shownToastCount();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each run of the check ends in a toast; the count taken before the click makes the wait
        // ignore older ones.
        TestEnv.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void dalMenuForzato() throws Exception {
        abilagg(0);
        MainActivity main = MainActivityTest.avvia();
        assertEquals("Non sono presenti nuovi aggiornamenti!", dalMenu(main, false));

        // the device has no installer here: starting it fails into UpdateApp's own catch, before
        // the System.exit that follows the start
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Errore: android.intent.action.INSTALL_PACKAGE", dalMenu(main, true));
        ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog still shows the last download message at 100%.
        assertEquals("Download aggiornamento dal server 100% completati...", shadowOf(dlg).getMessage().toString());
        // The stored apk must match the server's file byte for byte.
        try (InputStream apk = new URL(Globs.SERVER_ROOT + "/android/.jcometapp/jCometApp.apk").openStream()) {
            assertArrayEquals(apk.readAllBytes(), Files.readAllBytes(new File(Globs.PATH_SYNCFILE + "jCometApp.apk").toPath()));
        }
    }
}
