package delta.it.jcometapp.globs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Area della firma (FirmaActivity): il tratto del dito si disegna con una Path e, alzato il dito,
 * passa nella bitmap della firma. getImage() e' null finche' non c'e' firma (o dopo
 * clearSignature()); una firma caricata con setImage() si completa a mano.
 */
public class SignatureView extends View {

    /* VARIABILI OPERATIVE */
    private Bitmap      bitmap  = null;
    private Canvas      tela    = null;
    private Path        tratto  = new Path();
    private Paint       penna   = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        penna.setColor(Color.BLACK);
        penna.setStyle(Paint.Style.STROKE);
        penna.setStrokeJoin(Paint.Join.ROUND);
        penna.setStrokeCap(Paint.Cap.ROUND);
        penna.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setImage(Bitmap bm) {
        bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        tela = new Canvas(bitmap);
        invalidate();
    }

    public Bitmap getImage() {
        return bitmap;
    }

    public void clearSignature() {
        bitmap = null;
        tela = null;
        tratto.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        canvas.drawPath(tratto, penna);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tratto.reset();
                tratto.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    tratto.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                tratto.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                tratto.lineTo(x, y);
                /* IL TRATTO PASSA NELLA BITMAP (CREATA AL PRIMO TRATTO, GRANDE QUANTO LA VISTA) */
                if (bitmap == null && getWidth() > 0 && getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    tela = new Canvas(bitmap);
                }
                if (tela != null) {
                    // Una firma caricata puo' avere un'altra misura: il tratto si scala su di lei.
                    tela.save();
                    tela.scale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
                    tela.drawPath(tratto, penna);
                    tela.restore();
                }
                tratto.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                tratto.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

}
