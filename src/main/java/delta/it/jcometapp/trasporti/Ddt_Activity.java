/*
 * Lets the user create or edit the header of a D.d.T. document (date, number, subject, driver and
 * vehicle), attach photos to it and write it to the company database through MySQL. onCreate reads
 * the document maps from the launching intent and wires buttons that start selection screens.
 * Their results land in the shared datitabs map through onActivityResult, and TaskSettacampi then
 * looks up linked rows that are still missing and refreshes the labels. SyncList loads archived
 * photos into MyHashMapAdapter, and camera results are appended to the same list as base64
 * strings. SalvaDocumento validates the screen, updates or inserts the tesdoc row, replaces the
 * document's arcdocs photos with the list contents, releases the record lock and finishes with a
 * result code.
 */
package delta.it.jcometapp.trasporti;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.CameraActivity;
import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.FirmaActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.generali.Lockrec;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.trasporti.db.Traspmezzi;
import delta.it.jcometapp.vendite.ges3900;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields below are shared by the click listeners, onActivityResult and the three AsyncTask
 * inner classes. The tasks read and write them from their background threads as well as from the
 * main thread.
 */
public class Ddt_Activity extends AppCompatActivity
{
    /**
     * Kept as a field so anonymous listeners and inner task classes can build dialogs and toasts
     * with the activity as their context.
     */
    private Context context = this;
    /**
     * Local database wrapper. It is opened in onCreate and closed in onDestroy, and here it is
     * only used to read the settings row.
     */
    private Database db  = null;
    /**
     * Cursor on settings row 1. If that row is missing, onCreate finishes the activity before any
     * other setup runs.
     */
    private Cursor settings = null;

    /**
     * Null or empty for a new document, non-empty when editing. That choice drives the title, the
     * disabled fields, the photo lookup and the save branch. SalvaDocumento replaces it with a
     * freshly built map when inserting.
     */
    private MyHashMap tesdoc = null;            // Dati del documento
    /**
     * Needed by the save for the warehouse and accounting cause codes and the document type. A
     * null or empty map makes the save fail before any query runs.
     */
    private MyHashMap tabdoc = null;            // Dati tabella documenti
    /**
     * Supplies defaults for new documents, such as driver code, number of copies, goods aspect,
     * transport cause and the modes used for the transport and pickup dates.
     */
    private MyHashMap pardoc = null;            // Parametri documenti
    /**
     * Its causmag_typesogg value decides whether the subject button opens a selection at all. For
     * a new document it becomes tesdoc_typesogg.
     */
    private MyHashMap causmag = null;           // Dati posseduti nella causale di magazzino.
    /**
     * Holds the selected rows under clifor_code, tabcond_code and traspmezzi_code, plus derived
     * values such as clifor_codlis, tesdoc_date, tesdoc_group and tesdoc_firma. checkDati requires
     * the three row entries before a save.
     */
    private MyHashMap datitabs = null;          // Dati vari dalle tabelle (clifor, tabcond, trasp.)

    /**
     * Stays null until SyncList finishes or is cancelled. Each row holds arcdocs_arcfilename and a
     * base64 arcdocs_arcfileblob.
     */
    private MyHashMapAdapter list_adp = null;

    // Richieste varie
    private static final int REQUEST_POPMENU = 0;   // Menu popup
    /**
     * Results for this code carry the row in .vettrow and may carry an extra row in .comart.
     */
    private static final int REQUEST_POPRIGA = 1;   // Menu inserimento riga
    private static final int REQUEST_ARTSEL = 2;
    /**
     * Shared by the subject, driver and vehicle pickers. onActivityResult tells them apart by the
     * .lanciatoDa string in the returned intent.
     */
    private static final int REQUEST_TABSEL = 3;    // Tabelle selezionate.
    // Requests per activity esterne
    private static final int REQUEST_FOTONEW = 4;
    /**
     * The signature screen reports success with FirmaActivity.RETSAVE rather than RESULT_OK.
     */
    private static final int REQUEST_FIRMA = 5;
    // Requests per activity interne
    private static final int REQUEST_DOCACTION = 6;

    /**
     * Setup runs in this order: open the database, check settings, build the toolbar, read the
     * intent maps, attach listeners, set the title, then start TaskSettacampi(true) and SyncList.
     * With the default serial AsyncTask executor, the two tasks run one after the other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ddt_activity);

        Log.d(getLocalClassName(), "onCreate()");

        // The shared instance must be initialised before getInstance can hand it back.
        Database.initializeInstance(this);
        db = Database.getInstance();

        // Paired with closeDatabase in onDestroy, which also runs when the settings check below
        // finishes the activity.
        db.openDatabase(this);

        // Only checks that row 1 exists. Nothing else in the shown code reads this cursor.
        settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);

        // A null cursor or an empty result both mean the settings have not been configured yet.
        if (settings == null || settings.moveToFirst() == false)
        {
            Toast.makeText(context,
                    "Controllare le impostazioni, prima di modificare il documento!",
                    Toast.LENGTH_LONG).show();

            // finish() does not stop this method. The else branch is what keeps the rest of the
            // setup from running.
            finish();
        }
        else
        {
            // setSupportActionBar must come before getSupportActionBar, which would otherwise
            // return null here.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_doclista);
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle("Dati documento");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);


            // Recupera i parametri passati al documento.
            tesdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tesdoc"));
            // The maps arrive as Serializable extras and are cast back to MyHashMap by the Globs
            // helper.
            tabdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tabdoc"));
            pardoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".pardoc"));

            // The subject button's listener and the save read causmag without checking for null,
            // so the caller is expected to pass it.
            causmag = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".causmag"));

            // A fresh map is created on every onCreate, so selections live only as long as this
            // activity instance.
            datitabs = new MyHashMap();

            // Seeds the subject from the caller. When it is present, TaskSettacampi skips its own
            // subject lookup.
            datitabs.put("clifor_code", Globs.getMyHashMapCast(getIntent().getSerializableExtra(".clifor")));

            // Imposta evento per la data documento
            final DatePickerDialog.OnDateSetListener tesdoc_date_dlg
                    = new DatePickerDialog.OnDateSetListener()
            {
                // The picker's month is zero-based, so one is added. Day 5 and month index 2
                // produce the prefix 05/03, and the year is padded to four digits.
                @Override
                public void onDateSet(DatePicker datePicker, int iAnno, int iMese, int iGiorno)
                {
                    ((TextView)findViewById(R.id.txt_tesdoc_date)).setText(
                            String.format("%02d", iGiorno) + "/" +
                                    String.format("%02d", (iMese+1)) + "/" +
                                    String.format("%04d", iAnno));
                }
            };

            ((Button) findViewById(R.id.btn_tesdoc_date)).setOnClickListener(
                    new View.OnClickListener()
            {
                // Seeds the picker from the text already shown. DatePickerDialog takes year,
                // zero-based month and day, so the second value is reduced by one to undo the +1
                // applied in onDateSet.
                @Override
                public void onClick(View view)
                {
                    // The three getCampoData parts are converted to int with Globs.chartoint
                    // before they are handed to the picker.
                    new DatePickerDialog(Ddt_Activity.this,
                            tesdoc_date_dlg,
                            Globs.chartoint(
                                    Globs.getCampoData(1,((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString())
                            ),
                            Globs.chartoint(
                                    Globs.getCampoData(2,((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString())
                            ) - 1,
                            Globs.chartoint(
                                    Globs.getCampoData(5,((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString())
                            )).show();
                }
            });

            ((Button) findViewById(R.id.btn_cliforcode)).setOnClickListener(new View.OnClickListener()
            {
                // Opens the subject list only when causmag_typesogg is not 2. For type 2 the
                // button does nothing and no subject can be picked.
                @Override
                public void onClick(View view)
                {
                    // equals is used because getInt returns a boxed Integer.
                    if (causmag.getInt("causmag_typesogg").equals(2) == false)
                    {
                        // Selezione del clifor
                        Intent intent = new Intent(context, CliforListaActivity.class);
                        // The list sends this name back, and onActivityResult matches the returned
                        // .lanciatoDa against "CliforListaActivity".
                        intent.putExtra(".lanciatoDa", getLocalClassName());
                        intent.putExtra(".typeoper", CliforListaActivity.TYPEOPER_SEL);
                        // Restricts the list to the subject type set by the warehouse cause.
                        intent.putExtra(".clifor_codetype", causmag.getInt("causmag_typesogg"));
                        intent.putExtra(".tabdoc", tabdoc);
                        intent.putExtra(".pardoc", pardoc);

                        // All three pickers share this code, so the result handler must rely on
                        // .lanciatoDa to tell them apart.
                        startActivityForResult(intent, REQUEST_TABSEL);
                    }
                }
            });
            ((Button) findViewById(R.id.btn_autistacode)).setOnClickListener(new View.OnClickListener()
            {
                // Opens the driver table in selection mode. The selected row comes back in
                // .rowsel, with .lanciatoDa set to "vendite.ges3900".
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(context, ges3900.class);
                    intent.putExtra(".lanciatoDa", getLocalClassName());
                    intent.putExtra(".typeoper", ges3900.TYPEOPER_SEL);

                    startActivityForResult(intent, REQUEST_TABSEL);
                }
            });
            ((Button) findViewById(R.id.btn_mezzocode)).setOnClickListener(new View.OnClickListener()
            {
                // Opens the vehicle table in selection mode. The result is matched on
                // "trasporti.trasp0100".
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(context, trasp0100.class);
                    intent.putExtra(".lanciatoDa", getLocalClassName());
                    intent.putExtra(".typeoper", trasp0100.TYPEOPER_SEL);
                    // Only vehicles of the TYPEMEZZO_TRATTORE type are offered.
                    intent.putExtra(".traspmezzi_typemezzo", Traspmezzi.TYPEMEZZO_TRATTORE);

                    startActivityForResult(intent, REQUEST_TABSEL);
                }
            });
            // FOTO
            ((Button) findViewById(R.id.btn_listfoto_add)).setOnClickListener(new View.OnClickListener()
            {
                // On Android 6.0 and later, if camera or read-storage permission is missing, this
                // tap only requests permissions and the camera is not started. The user has to tap
                // again once access is granted.
                @Override
                public void onClick(View view)
                {
                    // Below API 23 permissions are granted at install time, so the check is
                    // skipped.
                    if (Build.VERSION.SDK_INT >= 23 &&
                            (
                                    (Ddt_Activity.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                                    (Ddt_Activity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            ))
                    {
                        // WRITE_EXTERNAL_STORAGE is requested together with the two permissions
                        // that were checked.
                        Ddt_Activity.this.requestPermissions(
                                new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_FOTONEW);
                    }
                    else
                    {
                        File photoFile = new File(Globs.PATH_IMAGES + "temp.jpg");

                        Uri photoURI = null;

                        if (Build.VERSION.SDK_INT < 23)     // Prima di Android 6.0
                        {
                            photoURI = Uri.fromFile(photoFile);
                        }
                        else
                        {
                            photoURI = FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".provider", photoFile);
                        }


                        // CameraActivity returns the path of the captured file in .pathfile under
                        // REQUEST_FOTONEW.
                        Intent intent = new Intent(context, CameraActivity.class);

                        // The photo is added to the list in onActivityResult, not here.
                        startActivityForResult(intent, REQUEST_FOTONEW);
                    }
                }
            });
            ((ListView)findViewById(R.id.list_fotodoc)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                // Returning true consumes the long press, so the item click listener is not fired
                // as well.
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    MyHashMap dato = (MyHashMap) ((ListView)findViewById(R.id.list_fotodoc)).getItemAtPosition(position);

                    return true;
                }
            });
            ((ListView)findViewById(R.id.list_fotodoc)).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                // Looks up the tapped row but does nothing further with it.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    MyHashMap dato = (MyHashMap) ((ListView)findViewById(R.id.list_fotodoc)).getItemAtPosition(position);
                }
            });

            settaStato();

            // The title is an empty default until one of the two branches below replaces it.
            String titolo = Globs.DEF_STRING;

            // Se esiste 1 documento allora è in modifica
            // lo passa la chiamante.
            if (tesdoc != null && tesdoc.isEmpty() == false)
            {
                // The number part is formatted by Globs.getDocNum from the number, group and
                // subject code of the edited document.
                titolo = "Modifica " + tesdoc.getString("tesdoc_code") + " del " +
                        Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, tesdoc.getString("tesdoc_date")) +
                        " num. " + Globs.getDocNum(tesdoc.getInt("tesdoc_num"), tesdoc.getString("tesdoc_group"), tesdoc.getInt("tesdoc_cliforcode"));

                // Disabilita la modifica della data e del numero.
                ((TextView)findViewById(R.id.txt_tesdoc_date)).setEnabled(false);
                ((Button)findViewById(R.id.btn_tesdoc_date)).setEnabled(false);
                ((TextView)findViewById(R.id.txt_tesdoc_num)).setEnabled(false);
            }
            else
            {
                // After the title is set, TaskSettacampi(true) fills the header fields and
                // SyncList loads the photos.
                titolo = "Nuovo documento";
            }
            ((TextView)findViewById(R.id.lbl_titdocrows)).setText(titolo);

            // Impostazione campi default.
            new TaskSettacampi(true).execute();

            // Sincronizza la lista
            new SyncList().execute();
        }
    }

    /**
     * Globs holds process-wide static state, which is saved here so it can be rebuilt if Android
     * kills and restarts the process.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        Log.d(getLocalClassName(), "onSaveInstanceState()");

        // restoreGlobs in onRestoreInstanceState reads back what is written here.
        Globs.saveGlobs(this, outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        Log.d(getLocalClassName(), "onRestoreInstanceState()");

        // Restores the static Globs state saved in onSaveInstanceState before the activity carries
        // on.
        Globs.restoreGlobs(this, savedInstanceState);
    }

    /**
     * Only logs the new configuration. No layout or data is reloaded here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig )
    {
        super.onConfigurationChanged(newConfig);

        Log.d(getLocalClassName(), "onConfigurationChanged()");
    }

    /**
     * Runs on the main thread from SalvaDocumento.onPreExecute because it reads views. It stops at
     * the first failed check, shows its toast and returns false, which cancels the save.
     */
    private boolean checkDati()
    {
        // datitabs is created in onCreate, so this guards against use before setup.
        if (datitabs == null)
        {
            Toast.makeText(context, "Dati obbligatori mancanti!", Toast.LENGTH_LONG).show();

            return false;
        }

        // The date field only needs to be non-empty. Its format is not checked here.
        if (((TextView)this.findViewById(R.id.txt_tesdoc_date)).getText().toString().isEmpty())
        {
            Toast.makeText(context, "Data D.d.T. obbligatoria!", Toast.LENGTH_LONG).show();

            return false;
        }

        // The number field feeds tesdoc_group on save, so an empty value is rejected.
        if (((TextView)this.findViewById(R.id.txt_tesdoc_num)).getText().toString().isEmpty())
        {
            Toast.makeText(context, "Numero D.d.T. obbligatorio!", Toast.LENGTH_LONG).show();

            return false;
        }

        // These three checks guarantee the clifor, tabcond and traspmezzi rows that the save later
        // reads without null checks.
        if (datitabs.getMyHashMap("clifor_code") == null)
        {
            Toast.makeText(context, "Selezionare un cliente!", Toast.LENGTH_LONG).show();

            return false;
        }

        // A driver row can come from the picker, from the edited document or from the user's
        // utenti_codage default.
        if (datitabs.getMyHashMap("tabcond_code") == null)
        {
            Toast.makeText(context, "Selezionare un autista!", Toast.LENGTH_LONG).show();

            return false;
        }

        // A vehicle row can also be filled automatically from the driver's plate by
        // TaskSettacampi.
        if (datitabs.getMyHashMap("traspmezzi_code") == null)
        {
            Toast.makeText(context, "Selezionare un mezzo!", Toast.LENGTH_LONG).show();

            return false;
        }

        // Reached only when every required field and selection is present.
        return true;
    }

