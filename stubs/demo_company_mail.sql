-- Demo data of mail and SMS, company database "jcomet_demo". The SMS gateway is the
-- stand-in stubs/Sms.java (smsforn 0 at http://127.0.0.1:8090/sms, account demo of sms_account in
-- stubs/server.sql). Document code NTF (typedoc 4, causale NTF without stock effects, protocol N),
-- the default of user posta in mag0100, notifies on new, changed and deleted documents: the
-- customer by e-mail (clifor_email_fat) and SMS (clifor_telefono_3), the agent by e-mail and SMS
-- (tabage_telefono_3), and the office (pardoc_notifgen_mail). Customer 71 and agent 71 carry those addresses.

UPDATE aziconf SET aziconf_smsforn = 0, aziconf_smshost = 'http://127.0.0.1:8090/sms', aziconf_smsuser = 'demo',
                   aziconf_smspass = 'demo', aziconf_smsalias = 'DemoSrl', aziconf_smsquality = 2
WHERE aziconf_code = '0';

INSERT INTO causmag (causmag_code, causmag_descript, causmag_typesogg, causmag_typemov, causmag_deposito) VALUES
 ('NTF', 'Documenti notificati', 0, 0, '01');
INSERT INTO tabdoc (tabdoc_code, tabdoc_descript, tabdoc_typedoc, tabdoc_typeprez, tabdoc_codecausmag, tabdoc_codeprot) VALUES
 ('NTF', 'Fattura notificata', 4, 0, 'NTF', 'N');
INSERT INTO tabprot (tabprot_code, tabprot_anno, tabprot_descript, tabprot_lastprot) VALUES ('N', YEAR(CURDATE()), 'Notificati', 0);

INSERT INTO pardoc (pardoc_code, pardoc_descript, pardoc_copiedoc,
                    pardoc_notifclf_docnew, pardoc_notifclf_docmod, pardoc_notifclf_docdel, pardoc_notifclf_mail, pardoc_notifclf_sms,
                    pardoc_notifage_type, pardoc_notifage_docnew, pardoc_notifage_docmod, pardoc_notifage_docdel, pardoc_notifage_mail, pardoc_notifage_sms,
                    pardoc_notifgen_docnew, pardoc_notifgen_docmod, pardoc_notifgen_docdel, pardoc_notifgen_mail) VALUES
 ('NTF', 'Fattura notificata', 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 'ufficio@demo.example');

INSERT INTO abildocs (abildocs_utente, abildocs_utigroup, abildocs_applic, abildocs_docpredef) VALUES ('posta', '', 'mag0100', 'NTF');

INSERT INTO clifor (clifor_codetype, clifor_code, clifor_ragsoc, clifor_ragind, clifor_ragcom, clifor_telefono_3,
                    clifor_email_gen, clifor_email_fat) VALUES
 (0, 71, 'Notifiche Test S.r.l.', 'Via Verdi 7', 'Milano', '3337000071', 'info@notifiche.example', 'fatture@notifiche.example');

INSERT INTO tabage (tabage_code, tabage_ragsoc, tabage_email_1, tabage_telefono_3) VALUES
 ('71', 'Agente Notifiche', 'agente@notifiche.example', '3337000072');
