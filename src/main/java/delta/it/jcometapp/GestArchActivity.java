/*
 * Shows a two-level browser over the company archive database: first the arcdirs folders, then the
 * arcdocs files of a chosen folder, both read through MySQL.selectQueryVett on
 * Database.DBAZI_NAME. The field cartella records which level is on screen; only
 * SyncList.onPostExecute changes it, and the click and back handlers branch on it. Picking a file
 * runs TaskApriFile, which fetches just that row's base64 blob, writes it into Globs.PATH_APP and
 * passes a FileProvider content URI to an app that handles ACTION_VIEW. Each task shows a
 * non-cancelable progress dialog while it runs.
 */
package delta.it.jcometapp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Gestione archiviazione: le cartelle (arcdirs) dell'archivio documenti dell'azienda e, scelta una
 * cartella, i suoi file (arcdocs: i PDF dei documenti e le foto dei DDT). Un file scelto si scrive
 * dal suo blob base64 in Globs.PATH_APP e si apre con ACTION_VIEW tramite il FileProvider.
 */
public class GestArchActivity extends AppCompatActivity {

    /* VARIABILI ACTIVITY */
    private Context                 context     = this;
    private ListView                list_arch   = null;
    /* CARTELLA APERTA (NULL = ELENCO CARTELLE) */
    private MyHashMap               cartella    = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestarch);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_gestarch));
        getSupportActionBar().setTitle("Gestione archiviazione");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        list_arch = (ListView) findViewById(R.id.list_gestarch);
        list_arch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MyHashMap riga = (MyHashMap) list_arch.getItemAtPosition(i);
                // At folder level the row is an arcdirs record, whose arcdirs_idfolder SyncList
                // needs. At file level it is an arcdocs record, whose arcdocs_arcfileid
                // TaskApriFile reads.
                if (cartella == null)
                    new SyncList(riga).execute();
                else
                    new TaskApriFile().execute(riga);
            }
        });
        // A null folder loads the folder list, so the activity always opens at the top level.
        new SyncList(null).execute();
    }

    @Override
    public void onBackPressed() {
        /* DAI FILE SI TORNA ALLE CARTELLE */
        if (cartella != null)
            new SyncList(null).execute();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reuses the back logic, so from a file list it returns to the folders
        // instead of closing the activity.
        if (item.getItemId() == android.R.id.home) {
            /* RITORNO INDIETRO */
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* INIZIO ASYNC TASK LETTURA CARTELLE / FILE */
    private class SyncList extends AsyncTask<String, String, String> {

        private ProgressDialog          dlg     = null;
        private MyHashMap               dir     = null;
        private String                  mex     = null;
        private ArrayList<MyHashMap>    vett    = null;

        /**
         * The folder passed here becomes cartella once loading ends. Null requests the folder
         * list; a row requests that folder's files.
         */
        public SyncList(MyHashMap dir) {
            super();
            this.dir = dir;
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String query = "SELECT * FROM arcdirs ORDER BY arcdirs_name ASC";
            // Il blob si legge solo all'apertura del file.
            if (dir != null)
                query = "SELECT arcdocs_arcfileid, arcdocs_arcfilename, arcdocs_arcfiledesc FROM arcdocs"
                        + " WHERE arcdocs_folderid = " + dir.getInt("arcdirs_idfolder")
                        + " ORDER BY arcdocs_arcfilename ASC";
            // A first row carrying the key errmex is read as an error message rather than data.
            vett = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
            if (!vett.isEmpty() && vett.get(0).containsKey("errmex")) {
                mex = vett.get(0).getString("errmex");
                // Clearing the list makes the adapter show an empty list instead of the error row.
                vett.clear();
                return Globs.RET_ERROR;
            }
            if (vett.isEmpty()) {
                mex = (dir == null ? "Nessuna cartella in archivio!" : "Nessun file nella cartella!");
                // An empty result is not a failure: the empty list is still shown, and the level
                // still changes.
                return Globs.RET_NODATA;
            }
            return Globs.RET_OK;
        }

        @Override
        protected void onPostExecute(String ret) {
            if (dlg != null) dlg.dismiss();
            // Both RET_ERROR and RET_NODATA reach this toast, each with the message set in
            // doInBackground.
            if (!ret.equalsIgnoreCase(Globs.RET_OK))
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
            // This runs even after an error, so a failed folder load leaves the screen at file
            // level with an empty list. Back then returns to the folders.
            cartella = dir;
            getSupportActionBar().setSubtitle(dir == null ? null : dir.getString("arcdirs_name"));
            // Each pair of columns fills text1 and text2 of simple_list_item_2, in that order.
            String[] campi = (dir == null ? new String[] {"arcdirs_name", "arcdirs_note"}
                                          : new String[] {"arcdocs_arcfilename", "arcdocs_arcfiledesc"});
            list_arch.setAdapter(new SimpleAdapter(context, vett, android.R.layout.simple_list_item_2,
                    campi, new int[] {android.R.id.text1, android.R.id.text2}));
        }
    }
    /* FINE ASYNC TASK */

    /* INIZIO ASYNC TASK APERTURA FILE */
    private class TaskApriFile extends AsyncTask<MyHashMap, String, String> {

        private ProgressDialog          dlg     = null;
        private String                  mex     = null;
        private File                    file    = null;

        public TaskApriFile() {
            super();
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Apertura file...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }

        @Override
        protected String doInBackground(MyHashMap... params) {
            // Only the blob column is read here, and only for the row that was picked.
            MyHashMap doc = MySQL.selectQuery(Database.DBAZI_NAME,
                    "SELECT arcdocs_arcfileblob FROM arcdocs WHERE arcdocs_arcfileid = " + params[0].getInt("arcdocs_arcfileid"));
            // Null means no row matched the id; a map with errmex holds the error that was
            // returned.
            if (doc == null || doc.containsKey("errmex")) {
                mex = (doc == null ? "File non trovato in archivio!" : doc.getString("errmex"));
                return Globs.RET_ERROR;
            }
            // Solo il nome, la cartella e' quella dell'applicazione.
            file = new File(Globs.PATH_APP, new File(params[0].getString("arcdocs_arcfilename")).getName());
            try {
                // The file gets the archived name, so opening the same document again overwrites
                // the earlier copy.
                FileOutputStream out = new FileOutputStream(file);
                // Malformed base64 makes decode throw IllegalArgumentException. The catch below
                // turns it into the write-error message.
                out.write(Base64.decode(doc.getString("arcdocs_arcfileblob"), Base64.DEFAULT));
                out.close();
            } catch (Exception e) {
                Log.e("GestArchActivity", "Errore scrittura file = " + e);
                mex = "Errore scrittura file!";
                return Globs.RET_ERROR;
            }
            return Globs.RET_OK;
        }

        @Override
        protected void onPostExecute(String ret) {
            if (dlg != null) dlg.dismiss();
            if (!ret.equalsIgnoreCase(Globs.RET_OK)) {
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                return;
            }
            String nome = file.getName();
            // The MIME type comes from the text after the last dot, lowercased: "Ddt.JPG" gives
            // "jpg" and so image/jpeg. With no dot, lastIndexOf returns -1, so the whole name is
            // looked up and usually yields null.
            String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nome.substring(nome.lastIndexOf('.') + 1).toLowerCase());
            // This is the same authority pattern CameraActivity uses, the package name plus
            // ".provider".
            Uri contentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, tipo == null ? "*/*" : tipo);
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Nessuna applicazione per aprire il file!", Toast.LENGTH_LONG).show();
            }
        }
    }
    /* FINE ASYNC TASK */

}
