-- The stand-ins' own database "jcomet_server" (not the app's): the tables behind the remote-barcode
-- service (wsapi/barcodescan.php) and the update service (jcomet/.updates/updates.php).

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

-- demo: a newer version than the app's, offered at once (datedisp empty), optional (typeagg 0)
INSERT INTO version_app (codlic, clientname, appname, version, dateagg, noteagg, urlagg, abilagg, typeagg)
VALUES ('', 'Demo', 'jCometApp', '9.9.9', CURDATE(), 'Versione dimostrativa.\nNessuna modifica reale.', '', 1, 0);
