package delta.it.jcometapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Legge un codice a barre (1D o QR) da una foto della fotocamera (vedi CameraActivity), con la
 * libreria zxing. Ritorna RESULT_OK con ".barcode" = testo del codice; se nella foto non c'e' un
 * codice lo dice e si puo' riprovare o tornare indietro (RESULT_CANCELED). ".lanciatoDa" c'e'
 * sempre.
 */
public class BarcodeScanActivity extends CameraActivity {

    /* LATO MASSIMO DELL'IMMAGINE LETTA (LE FOTO INTERE SAREBBERO TROPPO PESANTI) */
    private static final int        LATO_MAX    = 2048;

    @Override
    protected void fotoScattata() {
        new TaskDecodifica().execute(fotoFile.getAbsolutePath());
    }

    /**
     * Prova la foto cosi' com'e' e ruotata di 90 gradi (un codice 1D si legge solo per righe).
     * Null se non c'e' un codice.
     */
    private static String decodifica(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] pixel = new int[w * h];
        bm.getPixels(pixel, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        for (int giro = 0; giro < 2; giro++) {
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixel)))).getText();
            } catch (ReaderException e) {
                Log.d("BarcodeScanActivity", "Nessun codice, giro " + giro);
            }
            int[] ruotati = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    ruotati[x * h + (h - 1 - y)] = pixel[y * w + x];
            pixel = ruotati;
            int t = w; w = h; h = t;
        }
        return null;
    }

    private void nessunCodice() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Attenzione");
        alert.setMessage("Nessun codice a barre trovato nella foto.");
        alert.setCancelable(false);
        alert.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                scattaFoto();
            }
        });
        alert.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                esci(RESULT_CANCELED, null);
            }
        });
        alert.create().show();
    }

    /* INIZIO ASYNC TASK LETTURA CODICE */
    private class TaskDecodifica extends AsyncTask<String, String, String> {

        private ProgressDialog      dlg     = null;

        public TaskDecodifica() {
            super();
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Lettura codice a barre...");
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
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(params[0], opt);
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = 1;
            while (Math.max(opt.outWidth, opt.outHeight) / opt.inSampleSize > LATO_MAX)
                opt.inSampleSize *= 2;
            Bitmap bm = BitmapFactory.decodeFile(params[0], opt);
            if (bm == null) return null;
            return decodifica(bm);
        }

        @Override
        protected void onPostExecute(String codice) {
            if (dlg != null) dlg.dismiss();
            fotoFile.delete();
            if (codice == null) {
                nessunCodice();
                return;
            }
            Intent retint = new Intent();
            retint.putExtra(".barcode", codice);
            esci(RESULT_OK, retint);
        }
    }
    /* FINE ASYNC TASK */

}
