package delta.it.jcometapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: LoginActivity built as Android builds the launcher, the
 * three fields typed, Login pressed; then it prints what the screen shows (the dialog's message, a
 * toast, or the next activity with its drawer entries).
 *   mvn -q test -Dtest=StartApp [-Djcomet.server=URL] [-Djcomet.user=USER] [-Djcomet.pass=PASS]
 * Defaults: the stand-ins of stubs/start, user demo / demo.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String server = TestEnv.SERVER;
        String user = System.getProperty("jcomet.user", TestEnv.USER);
        String pass = System.getProperty("jcomet.pass", TestEnv.PASS);
        TestEnv.resetLocalDb();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.txt_weburl)).setText(server);
        ((EditText) login.findViewById(R.id.txt_logmail)).setText(user);
        ((EditText) login.findViewById(R.id.txt_logpass)).setText(pass);
        System.out.println("Login: " + server + " utente " + user);
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(() -> login.isFinishing() || shown() != null || ShadowToast.getTextOfLatestToast() != null);

        if (!login.isFinishing()) {
            System.out.println(shown() != null ? "Messaggio: " + shadowOf(shown()).getMessage()
                                               : "Avviso: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        TestEnv.waitFor(() -> drawer.size() > 0 || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Schermata: " + next.getComponent().getShortClassName());
        TextView utente = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.lbl_main_username);
        for (int id : new int[]{R.id.lbl_titaziendainfo, R.id.lbl_appversnum, R.id.lbl_appversdate})
            System.out.println("  " + ((TextView) main.findViewById(id)).getText());
        System.out.println("  " + utente.getText());
        for (int i = 0; i < drawer.size(); i++)
            System.out.println("  menu: " + drawer.getItem(i).getTitle());
        if (drawer.size() == 0)
            System.out.println("Avviso: " + ShadowToast.getTextOfLatestToast());
        if (shown() != null)
            System.out.println("Messaggio: " + shadowOf(shown()).getMessage());
    }

    /** The dialog on screen, if any, other than the "Attendere..." ones. */
    private static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }
}
