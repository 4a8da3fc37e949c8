/*
 * Runs the app's main screen. onCreate opens the local database, wires the toolbar and navigation
 * drawer, fills the version, company and user labels, starts an update check, and loads the user's
 * menu with the SyncList task. SyncList stores the menu rows in menuVett and adds one drawer item
 * per row, using the row index as the item id. Selecting an item passes that id to lancioApp,
 * which reads launch parameters and document permissions in the background and then starts the
 * activity whose class name the lookup returns. A barcode button starts a scan activity for a
 * result, and TaskRemoteBarcode sends the scanned code. The state these parts share is menuVett,
 * the db handle opened in onCreate and closed in onDestroy, and the static Globs and Database
 * fields that logout clears.
 */
package delta.it.jcometapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Gest_Lancio;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.utility.updates.UpdateApp;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
                          implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * Holds the activity itself so anonymous listeners and the inner tasks can build dialogs,
	 * toasts and intents without writing MainActivity.this.
	 */
	private Context context = this;
	/**
	 * Request code given to startActivityForResult for the scanner and compared in
	 * onActivityResult; it is static but nothing in this class reassigns it.
	 */
	private static int REQUEST_BARCODE = 0;
	/**
	 * Shared database handle obtained in onCreate. Logout and the barcode task use it for the
	 * local settings table, and onDestroy closes it.
	 */
	private Database db = null;
	private DrawerLayout drawerLayout = null;
	private NavigationView navigationView = null;
	private ListView listview_menu = null;
	private MyHashMapAdapter listview_adapter = null;
	/**
	 * Menu rows in display order. A row's position is also the id of its drawer item, which is how
	 * lancioApp indexes back into this list. The list starts empty, and SyncList replaces it with
	 * the query result, which the code allows to be null.
	 */
	private ArrayList<MyHashMap> menuVett = new ArrayList<MyHashMap>();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(getLocalClassName(), "onConfigurationChanged");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		//----------------------------------------------------
		Database.initializeInstance(this);
		// initializeInstance must run with this context before getInstance is called; the handle
		// opened here is closed again in onDestroy.
		db = Database.getInstance();
		db.openDatabase(this);
		//----------------------------------------------------
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
		setSupportActionBar(toolbar);
		//----------------------------------------------------
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the drawer to the toolbar's home button, and the onDrawerOpened override
		// hides the soft keyboard each time the drawer opens.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
																 drawerLayout,
																 toolbar,
																 R.string.navigation_drawer_open,
																 R.string.navigation_drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				Globs.setKeyboard(MainActivity.this, null, Globs.KEYB_HIDE);
			}
		};
		drawerLayout.addDrawerListener(toggle);
		// syncState makes the toggle icon match the drawer's current open or closed state.
		toggle.syncState();
		//----------------------------------------------------
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		//----------------------------------------------------
		//Richiama Gestione archiviazione
		ImageView img_logo = (ImageView) findViewById(R.id.img_logo);
		// Returning false leaves the long click unconsumed, so the view's default long-click
		// handling may still follow the launch.
		img_logo.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				Log.d(getLocalClassName(), "Lancio GestArchActivity");
				Intent newactivity = new Intent(context, GestArchActivity.class);
				// Each launched activity gets the ".lanciatoDa" extra with this activity's name;
				// onActivityResult reads the same key back from the scanner's reply.
				newactivity.putExtra(".lanciatoDa", getLocalClassName());
				startActivity(newactivity);
				return false;
			}
		});
		//----------------------------------------------------
		TextView lbl_appversnum = (TextView) findViewById(R.id.lbl_appversnum);
		TextView lbl_appversdate = (TextView) findViewById(R.id.lbl_appversdate);
		lbl_appversnum.setText("" + "Versione: " + Globs.APP_VERS);
		lbl_appversdate.setText("Data: " + Globs.APP_DATE);
		//----------------------------------------------------
		TextView lbl_titaziendainfo = (TextView) findViewById(R.id.lbl_titaziendainfo);
		// When no company is set, the label keeps the text from the layout.
		if (Globs.AZIENDA != null)
			lbl_titaziendainfo.setText("Azienda: " + Globs.AZIENDA.getString("azienda_ragsoc"));
		//----------------------------------------------------
		View headerLayout = navigationView.getHeaderView(0);
		TextView lbl_main_username = (TextView) headerLayout.findViewById(R.id.lbl_main_username);
		// The user's description is preferred, and the login name is the fallback when it is
		// empty. Globs.UTENTE is used without a null check, so a logged-in user must exist before
		// this activity is created.
		if (Globs.UTENTE.getString("utenti_descript").isEmpty())
			lbl_main_username.setText("Utente: " + Globs.UTENTE.getString("utenti_name"));
		else
			lbl_main_username.setText("Utente: " + Globs.UTENTE.getString("utenti_descript"));
		//----------------------------------------------------
		final ImageView img_user_logout = (ImageView) headerLayout.findViewById(R.id.img_user_logout);		
		img_user_logout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);            
				alert.setTitle("Attenzione");
				alert.setMessage("Confermi la disconnessione dell'utente?");
				// Logout first blanks the stored user name and password in settings row 1. The
				// code treats a return of -1 from that update as failure: it shows an error toast
				// and the session stays as it is.
				alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.i(getLocalClassName(), "TASTO SI");
						//------------------------------------------------------------
						ContentValues dati = new ContentValues();
						dati.put("settings_user", Globs.DEF_STRING);
						dati.put("settings_pass", Globs.DEF_STRING);
						if (db.getDb().update("settings", dati, "_id = 1", null) == -1)
						{
							Toast.makeText(context, "Errore disconnessione utente!", Toast.LENGTH_LONG).show();
							return;
						}
						// These statics are cleared only after the settings write, so a failed
						// write leaves the company database name and the user in place.
						Database.DBAZI_NAME = null;
						Globs.UTENTE = null;
						// finish runs before the login screen starts, so this screen is off the
						// back stack and Back from login does not return here.
						finish();
						Log.d(getLocalClassName(), "Lancio LoginActivity");
						Intent newactivity = new Intent(context, LoginActivity.class);
						newactivity.putExtra(".lanciatoDa", getLocalClassName());
						startActivity(newactivity);						
					}
				});
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {						
						Log.i(getLocalClassName(), "TASTO NO");
					}
				});
				AlertDialog alert1 = alert.create();            
				alert1.show();
			}
		});
		//----------------------------------------------------
		Button btn_remotebarcode = (Button) findViewById(R.id.btn_remotebarcode);
		btn_remotebarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent newactivity;
				newactivity = new Intent(context, BarcodeScanActivity.class);
				newactivity.putExtra(".lanciatoDa", getLocalClassName());
				// The scanner is started for a result, and its reply arrives in onActivityResult
				// under REQUEST_BARCODE.
				startActivityForResult(newactivity, REQUEST_BARCODE);
			}
		});
		//----------------------------------------------------
		aggiornaMenu();
		//----------------------------------------------------
		UpdateApp update = new UpdateApp(context, this, false, false);
		// Update check at start with both flags false; the update menu action passes the checkbox
		// state and true in the same positions.
		update.update();
	}
	
	/**
	 * A result is handled only if the data intent carries ".lanciatoDa" equal to
	 * BarcodeScanActivity, ignoring case; a reply with no data returns at once. When the request
	 * code matches and the result is RESULT_OK, the ".barcode" extra is sent off the UI thread by
	 * a new TaskRemoteBarcode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//----------------------------------------------------
		if (data == null || !data.getStringExtra(".lanciatoDa").equalsIgnoreCase("BarcodeScanActivity"))
		    return;
		//----------------------------------------------------
		if (requestCode == REQUEST_BARCODE) {
		    // Make sure the request was successful
		    if (resultCode == Activity.RESULT_OK) {
		        new TaskRemoteBarcode().execute(data.getStringExtra(".barcode"));
		    }
		}
	}
	
	@Override
    public boolean onNavigationItemSelected(MenuItem item) {
		// The item id is the row index SyncList gave the item, so lancioApp uses it as an index
		// into menuVett. Returning true shows the item as selected.
		int id = item.getItemId();
		//----------------------------------------------------
		lancioApp(id);
		//----------------------------------------------------
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (db != null)
			db.closeDatabase();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
		    Log.d(getLocalClassName(), "Entrata");
		} else {
			Log.d(getLocalClassName(), "Uscita");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open left drawer. Otherwise it asks for confirmation, and only "Si"
		// runs the default behaviour, which finishes the activity.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT))
			drawerLayout.closeDrawer(Gravity.LEFT);
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);            
			alert.setTitle("Attenzione");
			alert.setMessage("Uscire dall'applicazione?");
			alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {						
					Log.i(getLocalClassName(), "TASTO SI");
					// MainActivity.super reaches the superclass method; a plain onBackPressed()
					// call here would open this same dialog again.
					MainActivity.super.onBackPressed();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {						
					Log.i(getLocalClassName(), "TASTO NO");
				}
			});
			AlertDialog alert1 = alert.create();
			alert1.show();	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates menu_main; onOptionsItemSelected handles its settings and updates items.
		getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

	@Override	
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//----------------------------------------------------
		/*-----------------------------------------------------------------------------
		 * Menu Impostazioni.
		 * -----------------------------------------------------------------------------
		 * */
		if (id == R.id.menumain_settings)
		{
			Log.d(getLocalClassName(), "Lancio SettingsActivity");
	        Intent newactivity = new Intent(context, SettingsActivity.class);
	        newactivity.putExtra(".lanciatoDa", getLocalClassName());
	        startActivity(newactivity);
		}
		//----------------------------------------------------
		/*-----------------------------------------------------------------------------
		 * Scarica aggiornamento App corrente.
		 * -----------------------------------------------------------------------------
		 * */
		else if (id == R.id.menumain_updates)
		{
			// The checkbox sits in a padded vertical layout inside the dialog, and its state at
			// the moment "Si" is pressed becomes UpdateApp's third argument.
			final CheckBox checkBox = new CheckBox(this);
			checkBox.setText("Forza aggiornamento");
	        ViewGroup.LayoutParams lp= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        LinearLayout linearLayout= new LinearLayout(this); 
	        linearLayout.setLayoutParams(lp);
	        linearLayout.setOrientation(LinearLayout.VERTICAL);
	        linearLayout.setPadding(50,20,0,5);
	        linearLayout.addView(checkBox);		                   
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setView(linearLayout);
		    builder.setTitle("Aggiornamento " + Globs.APP_NAME);
		    builder.setMessage("\nSi vuole procedere con l'aggiornamento dell'App?");
		    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i(getLocalClassName(), "TASTO SI");
			        // Unlike the start-up check, this call passes the checkbox state and true as
			        // the last two arguments.
			        UpdateApp update = new UpdateApp(context, MainActivity.this, checkBox.isChecked(), true);
			    	update.update();		    	
				}
			});
		    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i(getLocalClassName(), "TASTO NO");
				}
			});
		    builder.show();	
		}
		//----------------------------------------------------
        return super.onOptionsItemSelected(item);
    }
	
	/*------------------------------------------------------
	 * pIdApp: indice della voce di menu da lanciare
	 ------------------------------------------------------*/
	private void lancioApp(final int pIdApp) {
		// Local task that checks whether menu entry idApp may be launched, off the UI thread, and
		// then starts its activity in onPostExecute. pIdApp indexes menuVett, so SyncList must
		// already have filled the list.
		class MyTask extends AsyncTask<String, String, String> {
			private ProgressDialog dlg = null;
			private String err = null;
			private String mex = null;
			private int idApp = 0;
			private MyHashMap progra = null;
			private MyHashMap accessi = null;
			private MyHashMap abildocs = null;
			/**
			 * Set in doInBackground and read again in onPostExecute, so the launch only happens
			 * after Gest_Lancio has been built for the chosen menu name.
			 */
			private Gest_Lancio gl = null;
			
			public MyTask(int pIdApplicLancia) {
				idApp = pIdApplicLancia;
				dlg = new ProgressDialog(context);
				dlg.setTitle("Attendere...");
				dlg.setMessage("Lettura parametri di lancio...");
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				dlg.setButton(android.app.Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	// cancel(true) asks for doInBackground to be interrupted; onCancelled then
			        	// runs in place of onPostExecute, and no activity is started.
			        	MyTask.this.cancel(true);
			            dialog.dismiss();
			        }
			    });
				// FLAG_KEEP_SCREEN_ON on the dialog's window keeps the screen on while the dialog
				// is shown.
				dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dlg.show();
			}

			//-------------------------------------------------------------------------
			@Override
			protected String doInBackground(String... params) {
				String ret = Globs.RET_OK;
				// Gest_Lancio is built from the row's menu_name. A null progra means no program
				// matched, and the task ends with "Applicazione inesistente!".
				gl = new Gest_Lancio(menuVett.get(idApp).getString("menu_name"));
				//----------------------------------------------------			
				if (gl.progra == null) {
					err = "KO";
		        	mex = "Applicazione inesistente!";
		        	return Globs.RET_ERROR;
		        }
				//------------------------------------------------------
				if (gl.accessi != null && gl.accessi.getBoolean("accessi_accesso") == false) {
					// Access is refused only when an accessi row exists and its accessi_accesso
					// flag is false; if there is no row, this step sets no restriction.
					mex = "Accesso al programma non consentito.";
		        	return Globs.RET_ERROR;
		        }
				//------------------------------------------------------
				if (Gest_Lancio.checkTimeAccess() == false) {
					// checkTimeAccess is static and takes no argument from the chosen program
					// here, so it is an added time-window check on the current user.
					mex = "L'utente non è abilitato ad accedere all'applicazione a causa delle restrizioni di orario.";
		        	return Globs.RET_ERROR;
				}
				//------------------------------------------------------
				String where = null;
				//----------------------- LIVELLO UTENTE
				//----------------------- CASO 1
				//--- Flag Leggi_Documenti Ricerca
				where = Globs.DEF_STRING.concat(" @AND abildocs_utente = " + "'" + sqlString(Globs.UTENTE.getString("utenti_name")) + "'");
				where = where.concat(" @AND abildocs_applic = " + "'" + sqlString(menuVett.get(idApp).getString("menu_name")) + "'");
				// Each condition starts with a "@AND" marker; the first marker becomes WHERE and
				// the rest become AND. For example, conditions on user u and application app turn
				// into " WHERE abildocs_utente = 'u' AND abildocs_applic = 'app'". At least one
				// condition is always appended, so this test passes.
				if (!where.isEmpty())
					where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
				String Sql = "SELECT *" + " FROM abildocs" + where;
			    // Permissions are read from the company database. A result that is non-null and
			    // has no "errmex" key is kept. Otherwise the search falls back to the user's
			    // group, and then to the general row whose user and group both equal
			    // Globs.DEF_STRING.
			    abildocs = MySQL.selectQuery(Database.DBAZI_NAME, Sql);
			    // Empty branch: a usable user-level row ends the search here.
			    if (abildocs != null && ! abildocs.containsKey("errmex")) {}
			    else
			    {
			    	//----------------------- LIVELLO UTENTE GRUPPO
			    	//----------------------- CASO 2
			    	//--- Flag Leggi_Documenti Ricerca
					where = Globs.DEF_STRING.concat(" @AND abildocs_utigroup = " + "'" + sqlString(Globs.UTENTE.getString("utenti_gruppo")) + "'");
					where = where.concat(" @AND abildocs_applic = " + "'" + sqlString(menuVett.get(idApp).getString("menu_name")) + "'");
					if (!where.isEmpty())
						where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
					Sql = "SELECT *" + " FROM abildocs" + where;
				    abildocs = MySQL.selectQuery(Database.DBAZI_NAME, Sql);
				    // Same test as the user level: a usable group row stops the fallback, and
				    // anything else moves on to the general level.
				    if (abildocs != null && ! abildocs.containsKey("errmex")) {}
				    else
				    {
				    	//----------------------- LIVELLO GENERALE	    	
				    	//----------------------- CASO 3
				    	//--- Flag Leggi_Documenti Ricerca
						where = Globs.DEF_STRING.concat(" @AND abildocs_utente = " + "'" + Globs.DEF_STRING + "'");
						where = where.concat(" @AND abildocs_utigroup = " + "'" + Globs.DEF_STRING + "'");
						where = where.concat(" @AND abildocs_applic = " + "'" + sqlString(menuVett.get(idApp).getString("menu_name")) + "'");
						if (!where.isEmpty())
							where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						Sql = "SELECT *" + " FROM abildocs" + where;
					    // The general-level result is kept whatever it is, including null or a map
					    // with "errmex". It reaches the launched activity as it is, because the
					    // task still returns RET_OK.
					    abildocs = MySQL.selectQuery(Database.DBAZI_NAME, Sql);
				    }
			    }			    
		        //----------------------------------------------------
			    return ret;
			}
			
			@Override
			protected void onProgressUpdate(String... progress) {
				// A "POPMEX" update replaces the dialog text with the second value; other modes
				// are ignored.
				String mode = progress[0];
				String mex = progress[1];
				if (mode.equalsIgnoreCase("POPMEX"))
					dlg.setMessage(mex);			
		    }

			@Override
	        protected void onCancelled() {
				if (dlg != null)
		        	dlg.dismiss();
		        Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
			}

			@Override
	        protected void onPostExecute(String result) {
	        	if (dlg != null)
					dlg.dismiss();
	        	// On failure, the mex set in doInBackground is shown as a toast. On success, the
	        	// class named by gl.progname is loaded by reflection.
	        	if (!result.equalsIgnoreCase(Globs.RET_OK))
	        		Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
	        	else
	        	{
	        		Class classe = null;
	        		Intent lancio = new Intent();
	        		Log.w(getLocalClassName(), "Lancio " + gl.progname);
					try {
						// If the class is not found, the exception is only printed. The intent
						// then has no component, and the check below stops the launch with a
						// toast.
						classe = Class.forName(gl.progname);
						if (classe != null)
							lancio.setClass(context, classe);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}		
		    		if (lancio.getComponent() == null) {
		    			Toast.makeText(context, "Applicazione inesistente!", Toast.LENGTH_LONG).show();
		    			return;
		    		}
		    		//----------------------------------		
		        	lancio.putExtra(".lanciatoDa", getLocalClassName());
		        	// putExtra only accepts values such as Serializable or Parcelable types, so
		        	// both Gest_Lancio and MyHashMap must be one of these for the calls to
		        	// compile.
		        	lancio.putExtra(".gl", gl);
		        	lancio.putExtra(".abildocs", abildocs);
		    		startActivity(lancio);
	        	}
			}
		}
		// A new task is built for each selection, because an AsyncTask instance can execute only
		// once.
		new MyTask(pIdApp).execute();
	}
	
	/*-------------------------------------------------------------------------
	 * Aggiorna il menu dell'app
	 ---------------------------------------------------------------------------*/	
	private void aggiornaMenu() {
		// Starts SyncList, which replaces menuVett and adds the drawer items when it finishes.
		new SyncList().execute();
	}

	/*-------------------------------------------------------------------------
	 * Prepara un valore da inserire fra apici in una stringa SQL
	 ---------------------------------------------------------------------------*/
	private static String sqlString(String value) {
		// A null value comes back as null, and string concatenation then writes it between the
		// quotes as the text null.
		if (value == null)
			return null;
		// Each backslash and each single quote is doubled, so l'anno becomes l''anno and a\b
		// becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
//**************************************************************************************************
//********************************* L I S T V I E W  A D A P T E R *********************************
//**************************************************************************************************

	public class MyHashMapAdapter extends BaseAdapter {
		
	    private Context mContext = null;
	    private LayoutInflater mLayInf = null;
	    private int mLayout = 0;
	    private ArrayList<MyHashMap> mData = null;
	    private String mKeys[] = null;
	    
	    /**
	     * The adapter keeps the caller's list itself, not a copy, since mData is plain assignment.
	     * insertRow, updateRow, deleteRow and delAllRow therefore change that same list, which is
	     * menuVett when SyncList builds the adapter.
	     */
	    public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data) {
	        mContext = context;
	        mLayInf = LayoutInflater.from(mContext);
	        mLayout = layout;
	        mData = data;        
	    }
	    
	    @Override
	    public int getCount() {
	    	// A null list counts as zero rows.
	    	return (mData == null ? 0 : mData.size());
	    }
	
	    @Override
	    public MyHashMap getItem(int position) {
	    	// A null or empty list gives null instead of throwing; other out-of-range positions
	    	// still throw from ArrayList.get.
	    	return (mData == null || mData.size() == 0 ? null : mData.get(position));
	    }
	
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	MyHashMap row = getItem(position);
	    	MyViewHolder viewHolder;
	        // A null row returns convertView unchanged, without binding any text.
	        if (row != null)
	        {
		        // A new view is inflated once and stores its TextView in a MyViewHolder tag; a
		        // recycled view reuses that tag, so findViewById is not repeated on every bind.
		        if (convertView == null)
		        {
		        	convertView = mLayInf.inflate(mLayout, null);
		        	viewHolder = new MyViewHolder();
		        	viewHolder.txt.put("menu_name", (TextView) convertView.findViewById(R.id.lbl_menuappname));
		        	convertView.setTag(viewHolder);
		        }
		        else
		        	viewHolder = (MyViewHolder) convertView.getTag();
		        viewHolder.txt.get("menu_name").setText(row.getString("menu_name"));       
	        }	
	        return convertView;
	    }
	    
	    public ArrayList<MyHashMap> getVettData() {
	    	return (mData);
	    }

	    public void insertRow(int ndxrow, MyHashMap newrow) {
	    	// Null or empty rows are ignored. An index outside 0 to size-1 appends instead: with 3
	    	// rows, ndxrow 1 inserts before the old second row, while 3, 5 or -1 add at the end.
	    	if (newrow != null && !newrow.isEmpty())
	    	{
	    		if (ndxrow >= 0 && ndxrow < mData.size())
	    			this.mData.add(ndxrow, newrow);
	    		else
	    			this.mData.add(newrow);
	    		notifyDataSetChanged();
	    	}
	    }

	    public void updateRow(int ndxrow, MyHashMap newrow) {
	    	if (newrow != null && !newrow.isEmpty())
	    	{
	    		// An out-of-range index changes nothing and sends no change notification.
	    		if (ndxrow >= 0 && ndxrow < mData.size())
	    		{
	    			this.mData.set(ndxrow, newrow);
	    			notifyDataSetChanged();
	    		}
	    	}
	    }
	    
	    public void deleteRow(int ndxrow) {
	    	// An out-of-range index is ignored and sends no notification.
	    	if (ndxrow >= 0 && ndxrow < mData.size())
	    	{
	    		this.mData.remove(ndxrow);
	    		notifyDataSetChanged();
	    	}
	    }
	    
	    public void delAllRow() {
	    	// Clears the shared list itself, so the caller's list is emptied as well.
	    	this.mData.clear();
	    	notifyDataSetChanged();
	    }
	    
	}
	
  	private static class MyViewHolder {
  		/**
  		 * Maps a column key to the TextView that shows it in a row; getView stores only
  		 * "menu_name".
  		 */
  		HashMap<String, TextView> txt = new HashMap<String, TextView>();
  	};
    