    /**
     * Dispatches on request code. Most branches quietly ignore a null data intent or a non-OK
     * result code, and the earlier state is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The position comes back in .selItem, and -1 means nothing was chosen.
        if (requestCode == REQUEST_POPMENU && resultCode == RESULT_OK)
        {
            if (data == null)
                return;

            // -1 is the default when the extra is absent.
            int iPos = data.getIntExtra(".selItem", -1);

            if (iPos == -1)
                return;

            // Reads the row at the chosen position, but nothing further is done with it.
            MyHashMap dato = (MyHashMap) ((ListView)findViewById(R.id.list_fotodoc)).getItemAtPosition(iPos);

        }

        else if (requestCode == REQUEST_DOCACTION)
        {
            Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tesdoc"));
        }

        // Aggiungo una riga dal popup del menu' inserimento.
        else if (requestCode == REQUEST_POPRIGA && resultCode == RESULT_OK)
        {
            // Without the result intent there is no row to insert.
            if (data == null)
                return;

            // The row to add or replace arrives serialized in .vettrow.
            MyHashMap rowstor = Globs.getMyHashMapCast(data.getSerializableExtra(".vettrow"));

            if (rowstor == null)
                return;

            // -1 means a new row. Any other value is the position of the row to replace.
            int iPos = data.getIntExtra(".selItem", -1);
            // Passing getCount()+1 is past the end, so insertRow appends. With 3 rows, position 4
            // fails the position < 3 test and the row is added last.
            if (iPos == -1)
            {
                // inserisco in coda
                list_adp.insertRow(list_adp.getCount() + 1, rowstor);

                // Eventuale riga aggiuntiva
                MyHashMap comart = Globs.getMyHashMapCast(data.getSerializableExtra(".comart"));

                // The optional .comart row is appended right after the main row.
                if (comart != null)
                {
                    list_adp.insertRow(list_adp.getCount() + 1, comart);
                }


            }
            else
            {
                // MODIFICA
                list_adp.updateRow(iPos, rowstor);
            }
        }
        else if (requestCode == REQUEST_TABSEL)
        {
            // Controllo
            if (data == null)
            {
                return;
            }

            // The picker echoes its class name, and the comparison ignores case.
            String lanciatoDa = data.getStringExtra(".lanciatoDa");
            if (lanciatoDa.equalsIgnoreCase("CliforListaActivity"))
            {
                if (resultCode == RESULT_OK)
                {
                    // Only an OK result replaces the stored row. A cancelled picker leaves the
                    // previous selection in place.
                    datitabs.put("clifor_code", Globs.getMyHashMapCast(data.getSerializableExtra(".clifor")));
                }
            }
            else if (lanciatoDa.equalsIgnoreCase("vendite.ges3900"))
            {
                if (resultCode == RESULT_OK)
                {
                    // Replacing the driver does not clear the vehicle. The refresh below fills a
                    // vehicle only when none is set.
                    datitabs.put("tabcond_code", Globs.getMyHashMapCast(data.getSerializableExtra(".rowsel")));
                }
            }
            else if (lanciatoDa.equalsIgnoreCase("trasporti.trasp0100"))
            {
                if (resultCode == RESULT_OK)
                {
                    // Stores the whole vehicle row. Its code and plate are read on save.
                    datitabs.put("traspmezzi_code", Globs.getMyHashMapCast(data.getSerializableExtra(".rowsel")));
                }
            }
            // Runs after every return from a picker, including cancelled ones. With intro false it
            // only derives the vehicle from the driver's plate and then rewrites the labels.
            new TaskSettacampi(false).execute();
        }
        else if (requestCode == REQUEST_FOTONEW)
        {
            // Any other result code leaves the list unchanged and does not touch the temporary
            // file.
            if (resultCode == RESULT_OK)
            {
                File file = null;

                try
                {

                    // file stays null when no path is returned, which leads to the acquisition
                    // error toast below.
                    if (data != null)
                    {
                        String patFile = data.getStringExtra(".pathfile");
                        if (Globs.checkNullEmpty(patFile) == false)
                        {
                            file = new File(data.getStringExtra(".pathfile"));
                        }
                    }

                    if (file != null && file.exists())
                    {
                        // The whole file is read into memory, and Base64.DEFAULT output may
                        // contain line breaks.
                        byte[] imageBytes = Globs.filetoblob(file);
                        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                        if (encodedImage != null)
                        {
                            // Salva dentro la lista corrente.
                            MyHashMap row = new MyHashMap();
                            // The name is built from the current date and time in the DATE_FILE
                            // format, so photos taken in different seconds get different names.
                            row.put("arcdocs_arcfilename", "img_" + Globs.getCurrDateTime(Globs.DATE_FILE, Globs.TYPE_DATETIME) + ".jpg");
                            row.put("arcdocs_arcfileblob", encodedImage);

                            if (list_adp != null)
                            {
                                // The outer activity reaches the adapter's private list directly.
                                // The constructor already guarantees a list, so this is a
                                // fallback.
                                if (list_adp.mData == null)
                                    list_adp.mData = new ArrayList<MyHashMap>();

                                // Appends to the end. Unlike insertRow, this path does not call
                                // aggiorna_totali.
                                list_adp.mData.add(row);

                                // Refreshes the ListView so the new thumbnail shows. If list_adp
                                // is still null, the photo is dropped.
                                list_adp.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            MexBox.showToast(context,
                                    "Errore conversione immagine in base64!",
                                    Toast.LENGTH_LONG);
                        }
                    }
                    else
                    {
                        MexBox.showToast(context,
                                "Errore acquisizione immagine da fotocamera o da memoria archiviazione!",
                                Toast.LENGTH_LONG);
                    }
                }
                catch (Exception ex)
                {
                    // Any failure reading or encoding the file ends up in the same user message as
                    // a missing file.
                    ex.printStackTrace();

                    MexBox.showToast(context,
                            "Errore acquisizione immagine da fotocamera o da memoria archiviazione!",
                            Toast.LENGTH_LONG);
                }
                finally
                {
                    // The captured file is deleted in every outcome, because the image now lives
                    // only as base64 in the list.
                    if (file != null)
                    {
                        file.delete();
                    }
                }
            }
        }
        else if (requestCode == REQUEST_FIRMA)
        {
            // Other result codes from the signature screen leave datitabs untouched.
            if (resultCode == FirmaActivity.RETSAVE)
            {
                // Receive the Firma bitmap
                if (data == null)
                    return;

                // The signature bitmap bytes are kept in datitabs under tesdoc_firma.
                datitabs.put("tesdoc_firma", data.getByteArrayExtra(".firmabmp"));
            }
        }
    }

    /**
     * Closes the settings cursor and releases the database after super.onDestroy. This also runs
     * when onCreate finished early.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.d(getLocalClassName(), "onDestroy()");

        // settings can be null if the query returned no cursor.
        if (settings != null)
        {
            settings.close();
        }

        if (db != null)
        {
            db.closeDatabase();
        }
    }

    /**
     * Only logs when the window gains or loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if ( hasFocus )
        {
            Log.d(getLocalClassName(), "onWindowFocusChanged() - Entrata");
        }
        else
        {
            Log.d(getLocalClassName(), "onWindowFocusChanged() - Uscita");
        }

    }

    /**
     * Does not call super, so Back never closes the activity directly. Confirming runs
     * SalvaDocumento with ACTION_BACK, which skips saving, frees the record lock of an existing
     * document and finishes with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(getLocalClassName(), "onBackPressed()");

        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(context);

        // The message warns that unsaved changes will be lost.
        alertDialogBuilder.setTitle("Attenzione");
        alertDialogBuilder.setMessage("Le modifiche effettuate al documento andranno perse.\n\n Uscire comunque?");
        alertDialogBuilder.setPositiveButton("Si",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {
                // The activity closes from SalvaDocumento.onPostExecute once the lock has been
                // freed.
                Log.i(getLocalClassName(), "TASTO SI");

                new SalvaDocumento(SalvaDocumento.ACTION_BACK).execute("return");
            }
        });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {
                // Choosing No just closes the dialog and the user stays on the screen.
                Log.i(getLocalClassName(), "TASTO NO");
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(getLocalClassName(), "onResume()");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d(getLocalClassName(), "onPause()");
    }

    /**
     * menu_saveonly supplies the action_save item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_saveonly, menu);
        return true;
    }

    /**
     * The toolbar Up arrow goes through the same confirmation as the Back key. Save runs the full
     * validation and write.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // Returning true stops the framework from handling Up itself.
            onBackPressed();

            return true;
        }
        else if (id == R.id.action_save)
        {
            // checkDati runs in the task's onPreExecute, and a failed check cancels the task
            // before any query runs.
            new SalvaDocumento(SalvaDocumento.ACTION_SAVE).execute();

            return true;
        }

        // Other items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }



    private void settaStato()
    {

    }

    //
    // Aggiorna i totali del documento su ogni operazione riga.
    //
    private void aggiorna_totali()
    {

    }

    //
    // Carica i dati collegati al documento (soggetto, autista, mezzo) e imposta i campi di testata.
    //
    private class TaskSettacampi extends AsyncTask<String, String, String>
    {
        /**
         * True on the first run from onCreate, which fills the header and defaults. False after a
         * picker returns, which only derives the vehicle from the driver.
         */
        private boolean intro = false;
        /**
         * Modal dialog shown for the whole lookup. Its only way out is the interrupt button.
         */
        private ProgressDialog dlg = null;

