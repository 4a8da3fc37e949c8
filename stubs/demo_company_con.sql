-- Demo data of the account statement (base/con1800) in the company database: ledger rows
-- (movcon) of customer 1 (movcon_tipoconto = clifor_codetype 0, movcon_sottoconto = clifor_code):
-- two invoices and a payment of the first one (movcon_sezione 0 = dare, 1 = avere), each tied to its
-- invoice by the movcon_rifdoc* fields; balance 610 + 122 - 400 = 332. Customer 2 and supplier 1
-- (same code, type 1) have one row each, which customer 1's statement leaves out.

INSERT INTO movcon (movcon_date, movcon_num, movcon_riga, movcon_doccode, movcon_docdate, movcon_docnum, movcon_docgroup,
                    movcon_causconta, movcon_mastro, movcon_conto, movcon_sottoconto, movcon_tipoconto, movcon_sezione,
                    movcon_typepartita, movcon_importo, movcon_rifdoccode, movcon_rifdocdate, movcon_rifdocnum,
                    movcon_rifdocgroup) VALUES
 ('2026-01-20', 1, 1, 'FT', '2026-01-20', 10, '1', 'FV', '1', '10', '1', '0', 0, 0, 610.00, 'FT', '2026-01-20', 10, '1'),
 ('2026-02-19', 4, 1, 'INC', '2026-02-19', 1, '', 'INC', '1', '10', '1', '0', 1, 0, 400.00, 'FT', '2026-01-20', 10, '1'),
 ('2026-03-10', 7, 1, 'FT', '2026-03-10', 12, '1', 'FV', '1', '10', '1', '0', 0, 0, 122.00, 'FT', '2026-03-10', 12, '1'),
 ('2026-02-05', 3, 1, 'FT', '2026-02-05', 11, '1', 'FV', '1', '10', '2', '0', 0, 0, 244.00, 'FT', '2026-02-05', 11, '1'),
 ('2026-02-12', 5, 1, 'FA', '2026-02-10', 77, '', 'FA', '2', '20', '1', '1', 1, 0, 300.00, 'FA', '2026-02-10', 77, '');
