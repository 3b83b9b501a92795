#!/usr/bin/env python3
# Stand-in for an outside server that can't be had here: an Xtream Codes style IPTV provider panel.
# Written from the app's callers (data/XtreamApi.kt, M3uClient.kt, XmltvParser.kt, Downloads_jvm.kt),
# not from any published server. Serves the catalogue in stubs/catalogue.json on 127.0.0.1:
# player_api.php, get.php (M3U), xmltv.php and stream URLs answered with a small y4m video (Range aware);
# a live .m3u8 URL is redirected to the channel's .ts URL, as panels hand streams on to a streaming server.
# Usage: python3 stubs/provider.py [port]   (default 8780)
import base64, calendar, hashlib, json, os, re, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8"))
STARTED = int(time.time())
DAY = 86400
active = {}  # username -> open stream responses
lock = threading.Lock()


CLIP_SECS = 3


def make_y4m(w=160, h=120, fps=10, frames=10 * CLIP_SECS):
    """A short 4:2:0 YUV4MPEG2 clip: a grey gradient with a bright bar sweeping across."""
    out = [b"YUV4MPEG2 W%d H%d F%d:1 Ip A1:1 C420jpeg\n" % (w, h, fps)]
    row = bytes(16 + (x * 200) // w for x in range(w))
    chroma = bytes([128]) * (w * h // 2)
    for f in range(frames):
        x0 = f * w // frames
        bar = row[:x0] + bytes([235]) * min(12, w - x0) + row[x0 + 12:]
        out.append(b"FRAME\n" + bar[:w] * h + chroma)
    return b"".join(out)


MEDIA = make_y4m()
ETAG = '"%s"' % hashlib.sha1(MEDIA).hexdigest()[:16]


def account(user, pw):
    """(account, refusal): refusal is None, 'bad' (unknown user / wrong password) or the refused status."""
    acc = next((a for a in CAT["accounts"] if a["username"] == user), None)
    if acc is None or acc["password"] != pw:
        return None, "bad"
    status = "Expired" if STARTED + acc["exp_days"] * DAY < time.time() else acc["status"]
    return acc, (None if status == "Active" else status)


def user_info(acc, refusal):
    exp = STARTED + acc["exp_days"] * DAY
    with lock:
        cons = active.get(acc["username"], 0)
    return {"username": acc["username"], "password": acc["password"], "message": "" if not refusal else "Account " + refusal.lower(),
            "auth": 0 if refusal else 1, "status": refusal or "Active", "exp_date": str(exp), "is_trial": str(acc["is_trial"]),
            "active_cons": str(cons), "created_at": str(STARTED - acc["created_days_ago"] * DAY),
            "max_connections": str(acc["max_connections"]), "allowed_output_formats": ["m3u8", "ts"]}


def cat_name(kind, cid):
    return next((c["name"] for c in CAT["categories"][kind] if c["id"] == cid), "")


def guide(epg_id, archive_days, frm, to):
    """Programmes of a channel back to back (cycling its list) from midnight UTC three days before the start; those overlapping [frm, to)."""
    progs = CAT["guide"].get(epg_id) or []
    if not progs:
        return []
    t, i, now, out = (STARTED // DAY) * DAY - 3 * DAY, 0, int(time.time()), []
    while t < to:
        p = progs[i % len(progs)]
        stop = t + p["minutes"] * 60
        if stop > frm:
            out.append({"start": t, "stop": stop, "title": p["title"], "desc": p.get("desc", ""), "n": i,
                        "now": t <= now < stop, "archive": stop <= now and now - t <= archive_days * DAY})
        t, i = stop, i + 1
    return out


def listing(ch, p):
    fmt = lambda s: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(s))
    b64 = lambda s: base64.b64encode(s.encode()).decode()
    return {"id": "%d%d" % (ch["id"], p["start"]), "epg_id": ch["epg_id"], "title": b64(p["title"]), "lang": "en",
            "start": fmt(p["start"]), "end": fmt(p["stop"]), "description": b64(p["desc"]), "channel_id": ch["epg_id"],
            "start_timestamp": str(p["start"]), "stop_timestamp": str(p["stop"]),
            "now_playing": int(p["now"]), "has_archive": int(p["archive"])}


def live_dto(ch, n):
    return {"num": n, "name": ch["name"], "stream_type": "live", "stream_id": ch["id"], "stream_icon": "",
            "epg_channel_id": ch["epg_id"] or None, "added": str(STARTED - 7 * DAY), "is_adult": str(ch.get("adult", 0)),
            "category_id": ch["category"], "custom_sid": "", "tv_archive": int(ch["archive_days"] > 0),
            "direct_source": "", "tv_archive_duration": ch["archive_days"]}


def vod_dto(m, n):
    return {"num": n, "name": m["name"], "stream_type": "movie", "stream_id": m["id"], "stream_icon": "",
            "rating": str(m["rating"]), "rating_5based": round(m["rating"] / 2, 1), "added": str(STARTED - m["added_days_ago"] * DAY),
            "is_adult": "0", "category_id": m["category"], "container_extension": m["ext"], "custom_sid": "", "direct_source": ""}


def series_dto(s, n=None):
    d = {"name": s["name"], "series_id": s["id"], "cover": "", "plot": s["plot"], "cast": s["cast"], "director": s["director"],
         "genre": s["genre"], "releaseDate": s["released"], "last_modified": str(STARTED - DAY), "rating": str(s["rating"]),
         "rating_5based": round(s["rating"] / 2, 1), "backdrop_path": [], "youtube_trailer": "", "episode_run_time": "0",
         "category_id": s["category"]}
    if n is not None:
        d["num"] = n
    return d


def episodes_of(s):
    return {k: [{"id": e["id"], "episode_num": i + 1, "title": e["title"], "container_extension": e["ext"],
                 "info": {"movie_image": "", "plot": e.get("plot", ""), "duration_secs": CLIP_SECS,
                          "duration": "00:00:%02d" % CLIP_SECS, "rating": s["rating"]},
                 "season": int(k), "added": str(STARTED - DAY), "custom_sid": "", "direct_source": ""}
                for i, e in enumerate(eps)] for k, eps in s["seasons"].items()}


def api(q):
    action, cid = q.get("action", ""), q.get("category_id")
    by_cat = lambda items: [x for x in items if cid is None or x["category"] == cid]
    cats = lambda kind: [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in CAT["categories"][kind]]
    if action == "get_live_categories": return cats("live")
    if action == "get_vod_categories": return cats("vod")
    if action == "get_series_categories": return cats("series")
    if action == "get_live_streams": return [live_dto(c, n) for n, c in enumerate(by_cat(CAT["live"]), 1)]
    if action == "get_vod_streams": return [vod_dto(m, n) for n, m in enumerate(by_cat(CAT["movies"]), 1)]
    if action == "get_series": return [series_dto(s, n) for n, s in enumerate(by_cat(CAT["series"]), 1)]
    if action == "get_series_info":
        s = next((s for s in CAT["series"] if str(s["id"]) == q.get("series_id")), None)
        if s is None: return {"seasons": [], "info": None, "episodes": {}}
        return {"seasons": [{"season_number": int(k), "name": "Season %s" % k, "episode_count": len(v), "cover": ""}
                            for k, v in s["seasons"].items()], "info": series_dto(s), "episodes": episodes_of(s)}
    if action == "get_vod_info":
        m = next((m for m in CAT["movies"] if str(m["id"]) == q.get("vod_id")), None)
        if m is None: return {"info": None, "movie_data": None}
        return {"info": {"movie_image": "", "tmdb_id": m.get("tmdb_id", ""), "backdrop_path": [], "youtube_trailer": m.get("trailer", ""),
                         "genre": m["genre"], "plot": m["plot"], "cast": m["cast"], "director": m["director"], "rating": str(m["rating"]),
                         "releasedate": m["released"], "duration_secs": CLIP_SECS, "duration": "00:00:%02d" % CLIP_SECS},
                "movie_data": {"stream_id": m["id"], "name": m["name"], "added": str(STARTED - m["added_days_ago"] * DAY),
                               "category_id": m["category"], "container_extension": m["ext"], "custom_sid": "", "direct_source": ""}}
    if action in ("get_short_epg", "get_simple_data_table"):
        ch = next((c for c in CAT["live"] if str(c["id"]) == q.get("stream_id")), None)
        if ch is None: return {"epg_listings": []}
        now = int(time.time())
        if action == "get_short_epg":
            limit = int(q.get("limit") or 4)
            return {"epg_listings": [listing(ch, p) for p in guide(ch["epg_id"], ch["archive_days"], now, now + 2 * DAY)][:limit]}
        frm = now - max(ch["archive_days"], 1) * DAY
        return {"epg_listings": [listing(ch, p) for p in guide(ch["epg_id"], ch["archive_days"], frm, now + DAY)]}
    return None


def m3u(base, user, pw, out_ext):
    lines = ['#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (base, user, pw)]
    for c in CAT["live"]:
        lines += ['#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="" group-title="%s",%s' % (c["epg_id"], c["name"], cat_name("live", c["category"]), c["name"]),
                  "%s/live/%s/%s/%d.%s" % (base, user, pw, c["id"], out_ext)]
    for m in CAT["movies"]:
        lines += ['#EXTINF:-1 tvg-id="" tvg-name="%s" tvg-logo="" group-title="%s",%s' % (m["name"], cat_name("vod", m["category"]), m["name"]),
                  "%s/movie/%s/%s/%d.%s" % (base, user, pw, m["id"], m["ext"])]
    for s in CAT["series"]:
        for k, eps in s["seasons"].items():
            for i, e in enumerate(eps, 1):
                name = "%s S%02dE%02d" % (s["name"], int(k), i)
                lines += ['#EXTINF:-1 tvg-id="" tvg-name="%s" tvg-logo="" group-title="%s",%s' % (name, cat_name("series", s["category"]), name),
                          "%s/series/%s/%s/%s.%s" % (base, user, pw, e["id"], e["ext"])]
    return "\n".join(lines) + "\n"


def xmltv():
    fmt = lambda s: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(s))
    now, out = int(time.time()), ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="provider stand-in">']
    chans = [c for c in CAT["live"] if c["epg_id"]]
    out += ["<channel id=%s><display-name>%s</display-name></channel>" % (quoteattr(c["epg_id"]), escape(c["name"])) for c in chans]
    for c in chans:
        for p in guide(c["epg_id"], c["archive_days"], now - DAY, now + 2 * DAY):
            desc = "<desc>%s</desc>" % escape(p["desc"]) if p["desc"] else ""
            out.append('<programme start="%s" stop="%s" channel=%s><title>%s</title>%s</programme>'
                       % (fmt(p["start"]), fmt(p["stop"]), quoteattr(c["epg_id"]), escape(p["title"]), desc))
    return "\n".join(out + ["</tv>"]) + "\n"


def in_archive(sid, start):
    """A timeshift start (yyyy-MM-dd:HH-mm, UTC) must lie in the channel's archive window; other forms pass."""
    try:
        t = calendar.timegm(time.strptime(start, "%Y-%m-%d:%H-%M"))
    except ValueError:
        return True
    days = next(c["archive_days"] for c in CAT["live"] if str(c["id"]) == sid)
    return time.time() - days * DAY <= t <= time.time()


STREAM = re.compile(r"^/(live|movie|series)/([^/]+)/([^/]*)/([^/.]+)\.(\w+)$|^/timeshift/([^/]+)/([^/]*)/(\d+)/([^/]+)/(\d+)\.(\w+)$")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else (json.dumps(body) if not isinstance(body, str) else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        if u.path in ("/player_api.php", "/get.php", "/xmltv.php"):
            acc, refusal = account(q.get("username", ""), q.get("password", ""))
            if u.path == "/player_api.php" and not q.get("action"):
                if acc is None:
                    return self.send(200, {"user_info": {"auth": 0, "message": "Invalid username or password"}})
                return self.send(200, {"user_info": user_info(acc, refusal), "server_info": {
                    "url": self.server.server_address[0], "port": str(self.server.server_address[1]), "https_port": "",
                    "server_protocol": "http", "rtmp_port": "", "timezone": "UTC", "timestamp_now": int(time.time()),
                    "time_now": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime())}})
            if refusal:
                return self.send(401 if refusal == "bad" else 403, {"user_info": {"auth": 0, **({} if refusal == "bad" else {"status": refusal})}})
            if u.path == "/get.php":
                return self.send(200, m3u(base, acc["username"], acc["password"], q.get("output") or "ts"), "audio/x-mpegurl; charset=utf-8")
            if u.path == "/xmltv.php":
                return self.send(200, xmltv(), "application/xml; charset=utf-8")
            res = api(q)
            return self.send(200, res) if res is not None else self.send(400, {"error": "unknown action"})
        m = STREAM.match(u.path)
        if not m:
            return self.send(404, {"error": "not found"})
        kind = m.group(1) or "timeshift"
        user, pw, sid = (m.group(2), m.group(3), m.group(4)) if m.group(1) else (m.group(6), m.group(7), m.group(10))
        acc, refusal = account(user, pw)
        if refusal:
            return self.send(401 if refusal == "bad" else 403, b"", "text/plain")
        known = {"live": [str(c["id"]) for c in CAT["live"]], "movie": [str(x["id"]) for x in CAT["movies"]],
                 "series": [e["id"] for s in CAT["series"] for eps in s["seasons"].values() for e in eps],
                 "timeshift": [str(c["id"]) for c in CAT["live"] if c["archive_days"] > 0]}[kind]
        if sid not in known or (kind == "timeshift" and not in_archive(sid, m.group(9))):
            return self.send(404, b"", "text/plain")
        if kind == "live" and m.group(5) == "m3u8":
            return self.send(302, b"", "text/plain", [("Location", "%s/live/%s/%s/%s.ts" % (base, user, pw, sid))])
        self.media(acc["username"])

    def media(self, user):
        total, start, end, code = len(MEDIA), 0, len(MEDIA) - 1, 200
        rng = re.match(r"^bytes=(\d*)-(\d*)$", (self.headers.get("Range") or "").strip())
        if rng and (rng.group(1) or rng.group(2)):
            if rng.group(1):
                start, end = int(rng.group(1)), min(int(rng.group(2) or total - 1), total - 1)
            else:
                start = max(total - int(rng.group(2)), 0)
            if start >= total or start > end:
                return self.send(416, b"", "text/plain", [("Content-Range", "bytes */%d" % total)])
            code = 206
        hdrs = [("Accept-Ranges", "bytes"), ("ETag", ETAG), ("Last-Modified", self.date_time_string(STARTED))]
        if code == 206:
            hdrs.append(("Content-Range", "bytes %d-%d/%d" % (start, end, total)))
        self.send_response(code)
        self.send_header("Content-Type", "video/x-yuv4mpeg")
        self.send_header("Content-Length", str(end - start + 1))
        for k, v in hdrs:
            self.send_header(k, v)
        self.end_headers()
        if self.command == "HEAD":
            return
        with lock:
            active[user] = active.get(user, 0) + 1
        try:
            for i in range(start, end + 1, 64 * 1024):
                self.wfile.write(MEDIA[i:min(i + 64 * 1024, end + 1)])
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        finally:
            with lock:
                active[user] -= 1


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8780
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("provider stand-in on http://127.0.0.1:%d (accounts: %s)" % (port, ", ".join(
        "%s/%s" % (a["username"], a["password"]) for a in CAT["accounts"])), flush=True)
    srv.serve_forever()
