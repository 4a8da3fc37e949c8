-- The stand-ins' own database "jcomet_server" (not the app's): the tables behind the remote-barcode
-- service (wsapi/barcodescan.php), the update service (jcomet/.updates/updates.php), the mail server
-- (Mail.java) and the SMS gateways (Sms.java).

-- MySQL.sendRemoteBarcode: REPLACE INTO barcodescan (numserial, utente, code), one code per licence and user
CREATE TABLE barcodescan (
  barcodescan_numserial VARCHAR(60) NOT NULL DEFAULT '',
  barcodescan_utente VARCHAR(60) NOT NULL DEFAULT '',
  barcodescan_code VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (barcodescan_numserial, barcodescan_utente)
);

-- utility/updates/Versionapp: the fields UpdateApp reads back as "key = value"
CREATE TABLE version_app (
  codlic VARCHAR(60) NOT NULL DEFAULT '',
  clientname VARCHAR(255) NOT NULL DEFAULT '',
  appname VARCHAR(60) NOT NULL DEFAULT '',
  version VARCHAR(20) NOT NULL DEFAULT '',
  dateagg DATE NOT NULL DEFAULT '0000-00-00',
  datedisp DATETIME NOT NULL DEFAULT '0000-00-00 00:00:00',
  noteagg TEXT NOT NULL DEFAULT '',
  urlagg VARCHAR(255) NOT NULL DEFAULT '',
  abilagg INT NOT NULL DEFAULT 0,
  typeagg INT NOT NULL DEFAULT 0,
  PRIMARY KEY (appname, version)
);

-- demo: a newer version than the app's (datedisp empty: at once), optional (typeagg 0), blocked
-- (abilagg 0) so that MainActivity's start check stays silent; UpdateAppTest opens it while it runs
INSERT INTO version_app (codlic, clientname, appname, version, dateagg, noteagg, urlagg, abilagg, typeagg)
VALUES ('', 'Demo', 'jCometApp', '9.9.9', CURDATE(), 'Versione dimostrativa.\nNessuna modifica reale.', '', 0, 0);

-- Mail.java: the mailboxes of the mail server (SMTP/IMAP login and password); each gets a "Sent" folder.
-- Other addresses get a mailbox when a message reaches them, with login and password equal to the address.
CREATE TABLE mail_account (
  mail_account_address VARCHAR(100) NOT NULL DEFAULT '',
  mail_account_login VARCHAR(100) NOT NULL DEFAULT '',
  mail_account_pass VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (mail_account_address)
);
INSERT INTO mail_account VALUES ('demo@demo.example', 'demo@demo.example', 'demo');

-- Sms.java: the accounts of the SMS gateways (aziconf_smsuser/smspass; for smsforn 3 the password is
-- the HMAC key), their credit and the price of one SMS to one recipient (SMS left = money / price)
CREATE TABLE sms_account (
  sms_account_user VARCHAR(60) NOT NULL DEFAULT '',
  sms_account_pass VARCHAR(60) NOT NULL DEFAULT '',
  sms_account_money DECIMAL(10,4) NOT NULL DEFAULT 0,
  sms_account_price DECIMAL(10,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (sms_account_user)
);
-- demo: 500 SMS of credit; esaurito: none left
INSERT INTO sms_account VALUES ('demo', 'demo', 25, 0.05), ('esaurito', 'esaurito', 0, 0.05);

-- every SMS a gateway accepted, one row per recipient, as the request carried it
CREATE TABLE sms_message (
  sms_message_id INT NOT NULL AUTO_INCREMENT,
  sms_message_forn INT NOT NULL DEFAULT 0,
  sms_message_order VARCHAR(60) NOT NULL DEFAULT '',
  sms_message_user VARCHAR(60) NOT NULL DEFAULT '',
  sms_message_sender VARCHAR(60) NOT NULL DEFAULT '',
  sms_message_recipient VARCHAR(60) NOT NULL DEFAULT '',
  sms_message_text TEXT NOT NULL DEFAULT '',
  sms_message_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (sms_message_id)
);
