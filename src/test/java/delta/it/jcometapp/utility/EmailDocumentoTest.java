/*
 * Drives the document e-mail flow under Robolectric and checks its results. Each test logs in as
 * posta and opens Popup_Email, either from mag0100's long-press menu on a document made by the
 * Posta helpers or directly with a .mailvalues extra. It then presses save and checks the toast,
 * the mailboxes read back over IMAP and, for the successful send, the chain from tesdoc_sendmailid
 * to the arcmail row and its arcmaildest recipients. invioPerGruppi changes the shared tabmail row
 * and puts it back in a finally block, so later tests see the usual group size.
 */
package delta.it.jcometapp.utility;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.base.RubricaActivity;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.magazzino.mag0100;
import delta.it.jcometapp.utility.email.Popup_Email;
import delta.it.jcometapp.utility.email.SendEmail;

import static delta.it.jcometapp.utility.Posta.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A document sent by e-mail from mag0100 (long press, "Allega email") through Popup_Email and
 * SendEmail to the mail stand-in, and the errors Popup_Email reports.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailDocumentoTest {

    /**
     * Logs in as posta before each test; the documents, sender accounts and mail settings checked
     * below all belong to that user.
     */
    @Before
    public void accesso() {
        TestEnv.login("posta");
    }

    /**
     * Returns only after the To list has an adapter, because the recipients are filled after setup
     * returns; reading lista earlier would meet a null adapter.
     */
    private static Popup_Email popup(Intent intent) {
        Popup_Email pop = Robolectric.buildActivity(Popup_Email.class, intent).setup().get();
        TestEnv.waitFor(() -> ((ListView) pop.findViewById(R.id.tab_popmail_dest_a)).getAdapter() != null);
        return pop;
    }

    /**
     * Reads a recipient list back as an array through Popup_Email.MyAdapter; id picks the To or
     * the CC list.
     */
    private static String[] lista(Popup_Email pop, int id) {
        return ((Popup_Email.MyAdapter) ((ListView) pop.findViewById(id)).getAdapter()).getData().toArray(new String[0]);
    }

    /** The mail values Popup_Email opens with: subject, text and fatture@notifiche.example as recipient. */
    private static MyHashMap messaggio(String oggetto, String testo) {
        MyHashMap mail = new MyHashMap();
        mail.put(SendEmail.OGGETTO, oggetto);
        mail.put(SendEmail.TESTO, testo);
        mail.put(SendEmail.DESTIN_A, new String[]{"fatture@notifiche.example"});
        return mail;
    }

    /**
     * Chains the helpers: it opens mag0100, long-presses the document and picks popup entry 1,
     * then builds the Popup_Email that mag0100 asked to start and waits for its list.
     */
    private static Popup_Email emailDocumento(MyHashMap doc) {
        mag0100 mag = documenti();
        menuDocumento(mag, doc, 1);
        return popup(avviata(mag, Popup_Email.class));
    }

    /**
     * The full path: the To list comes prefilled from the customer, a CC is added from the address
     * book, and the message, its PDF attachment, the Sent copy and the archive rows are checked
     * after sending.
     */
    @Test
    public void documentoInviatoConAllegato() throws Exception {
        byte[] pdf = pdf("Fattura di prova");
        MyHashMap doc = documento(0, CLIENTE, pdf);
        // The expected number is the document number, a slash, then the group, so tesdoc_num 1234
        // with tesdoc_group 1 gives 1234/1.
        String num = doc.getInt("tesdoc_num") + "/1";
        Popup_Email pop = emailDocumento(doc);
        assertArrayEquals(new String[]{"fatture@notifiche.example"}, lista(pop, R.id.tab_popmail_dest_a));

        // copia (CC) scelta in rubrica: l'indirizzo generico del cliente
        pop.findViewById(R.id.btn_popmail_dest_cc).performClick();
        // The CC button starts RubricaActivity for a result, and richiesta waits for that intent
        // so the address book can be built from it.
        IntentForResult req = richiesta(pop, RubricaActivity.class);
        RubricaActivity rub = Robolectric.buildActivity(RubricaActivity.class, req.intent).setup().get();
        ListView righe = rub.findViewById(R.id.tab_rubrica);
        TestEnv.waitFor(() -> righe.getAdapter() != null);
        // Looks up the test customer's row by business name; if several rows match, the last one
        // wins.
        int pos = -1;
        for (int i = 0; i < righe.getAdapter().getCount(); i++)
            if (((MyHashMap) righe.getAdapter().getItem(i)).getString("clifor_ragsoc").equals("Notifiche Test S.r.l.")) pos = i;
        // getView builds a fresh view for that row; ticking its first contact checkbox selects the
        // address that the CC assertion below expects.
        View riga = righe.getAdapter().getView(pos, null, righe);
        ((CheckBox) riga.findViewById(R.id.chk_rubrica_contsel_1)).performClick();
        shadowOf(rub).clickMenuItem(R.id.action_save);
        // Save must finish the address book before rispondi, which asserts this and hands the
        // result intent back so that the CC list fills.
        rispondi(pop, req, rub);
        assertArrayEquals(new String[]{"info@notifiche.example"}, lista(pop, R.id.tab_popmail_dest_cc));

        // Save sends the mail, and the popup finishes only after a successful send, so waiting for
        // isFinishing also waits for the send.
        shadowOf(pop).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(pop::isFinishing);
        assertEquals("Messaggio inviato correttamente!", ShadowToast.getTextOfLatestToast());

        // The subject carries "n." plus the number, which finds this run's message among older
        // ones in the same mailbox.
        MimeMessage m = ricevuto("fatture@notifiche.example", "n. " + num);
        assertNotNull("messaggio ricevuto", m);
        assertEquals("demo@demo.example", m.getFrom()[0].toString());
        assertEquals("info@notifiche.example", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertTrue(testo(m).startsWith("Spett.le ditta,"));
        Multipart parti = (Multipart) m.getContent();
        // The attachment is the last body part, after the text; comparing its bytes with the
        // generated PDF shows that the archived blob arrived unchanged.
        Part allegato = parti.getBodyPart(parti.getCount() - 1);
        assertEquals("jCometApp_doc.pdf", allegato.getFileName());
        ByteArrayOutputStream letto = new ByteArrayOutputStream();
        allegato.getDataHandler().writeTo(letto);
        assertArrayEquals(pdf, letto.toByteArray());
        assertNotNull("anche la copia (CC)", ricevuto("info@notifiche.example", "n. " + num));

        // tabmail_syncemails: copia in "Sent"; tabmail_arcemails: archivio e documento segnato
        assertTrue(casella("demo@demo.example", "demo", "Sent").stream().anyMatch(s -> {
            // getSubject throws a checked exception, so the lambda catches it and counts that
            // message as no match.
            try { return s.getSubject().equals(m.getSubject()); } catch (Exception e) { return false; }
        }));
        // The send marks the document with the id of its arcmail row, and that row holds the
        // subject and the sending user.
        MyHashMap tes = TestEnv.one(Database.DBAZI_NAME, "SELECT tesdoc_sendmailid FROM tesdoc WHERE tesdoc_code = 'NTF'"
                + " AND tesdoc_num = " + doc.getInt("tesdoc_num"));
        MyHashMap arc = TestEnv.one(Database.DBAZI_NAME, "SELECT * FROM arcmail WHERE arcmail_id = " + tes.getInt("tesdoc_sendmailid"));
        assertEquals(m.getSubject(), arc.getString("arcmail_oggetto"));
        assertEquals("posta", arc.getString("arcmail_utente"));
        // Expects two arcmaildest rows carrying the customer code, one for the To recipient and
        // one for the CC.
        assertEquals(2, TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM arcmaildest WHERE arcmaildest_idmail = "
                + tes.getInt("tesdoc_sendmailid") + " AND arcmaildest_cliforcode = " + CLIENTE).size());
    }

    /** A document without a customer opens with an empty recipient list; sending it is refused. */
    @Test
    public void senzaDestinatari() throws Exception {
        // typesogg 2 with code 0 gives a document with no customer, so nothing fills the To list.
        MyHashMap doc = documento(2, 0, pdf("Documento senza intestatario"));
        Popup_Email pop = emailDocumento(doc);
        assertEquals(0, lista(pop, R.id.tab_popmail_dest_a).length);
        shadowOf(pop).clickMenuItem(R.id.action_save);
        // The refusal is shown only as a toast, and the popup stays open, which the last assertion
        // checks.
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Errore, nessun contatto selezionato!", ShadowToast.getTextOfLatestToast());
        assertFalse(pop.isFinishing());
    }

    /** More recipients than the account's group size: one message a group, each address reached once. */
    @Test
    public void invioPerGruppi() throws Exception {
        // nanoTime makes the subject unique, so the per-mailbox counts below are not thrown off by
        // messages from earlier runs.
        String oggetto = "Prova per gruppi " + System.nanoTime();
        MyHashMap mail = messaggio(oggetto, "Un destinatario alla volta.");
        mail.put(SendEmail.DESTIN_CC, new String[]{"info@notifiche.example"});
        String where = " WHERE tabmail_address = 'demo@demo.example'";
        // Sets the sender account's group size to 1, so the two recipients (one To, one CC) have
        // to go out as two separate messages.
        MyHashMap gruppo = new MyHashMap("tabmail_groupmail", 1);
        assertTrue(MySQL.updateQuery("test", Database.DBGEN_NAME, "tabmail", gruppo, where, false));
        // The finally block restores size 0 even when the send fails, because the tabmail row is
        // shared with the other tests.
        try {
            Popup_Email pop = popup(new Intent().putExtra(".mailvalues", mail));
            shadowOf(pop).clickMenuItem(R.id.action_save);
            TestEnv.waitFor(pop::isFinishing);
        } finally {
            gruppo.put("tabmail_groupmail", 0);
            MySQL.updateQuery("test", Database.DBGEN_NAME, "tabmail", gruppo, where, false);
        }
        // Each mailbox, opened with its own address as login, must hold exactly one message with
        // this subject, which means none was lost and none doubled.
        for (String a : new String[]{"fatture@notifiche.example", "info@notifiche.example"})
            assertEquals(a, 1, casella(a, a, "INBOX").stream().filter(m -> {
                try { return m.getSubject().equals(oggetto); } catch (Exception e) { return false; }
            }).count());
    }

    /** The server refuses the login of the second sender account: the send is reported as failed. */
    @Test
    public void smtpRifiutato() throws Exception {
        String oggetto = "Prova login rifiutato " + System.nanoTime();
        MyHashMap mail = messaggio(oggetto, "Non deve arrivare.");
        Popup_Email pop = popup(new Intent().putExtra(".mailvalues", mail));
        // The sender spinner lists the two configured accounts in order; position 1 is the account
        // whose login the server refuses.
        Spinner mittente = pop.findViewById(R.id.cmb_popmail_mittente);
        assertEquals(Arrays.asList("demo@demo.example", "errata@demo.example"),
                Arrays.asList(mittente.getItemAtPosition(0), mittente.getItemAtPosition(1)));
        mittente.setSelection(1);
        shadowOf(pop).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Si sono verificati errori durante l'invio dell'Email!", ShadowToast.getTextOfLatestToast());
        assertFalse(pop.isFinishing());
        // Neither a delivered message nor an arcmail row with this subject may exist, so a failed
        // send archives nothing.
        assertNull(ricevuto("fatture@notifiche.example", oggetto));
        assertTrue(TestEnv.rows(Database.DBAZI_NAME, "SELECT * FROM arcmail WHERE arcmail_oggetto = '" + oggetto + "'").isEmpty());
    }
}