//*************************************** T A S K  M Y S Q L ***********************************************

    class TaskRemoteBarcode extends AsyncTask<String, String, String> {
        
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        
		/**
		 * Builds the cancellable progress dialog up front. doInBackground then sends the single
		 * barcode given as params[0].
		 */
		public TaskRemoteBarcode() {
	        dlg = new ProgressDialog(context);
	        dlg.setTitle("Attendere...");
			dlg.setMessage("Trasmissione codice a barre...");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(android.app.Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            cancel(true);
		            dialog.dismiss();
		        }
		    });
        }
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.show();
		}

		//-------------------------------------------------------------------------
		@Override
		protected String doInBackground(String... params) {
			String ret = Globs.RET_OK;		
	        //------------------------------
			String remote_barcode = params[0];
			// The checks stop at the first failure and leave the reason in mex for onPostExecute.
			// In order they are: empty barcode, no jComet user in settings row 1, no company, no
			// licence row, query error, and failed transmission.
			if (Globs.checkNullEmpty(remote_barcode)) {
		        err = "KO";
		        mex = "Barcode non valido!";
		        return Globs.RET_ERROR;
		    }
			//------------------------------
			String jcometuser = null;
			// The jComet user comes from the local SQLite settings row with _id 1, the same row
			// logout writes.
			Cursor cursor = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
			if (cursor != null) {
			    if (cursor.moveToFirst())
			    	jcometuser = cursor.getString(cursor.getColumnIndex("settings_jcometuser"));
			    cursor.close();
			}
			if (Globs.checkNullEmpty(jcometuser)) {
		        err = "KO";
		        mex = "Utente jComet non impostato nei settaggi dell'APP!";
		        return Globs.RET_ERROR;
		    }
			//------------------------------
			if (Globs.AZIENDA == null) {
		        err = "KO";
		        mex = "Azienda non impostata!";
		        return Globs.RET_ERROR;
		    }
			String dbgen = Database.DBGEN_NAME;
			String query = "SELECT *";
			query = query.concat(" FROM licenze");
			// The licence is looked up in the general database by the company's azienda_ragpiva
			// value, and only the first matching row is used.
			query = query.concat(" WHERE licenze_codlic = " + "'" + sqlString(Globs.AZIENDA.getString("azienda_ragpiva")) + "'");
			ArrayList<MyHashMap> result = MySQL.selectQueryVett(dbgen, query);
			// An empty result returns RET_NODATA, which onPostExecute treats like any other non-OK
			// result. A first row with an "errmex" key carries the query error text instead of
			// licence data.
			if (result == null || result.isEmpty())
			{
				mex = "Licenza applicativo non trovata!";
				return Globs.RET_NODATA;
			}
			else if (result.get(0).containsKey("errmex"))
			{
				mex = result.get(0).getString("errmex");
				result.clear();
				return Globs.RET_ERROR;
			}
			// The licence serial, the jComet user and the barcode are passed to sendRemoteBarcode;
			// a false return is reported as a transmission error.
			if (MySQL.sendRemoteBarcode(result.get(0).getString("licenze_numserial"), jcometuser, remote_barcode) == false)
			{
		        err = "KO";
		        mex = "Errore trasmissione barcode";
		        return Globs.RET_ERROR;
			}
	        //------------------------------
		    return ret;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			String mode = progress[0];
			String mex = progress[1];
			if (mode.equalsIgnoreCase("POPMEX"))
				dlg.setMessage(mex);
	    }

		@Override
        protected void onCancelled() {
			if (dlg != null)
	        	dlg.dismiss();
	        Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
		}

	    @Override
        protected void onPostExecute(String result) {
        	if (dlg != null)
				dlg.dismiss();
	        // A failure shows mex through MexBox under the title "Attenzione"; success shows a
	        // toast.
	        if (!result.equalsIgnoreCase(Globs.RET_OK))
	        	MexBox.showMex(context, "Attenzione", mex);
	        else
	        	Toast.makeText(context, "Barcode trasmesso correttamente!", Toast.LENGTH_LONG).show();
	    }
	}
	
