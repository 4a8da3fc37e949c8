/*
 * Lets the user enter or edit one row of trip data (fields txt_dativiag_sr, km, part, arr, note)
 * and hands the row back to the calling screen. onCreate opens the local database, requires
 * settings row 1, reads the document context from intent extras and picks new or modify mode from
 * .typeoper. TaskSettacampi fills the fields: on the first pass in modify mode it looks up the
 * vehicle by tesdoc_codemezzo and attaches the found row as the tag of txt_dativiag_sr, then
 * splits movmag_descpro on GlobsTrasp.TRASPCAMPI_SEP. SalvaRiga checks the fields, joins them back
 * into movmag_descpro and returns the row as the activity result.
 */
package delta.it.jcometapp.trasporti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.trasporti.db.Traspmezzi;

import java.util.ArrayList;

public class RappRiga_Activity extends AppCompatActivity {

    //  Constants

    public static int TYPEOPER_ROWNEW = 0;
    public static int TYPEOPER_ROWMOD = 1;

    /**
     * Request code for the trasp0100 selection screen, checked again in onActivityResult.
     */
    private static int REQUEST_TABSEL = 1;

    //  Instance variables
    private Context context = this;

    private Database db = null;

    private String datecurr = null;

    private Cursor settings = null;

    /**
     * The row being edited; its movmag_descpro holds the five trip fields joined by
     * GlobsTrasp.TRASPCAMPI_SEP, and the same map is returned to the caller on save.
     */
    private MyHashMap vettrow = null;
    private MyHashMap values = null;
    private MyHashMap clifor = null;
    private MyHashMap causmag = null;
    private MyHashMap tabdoc = null;
    private MyHashMap pardoc = null;

    private boolean forceClear = true;

    //  Overriding methods
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(getLocalClassName(), "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rappriga_activity);

        datecurr = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);

        // Database is a shared instance: initializeInstance must run before getInstance, and the
        // openDatabase call here is matched by closeDatabase in onDestroy.
        Database.initializeInstance(this);
        db = Database.getInstance();
        db.openDatabase(this);

