/*
 * End-to-end test of the archive screen: a folder row with a unique name and a document row whose
 * blob is built from base64 are inserted on the server through MySQL, and the archive is then
 * opened by a long press on MainActivity's logo. The test clicks through folder and file in the
 * list and expects an ACTION_VIEW through the app's provider, with the file written in PATH_APP
 * holding the same bytes. Going back from the files must show the folders again without closing
 * the activity.
 */
package delta.it.jcometapp;

import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gestione archiviazione (pressione lunga sul logo di MainActivity): cartella, file, apertura del
 * file scritto dal suo blob. Serve stubs/start.
 */
@RunWith(RobolectricTestRunner.class)
public class GestArchActivityTest {

    /** Tocca la riga con campo = valore, a lista caricata. */
    private static void tocca(ListView list, String campo, String valore) {
        // The list fills asynchronously, so the main looper runs until the row exists; the row's
        // view comes from the adapter and its position doubles as id.
        TestEnv.waitFor(() -> riga(list, campo, valore) >= 0);
        int pos = riga(list, campo, valore);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static int riga(ListView list, String campo, String valore) {
        // Items are read as maps keyed by column; before the adapter is set, or with no match, the
        // result is -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (valore.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(campo))) return i;
        return -1;
    }

    @Test
    public void fileArchiviatoSiApreDalLogo() throws Exception {
        TestEnv.login();
        // The timestamp keeps the name unique, so rows left by earlier runs cannot match.
        String cartella = "Prova " + System.currentTimeMillis();
        MyHashMap dir = new MyHashMap();
        dir.put("arcdirs_name", cartella);
        assertTrue(MySQL.insertQuery("GestArchActivityTest", Database.DBAZI_NAME, "arcdirs", dir, true));
        byte[] contenuto = "%PDF-1.4 bolla di prova".getBytes("UTF-8");
        MyHashMap doc = new MyHashMap();
        // The insert only reports success, so the new folder's id is read back by its unique name.
        doc.put("arcdocs_folderid", TestEnv.one(Database.DBAZI_NAME,
                "SELECT * FROM arcdirs WHERE arcdirs_name = '" + cartella + "'").getInt("arcdirs_idfolder"));
        doc.put("arcdocs_arcfilename", "bolla.pdf");
        // The blob is stored as the text of a from_base64 expression instead of raw bytes.
        doc.put("arcdocs_arcfileblob", "from_base64('" + Base64.encodeToString(contenuto, Base64.DEFAULT) + "')");
        assertTrue(MySQL.insertQuery("GestArchActivityTest", Database.DBAZI_NAME, "arcdocs", doc, true));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_logo).performLongClick();
        Intent avvio = shadowOf(main).getNextStartedActivity();
        GestArchActivity arch = Robolectric.buildActivity(GestArchActivity.class, avvio).setup().get();
        ListView lista = arch.findViewById(R.id.list_gestarch);
        tocca(lista, "arcdirs_name", cartella);
        tocca(lista, "arcdocs_arcfilename", "bolla.pdf");
        // Opening the file is asynchronous; peek leaves the intent queued so it is taken on the
        // next line.
        TestEnv.waitFor(() -> shadowOf(arch).peekNextStartedActivity() != null);

        Intent apri = shadowOf(arch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apri.getAction());
        assertEquals("delta.it.jcometapp.provider", apri.getData().getAuthority());
        // The opened file is expected under PATH_APP with the archived file name, holding the
        // inserted bytes.
        assertArrayEquals(contenuto, Globs.filetoblob(new File(Globs.PATH_APP, "bolla.pdf")));
        // indietro dai file si torna alle cartelle
        arch.onBackPressed();
        TestEnv.waitFor(() -> riga(lista, "arcdirs_name", cartella) >= 0);
        assertFalse(arch.isFinishing());
    }
}
