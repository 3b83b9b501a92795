#!/usr/bin/env python3
# Stand-in for outside servers that can't be had here: the app's own backend (api.worker.example,
# api.sync-service.example, api.favshare.example, access.example, support.example and the licence server),
# all on one port of 127.0.0.1, the code's URLs keeping their paths. Written from the app's callers
# (data/Playlists.kt, Sync.kt, FavShare.kt, AccessConfig.kt, SupportContacts.kt and the licence call sites),
# not from any published server. State lives in memory. The licence answer ALWAYS refuses, whatever key.
# Usage: python3 stubs/backend.py [port] [--provider-port 8780] [--access-pin PIN]   (default port 8781)
import argparse, json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
devices = {}    # deviceId -> {"code": uploadCode, "playlists": [entry]}
synced = {}     # (deviceId, source) -> data as put
shares = {}     # share code -> {"live": [...], "movies": [...], "series": [...]}
failures = {}   # deviceId -> times of refused codes / PINs
lock = threading.Lock()
OPTS = None


def new_code(n):
    return "".join(secrets.choice(CODE_CHARS) for _ in range(n))


def limited(dev):
    """Five refusals within a minute rate-limit the device for the rest of that minute."""
    now = time.time()
    failures[dev] = [t for t in failures.get(dev, []) if now - t < 60]
    return len(failures[dev]) >= 5


def refuse(dev, message):
    failures.setdefault(dev, []).append(time.time())
    return {"ok": False, "message": message}


RATE = {"ok": False, "status": "rate_limited", "message": "Too many attempts. Try again in a minute."}


def short_id(dev):
    clean = "".join(c for c in dev if c.isascii() and c.isalnum())
    return clean[-6:] if len(clean) >= 6 else ""


def device(b, id_key="deviceId", code_key="uploadCode"):
    """The device record when the id (or, for a copy's target, its short id) is known and the upload code is its own."""
    dev = b.get(id_key, "")
    if dev not in devices and id_key == "targetDeviceId":
        same = [k for k in devices if short_id(k) == dev]
        dev = same[0] if len(same) == 1 else dev
    d = devices.get(dev)
    return d if d is not None and d["code"] == b.get(code_key) else None


def entry_out(p):
    return {k: p[k] for k in ("id", "name", "order", "pinned", "locked", "hint", "updatedAt")}


def licence(b):
    # Never a usable answer: no key is recognised and no trial is granted.
    key = next((str(b[k]).strip() for k in ("key", "licenseKey", "license_key", "license") if b.get(k)), "")
    if key:
        return {"ok": False, "status": "invalid", "reason": "key_not_recognised", "daysLeft": 0,
                "message": "Licence key refused: this licence server stand-in accepts no key."}
    return {"ok": False, "status": "expired", "reason": "no_trial", "daysLeft": 0,
            "message": "No trial: this licence server stand-in grants none."}


ACTIONS = {"deviceRegister", "uploadCodeClaim", "rekeyDevice", "uploadCodeRotate", "playlists", "playlistOpen", "playlistAddPublic",
           "playlistRemovePinned", "playlistCopyPublic", "syncGet", "syncPut", "favShareCreate", "favShareGet"}


