-- Login and menu, general database: users that the login refuses (disabled, no company
-- database, outside their hours), and a user "demo_acc" of group ACC whose menu shows how a launch
-- is granted (Gest_Lancio: accessi by company db + user + group, then db + group, then user + group,
-- then group alone) and a program whose class the app doesn't hold. Password "demo" for all.

INSERT INTO utigroup (utigroup_name, utigroup_descript) VALUES ('ACC', 'Gruppo prova accessi');

INSERT INTO utenti (utenti_name, utenti_password, utenti_descript, utenti_abil, utenti_dbazienda, utenti_menu, utenti_gruppo) VALUES
 ('demo_off',  'demo', 'Utente disabilitato',     0, 'jcomet_demo', 'DEMO', 'DEMO'),
 ('demo_nodb', 'demo', 'Utente senza azienda',    1, '',            'DEMO', 'DEMO'),
 ('demo_ora',  'demo', 'Utente con orari',        1, 'jcomet_demo', 'DEMO', 'DEMO'),
 ('demo_acc',  'demo', 'Utente prova accessi',    1, 'jcomet_demo', 'ACC',  'ACC');

-- demo_ora: the app-wide row (accessi_applic '') plans the hours: no day allowed (Monday first)
INSERT INTO accessi (accessi_dbazi, accessi_utente, accessi_gruppo, accessi_applic, accessi_pianifabil, accessi_pianifgiorn,
                     accessi_pianifiniz1, accessi_pianiffine1, accessi_pianifiniz2, accessi_pianiffine2) VALUES
 ('', 'demo_ora', 'DEMO', '', 1, '0~0~0~0~0~0~0', '00:00~00:00~00:00~00:00~00:00~00:00~00:00',
  '24:00~24:00~24:00~24:00~24:00~24:00~24:00', '00:00~00:00~00:00~00:00~00:00~00:00~00:00', '00:00~00:00~00:00~00:00~00:00~00:00~00:00');

INSERT INTO progra (progra_applic, progra_program, progra_package, progra_descript, progra_params) VALUES
 ('uti9999', 'uti9999', 2, 'Programma non installato', '');

INSERT INTO menu (menu_code, menu_progr, menu_name) VALUES
 ('ACC', 1, 'con1800'), ('ACC', 2, 'ges2100'), ('ACC', 3, 'ges2260'), ('ACC', 4, 'ges3900'), ('ACC', 5, 'trasp0100'),
 ('ACC', 6, 'uti9999');

-- the first row found wins: con1800 refused (user row over group row), ges2100 granted (db + group
-- over user + group), ges2260 granted (user + group over group), ges3900 refused (group alone),
-- trasp0100 free (its only row is for another company database)
INSERT INTO accessi (accessi_dbazi, accessi_utente, accessi_gruppo, accessi_applic, accessi_accesso) VALUES
 ('jcomet_demo', 'demo_acc', 'ACC', 'con1800', 0), ('jcomet_demo', '', 'ACC', 'con1800', 1),
 ('jcomet_demo', '', 'ACC', 'ges2100', 1), ('', 'demo_acc', 'ACC', 'ges2100', 0),
 ('', 'demo_acc', 'ACC', 'ges2260', 1), ('', '', 'ACC', 'ges2260', 0),
 ('', '', 'ACC', 'ges3900', 0),
 ('altra_azienda', 'demo_acc', 'ACC', 'trasp0100', 0);
