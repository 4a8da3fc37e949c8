-- Login and menu, company database: the document rights (abildocs) that the menu hands to
-- the programs of user demo_acc (group ACC), by user, else by group, else general; the note tells them apart.
INSERT INTO abildocs (abildocs_utente, abildocs_utigroup, abildocs_applic, abildocs_note) VALUES
 ('demo_acc', '', 'trasp0100', 'utente'), ('', 'ACC', 'trasp0100', 'gruppo'),
 ('', 'ACC', 'ges2100', 'gruppo'), ('', '', 'ges2100', 'generale'),
 ('', '', 'ges2260', 'generale');

