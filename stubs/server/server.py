#!/usr/bin/env python3
"""Stands in for the store's backend server (test stub): HTTPS on 127.0.0.1:443, routes by path
whatever the host, state in memory seeded from seed.json and the files in data/.
Replies are {"message": ...} (plus a top-level "appId" when the message is one app's base);
errors are {"error": "..."}. developer/* and authcheck need "Authorization: Bearer <token>" (else 401).
Not yet called by the app, so chosen here:
  POST signup {"name","email","password"} -> {"message": {"userId","token"}}; 400 missing field, 409 e-mail taken
  POST login {"email","password"} -> {"message": {"userId","token"}}; 400 missing field, 401 bad credentials
  POST developer/package/check {"appPackage"[, "appId" of the app being edited]} -> {"message": "available"} | 409 {"error": "Package already exists"}
  POST developer/upload/appbase {appName,companyName,appPackage,appSize,appVersion,appUrl,appLocation} -> base + appId
  POST developer/upload/appdetail {appBaseId,appAbout,appDescription,appFeature,devEmail,devPrivacy,devWebsite}
  PUT|GET|DELETE /storage/<path>: blob store; PUT replies {"message": "https://api.example/storage/<path>"}
Usage: server.py [CERT KEY]  (default: target/stub/cert.pem and key.pem under the repo root)
"""
import json, mimetypes, os, secrets, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STORAGE = "https://api.example/storage/"
BASE = ("appName", "companyName", "appPackage", "appSize", "appVersion", "appUrl", "appLocation")
DETAIL = ("appAbout", "appDescription", "appFeature", "devEmail", "devPrivacy", "devWebsite")
mimetypes.add_type("application/vnd.android.package-archive", ".apk")

with open(os.path.join(HERE, "seed.json")) as f:
    seed = json.load(f)
users = {u["userId"]: u for u in seed["users"]}
apps = {a["appId"]: a for a in seed["apps"]}
tokens = {}  # token -> userId
blobs = {}  # storage path -> (bytes, content type)
DATA = os.path.join(HERE, "data")
for d, _, files in os.walk(DATA):
    for n in files:
        with open(os.path.join(d, n), "rb") as f:
            key = os.path.relpath(os.path.join(d, n), DATA).replace(os.sep, "/")
            blobs[key] = (f.read(), mimetypes.guess_type(n)[0] or "application/octet-stream")
lock = threading.Lock()


class Err(Exception):
    def __init__(self, code, msg):
        self.code, self.msg = code, msg


def need(b, *keys):
    vals = [str(b.get(k) or "").strip() for k in keys]
    for k, v in zip(keys, vals):
        if not v:
            raise Err(400, k + " is required")
    return vals


def published(a):
    return bool(a["image"] and a["detail"])


def rating(a):
    r = [v["rating"] for v in a["ratings"].values()]
    return "%.1f" % (sum(r) / len(r)) if r else "0.0"


def base(a):
    return dict({k: a.get(k, "") for k in BASE}, appId=a["appId"], _id=a["appId"])


def card(a):  # list item as FragmentHomepage and FragmentDevDashboard read it
    return dict(base(a), appIcon=a["image"]["icon"], appDownload=str(a["downloads"]), appRating={"rating": rating(a)})


def live(pkg):
    a = next((a for a in apps.values() if a["appPackage"] == pkg and published(a)), None)
    if not a:
        raise Err(404, "App not found")
    return a


def session(uid):
    t = secrets.token_hex(16)
    tokens[t] = uid
    return {"userId": uid, "token": t}


def images(b):
    try:
        imgs = {k: [{"image": str(i["image"]), "location": str(i.get("location") or "")} for i in b[k]]
                for k in ("screenshot", "backgroundImage")}
    except (KeyError, TypeError):
        raise Err(400, "screenshot and backgroundImage must be lists of {image, location}")
    if min(map(len, imgs.values())) < 2:
        raise Err(400, "At least 2 screenshots and 2 background images are required")
    return dict(imgs, icon=need(b, "icon")[0])


