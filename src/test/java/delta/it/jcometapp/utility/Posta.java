package delta.it.jcometapp.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.ListView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import delta.it.jcometapp.MainActivity;
import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.magazzino.mag0100;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the mail and SMS tests share: user posta (stubs/demo_azienda_mail.sql), whose mag0100 opens
 * on the NTF documents; documents of their own with the PDF in the document archive; the popup
 * menu of a document; the mailboxes of the mail stand-in, read over IMAP.
 */
final class Posta {

    static final int CLIENTE = 71;
    private static final Random RND = new Random();

    private Posta() {}

    /** An NTF document of today with one row and its PDF archived, for a customer (typesogg 0) or none (2). */
    static MyHashMap documento(int typesogg, int cliforcode, byte[] pdf) {
        MyHashMap t = new MyHashMap();
        t.put("tesdoc_code", "NTF");
        t.put("tesdoc_date", Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE));
        t.put("tesdoc_num", 1000 + RND.nextInt(1_000_000_000));
        t.put("tesdoc_group", "1");
        t.put("tesdoc_typesogg", typesogg);
        t.put("tesdoc_cliforcode", cliforcode);
        t.put("tesdoc_clifordesc", "Notifiche Test S.r.l.");
        t.put("tesdoc_codmovmag", "NTF");
        t.put("tesdoc_codage", "71");
        t.put("tesdoc_impdoc", 12.2);
        MyHashMap m = new MyHashMap();
        for (String k : new String[]{"code", "date", "num", "group", "typesogg", "cliforcode"})
            m.put("movmag_" + k, t.get("tesdoc_" + k));
        m.put("movmag_riga", 1);
        m.put("movmag_codemov", "NTF");
        m.put("movmag_codedep", "01");
        m.put("movmag_codepro", "SRV001");
        m.put("movmag_quantita", 1.0);
        MyHashMap a = new MyHashMap();
        for (String k : new String[]{"code", "date", "num", "group"})
            a.put("arcdocs_doc" + k, t.get("tesdoc_" + k));
        a.put("arcdocs_clifortype", typesogg);
        a.put("arcdocs_cliforcode", cliforcode);
        a.put("arcdocs_arcfilename", Globs.APP_NAME + "_doc.pdf");
        a.put("arcdocs_arcfileblob", "from_base64('" + Base64.encodeToString(pdf, Base64.NO_WRAP) + "')");
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "tesdoc", t, false));
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "movmag", m, false));
        assertTrue(MySQL.insertQuery("test", Database.DBAZI_NAME, "arcdocs", a, false));
        return t;
    }

    static byte[] pdf(String testo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document d = new Document();
        PdfWriter.getInstance(d, out);
        d.open();
        d.add(new Paragraph(testo));
        d.close();
        return out.toByteArray();
    }

    /** mag0100 as MainActivity starts it from the menu entry, with its list loaded. */
    static mag0100 documenti() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem[] voce = new MenuItem[1];
        TestEnv.waitFor(() -> {
            for (int i = 0; i < nav.getMenu().size(); i++)
                if (nav.getMenu().getItem(i).getTitle().toString().equals("Documenti di magazzino")) voce[0] = nav.getMenu().getItem(i);
            return voce[0] != null;
        });
        main.onNavigationItemSelected(voce[0]);
        mag0100 mag = Robolectric.buildActivity(mag0100.class, avviata(main, mag0100.class)).setup().get();
        TestEnv.waitFor(() -> ((ListView) mag.findViewById(R.id.listview_doclista)).getAdapter() != null);
        return mag;
    }

    /** Long press on the document in the list, then the entry of its popup menu (1 e-mail, 3 delete). */
    static void menuDocumento(mag0100 mag, MyHashMap doc, int voce) {
        ListView lv = mag.findViewById(R.id.listview_doclista);
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MyHashMap) lv.getAdapter().getItem(i)).getInt("tesdoc_num").equals(doc.getInt("tesdoc_num"))) pos = i;
        assertTrue("documento in elenco", pos >= 0);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
        IntentForResult req = richiesta(mag, PopMenuActivity.class);
        PopMenuActivity pop = Robolectric.buildActivity(PopMenuActivity.class, req.intent).setup().get();
        ((ListView) pop.findViewById(R.id.listview_popmenu)).performItemClick(null, voce, voce);
        rispondi(mag, req, pop);
    }

    /** The next screen of that class the activity starts for a result. */
    static IntentForResult richiesta(Activity a, Class<?> cls) {
        IntentForResult[] next = new IntentForResult[1];
        TestEnv.waitFor(() -> {
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            if (r != null && r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName())) next[0] = r;
            return next[0] != null;
        });
        return next[0];
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void rispondi(Activity padre, IntentForResult req, Activity figlio) {
        assertTrue(figlio.isFinishing());
        shadowOf(padre).receiveResult(req.intent, shadowOf(figlio).getResultCode(), shadowOf(figlio).getResultIntent());
    }

    /** The next screen of that class the activity starts (those started for a result are on the list too). */
    static Intent avviata(Activity a, Class<?> cls) {
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The messages of a mailbox folder of the mail stand-in, read over IMAP and copied. A mailbox
     * that a message made has the address as login and password.
     */
    static List<MimeMessage> casella(String login, String pass, String cartella) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, login, pass);
        try {
            Folder f = store.getFolder(cartella);
            f.open(Folder.READ_ONLY);
            List<MimeMessage> l = new ArrayList<>();
            for (Message m : f.getMessages()) l.add(new MimeMessage((MimeMessage) m));
            f.close(false);
            return l;
        } finally {
            store.close();
        }
    }

    /** The message in the inbox of the address whose subject or text contains the text, or null. */
    static MimeMessage ricevuto(String indirizzo, String testo) throws Exception {
        List<MimeMessage> inbox;
        try { inbox = casella(indirizzo, indirizzo, "INBOX"); }
        catch (AuthenticationFailedException e) { return null; } // no mailbox: nothing reached it
        for (MimeMessage m : inbox)
            if (m.getSubject().contains(testo) || testo(m).contains(testo)) return m;
        return null;
    }

    /** The text/plain part of a message (also inside multipart/mixed and alternative). */
    static String testo(javax.mail.Part p) throws Exception {
        if (p.isMimeType("text/plain")) return (String) p.getContent();
        if (p.isMimeType("multipart/*")) {
            javax.mail.Multipart mp = (javax.mail.Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String t = testo(mp.getBodyPart(i));
                if (!t.isEmpty()) return t;
            }
        }
        return "";
    }
}
