/*
 * Robolectric tests of barcode reading, where the camera is played by the test: each scan is
 * started, its capture request is answered by writing a zxing-drawn code as a JPEG into the file
 * the request names, and the reply is then delivered. The setup method prepares folders,
 * permission and the FileProvider cache before every test, scatta runs one scan to its end, and
 * disegna turns a zxing BitMatrix into a bitmap. The tests cover a code flowing back into the
 * article search, rotated and QR codes, and a photo with no code that is retried and then
 * cancelled.
 */
package delta.it.jcometapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import delta.it.jcometapp.globs.Globs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lettura del codice a barre con la fotocamera: la fotocamera e' un dispositivo, qui il test
 * risponde alla richiesta di foto scrivendo nel file di EXTRA_OUTPUT un codice disegnato con zxing.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

    @Before
    public void avvio() {
        // The Database singleton is cleared first so the LoginActivity built next opens a local
        // database for this test's new application.
        TestEnv.resetLocalDb();
        // LoginActivity prepara le cartelle (Globs.PATH_*) e la riga delle impostazioni.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Granted up front, because scatta expects the next started activity to be the capture
        // request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each test gets new folders, so the FileProvider roots cached by an earlier test must be
        // dropped before any Uri is resolved.
        TestEnv.resetFileProvider();
    }

    /** Avvia la lettura, risponde alla fotocamera con la foto e attende la fine. */
    private BarcodeScanActivity scatta(Intent avvio, Bitmap foto) throws Exception {
        BarcodeScanActivity scan = Robolectric.buildActivity(BarcodeScanActivity.class, avvio).setup().get();
        IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri uscita = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("delta.it.jcometapp.provider", uscita.getAuthority());
        // The photo is written where the Uri points: the file in PATH_IMAGES named by the Uri's
        // last path segment.
        try (OutputStream os = new FileOutputStream(new File(Globs.PATH_IMAGES, uscita.getLastPathSegment()))) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The data intent is null because the picture travels through the EXTRA_OUTPUT file, as a
        // real camera app returns it.
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // La lettura gira in un AsyncTask: finisce con l'uscita o con l'avviso "nessun codice".
        TestEnv.waitFor(() -> scan.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // && binds tighter than ||, so the wait ends on finishing or on an AlertDialog that is not
        // a ProgressDialog, which extends AlertDialog and would otherwise stop the wait on the
        // waiting dialog.
        return scan;
    }

    /** Il codice in bianco e nero; verticale = trasposto, come una foto col telefono ruotato. */
    private static Bitmap disegna(BitMatrix m, boolean verticale) {
        // Transposed, a 400 by 160 matrix gives a bitmap 160 wide and 400 tall, with the bars
        // running across instead of down.
        int w = m.getWidth(), h = m.getHeight();
        Bitmap bm = verticale ? Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888)
                              : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A set module becomes a black pixel and an unset one a white pixel; in the vertical case
        // x and y swap when the pixel is set.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (verticale) bm.setPixel(y, x, m.get(x, y) ? Color.BLACK : Color.WHITE);
                else bm.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return bm;
    }

    @Test
    public void codiceLettoDiventaLaRicercaArticoli() throws Exception {
        ArticoliListaActivity lista = Robolectric.buildActivity(ArticoliListaActivity.class).setup().get();
        lista.findViewById(R.id.btn_listartbarcode).performClick();
        // The list's barcode button starts the scan for a result, and this same request is later
        // used to deliver the reply to the list.
        IntentForResult richiesta = shadowOf(lista).getNextStartedActivityForResult();

        BarcodeScanActivity scan = scatta(richiesta.intent,
                disegna(new Code128Writer().encode("8001234567890", BarcodeFormat.CODE_128, 500, 160), false));

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent esito = shadowOf(scan).getResultIntent();
        assertEquals("BarcodeScanActivity", esito.getStringExtra(".lanciatoDa"));
        // Passing the scan's result intent back to the list is what fills the search field checked
        // next.
        shadowOf(lista).receiveResult(richiesta.intent, Activity.RESULT_OK, esito);
        assertEquals("8001234567890", ((EditText) lista.findViewById(R.id.txt_listartric)).getText().toString());
        // the search it starts ends here, not in a later test
        TestEnv.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void codiceInVerticaleEQrSiLeggono() throws Exception {
        Bitmap verticale = disegna(new Code128Writer().encode("ART001", BarcodeFormat.CODE_128, 400, 160), true);
        BarcodeScanActivity scan = scatta(new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class), verticale);
        // Started without the list, the scan returns the read text in the ".barcode" extra.
        assertEquals("ART001", shadowOf(scan).getResultIntent().getStringExtra(".barcode"));

        scan = scatta(new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class),
                disegna(new QRCodeWriter().encode("DDT 12/2026", BarcodeFormat.QR_CODE, 300, 300), false));
        assertEquals("DDT 12/2026", shadowOf(scan).getResultIntent().getStringExtra(".barcode"));
    }

    @Test
    public void fotoSenzaCodiceSiRiprovaOSiTornaIndietro() throws Exception {
        // Without eraseColor the new bitmap would be transparent; a plain white page holds no
        // code, so the reading ends with the no-code dialog.
        Bitmap bianca = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bianca.eraseColor(Color.WHITE);
        BarcodeScanActivity scan = scatta(new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class), bianca);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(scan.isFinishing());

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it is idled before the new capture
        // request is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ancora = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ancora.getAction());

        // la fotocamera chiusa senza foto: si torna indietro
        shadowOf(scan).receiveResult(ancora, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals("BarcodeScanActivity", shadowOf(scan).getResultIntent().getStringExtra(".lanciatoDa"));
    }
}
