package delta.it.jcometapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import delta.it.jcometapp.globs.Globs;

import java.io.File;

/**
 * Scatta una foto con l'applicazione fotocamera del dispositivo (MediaStore.ACTION_IMAGE_CAPTURE)
 * nel file Globs.PATH_IMAGES + "temp.jpg", passato tramite il FileProvider. Ritorna RESULT_OK con
 * ".pathfile" = percorso del JPEG; annullata ritorna RESULT_CANCELED. ".lanciatoDa" c'e' sempre.
 */
public class CameraActivity extends AppCompatActivity {

    /* VARIABILI ACTIVITY */
    protected Context               context         = this;
    /* VARIABILI OPERATIVE */
    private static final int        REQUEST_FOTO    = 1;
    private static final int        REQUEST_CAMERA  = 2;
    protected File                  fotoFile        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android puo' chiudere il processo mentre la fotocamera e' aperta: le cartelle tornano dal Bundle.
        Globs.restoreGlobs(this, savedInstanceState);
        fotoFile = new File(Globs.PATH_IMAGES + "temp.jpg");
        // Ricreata al ritorno dalla fotocamera, la foto e' gia' stata chiesta.
        if (savedInstanceState == null)
            scattaFoto();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Globs.saveGlobs(this, outState);
    }

    /**
     * Con il permesso CAMERA dichiarato nel manifest, la fotocamera esterna parte solo se concesso.
     */
    protected void scattaFoto() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        fotoFile.getParentFile().mkdirs();
        fotoFile.delete();
        Uri fotoURI = FileProvider.getUriForFile(context, getPackageName() + ".provider", fotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fotoURI);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Log.i(getLocalClassName(), "Lancio fotocamera");
            startActivityForResult(intent, REQUEST_FOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Nessuna fotocamera disponibile!", Toast.LENGTH_LONG).show();
            esci(RESULT_CANCELED, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scattaFoto();
        } else {
            Toast.makeText(context, "Permesso fotocamera negato!", Toast.LENGTH_LONG).show();
            esci(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FOTO) return;
        if (resultCode == RESULT_OK && fotoFile.length() > 0)
            fotoScattata();
        else
            esci(RESULT_CANCELED, null);
    }

    /**
     * La foto e' nel file: torna al chiamante il suo percorso.
     */
    protected void fotoScattata() {
        Intent retint = new Intent();
        retint.putExtra(".pathfile", fotoFile.getAbsolutePath());
        esci(RESULT_OK, retint);
    }

    protected void esci(int result, Intent retint) {
        if (retint == null) retint = new Intent();
        retint.putExtra(".lanciatoDa", getLocalClassName());
        setResult(result, retint);
        finish();
    }

    @Override
    public void onBackPressed() {
        /* RITORNO INDIETRO */
        esci(RESULT_CANCELED, null);
    }

}