        private MyHashMap values = null;

        private String err = null;
        private String mex = null;

        /**
         * The dialog is built here with the activity context, so the task must be created on the
         * main thread.
         */
        public TaskSettacampi(boolean intro)
        {
            this.intro = intro;

            // Not cancelable by Back or by touching outside, so the negative button is the only
            // way to stop the task.
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento dati...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // cancel(true) interrupts the background thread and routes completion to
                    // onCancelled instead of onPostExecute.
                    cancel(true);
                    dialog.dismiss();
                }
            });
            // Keeps the screen on while the dialog window is shown.
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * Clears the subject label and field before the lookup. onPostExecute fills them again
         * only if a subject row exists, and a cancelled task leaves them blank.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Operazione da fare prima dell'inizio di doInBackground()
            ((TextView)findViewById(R.id.lbl_titclifor)).setText("Soggetto: nessuno");
            ((TextView)findViewById(R.id.txt_cliforcode)).setText(Globs.DEF_STRING);

            dlg.show();
        }

        /**
         * Each lookup runs only when the matching datitabs entry is still empty, so rows from the
         * intent or a picker always win over stored codes. Results with an errmex key are treated
         * as errors and ignored.
         */
        @Override
        protected String doInBackground(String... data)
        {
            String ret = Globs.RET_OK;

            // Ciclo di recupero dati sulle tabelle
            if (intro)
            {
                // Editing an existing document takes its stored subject, driver and vehicle codes.
                // A new document falls back to the user's and driver's defaults.
                if (tesdoc != null)
                {
                    // Solo se il cliente non era presente.
                    if (datitabs.getMyHashMap("clifor_code") == null && !tesdoc.getInt("tesdoc_typesogg").equals(2))
                    {
                        String whe = Globs.DEF_STRING;

                        // Every condition is appended with an " @AND" marker. The first marker
                        // then becomes WHERE and the rest become AND, so " @AND a = 1 @AND b = 2"
                        // turns into " WHERE a = 1 AND b = 2".
                        whe = whe.concat(" @AND clifor_codetype = " + tesdoc.getInt("tesdoc_typesogg"));
                        whe = whe.concat(" @AND clifor_code = " + tesdoc.getInt("tesdoc_cliforcode"));

                        if (whe.isEmpty() == false) {
                            whe = whe.replaceFirst("@AND", "WHERE");
                            whe = whe.replaceAll("@AND", "AND");
                        }

                        // selectQuery returns one row as a map. An error comes back as a map
                        // containing errmex.
                        MyHashMap clifor_code = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM clifor" + whe);

                        // Only a non-empty row without errmex is stored. An empty result leaves
                        // the subject unset for checkDati to report.
                        if (clifor_code != null && clifor_code.isEmpty() == false && clifor_code.containsKey("errmex") == false) {
                            datitabs.put("clifor_code", clifor_code);
                        }
                    }

                    // Skipped when the document has no driver code stored in tesdoc_conducen.
                    if (datitabs.getMyHashMap("tabcond_code") == null && tesdoc.getString("tesdoc_conducen").isEmpty() == false)
                    {
                        String whe = Globs.DEF_STRING;

                        // The code is a text column, so it is wrapped in single quotes.
                        whe = whe.concat(" @AND tabcond_code = '" + tesdoc.getString("tesdoc_conducen") + "'");

                        if (whe.isEmpty() == false) {
                            whe = whe.replaceFirst("@AND", "WHERE");
                            whe = whe.replaceAll("@AND", "AND");
                        }

                        // The stored code is matched against the driver table's tabcond_code key.
                        MyHashMap tabcond_code = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabcond" + whe);

                        if (tabcond_code != null && tabcond_code.isEmpty() == false && tabcond_code.containsKey("errmex") == false) {
                            datitabs.put("tabcond_code", tabcond_code);
                        }
                    }

                    // Skipped when the document has no vehicle code in tesdoc_codemezzo.
                    if (datitabs.getMyHashMap("traspmezzi_code") == null && tesdoc.getString("tesdoc_codemezzo").isEmpty() == false)
                    {
                        String whe = Globs.DEF_STRING;

                        whe = whe.concat(" @AND traspmezzi_code = '" + tesdoc.getString("tesdoc_codemezzo") + "'");

                        if (whe.isEmpty() == false) {
                            whe = whe.replaceFirst("@AND", "WHERE");
                            whe = whe.replaceAll("@AND", "AND");
                        }

                        // The stored code is matched against traspmezzi_code.
                        MyHashMap traspmezzi_code = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM traspmezzi" + whe);

                        if (traspmezzi_code != null && traspmezzi_code.isEmpty() == false && traspmezzi_code.containsKey("errmex") == false) {
                            datitabs.put("traspmezzi_code", traspmezzi_code);
                        }
                    }
                }
                else
                {
                    // For a new document, the logged-in user's utenti_codage becomes the default
                    // driver when it matches a tabcond_code.
                    if (Globs.UTENTE != null && !Globs.checkNullEmpty(Globs.UTENTE.getString("utenti_codage")))
                    {
                        String whe = Globs.DEF_STRING;

                        whe = whe.concat(" @AND tabcond_code = '" + Globs.UTENTE.getString("utenti_codage") + "'");

                        if (whe.isEmpty() == false) {
                            whe = whe.replaceFirst("@AND", "WHERE");
                            whe = whe.replaceAll("@AND", "AND");
                        }

                        MyHashMap tabcond_code = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabcond" + whe);

                        if (tabcond_code != null && tabcond_code.isEmpty() == false && tabcond_code.containsKey("errmex") == false) {
                            datitabs.put("tabcond_code", tabcond_code);
                        }
                    }

                    // A driver found here also suggests a vehicle: the driver's tabcond_targa is
                    // matched against traspmezzi_targa, but only when no vehicle is chosen yet.
                    if (datitabs != null && datitabs.getMyHashMap("tabcond_code") != null)
                    {
                        // An empty plate on the driver means no vehicle lookup.
                        if (datitabs.getMyHashMap("tabcond_code").getString("tabcond_targa").isEmpty() == false
                                && datitabs.getMyHashMap("traspmezzi_code") == null)
                        {
                            String whe = Globs.DEF_STRING;

                            // The plate text is compared directly with the vehicle table's plate
                            // column.
                            whe = whe.concat(" @AND traspmezzi_targa = '" + datitabs.getMyHashMap("tabcond_code").getString("tabcond_targa") + "'");

                            if (whe.isEmpty() == false) {
                                whe = whe.replaceFirst("@AND", "WHERE");
                                whe = whe.replaceAll("@AND", "AND");
                            }

                            // If several vehicles share the plate, the row kept is whichever one
                            // selectQuery returns.
                            MyHashMap traspmezzi_code = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM traspmezzi" + whe);

                            if (traspmezzi_code != null && traspmezzi_code.isEmpty() == false && traspmezzi_code.containsKey("errmex") == false) {
                                datitabs.put("traspmezzi_code", traspmezzi_code);
                            }
                        }
                    }
                }
            }
            else
            {
                // After a picker returns, only the plate-based vehicle lookup runs. An existing
                // vehicle is never replaced, even when the driver changes.
                if (datitabs != null && datitabs.getMyHashMap("tabcond_code") != null)
                {
                    // Same plate test as on entry. The save writes the chosen vehicle's plate back
                    // to the driver, which makes this lookup work next time.
                    if (datitabs.getMyHashMap("tabcond_code").getString("tabcond_targa").isEmpty() == false
                            && datitabs.getMyHashMap("traspmezzi_code") == null)
                    {
                        String whe = Globs.DEF_STRING;

                        whe = whe.concat(" @AND traspmezzi_targa = '" + datitabs.getMyHashMap("tabcond_code").getString("tabcond_targa") + "'");

                        if (whe.isEmpty() == false) {
                            whe = whe.replaceFirst("@AND", "WHERE");
                            whe = whe.replaceAll("@AND", "AND");
                        }

                        MyHashMap traspmezzi_code = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM traspmezzi" + whe);

                        if (traspmezzi_code != null && traspmezzi_code.isEmpty() == false && traspmezzi_code.containsKey("errmex") == false) {
                            datitabs.put("traspmezzi_code", traspmezzi_code);
                        }
                    }
                }
            }



            // The lookups only change datitabs. The labels are written in onPostExecute on the
            // main thread.
            return ret;
        }

        /**
         * A progress message is two strings, a topic and its content. Only the POPMEX topic
         * updates the dialog text.
         */
        @Override
        protected void onProgressUpdate(String... data)
        {
            String topic = data[0];
            String contenuto = data[1];

            if (topic.equalsIgnoreCase("POPMEX"))
            {
                dlg.setMessage(contenuto);
            }
        }

        /**
         * Runs instead of onPostExecute, so the header fields and labels cleared in onPreExecute
         * are not filled again.
         */
        @Override
        protected void onCancelled()
        {
            // Operazione da effetuare se annullato il Task (chiamando task.cancel())
            if ( dlg != null )
            {
                dlg.dismiss();
            }

            Toast.makeText(context,
                    "Sincronizzazione annullata.",
                    Toast.LENGTH_LONG).show();
        }

        /**
         * Closes the dialog, reports any error, sets the header fields on the first run, then
         * writes the subject, driver and vehicle labels from datitabs.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (dlg != null)
            {
                dlg.dismiss();
            }

            // Controllo errori.
            if (result.equalsIgnoreCase(Globs.RET_OK) == false) {
                // A missing error number is shown as 0.
                if (Globs.checkNullEmpty(err))
                    err = "0";

                if (mex != null)
                {
                    // The "Nessun dato!" message is treated as an empty result and gets no toast.
                    if (mex.equalsIgnoreCase("Nessun dato!") == false)
                    {
                        Toast.makeText(context,
                                "Errore num. " + err + " " + mex,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(context,
                            "Errore generico.",
                            Toast.LENGTH_LONG).show();
                }
            }

            // Impostazione campi di testata (solo all'ingresso).
            if (intro)
            {
                // When editing, the date is shown in display format from the stored date, and the
                // number field shows tesdoc_group, not tesdoc_num.
                if (tesdoc != null)
                {
                    ((TextView)findViewById(R.id.txt_tesdoc_date)).setText(
                            Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, tesdoc.getDateDB("tesdoc_date")));
                    ((TextView)findViewById(R.id.txt_tesdoc_num)).setText(tesdoc.getString("tesdoc_group"));
                }
                else
                {
                    ((TextView)findViewById(R.id.txt_tesdoc_date)).setText(
                            Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATE));
                }
            }

            // The subject label reads "Soggetto: " plus the code and company name, while the field
            // shows only the company name.
            if (datitabs != null && datitabs.getMyHashMap("clifor_code") != null) {
                ((TextView)findViewById(R.id.lbl_titclifor)).setText("Soggetto: " +
                        datitabs.getMyHashMap("clifor_code").getString("clifor_code") +
                        " - " + datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));
                ((TextView)findViewById(R.id.txt_cliforcode)).setText(datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));

                // Listino del cliente.
                datitabs.put("clifor_codlis", datitabs.getMyHashMap("clifor_code").getString("clifor_codlis"));
            }

            // The driver is shown as surname followed by first name.
            if (datitabs != null && datitabs.getMyHashMap("tabcond_code") != null) {
                ((TextView)findViewById(R.id.txt_autistacode)).setText(datitabs.getMyHashMap("tabcond_code").getString("tabcond_cognome") + " " + datitabs.getMyHashMap("tabcond_code").getString("tabcond_nome") );
            }

            // The vehicle is shown by its description.
            if (datitabs != null && datitabs.getMyHashMap("traspmezzi_code") != null) {
                ((TextView)findViewById(R.id.txt_mezzocode)).setText(datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_descript") );
            }
        }
    }

    /**
     * Adapter for the photo list. Each row shows a 50x50 thumbnail decoded from the base64 blob,
     * the file name and a delete button. Each change to the list goes through
     * notifyDataSetChanged, and the row methods also call aggiorna_totali.
     */
    public class MyHashMapAdapter extends BaseAdapter
    {
        /**
         * Kept from the constructor together with the inflater it creates.
         */
        private Context mContext = null;
        private LayoutInflater mLayInf = null;

        /**
         * Layout resource inflated for each new row view.
         */
        private int mLayout = 0;

        /**
         * Never null after construction. The activity also appends to it directly when a photo is
         * taken.
         */
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        /**
         * A null list from SyncList, for a new document or a cancelled load, becomes an empty
         * list, so getCount and the add paths always have a list to work on.
         */
        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data)
        {
            mContext = context;
            mLayInf = LayoutInflater.from(context);

            mLayout = layout;
            mData = data;

            if (mData == null)
            {
                mData = new ArrayList<MyHashMap>();
            }
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public MyHashMap getItem(int position)
        {
            return mData.get(position);
        }

        /**
         * Rows have no stable ids, so the position is used as the id.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Uses the view-holder pattern. The delete listener is attached once, when a row view is
         * inflated, and each bind moves the current item onto the button's tag so a recycled view
         * deletes the row it is showing.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final MyHashMap item = getItem(position);
            MyViewHolder holder;

            // A null item returns the passed-in view unchanged.
            if ( item != null )
            {
                if (convertView == null)
                {
                    // Inflated without a parent, so the row layout's own layout parameters are not
                    // applied.
                    convertView = mLayInf.inflate( mLayout, null );

                    holder = new MyViewHolder();

                    // The holder maps are keyed by the view id names, so each bind avoids another
                    // findViewById.
                    holder.img.put("img_listfotodoc_prev", (ImageView)convertView.findViewById(R.id.img_listfotodoc_prev));
                    holder.txt.put("lbl_listfotodoc_desc", (TextView)convertView.findViewById(R.id.lbl_listfotodoc_desc));
                    holder.btn.put("btn_listfotodoc_del", (Button)convertView.findViewById(R.id.btn_listfotodoc_del));

                    // The holder is stored on the view so a recycled view can skip the lookups.
                    convertView.setTag(holder);

                    holder.btn.get("btn_listfotodoc_del").setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Read at click time, so the row is the one bound most recently, not
                            // the one present when the listener was created.
                            final MyHashMap dato = (MyHashMap) view.getTag();

                            // A button that has never been bound has no tag, and the click is
                            // ignored.
                            if (dato == null)
                                return;

                            AlertDialog.Builder alertDialogBuilder;

                            // The outer activity context is used so the dialog belongs to the
                            // visible activity.
                            alertDialogBuilder = new AlertDialog.Builder(context);

                            alertDialogBuilder.setTitle("Attenzione");
                            alertDialogBuilder.setMessage("Confermi l'eliminazione della foto?");
                            alertDialogBuilder.setPositiveButton("Si",new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    // indexOf returns -1 if the row has left the list in the
                                    // meantime, and deleteRow ignores negative positions.
                                    Log.i(getLocalClassName(), "TASTO SI");

                                    // La vista può essere riciclata: elimina la foto associata al tasto.
                                    list_adp.deleteRow(list_adp.getVettData().indexOf(dato));
                                }
                            });

                            alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    // No selection leaves the photo in the list.
                                    Log.i(getLocalClassName(), "TASTO NO");
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
                else
                {
                    // A recycled view reuses the holder stored in its tag.
                    holder = (MyViewHolder) convertView.getTag();
                }

                // Creo l'immagine Bitmap dalla stringa Base64.
                byte[] imageBytes = Base64.decode(item.getString("arcdocs_arcfileblob"), Base64.DEFAULT);

                // An empty blob clears the image, so a recycled view does not keep showing the
                // previous thumbnail.
                if (imageBytes != null && imageBytes.length > 0)
                {
                    // decodeByteArray returns null for data that is not an image, and the view
                    // then shows nothing.
                    Bitmap rawImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // Scaled to exactly 50x50 without filtering, so the aspect ratio of the photo
                    // is not kept.
                    Bitmap decodedImage = (rawImage != null) ? Bitmap.createScaledBitmap(rawImage, 50, 50, false) : null;

                    // Only the thumbnail is kept on the view. The full-size decoded bitmap is not
                    // stored anywhere.
                    holder.img.get("img_listfotodoc_prev").setImageBitmap(decodedImage);
                }
                else
                {
                    holder.img.get("img_listfotodoc_prev").setImageBitmap(null);
                }

                // The caption is the generated or archived file name.
                holder.txt.get("lbl_listfotodoc_desc").setText(item.getString("arcdocs_arcfilename"));
                // This tag is what the delete listener reads to find the row to remove.
                holder.btn.get("btn_listfotodoc_del").setTag(item);
            }

            return convertView;
        }

        /**
         * Returns the live list, not a copy, so callers' changes affect the adapter directly.
         */
        public ArrayList<MyHashMap> getVettData()
        {
            return mData;
        }

        // Inserisce una intera riga
        // Se non passata la posizione, allora in coda.
        public void insertRow(Integer position, MyHashMap rowstor)
        {
            // Null or empty rows are ignored.
            if (rowstor == null || rowstor.isEmpty())
                return;

            // A valid position inserts before the row currently there. Any other value, including
            // null or a position at or past the size, appends. With 2 rows, position 1 inserts
            // between them and position 2 appends.
            if (position != null && position >= 0 && position < mData.size())
            {
                mData.add(position, rowstor);
            }
            else
            {
                // Inserisce in coda
                mData.add(rowstor);
            }

            // The ListView is refreshed before the totals are recomputed.
            this.notifyDataSetChanged();

            // Aggiorna i totali del documento.
            aggiorna_totali();
        }

        // Aggiorna i campi della riga già presente.
        public void updateRow(Integer position, MyHashMap rowstor)
        {
            // Null or empty rows leave the list unchanged.
            if (rowstor == null || rowstor.isEmpty())
                return;

            // A position outside 0 to size-1 is ignored silently, with no refresh.
            if (position != null && position >= 0 && position < mData.size())
            {
                // Aggiorna la posizione
                mData.set(position, rowstor);

                // Refresh and totals run only when a row was actually replaced.
                this.notifyDataSetChanged();

                // Aggiorna i totali del documento.
                aggiorna_totali();
            }
        }

        // Elimina una riga
        public void deleteRow(int position)
        {
            // Negative or too-large positions, such as -1 from indexOf, do nothing.
            if (position >= 0 && position < mData.size())
            {
                mData.remove(position);

                this.notifyDataSetChanged();

                // Aggiorna i totali del documento.
                aggiorna_totali();
            }
        }
        
        // Elimina tutte le righe
        public void delAllRow()
        {
            // Clears the adapter's list in place, so getVettData callers see the empty list too.
            mData.clear();

            this.notifyDataSetChanged();

            // Aggiorna i totali del documento.
            aggiorna_totali();
        }
    }

    /**
     * Static because it keeps no reference to the activity. Each map looks up a row widget by its
     * id name.
     */
    private static class MyViewHolder
    {
        HashMap<String, TextView>	txt = new HashMap<String, TextView>();
        HashMap<String, ImageView>  img = new HashMap<String, ImageView>();
        HashMap<String, Button>	    btn = new HashMap<String, Button>();
    }

    //
    // Carica le foto del documento dall'archivio documenti e crea l'adapter della lista.
    //
    private class SyncList extends AsyncTask<String, String, String>
    {
        /**
         * Modal progress dialog with the same interrupt button as the other tasks.
         */
        private ProgressDialog dlg = null;

        /**
         * Stays null for a new document or an early cancel. The adapter constructor then starts
         * from an empty list.
         */
        private ArrayList<MyHashMap> vett = null;

        private String err = null;
        private String mex = null;

        /**
         * Must be created on the main thread because it builds a ProgressDialog.
         */
        public SyncList()
        {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento dati...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling still builds an empty or partial adapter in onCancelled, so the
                    // photo list can be used afterwards.
                    cancel(true);
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * The dialog is shown before the background query starts.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Operazione da fare prima dell'inizio di doInBackground()
            dlg.show();
        }

        /**
         * For an existing document, loads its archived photos ordered by file name. The filter
         * uses code, date, number and group, plus subject type and code unless tesdoc_typesogg is
         * 2. This matches the filter the save uses to delete old photos.
         */
        @Override
        protected String doInBackground(String... data)
        {
            String ret = Globs.RET_OK;

            // A new document has nothing archived, so ret stays OK and vett stays null.
            if (tesdoc != null && tesdoc.isEmpty() == false)
            {
                String whe = Globs.DEF_STRING;

                whe = whe.concat(" @AND arcdocs_doccode = '" + tesdoc.getString("tesdoc_code") + "'");
                whe = whe.concat(" @AND arcdocs_docdate = '" + tesdoc.getDateDB("tesdoc_date") + "'");
                // Number and subject fields are numeric columns and are not quoted.
                whe = whe.concat(" @AND arcdocs_docnum = " + tesdoc.getString("tesdoc_num"));
                whe = whe.concat(" @AND arcdocs_docgroup = '" + tesdoc.getString("tesdoc_group") + "'");

                // For subject type 2 the subject columns are left out of the filter.
                if (tesdoc.getInt("tesdoc_typesogg").equals(2) == false)
                {
                    whe = whe.concat(" @AND arcdocs_clifortype = " + tesdoc.getInt("tesdoc_typesogg"));
                    whe = whe.concat(" @AND arcdocs_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
                }

                if (whe.isEmpty() == false) {
                    whe = whe.replaceFirst("@AND", "WHERE");
                    whe = whe.replaceAll("@AND", "AND");
                }

                // selectQueryVett returns a list of row maps. An error is reported as a first
                // element containing errmex.
                vett = MySQL.selectQueryVett(Database.DBAZI_NAME, "SELECT * FROM arcdocs" + whe + " ORDER BY arcdocs_arcfilename ASC");

                // An error row is reported through err and mex and RET_ERROR, while a null or
                // empty result is not an error. In both cases vett becomes an empty list.
                if (vett == null || vett.isEmpty() || vett.get(0).containsKey("errmex")) {
                    if (vett != null && vett.isEmpty() == false && vett.get(0).containsKey("errmex")) {
                        err = vett.get(0).getString("errnum");
                        mex = vett.get(0).getString("errmex");

                        ret = Globs.RET_ERROR;
                    }

                    // Replaces an error or null result so the adapter starts from an empty list.
                    vett = new ArrayList<MyHashMap>();
                }
            }

            return ret;
        }

        /**
         * Same two-string protocol as in TaskSettacampi: the POPMEX topic changes the dialog
         * message.
         */
        @Override
        protected void onProgressUpdate(String... data)
        {
            String topic = data[0];
            String contenuto = data[1];

            if (topic.equalsIgnoreCase("POPMEX"))
            {
                dlg.setMessage(contenuto);
            }
        }

        /**
         * Runs instead of onPostExecute when interrupted. The adapter is still created here, so
         * later photo adds and saves find a list.
         */
        @Override
        protected void onCancelled()
        {
            // Operazione da effetuare se annullato il Task (chiamando task.cancel())
            if ( dlg != null )
            {
                dlg.dismiss();
            }

            Toast.makeText(context,
                    "Sincronizzazione annullata.",
                    Toast.LENGTH_LONG).show();
            // vett may still be null here, and the constructor turns that into an empty list.
            list_adp = new MyHashMapAdapter(context, R.layout.ddt_activity_rows, vett);
            ((ListView)findViewById(R.id.list_fotodoc)).setAdapter(list_adp);
            // Called here as in onPostExecute, after the adapter is attached.
            aggiorna_totali();
        }

        /**
         * Errors are reported first, but the adapter is always created so the list works even
         * after a failed load.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (dlg != null)
            {
                dlg.dismiss();
            }

            // Controllo errori.
            if (result.equalsIgnoreCase(Globs.RET_OK) == false) {
                // A missing error number is shown as 0.
                if (Globs.checkNullEmpty(err))
                    err = "0";

                if (mex != null)
                {
                    // The "Nessun dato!" message gets no toast.
                    if (mex.equalsIgnoreCase("Nessun dato!") == false)
                    {
                        Toast.makeText(context,
                                "Errore num. " + err + " " + mex,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Shown when the task failed without setting a message.
                    Toast.makeText(context,
                            "Errore generico.",
                            Toast.LENGTH_LONG).show();
                }
            }

            // Creazione Adapter
            list_adp = new MyHashMapAdapter(context, R.layout.ddt_activity_rows, vett);

            // The new adapter replaces any previous one on the ListView.
            if (list_adp != null)
                ((ListView)findViewById(R.id.list_fotodoc)).setAdapter(list_adp);

            // Aggiorna i totali del documento.
            aggiorna_totali();
        }
    }

    //
    // Salva la testata del documento e le foto collegate, oppure chiude senza salvare.
    //
    private class SalvaDocumento extends AsyncTask<String, String, String>
    {
        /**
         * Validates the screen and writes the document and its photos.
         */
        public static final int ACTION_SAVE = 0;
        /**
         * Skips the write and only frees the record lock, then closes with RESULT_CANCELED.
         */
        public static final int ACTION_BACK = 1;

        /**
         * Set to null in onPostExecute once dismissed, which is why onProgressUpdate checks it.
         */
        private ProgressDialog dlg = null;

        /**
         * One of ACTION_SAVE or ACTION_BACK, fixed for the life of the task.
         */
        private int act = 0;
        /**
         * Taken when the task is created, before doInBackground can replace tesdoc. It tells
         * onPostExecute whether a failed save was building a new document.
         */
        private boolean modifica = false;

        /**
         * Error code and message shown by onPostExecute or onCancelled.
         */
        private String err = null;
        private String mex = null;

        /**
         * Built on the main thread because the ProgressDialog is created here.
         */
        public SalvaDocumento(int act)
        {
            this.act = act;
            // Uses the same non-empty test as onCreate and the save branch to decide between edit
            // and insert.
            this.modifica = (tesdoc != null && tesdoc.isEmpty() == false);

            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Salvataggio documento...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    cancel(true);
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * Runs on the main thread. A save is validated first, and the date and number text are
         * copied into datitabs because doInBackground must not read views.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (act == ACTION_SAVE)
            {
                // cancel(true) here still lets doInBackground start, which is why it checks
                // isCancelled first. onCancelled then replaces onPostExecute, and the dialog is
                // never shown because of the return.
                if (checkDati() == false)
                {
                    cancel(true);

                    return;
                }

                // The date is stored as display text and turned into the database format by
                // getDateDB for a new document.
                datitabs.put("tesdoc_date", ((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString());
                // The user-entered number is stored as the document group, not as tesdoc_num.
                datitabs.put("tesdoc_group", ((TextView)findViewById(R.id.txt_tesdoc_num)).getText().toString());
            }

            // Operazione da fare prima dell'inizio di doInBackground()
            if (dlg != null)
                dlg.show();
        }

        /**
         * Runs the save or back action off the main thread. Every error path returns RET_ERROR
         * with err and mex set, and the lock is freed only when the end of the method is reached.
         */
        @Override
        protected String doInBackground(String... data)
        {
            String ret = Globs.RET_OK;

            // Catches the cancel issued by onPreExecute after a failed checkDati, before any query
            // is sent.
            if (isCancelled())
            {
                return Globs.RET_CANCEL;
            }

            // ACTION_BACK skips straight to the lock release at the end.
            if (act == ACTION_SAVE)
            {
                // A default message that stays in place when an update or insert below fails
                // without setting its own.
                err = "KO";
                mex = "Errore invio comandi al server.";

                // Both tabdoc and causmag are needed to build the record, so their absence stops
                // the save before any change.
                if (tabdoc == null || tabdoc.isEmpty())
                {
                    err = "KO";
                    mex = "Errore lettura tabella documenti!";
                    ret = Globs.RET_ERROR;

                    return ret;
                }

                // A missing cause also rules out a subject type for a new document.
                if (causmag == null || causmag.isEmpty())
                {
                    err = "KO";
                    mex = "Errore lettura tabella causali di magazzino!";
                    ret = Globs.RET_ERROR;

                    return ret;
                }

                // Edit path. The WHERE clause is built from the stored key fields before tesdoc is
                // changed, and none of those key fields are rewritten afterwards.
                if (tesdoc != null && tesdoc.isEmpty() == false)
                {
                    // in modifica
                    String whe = Globs.DEF_STRING;
                    // Code, date, number, group, subject type and subject code together identify
                    // the header row.
                    whe = whe.concat(" @AND tesdoc_code = '" + tesdoc.getString("tesdoc_code") + "'");
                    whe = whe.concat(" @AND tesdoc_date = '" + tesdoc.getString("tesdoc_date") + "'");
                    whe = whe.concat(" @AND tesdoc_num = " + tesdoc.getInt("tesdoc_num"));
                    whe = whe.concat(" @AND tesdoc_group = '" + tesdoc.getString("tesdoc_group") + "'");
                    whe = whe.concat(" @AND tesdoc_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
                    whe = whe.concat(" @AND tesdoc_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));

                    if (whe.isEmpty() == false) {
                        whe = whe.replaceFirst("@AND", "WHERE");
                        whe = whe.replaceAll("@AND", "AND");
                    }

                    // Tiene solo i campi della testata.
                    ArrayList<String> del = new ArrayList<String>();
                    // Keys without the tesdoc_ prefix are collected first and removed afterwards.
                    // Removing them during the loop would break the iteration over keySet.
                    for (String key : tesdoc.keySet())
                    {
                        if (key.startsWith("tesdoc_") == false)
                            del.add(key);
                    }
                    // Removing from keySet removes those entries from the map itself, so only
                    // header columns reach updateQuery.
                    tesdoc.keySet().removeAll(del);

                    // RIferimento clifor
                    tesdoc.put("tesdoc_clifordesc", datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));

                    // checkDati has already guaranteed the clifor, tabcond and traspmezzi rows
                    // read here.
                    tesdoc.put("tesdoc_raggrddt", datitabs.getMyHashMap("clifor_code").getInt("clifor_raggrddt"));
                    tesdoc.put("tesdoc_conducen", datitabs.getMyHashMap("tabcond_code").getString("tabcond_code"));
                    tesdoc.put("tesdoc_codemezzo", datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_code"));

                    // Azzera eventuali totali residui
                    tesdoc.put("tesdoc_impiva", Globs.DEF_DOUBLE);
                    // The totals are reset to the default value on every edit save.
                    tesdoc.put("tesdoc_impdoc", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totcolli", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpezzi", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesonetto", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesolordo", Globs.DEF_DOUBLE);

                    // Ultimo aggiornamento
                    tesdoc.put("tesdoc_utlastagg", Globs.UTENTE.getString("utenti_name"));
                    // Records who changed the document and the current timestamp in database
                    // format.
                    tesdoc.put("tesdoc_dtlastagg", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME));

                    // Salva nuova tesdoc
                    if (MySQL.updateQuery(this.getClass().getSimpleName(),
                            Database.DBAZI_NAME,
                            "tesdoc",
                            tesdoc,
                            whe,
                            true) == false)
                    {
                        // Returns with the default err and mex set at the start of the save
                        // branch.
                        return Globs.RET_ERROR;
                    }
                }
                else
                {
                    // in nuovo dato
                    tesdoc = new MyHashMap();
                    // New path. The document code comes from the .tesdoc_code intent extra, the
                    // number starts as DEF_INT and the typed number becomes the group.
                    tesdoc.put("tesdoc_code", getIntent().getStringExtra(".tesdoc_code"));
                    tesdoc.put("tesdoc_date", datitabs.getDateDB("tesdoc_date"));
                    tesdoc.put("tesdoc_num", Globs.DEF_INT);
                    tesdoc.put("tesdoc_group", datitabs.getString("tesdoc_group"));
                    // The subject type follows the warehouse cause, which also controlled the
                    // subject button.
                    tesdoc.put("tesdoc_typesogg", causmag.getInt("causmag_typesogg"));

                    // Starts from DEF_INT and is overwritten by the selected subject's code.
                    tesdoc.put("tesdoc_cliforcode", Globs.DEF_INT);

                    if (datitabs.getMyHashMap("clifor_code") != null)
                        tesdoc.put("tesdoc_cliforcode", datitabs.getMyHashMap("clifor_code").getInt("clifor_code"));

                    // Reads clifor_code without the null check used just above. checkDati has
                    // already required it.
                    tesdoc.put("tesdoc_clifordesc", datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));

                    // tesdoc_art73 defaults to false and is copied from the company's
                    // azienda_art73numdoc only for subject type 0 when AZIENDA is loaded.
                    tesdoc.put("tesdoc_art73", false);

                    if (tesdoc.getInt("tesdoc_typesogg").equals(0) && Globs.AZIENDA != null)
                    {
                        tesdoc.put("tesdoc_art73", Globs.AZIENDA.getBoolean("azienda_art73numdoc"));
                    }

                    // The number of copies comes from pardoc, and falls back to the subject's
                    // clifor_copiedoc only when pardoc holds DEF_INT.
                    tesdoc.put("tesdoc_copiedoc", pardoc.getInt("pardoc_copiedoc"));

                    if (datitabs.getMyHashMap("clifor_code") != null)
                    {
                        if (tesdoc.getInt("tesdoc_copiedoc").equals(Globs.DEF_INT))
                        {
                            tesdoc.put("tesdoc_copiedoc", datitabs.getMyHashMap("clifor_code").getInt("clifor_copiedoc"));
                        }

                        // The remaining commercial fields are copied from the subject's row.
                        tesdoc.put("tesdoc_codemepa", datitabs.getMyHashMap("clifor_code").getString("clifor_ftelcode"));

                        tesdoc.put("tesdoc_raggrddt", datitabs.getMyHashMap("clifor_code").getInt("clifor_raggrddt"));

                        tesdoc.put("tesdoc_codage", datitabs.getMyHashMap("clifor_code").getString("clifor_codage"));

                        tesdoc.put("tesdoc_codpag", datitabs.getMyHashMap("clifor_code").getString("clifor_codpag"));
                        // The payment reference date starts equal to the document date.
                        tesdoc.put("tesdoc_dtdecpag", tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_coddes_1", datitabs.getMyHashMap("clifor_code").getString("clifor_coddes"));
                        tesdoc.put("tesdoc_coddes_2", Globs.DEF_STRING);
                        tesdoc.put("tesdoc_descdes_1", Globs.DEF_STRING);
                        tesdoc.put("tesdoc_descdes_2", Globs.DEF_STRING);
                        tesdoc.put("tesdoc_codvett_1", datitabs.getMyHashMap("clifor_code").getString("clifor_codvet_1"));
                        tesdoc.put("tesdoc_codvett_2", datitabs.getMyHashMap("clifor_code").getString("clifor_codvet_2"));

                        tesdoc.put("tesdoc_escpagdoc_1", datitabs.getMyHashMap("clifor_code").getInt("clifor_escpag_1"));
                        tesdoc.put("tesdoc_escpagdoc_2", datitabs.getMyHashMap("clifor_code").getInt("clifor_escpag_2"));
                        tesdoc.put("tesdoc_addspedoc", datitabs.getMyHashMap("clifor_code").getBoolean("clifor_addspe"));
                        tesdoc.put("tesdoc_codesivadoc", datitabs.getMyHashMap("clifor_code").getString("clifor_codesiva"));
                        tesdoc.put("tesdoc_codpordoc", datitabs.getMyHashMap("clifor_code").getString("clifor_codpor"));
                        tesdoc.put("tesdoc_codspedoc", datitabs.getMyHashMap("clifor_code").getString("clifor_codspe"));
                        tesdoc.put("tesdoc_valutadoc", datitabs.getMyHashMap("clifor_code").getString("clifor_valuta"));
                        // The exchange rate is left at the default value.
                        tesdoc.put("tesdoc_valcambiodoc", Globs.DEF_DOUBLE);
                    }

                    // Amounts, payment parts, stamp duty and delivery and confirmation dates all
                    // start at default values.
                    tesdoc.put("tesdoc_impiva", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_impdoc", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_imppag", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_imppag_mm", Globs.DEF_INT);
                    tesdoc.put("tesdoc_imppag_cc", Globs.DEF_INT);
                    tesdoc.put("tesdoc_imppag_ss", Globs.DEF_INT);
                    tesdoc.put("tesdoc_ritimporto", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_bolloflag", false);
                    tesdoc.put("tesdoc_bolloimpo", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_dtcons_1", Globs.DEF_DATE);
                    tesdoc.put("tesdoc_dtcons_2", Globs.DEF_DATE);
                    tesdoc.put("tesdoc_dtconford", Globs.DEF_DATE);
                    tesdoc.put("tesdoc_dtconfevas", Globs.DEF_DATE);

                    // The driver defaults to pardoc_conducen and is overridden by the selected
                    // driver's code.
                    tesdoc.put("tesdoc_conducen", pardoc.getString("pardoc_conducen"));

                    if (datitabs.getMyHashMap("tabcond_code") != null)
                        tesdoc.put("tesdoc_conducen", datitabs.getMyHashMap("tabcond_code").getString("tabcond_code"));

                    // An empty vehicle code is replaced by the selected vehicle's code.
                    tesdoc.put("tesdoc_codemezzo", Globs.DEF_STRING);

                    if (datitabs.getMyHashMap("traspmezzi_code") != null)
                        tesdoc.put("tesdoc_codemezzo", datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_code"));

                    // Goods aspect and transport cause come from the document parameters.
                    tesdoc.put("tesdoc_aspettobeni", pardoc.getString("pardoc_aspettobeni"));
                    tesdoc.put("tesdoc_traspcaus", pardoc.getString("pardoc_traspcaus"));

                    // pardoc_dttrasp 0 leaves the transport date and time empty, 1 uses the
                    // document date with the current time, and 2 uses the current date and time.
                    // Any other value leaves both keys unset.
                    if (pardoc.getInt("pardoc_dttrasp").equals(0)) {
                        tesdoc.put("tesdoc_dttrasp", Globs.DEF_DATE);
                        tesdoc.put("tesdoc_timetrasp", Globs.DEF_TIME);
                    } else if (pardoc.getInt("pardoc_dttrasp").equals(1)) {
                        tesdoc.put("tesdoc_dttrasp", tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_timetrasp", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_TIME));
                    } else if (pardoc.getInt("pardoc_dttrasp").equals(2)) {
                        tesdoc.put("tesdoc_dttrasp", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE));
                        tesdoc.put("tesdoc_timetrasp", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_TIME));
                    }

                    // pardoc_dtritmerce follows the same three cases for the goods pickup date and
                    // time.
                    if (pardoc.getInt("pardoc_dtritmerce").equals(0)) {
                        tesdoc.put("tesdoc_dtritmerce", Globs.DEF_DATE);
                        tesdoc.put("tesdoc_timeritmerce", Globs.DEF_TIME);
                    } else if (pardoc.getInt("pardoc_dtritmerce").equals(1)) {
                        tesdoc.put("tesdoc_dtritmerce", tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_timeritmerce", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_TIME));
                    } else if (pardoc.getInt("pardoc_dtritmerce").equals(2)) {
                        tesdoc.put("tesdoc_dtritmerce", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE));
                        tesdoc.put("tesdoc_timeritmerce", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_TIME));
                    }

                    // Totals start at the default value.
                    tesdoc.put("tesdoc_totcolli", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpezzi", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesonetto", Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesolordo", Globs.DEF_DOUBLE);

                    // The warehouse movement code comes from tabdoc.
                    tesdoc.put("tesdoc_codmovmag", tabdoc.getString("tabdoc_codecausmag"));

                    // Riferimento al documento stesso, salvo per il tipo documento 5.
                    if (tabdoc.getInt("tabdoc_typedoc").equals(5) == false) {
                        // Document type 5 gets no self-reference. Every other type points to its
                        // own code, date, number and group.
                        tesdoc.put("tesdoc_rifdoccode", tesdoc.getString("tesdoc_code"));
                        tesdoc.put("tesdoc_rifdocdate", tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_rifdocnum", tesdoc.getInt("tesdoc_num"));
                        tesdoc.put("tesdoc_rifdocgroup", tesdoc.getString("tesdoc_group"));
                    }

                    // Generated-document references start empty.
                    tesdoc.put("tesdoc_gendoccode", Globs.DEF_STRING);
                    tesdoc.put("tesdoc_gendocdate", Globs.DEF_DATE);
                    tesdoc.put("tesdoc_gendocnum", Globs.DEF_INT);
                    tesdoc.put("tesdoc_gendocgroup", Globs.DEF_STRING);



                    // tesdoc_imppag was set to DEF_DOUBLE above, so in practice the accounting
                    // fields are filled only when pardoc_flagcontab is true.
                    if (pardoc.getBoolean("pardoc_flagcontab") || tesdoc.getDouble("tesdoc_imppag").equals(Globs.DEF_DOUBLE) == false) {
                        // The accounting cause comes from tabdoc, the registration fields start
                        // empty, and the competence date equals the document date.
                        tesdoc.put("tesdoc_causconta", tabdoc.getString("tabdoc_codecauscon"));   // Codice causale contabile
                        tesdoc.put("tesdoc_dtregcon", Globs.DEF_DATE);
                        tesdoc.put("tesdoc_numregcon", Globs.DEF_INT);
                        tesdoc.put("tesdoc_dtcompetenza", tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_codregiva", Globs.DEF_STRING);
                    }

                    // Il typepreziva è definito nel parametri globali di emissione documenti
                    if (pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(3))
                    {
                        // pardoc_typepreziva values 1 and 3 mark prices as VAT-inclusive, and
                        // every other value marks them as VAT-exclusive.
                        tesdoc.put("tesdoc_ivacompresa", true);
                    } else {
                        tesdoc.put("tesdoc_ivacompresa", false);
                    }

                    // Ultimo aggiornamento
                    tesdoc.put("tesdoc_utlastagg", Globs.UTENTE.getString("utenti_name"));
                    // Same last-update stamp as in the edit path.
                    tesdoc.put("tesdoc_dtlastagg", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME));

                    // Controlla the esiste già un documento con lo steso riferimento (data, doccode, docnum, docgroup, typesogg, cliforcode).
                    String whe = Globs.DEF_STRING;
                    // The duplicate check uses the same six key fields as the edit WHERE clause.
                    whe = whe.concat(" @AND tesdoc_code = '" + tesdoc.getString("tesdoc_code") + "'");
                    whe = whe.concat(" @AND tesdoc_date = '" + tesdoc.getString("tesdoc_date") + "'");
                    whe = whe.concat(" @AND tesdoc_num = " + tesdoc.getInt("tesdoc_num"));
                    whe = whe.concat(" @AND tesdoc_group = '" + tesdoc.getString("tesdoc_group") + "'");
                    whe = whe.concat(" @AND tesdoc_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
                    whe = whe.concat(" @AND tesdoc_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
                    if (whe.isEmpty() == false) {
                        whe = whe.replaceFirst("@AND", "WHERE");
                        whe = whe.replaceAll("@AND", "AND");
                    }
                    // Any row that comes back, other than an error, means a header with this key
                    // already exists.
                    MyHashMap existdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + whe);

                    // In that case the insert is skipped and the error message is shown to the
                    // user.
                    if (existdoc != null && existdoc.isEmpty() == false && existdoc.containsKey("errmex") == false) {
                        err = "KO";
                        // With tesdoc_num still DEF_INT, two new documents differ only by date,
                        // group and subject.
                        mex = "Errore, esiste già un documento con lo stessi data e numero per il cliente selezionato!";
                        ret = Globs.RET_ERROR;

                        return ret;
                    }

                    // Salva nuova tesdoc
                    if (MySQL.insertQuery(this.getClass().getSimpleName(),
                            Database.DBAZI_NAME,
                            "tesdoc",
                            tesdoc,
                            true) == false)
                    {
                        // Returns with the default err and mex. onPostExecute then sets tesdoc to
                        // null so a retry builds it again.
                        return Globs.RET_ERROR;
                    }
                }

                // Elimina le vecchie foto dall'archiviazione documentale e le ricrea
                // sulla base di quelle attuali in video.

                String whe = Globs.DEF_STRING;

                // The photo filter is built from tesdoc after the header write, using the same
                // fields as SyncList's query.
                whe = whe.concat(" @AND arcdocs_doccode = '" + tesdoc.getString("tesdoc_code") + "'");
                whe = whe.concat(" @AND arcdocs_docdate = '" + tesdoc.getDateDB("tesdoc_date") + "'");
                // getString is used for the number here and getInt in the map below. Both take the
                // value from tesdoc_num.
                whe = whe.concat(" @AND arcdocs_docnum = " + tesdoc.getString("tesdoc_num"));
                whe = whe.concat(" @AND arcdocs_docgroup = '" + tesdoc.getString("tesdoc_group") + "'");

                // Subject type 2 leaves the subject columns out, as in SyncList.
                if (tesdoc.getInt("tesdoc_typesogg").equals(2) == false)
                {
                    whe = whe.concat(" @AND arcdocs_clifortype = " + tesdoc.getInt("tesdoc_typesogg"));
                    whe = whe.concat(" @AND arcdocs_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
                }

                if (whe.isEmpty() == false) {
                    whe = whe.replaceFirst("@AND", "WHERE");
                    whe = whe.replaceAll("@AND", "AND");
                }

                // The key values are passed to deleteQuery together with the WHERE clause.
                MyHashMap dato = new MyHashMap();

                dato.put("arcdocs_doccode", tesdoc.getString("tesdoc_code"));
                dato.put("arcdocs_docdate", tesdoc.getString("tesdoc_date"));
                dato.put("arcdocs_docnum", tesdoc.getInt("tesdoc_num"));
                dato.put("arcdocs_docgroup", tesdoc.getString("tesdoc_group"));

                if (tesdoc.getInt("tesdoc_typesogg").equals(2) == false)
                {
                    dato.put("arcdocs_clifortype", tesdoc.getInt("tesdoc_typesogg"));
                    dato.put("arcdocs_cliforcode", tesdoc.getInt("tesdoc_cliforcode"));
                }

                // All archived photos of this document are removed first, and the current list is
                // inserted again below. A photo deleted on screen therefore disappears from the
                // archive when the document is saved.
                if (MySQL.deleteQuery(this.getClass().getSimpleName(),
                        Database.DBAZI_NAME,
                        "arcdocs",
                        whe,
                        dato,
                        true) == false)
                {
                    err = "KO";
                    mex = "Errore cancellazione foto relative al documento in archiviazione documentale!";
                    ret = Globs.RET_ERROR;

                    return ret;
                }

                // With no photos in the list, no folder lookup or insert is done, so the document
                // is saved with no photos.
                if (list_adp.getCount() > 0)
                {
                    // DEF_INT marks that no folder has been found yet.
                    int idfolder = Globs.DEF_INT;

                    String whedir = Globs.DEF_STRING;
                    // Photos go into the archive folder whose name is Globs.APP_NAME.
                    whedir = whedir.concat(" @AND arcdirs_name = '" + Globs.APP_NAME + "'");

                    if (whedir.isEmpty() == false) {
                        whedir = whedir.replaceFirst("@AND", "WHERE");
                        whedir = whedir.replaceAll("@AND", "AND");
                    }

                    // If the folder is missing, it is created at the top level and read back so
                    // the generated arcdirs_idfolder can be used.
                    MyHashMap arcdirs = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM arcdirs" + whedir);
                    if (arcdirs != null && arcdirs.isEmpty() == false && arcdirs.containsKey("errmex") == false) {
                        idfolder = arcdirs.getInt("arcdirs_idfolder");
                    } else {
                        // Inserisco anche la cartella principale relativa al programma.
                        MyHashMap userdir = new MyHashMap();
                        userdir.put("arcdirs_idparent", Globs.DEF_INT);
                        userdir.put("arcdirs_name", Globs.APP_NAME);
                        userdir.put("arcdirs_order", Globs.DEF_INT);
                        userdir.put("arcdirs_dtcreaz", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE));
                        userdir.put("arcdirs_utcreaz", Globs.UTENTE.getString("utenti_name"));
                        userdir.put("arcdirs_rifmenu", Globs.DEF_STRING);
                        userdir.put("arcdirs_note", Globs.DEF_STRING);

                        // The folder is read back only when the insert succeeded. Otherwise
                        // idfolder stays DEF_INT.
                        if (MySQL.insertQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "arcdirs", userdir, true)) {
                            arcdirs = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM arcdirs" + whedir);
                            if (arcdirs != null && arcdirs.isEmpty() == false && arcdirs.containsKey("errmex") == false) {
                                idfolder = arcdirs.getInt("arcdirs_idfolder");
                            }
                        }
                    }

                    // Without a folder id the photos cannot be linked, so the save stops, after
                    // the header was written and the old photos were deleted.
                    if (idfolder == Globs.DEF_INT)
                    {
                        err = "KO";
                        mex = "Errore ricerca cartella per salvataggio foto su database!";
                        ret = Globs.RET_ERROR;

                        return ret;
                    }

                    // Created when the first row is built. The list is non-empty here, so it is
                    // not null at the insert.
                    ArrayList<MyHashMap> fotovett = null;

                    // Builds one arcdocs row per photo in list order.
                    for (int i = 0; i < list_adp.getCount(); i++)
                    {
                        MyHashMap docs = new MyHashMap();

                        // The same timestamp is used for the archive date and the last-modified
                        // date.
                        docs.put("arcdocs_arcfiledate", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME));
                        docs.put("arcdocs_arcfilename", list_adp.getItem(i).getString("arcdocs_arcfilename"));
                        // The value is wrapped as a from_base64 expression around the base64 text
                        // held in the list.
                        docs.put("arcdocs_arcfileblob", "from_base64('" + list_adp.getItem(i).getString("arcdocs_arcfileblob") + "')");

                        // The description uses tesdoc_group, which holds the number the user
                        // typed.
                        docs.put("arcdocs_arcfiledesc", "Foto doc. n." + tesdoc.getString("tesdoc_group"));
                        docs.put("arcdocs_arcapplic", Globs.APP_NAME);
                        docs.put("arcdocs_arcutente", Globs.UTENTE.getString("utenti_name"));
                        docs.put("arcdocs_dtlastmod", docs.getString("arcdocs_arcfiledate"));

                        docs.put("arcdocs_doccode", tesdoc.getString("tesdoc_code"));
                        docs.put("arcdocs_docdate", tesdoc.getDateDB("tesdoc_date"));
                        docs.put("arcdocs_docnum", tesdoc.getInt("tesdoc_num"));
                        docs.put("arcdocs_docgroup", tesdoc.getString("tesdoc_group"));
                        // The subject columns default to DEF_INT and take the document's values
                        // unless the subject type is 2.
                        docs.put("arcdocs_clifortype", Globs.DEF_INT);
                        docs.put("arcdocs_cliforcode", Globs.DEF_INT);

                        if (tesdoc.getInt("tesdoc_typesogg").equals(2) == false)
                        {
                            docs.put("arcdocs_clifortype", tesdoc.getInt("tesdoc_typesogg"));
                            docs.put("arcdocs_cliforcode", tesdoc.getInt("tesdoc_cliforcode"));
                        }

                        // Links each photo to the folder found or created above.
                        docs.put("arcdocs_folderid", idfolder);
                        docs.put("arcdocs_note", Globs.DEF_STRING);

                        if (fotovett == null)
                            fotovett = new ArrayList<MyHashMap>();

                        fotovett.add(docs);
                    }

                    // All photos are inserted in one bulk call. If it fails the save stops with
                    // its own message.
                    if (MySQL.insertQueryVett(this.getClass().getSimpleName(),
                            Database.DBAZI_NAME,
                            "arcdocs",
                            fotovett,
                            true) == false)
                    {
                        err = "KO";
                        mex = "Errore salvataggio foto su archivio documenti!";
                        ret = Globs.RET_ERROR;

                        return ret;
                    }
                }

                // When both a driver and a vehicle are set, the vehicle's plate is written back to
                // the driver. TaskSettacampi can then fill the same vehicle from that driver next
                // time.
                if (datitabs.getMyHashMap("tabcond_code") != null && datitabs.getMyHashMap("traspmezzi_code") != null)
                {
                    // Aggiorna la targa sull'autista
                    if (datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_targa").isEmpty() == false)
                    {
                        // Only the plate column is updated, and only when the vehicle has a plate.
                        MyHashMap targa = new MyHashMap();

                        targa.put("tabcond_targa", datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_targa"));

                        // The outcome of this update does not affect the value returned by the
                        // save.
                        MySQL.updateQuery(this.getClass().getSimpleName(),
                                    Database.DBAZI_NAME,
                                    "tabcond",
                                    targa,
                                    " WHERE tabcond_code = '" + datitabs.getMyHashMap("tabcond_code").getString("tabcond_code") +"'",
                                    true);
                    }
                }
            }

            // Il documento si chiude: libero il lock preso dalla lista all'apertura
            if (tesdoc != null && tesdoc.isEmpty() == false)
            {
                // Reached by a successful save and by ACTION_BACK. The lock key is "tesdoc"
                // followed by code, date, number, group, subject type and subject code. For
                // ACTION_BACK on a new document tesdoc is empty, so nothing is freed.
                Lockrec.freeLockRecord(Database.DBAZI_NAME, "tesdoc" + tesdoc.getString("tesdoc_code") + tesdoc.getString("tesdoc_date") + tesdoc.getString("tesdoc_num") +
                        tesdoc.getString("tesdoc_group") + tesdoc.getString("tesdoc_typesogg") + tesdoc.getString("tesdoc_cliforcode"));
            }

            // RET_OK here means the save finished, or that the back action only had the lock to
            // release.
            return ret;
        }

        /**
         * dlg becomes null after onPostExecute, so late updates are ignored.
         */
        @Override
        protected void onProgressUpdate(String... data)
        {
            if (dlg == null)
                return;

            // Same two-string protocol as the other tasks: the POPMEX topic updates the dialog
            // message.
            String topic = data[0];
            String contenuto = data[1];

            if (topic.equalsIgnoreCase("POPMEX"))
            {
                dlg.setMessage(contenuto);
            }
        }

        /**
         * Runs after a failed checkDati, where mex is still empty and checkDati has already shown
         * its own toast, or after an interrupt. In that case mex may hold the default
         * server-command message.
         */
        @Override
        protected void onCancelled()
        {
            // Operazione da effetuare se annullato il Task (chiamando task.cancel())
            if ( dlg != null )
            {
                // The dialog was not shown if validation failed, and dismissing it is harmless.
                dlg.dismiss();
            }

            // Nothing more is shown when no message has been set.
            if (Globs.checkNullEmpty(mex) == false) {
                Toast.makeText(context,
                        mex,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The dialog is dismissed and set to null so onProgressUpdate ignores later calls.
            if (dlg != null)
            {
                dlg.dismiss();
                dlg = null;
            }

            if (result.equalsIgnoreCase(Globs.RET_OK) == false) {
                // A failed new-document save drops the built map. Both this save and a retry then
                // see no document and take the insert branch again.
                if (modifica == false)
                    tesdoc = null;

                // Error code and message come from whichever step failed.
                Toast.makeText(context, "Errore " + err + " " + mex, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Success ends the activity. A save returns RESULT_OK and the back action returns
                // RESULT_CANCELED, both tagged with this class name in .lanciatoDa.
                if (act == ACTION_SAVE)
                {
                    Intent intent = new Intent();
                    intent.putExtra(".lanciatoDa", getLocalClassName());
                    // The caller can tell this screen's result apart by the .lanciatoDa extra.
                    setResult(RESULT_OK, intent);

                    finish();
                }
                else if (act == ACTION_BACK)
                {
                    // The back action closes only after the background step, so the lock has been
                    // freed before the screen goes away.
                    Intent intent = new Intent();
                    intent.putExtra(".lanciatoDa", getLocalClassName());
                    setResult(RESULT_CANCELED, intent);

                    // Closing is deferred to here so finish never runs while the task is still
                    // working.
                    finish();
                }
            }
        }
    }
}
