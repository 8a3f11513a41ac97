-- Schema and seed rows of the Manager stand-in (manager_stub.py): a small warehouse database with
-- Microinvest-like table and column names. Dates are day offsets from the day the database is
-- built, so today, yesterday and this week hold documents.
-- OperType: 1 delivery, 2 sale, 12/19 requests, 26 debit note, 27 credit note, 34 storno,
-- 35 reclamation (this stand-in's choice).

CREATE TABLE Objects(ID INTEGER PRIMARY KEY, Code TEXT, Name TEXT);
CREATE TABLE VATGroups(ID INTEGER PRIMARY KEY, Code TEXT, Name TEXT, VATValue REAL);
CREATE TABLE Goods(ID INTEGER PRIMARY KEY, Code TEXT, BarCode1 TEXT, Name TEXT, Measure1 TEXT,
  PriceIn REAL, PriceOut1 REAL, PriceOut2 REAL, TaxGroup INTEGER);
-- PriceGroup n: the partner buys at Goods.PriceOut<n>.
CREATE TABLE Partners(ID INTEGER PRIMARY KEY, Code TEXT, Company TEXT, Company2 TEXT, MOL TEXT,
  City TEXT, Bulstat TEXT, TaxNo TEXT, PriceGroup INTEGER);
CREATE TABLE Users(ID INTEGER PRIMARY KEY, Code TEXT, Name TEXT, UserLevel INTEGER);
-- State 0: the control is blocked for the user.
CREATE TABLE UsersSecurity(ID INTEGER PRIMARY KEY, UserID INTEGER, ControlName TEXT, State INTEGER);
CREATE TABLE Lots(ID INTEGER PRIMARY KEY, Lot TEXT, SerialNo TEXT, EndDate TEXT, ProductionDate TEXT,
  Location TEXT);
CREATE TABLE Store(ID INTEGER PRIMARY KEY, ObjectID INTEGER, GoodID INTEGER, Qtty REAL, Price REAL,
  Lot TEXT, LotID INTEGER);
-- One row per document line; a document is (OperType, Acct).
CREATE TABLE Operations(ID INTEGER PRIMARY KEY, OperType INTEGER, Acct INTEGER, GoodID INTEGER,
  PartnerID INTEGER, ObjectID INTEGER, OperatorID INTEGER, Qtty REAL, PriceIn REAL, PriceOut REAL,
  Discount REAL DEFAULT 0, Date TEXT, Lot TEXT DEFAULT 'NA', LotID INTEGER DEFAULT 1,
  Note TEXT DEFAULT '', UserID INTEGER, UserRealTime TEXT);
CREATE TABLE PaymentTypes(ID INTEGER PRIMARY KEY, Name TEXT, PaymentMethod INTEGER);
-- Mode -1: the amount due of a document (EndDate = due date); Mode 1: a payment of Type.
CREATE TABLE Payments(ID INTEGER PRIMARY KEY, Acct INTEGER, OperType INTEGER, PartnerID INTEGER,
  ObjectID INTEGER, Qtty REAL, Mode INTEGER, Type INTEGER, Date TEXT, EndDate TEXT, UserID INTEGER,
  UserRealTime TEXT, TransactionNumber TEXT DEFAULT '');
-- Invoices (and credit/debit notes) issued or received for documents.
CREATE TABLE Documents(ID INTEGER PRIMARY KEY, Acct INTEGER, OperType INTEGER, InvoiceNumber TEXT,
  InvoiceDate TEXT, PaymentType INTEGER, RelatedInvoiceNumber TEXT DEFAULT '');
CREATE TABLE ECRReceipts(ID INTEGER PRIMARY KEY, OperType INTEGER, Acct INTEGER, ReceiptID TEXT,
  ReceiptDate TEXT, Total REAL);
-- POSTs that the AI asked for and the user confirmed.
CREATE TABLE ReceivedWrites(ID INTEGER PRIMARY KEY, Path TEXT, Body TEXT, UserRealTime TEXT);

-- Line value without VAT: purchases at PriceIn, everything else at PriceOut, less the discount %.
CREATE VIEW OperationLines AS SELECT o.*, v.VATValue AS VATRate,
  ROUND(o.Qtty * (CASE WHEN o.OperType IN (1, 42) THEN o.PriceIn ELSE o.PriceOut END)
    * (1 - o.Discount / 100.0), 2) AS Value
  FROM Operations o JOIN Goods g ON g.ID = o.GoodID JOIN VATGroups v ON v.ID = g.TaxGroup;
CREATE VIEW DocTotals AS SELECT *, ROUND(Net + VAT, 2) AS Total FROM (
  SELECT OperType, Acct, MIN(ObjectID) AS ObjectID, MIN(PartnerID) AS PartnerID, MIN(UserID) AS UserID,
    MIN(Date) AS Date, MIN(UserRealTime) AS UserRealTime, ROUND(SUM(Value), 2) AS Net,
    ROUND(SUM(Value * VATRate / 100), 2) AS VAT
  FROM OperationLines GROUP BY OperType, Acct);
CREATE VIEW Debts AS SELECT d.*, ROUND(d.Qtty - COALESCE((SELECT SUM(p.Qtty) FROM Payments p
    WHERE p.Mode = 1 AND p.OperType = d.OperType AND p.Acct = d.Acct), 0), 2) AS OpenAmount
  FROM Payments d WHERE d.Mode = -1;

INSERT INTO Objects VALUES (1, '01', 'Централен склад'), (2, '02', 'Стара Загора 2'), (3, '03', 'Пловдив Център');
INSERT INTO VATGroups VALUES (1, 'Б', 'Стандартна ставка', 20), (2, 'Г', 'Намалена ставка', 9);
INSERT INTO Goods VALUES
  (1, '101', '3800100000011', 'Сирене краве', 'кг', 9.50, 13.90, 12.90, 1),
  (2, '102', '3800100000028', 'Кашкавал Витоша 400 г', 'бр', 6.20, 8.99, 8.40, 1),
  (3, '103', '3800100000035', 'Прясно мляко 3% 1 л', 'бр', 1.60, 2.39, 2.20, 1),
  (4, '104', '3800100000042', 'Кисело мляко 2% 400 г', 'бр', 0.75, 1.19, 1.09, 1),
  (5, '124', '3800100000059', 'Хляб Добруджа 650 г', 'бр', 1.10, 1.65, 1.55, 2),
  (6, '106', '3800100000066', 'Олио слънчогледово 1 л', 'бр', 2.40, 3.49, 3.29, 1),
  (7, '107', '3800100000073', 'Захар бяла', 'кг', 1.30, 1.99, 1.85, 1),
  (8, '108', '3800100000080', 'Кафе мляно 250 г', 'бр', 4.10, 6.49, 5.99, 1);
INSERT INTO Partners VALUES
  (1, '1001', 'Алфа Трейд ЕООД', 'Алфа Трейд', 'Иван Петров', 'Стара Загора', '123456789', 'BG123456789', 1),
  (2, '1002', 'Бета Маркет ООД', 'Магазин Бета', 'Мария Иванова', 'Пловдив', '204567891', 'BG204567891', 2),
  (3, '1003', 'Гама Фуудс АД', 'Гама Фуудс', 'Георги Димитров', 'София', '175123456', 'BG175123456', 1),
  (4, '1004', 'Делта Дистрибуция ЕООД', 'Делта', 'Петя Стоянова', 'Казанлък', '203987654', 'BG203987654', 1),
  (5, '1005', 'Мандра Елена ООД', 'Мандра Елена', 'Елена Димова', 'Елена', '115678234', '', 1);
INSERT INTO Users VALUES (1, '1', 'Администратор', 3), (2, '2', 'Мария Колева', 1), (3, '3', 'Стефан Николов', 2);
INSERT INTO UsersSecurity(UserID, ControlName, State) VALUES
  (2, 'mnuOperManagementRequests', 0), (2, 'mnuReportsPayments', 0), (3, 'mnuOperDelivery', 0);
INSERT INTO PaymentTypes VALUES (1, 'В брой', 1), (2, 'Банков превод', 2), (3, 'Карта', 3);

CREATE TEMP TABLE _lots(id, lot, sn, ed, pd, loc);
INSERT INTO _lots VALUES (1, 'NA', '', NULL, NULL, ''),
  (2, 'S-0412', '', 45, -30, 'Хладилна камера 1'), (3, 'K-0388', '', 120, -10, 'Хладилна камера 1'),
  (4, 'M-0519', '', 3, -4, 'Хладилник 2'), (5, 'Y-0521', '', 2, -5, 'Хладилник 2'),
  (6, 'Y-0507', '', -1, -19, 'Хладилник 2'), (7, 'H-0522', '', 1, -1, 'Рафт 4'),
  (8, 'C-2207', 'SN-C2207', 240, -60, 'Рафт 7');
INSERT INTO Lots SELECT id, lot, sn, date('now', 'localtime', ed || ' days'),
  date('now', 'localtime', pd || ' days'), loc FROM _lots;

INSERT INTO Store(ObjectID, GoodID, Qtty, Price, Lot, LotID)
  SELECT s.column1, s.column2, s.column3, g.PriceIn, l.Lot, l.ID
  FROM (VALUES (1, 1, 18.5, 2), (1, 2, 24, 3), (1, 3, 30, 4), (1, 4, 40, 5), (1, 4, 4, 6), (1, 6, 36, 1),
    (1, 7, 50, 1), (1, 8, 12, 8), (2, 3, 20, 4), (2, 4, 15, 5), (2, 5, 25, 7), (2, 6, 10, 1), (2, 7, 0, 1),
    (3, 1, 6, 2), (3, 8, 20, 8), (3, 5, 0, 7)) s
  JOIN Goods g ON g.ID = s.column2 JOIN Lots l ON l.ID = s.column4;

-- Document lines: type, number, object, partner, user, day offset, time, good, quantity, discount %, lot.
CREATE TEMP TABLE _ops(ot, ac, ob, pa, us, dd, tm, gd, qt, ds, lt);
INSERT INTO _ops VALUES
  (1, 1, 1, 3, 1, -25, '08:40:00', 1, 20, 0, 2), (1, 1, 1, 3, 1, -25, '08:40:00', 2, 30, 0, 3),
  (1, 1, 1, 3, 1, -25, '08:40:00', 8, 15, 0, 8), (1, 2, 1, 5, 1, -8, '09:05:00', 3, 40, 0, 4),
  (1, 2, 1, 5, 1, -8, '09:05:00', 4, 60, 0, 5), (1, 3, 2, 3, 2, -1, '08:20:00', 5, 40, 0, 7),
  (1, 3, 2, 3, 2, -1, '08:20:00', 6, 12, 0, 1), (1, 3, 2, 3, 2, -1, '08:20:00', 7, 10, 0, 1),
  (1, 4, 3, 5, 3, 0, '08:05:00', 1, 6, 0, 2), (1, 4, 3, 5, 3, 0, '08:05:00', 8, 20, 0, 8),
  (2, 1001, 1, 1, 1, -20, '10:15:00', 1, 3.5, 0, 2), (2, 1001, 1, 1, 1, -20, '10:15:00', 2, 6, 0, 3),
  (2, 1002, 2, 2, 2, -12, '11:30:00', 3, 12, 0, 4), (2, 1002, 2, 2, 2, -12, '11:30:00', 4, 24, 0, 5),
  (2, 1002, 2, 2, 2, -12, '11:30:00', 5, 10, 0, 7), (2, 1003, 1, 4, 1, -5, '14:10:00', 6, 8, 5, 1),
  (2, 1003, 1, 4, 1, -5, '14:10:00', 7, 20, 5, 1), (2, 1004, 3, 1, 3, -2, '16:45:00', 8, 3, 0, 8),
  (2, 1005, 2, 2, 2, -1, '12:00:00', 5, 15, 0, 7), (2, 1005, 2, 2, 2, -1, '12:00:00', 3, 6, 0, 4),
  (2, 1006, 1, 1, 1, 0, '09:30:00', 1, 1.2, 0, 2), (2, 1006, 1, 1, 1, 0, '09:30:00', 5, 4, 0, 7),
  (2, 1007, 2, 4, 2, 0, '10:45:00', 2, 5, 0, 3), (2, 1007, 2, 4, 2, 0, '10:45:00', 8, 2, 0, 8),
  (2, 1008, 3, 4, 3, 0, '12:25:00', 7, 5, 0, 1), (34, 1, 1, 4, 1, -4, '15:00:00', 7, 2, 5, 1),
  (27, 1, 1, 1, 1, -1, '13:20:00', 1, 0.5, 0, 2), (26, 1, 2, 2, 2, -3, '10:00:00', 3, 5, 0, 4),
  (35, 1, 3, 2, 3, 0, '11:10:00', 4, 3, 0, 5), (12, 1, 1, 3, 1, -2, '17:00:00', 1, 15, 0, 1),
  (12, 1, 1, 3, 1, -2, '17:00:00', 3, 30, 0, 1), (19, 1, 2, 2, 2, -6, '09:50:00', 5, 20, 0, 1);
INSERT INTO Operations(OperType, Acct, GoodID, PartnerID, ObjectID, OperatorID, Qtty, PriceIn, PriceOut,
    Discount, Date, Lot, LotID, UserID, UserRealTime)
  SELECT ot, ac, gd, pa, ob, us, qt, g.PriceIn, CASE p.PriceGroup WHEN 2 THEN g.PriceOut2 ELSE g.PriceOut1 END,
    ds, date('now', 'localtime', dd || ' days'), l.Lot, lt, us, date('now', 'localtime', dd || ' days') || ' ' || tm
  FROM _ops JOIN Goods g ON g.ID = gd JOIN Partners p ON p.ID = pa JOIN Lots l ON l.ID = lt ORDER BY ot, ac;

-- Amounts due, 14 days after the document, for the types that are settled.
INSERT INTO Payments(Acct, OperType, PartnerID, ObjectID, Qtty, Mode, Date, EndDate, UserID, UserRealTime)
  SELECT Acct, OperType, PartnerID, ObjectID, Total, -1, Date, date(Date, '+14 days'), UserID, UserRealTime
  FROM DocTotals WHERE OperType IN (1, 2, 16, 26, 27, 34, 42);
-- Payments: type, number, share of the amount due, payment type, days after the document.
CREATE TEMP TABLE _paid(pt, pa, sh, ty, dd);
INSERT INTO _paid VALUES (2, 1001, 0.5, 2, 3), (2, 1002, 1, 2, 2), (2, 1004, 1, 1, 0), (2, 1006, 1, 1, 0),
  (2, 1008, 1, 3, 0), (1, 1, 1, 2, 7), (1, 2, 0.3, 2, 0), (34, 1, 1, 1, 0);
INSERT INTO Payments(Acct, OperType, PartnerID, ObjectID, Qtty, Mode, Type, Date, UserID, UserRealTime, TransactionNumber)
  SELECT d.Acct, d.OperType, d.PartnerID, d.ObjectID, ROUND(d.Qtty * sh, 2), 1, ty, date(d.Date, dd || ' days'),
    d.UserID, datetime(d.UserRealTime, dd || ' days', '+5 minutes'), CASE ty WHEN 2 THEN 'ПН-' || d.Acct ELSE '' END
  FROM Payments d JOIN _paid ON pt = d.OperType AND pa = d.Acct WHERE d.Mode = -1;

CREATE TEMP TABLE _docs(dt, da, inv, pty, rel);
INSERT INTO _docs VALUES (2, 1001, '0000000101', 2, ''), (2, 1002, '0000000102', 2, ''),
  (2, 1003, '0000000103', 2, ''), (2, 1005, '0000000104', 2, ''), (2, 1007, '0000000105', 1, ''),
  (27, 1, '0000000106', 2, '0000000101'), (26, 1, '0000000107', 2, '0000000102'),
  (1, 1, '2000451', 2, ''), (1, 3, '0000778812', 2, ''), (1, 4, '0000013190', 1, '');
INSERT INTO Documents(Acct, OperType, InvoiceNumber, InvoiceDate, PaymentType, RelatedInvoiceNumber)
  SELECT da, dt, inv, t.Date, pty, rel FROM _docs JOIN DocTotals t ON t.OperType = dt AND t.Acct = da;
INSERT INTO ECRReceipts(OperType, Acct, ReceiptID, ReceiptDate, Total)
  SELECT OperType, Acct, printf('DT%06d', Acct), UserRealTime, Total FROM DocTotals
  WHERE OperType = 2 AND Acct IN (1004, 1006, 1008);
DROP TABLE _lots; DROP TABLE _ops; DROP TABLE _paid; DROP TABLE _docs;
