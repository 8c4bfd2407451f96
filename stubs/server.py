#!/usr/bin/env python3
"""Stand-in for the vendor's HTTP API -- NOT the real service.

Serves every path the Android app calls, from data.json (read once at start,
kept in memory, never written), for the app's tests and the start script.

Usage: python3 stubs/server.py [--port N] [--data FILE] [--uploads DIR]
Prints "listening on http://127.0.0.1:PORT" first; uploads go to UPLOADS/<ord_number>/.
"""
import argparse, base64, datetime, itertools, json, os, re, sys, tempfile, threading
import email.parser, email.policy
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

FMT = "%Y-%m-%d %H:%M:%S"
LOCK = threading.Lock()
S = {}  # in-memory state, loaded from data.json
UPLOADS = ""
CART_FIELDS = ("ord_number", "reg_date", "hardware_inspection_num", "cate01_num")
ORDER_FIELDS = ("ord_number", "imei", "cate03_name", "reg_date", "confirm_grade",
                "confirm_price", "special_info_name", "cancel_order")

def ago(days=0):
    return (datetime.datetime.now() - datetime.timedelta(days=days)).strftime(FMT)

def load(path):
    with open(path, encoding="utf-8") as f:
        S.update(json.load(f))
    for rec in S["carts"] + S["orders"]:
        rec["reg_date"] = ago(rec.pop("days_ago", 0))
    S["cart_nums"] = itertools.count(max([i["cart_num"] for i in S["inspected"]], default=9000) + 1)
    S["ord_nums"] = itertools.count(1)

def err(status, msg):
    return status, {"error": msg}

def find(items, key, value):
    return next((x for x in items if x[key] == value), None)

def member_by_num(text):
    try:
        m = find(S["members"], "mem_num", int(text))
    except (TypeError, ValueError):
        return err(400, "memNum must be an integer")
    return (200, m) if m else err(404, "unknown member")

