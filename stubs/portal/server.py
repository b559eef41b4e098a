#!/usr/bin/env python3
"""Stand-in for the provider's customer portal (https://portal.provider.example), which cannot be
had here: a small working replacement that serves every route the app calls (shared/portal-api.md)
from data.json beside this file and the state it keeps in memory.

    server.py [--bind 127.0.0.1] [--port 443] [--cert-dir DIR]   serve (HTTPS)
    server.py --cert-only DIR                                     make the certificate and trust store

Paying is the payer's bank, which is not here either: POST /stand-in/pay/{order_no} (no session)
marks a bill or store QRIS order paid; the app never calls it.
"""
import argparse, email.parser, hashlib, html, json, os, random, re, secrets, ssl, subprocess, threading
from datetime import datetime, timedelta, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "portal.provider.example"
QRIS_MINUTES = 15


def make_cert(directory):
    """Self-signed certificate for the portal's host, and a PKCS12 trust store holding it."""
    os.makedirs(directory, exist_ok=True)
    cert, key, store = (os.path.join(directory, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-days", "3650", "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "portal", "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def crc16(data):
    """CRC-16/CCITT-FALSE, as QRIS asks."""
    crc = 0xFFFF
    for byte in data:
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return crc


def qris_payload(total, reference):
    def tlv(tag, value):
        return "%s%02d%s" % (tag, len(value), value)
    body = (tlv("00", "01") + tlv("01", "12") + tlv("26", tlv("00", "ID.EXAMPLE.QRIS") + tlv("01", reference[:20]))
            + tlv("52", "4899") + tlv("53", "360") + tlv("54", str(total)) + tlv("58", "ID")
            + tlv("59", "EXAMPLE NET") + tlv("60", "JAKARTA") + "6304")
    return body + "%04X" % crc16(body.encode("utf-8"))


def text_pdf(lines):
    """A one-page PDF holding the given lines in Helvetica."""
    def esc(s):
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").encode("latin-1", "replace").decode("latin-1")
    stream = "BT /F1 12 Tf 60 780 Td 16 TL " + " ".join("(%s) '" % esc(l) for l in lines) + " ET"
    objects = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
               "/Resources << /Font << /F1 5 0 R >> >> >>",
               "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = "%PDF-1.4\n", []
    for number, obj in enumerate(objects, 1):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (number, obj)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return out.encode("latin-1")


class Fail(Exception):
    def __init__(self, status, message, code="error"):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


class Portal:
    """The portal's state: data.json as loaded, changed by the requests."""

    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.sessions = {}
        self.orders = {}
        self.push_devices = {}
        self.photos = {}
        for customer in data["customers"]:
            if customer.get("photo"):
                with open(os.path.join(HERE, customer["photo"]), "rb") as f:
                    self.store_photo(customer, f.read(), "image/png")

    # ---- lookups -------------------------------------------------------------------------
    def customer_by_code(self, code):
        return next((c for c in self.data["customers"] if c["customer_code"] == code), None)

    def plan(self, plan_id):
        return next((p for p in self.data["plans"] if p["id"] == plan_id), None)

    def region_name(self, kind, parent, code):
        table = self.data["regions"][kind]
        rows = table if parent is None else table.get(parent, [])
        return next((r["name"] for r in rows if r["code"] == code), "")

    def plan_price(self, plan):
        if plan.get("selling_price") is not None:
            return plan["selling_price"]
        return round(plan["price"] * (1 + plan.get("ppn_percent", 0) / 100))

    def account_price(self, account):
        plan = self.plan(account["plan_id"])
        gross = plan["price"] * (1 + plan.get("ppn_percent", 0) / 100)
        value = account.get("discount_value", 0)
        discount = gross * value / 100 if account.get("discount_type") == "percentage" else value
        return round(max(0, gross - discount))

    def billing(self, customer):
        billing = dict(customer["billing"])
        if customer["accounts"]:
            account = customer["accounts"][0]
            billing.update(service_name=self.plan(account["plan_id"])["name"], username=account["username"],
                           total_amount=self.account_price(account))
        return billing

    def unread(self, customer):
        return sum(1 for m in customer["messages"] if not m["is_read"])

    def account_view(self, account):
        plan = self.plan(account["plan_id"])
        view = {k: v for k, v in account.items() if k != "plan_id"}
        view.update(service_plan_name=plan["name"], service_plan_price=plan["price"], ppn_percent=plan["ppn_percent"],
                    download_speed=plan["download_speed"], upload_speed=plan["upload_speed"],
                    quota_data_gb=plan["quota_data_gb"], name=plan["name"], price=plan["price"],
                    description=plan["description"])
        if "selling_price" in plan:
            view["selling_price"] = plan["selling_price"]
        return view

    def summary(self, customer):
        billing = customer["billing"]
        return {"id": customer["id"], "customer_code": customer["customer_code"], "full_name": customer["full_name"],
                "billing": {k: billing[k] for k in ("payment_status", "is_isolated", "show_sortir_view")},
                "pppoeAccounts": [self.account_view(a) for a in customer["accounts"]],
                "unread_messages": self.unread(customer)}

    def profile(self, customer):
        fields = ("customer_code", "full_name", "identity_number", "phone", "whatsapp", "email", "address_detail",
                  "province_code", "regency_code", "district_code", "village_code", "postal_code", "coordinates",
                  "is_active", "balance")
        view = {k: customer.get(k, "") for k in fields}
        view.update(province_name=self.region_name("provinces", None, customer["province_code"]),
                    regency_name=self.region_name("regencies", customer["province_code"], customer["regency_code"]),
                    district_name=self.region_name("districts", customer["regency_code"], customer["district_code"]),
                    village_name=self.region_name("villages", customer["district_code"], customer["village_code"]),
                    photo_rumah=customer.get("photo_rumah", ""))
        return view

    def store_photo(self, customer, body, content_type):
        extension = {"image/png": "png", "image/webp": "webp"}.get(content_type, "jpg")
        path = "/uploads/rumah/%s-%s.%s" % (customer["customer_code"], secrets.token_hex(4), extension)
        self.photos[path] = (customer["id"], content_type, body)
        customer["photo_rumah"] = path

    # ---- QRIS orders -----------------------------------------------------------------------
    def new_order(self, customer, amount, kind, reference):
        order_no = ("BILL-" if kind == "bill" else "SHOP-") + secrets.token_hex(6).upper()
        unique_code = random.randint(1, 499) if kind == "bill" else random.randint(1, 199)
        admin_fee = 1000 if kind == "bill" else 0
        total = amount + unique_code + admin_fee
        order = {"order_no": order_no, "status": "pending", "amount": amount, "unique_code": unique_code,
                 "admin_fee": admin_fee, "total_bayar": total, "paid_at": None,
                 "expired_at": iso(now() + timedelta(minutes=QRIS_MINUTES)),
                 "qris_dynamic": qris_payload(total, order_no), "customer_id": customer["id"], "kind": kind,
                 "reference": reference}
        self.orders[order_no] = order
        return order

    def refresh(self, order):
        if order["status"] == "pending" and order["expired_at"] <= iso(now()):
            order["status"] = "expired"
        return order

    def pay(self, order_no):
        order = self.orders.get(order_no)
        if order is None:
            raise Fail(404, "Order tidak ditemukan.")
        if self.refresh(order)["status"] != "pending":
            raise Fail(409, "Order tidak lagi menunggu pembayaran.")
        order["status"], order["paid_at"] = "paid", iso(now())
        customer = next(c for c in self.data["customers"] if c["id"] == order["customer_id"])
        if order["kind"] == "bill":
            account = next(a for a in customer["accounts"] if a["id"] == order["reference"])
            customer["billing"].update(payment_status="paid", is_isolated=False, show_sortir_view=False,
                                       isolation_reason="")
            account.pop("isolated_at", None)
            month = now().strftime("%Y%m")
            number = "INV/%s/%04d" % (month, len(customer["invoices"]) + 1)
            customer["invoices"].append({"invoice_number": number, "year_month": month, "plan_name":
                                         self.plan(account["plan_id"])["name"], "total_amount": order["amount"],
                                         "status": "paid", "created_at": order["paid_at"], "payment_gateway": "QRIS",
                                         "pppoe_user_id": account["id"]})
            customer["payments"].insert(0, {"payment_channel": "QRIS", "total_amount": order["total_bayar"],
                                            "status": "paid", "paid_at": order["paid_at"]})
        else:
            purchase = next(p for p in self.data["store"]["purchases"] if p["id"] == order["reference"])
            purchase.update(status="success", netflazz_order_id="NF-%d" % (70000 + purchase["id"]),
                            netflazz_note="SN " + secrets.token_hex(5).upper())
            purchase["qris"]["status"] = "paid"
        return order

    # ---- routes --------------------------------------------------------------------------
    def handle(self, method, path, query, body, customer, sid):
        """Returns (status, payload, headers); payload is a dict (JSON) or (content type, bytes)."""
        q = {k: v[0] for k, v in parse_qs(query).items()}
        if method == "GET" and path == "/api/health":
            return {"ok": True, "status": "up"}
        if method == "POST" and path == "/api/login":
            found = self.customer_by_code(str(body.get("customer_code", "")).strip().upper())
            if found is None or found["password"] != body.get("password"):
                raise Fail(400, "Kode pelanggan atau password salah.", "invalid_credentials")
            new_sid = secrets.token_urlsafe(24)
            self.sessions[new_sid] = found["id"]
            return 200, {"ok": True, "customer": self.summary(found)}, [
                ("Set-Cookie", "portal.sid=%s; Path=/; HttpOnly; Secure; SameSite=Lax" % new_sid)]
        if method == "GET" and path == "/api/support-whatsapp":
            if self.customer_by_code(q.get("code", "").strip().upper()) is None:
                raise Fail(404, "Kode pelanggan tidak ditemukan.")
            return {"ok": True, "supportWhatsapp": self.data["supportWhatsapp"]}
        if method == "GET" and path.startswith("/api/wilayah/"):
            parts = path.split("/")[3:]
            regions = self.data["regions"]
            if parts == ["provinces"]:
                return {"ok": True, "data": regions["provinces"]}
            if len(parts) == 2 and parts[0] in ("regencies", "districts", "villages"):
                return {"ok": True, "data": regions[parts[0]].get(unquote(parts[1]), [])}
            raise Fail(404, "Wilayah tidak ditemukan.")
        if method == "GET" and path == "/api/register/generate-code":
            prefix = re.sub(r"\D", "", q.get("prefix", ""))
            if not prefix:
                raise Fail(400, "Prefix kecamatan wajib diisi.")
            number = 1
            while self.customer_by_code("%s%04d" % (prefix, number)):
                number += 1
            return {"ok": True, "customer_code": "%s%04d" % (prefix, number)}
        if method == "GET" and path == "/api/register/check-code":
            return {"ok": True, "exists": self.customer_by_code(q.get("customer_code", "").strip().upper()) is not None}
        if method == "POST" and path == "/api/register":
            return self.register(body)
        if method == "GET" and path in ("/static/downloads/wifiku-release-version.json",
                                        "/static/downloads/wifiku-version.json"):
            update = self.data["update"]
            return {"ok": True, "versionCode": update["versionCode"], "versionName": update["versionName"],
                    "apkUrl": "https://%s/static/downloads/wifiku-%s.apk" % (HOST, update["versionName"]),
                    "notes": update["notes"], "sha256": hashlib.sha256(self.apk()).hexdigest()}
        if method == "GET" and path == "/static/downloads/wifiku-%s.apk" % self.data["update"]["versionName"]:
            return 200, ("application/vnd.android.package-archive", self.apk()), []
        if method == "POST" and path.startswith("/stand-in/pay/"):
            order = self.pay(path[len("/stand-in/pay/"):])
            return {"ok": True, "order_no": order["order_no"], "status": order["status"], "paid_at": order["paid_at"]}
        if method == "GET" and path == "/api/me":
            if customer is None:
                return {"ok": True, "authenticated": False}
            return {"ok": True, "authenticated": True, "customer": self.summary(customer),
                    "supportWhatsapp": self.data["supportWhatsapp"]}
        if customer is None:
            raise Fail(401, "Sesi berakhir. Silakan masuk kembali.", "unauthenticated")
        return self.signed_in(method, path, q, body, customer, sid)

    def apk(self):
        return ("WifiKu stand-in package %s\n" % self.data["update"]["versionName"]).encode()

    def register(self, form):
        fields = form["fields"]
        code = fields.get("customer_code", "").strip().upper()
        prefix = re.sub(r"\D", "", fields.get("district_code", ""))
        if not fields.get("full_name") or not prefix or not code.startswith(prefix):
            raise Fail(400, "Data pendaftaran belum lengkap.")
        if self.customer_by_code(code):
            raise Fail(409, "Kode pelanggan sudah digunakan.")
        default_password = "" if fields.get("password") else "%06d" % random.randint(0, 999999)
        district = next((d for rows in self.data["regions"]["districts"].values() for d in rows
                         if re.sub(r"\D", "", d["code"]) == prefix), {"code": fields.get("district_code", "")})
        customer = {"id": max(c["id"] for c in self.data["customers"]) + 1, "customer_code": code,
                    "password": fields.get("password") or default_password, "is_active": False, "balance": 0,
                    "billing": {"payment_status": "unpaid", "is_isolated": False, "show_sortir_view": False,
                                "isolation_reason": "", "next_billing_date": ""},
                    "accounts": [], "devices": {}, "quota": None, "invoices": [], "payments": [], "messages": []}
        for key in ("full_name", "phone", "whatsapp", "email", "identity_number", "address_detail", "coordinates",
                    "province_code", "regency_code", "village_code", "postal_code"):
            customer[key] = fields.get(key, "")
        customer["district_code"] = district["code"]
        if form["file"]:
            self.store_photo(customer, form["file"][2], form["file"][1])
        self.data["customers"].append(customer)
        return {"ok": True, "customer_code": code, "default_password": default_password}

    def signed_in(self, method, path, q, body, customer, sid):
        if method == "POST" and path == "/api/logout":
            self.sessions.pop(sid, None)
            return 200, {"ok": True}, [("Set-Cookie", "portal.sid=; Path=/; Max-Age=0; HttpOnly; Secure")]
        if method == "GET" and path == "/api/dashboard":
            return {"ok": True, "companyName": self.data["companyName"],
                    "customer": {"full_name": customer["full_name"], "unread_messages": self.unread(customer)},
                    "billingInfo": self.billing(customer) if customer["accounts"] else {},
                    "pppoeAccounts": [self.account_view(a) for a in customer["accounts"]],
                    "recentBillPayments": customer["payments"][:5]}
        if method == "GET" and path == "/api/quota-usage":
            return {"ok": True, "current": customer["quota"]} if customer["quota"] else {"ok": True}
        if method == "GET" and path == "/api/devices":
            devices = []
            for account in customer["accounts"]:
                serial = account.get("ont_serial_number")
                if serial:
                    device = self.account_view(account)
                    device["assigned_ip"] = "100.64.%d.%d" % (account["id"] // 256, account["id"] % 256)
                    device["genieacs"] = customer["devices"].get(serial)
                    devices.append(device)
            return {"ok": True, "devices": devices}
        match = re.fullmatch(r"/api/devices/([^/]+)/wifi", path)
        if method == "POST" and match:
            device = customer["devices"].get(unquote(match.group(1)))
            if device is None:
                raise Fail(404, "Perangkat tidak ditemukan.")
            ssid = next((s for s in device["ssidList"] if s["wlanIndex"] == body.get("wlanIndex")), None)
            name = str(body.get("ssid", ""))
            if ssid is None or not 1 <= len(name) <= 32:
                raise Fail(400, "Data WiFi tidak valid.")
            password = body.get("password")
            if password is not None and not 8 <= len(password) <= 63:
                raise Fail(400, "Password WiFi harus 8-63 karakter.")
            ssid["ssid"] = name
            if password is not None:
                ssid["password"] = password
            return {"ok": True, "message": "Pengaturan WiFi %s dikirim ke perangkat." % name}
        if method == "GET" and path == "/api/service-plans":
            return {"ok": True, "pppoeAccounts": [self.account_view(a) for a in customer["accounts"]],
                    "servicePlans": self.data["plans"]}
        match = re.fullmatch(r"/api/pppoe/(\d+)/switch-plan", path)
        if method == "POST" and match:
            account = next((a for a in customer["accounts"] if a["id"] == int(match.group(1))), None)
            plan = self.plan(body.get("new_service_plan_id"))
            if account is None or plan is None:
                raise Fail(404, "Akun atau paket tidak ditemukan.")
            account["plan_id"] = plan["id"]
            return {"ok": True, "message": "Paket %s diganti ke %s." % (account["username"], plan["name"])}
        if method == "GET" and path == "/api/pay-bill":
            return self.quote(customer)
        if method == "POST" and path == "/api/mobile/pay-bill/qris":
            quote = self.quote(customer)
            if body.get("expectedAmount") != quote["amount"] or body.get("expectedServiceId") != quote["pu"]["id"]:
                raise Fail(409, "Nominal tagihan berubah. Muat ulang tagihan.", "quote_changed")
            order = self.new_order(customer, quote["amount"], "bill", quote["pu"]["id"])
            return {"ok": True, "order": self.order_view(order), "pu": quote["pu"],
                    "periodMonths": quote["periodMonths"], "server_now": iso(now())}
        match = re.fullmatch(r"/api/qris/status/([A-Za-z0-9_-]+)", path)
        if method == "GET" and match:
            order = self.orders.get(match.group(1))
            if order is None or order["customer_id"] != customer["id"] or order["kind"] != "bill":
                raise Fail(404, "Pembayaran tidak ditemukan.", "not_found")
            view = self.order_view(self.refresh(order))
            view.pop("qris_dynamic")
            return dict(view, ok=True, server_now=iso(now()))
        if method == "GET" and path == "/api/invoices":
            rows = sorted(customer["invoices"], key=lambda i: i["year_month"] + i["created_at"], reverse=True)
            limit, offset = int(q.get("limit", 20)), int(q.get("offset", 0))
            page = rows[offset:offset + limit]
            return {"ok": True, "invoices": page, "pagination": {"limit": limit, "offset": offset, "total": len(rows),
                                                                 "hasMore": offset + len(page) < len(rows)}}
        if method == "GET" and path in ("/api/invoices/pdf", "/api/invoices/print"):
            invoice = next((i for i in customer["invoices"] if i["invoice_number"] == q.get("no")), None)
            if invoice is None:
                raise Fail(404, "Invoice tidak ditemukan.")
            lines = ["INVOICE " + invoice["invoice_number"], self.data["companyName"],
                     "Pelanggan: %s (%s)" % (customer["full_name"], customer["customer_code"]),
                     "Periode: " + invoice["year_month"], "Paket: " + invoice["plan_name"],
                     "Total: Rp %s" % format(invoice["total_amount"], ",").replace(",", "."),
                     "Status: " + invoice["status"]]
            if path.endswith("/pdf"):
                return 200, ("application/pdf", text_pdf(lines)), []
            page = "<!doctype html><html><body style=\"width:58mm;font-family:monospace\">%s</body></html>" % "".join(
                "<p>%s</p>" % html.escape(line) for line in lines)
            return 200, ("text/html; charset=utf-8", page.encode()), []
        if path.startswith("/api/netflazz/"):
            return self.shop(method, path, q, body, customer)
        if method == "GET" and path == "/api/inbox":
            rows = sorted(customer["messages"], key=lambda m: m["created_at"], reverse=True)
            return {"ok": True, "unreadCount": self.unread(customer), "messages": rows}
        match = re.fullmatch(r"/api/inbox/(\d+)", path)
        if method == "GET" and match:
            message = next((m for m in customer["messages"] if m["id"] == int(match.group(1))), None)
            if message is None:
                raise Fail(404, "Pesan tidak ditemukan.")
            message["is_read"] = True
            return {"ok": True, "message": message}
        if method == "POST" and path == "/api/inbox/read-all":
            for message in customer["messages"]:
                message["is_read"] = True
            return {"ok": True, "message": "Semua pesan ditandai sudah dibaca."}
        if method == "GET" and path == "/api/profile":
            return {"ok": True, "customer": self.profile(customer)}
        if method == "POST" and path == "/api/profile/update":
            fields = body["fields"]
            for key in ("phone", "whatsapp", "email", "identity_number", "address_detail", "postal_code",
                        "coordinates", "province_code", "regency_code", "district_code", "village_code"):
                if key in fields:
                    customer[key] = fields[key]
            if body["file"]:
                self.store_photo(customer, body["file"][2], body["file"][1])
            return {"ok": True, "message": "Profil berhasil diperbarui."}
        if method == "POST" and path == "/api/profile/change-password":
            if body.get("current_password") != customer["password"]:
                raise Fail(400, "Password lama tidak sesuai.")
            new = str(body.get("new_password", ""))
            if len(new) < 4 or new != body.get("confirm_password"):
                raise Fail(400, "Password baru minimal 4 karakter dan harus sama dengan konfirmasi.")
            customer["password"] = new
            return {"ok": True, "message": "Password berhasil diubah."}
        if method == "POST" and path == "/api/push/devices":
            token = str(body.get("token", ""))
            if not token:
                raise Fail(400, "Token wajib diisi.")
            self.push_devices[token] = dict(body, customer_id=customer["id"])
            return {"ok": True}
        if method == "POST" and path == "/api/push/devices/unbind":
            self.push_devices.pop(str(body.get("token", "")), None)
            return {"ok": True}
        if method == "GET" and path in self.photos:
            owner, content_type, data = self.photos[path]
            if owner != customer["id"]:
                raise Fail(404, "Foto tidak ditemukan.")
            return 200, (content_type, data), []
        raise Fail(404, "Alamat tidak ditemukan.", "not_found")

    def quote(self, customer):
        if not customer["accounts"]:
            raise Fail(404, "Belum ada layanan untuk dibayar.")
        account = customer["accounts"][0]
        paid = customer["billing"]["payment_status"] == "paid"
        return {"ok": True, "amount": self.account_price(account), "periodMonths": 1,
                "pu": {"id": account["id"], "plan_name": self.plan(account["plan_id"])["name"],
                       "username": account["username"]},
                "billingStatus": {"label": "Lunas" if paid else "Belum Bayar"}}

    @staticmethod
    def order_view(order):
        return {k: order[k] for k in ("order_no", "status", "amount", "unique_code", "total_bayar", "paid_at",
                                      "expired_at", "qris_dynamic")}

    # ---- store ---------------------------------------------------------------------------
    def shop(self, method, path, q, body, customer):
        store = self.data["store"]
        if method == "GET" and path == "/api/netflazz/catalog":
            return {"ok": True, "total": len(store["products"]), "categories": store["categories"]}
        if method == "GET" and path == "/api/netflazz/orders":
            mine = [p for p in store["purchases"] if p["customer_id"] == customer["id"]]
            return {"ok": True, "orders": [self.purchase_view(p) for p in reversed(mine)]}
        if method == "GET" and path == "/api/netflazz/products":
            rows = [p for p in store["products"] if p["category"] == q.get("category")]
            operators = list(dict.fromkeys(p["operator"] for p in rows))
            if q.get("operator"):
                rows = [p for p in rows if p["operator"] == q["operator"]]
            return {"ok": True, "operators": operators, "services": rows}
        if method == "POST" and path == "/api/netflazz/checkout":
            product = next((p for p in store["products"] if p["sid"] == body.get("sid")), None)
            if product is None or product.get("buyer_product_status") is False:
                raise Fail(400, "Produk sedang tidak tersedia.")
            target = str(body.get("target", "")).strip()
            if len(target) < 3:
                raise Fail(400, "Nomor tujuan tidak valid.")
            purchase = {"id": max([p["id"] for p in store["purchases"]] + [500]) + 1, "customer_id": customer["id"],
                        "sid": product["sid"], "target": target, "status": "pending", "netflazz_order_id": "",
                        "netflazz_note": ""}
            order = self.new_order(customer, product["sell_price"], "shop", purchase["id"])
            purchase["order_no"] = order["order_no"]
            purchase["qris"] = self.order_view(order)
            store["purchases"].append(purchase)
            return {"ok": True, "purchaseId": purchase["id"], "target": target,
                    "product": {k: product[k] for k in ("sid", "layanan", "sell_price")},
                    "order": self.order_view(order)}
        match = re.fullmatch(r"/api/netflazz/status/(\d+)", path)
        if method == "GET" and match:
            purchase = next((p for p in store["purchases"] if p["id"] == int(match.group(1))
                             and p["customer_id"] == customer["id"]), None)
            if purchase is None:
                raise Fail(404, "Pesanan tidak ditemukan.")
            order = self.orders.get(purchase.get("order_no"))
            if order is not None:
                purchase["qris"] = self.order_view(self.refresh(order))
                if order["status"] == "expired":
                    purchase["status"] = "expired"
            view = self.purchase_view(purchase)
            return {"ok": True, "purchase": view, "qris": purchase["qris"]}
        raise Fail(404, "Alamat tidak ditemukan.", "not_found")

    def purchase_view(self, purchase):
        product = next(p for p in self.data["store"]["products"] if p["sid"] == purchase["sid"])
        return {"id": purchase["id"], "sid": purchase["sid"], "layanan": product["layanan"],
                "operator": product["operator"], "target": purchase["target"], "status": purchase["status"],
                "sell_price": product["sell_price"], "netflazz_order_id": purchase["netflazz_order_id"],
                "netflazz_note": purchase["netflazz_note"]}


def multipart(content_type, body):
    message = email.parser.BytesParser().parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields, upload = {}, None
    for part in message.get_payload():
        name = part.get_param("name", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        if part.get_filename():
            upload = (part.get_filename(), part.get_content_type(), data)
        else:
            fields[name] = data.decode("utf-8")
    return {"fields": fields, "file": upload}


def handler_for(portal):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *args):
            if os.environ.get("PORTAL_LOG"):
                super().log_message(fmt, *args)

        def do_GET(self):
            self.serve("GET")

        def do_POST(self):
            self.serve("POST")

        def serve(self, method):
            url = urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            cookie = SimpleCookie(self.headers.get("Cookie", ""))
            sid = cookie["portal.sid"].value if "portal.sid" in cookie else None
            headers = []
            try:
                content_type = self.headers.get("Content-Type", "")
                body = multipart(content_type, raw) if content_type.startswith("multipart/") else (
                    json.loads(raw) if raw else {})
                with portal.lock:
                    customer_id = portal.sessions.get(sid)
                    customer = next((c for c in portal.data["customers"] if c["id"] == customer_id), None)
                    result = portal.handle(method, url.path, url.query, body, customer, sid)
                status, payload, headers = result if isinstance(result, tuple) else (200, result, [])
            except Fail as fail:
                status, payload = fail.status, {"ok": False, "code": fail.code, "error": fail.message}
            except (ValueError, KeyError, TypeError) as error:
                status, payload = 400, {"ok": False, "code": "bad_request", "error": "Permintaan tidak valid: %s" % error}
            if isinstance(payload, dict):
                payload = ("application/json; charset=utf-8", json.dumps(payload, ensure_ascii=False).encode())
            self.send_response(status)
            self.send_header("Content-Type", payload[0])
            self.send_header("Content-Length", str(len(payload[1])))
            for name, value in headers:
                self.send_header(name, value)
            self.end_headers()
            self.wfile.write(payload[1])

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Portal stand-in")
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert-dir", default=os.path.join(HERE, "..", "..", "target", "portal"))
    parser.add_argument("--cert-only", metavar="DIR")
    args = parser.parse_args()
    if args.cert_only:
        make_cert(args.cert_only)
        return
    cert, key = make_cert(args.cert_dir)
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        portal = Portal(json.load(f))
    server = ThreadingHTTPServer((args.bind, args.port), handler_for(portal))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("portal stand-in on https://%s (%s:%d)" % (HOST, args.bind, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
