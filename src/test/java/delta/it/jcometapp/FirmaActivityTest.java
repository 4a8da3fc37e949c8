/*
 * Robolectric tests of FirmaActivity, opened with or without a signature PNG in ".firmabmp". One
 * test draws a stroke through synthetic touch events on the SignatureView and decodes the saved
 * PNG; the other loads a 50 by 20 black PNG, clears it after confirming and expects no bytes back
 * on save.
 */
package delta.it.jcometapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.globs.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * La firma del documento (DocumentoActivity -> FirmaActivity -> SignatureView): tracciata col dito,
 * torna in ".firmabmp" come PNG; cancellata torna null.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmaActivityTest {

    /**
     * The Database singleton is reset and initialized before the activity is built; a null firma
     * means no signature is loaded.
     */
    private FirmaActivity apriFirma(byte[] firma) {
        TestEnv.resetLocalDb();
        Database.initializeInstance(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmaActivity.class);
        intent.putExtra(".lanciatoDa", "magazzino.DocumentoActivity");
        intent.putExtra(".firmabmp", firma);
        return Robolectric.buildActivity(FirmaActivity.class, intent).setup().get();
    }

    private static void tocca(View v, int azione, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0; dispatchTouchEvent goes
        // through the View's normal dispatch to onTouchEvent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, azione, x, y, 0));
    }

    @Test
    public void firmaTracciataTornaComePng() {
        FirmaActivity firma = apriFirma(null);
        View area = ((LinearLayout) firma.findViewById(R.id.pnl_firmaview)).getChildAt(0);
        assertTrue(area instanceof SignatureView);
        // The path runs 20,20 to 120,60 to 200,100; on UP, with no image loaded, a bitmap the size
        // of the view is created and the stroke is drawn at scale 1.
        tocca(area, MotionEvent.ACTION_DOWN, 20, 20);
        tocca(area, MotionEvent.ACTION_MOVE, 120, 60);
        tocca(area, MotionEvent.ACTION_UP, 200, 100);
        shadowOf(firma).clickMenuItem(R.id.action_firmasave);

        assertEquals(FirmaActivity.RETSAVE, shadowOf(firma).getResultCode());
        byte[] png = shadowOf(firma).getResultIntent().getByteArrayExtra(".firmabmp");
        Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(area.getWidth(), bm.getWidth());
        // 120,60 is a vertex of the stroke; forcing full alpha compares only the colour, whatever
        // alpha anti-aliasing left.
        assertEquals(Color.BLACK, bm.getPixel(120, 60) | 0xFF000000);
        // 20,90 is far from both segments, and a new ARGB_8888 bitmap starts transparent, because
        // the white background belongs to the view and not to the bitmap.
        assertEquals(0, Color.alpha(bm.getPixel(20, 90)));
    }

    @Test
    public void firmaCancellataTornaNull() {
        Bitmap vecchia = Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888);
        vecchia.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        vecchia.compress(Bitmap.CompressFormat.PNG, 100, png);
        FirmaActivity firma = apriFirma(png.toByteArray());
        SignatureView area = (SignatureView) ((LinearLayout) firma.findViewById(R.id.pnl_firmaview)).getChildAt(0);
        // A width of 50 shows the loaded PNG kept its own size and was not scaled to the view.
        assertEquals(50, area.getImage().getWidth());

        shadowOf(firma).clickMenuItem(R.id.action_firmaclear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation click's work is posted to the main looper, so it is idled before
        // saving.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(firma).clickMenuItem(R.id.action_firmasave);

        assertEquals(FirmaActivity.RETSAVE, shadowOf(firma).getResultCode());
        assertNull(shadowOf(firma).getResultIntent().getByteArrayExtra(".firmabmp"));
    }
}