def act(b):
    a, dev = b.get("action", ""), b.get("deviceId") or b.get("sourceDeviceId", "")
    if a not in ACTIONS:
        return None
    if a == "deviceRegister":
        if not dev or not b.get("uploadCode"):
            return {"ok": False, "registered": False}
        d = devices.setdefault(dev, {"code": b.get("uploadCode", ""), "playlists": []})
        return {"ok": True, "registered": d["code"] == b.get("uploadCode")}
    if a == "uploadCodeClaim":
        d = devices.get(dev)
        return {"ok": True, "uploadCode": d["code"]} if d else {"ok": False, "message": "This device is not registered."}
    if limited(dev):
        return RATE
    if a == "rekeyDevice":
        d = device(b, "oldDeviceId")
        if d is None:
            return refuse(dev, "Unknown device or wrong upload code.")
        if dev in devices:
            return {"ok": False, "message": "The new device id is already registered."}
        devices[dev] = devices.pop(b["oldDeviceId"])
        for (did, src) in [k for k in synced if k[0] == b["oldDeviceId"]]:
            synced[(dev, src)] = synced.pop((did, src))
        return {"ok": True, "newDeviceId": dev, "uploadCode": d["code"]}
    if a == "uploadCodeRotate":
        d = device(b)
        if d is None:
            return refuse(dev, "The current upload code is not this device's.")
        new = b.get("newUploadCode", "").strip()
        if len(new) < 6 or any(c not in CODE_CHARS for c in new):
            return {"ok": False, "message": "The new code must be at least 6 letters or digits (no 0, O, 1 or I)."}
        d["code"] = new
        return {"ok": True, "message": "Upload code changed."}
    if a == "favShareGet":
        names = shares.get(b.get("code", "").strip().upper())
        return {"ok": True, "names": names} if names else refuse(dev, "No favourites under that code.")
    d = device(b, "sourceDeviceId", "sourceUploadCode") if a == "playlistCopyPublic" else device(b)
    if d is None:
        return refuse(dev, "Unknown device or wrong upload code.")
    if a == "playlists":
        return {"ok": True, "playlists": [entry_out(p) for p in sorted(d["playlists"], key=lambda p: p["order"])]}
    if a == "playlistAddPublic":
        if not b.get("name") or not b.get("url"):
            return {"ok": False, "message": "A name and a URL are needed."}
        d["playlists"].append({"id": secrets.token_hex(4), "name": b["name"], "url": b["url"], "order": len(d["playlists"]),
                               "pinned": True, "locked": bool(b.get("pin")), "pin": b.get("pin", ""), "hint": b.get("hint", ""),
                               "updatedAt": int(time.time()), "hiddenLiveCategories": b.get("hiddenLiveCategories") or [],
                               "epgUrl": b.get("epgUrl") or ""})
        return {"ok": True}
    if a in ("playlistOpen", "playlistRemovePinned"):
        p = next((p for p in d["playlists"] if p["id"] == b.get("id")), None)
        if p is None:
            return {"ok": False, "message": "No such playlist on this device."}
        if p["locked"] and b.get("pin") != p["pin"]:
            r = refuse(dev, "Wrong PIN." if b.get("pin") else "This playlist is locked: enter its PIN.")
            return dict(r, locked=True)
        if a == "playlistRemovePinned":
            d["playlists"].remove(p)
            return {"ok": True}
        return {"ok": True, "name": p["name"], "url": p["url"], "locked": p["locked"], "message": "",
                "hiddenLiveCategories": p["hiddenLiveCategories"], "epgUrl": p["epgUrl"]}
    if a == "playlistCopyPublic":
        t = device(b, "targetDeviceId", "targetUploadCode")
        p = next((p for p in d["playlists"] if p["id"] == b.get("playlistId")), None)
        if t is None or p is None:
            return refuse(dev, "Unknown target device, wrong code or no such playlist.")
        t["playlists"].append(dict(p, id=secrets.token_hex(4), order=len(t["playlists"]), updatedAt=int(time.time())))
        return {"ok": True}
    if a in ("syncGet", "syncPut"):
        key = (dev, b.get("sourceCanon") or b.get("source", ""))
        if a == "syncGet":
            return {"ok": True, "data": synced.get(key)}
        if not isinstance(b.get("data"), dict):
            return {"ok": False, "message": "No data."}
        synced[key] = b["data"]
        return {"ok": True}
    if a == "favShareCreate":
        names = {k: [str(x) for x in (b.get("names") or {}).get(k, [])] for k in ("live", "movies", "series")}
        count = sum(len(v) for v in names.values())
        if count == 0:
            return {"ok": False, "message": "Nothing to share."}
        code = new_code(6)
        shares[code] = names
        return {"ok": True, "code": code, "count": count}
    return None


def accounts():
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")
    return [a["username"] for a in json.load(open(path, encoding="utf-8"))["accounts"]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, obj):
        data = json.dumps(obj, separators=(",", ":")).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        u = urlsplit(self.path)
        path = u.path
        if "licen" in path:
            return self.send(200, licence(dict(parse_qsl(u.query))))
        if path == "/api/support":
            return self.send(200, {"telegram": OPTS.telegram, "telegramChannel": OPTS.telegram_channel, "email": OPTS.email})
        if "brand" in path:
            return self.send(404, {"ok": False, "message": "No such brand: the licence stand-in issues none."})
        if path == "/":
            return self.send(200, {"enabled": OPTS.access_pin is not None, "allowedUsers": accounts(),
                                   "servers": [{"host": "127.0.0.1", "port": OPTS.provider_port, "https": False}]})
        self.send(404, {"ok": False, "message": "Not found."})

    def do_POST(self):
        path = urlsplit(self.path).path
        try:
            b = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            assert isinstance(b, dict)
        except (ValueError, AssertionError):
            return self.send(400, {"ok": False, "message": "Body is not a JSON object."})
        a = str(b.get("action", ""))
        if a in ("activate", "validate") or "licen" in a.lower() or "licen" in path:
            return self.send(200, licence(b))
        if "brand" in a.lower() or "brand" in path:
            return self.send(404, {"ok": False, "message": "No such brand: the licence stand-in issues none."})
        if not a and "pin" in b:
            gate = OPTS.access_pin is not None
            return self.send(200, {"pinOk": not gate or str(b["pin"]) == OPTS.access_pin, "userOk": True, "enabled": gate})
        with lock:
            res = act(b)
        self.send(200, res) if res is not None else self.send(400, {"ok": False, "message": "Unknown action."})


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stand-in for the app's own backend.")
    ap.add_argument("port", type=int, nargs="?", default=8781)
    ap.add_argument("--provider-port", type=int, default=8780, help="provider stand-in listed as the access server")
    ap.add_argument("--access-pin", help="turns the access PIN gate on with this PIN")
    ap.add_argument("--telegram", default="https://t.me/StandInSupport")
    ap.add_argument("--telegram-channel", default="https://t.me/StandInNews")
    ap.add_argument("--email", default="support@localhost")
    OPTS = ap.parse_args()
    print("backend stand-in on http://127.0.0.1:%d" % OPTS.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler).serve_forever()
