#!/usr/bin/env python3
"""Stand-in for the Manager server (Mobile Device Manager) fronting a warehouse database; not the
real server. Python 3 standard library only. It answers every path that the app's
data/ManagerApiClient.kt and update/MobileAppUpdateInstaller.kt call, computing each answer with SQL
from a small SQLite database built from manager_seed.sql (beside this file) at start, with dates
relative to that day.

    python3 stubs/manager_stub.py [--host 127.0.0.1] [--port 18701] [--token stub-ai-token]
                                  [--required-version CODE[:NAME]] [--db FILE]

Endpoints
=========
Base http://HOST:PORT. The app sends X-Manager-Token (the AI token), X-Device-Id, X-Device-Name and
X-Device-Token on every ManagerApiClient request.
Token rule: every path except GET /api/manager/info, POST /api/manager/devices/resolve and
/api/mobile-app/* needs X-Manager-Token equal to --token, else 401 {"error": "Invalid X-Manager-Token ..."}.
Errors: non-2xx with {"error": "..."}. Dates yyyy-MM-dd; user real times (URT) "yyyy-MM-dd HH:mm:ss".
Numbers are JSON numbers; an empty or 0 filter (object_id=0) means "all".
Operation types: 1/42 delivery, 2/16 sale, 34 storno, 27 credit note, 26 debit note, 12/19 requests,
35 reclamation (this stand-in's choice).

Manager's own API
- GET  /api/manager/info -> {"database_name", "server"}
- POST /api/manager/devices/resolve  body {"instance_id","device_id","device_name","app"}
       -> {"device_id", "valid": false, "message"}: the device licence is always refused
          (never valid_until, never a device_token)
- POST /api/manager/ai/register  body as above -> {"ok": true, "device_id"}
- GET  /api/manager/ai/status -> {"ready": true, "message", "user_id", "user_name",
       "object_scope": "all", "object_ids": [int], "object_name", "device_id"}
- GET  /api/manager/users/{id}/security -> {"blocked_controls": [str]}
       (mnuOperManagementRequests blocked = no delivery requests)
- GET  /api/manager/ai/capabilities -> {"allowed_oper_types": [int]}
- GET  /api/manager/ai/playbook -> {"prompt_text": str} (the schema, read from the database)
- GET  /api/manager/locations -> [{"id","name","code"}]
- GET  /api/manager/partners?q=&limit= -> {"items": [{"id","code","company","company2","bulstat",
       "tax_no","city"}]}; q: case-insensitive substring of company/company2/code/bulstat/tax_no
- GET  /api/manager/goods?q=&limit= -> {"items": [{"id","code","name","barcode","measure1",
       "price_in","price_out1"}]}; q over name/code/barcode
- GET  /api/manager/goods/{id}/price?object_id=&partner_id= -> {"price"}: the good's sale price of
       the partner's price group (Partners.PriceGroup 2 -> PriceOut2), else price_out1
- POST /api/manager/operations  body [{"operation_type","date","object_id","partner_id","operator_id",
       "user_id","note","good_id","qtty","price_in","price_out","discount","lot","lot_id",
       "user_real_time","client_op_id"(first line)}] -> {"ok": true, "document_number"}: the lines
       are stored as one document with the next number of its type; settled types get an amount
       due 14 days later
- POST /api/manager/settlements/bank-transfer  body {"partner_id","object_id","user_id","amount",
       "payment_type": 2,"documents": [{"operation_type","document_number","amount"}],"date",
       "transaction_number"} -> {"ok": true, "payments", "amount"}: one payment per document, at
       most its open amount
- any other POST /api/manager/* (the AI's manager_post, confirmed by the user) -> stored in
       ReceivedWrites, {"ok": true, "id"}

Warehouse data
- GET  /api/proxy/operations?operation_type=&document_number=&object_id=&partner_id=&user_id=
       -> [{"document_number","operation_type","date","user_real_time","item_code","item_name",
       "barcode","partner_id","partner_name","object_name","note","qtty","measure1","price_out",
       "price_in","discount","vat_rate","lot","end_date","lot_production_date","serial_number",
       "storage_location","value"}]
- GET  /api/proxy/sales/meta?kind=deliveries|sales|storno|reclamation|credit&object_id=&date_from=
       &date_to= (inclusive, by Date) -> [{"operation_type","document_number","partner_id",
       "partner_name","user_real_time","document_date","document_total","open_amount",
       "has_invoice","invoice_number","related_invoice_number","has_fiscal_bon"}]
- GET  /api/proxy/sales/lines?object_id=&date_from=&date_to=&item_code= (inclusive, by Date;
       item_code = Goods.Code) -> [{"document_number","date","item_code","item_name",
       "partner_name","qtty","measure1","price_out","value"}]
- GET  /api/proxy/settlements?object_id=&user_real_time_from=&user_real_time_to= (end exclusive;
       dates or date-times) -> [{"id","operation_type","document_number","partner_id",
       "partner_name","amount","payment_method" (1 cash, 2 bank, 3 card),"payment_type_name",
       "user_real_time"}]
- GET  /api/proxy/open-debts?object_id=&partner_id=&q= -> [{"partner_id","partner_name","company2",
       "operation_type","document_number","open_amount","date","end_date"}]
       (open_amount = amount due - payments, only > 0.0001)
- GET  /api/proxy/stock?object_id=&search= -> {"items": [{"good_id","code","name","quantity",
       "measure1","unit_price","stock_value"}], "total_value"}
- GET  /api/proxy/store?object_id=&good_id=&search=&page_size= -> lots [{"good_id","item_code",
       "item_name","barcode","measure1","price","lot","lot_id","qtty","end_date",
       "lot_production_date","serial_number","storage_location"}], soonest expiry first
- GET  /api/proxy/recapitulation?object_id=&date_from=&date_to= (inclusive) -> {"sales_count",
       "sales_sum","invoices_issued_count","invoices_issued_sum","deliveries_count",
       "deliveries_sum","invoices_received_count","invoices_received_sum","storno_count",
       "storno_sum","credit_notes_count","credit_notes_sum","reclamation_count",
       "reclamation_sum","income_sum","expense_sum","cash_on_hand","stock_value"}
       (sums of documents with VAT; income/expense = payments in the period; cash_on_hand = cash
       paid in less cash paid out up to date_to; stock_value now)
- GET  /api/proxy/work-hours?date=&object_id= -> [{"user_id","user_name","work_start","work_end",
       "minutes","hours"}] (MIN/MAX UserRealTime of the day's operations per user)
- POST /api/proxy/custom-report  body {"report_id","params","max_rows"} -> {"ok": true, "rows"};
       report_id template_AccountigDoc, params opertype "Дневник на Покупките" (deliveries) |
       "Дневник на Продажбите" (sales, debit/credit notes, storno), fdatata_from, fdatata_to
       (inclusive, by invoice date), imenaobekt (object name filter, optional); obekt and
       sortiranepo are accepted and not used (rows are by invoice date and number)
       -> rows [{"InvoiceNumber","InvoiceDate","DocType","Partner","Bulstat","TaxNo","PaymentType",
       "SumWithoutVAT","VAT","SumWithVAT","object_name","document_date","document_number"}];
       unknown report_id -> 404
- POST /api/proxy/query  body {"sql","max_rows"} -> {"ok": true, "columns", "rows": [{...}],
       "truncated"}; exactly one SELECT or WITH statement, run read-only; anything else -> 400

Mobile app update (no token)
- GET  /api/mobile-app/manifest?app=FastBoss -> {"required_version_code", "required_version_name",
       "update_required"} from --required-version (none: code 0, update_required false)
- GET  /api/mobile-app/apk?app=FastBoss -> a small file (application/vnd.android.package-archive)
"""
import argparse
import datetime
import io
import json
import os
import re
import signal
import sqlite3
import sys
import tempfile
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "manager_seed.sql")
KINDS = {"deliveries": (1, 42), "sales": (2, 16), "storno": (34,), "reclamation": (35,), "credit": (27,)}
DEBT_TYPES = (1, 2, 16, 26, 27, 34, 42)  # documents that leave an amount due (Payments.Mode -1)
INCOME_TYPES = (2, 16, 26)  # paying these brings money in; the other debt types pay out
JOURNALS = {"Дневник на Покупките": (1, 42), "Дневник на Продажбите": (2, 16, 26, 27, 34)}
AI_USER_ID = 1  # the user behind the AI token
WRITE_TYPES = [2, 12, 19]  # operation types the AI may write
OPEN_PATHS = re.compile(r"^(GET /api/manager/info|POST /api/manager/devices/resolve|\w+ /api/mobile-app/.*)$")
READ_ACTIONS = {sqlite3.SQLITE_SELECT, sqlite3.SQLITE_READ, sqlite3.SQLITE_FUNCTION, getattr(sqlite3, "SQLITE_RECURSIVE", 33)}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def fold(s):
    return str(s if s is not None else "").casefold()


