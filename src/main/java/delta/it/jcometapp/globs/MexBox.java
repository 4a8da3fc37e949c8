/*
 * Shows blocking alert dialogs and styled toasts from any thread that can own a Looper. Each
 * dialog method builds an AlertDialog and then runs a nested Looper.loop() on the calling thread.
 * A button listener stores its result in a static field and posts a message to a local Handler.
 * That Handler throws, which ends the loop, and the method returns the stored field. The static
 * result fields are shared by every call and are never reset between calls.
 */
package delta.it.jcometapp.globs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.R;

public class MexBox {
	/**
	 * Codes returned by showOpt for the positive, negative and neutral buttons.
	 */
	public static int RET_POS = 0;
	public static int RET_NEG = 1;
	public static int RET_NEU = 2;

	/**
	 * Written by the click listeners and read once the nested loop ends. Because they are static
	 * and never reset, a call sees whatever the last click stored.
	 */
	private static boolean boolValue = false;
	private static int intValue = -1;
	
	// -----------------------------------------------------------------------------------------------------------------
	public static int showOpt(Context context, String title, String mex, final String positive, final String negative, final String neutral) {
		// Without both a positive and a negative label no dialog is built. The method returns the
		// last stored code instead, which is -1 if no button has been clicked yet.
		if (positive==null || negative==null) {
			return intValue;
		}
		
		// The no-argument Handler binds to the current thread's Looper and fails if the thread has
		// none, so one is prepared first.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		// Throwing from the handler breaks out of the nested Looper.loop() below once a button is pressed
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(mex);
		dialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				intValue = MexBox.RET_POS;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		dialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				intValue = MexBox.RET_NEG;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		// The neutral button is optional, so RET_NEU can only be returned when a label is given.
		if (neutral!=null) {
			dialog.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					intValue = MexBox.RET_NEU;
					handler.sendMessage(handler.obtainMessage());
				}
			});
		}

		dialog.show();

		// loop() dispatches events, including the dialog's clicks, and blocks here. Catching the
		// handler's exception returns control after a click, with intValue already set by the
		// listener.
		try {
			Looper.loop();
		} catch (RuntimeException RTex) {
		}

		return intValue;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public static boolean showMex(Context context, String title, String mex) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(mex);
		// boolValue is only ever set to true, so after the first click in the process showMex
		// returns true on every call.
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				boolValue = true;
				handler.sendMessage(handler.obtainMessage());
			}
		});

		dialog.show();

		try {
			Looper.loop();
		} catch (RuntimeException RTex) {
		}

		return boolValue;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public static void showToast(Context context, String mess, int length) {
		if (context == null) {
			return;
		}

		// The message text is resized in raw pixels because getDimension already returns a pixel
		// value. If getView yields no view, the toast is shown at its default size.
		Toast toast = Toast.makeText(context, mess, length);

		if (toast!=null) {
			ViewGroup group = (ViewGroup) toast.getView();
			if (group != null) {
				TextView messageTextView = (TextView) group.getChildAt(0);
				messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.toast_text_size));
			}

			toast.show();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------
}