//***************************** T A S K  Y N C  L I S T ******************************************	

	private class SyncList extends AsyncTask<String, String, String> {
        
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        /**
         * Starts from Globs.DEF_STRING and is rebuilt in doInBackground before use.
         */
        private String where = Globs.DEF_STRING;
        
        public SyncList() {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Caricamento menù...");
            dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(android.app.Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            cancel(true);
		            dialog.dismiss();
		        }
		    });
			dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }
        
        @Override
        protected String doInBackground(String... params) {
            String ret = Globs.RET_OK;
            //----------------------- CASO 1
            //--- Estrae i menù associati ad utente e li ordina in ordine ascendente 
			where = Globs.DEF_STRING.concat(" @AND menu_code = " + "'" + sqlString(Globs.UTENTE.getString("utenti_menu")) + "'");
			//------------------
			String Sql = "SELECT *" + " FROM menu";
			// The left join adds the progra columns to each menu row, and progra_descript becomes
			// the drawer label. Menu rows with no matching program still appear, with empty
			// program columns.
			Sql = Sql.concat(" LEFT JOIN progra ON menu_name = progra_applic");
			// After substitution, the clause reads " WHERE menu_code = '<the user's
			// utenti_menu>'".
			if (!where.isEmpty())
				where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
			Sql = Sql.concat(where);
			Sql = Sql.concat(" ORDER BY menu_progr ASC");
			// menuVett is replaced on the background thread; onPostExecute on the UI thread and
			// later lancioApp read the new list.
			menuVett = MySQL.selectQueryVett(Database.DBGEN_NAME, Sql);
			// A null, empty or error result fails the task. Only the error case sets mex, so for
			// an empty menu mex stays null.
			if (menuVett == null || menuVett.isEmpty() || menuVett.get(0).containsKey("errmex")) {
				if (menuVett != null && !menuVett.isEmpty() && menuVett.get(0).containsKey("errmex"))
					mex = menuVett.get(0).getString("errmex");
				ret = Globs.RET_ERROR;
			}
			//----------------------------------------------------
            return ret;
        }		
		
		@Override
        protected void onProgressUpdate(String... progress) {
			String mode = progress[0];
			String mex = progress[1];
			if (mode.equalsIgnoreCase("POPMEX"))
				dlg.setMessage(mex);        	
        }
		
		@Override
        protected void onCancelled() {
			if (dlg != null)
	        	dlg.dismiss();
	        Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
		}
        
        @Override
        protected void onPostExecute(String result) {
        	if (dlg != null)
        		dlg.dismiss();      	
			if (!result.equalsIgnoreCase(Globs.RET_OK))
				Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
			else
			{
				//-------------------------------------------------------------------------------------
		        if (menuVett != null && menuVett.size() > 0) {
		            // Each row becomes a drawer item in group 0, with item id equal to its index
		            // and order 0. Items with equal order keep the order they were added in, which
		            // is the menu_progr order of the query, and the id is what
		            // onNavigationItemSelected passes to lancioApp.
		            Menu submenu_navigationView = navigationView.getMenu();		
			        for (int i=0; i < menuVett.size(); i++)
			        	submenu_navigationView.add(0, i, 0, menuVett.get(i).getString("progra_descript"));
		        }          	
			}
        	//-----------------------------------------------------------
			listview_adapter = new MyHashMapAdapter(context, R.layout.menuapp_rows, menuVett);
			// The drawer is opened once loading ends, so the loaded menu is visible right away.
			if (!drawerLayout.isDrawerVisible(Gravity.LEFT))
				drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
	
}
