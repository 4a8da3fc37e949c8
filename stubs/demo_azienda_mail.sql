-- Demo data of mail and SMS, general database "azienda": the mail accounts of the mail
-- server stand-in (stubs/Mail.java, SMTP 127.0.0.1:3025, IMAP 127.0.0.1:3143) and a user who sends
-- through them. demo@demo.example logs in as on the stand-in (mail_account in stubs/server.sql),
-- archives what it sends (arcmail) and copies it into its "Sent" folder; errata@demo.example has a
-- password the server refuses. User posta / posta: utenti_email lists both (Popup_Email's senders,
-- the first one sends Gest_Mag's notifications), and mag0100 opens on the NTF documents
-- (demo_company_mail.sql).

INSERT INTO tabmail (tabmail_descript, tabmail_address, tabmail_arcemails, tabmail_syncemails, tabmail_imapname,
                     tabmail_imapuser, tabmail_imappass, tabmail_imapport, tabmail_imapauth, tabmail_smtpname,
                     tabmail_smtpuser, tabmail_smtppass, tabmail_smtpport, tabmail_smtpauth, tabmail_smtptime,
                     tabmail_foldersent) VALUES
 ('Posta demo', 'demo@demo.example', 1, 1, '127.0.0.1', 'demo@demo.example', 'demo', '3143', 1, '127.0.0.1',
  'demo@demo.example', 'demo', '3025', 1, 10000, 'Sent'),
 ('Posta con password errata', 'errata@demo.example', 1, 0, '127.0.0.1', 'demo@demo.example', 'sbagliata', '3143', 1,
  '127.0.0.1', 'demo@demo.example', 'sbagliata', '3025', 1, 10000, 'Sent');

INSERT INTO utenti (utenti_name, utenti_password, utenti_descript, utenti_abil, utenti_dbazienda, utenti_menu,
                    utenti_gruppo, utenti_codage, utenti_email)
VALUES ('posta', 'posta', 'Utente con posta interna', 1, 'jcomet_demo', 'DEMO', 'DEMO', '1',
        'demo@demo.example~errata@demo.example');

INSERT INTO accessi (accessi_dbazi, accessi_utente, accessi_gruppo, accessi_applic,
                     accessi_accesso, accessi_inserimento, accessi_modifica, accessi_cancellazione)
SELECT 'jcomet_demo', 'posta', 'DEMO', progra_applic, 1, 1, 1, 1 FROM progra;