        // The screen cannot work without settings row 1, so a null cursor or an empty result shows
        // a message and closes it before the toolbar and listeners are set up.
        settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
        if (settings == null || !settings.moveToFirst()) {
            Toast.makeText(context, "Impostazioni applicazione non valide!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //-- Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // - Acquisizione dati
        clifor = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".clifor"));
        causmag = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".causmag"));
        tabdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tabdoc"));
        pardoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".pardoc"));
        values = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".values"));

        //-- Assegna Listeners
        Button btn_dativiag_sr = (Button) findViewById(R.id.btn_dativiag_sr);
        // Opens trasp0100 in selection mode limited to Traspmezzi.TYPEMEZZO_SEMIRIMOR; the chosen
        // row comes back in onActivityResult under REQUEST_TABSEL.
        btn_dativiag_sr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, delta.it.jcometapp.trasporti.trasp0100.class);
                intent.putExtra(".lanciatoDa", getLocalClassName());
                intent.putExtra(".typeoper", trasp0100.TYPEOPER_SEL);
                intent.putExtra(".traspmezzi_typemezzo", Traspmezzi.TYPEMEZZO_SEMIRIMOR);
                startActivityForResult(intent, REQUEST_TABSEL);
            }
        });


        forceClear = false;
        // Both accepted modes then run TaskSettacampi with intro true to fill the fields; any
        // other .typeoper matches neither branch, so vettrow stays null and the title keeps its
        // layout text.
        int typeoper = getIntent().getIntExtra(".typeoper", TYPEOPER_ROWNEW);
        if (typeoper == TYPEOPER_ROWNEW) {
            ((TextView) findViewById(R.id.lbl_rappriga_tit)).setText("Nuova Riga");
            vettrow = new MyHashMap();
            settaStato();
        } else if (typeoper == TYPEOPER_ROWMOD) {
            ((TextView) findViewById(R.id.lbl_rappriga_tit)).setText("Modifica Riga");
            // - Acquisizione dati
            vettrow = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".vettrow"));
            // A modify request without a usable row ends the screen with RESULT_OK but no result
            // intent.
            if (vettrow == null || vettrow.isEmpty()) {
                Toast.makeText(context, "Riga non valida.", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }
        }

        //-- Settacampi
        new TaskSettacampi(true).execute();

    }// onCreate

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        // A selection screen closed without a result intent changes nothing; one that sends an
        // intent with any result code still re-runs the field refresh below.
        if (intent == null) return;
        MyHashMap selrow = null;

        String lanciato = intent.getStringExtra(".lanciatoDa");

        if (requestCode == REQUEST_TABSEL) {

            // The selected row is stored as the tag of txt_dativiag_sr rather than as its text;
            // TaskSettacampi.onPostExecute is what turns that tag into the displayed description.
            if (lanciato.equalsIgnoreCase("trasporti.trasp0100")) {
                if (resultCode == Activity.RESULT_OK) {
                    selrow = Globs.getMyHashMapCast(intent.getSerializableExtra(".rowsel"));
                    ((EditText) findViewById(R.id.txt_dativiag_sr)).setTag(selrow);
                }
            }

            // intro false skips the vehicle lookup and the split of movmag_descpro, so only the
            // tag-to-text step of onPostExecute changes the screen.
            new TaskSettacampi(false).execute();
        }

    }// onActivityResult

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Globs.setKeyboard(this, null, Globs.KEYB_HIDE);

        // Closes the settings cursor opened in onCreate and releases the shared database.
        if (settings != null) settings.close();
        if (db != null) db.closeDatabase();
    }// onDestroy

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Log.d(getLocalClassName(), "Entrata");
        } else {
            Log.d(getLocalClassName(), "Uscita");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }// onBackPressed

    @Override
    protected void onResume() {
        super.onResume();

    }// onResume

    @Override
    protected void onPause() {
        super.onPause();
    }// onPause

    //-- Menu opzioni
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }// onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Globs.setKeyboard(this, null, Globs.KEYB_HIDE);

            // Going up leaves with RESULT_CANCELED and no data, so no edits are sent back.
            setResult(Activity.RESULT_CANCELED);
            finish();
            //--------------------------------------------------------------------------------------
        } else if (id == R.id.action_save) {
            Globs.setKeyboard(this, null, Globs.KEYB_HIDE);
            // Saving runs in SalvaRiga; the screen closes only from its onPostExecute once the
            // checks pass.
            new SalvaRiga().execute();
            //--------------------------------------------------------------------------------------
        }

        return super.onOptionsItemSelected(item);
    }// onOptionsItemSelected

    //  Istance methods
    private void settaStato() {

    }// settaStato

    //  Inner classes
    private class TaskSettacampi extends AsyncTask<String, String, String> {

        private ProgressDialog dlg = null;

        private String err = null;
        private String mex = null;

        private boolean intro = false;

        int typeoper = TYPEOPER_ROWNEW;

        private MyHashMap values = null;

        /**
         * intro is true only for the first fill started from onCreate; it enables the vehicle
         * lookup, the split of movmag_descpro and the initial focus on the km field.
         */
        public TaskSettacampi(boolean intro) {
            super();

            this.intro = intro;

            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento dati...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            // Pressing this button cancels the task, so AsyncTask calls onCancelled instead of
            // onPostExecute and the fields are not refreshed.
            dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int which) {
                    cancel(true);
                    pDialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Read on the UI thread before the background step, which uses it to decide whether a
            // vehicle lookup is needed.
            typeoper = getIntent().getIntExtra(".typeoper", TYPEOPER_ROWNEW);

            dlg.show();

        }// onPreExecute

        @Override
        protected String doInBackground(String... arg0) {
            String ret = Globs.RET_OK;

            if (intro) {
                if (typeoper == TYPEOPER_ROWMOD) {
                    //-- Riprende dati del mezzo
                    EditText txt_dativiag_sr = (EditText) findViewById(R.id.txt_dativiag_sr);
                    MyHashMap rowmezzo = null;

                    // Looks up the vehicle only when no row is attached yet, so an attached row is
                    // not replaced, and only when the stored row has a vehicle code.
                    if (txt_dativiag_sr.getTag() == null && !vettrow.getString("tesdoc_codemezzo").isEmpty()) {
                        String where = Globs.DEF_STRING;
                        // Single quotes are doubled so the code cannot break out of the SQL literal
                        where = where.concat(" @AND traspmezzi_code = '" + vettrow.getString("tesdoc_codemezzo").replace("'", "''") + "'");

                        // The @AND markers let conditions be appended the same way; the first
                        // becomes WHERE and any later ones AND, e.g. " @AND traspmezzi_code =
                        // 'T1'" becomes " WHERE traspmezzi_code = 'T1'".
                        if (!where.isEmpty())
                            where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

                        String query = "SELECT * FROM traspmezzi" + where;
                        // The query runs against the database named by Database.DBAZI_NAME through
                        // MySQL.selectQuery, which returns one MyHashMap.
                        rowmezzo = MySQL.selectQuery(Database.DBAZI_NAME, query);


                        // A result carrying an errmex key counts as a failed lookup and leaves the
                        // tag unset, so the text restored from movmag_descpro stays on screen.
                        if (rowmezzo != null && !rowmezzo.isEmpty() && !rowmezzo.containsKey("errmex"))
                            txt_dativiag_sr.setTag(rowmezzo);
                    }
                }
            }

            return ret;
        }// doInBackground

        @Override
        protected void onProgressUpdate(final String... values) {
            // Expects a type and a message; only the POPMEX type changes the dialog text.
            String type = values[0];
            String mex = values[1];

            if (type.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(mex);
            }
        }// onProgressUpdate

        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context, "Sincronizzazione annullata.", Toast.LENGTH_LONG).show();
        }// onCancelled

        @Override
        protected void onPostExecute(String s) {
            if (dlg != null) dlg.dismiss();

            // On the error path a missing error number is shown as 0, and a 'Nessun dato!' message
            // produces no toast.
            if (!s.equalsIgnoreCase(Globs.RET_OK)) {
                if (Globs.checkNullEmpty(err)) {
                    err = "0";
                }

                if (mex != null) {
                    if (!mex.equalsIgnoreCase("Nessun dato!"))
                        Toast.makeText(context, "Errore num. " + err + " " + mex, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Errore generico.", Toast.LENGTH_LONG).show();
                }
            }

            if (intro) {
                if (vettrow != null && !vettrow.isEmpty()) {
                    // The negative limit keeps trailing empty parts, so
                    // 'R1##TSEP##120##TSEP##Roma##TSEP##Milano##TSEP##' gives five entries with an
                    // empty note; any parts after the fifth are ignored.
                    String[] dati = vettrow.getString("movmag_descpro").split(GlobsTrasp.TRASPCAMPI_SEP, -2);
                    for (int i = 0; i < dati.length; i++) {
                        if (i == 0) ((EditText) findViewById(R.id.txt_dativiag_sr)).setText(dati[i]);
                        else if (i == 1) ((EditText) findViewById(R.id.txt_dativiag_km)).setText(dati[i]);
                        else if (i == 2) ((EditText) findViewById(R.id.txt_dativiag_part)).setText(dati[i]);
                        else if (i == 3) ((EditText) findViewById(R.id.txt_dativiag_arr)).setText(dati[i]);
                        else if (i == 4) ((EditText) findViewById(R.id.txt_dativiag_note)).setText(dati[i]);
                    }
                }

                ((EditText) findViewById(R.id.txt_dativiag_km)).requestFocus();
            }

            // Runs on every pass: when txt_dativiag_sr has a non-empty row attached, its
            // traspmezzi_descript replaces whatever text was set above.
            if (((EditText) findViewById(R.id.txt_dativiag_sr)).getTag() != null) {
                MyHashMap rowana = (MyHashMap) ((EditText) findViewById(R.id.txt_dativiag_sr)).getTag();
                if (rowana != null && !rowana.isEmpty()) {
                    ((EditText) findViewById(R.id.txt_dativiag_sr)).setText(rowana.getString("traspmezzi_descript"));
                }
            }

        }// onPostExecute

    }// class TaskSettacampi ===============================================================================================

    /**
     * Checks the entered fields, writes them into vettrow and returns the row to the caller; the
     * database is not written to here.
     */
    class SalvaRiga extends AsyncTask<String, String, String> {

        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;
        private ArrayList<MyHashMap> vett = null;

        public SalvaRiga() {
            super();

            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Controllo dati...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int which) {
                    cancel(true);
                    pDialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }// SalvaRiga

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dlg.show();
        }// onPreExecute

        @Override
        protected String doInBackground(String... arg0) {
            String ret = Globs.RET_OK;

            //-- PARAMETRI
            int typeoper = getIntent().getIntExtra(".typeoper", TYPEOPER_ROWNEW);

            //-- Controlli
            if (((EditText) findViewById(R.id.txt_dativiag_part)).getText().toString().isEmpty()) {
                // Only Partenza and Arrivo are required; the txt_dativiag_sr, km and note fields
                // may be left empty.
                mex = "Il campo Partenza è obbligatorio.";
                return Globs.RET_ERROR;//--------------------------------------------------------------------------------
            }
            if (((EditText) findViewById(R.id.txt_dativiag_arr)).getText().toString().isEmpty()) {
                mex = "Il campo Arrivo è obbligatorio.";
                return Globs.RET_ERROR;//--------------------------------------------------------------------------------
            }


            //-- Salva
            String dativiaggio = Globs.DEF_STRING;
            // Joins the five fields in the order TaskSettacampi splits them, e.g. R1, 120, Roma,
            // Milano and an empty note give 'R1##TSEP##120##TSEP##Roma##TSEP##Milano##TSEP##'; a
            // separator typed inside a field would shift the later fields when read back.
            dativiaggio = dativiaggio.concat(((EditText) findViewById(R.id.txt_dativiag_sr)).getText().toString() + GlobsTrasp.TRASPCAMPI_SEP);
            dativiaggio = dativiaggio.concat(((EditText) findViewById(R.id.txt_dativiag_km)).getText().toString() + GlobsTrasp.TRASPCAMPI_SEP);
            dativiaggio = dativiaggio.concat(((EditText) findViewById(R.id.txt_dativiag_part)).getText().toString()+ GlobsTrasp.TRASPCAMPI_SEP);
            dativiaggio = dativiaggio.concat(((EditText) findViewById(R.id.txt_dativiag_arr)).getText().toString()+ GlobsTrasp.TRASPCAMPI_SEP);
            dativiaggio = dativiaggio.concat(((EditText) findViewById(R.id.txt_dativiag_note)).getText().toString());
            //--
            vettrow.put("movmag_typemov", 1);
            vettrow.put("movmag_descpro", dativiaggio);

            return ret;
        }// doInBackground

        @Override
        protected void onProgressUpdate(final String... values) {
            String type = values[0];
            String mex = values[1];

            if (type.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(mex);
            }
        }// onProgressUpdate

        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }// onCancelled

        @Override
        protected void onPostExecute(String s) {
            if (dlg != null) dlg.dismiss();

            // When a check fails, its message is shown and the screen stays open for correction.
            if (!s.equalsIgnoreCase(Globs.RET_OK)) {
                if (!Globs.checkNullEmpty(mex))
                    Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                return;//----------------------------------------------------------------------------
            }

            Log.i(getLocalClassName(), "Uscita da " + getLocalClassName());
            Intent intent = new Intent();
            intent.putExtra(".lanciatoDa", getLocalClassName());
            // .selItem is passed back unchanged from the incoming intent, or -1 when the caller
            // sent none.
            intent.putExtra(".selItem", getIntent().getIntExtra(".selItem", -1));
            intent.putExtra(".vettrow", vettrow);

            setResult(Activity.RESULT_OK, intent);
            finish();

        }// onPostExecute

    }// class SalvaRiga ==============================================================================

}