def route(p, q, b, auth):
    if p == "startserver":
        return "Server is running"
    if p == "admin/app/home/imageslider":
        return [{"image": s} for s in seed["slider"]]
    if p in ("store/search", "store/hint"):
        s = q.get("app" if p == "store/search" else "hint", "").strip().lower()
        hits = [a for a in apps.values() if published(a) and s in a["appName"].lower()]
        if p == "store/hint":
            return [{"appName": a["appName"], "appPackage": a["appPackage"], "appIcon": a["image"]["icon"]} for a in hits]
        if not hits and not s:  # the homepage's no-data view; a search shows its own on []
            raise Err(404, "No app found")
        return [card(a) for a in hits]
    if p == "store/appdetail":
        a = live(q.get("app", ""))
        return {"appBase": base(a), "appImage": a["image"], "appRating": rating(a),
                "appDetail": dict(a["detail"], appDownload=str(a["downloads"]))}
    if p == "store/app/rating":
        imei, pkg, r = need(b, "IMEI", "appPackage", "rating")
        try:
            r = float(r)
        except ValueError:
            raise Err(400, "rating must be a number")
        if not 0 < r <= 5:
            raise Err(400, "rating must be between 0.5 and 5")
        live(pkg)["ratings"][imei] = {"rating": r, "message": str(b.get("message") or "")}
        return "Thanks for rating"
    if p == "store/app/rating/get":
        imei, pkg = need(b, "IMEI", "appPackage")
        return live(pkg)["ratings"].get(imei, {"rating": 0, "message": ""})
    if p == "store/app/download":
        a = live(need(b, "appPackage")[0])
        a["downloads"] += 1
        return {"appDownload": str(a["downloads"])}
    if p == "signup":
        name, email, pw = need(b, "name", "email", "password")
        if any(u["email"] == email.lower() for u in users.values()):
            raise Err(409, "Email already registered")
        uid = secrets.token_hex(12)
        users[uid] = {"userId": uid, "name": name, "email": email.lower(), "password": pw}
        return session(uid)
    if p == "login":
        email, pw = need(b, "email", "password")
        u = next((u for u in users.values() if u["email"] == email.lower() and u["password"] == pw), None)
        if not u:
            raise Err(401, "Invalid email or password")
        return session(u["userId"])
    if p != "authcheck" and not p.startswith("developer/"):
        raise Err(404, "Not found")

    uid, tok = auth()
    mine = [a for a in apps.values() if a["userId"] == uid]

    def own():
        a = apps.get(str(b.get("appId") or b.get("appBaseId") or ""))
        if not a or a["userId"] != uid:
            raise Err(404, "App not found")
        return a

    def part(k):
        a = own()
        if not a[k]:
            raise Err(404, "Not uploaded yet")
        return a[k]

    if p == "authcheck":
        return "Authorized"
    if p == "developer/account/logout":
        del tokens[tok]
        return "Logged out"
    if p == "developer/account/logout/all":
        for t in [t for t, u in tokens.items() if u == uid]:
            del tokens[t]
        return "Logged out from all devices"
    if p == "developer/profile":
        u = users[uid]
        return {"userId": uid, "name": u["name"], "email": u["email"],
                "draftApps": [a["appId"] for a in mine if not published(a)],
                "publishedApps": [a["appId"] for a in mine if published(a)]}
    if p == "developer/app/published":
        return [card(a) for a in mine if published(a)]
    if p == "developer/app/draft":
        return [base(a) for a in mine if not published(a)]
    if p in ("developer/app/delete", "developer/draftapp/delete"):
        a = own()
        if published(a) != (p == "developer/app/delete"):
            raise Err(404, "App not found")
        del apps[a["appId"]]
        return "Deleted"
    if p == "developer/package/check":
        pkg = need(b, "appPackage")[0]
        if any(a["appPackage"] == pkg and a["appId"] != b.get("appId") for a in apps.values()):
            raise Err(409, "Package already exists")
        return "available"
    if p in ("developer/upload/appbase", "developer/upload/appbase/edit", "developer/upload/appbase/version"):
        pkg = need(b, "appName", "companyName", "appPackage", *(("appVersion", "appUrl") if p.endswith("version") else ()))[2]
        if p.endswith("appbase"):
            a = {"appId": secrets.token_hex(12), "userId": uid, "image": None, "detail": None, "downloads": 0, "ratings": {}}
        else:
            a = own()
        if any(o is not a and o["appPackage"] == pkg for o in apps.values()):
            raise Err(409, "Package already exists")
        a.update({k: str(b.get(k) or a.get(k) or "").strip() for k in BASE})
        apps[a["appId"]] = a
        return base(a)
    if p == "developer/upload/appbase/get":
        return base(own())
    if p in ("developer/upload/appimage", "developer/upload/appimage/edit"):
        a = own()
        a["image"] = images(b)
        return "Published" if published(a) else "Saved as draft"
    if p in ("developer/upload/appdetail", "developer/upload/appdetail/edit"):
        a = own()
        need(b, *(k for k in DETAIL if k != "devWebsite"))
        a["detail"] = {k: str(b.get(k) or "").strip() for k in DETAIL}
        return "Published" if published(a) else "Saved as draft"
    if p == "developer/upload/appimage/get":
        return part("image")
    if p == "developer/upload/appdetail/get":
        return part("detail")
    raise Err(404, "Not found")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def auth(self):
        h = self.headers.get("Authorization", "")
        tok = h[7:].strip() if h.startswith("Bearer ") else ""
        if tokens.get(tok) not in users:
            raise Err(401, "Authentication required")
        return tokens[tok], tok

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            raw = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                raw += self.rfile.read(n)
                self.rfile.readline()
                if not n:
                    return raw
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def storage(self, key, raw):
        if not key:
            raise Err(400, "storage path is required")
        if self.command == "PUT":
            blobs[key] = (raw, self.headers.get("Content-Type") or mimetypes.guess_type(key)[0] or "application/octet-stream")
            return 200, {"message": STORAGE + key}, None
        if key not in blobs:
            raise Err(404, "No such object")
        if self.command == "DELETE":
            del blobs[key]
            return 200, {"message": "Deleted"}, None
        return (200,) + blobs[key]

    def serve(self):
        url = urlsplit(self.path)
        p = url.path.strip("/")
        raw = self.body()
        with lock:
            try:
                if p.startswith("storage/"):
                    code, out, ctype = self.storage(p[8:], raw)
                else:
                    b = json.loads(raw or b"{}")
                    if not isinstance(b, dict):
                        raise Err(400, "JSON object expected")
                    q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
                    m = route(p, q, b, self.auth)
                    code, out, ctype = 200, {"message": m}, None
                    if isinstance(m, dict) and "appId" in m:
                        out["appId"] = m["appId"]
            except Err as e:
                code, out, ctype = e.code, {"error": e.msg}, None
            except ValueError:
                code, out, ctype = 400, {"error": "Invalid JSON body"}, None
            except Exception as e:
                code, out, ctype = 500, {"error": "Internal error: %r" % e}, None
        if ctype is None:
            out, ctype = json.dumps(out).encode(), "application/json; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(out)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = serve


if __name__ == "__main__":
    stub = os.path.join(HERE, "..", "..", "target", "stub")
    cert, key = sys.argv[1:3] if len(sys.argv) > 2 else (os.path.join(stub, "cert.pem"), os.path.join(stub, "key.pem"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    print("stub server on https://127.0.0.1:443", flush=True)
    srv.serve_forever()
