/*
 * Shows and edits the single settings row (_id 1) of the local SQLite database. onCreate opens the
 * shared Database, fills three spinners from the static label arrays, makes sure row 1 exists and
 * copies its columns into the form through settacampi. The save menu item writes the form back
 * with saveSettings, which also exports the table to a text file in the public Downloads folder.
 * The restore button reads that file back through Database.import_table after a confirmation
 * dialog, then refreshes the form. Each exit through back, up or save sets RETBACK or RETSAVE with
 * the activity name in the ".lanciatoDa" extra.
 */
package delta.it.jcometapp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import delta.it.jcometapp.db.Database;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Spinner positions, not labels, are stored in the settings table, so the order of each array
     * fixes the meaning of the integers in settings_scanbctype, settings_addrowtype and
     * settings_typeinsdat; reordering or inserting entries changes how rows already saved are
     * read.
     */
    public static String[] scanbctype_items = new String[]{"Scanner 1D", "Scanner 2D", "Fotocamera"};
    public static String[] addrowtype_items = new String[]{"Inserisci in una nuova riga", "Somma la quantità alla riga esistente"};
    public static String[] typeinsdat_items = new String[]{"Inserimento manuale", "Lettura da codici a barre (Richiesta Quantità)", "Lettura da codici a barre (Quantità Predefinita)"};
    /**
     * Result codes for the launching activity: RETBACK when leaving by back or up, RETSAVE after
     * the save item; RETBACK has the same value 0 as Activity.RESULT_CANCELED.
     */
    public static int RETBACK = 0;
    public static int RETSAVE = 1;
    /**
     * Kept so the anonymous listeners below can pass the activity as a Context to dialogs and
     * toasts.
     */
    private Context context = this;
    private Database db = null;
    /**
     * Cursor on row 1; settacampi closes it before each new query and onDestroy closes the last
     * one.
     */
    private Cursor settings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsactivity);
        // getInstance throws IllegalStateException unless Database.initializeInstance ran earlier;
        // openDatabase raises the shared open count, which onDestroy lowers again through
        // closeDatabase.
        db = Database.getInstance();
        db.openDatabase(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /*Load Spinners*/
        final Spinner cmbscanbctypeSpinner = (Spinner) findViewById(R.id.cmb_scanbctype);
        final Spinner cmbaddrowtypeSpinner = (Spinner) findViewById(R.id.cmb_addrowtype);
        final Spinner cmbtypeinsdatSpinner = (Spinner) findViewById(R.id.cmb_typeinsdat);
        // simple_spinner_item draws the closed spinner and simple_spinner_dropdown_item draws each
        // row of the open list.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, scanbctype_items);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbscanbctypeSpinner.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, addrowtype_items);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbaddrowtypeSpinner.setAdapter(adapter2);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeinsdat_items);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbtypeinsdatSpinner.setAdapter(adapter3);

        settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
        // On a first run the table is empty, so a row holding only _id 1 is written and every
        // other column takes its DEFAULT from the table definition (empty text or 0); saveSettings
        // depends on this row because it only updates and never inserts.
        if (settings == null || !settings.moveToFirst()) {
            ContentValues setting = new ContentValues();
            setting.put("_id", 1);
            db.getDb().replace("settings", null, setting);
        }
        /*Setto i valori per ZonaUtente*/
        settacampi();

        /* Recupero settaggi dal file Download */
        Button btnSetRestore = (Button) findViewById(R.id.btn_settingsrestore);
        btnSetRestore.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Attenzione");
                alert.setMessage("Confermi il ripristino delle impostazioni di una precedente installazione?");
                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i(getLocalClassName(),"TASTO SI");
                        // import_table writes the rows of Downloads/settings.txt back by primary
                        // key; the form is reloaded afterwards because the cursor read in onCreate
                        // no longer matches the table.
                        db.import_table(context, "settings");
                        /*Setto i valori per ZonaUtente*/
                        settacampi();
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i(getLocalClassName(), "TASTO NO");
                    }
                });
                AlertDialog alert_printcauseretlg = alert.create();
                alert_printcauseretlg.show();
            }
        });
    }

    /**
     * Closes the previous cursor, queries row 1 again and copies its text columns into the two
     * fields and its stored integers into the spinner selections; with the defaults of a new row
     * the text fields come out empty and each spinner shows its first entry.
     */
    private void settacampi() {
        EditText txtweburl  = (EditText) findViewById(R.id.txt_httpweburl);
        EditText txtjcometuser = (EditText) findViewById(R.id.txt_jcometuser);
        Spinner scanbctype  = (Spinner) findViewById(R.id.cmb_scanbctype);
        Spinner addrowtype  = (Spinner) findViewById(R.id.cmb_addrowtype);
        Spinner typeinsdat  = (Spinner) findViewById(R.id.cmb_typeinsdat);

        if (settings != null)
            settings.close();
        settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
        if (settings != null && settings.moveToFirst()) {
            txtweburl.setText(settings.getString(settings.getColumnIndex("settings_weburl")));
            txtjcometuser.setText(settings.getString(settings.getColumnIndex("settings_jcometuser")));
            scanbctype.setSelection(settings.getInt(settings.getColumnIndex("settings_scanbctype")), true);
            addrowtype.setSelection(settings.getInt(settings.getColumnIndex("settings_addrowtype")), true);
            typeinsdat.setSelection(settings.getInt(settings.getColumnIndex("settings_typeinsdat")), true);
        }
    }

    /**
     * Reads the form and updates row 1; spinners store their selected position, e.g. choosing
     * "Fotocamera" stores 2 in settings_scanbctype.
     */
    private void saveSettings() {
        EditText txtweburl  = (EditText) findViewById(R.id.txt_httpweburl);
        EditText txtjcometuser = (EditText) findViewById(R.id.txt_jcometuser);
        Spinner scanbctype  = (Spinner) findViewById(R.id.cmb_scanbctype);
        Spinner addrowtype  = (Spinner) findViewById(R.id.cmb_addrowtype);
        Spinner typeinsdat  = (Spinner) findViewById(R.id.cmb_typeinsdat);
        ContentValues setting = new ContentValues();
        setting.put("settings_weburl", txtweburl.getText().toString());
        setting.put("settings_scanbctype", scanbctype.getSelectedItemPosition());
        setting.put("settings_addrowtype", addrowtype.getSelectedItemPosition());
        setting.put("settings_typeinsdat", typeinsdat.getSelectedItemPosition());
        setting.put("settings_jcometuser", txtjcometuser.getText().toString());

        // update returns the number of rows changed, so 0 means row 1 was missing; the export
        // below runs in either case and writes whatever rows the table holds.
        long ret = db.getDb().update("settings", setting, "_id = 1", null);
        if (ret != 0) {
            Toast.makeText(context, "Impostazioni salvate correttamente.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Errore nel salvataggio delle impostazioni.", Toast.LENGTH_LONG).show();
        }
        /* Salvo settaggi in un file di backup (Download) */
        db.export_table(context, "settings");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is closed before the open count is lowered, since closeDatabase closes the
        // underlying database once the count reaches zero.
        if (settings != null)
            settings.close();
        if (db != null)
            db.closeDatabase();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Log.d(this.getLocalClassName(), "Entrata");
        } else {
            Log.d(this.getLocalClassName(), "Uscita");
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // The same extra is set on each of these exits so the caller can tell which activity
        // returned.
        returnIntent.putExtra(".lanciatoDa",this.getLocalClassName());
        setResult(RETBACK, returnIntent);
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Up navigation mirrors back: RETBACK with the same extra, then finish.
        if (id == android.R.id.home){
            Intent returnIntent = new Intent();
            returnIntent.putExtra(".lanciatoDa", this.getLocalClassName());
            setResult(RETBACK, returnIntent);
            this.finish();
        } else if (id == R.id.action_save){
            // The row is written and exported before RETSAVE is set and the activity finishes.
            saveSettings();
            Intent returnIntent = new Intent();
            returnIntent.putExtra(".lanciatoDa", this.getLocalClassName());
            setResult(RETSAVE, returnIntent);
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
