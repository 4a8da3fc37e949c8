package stubs;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in for the mail server of the tabmail accounts (utility/email/SendEmail): GreenMail, with
 * SMTP on 127.0.0.1:3025 and IMAP on 127.0.0.1:3143. Its mailboxes are the rows of mail_account
 * (stubs/server.sql), each with a "Sent" folder for tabmail_syncemails; a wrong login is refused.
 * A message to any other address lands in a mailbox made for it, whose IMAP login and password
 * are the address itself, so a test can read what was received.
 */
final class Mail
{
    static final int SMTP_PORT = 3025;
    static final int IMAP_PORT = 3143;

    static GreenMail start() throws Exception
    {
        GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(SMTP_PORT, Main.HOST, ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(IMAP_PORT, Main.HOST, ServerSetup.PROTOCOL_IMAP)});
        mail.start();
        try (Connection conn = Main.connect(Main.DBSERVER_NAME); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM mail_account"))
        {
            while (rs.next())
            {
                GreenMailUser user = mail.setUser(rs.getString("mail_account_address"),
                        rs.getString("mail_account_login"), rs.getString("mail_account_pass"));
                mail.getManagers().getImapHostManager().createMailbox(user, "Sent");
            }
        }
        return mail;
    }
}