def num(q, key):
    """A positive integer parameter, else None (absent, 0, "null")."""
    try:
        v = int(q.get(key) or 0)
    except (TypeError, ValueError):
        return None
    return v if v > 0 else None


def marks(values):
    return ",".join("?" * len(values))


def where(*conds):
    """AND of the (sql, value) conditions whose value is given; returns (sql, args)."""
    given = [(s, v) for s, v in conds if v not in (None, "")]
    return " AND ".join(["1=1"] + [s for s, _ in given]), [v for _, v in given]


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def connect(path, read_only=False):
    uri = "file:" + quote(os.path.abspath(path)) + ("?mode=ro" if read_only else "")
    con = sqlite3.connect(uri, uri=True, check_same_thread=False, timeout=10)
    con.row_factory = sqlite3.Row
    con.create_function("fold", 1, fold, deterministic=True)
    return con


class Manager:
    def __init__(self, path, token, required_code, required_name):
        self.path, self.token = path, token
        self.required_code, self.required_name = required_code, required_name
        self.db = connect(path)
        self.lock = threading.Lock()
        self.routes = [
            ("GET", r"/api/manager/info", self.info),
            ("POST", r"/api/manager/devices/resolve", self.resolve),
            ("POST", r"/api/manager/ai/register", self.register),
            ("GET", r"/api/manager/ai/status", self.status),
            ("GET", r"/api/manager/users/(\d+)/security", self.security),
            ("GET", r"/api/manager/ai/capabilities", lambda q, b, h: {"allowed_oper_types": WRITE_TYPES}),
            ("GET", r"/api/manager/ai/playbook", self.playbook),
            ("GET", r"/api/manager/locations", self.locations),
            ("GET", r"/api/manager/partners", self.partners),
            ("GET", r"/api/manager/goods", self.goods),
            ("GET", r"/api/manager/goods/(\d+)/price", self.price),
            ("POST", r"/api/manager/operations", self.create_operation),
            ("POST", r"/api/manager/settlements/bank-transfer", self.bank_transfer),
            ("POST", r"/api/manager/(.+)", self.received_write),
            ("GET", r"/api/proxy/operations", self.operations),
            ("GET", r"/api/proxy/sales/meta", self.sales_meta),
            ("GET", r"/api/proxy/sales/lines", self.sales_lines),
            ("GET", r"/api/proxy/settlements", self.settlements),
            ("GET", r"/api/proxy/open-debts", self.open_debts),
            ("GET", r"/api/proxy/stock", self.stock),
            ("GET", r"/api/proxy/store", self.store),
            ("GET", r"/api/proxy/recapitulation", self.recapitulation),
            ("GET", r"/api/proxy/work-hours", self.work_hours),
            ("POST", r"/api/proxy/custom-report", self.custom_report),
            ("POST", r"/api/proxy/query", self.query),
            ("GET", r"/api/mobile-app/manifest", self.manifest),
            ("GET", r"/api/mobile-app/apk", self.apk),
        ]

    def rows(self, sql, args=()):
        return [dict(r) for r in self.db.execute(sql, list(args))]

    def one(self, sql, args=()):
        r = self.db.execute(sql, list(args)).fetchone()
        return dict(r) if r else None

    def handle(self, method, path, q, body, headers):
        if not OPEN_PATHS.match(method + " " + path) and headers.get("X-Manager-Token", "") != self.token:
            raise ApiError(401, "Invalid X-Manager-Token: the AI token is missing or not accepted")
        for m, pattern, fn in self.routes:
            match = re.fullmatch(pattern, path)
            if m == method and match:
                with self.lock:
                    return fn(q, body, headers, *match.groups())
        raise ApiError(404, f"Not found: {method} {path}")

    # ---- Manager's own API ----

    def info(self, q, body, h):
        return {"database_name": os.path.basename(self.path), "server": "manager_stub (stand-in)"}

    def resolve(self, q, body, h):
        device = body.get("device_id") or body.get("instance_id") or h.get("X-Device-Id", "")
        return {"device_id": device, "valid": False, "message": "Няма валиден лиценз за това устройство."}

    def register(self, q, body, h):
        return {"ok": True, "device_id": body.get("device_id") or body.get("instance_id") or h.get("X-Device-Id", "")}

    def status(self, q, body, h):
        user = self.one("SELECT Name FROM Users WHERE ID = ?", [AI_USER_ID])
        ids = [r["ID"] for r in self.rows("SELECT ID FROM Objects ORDER BY ID")]
        return {"ready": True, "message": "AI каналът е готов.", "user_id": AI_USER_ID, "user_name": user["Name"],
                "object_scope": "all", "object_ids": ids, "object_name": "Всички", "device_id": h.get("X-Device-Id", "")}

    def security(self, q, body, h, user_id):
        if not self.one("SELECT ID FROM Users WHERE ID = ?", [user_id]):
            raise ApiError(404, f"No user {user_id}")
        rows = self.rows("SELECT ControlName FROM UsersSecurity WHERE UserID = ? AND State = 0 ORDER BY ID", [user_id])
        return {"blocked_controls": [r["ControlName"] for r in rows]}

    def playbook(self, q, body, h):
        lines = ["Схема на базата (таблица: колони). Документ = (OperType, Acct); Operations.Date е датата на "
                 "документа, UserRealTime е часът на въвеждане. OperType: 1 доставка, 2 продажба, 12/19 заявки, "
                 "26 дебитно, 27 кредитно, 34 сторно, 35 рекламация. Payments.Mode -1 = дължимо (EndDate = падеж), "
                 "1 = плащане. Изгледи: OperationLines (Value без ДДС), DocTotals (Net, VAT, Total), Debts (OpenAmount)."]
        for t in self.rows("SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'sqlite%' ORDER BY type, name"):
            cols = [c["name"] for c in self.rows(f'PRAGMA table_info("{t["name"]}")')]
            lines.append(f"{t['name']}: {', '.join(cols)}")
        return {"prompt_text": "\n".join(lines)}

    def locations(self, q, body, h):
        return self.rows("SELECT ID AS id, Name AS name, Code AS code FROM Objects ORDER BY ID")

    def partners(self, q, body, h):
        w, a = where(("instr(fold(Company || ' ' || Company2 || ' ' || Code || ' ' || Bulstat || ' ' || TaxNo), fold(?)) > 0", q.get("q")))
        return {"items": self.rows(f"""SELECT ID AS id, Code AS code, Company AS company, Company2 AS company2,
            Bulstat AS bulstat, TaxNo AS tax_no, City AS city FROM Partners WHERE {w} ORDER BY Company LIMIT ?""",
                                   a + [num(q, "limit") or 50])}

    def goods(self, q, body, h):
        w, a = where(("instr(fold(Name || ' ' || Code || ' ' || BarCode1), fold(?)) > 0", q.get("q")))
        return {"items": self.rows(f"""SELECT ID AS id, Code AS code, Name AS name, BarCode1 AS barcode,
            Measure1 AS measure1, PriceIn AS price_in, PriceOut1 AS price_out1 FROM Goods WHERE {w}
            ORDER BY Name LIMIT ?""", a + [num(q, "limit") or 50])}

    def price(self, q, body, h, good_id):
        r = self.one("""SELECT CASE (SELECT PriceGroup FROM Partners WHERE ID = ?) WHEN 2 THEN PriceOut2
            ELSE PriceOut1 END AS price FROM Goods WHERE ID = ?""", [num(q, "partner_id"), good_id])
        if not r:
            raise ApiError(404, f"No good {good_id}")
        return r

    def create_operation(self, q, body, h):
        lines = body if isinstance(body, list) else [body]
        if not lines or not all(isinstance(x, dict) and x.get("good_id") for x in lines):
            raise ApiError(400, "Expected a JSON array of lines, each with good_id")
        oper = int(lines[0].get("operation_type") or 0)
        if oper <= 0:
            raise ApiError(400, "operation_type is required")
        with self.db:
            acct = self.one("SELECT COALESCE(MAX(Acct), 0) + 1 AS n FROM Operations WHERE OperType = ?", [oper])["n"]
            for x in lines:
                urt = x.get("user_real_time") or now()
                self.db.execute("""INSERT INTO Operations(OperType, Acct, GoodID, PartnerID, ObjectID, OperatorID,
                    Qtty, PriceIn, PriceOut, Discount, Date, Lot, LotID, Note, UserID, UserRealTime)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                                [oper, acct, x["good_id"], x.get("partner_id"), x.get("object_id"), x.get("operator_id"),
                                 x.get("qtty") or 0, x.get("price_in") or 0, x.get("price_out") or 0, x.get("discount") or 0,
                                 str(x.get("date") or urt)[:10], x.get("lot") or "NA", x.get("lot_id") or 1,
                                 x.get("note") or "", x.get("user_id"), urt])
            if oper in DEBT_TYPES:
                self.db.execute("""INSERT INTO Payments(Acct, OperType, PartnerID, ObjectID, Qtty, Mode, Date, EndDate,
                    UserID, UserRealTime) SELECT Acct, OperType, PartnerID, ObjectID, Total, -1, Date,
                    date(Date, '+14 days'), UserID, UserRealTime FROM DocTotals WHERE OperType = ? AND Acct = ?""", [oper, acct])
        return {"ok": True, "operation_type": oper, "document_number": acct}

    def bank_transfer(self, q, body, h):
        docs = body.get("documents") or []
        if not docs:
            raise ApiError(400, "No documents to settle")
        paid = []
        for d in docs:
            w, a = where(("OperType = ?", d.get("operation_type")), ("Acct = ?", d.get("document_number")),
                         ("ObjectID = ?", body.get("object_id") or None), ("PartnerID = ?", body.get("partner_id") or None))
            debt = self.one(f"SELECT * FROM Debts WHERE {w} AND OpenAmount > 0.0001", a)
            if not debt:
                raise ApiError(404, f"No open document {d.get('operation_type')}/{d.get('document_number')}")
            paid.append((debt, round(min(abs(float(d.get("amount") or debt["OpenAmount"])), debt["OpenAmount"]), 2)))
        with self.db:
            for debt, amount in paid:
                self.db.execute("""INSERT INTO Payments(Acct, OperType, PartnerID, ObjectID, Qtty, Mode, Type, Date,
                    UserID, UserRealTime, TransactionNumber) VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?)""",
                                [debt["Acct"], debt["OperType"], debt["PartnerID"], debt["ObjectID"], amount,
                                 body.get("payment_type") or 2, body.get("date") or now()[:10], body.get("user_id"),
                                 now(), body.get("transaction_number") or ""])
        return {"ok": True, "payments": len(paid), "amount": round(sum(a for _, a in paid), 2)}

    def received_write(self, q, body, h, rest):
        with self.db:
            cur = self.db.execute("INSERT INTO ReceivedWrites(Path, Body, UserRealTime) VALUES (?, ?, ?)",
                                  ["/api/manager/" + rest, json.dumps(body, ensure_ascii=False), now()])
        return {"ok": True, "id": cur.lastrowid}

    # ---- Warehouse data ----

    LINE_JOINS = """FROM OperationLines o JOIN Goods g ON g.ID = o.GoodID LEFT JOIN Partners p ON p.ID = o.PartnerID
        LEFT JOIN Objects ob ON ob.ID = o.ObjectID LEFT JOIN Lots l ON l.ID = o.LotID"""

    def operations(self, q, body, h):
        w, a = where(("o.OperType = ?", num(q, "operation_type")), ("o.Acct = ?", num(q, "document_number")),
                     ("o.ObjectID = ?", num(q, "object_id")), ("o.PartnerID = ?", num(q, "partner_id")),
                     ("o.UserID = ?", num(q, "user_id")))
        return self.rows(f"""SELECT o.Acct AS document_number, o.OperType AS operation_type, o.Date AS date,
            o.UserRealTime AS user_real_time, g.Code AS item_code, g.Name AS item_name, g.BarCode1 AS barcode,
            o.PartnerID AS partner_id, p.Company AS partner_name, ob.Name AS object_name, o.Note AS note,
            o.Qtty AS qtty, g.Measure1 AS measure1, o.PriceOut AS price_out, o.PriceIn AS price_in,
            o.Discount AS discount, o.VATRate AS vat_rate, o.Lot AS lot, COALESCE(l.EndDate, '') AS end_date,
            COALESCE(l.ProductionDate, '') AS lot_production_date, COALESCE(l.SerialNo, '') AS serial_number,
            COALESCE(l.Location, '') AS storage_location, o.Value AS value {self.LINE_JOINS}
            WHERE {w} ORDER BY o.Date, o.OperType, o.Acct, o.ID""", a)

    def sales_meta(self, q, body, h):
        types = KINDS.get(q.get("kind", ""))
        if not types:
            raise ApiError(400, "kind must be one of " + "|".join(KINDS))
        w, a = where(("t.ObjectID = ?", num(q, "object_id")), ("t.Date >= ?", q.get("date_from")), ("t.Date <= ?", q.get("date_to")))
        rows = self.rows(f"""SELECT t.OperType AS operation_type, t.Acct AS document_number, t.PartnerID AS partner_id,
            p.Company AS partner_name, t.UserRealTime AS user_real_time, t.Date AS document_date,
            t.Total AS document_total, COALESCE((SELECT SUM(OpenAmount) FROM Debts x WHERE x.OperType = t.OperType
            AND x.Acct = t.Acct), 0) AS open_amount, d.ID IS NOT NULL AS has_invoice,
            COALESCE(d.InvoiceNumber, '') AS invoice_number, COALESCE(d.RelatedInvoiceNumber, '') AS related_invoice_number,
            EXISTS(SELECT 1 FROM ECRReceipts e WHERE e.OperType = t.OperType AND e.Acct = t.Acct) AS has_fiscal_bon
            FROM DocTotals t LEFT JOIN Partners p ON p.ID = t.PartnerID
            LEFT JOIN Documents d ON d.OperType = t.OperType AND d.Acct = t.Acct
            WHERE t.OperType IN ({marks(types)}) AND {w} ORDER BY t.Date, t.UserRealTime, t.Acct""", list(types) + a)
        for r in rows:
            r["has_invoice"], r["has_fiscal_bon"] = bool(r["has_invoice"]), bool(r["has_fiscal_bon"])
        return rows

    def sales_lines(self, q, body, h):
        w, a = where(("o.ObjectID = ?", num(q, "object_id")), ("o.Date >= ?", q.get("date_from")),
                     ("o.Date <= ?", q.get("date_to")), ("g.Code = ?", q.get("item_code")))
        return self.rows(f"""SELECT o.Acct AS document_number, o.Date AS date, g.Code AS item_code, g.Name AS item_name,
            p.Company AS partner_name, o.Qtty AS qtty, g.Measure1 AS measure1, o.PriceOut AS price_out, o.Value AS value
            {self.LINE_JOINS} WHERE o.OperType IN ({marks(KINDS["sales"])}) AND {w}
            ORDER BY o.Date, o.Acct, o.ID""", list(KINDS["sales"]) + a)

    def settlements(self, q, body, h):
        w, a = where(("y.ObjectID = ?", num(q, "object_id")), ("y.UserRealTime >= ?", q.get("user_real_time_from")),
                     ("y.UserRealTime < ?", q.get("user_real_time_to")))
        return self.rows(f"""SELECT y.ID AS id, y.OperType AS operation_type, y.Acct AS document_number,
            y.PartnerID AS partner_id, p.Company AS partner_name, y.Qtty AS amount, pt.PaymentMethod AS payment_method,
            pt.Name AS payment_type_name, y.UserRealTime AS user_real_time FROM Payments y
            LEFT JOIN Partners p ON p.ID = y.PartnerID LEFT JOIN PaymentTypes pt ON pt.ID = y.Type
            WHERE y.Mode = 1 AND {w} ORDER BY y.UserRealTime, y.ID""", a)

    def open_debts(self, q, body, h):
        w, a = where(("d.ObjectID = ?", num(q, "object_id")), ("d.PartnerID = ?", num(q, "partner_id")),
                     ("instr(fold(p.Company || ' ' || p.Company2 || ' ' || p.Code || ' ' || p.Bulstat || ' ' || p.TaxNo), fold(?)) > 0",
                      q.get("q")))
        return self.rows(f"""SELECT d.PartnerID AS partner_id, p.Company AS partner_name, p.Company2 AS company2,
            d.OperType AS operation_type, d.Acct AS document_number, d.OpenAmount AS open_amount, d.Date AS date,
            d.EndDate AS end_date FROM Debts d LEFT JOIN Partners p ON p.ID = d.PartnerID
            WHERE d.OpenAmount > 0.0001 AND {w} ORDER BY d.EndDate, d.OperType, d.Acct""", a)

    def stock(self, q, body, h):
        w, a = where(("s.ObjectID = ?", num(q, "object_id")),
                     ("instr(fold(g.Name || ' ' || g.Code || ' ' || g.BarCode1), fold(?)) > 0", q.get("search")))
        items = self.rows(f"""SELECT g.ID AS good_id, g.Code AS code, g.Name AS name, ROUND(SUM(s.Qtty), 3) AS quantity,
            g.Measure1 AS measure1, CASE WHEN SUM(s.Qtty) <> 0 THEN ROUND(SUM(s.Qtty * s.Price) / SUM(s.Qtty), 4)
            ELSE g.PriceIn END AS unit_price, ROUND(SUM(s.Qtty * s.Price), 2) AS stock_value
            FROM Store s JOIN Goods g ON g.ID = s.GoodID WHERE {w} GROUP BY g.ID ORDER BY g.Name""", a)
        return {"items": items, "total_value": round(sum(i["stock_value"] for i in items), 2)}

    def store(self, q, body, h):
        w, a = where(("s.ObjectID = ?", num(q, "object_id")), ("s.GoodID = ?", num(q, "good_id")),
                     ("instr(fold(g.Name || ' ' || g.Code || ' ' || g.BarCode1 || ' ' || s.Lot), fold(?)) > 0", q.get("search")))
        return self.rows(f"""SELECT s.GoodID AS good_id, g.Code AS item_code, g.Name AS item_name, g.BarCode1 AS barcode,
            g.Measure1 AS measure1, s.Price AS price, s.Lot AS lot, s.LotID AS lot_id, s.Qtty AS qtty,
            COALESCE(l.EndDate, '') AS end_date, COALESCE(l.ProductionDate, '') AS lot_production_date,
            COALESCE(l.SerialNo, '') AS serial_number, COALESCE(l.Location, '') AS storage_location
            FROM Store s JOIN Goods g ON g.ID = s.GoodID LEFT JOIN Lots l ON l.ID = s.LotID
            WHERE {w} ORDER BY l.EndDate IS NULL, l.EndDate, g.Name LIMIT ?""", a + [num(q, "page_size") or 1000])

    def recapitulation(self, q, body, h):
        obj, d1, d2 = num(q, "object_id"), q.get("date_from"), q.get("date_to")
        w, a = where(("ObjectID = ?", obj), ("Date >= ?", d1), ("Date <= ?", d2))
        out = {}
        for key, types in (("sales", KINDS["sales"]), ("deliveries", KINDS["deliveries"]), ("storno", KINDS["storno"]),
                           ("credit_notes", KINDS["credit"]), ("reclamation", KINDS["reclamation"])):
            r = self.one(f"SELECT COUNT(*) AS n, COALESCE(SUM(Total), 0) AS s FROM DocTotals WHERE OperType IN ({marks(types)}) AND {w}",
                         list(types) + a)
            out[key + "_count"], out[key + "_sum"] = r["n"], round(r["s"], 2)
        for key, label in (("invoices_issued", "Дневник на Продажбите"), ("invoices_received", "Дневник на Покупките")):
            rows = self.journal(JOURNALS[label], d1, d2, obj_id=obj)
            out[key + "_count"], out[key + "_sum"] = len(rows), round(sum(r["SumWithVAT"] for r in rows), 2)
        r = self.one(f"""SELECT COALESCE(SUM(CASE WHEN OperType IN ({marks(INCOME_TYPES)}) THEN Qtty END), 0) AS i,
            COALESCE(SUM(CASE WHEN OperType IN ({marks(INCOME_TYPES)}) THEN 0 ELSE Qtty END), 0) AS e
            FROM Payments WHERE Mode = 1 AND {w}""", list(INCOME_TYPES) * 2 + a)
        out["income_sum"], out["expense_sum"] = round(r["i"], 2), round(r["e"], 2)
        w2, a2 = where(("y.ObjectID = ?", obj), ("y.Date <= ?", d2))
        r = self.one(f"""SELECT COALESCE(SUM(CASE WHEN y.OperType IN ({marks(INCOME_TYPES)}) THEN y.Qtty ELSE -y.Qtty END), 0) AS c
            FROM Payments y JOIN PaymentTypes pt ON pt.ID = y.Type WHERE y.Mode = 1 AND pt.PaymentMethod = 1 AND {w2}""",
                     list(INCOME_TYPES) + a2)
        out["cash_on_hand"] = round(r["c"], 2)
        w3, a3 = where(("ObjectID = ?", obj))
        out["stock_value"] = round(self.one(f"SELECT COALESCE(SUM(Qtty * Price), 0) AS v FROM Store WHERE {w3}", a3)["v"], 2)
        return out

    def work_hours(self, q, body, h):
        if not q.get("date"):
            raise ApiError(400, "date is required (yyyy-MM-dd)")
        w, a = where(("substr(o.UserRealTime, 1, 10) = ?", q.get("date")), ("o.ObjectID = ?", num(q, "object_id")))
        rows = self.rows(f"""SELECT o.UserID AS user_id, u.Name AS user_name, MIN(o.UserRealTime) AS work_start,
            MAX(o.UserRealTime) AS work_end, CAST(ROUND((julianday(MAX(o.UserRealTime)) - julianday(MIN(o.UserRealTime)))
            * 1440) AS INTEGER) AS minutes FROM Operations o LEFT JOIN Users u ON u.ID = o.UserID
            WHERE {w} GROUP BY o.UserID ORDER BY work_start""", a)
        for r in rows:
            r["hours"] = round(r["minutes"] / 60, 2)
        return rows

    def journal(self, types, d1, d2, obj_id=None, obj_name=None):
        sign = "(CASE WHEN t.OperType IN (27, 34) THEN -1 ELSE 1 END)"
        w, a = where(("d.InvoiceDate >= ?", d1), ("d.InvoiceDate <= ?", d2), ("t.ObjectID = ?", obj_id),
                     ("instr(fold(ob.Name), fold(?)) > 0", obj_name))
        return self.rows(f"""SELECT d.InvoiceNumber AS InvoiceNumber, d.InvoiceDate AS InvoiceDate,
            CASE t.OperType WHEN 27 THEN 'Кредитно известие' WHEN 26 THEN 'Дебитно известие' ELSE 'Фактура' END AS DocType,
            p.Company AS Partner, p.Bulstat AS Bulstat, p.TaxNo AS TaxNo, COALESCE(pt.Name, '') AS PaymentType,
            {sign} * t.Net AS SumWithoutVAT, {sign} * t.VAT AS VAT, {sign} * t.Total AS SumWithVAT,
            ob.Name AS object_name, t.Date AS document_date, t.Acct AS document_number
            FROM Documents d JOIN DocTotals t ON t.OperType = d.OperType AND t.Acct = d.Acct
            LEFT JOIN Partners p ON p.ID = t.PartnerID LEFT JOIN Objects ob ON ob.ID = t.ObjectID
            LEFT JOIN PaymentTypes pt ON pt.ID = d.PaymentType
            WHERE t.OperType IN ({marks(types)}) AND {w} ORDER BY d.InvoiceDate, d.InvoiceNumber""", list(types) + a)

    def custom_report(self, q, body, h):
        if body.get("report_id") != "template_AccountigDoc":
            raise ApiError(404, f"Unknown report_id {body.get('report_id')!r}")
        p = body.get("params") or {}
        types = JOURNALS.get(p.get("opertype"))
        if not types:
            raise ApiError(400, "params.opertype must be one of: " + ", ".join(JOURNALS))
        rows = self.journal(types, p.get("fdatata_from"), p.get("fdatata_to"), obj_name=p.get("imenaobekt"))
        return {"ok": True, "rows": rows[:int(body.get("max_rows") or 1000)]}

    def query(self, q, body, h):
        sql, max_rows = str(body.get("sql") or ""), int(body.get("max_rows") or 300)
        if not re.match(r"(?is)\s*(?:(?:--[^\n]*(?:\n|$)|/\*.*?\*/)\s*)*(select|with)\b", sql):
            raise ApiError(400, "Only one SELECT or WITH statement is allowed")
        con = connect(self.path, read_only=True)
        con.set_authorizer(lambda action, *_: sqlite3.SQLITE_OK if action in READ_ACTIONS else sqlite3.SQLITE_DENY)
        try:
            cur = con.execute(sql)
            rows = cur.fetchmany(max_rows + 1)
        except (sqlite3.Error, sqlite3.Warning) as e:
            raise ApiError(400, f"Query refused or failed: {e}")
        finally:
            con.close()
        columns = [c[0] for c in cur.description or []]
        return {"ok": True, "columns": columns, "rows": [dict(zip(columns, r)) for r in rows[:max_rows]],
                "truncated": len(rows) > max_rows}

    # ---- Mobile app update ----

    def manifest(self, q, body, h):
        installed = int(h.get("X-App-Version-Code") or 0)
        return {"required_version_code": self.required_code, "required_version_name": self.required_name,
                "update_required": self.required_code > installed}

    def apk(self, q, body, h):
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w") as z:
            z.writestr("README.txt", "Stand-in APK sent by manager_stub.py; not an installable app.\n")
        return ("application/vnd.android.package-archive", buf.getvalue())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def serve(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "The body is not JSON")
            status, result = 200, self.server.manager.handle(method, url.path, q, body, self.headers)
        except ApiError as e:
            status, result = e.status, {"error": str(e)}
        except Exception as e:  # the app shows the error text
            status, result = 500, {"error": f"{type(e).__name__}: {e}"}
        ctype, data = result if isinstance(result, tuple) else (
            "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode())
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Manager server (see the docstring for its endpoints).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=18701, help="0 picks a free port (printed when ready)")
    ap.add_argument("--token", default="stub-ai-token", help="the AI token (X-Manager-Token) accepted (default: stub-ai-token)")
    ap.add_argument("--required-version", default="", metavar="CODE[:NAME]", help="app version the manifest requires (default: none)")
    ap.add_argument("--db", help="SQLite file, built from manager_seed.sql when missing (default: a temp file built at start)")
    args = ap.parse_args()
    code, _, name = args.required_version.partition(":")
    tmp = None if args.db else tempfile.TemporaryDirectory(prefix="manager_stub_")
    path = args.db or os.path.join(tmp.name, "manager.db")
    if not os.path.exists(path):
        with connect(path) as con, open(SEED, encoding="utf-8") as f:
            con.executescript(f.read())
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.manager = Manager(path, args.token, int(code or 0), name)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so that the temp database is removed
    print(f"manager_stub ready on http://{args.host}:{server.server_address[1]} (token {args.token}, db {path})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
