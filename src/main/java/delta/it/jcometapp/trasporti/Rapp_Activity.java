/*
 * Edits a transport trip document: the header (date, subject, driver, vehicle, notes) and a list
 * of stops kept as movmag rows. The edits are saved to the DBAZI_NAME database through MySQL and
 * Gest_Mag, and a PDF is printed. onCreate reads the header and configuration maps from the intent
 * and wires the pickers. It then queues TaskSettacampi, which resolves the linked subject, driver
 * and vehicle into datitabs, and SyncList, which loads the stored rows into a MyHashMapAdapter.
 * Child activities return through onActivityResult, which updates datitabs or the adapter, and
 * every list change recomputes the totals. SalvaDocumento either updates the existing header or
 * numbers and inserts a new one, then rewrites rows, stock and PDF and frees the record lock; on
 * exit it only frees the lock.
 */
package delta.it.jcometapp.trasporti;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.FirmaActivity;
import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.generali.Lockrec;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.magazzino.Gest_Mag;
import delta.it.jcometapp.magazzino.PopRigaDocActivity;
import delta.it.jcometapp.stampa.StampaDOC;
import delta.it.jcometapp.trasporti.db.Traspmezzi;
import delta.it.jcometapp.vendite.ges3900;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Rapp_Activity extends AppCompatActivity
{
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     * REQUEST_TABSEL is shared by the subject, driver and vehicle pickers, so the branch for it
     * tells them apart by the .lanciatoDa name each child sends back.
     */
    private static final int REQUEST_POPMENU = 0;
    private static final int REQUEST_POPRIGA = 1;
    private static final int REQUEST_ARTSEL = 2;
    private static final int REQUEST_TABSEL = 3;
    private static final int REQUEST_FOTONEW = 4;
    private static final int REQUEST_FIRMA = 5;
    private static final int REQUEST_DOCACTION = 6;

    private Context context = this;
    /**
     * Shared handle, initialised and opened in onCreate and closed in onDestroy; StampaDOC also
     * receives it when the PDF is generated.
     */
    private Database db = null;
    /**
     * Cursor on row 1 of the local settings table; if that row is missing, onCreate finishes
     * before anything else is set up. It is closed in onDestroy.
     */
    private Cursor settings = null;
    /**
     * tesdoc is the document header; null or empty means a new document, and SalvaDocumento builds
     * and fills it on first save. tabdoc and pardoc are configuration maps from the caller that
     * drive numbering and the defaults written into a new header.
     */
    private MyHashMap tesdoc = null, tabdoc = null, pardoc = null;
    /**
     * Its causmag_typesogg value decides the subject type: 2 means the document has no subject, so
     * selection is refused and no subject lookup is made.
     */
    private MyHashMap causmag = null;
    //variabili per la gestione delle tabelle esterne tipo: clifor, ecc
    private MyHashMap datitabs = null;
    //Adapter per la lista
    private MyHashMapAdapter list_adp = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only logs the change; no field is rebuilt here.
        Log.d(getLocalClassName(), "onConfigurationChanged");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapp_activity);

        // The shared Database must be initialised and opened before the settings query below can
        // use getDb().
        Database.initializeInstance(this);
        db = Database.getInstance();
        db.openDatabase(this);

        settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
        // Without settings row 1 the activity ends here, so no listener, task or adapter exists;
        // onDestroy still runs and closes what was opened.
        if(settings==null || !settings.moveToFirst())
        {
            Toast.makeText(context, "Controllare le impostazioni, prima di modificare il documento!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //creo il toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_doclista);
        setSupportActionBar(toolbar);
        //recupero la action bar
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Dati Viaggio");
        //metto il pulsante indietro nella toolbar
        ab.setDisplayHomeAsUpEnabled(true);
        //abilito il pulsante home
        ab.setDisplayShowHomeEnabled(true);

        //recupero la testata del documento
        tesdoc=Globs.getMyHashMapCast(this.getIntent().getSerializableExtra(".tesdoc"));
        //recupero i dati dei protocolli e tabellari x i vari codici di testata doc
        tabdoc=Globs.getMyHashMapCast(this.getIntent().getSerializableExtra(".tabdoc"));
        // The maps arrive as Serializable extras and are cast back; tesdoc is absent for a new
        // document, while tabdoc and causmag are checked for emptiness only when saving.
        pardoc=Globs.getMyHashMapCast(this.getIntent().getSerializableExtra(".pardoc"));
        //recupero i dati della causale magazzino laddove mi serve per verificare il tipo soggetto collegato
        causmag=Globs.getMyHashMapCast(this.getIntent().getSerializableExtra(".causmag"));
        //conteiene i dati delle tabelle esterne
        datitabs = new MyHashMap();
        //passo i dati delle tabelle esterne al MyHashMap
        datitabs.put("clifor_code", Globs.getMyHashMapCast(this.getIntent().getSerializableExtra(".clifor")));

        //click su scelta data
        final DatePickerDialog.OnDateSetListener tesdoc_date_dlg = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int g)
            {
                ((TextView)findViewById(R.id.txt_tesdoc_date)).setText(String.format("%02d", g)+"/"+ String.format("%02d", (m+1))+"/"+String.format("%04d", y));
            }
        };

        //click su scelta data
        Button btn;
        btn = (Button) findViewById(R.id.btn_tesdoc_date);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the picker on the date already in the text field: the DatePickerDialog
                // constructor takes year, month and day, so part 1 of the text is used as the
                // year, part 2 minus one as the zero-based month, and part 5 as the day.
                new DatePickerDialog(Rapp_Activity.this,
                        tesdoc_date_dlg,
                        Globs.chartoint(Globs.getCampoData(1,((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString())),
                        Globs.chartoint(Globs.getCampoData(2,((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString()))-1,
                        Globs.chartoint(Globs.getCampoData(5,((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString()))).show();
            }
        });
        //click su scelta cliente
        btn = (Button) findViewById(R.id.btn_cliforcode);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Subject type 2 means no subject, so the picker is not opened at all.
                if(causmag.getInt("causmag_typesogg").equals(2))
                    return;//se il tipo soggetto è 2 allora niente soggetto
                // Opens the subject list in selection mode, filtered by the causmag subject type;
                // the chosen record comes back under REQUEST_TABSEL as .clifor and replaces
                // datitabs clifor_code.
                Intent intent = new Intent(context,CliforListaActivity.class);
                intent.putExtra(".lanciatoDa", getLocalClassName());
                intent.putExtra(".typeoper", CliforListaActivity.TYPEOPER_SEL);
                intent.putExtra(".clifor_codetype",causmag.getInt("causmag_typesogg"));
                intent.putExtra(".tabdoc", tabdoc);
                intent.putExtra(".pardoc", pardoc);
                startActivityForResult(intent, REQUEST_TABSEL);
            }
        });

        //click su scelta autista
        btn = (Button) findViewById(R.id.btn_autistacode);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Driver selection; the returned .rowsel record is stored in datitabs under
                // tabcond_code, which checkDati requires before saving.
                Intent intent = new Intent(context, ges3900.class);
                intent.putExtra(".lanciatoDa", getLocalClassName());
                intent.putExtra(".typeoper", ges3900.TYPEOPER_SEL);
                startActivityForResult(intent, REQUEST_TABSEL);
            }
        });

        //click su scelta mezzo
        btn = (Button) findViewById(R.id.btn_mezzocode);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Vehicle selection limited to the TYPEMEZZO_TRATTORE type; the returned .rowsel
                // record goes into datitabs under traspmezzi_code, also required by checkDati.
                Intent intent = new Intent(context, trasp0100.class);
                intent.putExtra(".lanciatoDa", getLocalClassName());
                intent.putExtra(".typeoper", trasp0100.TYPEOPER_SEL);
                intent.putExtra(".traspmezzi_typemezzo", Traspmezzi.TYPEMEZZO_TRATTORE);
                startActivityForResult(intent, REQUEST_TABSEL);
            }
        });

        btn = (Button) findViewById(R.id.btn_viaggi_add);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // New stop: no position is sent, and onActivityResult appends the returned row
                // when .selItem comes back as -1.
                inserisciRiga(RappRiga_Activity.TYPEOPER_ROWNEW, 0,null);
            }
        });

        ListView list;
        //long click su riga lista
        list = (ListView)findViewById(R.id.list_viaggimov);
        // A long press opens PopMenuActivity with three entries; the chosen index returns as .id
        // (0 edit, 1 delete, 2 nothing) and the list position travels out and back as .selItem so
        // the row can be found again.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
            {
                MyHashMap map = null;
                ListView list = (ListView)findViewById(R.id.list_viaggimov);
                map = (MyHashMap) list.getItemAtPosition(position);
                if (map == null) return true;

                // img, desc and lck are parallel: entry i of each describes menu item i, so all
                // three must keep the same length and order.
                int[] dim = {450,450};
                int[] img = {R.drawable.ic_mode_edit_black_24dp,
                        R.drawable.ic_clear_black_24dp,
                        R.drawable.ic_undo_black_24dp};
                String[] desc = {"Modifica Riga","Elimina Riga","Nessuna Operazione"};
                int[] lck = {0,0,0};
                //lancio la popmenu activity e cambio articolo di riga
                Intent intent = new Intent(context, PopMenuActivity.class);
                intent.putExtra(".lanciatoDa", getLocalClassName());

                String str="Riga "+map.getString("movmag_riga");
                //Limito la stringa a 50 caratteri al massimo per non eccedere al cropping
                if(str.length()>50)
                    str=str.substring(0,50).concat("...");
                intent.putExtra(".tit", str);
                intent.putExtra(".htit", 100);
                intent.putExtra(".hline", 100);
                intent.putExtra(".lock", lck);
                intent.putExtra(".dim", dim);
                intent.putExtra(".img", img);
                intent.putExtra(".desc", desc);
                intent.putExtra(".selItem", position);
                startActivityForResult(intent, REQUEST_POPMENU);
                Log.i(getLocalClassName(), "Lancio PopMenuActivity");
                return true;
            }
        });
        //click su una riga della lista articoli del documento
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {
                MyHashMap map = null;
                ListView list = (ListView)findViewById(R.id.list_viaggimov);
                // The row at the tapped position is sent whole, together with its position, so the
                // returned row can replace the same entry through updateRow.
                map = (MyHashMap) list.getItemAtPosition(position);
                if(map==null) return;

                inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWMOD, position,map);
            }
        });

        settaStato();

        String tit_scr = Globs.DEF_STRING;
        // An existing header fixes date and number; these are part of the key that SyncList and
        // SalvaDocumento use to find the document and its rows, so the fields are disabled.
        if(tesdoc!=null && !tesdoc.isEmpty())
        {
            tit_scr="Modifica "+tesdoc.getString("tesdoc_code");
            tit_scr+=" del "+ Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,tesdoc.getString("tesdoc_date"));
            tit_scr+=" num. "+Globs.getDocNum(tesdoc.getInt("tesdoc_num"),tesdoc.getString("tesdoc_group"),tesdoc.getInt("tesdoc_cliforcode"));
            //disabilito la modifica dei dati di come il numero e data doc
            ((TextView)findViewById(R.id.txt_tesdoc_date)).setEnabled(false);
            ((Button)findViewById(R.id.btn_tesdoc_date)).setEnabled(false);
            ((TextView)findViewById(R.id.txt_tesdoc_num)).setEnabled(false);
        }
        else
        {
            tit_scr="Nuovo documento";
        }
        TextView lbl = (TextView) findViewById(R.id.lbl_titdocrows);
        lbl.setText(tit_scr);

        // AsyncTask.execute runs tasks one after another on a shared serial executor, so
        // TaskSettacampi finishes filling datitabs before SyncList loads the rows; each shows its
        // own progress dialog.
        new TaskSettacampi(true).execute();
        new SyncList().execute();
    }

    private void settaStato()
    {

    }

    /**
     * Called on the UI thread from SalvaDocumento.onPreExecute. It shows a toast and returns false
     * for the first missing item in this order: datitabs itself, the date text, the driver
     * (tabcond_code), the vehicle (traspmezzi_code). A subject is not required, so documents of
     * subject type 2 can pass.
     */
    private boolean checkDati()
    {
        if(datitabs==null)
        {
            Toast.makeText(context, "Dati obbligatori mancanti!", Toast.LENGTH_LONG).show();
            return false;
        }
        if( ((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString().isEmpty() )
        {
            Toast.makeText(context, "Data D.d.T. obbligatoria!", Toast.LENGTH_LONG).show();
            return false;
        }
        if(datitabs.getMyHashMap("tabcond_code")==null)
        {
            Toast.makeText(context, "Selezionare un autista!", Toast.LENGTH_LONG).show();
            return false;
        }
        if(datitabs.getMyHashMap("traspmezzi_code")==null)
        {
            Toast.makeText(context, "Selezionare un mezzo!", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Opens RappRiga_Activity for a new or an edited stop; both answers return under
     * REQUEST_POPRIGA. Only the edit case sends .selItem and the row in .vettrow, so the child can
     * send them back for updateRow. A TypeRow matching neither constant opens nothing.
     */
    private void inserisciRiga(int TypeRow,int position, MyHashMap rowlist)
    {
        Intent intent;
        if(TypeRow==RappRiga_Activity.TYPEOPER_ROWNEW)
        {
            //nuova riga
            Log.d(getLocalClassName(), "Lancio RappRiga_Activity");
            intent = new Intent(context, RappRiga_Activity.class);
            intent.putExtra(".lanciatoDa", getLocalClassName());
            intent.putExtra(".typeoper", RappRiga_Activity.TYPEOPER_ROWNEW);
            startActivityForResult(intent, REQUEST_POPRIGA);
        }
        else if(TypeRow==RappRiga_Activity.TYPEOPER_ROWMOD)
        {
            //arriva dall'onClick della singola riga doc
            Log.d(getLocalClassName(), "Lancio RappRiga_Activity");
            intent = new Intent(context, RappRiga_Activity.class);
            intent.putExtra(".lanciatoDa", getLocalClassName());
            intent.putExtra(".typeoper", RappRiga_Activity.TYPEOPER_ROWMOD);
            intent.putExtra(".selItem", position);
            intent.putExtra(".vettrow", rowlist);
            startActivityForResult(intent, REQUEST_POPRIGA);
        }
    }

    /**
     * Shows the number of stops and the distance travelled. The distance is the highest minus the
     * lowest km reading, each taken from field 1 of a row's movmag_descpro split on
     * GlobsTrasp.TRASPCAMPI_SEP; rows without a reading are skipped. E.g. readings 1200, 1310 and
     * 1250 give a minimum of 1200, a maximum of 1310 and TOT KM 110. The labels are first set to
     * zero, so a missing or empty list shows zeros.
     */
    private void aggiorna_totali()
    {
        //mostro totali elementi della lista
        TextView lbl = (TextView) findViewById(R.id.lbl_viaggimov_riepnum);
        lbl.setText("Tappe: 0");
        lbl = (TextView) findViewById(R.id.lbl_viaggimov_riepkm);
        lbl.setText("TOT KM: 0");
        Integer nele = 0;
        ArrayList<MyHashMap> vett = null;
        if(list_adp!=null)
            vett = list_adp.getVettData();
        if(vett!=null && !vett.isEmpty())
        {
            nele=vett.size();
            Double def = Globs.DEF_DOUBLE;
            Double kmprc = def;
            Double kmmax = def;
            Double kmmin = def;
            for(int i=0;i<vett.size();i++)
            {
                kmprc=Globs.DEF_DOUBLE;
                // A negative limit keeps trailing empty fields, so a row whose later fields are
                // blank still splits into its full field count and index 1 stays the km field.
                String[] descpro = vett.get(i).getString("movmag_descpro").split(GlobsTrasp.TRASPCAMPI_SEP, -2);
                if(descpro.length>=2 && !descpro[1].isEmpty())
                    kmprc=Globs.chartodouble(descpro[1]);
                if(kmprc==Globs.DEF_DOUBLE)
                    continue;
                // kmmin starts as the default marker, so the first parsed reading always becomes
                // the minimum; kmmax moves only when a reading is greater than its current value.
                if(kmmin==def || kmprc<kmmin)
                    kmmin=kmprc;
                if(kmprc>kmmax)
                    kmmax=kmprc;
            }
            kmprc=def;//Qui' si utilizzerà per contenere il totale dei km
            // The difference is taken only when at least one reading was parsed; with none, the
            // default value is shown as the total.
            if(kmmin!=def && kmmax!=def)
                kmprc=kmmax-kmmin;

            lbl = (TextView) findViewById(R.id.lbl_viaggimov_riepnum);
            lbl.setText("Tappe: "+nele);
            lbl = (TextView) findViewById(R.id.lbl_viaggimov_riepkm);
            // Formatted as a whole number with grouping, e.g. 110.0 is shown as 110.
            lbl.setText("TOT KM: "+ Globs.setdec(kmprc, "###,##0", ','));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A child that closes without returning an intent is ignored here entirely, whatever its
        // result code.
        if(data==null) return;
        final int position;
        String lanciato =data.getStringExtra(".lanciatoDa");
        //il menu popup ritorna
        if (requestCode==REQUEST_POPMENU && resultCode == RESULT_OK)
        {
            //recupero la posizione selezionata
            position=data.getIntExtra(".selItem", -1);
            // -1 means the menu sent back no position, so there is nothing to act on.
            if(position==-1)
                return;
            MyHashMap map = null;
            ListView lv = null;
            lv = (ListView) findViewById(R.id.list_viaggimov);
            map = (MyHashMap) lv.getItemAtPosition(position);
            if(map==null)
                return;
            int id=data.getIntExtra(".id", -1);
            switch (id)
            {
                // Any .id other than 0 or 1, including the "Nessuna Operazione" entry, falls
                // through the switch and does nothing.
                case 0:
                    //Modifica riga del viaggio
                    inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWMOD, position, map);
                    break;
                case 1:
                    //Elimina riga del viaggio
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Attenzione");
                    alertDialogBuilder.setMessage("Confermi l'eliminazione della riga selezionata?");
                    alertDialogBuilder.setPositiveButton("Si",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            Log.i(getLocalClassName(), "TASTO SI");
                            // position is final so the dialog callback can capture it; deleteRow
                            // ignores it if the list has shrunk below that position in the
                            // meantime.
                            list_adp.deleteRow(position);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            Log.i(getLocalClassName(), "TASTO NO");
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
            }
        }
        //il documento mostra i dettagli della riga documento e ritorna lo stesso
        else if (requestCode== REQUEST_DOCACTION)
        {
            Globs.getMyHashMapCast(this.getIntent().getSerializableExtra(".tesdoc"));
        }
        //Arriva dalla sotto activity RappRiga_Activity
        else if(requestCode == REQUEST_POPRIGA && resultCode==RESULT_OK)
        {

            MyHashMap rowSel=null;
            //verifico tipo del movimento
            rowSel=Globs.getMyHashMapCast(data.getSerializableExtra(".vettrow"));
            // A child result without a row leaves the list unchanged.
            if(rowSel==null) return;
            //recupero le informazioni sulla posizione di alista
            position = data.getIntExtra(".selItem",-1);
            // -1 means a new row: getCount()+1 is always past the end, so insertRow appends; e.g.
            // with 3 rows it receives 4 and adds the row as the fourth.
            if(position==-1)
                list_adp.insertRow(list_adp.getCount()+1, rowSel);
            else
                list_adp.updateRow(position, rowSel);

        }
        //il documento ritorna dalla selezione di un tabellare o anagrafica
        else if(requestCode== REQUEST_TABSEL)
        {
            // Children identify themselves with getLocalClassName, which drops the application
            // package prefix, hence the sub-package part in "vendite.ges3900" and
            // "trasporti.trasp0100". A non-OK result keeps the previous entry in datitabs.
            if(lanciato.equalsIgnoreCase("CliforListaActivity"))
            {
                if (resultCode == RESULT_OK)
                    datitabs.put("clifor_code",Globs.getMyHashMapCast(data.getSerializableExtra(".clifor")));
            }
            else if(lanciato.equalsIgnoreCase("vendite.ges3900"))
            {
                if (resultCode == RESULT_OK)
                    datitabs.put("tabcond_code",Globs.getMyHashMapCast(data.getSerializableExtra(".rowsel")));

            }
            else if(lanciato.equalsIgnoreCase("trasporti.trasp0100"))
            {
                if (resultCode == RESULT_OK)
                    datitabs.put("traspmezzi_code",Globs.getMyHashMapCast(data.getSerializableExtra(".rowsel")));

            }
            //riempimento interfaccia con campi tabellari collegati
            new TaskSettacampi(false).execute();
        }
        //il documento ritorna dopo aver acquisito una foto
        else if(requestCode== REQUEST_FOTONEW)
        {
            if (resultCode == RESULT_OK)
            {
                File imgFile=null;
                try
                {
                    // The camera or storage flow leaves the picture in temp.jpg; it is read,
                    // Base64-encoded and appended as a row named from the current timestamp, and
                    // the finally block deletes the file whether or not this worked.
                    imgFile = new File(Globs.PATH_IMAGES + "temp.jpg");
                    if (imgFile.exists())
                    {
                        byte[]blob = Globs.filetoblob(imgFile);
                        String imgBlob = Base64.encodeToString(blob, Base64.DEFAULT);
                        if(imgBlob!=null)
                        {
                            MyHashMap row = new MyHashMap();
                            row.put("arcdocs_arcfilename", "img_" + Globs.getCurrDateTime(Globs.DATE_FILE, Globs.TYPE_DATETIME) + ".jpg");
                            row.put("arcdocs_arcfileblob", imgBlob);
                            if(list_adp.mData == null)
                                list_adp.mData = new ArrayList<>();
                            list_adp.mData.add(row);
                            list_adp.notifyDataSetChanged();
                        }
                        else
                            MexBox.showToast(context, "Errore conversione immagine in base64!", Toast.LENGTH_LONG);
                    }
                    else
                        MexBox.showToast(context, "Errore acquisizione immagine da fotocamera o da memoria archiviazione!", Toast.LENGTH_LONG);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    MexBox.showToast(context, "Errore acquisizione immagine da fotocamera o da memoria archiviazione!", Toast.LENGTH_LONG);
                }
                finally
                {
                    if(imgFile!=null)
                        imgFile.delete();
                }
            }
        }
        //il documento ritorna dalla firma salvata (firmata)
        else if(requestCode== REQUEST_FIRMA)
        {
            // Only a saved signature (FirmaActivity.RETSAVE) is kept; SalvaDocumento copies these
            // bytes into the header as tesdoc_firma before generating the PDF.
            if(resultCode==FirmaActivity.RETSAVE)
            {
                byte[] img = data.getByteArrayExtra(".firmabmp");
                datitabs.put("tesdoc_firma",img);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both may be null or unused when onCreate ended early, hence the checks; the cursor is
        // closed before the database handle.
        if(settings!=null)settings.close();

        if(db!=null)
            db.closeDatabase();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            Log.d(getLocalClassName(), "Entrata");
        else
            Log.d(getLocalClassName(), "Uscita");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the single save action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_saveonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button goes through the same confirmation dialog as the back key, so
                // neither path finishes without it.
                onBackPressed();
                return true;
            case R.id.action_save:
                // Validation and form reading happen in the task's onPreExecute, the writes in the
                // background; on success the activity finishes with RESULT_OK.
                new SalvaDocumento(SalvaDocumento.ACTION_SAVE).execute();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Never finishes directly. After confirmation, SalvaDocumento in ACTION_BACK mode skips
        // every write, releases the record lock of an existing document and finishes with
        // RESULT_CANCELED; answering No keeps the activity open with its edits.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Attenzione");
        alertDialogBuilder.setMessage("Le modifiche effettuate al documento andranno perse.\n\n Uscire comunque?");
        alertDialogBuilder.setPositiveButton("Si",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                Log.i(getLocalClassName(), "TASTO SI");
                new SalvaDocumento(SalvaDocumento.ACTION_BACK).execute("return");
            }
        });
        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                Log.i(getLocalClassName(), "TASTO NO");
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Classe sincronizza dati per riempire la lista
     */
    private class SyncList extends AsyncTask<String,String,String>
    {
        /**
         * The dialog cannot be dismissed with back; only its button closes it, and that cancels
         * the task so onCancelled runs instead of onPostExecute.
         */
        private ProgressDialog dlg = null;
        private String err=null, mex=null;
        /**
         * Rows read in the background; replaced by an empty list on error or when nothing is
         * found, so the adapter built afterwards always receives a list.
         */
        private ArrayList<MyHashMap> vett = null;
        //Costruttore della classe
        public SyncList()
        {
            //Dialog di attesa x l'utente
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento dati...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SyncList.this.cancel(true);
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dlg.show();
        }
        @Override
        protected String doInBackground(String... args)
        {
            // args[0], when given, keeps only rows whose movmag_descpro contains it; onCreate
            // starts the task with no arguments, so all the document's rows are loaded. A new
            // document returns at once with an empty list.
            String risp = Globs.RET_OK, barcode = Globs.DEF_STRING;
            if(args!=null && args.length>0)
                barcode=args[0];
            //inizializzo il vettore dei dati
            vett = new ArrayList<>();
            //controllo parametri
            if(tesdoc==null || tesdoc.isEmpty()) return Globs.RET_OK;
            //creo le condizioni
            String where = Globs.DEF_STRING;
            where += " @AND movmag_code = '"+tesdoc.getString("tesdoc_code")+"'";
            where += " @AND movmag_date = '"+tesdoc.getDateDB("tesdoc_date")+"'";
            where += " @AND movmag_num = "+tesdoc.getString("tesdoc_num");
            where += " @AND movmag_group = '"+tesdoc.getString("tesdoc_group")+"'";
            where += " @AND movmag_typesogg = "+tesdoc.getString("tesdoc_typesogg");
            where += " @AND movmag_cliforcode = "+tesdoc.getString("tesdoc_cliforcode");
            // Conditions are written with an @AND marker; the first is then turned into WHERE and
            // the rest into AND, e.g. " @AND a = 1 @AND b = 2" becomes " WHERE a = 1 AND b = 2".
            // Rows are read in movmag_riga order.
            if(!barcode.isEmpty()) where += " @AND movmag_descpro LIKE '%" + barcode + "%'";
            where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
            //eseguo la query
            String sql="SELECT * FROM movmag"+where+" ORDER BY movmag_riga ASC";
            // selectQueryVett reports a failure as a first row holding errnum and errmex; those
            // move into err and mex and the list is emptied. A null or empty result counts as no
            // rows, not as an error.
            vett = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);
            if(vett==null || vett.isEmpty() || vett.get(0).containsKey("errmex"))
            {
                if(vett!=null && !vett.isEmpty() && vett.get(0).containsKey("errmex"))
                {
                    err = vett.get(0).getString("errnum");
                    mex = vett.get(0).getString("errmex");
                    risp = Globs.RET_ERROR;
                }
                vett = new ArrayList<>();
            }
            return risp;
        }
        @Override
        protected void onProgressUpdate(String... prg)
        {
            // Progress arrives as tag/value pairs; only the POPMEX tag changes the dialog text.
            String tag = prg[0];
            String val = prg[1];

            if(tag.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(val);
        }
        @Override
        protected void onCancelled()
        {
            if(dlg!=null)
                dlg.dismiss();
            Toast.makeText(context, "Sincronizzazione annullata.", Toast.LENGTH_LONG).show();
            // Even when cancelled an adapter is installed over whatever vett holds, and the
            // adapter turns null into an empty list, so later calls on list_adp have a target.
            list_adp = new MyHashMapAdapter(context, R.layout.rapp_activity_rows, vett);
            ((ListView)findViewById(R.id.list_viaggimov)).setAdapter(list_adp);
            aggiorna_totali();
        }
        @Override
        protected void onPostExecute(String result)
        {
            if(dlg!=null)
                dlg.dismiss();
            //controllo risultato
            if(!result.equalsIgnoreCase(Globs.RET_OK))
            {
                // err defaults to "0" so the message always carries a number; the no-data message
                // is not shown because an empty trip is a valid state.
                if(Globs.checkNullEmpty(err)) err = "0";
                if(mex!=null)
                {
                    if(!mex.equalsIgnoreCase("Nessun dato!"))
                        Toast.makeText(context, "Errore num. " + err + " " + mex, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(context, "Errore generico.", Toast.LENGTH_LONG).show();
            }
            //Riempimento vettori con dati della tabella sincronizzata
            list_adp = new MyHashMapAdapter(context, R.layout.rapp_activity_rows, vett);
            // The adapter is rebuilt on each load, so rows edited on screen before it are
            // replaced; the totals are then recomputed from the new list.
            if(list_adp!=null)
                ((ListView)findViewById(R.id.list_viaggimov)).setAdapter(list_adp);
            aggiorna_totali();

        }
    }

    //Liste personalizzate
    public class MyHashMapAdapter extends BaseAdapter
    {
        private Context mContext = null;
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        /**
         * mData is never null after construction, so the other methods use it without checks. The
         * given list is stored as is, so the list passed in and mData are the same object.
         */
        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data)
        {
            mContext = context;
            mLayInf = LayoutInflater.from(context);
            mLayout = layout;
            mData = data;
            if(mData==null)
                mData = new ArrayList<>();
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

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, since rows carry no stable id here.
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent)
        {
            // Inflates and wires a view on first use and keeps its widgets in a MyViewHolder set
            // as the view tag; a recycled view reuses that holder. Each bind then spreads the
            // row's movmag_descpro fields over the labels and sets row visibility.
            MyViewHolder holder;
            View layout=null;
            MyHashMap row = getItem(pos);
            if(row==null) return convertView;

            //Se sono al primo ciclo
            if(convertView == null)
            {
                layout = mLayInf.inflate(mLayout, null);
                holder = new MyViewHolder();

                holder.row.put("listviaggi_row1",(TableRow)layout.findViewById(R.id.listviaggi_row1));
                holder.row.put("listviaggi_row2",(TableRow)layout.findViewById(R.id.listviaggi_row2));
                holder.row.put("listviaggi_row3",(TableRow)layout.findViewById(R.id.listviaggi_row3));

                holder.txt.put("lbl_listviaggi_sr",(TextView)layout.findViewById(R.id.lbl_listviaggi_sr));
                holder.txt.put("lbl_listviaggi_km",(TextView)layout.findViewById(R.id.lbl_listviaggi_km));
                holder.txt.put("lbl_listviaggi_part",(TextView)layout.findViewById(R.id.lbl_listviaggi_part));
                holder.txt.put("lbl_listviaggi_arr",(TextView)layout.findViewById(R.id.lbl_listviaggi_arr));
                holder.txt.put("lbl_listviaggi_note",(TextView)layout.findViewById(R.id.lbl_listviaggi_note));

                holder.btn.put("btn_listviaggi_del",(Button)layout.findViewById(R.id.btn_listviaggi_del));

                layout.setTag(holder);

                // The listener is attached once per inflated view and reads its row from the
                // button's tag at click time, not from pos, which would go stale when the view is
                // reused.
                holder.btn.get("btn_listviaggi_del").setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final MyHashMap row = (MyHashMap) v.getTag();
                        if(row==null)return;

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Attenzione");
                        alertDialogBuilder.setMessage("Confermi l'eliminazione del viaggio selezionato?");
                        alertDialogBuilder.setPositiveButton("Si",new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int which)
                            {
                                Log.i(getLocalClassName(), "TASTO SI");
                                //la vista puo' essere riciclata: elimino la riga collegata al pulsante
                                list_adp.deleteRow(mData.indexOf(row));
                            }
                        });
                        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int which)
                            {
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
                layout = convertView;
                holder = (MyViewHolder) layout.getTag();
            }

            // Field order in movmag_descpro: index 0 to sr, 1 to km, 2 to part, 3 to arr, 4 to
            // note; any field past the fifth is ignored.
            String[] descpro = row.getString("movmag_descpro").split(GlobsTrasp.TRASPCAMPI_SEP, -2);
            for(int i=0;i<descpro.length;i++)
            {
                if(i==0)
                    holder.txt.get("lbl_listviaggi_sr").setText(descpro[i]);
                else if(i==1)
                    holder.txt.get("lbl_listviaggi_km").setText(descpro[i]);
                else if(i==2)
                    holder.txt.get("lbl_listviaggi_part").setText(descpro[i]);
                else if(i==3)
                    holder.txt.get("lbl_listviaggi_arr").setText(descpro[i]);
                else if(i==4)
                    holder.txt.get("lbl_listviaggi_note").setText(descpro[i]);

            }

            // The first table row is hidden when both sr and km are empty and the third when note
            // is empty; the second row is always left visible.
            if(holder.txt.get("lbl_listviaggi_sr").getText().toString().isEmpty() && holder.txt.get("lbl_listviaggi_km").getText().toString().isEmpty())
                holder.row.get("listviaggi_row1").setVisibility(View.GONE);
            else
                holder.row.get("listviaggi_row1").setVisibility(View.VISIBLE);
            if(holder.txt.get("lbl_listviaggi_note").getText().toString().isEmpty())
                holder.row.get("listviaggi_row3").setVisibility(View.GONE);
            else
                holder.row.get("listviaggi_row3").setVisibility(View.VISIBLE);


            // Reset on every bind, so after recycling the button points at the row currently
            // displayed.
            holder.btn.get("btn_listviaggi_del").setTag(row);
            return layout;
        }

        /**
         * Returns the live list, so aggiorna_totali and SalvaDocumento read the rows exactly as
         * shown, edits included.
         */
        public ArrayList<MyHashMap> getVettData()
        {
            return mData;
        }

        /**
         * Null or empty rows are dropped. A null, negative or out-of-range position appends, any
         * other inserts before pos; e.g. pos 0 puts the row first. Every change redraws the list
         * and recomputes the totals.
         */
        public void insertRow(Integer pos,MyHashMap row)
        {
            if(row==null || row.isEmpty())
                return;
            if(pos==null || pos<0 || pos>=mData.size())
                mData.add(row);
            else
                mData.add(pos, row);
            notifyDataSetChanged();
            aggiorna_totali();
        }

        /**
         * Replaces the row in place; an invalid position or an empty row leaves the list and the
         * totals unchanged.
         */
        public void updateRow(Integer pos,MyHashMap row)
        {
            if(row==null || row.isEmpty() || pos==null || pos<0 || pos>=mData.size())
                return;
            mData.set(pos,row);
            notifyDataSetChanged();
            aggiorna_totali();
        }

        /**
         * Out-of-range positions, including the -1 that indexOf gives for a row no longer in the
         * list, are ignored.
         */
        public void deleteRow(int pos)
        {
            if(pos<0 || pos>=mData.size())
                return;
            mData.remove(pos);
            notifyDataSetChanged();
            aggiorna_totali();
        }

        public void delAllRow()
        {
            // Empties the shared list in place, so anything holding the list sees it empty as
            // well.
            mData.clear();
            notifyDataSetChanged();
            aggiorna_totali();
        }

    }
    /**
     * Holds the widgets of one inflated row by id name, so getView skips findViewById on recycled
     * views.
     */
    private static class MyViewHolder
    {
        HashMap<String, TableRow> row = new HashMap<>();
        HashMap<String, TextView> txt = new HashMap<>();
        HashMap<String, Button> btn = new HashMap<>();
    }

    /**
     * Classe per sincronizzare i campi con il database
     * ( lista doc passato )
     */
    private class TaskSettacampi extends AsyncTask<String,String,String>
    {
        /**
         * Same non-cancelable dialog as in SyncList: only its button stops the task.
         */
        private ProgressDialog dlg = null;
        private String err=null, mex=null;
        /**
         * True only for the first run from onCreate: the background step then looks up linked
         * records that are missing and onPostExecute fills the header fields. False only redraws
         * the lookup labels.
         */
        private boolean intro;
        /**
         * Result of the latest lookup; it is stored in datitabs only when it is non-empty and
         * carries no errmex.
         */
        private MyHashMap values = null;
        //Costruttore della classe
        public TaskSettacampi(boolean intro)
        {
            this.intro = intro;
            //Dialog di attesa x l'utente
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento dati...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    TaskSettacampi.this.cancel(true);
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            //resetto i campi collegati al soggetto
            TextView lbl = (TextView) findViewById(R.id.lbl_titclifor);
            // The subject labels are cleared first and filled again in onPostExecute only when
            // datitabs holds a subject, so a document without one shows "nessuno".
            lbl.setText("Soggetto: nessuno");
            TextView txt = (TextView) findViewById(R.id.txt_cliforcode);
            txt.setText(Globs.DEF_STRING);

            dlg.show();
        }
        @Override
        protected String doInBackground(String... args)
        {
            String risp = Globs.RET_OK;

            // Lookups fill only entries still missing from datitabs, so a subject passed in the
            // intent as .clifor is kept and no query is made for it.
            if (intro==true)
            {
                if(tesdoc!=null)
                {
                    //controllo tesdoc_typesogg se diverso da 2 allora recupero l'anagrafica
                    if(datitabs.getMyHashMap("clifor_code") == null && !tesdoc.getInt("tesdoc_typesogg").equals(2))
                    {
                        //recupero dati del soggetto
                        //creo la condizione di ricerca
                        String where = Globs.DEF_STRING;
                        where += " @AND clifor_codetype = "+tesdoc.getInt("tesdoc_typesogg");
                        where += " @AND clifor_code = "+tesdoc.getInt("tesdoc_cliforcode");

                        where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                        // The subject is found by type and code from the header; headers of
                        // subject type 2 skip this lookup as they have no subject.
                        values = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM clifor"+where);
                        if(values!=null && !values.isEmpty() && !values.containsKey("errmex"))
                            datitabs.put("clifor_code",values);
                    }

                    if(datitabs.getMyHashMap("tabcond_code") == null && !tesdoc.getString("tesdoc_conducen").isEmpty())
                    {
                        //recupero dati autista
                        //creo la condizione di ricerca
                        String where = Globs.DEF_STRING;
                        where += " @AND tabcond_code = '"+tesdoc.getString("tesdoc_conducen")+"'";

                        where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                        // Driver and vehicle are looked up by the codes stored in the header, and
                        // only when those codes are non-empty.
                        values = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabcond"+where);
                        if(values!=null && !values.isEmpty() && !values.containsKey("errmex"))
                            datitabs.put("tabcond_code",values);
                    }
                    if(datitabs.getMyHashMap("traspmezzi_code") == null && !tesdoc.getString("tesdoc_codemezzo").isEmpty())
                    {
                        //recupero dati mezzo
                        //creo la condizione di ricerca
                        String where = Globs.DEF_STRING;
                        where += " @AND traspmezzi_code = '"+tesdoc.getString("tesdoc_codemezzo")+"'";

                        where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                        values = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM traspmezzi"+where);
                        if(values!=null && !values.isEmpty() && !values.containsKey("errmex"))
                            datitabs.put("traspmezzi_code",values);
                    }

                }
                else if(!Globs.UTENTE.getString("utenti_codage").isEmpty())
                {
                    //recupero dati autista
                    //creo la condizione di ricerca
                    String where = Globs.DEF_STRING;
                    where += " @AND tabcond_code = '"+Globs.UTENTE.getString("utenti_codage")+"'";

                    where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                    // For a new document the driver defaults to the tabcond record whose code
                    // equals the current user's utenti_codage, when that is set.
                    values = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabcond"+where);
                    if(values!=null && !values.isEmpty() && !values.containsKey("errmex"))
                        datitabs.put("tabcond_code",values);
                }

            }

            // risp stays RET_OK: a failed lookup just leaves its entry unset, and checkDati asks
            // for a missing driver or vehicle at save time.
            return risp;
        }
        @Override
        protected void onProgressUpdate(String... prg)
        {
            String tag = prg[0];
            String val = prg[1];

            if(tag.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(val);
        }
        @Override
        protected void onCancelled()
        {
            // A cancelled run leaves the labels cleared by onPreExecute; datitabs keeps whatever
            // was stored before.
            if(dlg!=null)
                dlg.dismiss();
            Toast.makeText(context, "Sincronizzazione annullata.", Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result)
        {
            if(dlg!=null)
                dlg.dismiss();
            //controllo risultato
            if(!result.equalsIgnoreCase(Globs.RET_OK))
            {
                if(Globs.checkNullEmpty(err)) err = "0";
                if(mex!=null)
                {
                    if(!mex.equalsIgnoreCase("Nessun dato!"))
                        Toast.makeText(context, "Errore num. " + err + " " + mex, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(context, "Errore generico.", Toast.LENGTH_LONG).show();
            }

            // On the first run the form takes the header's date, group and notes; for a new
            // document the date field gets today's date.
            if(intro)
            {
                if(tesdoc!=null)
                {
                    TextView lbl;
                    lbl = ((TextView)findViewById(R.id.txt_tesdoc_date));
                    lbl.setText(Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,tesdoc.getDateDB("tesdoc_date")));
                    lbl = ((TextView)findViewById(R.id.txt_tesdoc_num));
                    // txt_tesdoc_num shows tesdoc_group; SalvaDocumento later reads the field back
                    // into datitabs as tesdoc_group.
                    lbl.setText(tesdoc.getString("tesdoc_group"));
                    EditText txt = (EditText) findViewById(R.id.txa_tesdoc_annotazioni_1);
                    txt.setText(tesdoc.getString("tesdoc_annotazioni_1"));
                }
                else
                {
                    TextView lbl;
                    //se nuovo documento popolo la data con quella corrente
                    lbl = ((TextView)findViewById(R.id.txt_tesdoc_date));
                    lbl.setText(Globs.getCurrDateTime(Globs.DATE_VIS,Globs.TYPE_DATE));
                }
            }
            if(datitabs!=null && datitabs.getMyHashMap("clifor_code")!=null)
            {
                TextView txt = (TextView) findViewById(R.id.lbl_titclifor);
                // Whenever a subject is present, its clifor_codlis is copied into datitabs
                // alongside the labels.
                txt.setText("Soggetto: "+datitabs.getMyHashMap("clifor_code").getString("clifor_code")+" - "+datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));
                txt = (TextView) findViewById(R.id.txt_cliforcode);
                txt.setText(datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));
                //recupero il listino dall'anagrafica
                datitabs.put("clifor_codlis",datitabs.getMyHashMap("clifor_code").getString("clifor_codlis"));
            }
            if(datitabs!=null && datitabs.getMyHashMap("tabcond_code")!=null)
            {
                TextView txt = (TextView) findViewById(R.id.txt_autistacode);
                txt.setText(datitabs.getMyHashMap("tabcond_code").getString("tabcond_cognome")+" "+datitabs.getMyHashMap("tabcond_code").getString("tabcond_nome"));
            }
            if(datitabs!=null && datitabs.getMyHashMap("traspmezzi_code")!=null)
            {
                TextView txt = (TextView) findViewById(R.id.txt_mezzocode);
                txt.setText(datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_descript"));
            }

        }
    }


    /**
     * Classe salvataggio dati nel database documento
     */
    private class SalvaDocumento extends AsyncTask<String,String,String>
    {
        /**
         * ACTION_SAVE validates and writes everything; ACTION_BACK writes nothing and only
         * releases the record lock before closing.
         */
        public static final int ACTION_SAVE = 0;
        public static final int ACTION_BACK = 1;
        private ProgressDialog dlg = null;
        private int act = 0;
        /**
         * True only while a new header exists in memory but has not been inserted; onPostExecute
         * then drops tesdoc on error, so the next save numbers the document again.
         */
        private boolean docnuovo = false;
        /**
         * err and mex carry the message shown by onPostExecute or onCancelled; set only on the
         * background thread before the task ends.
         */
        private String err=null, mex=null;
        //Costruttore della classe
        public SalvaDocumento(int act)
        {
            this.act=act;
            //Dialog di attesa x l'utente
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Salvataggio documento...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SalvaDocumento.this.cancel(true);
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            //salvare il documento
            if(act==ACTION_SAVE)
            {
                // Validation runs here on the UI thread, where views and toasts are reachable;
                // cancelling makes doInBackground return at once and sends the end to onCancelled,
                // which shows nothing because mex is still null.
                if(!checkDati())
                {
                    cancel(true);
                    return;
                }
                // Form values are copied into datitabs here because views must not be read from
                // the background thread; the notes are stored as the field's Editable.
                datitabs.put("tesdoc_date", ((TextView)findViewById(R.id.txt_tesdoc_date)).getText().toString());
                datitabs.put("tesdoc_group", ((TextView)findViewById(R.id.txt_tesdoc_num)).getText().toString());
                datitabs.put("tesdoc_annotazioni_1", ((EditText)findViewById(R.id.txa_tesdoc_annotazioni_1)).getText());
            }
            if(dlg!=null)
                dlg.show();
        }
        @Override
        protected String doInBackground(String... args)
        {
            String risp = Globs.RET_OK;
            // Covers a cancel requested in onPreExecute or by the dialog button before any write
            // starts.
            if(isCancelled()==true)return Globs.RET_CANCEL;

            //in uscita senza salvataggio non scrivo nulla
            if(act==ACTION_SAVE)
            {
                // Default message for failures that return without setting their own, such as
                // updateQuery, deleteMovmag or the stock reversal.
                err = "KO";
                mex = "Errore invio comandi al server.";
                //controllo le tabelle documento e causale
                if(tabdoc==null||tabdoc.isEmpty())
                {
                    err = "KO";
                    mex = "Errore lettura tabella documenti!";
                    return Globs.RET_ERROR;
                }
                if(causmag==null||causmag.isEmpty())
                {
                    err = "KO";
                    mex = "Errore lettura tabella causali di magazzino!";
                    return Globs.RET_ERROR;
                }
                //righe del documento a video
                ArrayList<MyHashMap> myVetRow = null;

                // Existing document: the key conditions come from tesdoc as loaded, which the
                // screen cannot change since date and number are disabled.
                if(tesdoc!=null && !tesdoc.isEmpty())
                {
                    //E' documento gia' esistente, aggiorno la testata
                    //creo la condizione di ricerca
                    String where = Globs.DEF_STRING;
                    where += " @AND tesdoc_code = '"+tesdoc.getString("tesdoc_code")+"'";
                    where += " @AND tesdoc_date = '"+tesdoc.getString("tesdoc_date")+"'";
                    where += " @AND tesdoc_num = "+tesdoc.getInt("tesdoc_num");
                    where += " @AND tesdoc_group = '"+tesdoc.getString("tesdoc_group")+"'";
                    where += " @AND tesdoc_typesogg = "+tesdoc.getInt("tesdoc_typesogg");
                    where += " @AND tesdoc_cliforcode = "+tesdoc.getInt("tesdoc_cliforcode");
                    where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                    //rimuovo dal vettore della testata le chiavi sulla testata tabellari
                    ArrayList<String> toberemoved = new ArrayList<>();
                    // Only keys with the tesdoc_ prefix are kept, so updateQuery writes header
                    // columns only.
                    for (String el: tesdoc.keySet())
                    {
                        //se non contiene la stringa alloro rimuovilo
                        if(!el.startsWith("tesdoc_"))
                            toberemoved.add(el);
                    }
                    tesdoc.keySet().removeAll(toberemoved);
                    //aggiorno i dati tabellari dal datitabs al tesdoc
                    if(datitabs.getMyHashMap("clifor_code")!=null)
                    {
                        tesdoc.put("tesdoc_clifordesc",datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));
                        tesdoc.put("tesdoc_raggrddt",datitabs.getMyHashMap("clifor_code").getInt("clifor_raggrddt"));
                    }
                    // Read without null checks because checkDati required both driver and vehicle
                    // before the task started.
                    tesdoc.put("tesdoc_conducen",datitabs.getMyHashMap("tabcond_code").getString("tabcond_code"));
                    tesdoc.put("tesdoc_codemezzo",datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_code"));
                    //Aggiorno dati per trasporti
                    tesdoc.put("tesdoc_impiva",Globs.DEF_DOUBLE);
                    // Value, quantity and weight totals are reset to the default on every save of
                    // an existing document.
                    tesdoc.put("tesdoc_impdoc",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totcolli",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpezzi",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesonetto",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesolordo",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_annotazioni_1",datitabs.getString("tesdoc_annotazioni_1"));
                    tesdoc.put("tesdoc_utlastagg",Globs.UTENTE.getString("utenti_name"));
                    tesdoc.put("tesdoc_dtlastagg",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATETIME));
                    // A failed update returns with the default error text set above and leaves the
                    // rows untouched.
                    if(!MySQL.updateQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "tesdoc", tesdoc, where, true))
                        return Globs.RET_ERROR;
                    //Leggo movimenti di magazzino del documento x ristornare la giacenza di magazzino prima di aggiornare i movmag
                    where = Globs.DEF_STRING;
                    where += " @AND movmag_code = '"+tesdoc.getString("tesdoc_code")+"'";
                    where += " @AND movmag_date = '"+tesdoc.getString("tesdoc_date")+"'";
                    where += " @AND movmag_num = "+tesdoc.getInt("tesdoc_num");
                    where += " @AND movmag_group = '"+tesdoc.getString("tesdoc_group")+"'";
                    where += " @AND movmag_typesogg = "+tesdoc.getInt("tesdoc_typesogg");
                    where += " @AND movmag_cliforcode = "+tesdoc.getInt("tesdoc_cliforcode");
                    where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                    //eseguo la query
                    String sql = "SELECT * FROM movmag"+where+" ORDER BY movmag_riga";
                    // The old rows are read before deleteMovmag so their quantities can be
                    // reversed out of stock; an errmex answer is treated as no rows.
                    ArrayList<MyHashMap> vetmovmaginit = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);
                    if(vetmovmaginit!=null && !vetmovmaginit.isEmpty() && vetmovmaginit.get(0).containsKey("errmex"))
                        vetmovmaginit=null;
                    //Elimino movimenti di magazzino del documento
                    if(!Gest_Mag.deleteMovmag(tesdoc))
                        return Globs.RET_ERROR;
                    //ristorno le giacenze dei movimenti precedenti
                    if(!Gest_Mag.scriviGiacen(causmag,tabdoc,vetmovmaginit,true))
                        return Globs.RET_ERROR;

                    // The stock and lot reversals pass true, the opposite of the final writes
                    // below that pass false; either failure stops the save. A failed risk
                    // recalculation only changes mex and does not stop it.
                    if(!Gest_Mag.scriviGialot(causmag,vetmovmaginit,true))
                        return Globs.RET_ERROR;

                    //ricalcolo rischio finanziario del cliente
                    if(!Gest_Mag.scriviRischioClifor(tesdoc,pardoc,true))
                        mex="Errore nel ripristino del rischio finanziario del soggetto!";

                }
                else
                {
                    //E' un nuovo documento procedo al recupero del num doc
                    MyHashMap currProt = Gest_Mag.getLastCurrProt(tabdoc.getString("tabdoc_codeprot"), Globs.getCampoData(1, datitabs.getString("tesdoc_date")), getIntent().getStringExtra(".tesdoc_code"));
                    // The next number comes from the protocol in tabdoc_codeprot, for the date
                    // part also used as the year by the date picker and the document code from the
                    // intent; an empty or errmex answer aborts before anything is written.
                    if (currProt == null || currProt.isEmpty()||currProt.containsKey("errmex"))
                    {
                        err = "KO";
                        mex = "Errore lettura tabella dei protocolli!";
                        return Globs.RET_ERROR;
                    }
                    //salvataggio testata del documento
                    tesdoc = new MyHashMap();
                    // Set before the header is filled so that any return before the insert makes
                    // onPostExecute discard it.
                    docnuovo = true;
                    //AGGIORNAMENTO DATI TAB. TESTATA DOCUMENTO A PARTIRE DALLE ACTIVITY PRECEDENTI
                    tesdoc.put("tesdoc_code", getIntent().getStringExtra(".tesdoc_code"));
                    tesdoc.put("tesdoc_date",datitabs.getDateDB("tesdoc_date"));
                    // Number and group come from the protocol's current values; setLastProt
                    // records the number only after the header is inserted.
                    tesdoc.put("tesdoc_num",currProt.getInt("tabprot_currprotint"));
                    tesdoc.put("tesdoc_group",currProt.getString("tabprot_currprotstr"));
                    tesdoc.put("tesdoc_typesogg",causmag.getInt("causmag_typesogg"));
                    //aggiungo il codice e descrizione cliente
                    tesdoc.put("tesdoc_cliforcode",Globs.DEF_INT);//da applicare il default dopo
                    // Without a subject the code stays at the default and the description empty,
                    // which the duplicate check below also uses.
                    if(datitabs.getMyHashMap("clifor_code")!=null)
                        tesdoc.put("tesdoc_cliforcode",datitabs.getMyHashMap("clifor_code").getInt("clifor_code"));
                    tesdoc.put("tesdoc_clifordesc",Globs.DEF_STRING);//da applicare il default dopo
                    if(datitabs.getMyHashMap("clifor_code")!=null)
                        tesdoc.put("tesdoc_clifordesc",datitabs.getMyHashMap("clifor_code").getString("clifor_ragsoc"));
                    tesdoc.put("tesdoc_art73",false);
                    // Only for subject type 0, and only when the company record is loaded, is
                    // tesdoc_art73 taken from azienda_art73numdoc.
                    if(tesdoc.getInt("tesdoc_typesogg").equals(0) && Globs.AZIENDA!=null)
                        tesdoc.put("tesdoc_art73",Globs.AZIENDA.getBoolean("azienda_art73numdoc"));
                    tesdoc.put("tesdoc_copiedoc",pardoc.getInt("pardoc_copiedoc"));
                    //AGGIORNAMENTO DATI TAB. CLIFOR
                    if(datitabs.getMyHashMap("clifor_code")!=null)
                    {
                        // When pardoc gives the default copy count, the subject's own
                        // clifor_copiedoc is used instead.
                        if(tesdoc.getInt("tesdoc_copiedoc").equals(Globs.DEF_INT))
                            tesdoc.put("tesdoc_copiedoc",datitabs.getMyHashMap("clifor_code").getInt("clifor_copiedoc"));
                        tesdoc.put("tesdoc_codemepa",datitabs.getMyHashMap("clifor_code").getString("clifor_ftelcode"));
                        tesdoc.put("tesdoc_raggrddt",datitabs.getMyHashMap("clifor_code").getInt("clifor_raggrddt"));
                        tesdoc.put("tesdoc_codage",datitabs.getMyHashMap("clifor_code").getString("clifor_codage"));
                        tesdoc.put("tesdoc_codpag",datitabs.getMyHashMap("clifor_code").getString("clifor_codpag"));

                        tesdoc.put("tesdoc_dtdecpag",tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_coddes_1",datitabs.getMyHashMap("clifor_code").getString("clifor_coddes"));
                        tesdoc.put("tesdoc_coddes_2", Globs.DEF_STRING);
                        tesdoc.put("tesdoc_descdes_1",Globs.DEF_STRING);
                        tesdoc.put("tesdoc_descdes_2",Globs.DEF_STRING);
                        tesdoc.put("tesdoc_codvett_1",datitabs.getMyHashMap("clifor_code").getString("clifor_codvet_1"));
                        tesdoc.put("tesdoc_codvett_2",datitabs.getMyHashMap("clifor_code").getString("clifor_codvet_2"));

                        tesdoc.put("tesdoc_escpagdoc_1",datitabs.getMyHashMap("clifor_code").getInt("clifor_escpag_1"));
                        tesdoc.put("tesdoc_escpagdoc_2",datitabs.getMyHashMap("clifor_code").getInt("clifor_escpag_2"));

                        tesdoc.put("tesdoc_addspedoc",datitabs.getMyHashMap("clifor_code").getBoolean("clifor_addspe"));
                        tesdoc.put("tesdoc_codesivadoc",datitabs.getMyHashMap("clifor_code").getString("clifor_codesiva"));

                        tesdoc.put("tesdoc_codpordoc",datitabs.getMyHashMap("clifor_code").getString("clifor_codpor"));
                        tesdoc.put("tesdoc_codspedoc",datitabs.getMyHashMap("clifor_code").getString("clifor_codspe"));

                        tesdoc.put("tesdoc_valutadoc",datitabs.getMyHashMap("clifor_code").getString("clifor_valuta"));
                        tesdoc.put("tesdoc_valcambiodoc",Globs.DEF_DOUBLE);
                    }
                    // Amounts and the delivery and order dates start at their defaults.
                    tesdoc.put("tesdoc_impiva",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_impdoc",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_imppag",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_imppag_mm",Globs.DEF_INT);
                    tesdoc.put("tesdoc_imppag_cc",Globs.DEF_INT);
                    tesdoc.put("tesdoc_imppag_ss",Globs.DEF_INT);
                    tesdoc.put("tesdoc_ritimporto",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_bolloflag",false);
                    tesdoc.put("tesdoc_bolloimpo",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_dtcons_1",Globs.DEF_DATE);
                    tesdoc.put("tesdoc_dtcons_2",Globs.DEF_DATE);
                    tesdoc.put("tesdoc_dtconford",Globs.DEF_DATE);
                    tesdoc.put("tesdoc_dtconfevas",Globs.DEF_DATE);

                    //copio i dati di default dai parametri documento
                    tesdoc.put("tesdoc_conducen",pardoc.getString("pardoc_conducen"));
                    // The driver defaults to pardoc_conducen and is replaced by the selected one,
                    // which checkDati requires before saving.
                    if(datitabs.getMyHashMap("tabcond_code")!=null)
                        tesdoc.put("tesdoc_conducen",datitabs.getMyHashMap("tabcond_code").getString("tabcond_code"));
                    tesdoc.put("tesdoc_codemezzo",Globs.DEF_STRING);
                    if(datitabs.getMyHashMap("traspmezzi_code")!=null)
                        tesdoc.put("tesdoc_codemezzo",datitabs.getMyHashMap("traspmezzi_code").getString("traspmezzi_code"));
                    tesdoc.put("tesdoc_aspettobeni",pardoc.getString("pardoc_aspettobeni"));
                    tesdoc.put("tesdoc_traspcaus",pardoc.getString("pardoc_traspcaus"));
                    //blocco data e ora trasporto
                    if(pardoc.getInt("pardoc_dttrasp").equals(0))
                    {
                        // pardoc_dttrasp selects the transport date: 0 leaves date and time at
                        // default, 1 uses the document date with the current time, 2 uses today;
                        // any other value sets neither key. pardoc_dtritmerce below follows the
                        // same pattern.
                        tesdoc.put("tesdoc_dttrasp",Globs.DEF_DATE);
                        tesdoc.put("tesdoc_timetrasp",Globs.DEF_TIME);
                    }
                    else if(pardoc.getInt("pardoc_dttrasp").equals(1))
                    {
                        //documento
                        tesdoc.put("tesdoc_dttrasp",tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_timetrasp",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
                    }
                    else if(pardoc.getInt("pardoc_dttrasp").equals(2))
                    {
                        //oggi
                        tesdoc.put("tesdoc_dttrasp",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATE));
                        tesdoc.put("tesdoc_timetrasp",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
                    }
                    //blocco data e ora ritorno merce
                    if(pardoc.getInt("pardoc_dtritmerce").equals(0))
                    {
                        tesdoc.put("tesdoc_dtritmerce",Globs.DEF_DATE);
                        tesdoc.put("tesdoc_timeritmerce",Globs.DEF_TIME);
                    }
                    else if(pardoc.getInt("pardoc_dtritmerce").equals(1))
                    {
                        //documento
                        tesdoc.put("tesdoc_dtritmerce",tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_timeritmerce",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
                    }
                    else if(pardoc.getInt("pardoc_dtritmerce").equals(2))
                    {
                        //oggi
                        tesdoc.put("tesdoc_dtritmerce",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATE));
                        tesdoc.put("tesdoc_timeritmerce",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
                    }

                    //AGGIORNAMENTO DATI TAB. TOTALI COLLI/PESO/ECC
                    tesdoc.put("tesdoc_totcolli",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpezzi",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesonetto",Globs.DEF_DOUBLE);
                    tesdoc.put("tesdoc_totpesolordo",Globs.DEF_DOUBLE);

                    //imposto la causale di magazzino
                    tesdoc.put("tesdoc_codmovmag",tabdoc.getString("tabdoc_codecausmag"));

                    //AGGIORNAMENTO DATI TAB. doc di riferimento
                    if(!tabdoc.getInt("tabdoc_typedoc").equals(5))
                    {
                        // Unless tabdoc_typedoc is 5, the document's reference fields point to
                        // itself.
                        tesdoc.put("tesdoc_rifdoccode",tesdoc.getString("tesdoc_code"));
                        tesdoc.put("tesdoc_rifdocdate",tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_rifdocnum",tesdoc.getInt("tesdoc_num"));
                        tesdoc.put("tesdoc_rifdocgroup",tesdoc.getString("tesdoc_group"));
                    }
                    //AGGIORNAMENTO DATI DI GENERAZIONE DOC
                    tesdoc.put("tesdoc_gendoccode",Globs.DEF_STRING);
                    tesdoc.put("tesdoc_gendocdate", Globs.DEF_DATE);
                    tesdoc.put("tesdoc_gendocnum", Globs.DEF_INT);
                    tesdoc.put("tesdoc_gendocgroup",Globs.DEF_STRING);
                    // tesdoc_imppag was set to the default just above, so only pardoc_flagcontab
                    // decides whether the accounting fields are added.
                    if(pardoc.getBoolean("pardoc_flagcontab") || !tesdoc.getDouble("tesdoc_imppag").equals(Globs.DEF_DOUBLE))
                    {
                        //AGGIORNAMENTO CAUSALE CONTABILE
                        tesdoc.put("tesdoc_causconta",tabdoc.getString("tabdoc_codecauscon"));
                        //AGGIORNAMENTO DATI DI REGISTRAZIONE CONTABILE
                        tesdoc.put("tesdoc_dtregcon",Globs.DEF_DATE);
                        tesdoc.put("tesdoc_numregcon",Globs.DEF_INT);
                        tesdoc.put("tesdoc_dtcompetenza",tesdoc.getString("tesdoc_date"));
                        tesdoc.put("tesdoc_codregiva",Globs.DEF_STRING);
                    }
                    if(pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(3))
                        tesdoc.put("tesdoc_ivacompresa",true);
                    else
                        tesdoc.put("tesdoc_ivacompresa",false);
                    //AGGIORNAMENTO DATI ESTERNI DI QUESTA FINESTRA
                    tesdoc.put("tesdoc_annotazioni_1",datitabs.getString("tesdoc_annotazioni_1"));
                    tesdoc.put("tesdoc_utlastagg",Globs.UTENTE.getString("utenti_name"));
                    tesdoc.put("tesdoc_dtlastagg",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATETIME));

                    //verifico che il documento non sia già esistente
                    //creo le condizioni
                    String where = Globs.DEF_STRING;
                    where += " @AND tesdoc_code = '"+tesdoc.getString("tesdoc_code")+"'";
                    where += " @AND tesdoc_date = '"+tesdoc.getString("tesdoc_date")+"'";
                    where += " @AND tesdoc_num = "+tesdoc.getInt("tesdoc_num");
                    where += " @AND tesdoc_group = '"+tesdoc.getString("tesdoc_group")+"'";
                    where += " @AND tesdoc_typesogg = "+tesdoc.getInt("tesdoc_typesogg");
                    where += " @AND tesdoc_cliforcode = "+tesdoc.getInt("tesdoc_cliforcode");
                    where = !where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where;
                    // The six key fields are checked for an existing header first; a match aborts
                    // so one number is not used twice for the same subject.
                    MyHashMap values = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tesdoc"+where);
                    if(values!=null && !values.isEmpty() && !values.containsKey("errmex"))
                    {
                        err = "KO";
                        mex = "Errore, esiste già un documento con lo stessi data e"+
                                " numero per il cliente selezionato!";
                        return Globs.RET_ERROR;
                    }
                    //inserisco testata doc
                    if(!MySQL.insertQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "tesdoc", tesdoc, true))
                        return Globs.RET_ERROR;
                    // From here the header is in the database, so a later failure must keep
                    // tesdoc: a retry then takes the update path above. The protocol is advanced
                    // only after the insert, so a failed insert leaves the number unused.
                    docnuovo = false;

                    //aggiorno protocollo di testata doc
                    if(!Gest_Mag.setLastProt(currProt.getString("tabprot_code"), currProt.getString("tabprot_anno"), tesdoc.getInt("tesdoc_num"), false))
                    {
                        err = "KO";
                        mex = "Errore aggiornamento ultimo protocollo di numerazione documento!";
                        return Globs.RET_ERROR;
                    }
                }
                //Leggo la vettore delle righe a video
                myVetRow = list_adp.getVettData();
                //Scrivo movimenti di magazzino documento
                if(!Gest_Mag.scriviMovmag(tesdoc, causmag, myVetRow))
                {
                    // The on-screen rows are written as movmag rows for the header, then applied
                    // to stock and lot stock with the flag false; each step that fails stops here
                    // with its own message.
                    err = "KO";
                    mex = "Errore salvataggio movimenti di magazzino!";
                    return Globs.RET_ERROR;
                }
                //Scrivo giacenze a partire del movimento di magazzino del documento
                if(!Gest_Mag.scriviGiacen(causmag, tabdoc, myVetRow, false))
                {
                    err = "KO";
                    mex = "Errore salvataggio giacenze degli articoli di magazzino!";
                    return Globs.RET_ERROR;
                }
                //Scrivo giacenze di lotto a partire delle giacenze degli articoli di magazzino del documento
                if(!Gest_Mag.scriviGialot(causmag, myVetRow, false))
                {
                    err = "KO";
                    mex = "Errore salvataggio giacenze dei lotti di magazzino!";
                    return Globs.RET_ERROR;
                }

                //Ricalcola rischio finanziario del cliente
                if(!Gest_Mag.scriviRischioClifor(tesdoc, pardoc, false))
                {
                    // A failed risk update sets err and mex but does not return, so the PDF is
                    // still built and the result stays RET_OK.
                    err = "KO";
                    mex = "Errore in aggiornamento del rischio finanziario del soggetto!";
                }
                // Reaches the dialog through onProgressUpdate on the UI thread before the PDF step
                // starts.
                publishProgress("POPMEX", "Generazione file PDF...");

                //genero il PDF del documento con la firma
                tesdoc.put("tesdoc_firma", datitabs.getBytes("tesdoc_firma"));
                // The PDF is generated from the saved header including any signature bytes from
                // FirmaActivity; a null result aborts with StampaDOC's own message and takes the
                // signature back out of the header.
                StampaDOC stamp = new StampaDOC(context, db, StampaDOC.ACTION_NULL, tesdoc, true, true);
                if (stamp.creaPDF(null) == null)
                {
                    tesdoc.remove("tesdoc_firma");
                    err = "KO";
                    mex = stamp.getErrMex();
                    return Globs.RET_ERROR;
                }
            }

            //il documento si chiude: libero il lock preso dalla lista all'apertura
            if(tesdoc!=null && !tesdoc.isEmpty())
                Lockrec.freeLockRecord(Database.DBAZI_NAME, "tesdoc"+tesdoc.getString("tesdoc_code")+tesdoc.getString("tesdoc_date")+tesdoc.getString("tesdoc_num")+
                        tesdoc.getString("tesdoc_group")+tesdoc.getString("tesdoc_typesogg")+tesdoc.getString("tesdoc_cliforcode"));

            // ACTION_BACK arrives here directly. The lock key freed above is "tesdoc" followed by
            // code, date, num, group, typesogg and cliforcode joined without separators, so those
            // values must match the ones the lock was taken with.
            return risp;
        }
        @Override
        protected void onProgressUpdate(String... prg)
        {
            // dlg is null once onPostExecute has run, so a late progress call is ignored.
            if(dlg==null)return;

            String tag = prg[0];
            String val = prg[1];

            if(tag.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(val);
        }
        @Override
        protected void onCancelled()
        {
            if(dlg!=null)
                dlg.dismiss();
            // Shows only a message set before cancelling; a cancel from checkDati has none,
            // because checkDati already showed its own toast.
            if(!Globs.checkNullEmpty(mex))
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result)
        {
            if(dlg!=null)
            {
                dlg.dismiss();
                // Cleared so onProgressUpdate does nothing after this point.
                dlg = null;
            }
            //controllo risultato
            if(!result.equalsIgnoreCase(Globs.RET_OK))
            {
                //errore su salvataggio
                if(docnuovo)
                    tesdoc = null;
                // On error the activity stays open for another attempt; a header that was never
                // inserted is discarded just above, so the retry numbers it again.
                Toast.makeText(context, "Errore " + err + " " + mex, Toast.LENGTH_LONG).show();
                return;
            }
            //processo di salvataggio effettuato
            if(act==ACTION_SAVE)
            {
                // A successful save closes with RESULT_OK and this class's name as .lanciatoDa,
                // the same way children report back to this activity.
                Intent myIntent = new Intent();
                myIntent.putExtra(".lanciatoDa", getLocalClassName());
                setResult(RESULT_OK, myIntent);
                finish();
            }
            //uscita senza salvataggio
            else if(act==ACTION_BACK)
            {
                //ritorno esci
                Intent myIntent = new Intent();
                myIntent.putExtra(".lanciatoDa", getLocalClassName());
                // Exit without saving returns RESULT_CANCELED, after the lock release done in the
                // background step.
                setResult(RESULT_CANCELED, myIntent);
                finish();
            }
        }
    }

}
