/*
 * Logs in, opens SettingsActivity from MainActivity's settings menu item, changes three spinners
 * and the jComet user, then saves. It checks both the SQLite settings row _id 1 and the
 * settings.txt backup written to the public Downloads directory. It then deletes the settings row,
 * rebuilds the screen from the same intent and restores from the backup through its confirm
 * dialog. Every saved value, and the server URL, must come back.
 */
package delta.it.jcometapp.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.SettingsActivity;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings (SettingsActivity, from MainActivity's menu): load, save with the backup in Downloads, restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * These spinner ids are in the same order as scelti and the first three columns read back from
     * the settings table.
     */
    private static final int[] SPINNERS = {R.id.cmb_scanbctype, R.id.cmb_addrowtype, R.id.cmb_typeinsdat};

    private static String campo(SettingsActivity set, int id) {
        return ((EditText) set.findViewById(id)).getText().toString();
    }

    @Test
    public void salvaEdRipristina() throws Exception {
        TestEnv.login();
        MainActivity main = MainActivityTest.avvia();
        shadowOf(main).clickMenuItem(R.id.menumain_settings);
        Intent avvio = shadowOf(main).getNextStartedActivity();
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class, avvio).setup().get();
        assertEquals(TestEnv.SERVER, campo(set, R.id.txt_httpweburl));

        // The saved columns must equal these spinner positions exactly, so the stored value is the
        // selected position.
        int[] scelti = {2, 1, 2};
        for (int k = 0; k < SPINNERS.length; k++)
            ((Spinner) set.findViewById(SPINNERS[k])).setSelection(scelti[k]);
        ((EditText) set.findViewById(R.id.txt_jcometuser)).setText("mario");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads directory may not exist in the test environment; saving writes the backup
        // there.
        downloads.mkdirs();
        shadowOf(set).clickMenuItem(R.id.action_save);
        assertTrue(set.isFinishing());
        assertEquals("Impostazioni salvate correttamente.", ShadowToast.getTextOfLatestToast());
        Database db = Database.getInstance();
        // The cursor reads the saved values directly from SQLite rather than through the screen.
        try (Cursor c = db.getDb().rawQuery("SELECT settings_scanbctype, settings_addrowtype, settings_typeinsdat,"
                + " settings_jcometuser FROM settings WHERE _id = 1", null)) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(scelti, new int[]{c.getInt(0), c.getInt(1), c.getInt(2)});
            assertEquals("mario", c.getString(3));
        }
        String backup = new String(Files.readAllBytes(new File(downloads, "settings.txt").toPath()));
        // The backup is tab-separated text, so the user value appears right after a tab.
        assertTrue(backup.contains("\tmario"));
        assertFalse(backup.contains("settings_pass"));      // the password stays out of Downloads

        // a new installation: no settings row, then the backup restored
        db.getDb().delete("settings", null, null);
        // With no settings row, a fresh activity built from the same intent shows an empty jComet
        // user.
        set = Robolectric.buildActivity(SettingsActivity.class, avvio).setup().get();
        assertEquals("", campo(set, R.id.txt_jcometuser));
        set.findViewById(R.id.btn_settingsrestore).performClick();
        // Restore asks for confirmation; the looper is idled so the restore and its toast run
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ripristino della tabella settings eseguito correttamente.", ShadowToast.getTextOfLatestToast());
        assertEquals("mario", campo(set, R.id.txt_jcometuser));
        assertEquals(TestEnv.SERVER, campo(set, R.id.txt_httpweburl));
        for (int k = 0; k < SPINNERS.length; k++)
            assertEquals(scelti[k], ((Spinner) set.findViewById(SPINNERS[k])).getSelectedItemPosition());
    }
}
