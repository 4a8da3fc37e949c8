/*
 * Lets the user draw a signature, optionally starting from image bytes passed in ".firmabmp", and
 * returns it to the caller. onCreate places a SignatureView in the pnl_firmaview panel and loads
 * the bytes into it when they decode. The home button finishes with result code RETBACK, the clear
 * action asks for confirmation before wiping the drawing, and the save action compresses the
 * current image to PNG and returns the bytes in ".firmabmp" with RETSAVE. Both results carry
 * ".lanciatoDa" set to this activity's local class name.
 */
package delta.it.jcometapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.globs.SignatureView;

import java.io.ByteArrayOutputStream;

public class FirmaActivity extends AppCompatActivity {

    /* VARIABILI ACTIVITY */
    private Context                 context = this;
    private Database                db      = null;
    private SignatureView           firmaview   = null;
    /* VARIABILI OPERATIVE */
    public static int               RETBACK = 0;
    /**
     * Used as setResult codes; RETBACK has the same value as RESULT_CANCELED, so a plain back
     * press, which sets no result, also reads as RETBACK but with null data.
     */
    public static int               RETSAVE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmaactivity);
        db = Database.getInstance();
        db.openDatabase( (Activity)context );
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_firma));
        getSupportActionBar().setTitle("Firma");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        /* INIZIALIZZE VARIABILI E CONTROLLI */
        LinearLayout pnl_firma = (LinearLayout) findViewById(R.id.pnl_firmaview);
        // Created in code and sized to fill its panel, so the drawing area follows the layout of
        // pnl_firmaview.
        firmaview = new SignatureView(this);
        pnl_firma.addView(firmaview,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // A missing extra or bytes that BitmapFactory cannot decode leave the view blank.
        byte[] bmpbytes = getIntent().getByteArrayExtra(".firmabmp");
        if (bmpbytes != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(bmpbytes, 0, bmpbytes.length);
            if (bm != null)
                firmaview.setImage(bm);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* RISULTATI DALLE ALTRE ACTIVITY */
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_firma, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            /* RITORNO INDIETRO */
            Intent intent = new Intent();
            // The home arrow returns no image, only the caller name, so the caller keeps any
            // signature it already has.
            intent.putExtra(".lanciatoDa",getLocalClassName());
            setResult(RETBACK, intent);
            finish();
        } else if (id == R.id.action_firmaclear) {
            /* PULISCO LA FIRMA */
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Attenzione");
            alertDialogBuilder.setMessage("Confermi la cancellazione della firma?");
            // The drawing is cleared only on "Si"; "No" just logs and closes the dialog.
            alertDialogBuilder.setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i(getLocalClassName(), "TASTO SI");
                            /* SE SI' ALLORA CANCELLO LA FIRMA */
                            firmaview.clearSignature();
                        }
                    });
            alertDialogBuilder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i(getLocalClassName(), "TASTO NO");
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (id == R.id.action_firmasave) {
            Intent intent = new Intent();
            intent.putExtra(".lanciatoDa",getLocalClassName());
            byte[] bmpbyte = null;
            // With no image, ".firmabmp" is put as null; the quality value 100 has no effect
            // because PNG is lossless.
            if (firmaview.getImage() != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                firmaview.getImage().compress(Bitmap.CompressFormat.PNG, 100, stream);
                bmpbyte = stream.toByteArray();
            }
            intent.putExtra(".firmabmp",bmpbyte);
            setResult(RETSAVE, intent);
            finish();
        }
        // Every branch, including handled ones, still ends by returning the superclass result.
        return super.onOptionsItemSelected(item);
    }


}
