/*
 * Checks the notifications that follow deleting a document from mag0100 or saving it again in
 * DocumentoActivity. The tests drive the screens and then look for the mails in the IMAP mailboxes
 * and for the SMS as rows of sms_message in the jcomet_server database. The last two tests call
 * SmsAPI.invio through the invio helper, which rewrites the provider and credentials in the shared
 * Globs.AZICONF before each call, and check each provider's success and refusal answers.
 */
package delta.it.jcometapp.utility;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

import delta.it.jcometapp.R;
import delta.it.jcometapp.TestEnv;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.magazzino.DocumentoActivity;
import delta.it.jcometapp.magazzino.mag0100;
import delta.it.jcometapp.utility.sms.SmsAPI;

import static delta.it.jcometapp.utility.Posta.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications of a deleted (mag0100) or changed (DocumentoActivity) document, by
 * Gest_Mag.sendNotification, by e-mail and SMS through the stand-ins, and the SMS gateways' answers as SmsAPI.invio takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificheTest {

    @Before
    public void accesso() {
        TestEnv.login("posta");
    }

    /**
     * Reads the SMS rows the gateway recorded; where is pasted into the query as given, so callers
     * quote their own values.
     */
    private static ArrayList<MyHashMap> sms(String where) {
        return TestEnv.rows("jcomet_server", "SELECT * FROM sms_message WHERE " + where);
    }

    /** pardoc NTF: customer by e-mail and SMS, agent by e-mail and SMS, the office's list by e-mail. */
    @Test
    public void cancellazioneNotificata() throws Exception {
        MyHashMap doc = documento(0, CLIENTE, pdf("Da cancellare"));
        // desc is the document description that the notifications carry; searching by it ties each
        // mail and SMS to this test's document.
        String desc = Globs.getDocDesc("NTF", doc.getString("tesdoc_date"), doc.getInt("tesdoc_num"), "1", CLIENTE);
        mag0100 mag = documenti();
        ListView lv = mag.findViewById(R.id.listview_doclista);
        // Row count before the delete; the wait below ends once the list has reloaded one row
        // shorter, showing that the delete went through.
        int righe = lv.getAdapter().getCount();
        // Popup entry 3 asks for deletion, and the confirm dialog's positive button carries it
        // out.
        menuDocumento(mag, doc, 3);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> lv.getAdapter().getCount() == righe - 1);

        for (String a : new String[]{"fatture@notifiche.example", "agente@notifiche.example", "ufficio@demo.example"}) {
            MimeMessage m = ricevuto(a, desc);
            assertNotNull("notifica a " + a, m);
            assertEquals("Cancellazione Documento", m.getSubject());
            assertTrue(testo(m).contains("Intestatario: Notifiche Test S.r.l."));
        }
        // The +39 filter leaves out the agent's SMS, whose number is stored without the prefix, so
        // the one remaining row is the customer's.
        ArrayList<MyHashMap> inviati = sms("sms_message_text LIKE '%" + desc + "%' AND sms_message_recipient LIKE '+39%'");
        assertEquals(1, inviati.size());
        assertEquals("+393337000071", inviati.get(0).getString("sms_message_recipient"));
        assertEquals("DemoSrl", inviati.get(0).getString("sms_message_sender"));
        // The text starts with the action line, a newline, then the description.
        assertTrue(inviati.get(0).getString("sms_message_text").startsWith("Cancellazione documento: \n" + desc));
    }

    /**
     * DocumentoActivity, saving a changed document, notifies the same way ("Modifica"); with both
     * the agent's mail and SMS on, the mail reaches the agent's address and the SMS the agent's phone.
     */
    @Test
    public void modificaNotificata() throws Exception {
        MyHashMap doc = documento(0, CLIENTE, pdf("Da modificare"));
        String desc = Globs.getDocDesc("NTF", doc.getString("tesdoc_date"), doc.getInt("tesdoc_num"), "1", CLIENTE);
        mag0100 mag = documenti();
        ListView lv = mag.findViewById(R.id.listview_doclista);
        // A plain click on the document's row makes mag0100 start DocumentoActivity for a result.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MyHashMap) lv.getAdapter().getItem(i)).getInt("tesdoc_num").equals(doc.getInt("tesdoc_num"))) lv.performItemClick(null, i, i);
        IntentForResult req = richiesta(mag, DocumentoActivity.class);
        DocumentoActivity dac = Robolectric.buildActivity(DocumentoActivity.class, req.intent).setup().get();
        ListView righe = dac.findViewById(R.id.listdoc_movmag);
        // Waits until the single movmag row written by documento is shown, so that save runs on a
        // fully loaded document.
        TestEnv.waitFor(() -> righe.getAdapter() != null && righe.getAdapter().getCount() == 1);
        shadowOf(dac).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(dac::isFinishing);

        MimeMessage m = ricevuto("fatture@notifiche.example", desc);
        assertNotNull(m);
        assertEquals("Modifica Documento", m.getSubject());
        // The customer's SMS is matched by the number with the +39 prefix, while the agent's SMS
        // below is matched by a number without it.
        assertEquals(1, sms("sms_message_recipient = '+393337000071' AND sms_message_text LIKE 'Modifica documento: %" + desc + "%'").size());
        assertNotNull("mail all'agente", ricevuto("agente@notifiche.example", desc));
        assertEquals(1, sms("sms_message_recipient = '3337000072' AND sms_message_text LIKE '%" + desc + "%'").size());
    }

    /**
     * Puts provider and credentials into the shared company configuration, then clears USER_KEY
     * and SESSION_KEY so that no session from a previous call carries over to the new account.
     */
    private static String invio(int forn, String user, String pass, String dest, String testo) throws Exception {
        Globs.AZICONF.put("aziconf_smsforn", forn);
        Globs.AZICONF.put("aziconf_smsuser", user);
        Globs.AZICONF.put("aziconf_smspass", pass);
        SmsAPI.USER_KEY = SmsAPI.SESSION_KEY = Globs.DEF_STRING;
        return new SmsAPI(RuntimeEnvironment.getApplication(), null).invio(dest, testo, null);
    }

    /** smsforn 1 (form, Basic login) and 3 (JSON signed with the MAC header) deliver too. */
    @Test
    public void altriFornitori() throws Exception {
        String tag = "Prova " + System.nanoTime();
        // Provider 1 takes two numbers as one comma-separated string in a single call.
        assertEquals("OK", invio(1, "demo", "demo", "+393330000001,+393330000002", tag + " forn 1"));
        assertEquals("OK", invio(3, "demo", "demo", "+393330000003", tag + " forn 3"));
        ArrayList<MyHashMap> r = sms("sms_message_text LIKE '" + tag + "%' ORDER BY sms_message_id");
        // Three rows ordered by id: provider 1 stores each number with its +, while provider 3
        // stores it without the +.
        assertEquals(3, r.size());
        assertEquals("1|+393330000001|1|+393330000002|3|393330000003", String.join("|",
                r.get(0).getString("sms_message_forn"), r.get(0).getString("sms_message_recipient"),
                r.get(1).getString("sms_message_forn"), r.get(1).getString("sms_message_recipient"),
                r.get(2).getString("sms_message_forn"), r.get(2).getString("sms_message_recipient")));
    }

    /** A wrong login and an account without credit are refused by each provider; nothing is sent. */
    @Test
    public void gatewayRifiuta() {
        String tag = "Rifiuto " + System.nanoTime();
        // Each case gives provider, user, password and text that the thrown message must contain;
        // providers word the same refusal differently, for example provider 3 gives HTTP 401 for a
        // bad login and 402 for no credit.
        Object[][] casi = {
                {0, "demo", "sbagliata", "Errore nella procedura di Login"},
                {1, "demo", "sbagliata", "HTTP error code: 401"},
                {3, "demo", "sbagliata", "Errore HTTP: 401"},
                {0, "esaurito", "esaurito", "Credito insufficiente"},
                {1, "esaurito", "esaurito", "Credito insufficiente"},
                {3, "esaurito", "esaurito", "Errore HTTP: 402"}};
        // fail throws an AssertionError, which catch (Exception) does not take, so a case that
        // returns normally fails the test with the returned answer in its message.
        for (Object[] c : casi)
            try {
                fail("forn " + c[0] + " " + c[1] + ": " + invio((Integer) c[0], (String) c[1], (String) c[2], "+393330000009", tag));
            } catch (Exception e) {
                assertTrue("forn " + c[0] + " " + c[1] + ": " + e.getMessage(), e.getMessage().contains((String) c[3]));
            }
        // No row carries the tag, so none of the refused calls was recorded as sent.
        assertTrue(sms("sms_message_text = '" + tag + "'").isEmpty());
    }
}