def parse_form(ctype, raw):
    """multipart/form-data -> ({field: text}, [(part name, filename, bytes)]), or None."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + raw)
    if not msg.is_multipart():
        return None
    fields, files = {}, []
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition") or ""
        data = part.get_payload(decode=True) or b""
        if part.get_filename() is None:
            fields[name] = data.decode("utf-8", "replace")
        else:
            files.append((name, part.get_filename(), data))
    return fields, files

def safe(name):  # one plain file name: no directories, no leading dots
    return re.sub(r"[\x00-\x1f]", "_", name.replace("\\", "/").rsplit("/", 1)[-1]).lstrip(".") or "_"

def store(ord_number, files=(), jname=None, content=None):
    """Save file parts as UPLOADS/<ord_number>/<part>-<filename>, and content (dict or bytes) as jname."""
    d = os.path.join(UPLOADS, safe(ord_number))
    os.makedirs(d, exist_ok=True)
    for name, fname, data in files:
        with open(os.path.join(d, safe(f"{name}-{safe(fname)}")), "wb") as f:
            f.write(data)
    if jname:
        if not isinstance(content, bytes):
            content = json.dumps(content, ensure_ascii=False, indent=2).encode()
        with open(os.path.join(d, jname), "wb") as f:
            f.write(content)

def to_order(item, imei, cancel, is_o2o):
    return {"ord_number": item["ord_number"], "mem_num": item["mem_num"], "imei": imei,
            "cate03_name": item["cate03_name"], "reg_date": ago(),
            "confirm_grade": item["confirm_grade"], "confirm_price": item["confirm_price"],
            "special_info_name": item["special_info_name"], "cancel_order": cancel, "is_o2o": is_o2o}

def get(p):
    n = len(p)
    if p == ["vn", "app-android-version.txt"]:
        return 200, str(S["app_version"])
    if n == 3 and p[:2] == ["api", "member"]:
        m = find(S["members"], "mem_id", p[2])
        return (200, {"mem_id": m["mem_id"], "mem_num": m["mem_num"]}) if m else err(404, "unknown member")
    if n == 5 and p[:3] == ["api", "special", "imei"]:
        count = 1 if p[3] in S["promotions"].get(p[4], []) else 0
        return 200, {"special_imei_info": {"special_imei_count": count}}
    if n == 3 and p[:2] == ["api", "cart"]:
        st, m = member_by_num(p[2])
        return (200, [{k: c[k] for k in CART_FIELDS} for c in S["carts"]
                      if c["mem_num"] == m["mem_num"]]) if st == 200 else (st, m)
    if n == 5 and p[:4] == ["api", "atm", "hardwareinspection", "confirm"]:
        st, m = member_by_num(p[4])
        return (200, [{k: v for k, v in i.items() if k != "mem_num"} for i in S["inspected"]
                      if i["mem_num"] == m["mem_num"]]) if st == 200 else (st, m)
    if n == 7 and p[:4] == ["api", "atm", "hardwareinspection", "order"]:
        st, m = member_by_num(p[4])
        if st != 200:
            return st, m
        if not (p[5].isdigit() and p[6].isdigit()):
            return err(400, "days and offset must be non-negative integers")
        rows = [o for o in S["orders"] if o["mem_num"] == m["mem_num"] and o["reg_date"] >= ago(int(p[5]))]
        rows = sorted(reversed(rows), key=lambda o: o["reg_date"], reverse=True)[int(p[6]):]  # newest first
        return 200, [dict({k: o.get(k) for k in ORDER_FIELDS}, **{k: o[k] for k in ("is_o2o",) if k in o})
                     for o in rows]
    return err(404, "not found")

def upload(key, ctype, raw):
    form = parse_form(ctype, raw)
    if form is None:
        return err(400, "expected a multipart/form-data body")
    fields, files = form
    ordn = fields.get("ord_number")
    if key == "api/atm/hardwareinspection/update":
        c = find(S["carts"], "ord_number", ordn)
        if not c or not c["hardware_inspection_num"]:
            return err(404, "no inspected cart with this ord_number")
        store(ordn, files, "exterior.json", fields)
        return 200, {"result": "ok", "files": len(files)}
    item = find(S["inspected"], "ord_number", ordn)
    if not item:
        return err(404, "no inspected item with this ord_number")
    if key == "api/order/picture":
        store(ordn, files)
        return 200, {"result": "ok"}
    store(ordn, files, "retake.json", fields)  # fileonly/update: back to "not yet graded"
    item.update(is_confirm="N", message_code="")
    item.pop("message_text", None)
    return 200, {"result": "ok", "files": len(files)}

def post_json(key, body, raw):
    if key == "api/ordercancel":
        item = find(S["inspected"], "ord_number", body.get("ord_number"))
        if not item:
            return err(404, "no inspected item with this ord_number")
        S["inspected"].remove(item)
        S["orders"].append(to_order(item, item["imei"] or "", "Y", "N"))
        return 200, {"result": "ok"}
    wrapper = {"api/qbuyer/manager": "member_info", "api/cart": "cartInsert", "api/order": "orderInfo"}[key]
    info = body.get(wrapper)
    if not isinstance(info, dict):
        return err(400, f"missing object {wrapper}")
    if key == "api/qbuyer/manager":
        m = find(S["members"], "mem_id", info.get("mem_id"))
        try:  # whitespace is dropped: Android's Base64.DEFAULT ends with a newline
            pwd = base64.b64decode("".join(str(info.get("mem_pwd") or "").split()), validate=True).decode()
        except ValueError:
            pwd = None
        if not m or pwd != m["password"]:
            return err(401, "wrong id or password")
        return 200, {k: m[k] for k in ("mem_id", "com_flag") if k in m}
    if key == "api/cart":
        st, m = member_by_num(info.get("mem_num"))
        if st != 200:
            return err(404, "unknown member")
        nums = [int(c["ord_number"][1:]) for c in S["carts"] if re.fullmatch(r"C\d+", c["ord_number"])]
        ordn, cart_num = "C%04d" % (max(nums, default=1000) + 1), next(S["cart_nums"])
        S["carts"].append({"ord_number": ordn, "mem_num": m["mem_num"], "reg_date": ago(),
                           "hardware_inspection_num": 0, "cate01_num": 4, "cart_num": cart_num})
        return 200, {"ord_number": ordn, "cart_num": cart_num}
    item = find(S["inspected"], "ord_number", info.get("ord_number"))  # api/order
    if not item:
        return err(404, "no inspected item with this ord_number")
    promo = S["promotions"].get(str(item["special_info_id"]))
    if promo is not None and str(info.get("imei_code")) not in promo:
        return 200, {"ord_num": 0, "special_imei_count": 0}
    store(item["ord_number"], (), "order.json", raw)
    S["inspected"].remove(item)
    S["orders"].append(to_order(item, info.get("imei_code"), "N", info.get("is_o2o") or "N"))
    return 200, {"ord_num": next(S["ord_nums"]), "special_imei_count": 1}

UPLOAD_ROUTES = ("api/atm/hardwareinspection/update", "api/atm/hardwareinspection/fileonly/update",
                 "api/order/picture")
JSON_ROUTES = {"api/qbuyer/manager": "POST", "api/cart": "POST", "api/order": "POST",
               "api/ordercancel": "PUT"}

def route(method, p, raw, ctype):
    key = "/".join(p)
    if method == "GET":
        return get(p)
    if method == "POST" and key in UPLOAD_ROUTES:
        return upload(key, ctype, raw)
    if JSON_ROUTES.get(key) == method:
        try:
            body = json.loads(raw.decode("utf-8"))
        except ValueError:
            body = None
        return post_json(key, body, raw) if isinstance(body, dict) else err(400, "invalid JSON body")
    return err(404, "not found")

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def handle_any(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        m = re.search(r"(?:^|/)((?:api|vn)/.*)$", urlsplit(self.path).path)
        segs = [unquote(s) for s in m.group(1).rstrip("/").split("/")] if m else []
        try:
            with LOCK:
                status, out = route(self.command, segs, raw, self.headers.get("Content-Type", ""))
        except Exception as e:  # a bug in the stub: say so, keep serving
            status, out = err(500, f"{type(e).__name__}: {e}")
        body, ctype = ((out.encode(), "text/plain; charset=utf-8") if isinstance(out, str) else
                       (json.dumps(out, ensure_ascii=False).encode(), "application/json; charset=utf-8"))
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any

def main():
    global UPLOADS
    ap = argparse.ArgumentParser(description="Stand-in for the vendor's HTTP API (tests only).")
    ap.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (default 0: any free one)")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    ap.add_argument("--uploads", help="where uploads are stored (default: a new temp dir)")
    args = ap.parse_args()
    load(args.data)
    UPLOADS = args.uploads or tempfile.mkdtemp(prefix="stub-uploads-")
    os.makedirs(UPLOADS, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    print(f"uploads in {UPLOADS}", file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
