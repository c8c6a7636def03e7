#!/usr/bin/env python3
"""Stand-in for a Jellyfin media server and for plex.tv's sign-in, for runs and tests of MeldeRia.

It serves the media files of one folder as one library, named from the files' names:
"Show S01E02.mkv" is episode 2 of season 1 of the series "Show", anything else a film
("Film (2019).mkv" gives the year). Only the calls the program makes are answered:
sign-in by password (user and password on the command line) and by Quick Connect (approved
after a few polls), plex.tv's PIN sign-in (the PIN is entered after a few polls, and the
account's one server is this one), LAN discovery on a UDP port, libraries, children, search, latest and resume,
streams with Range, a poster, trickplay sheets (two widths) and Plex's preview frames made with ffmpeg, an .srt beside a file as its
external subtitle, and the playback reports, kept in memory. Wrong or missing tokens get 401.

    python3 stubs/mediaserver.py --port 8096 --discovery-port 7359 --user ann --password pw MEDIA_DIR

It listens on 127.0.0.1 only.
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import socket
import subprocess
import tempfile
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VIDEO = {".mkv", ".mp4", ".webm", ".avi", ".mov", ".m4v"}
TICKS = 10_000_000
THUMB_WIDTHS, COLS, ROWS, INTERVAL_MS = (160, 320), 10, 10, 10_000


def ident(*parts):
    return hashlib.md5("/".join(parts).encode()).hexdigest()


class Library:
    """The folder's files as Jellyfin items."""

    def __init__(self, folder):
        self.folder = folder
        self.items = {}
        self.lib_id = ident("library", folder)
        self.items[self.lib_id] = {"Id": self.lib_id, "Name": "Media", "Type": "CollectionFolder",
                                   "CollectionType": "mixed", "IsFolder": True, "parent": None}
        for name in sorted(os.listdir(folder)):
            path = os.path.join(folder, name)
            stem, ext = os.path.splitext(name)
            if ext.lower() not in VIDEO or not os.path.isfile(path):
                continue
            m = re.match(r"(.+?)[ ._-]+S(\d+)E(\d+)", stem, re.I)
            if m:
                show, season, episode = m.group(1).strip(), int(m.group(2)), int(m.group(3))
                sid = ident("series", show)
                self.items.setdefault(sid, {"Id": sid, "Name": show, "Type": "Series", "IsFolder": True,
                                            "parent": self.lib_id})
                nid = ident("season", show, str(season))
                self.items.setdefault(nid, {"Id": nid, "Name": "Season %d" % season, "Type": "Season",
                                            "IndexNumber": season, "SeriesName": show, "SeriesId": sid,
                                            "IsFolder": True, "parent": sid})
                self.add_file(path, name, {"Name": "Episode %d" % episode, "Type": "Episode", "IndexNumber": episode,
                                           "ParentIndexNumber": season, "SeriesName": show, "SeriesId": sid,
                                           "SeasonId": nid, "parent": nid})
            else:
                y = re.search(r"\((\d{4})\)", stem)
                title = re.sub(r"\s*\(\d{4}\)", "", stem).strip()
                self.add_file(path, name, {"Name": title, "Type": "Movie", "parent": self.lib_id,
                                           **({"ProductionYear": int(y.group(1))} if y else {})})

    def add_file(self, path, name, fields):
        iid = ident("file", name)
        duration = probe_duration(path)
        srt = os.path.splitext(path)[0] + ".srt"
        streams = [{"Type": "Video", "Index": 0}]
        if os.path.isfile(srt):
            streams.append({"Type": "Subtitle", "Index": 1, "Codec": "srt", "Language": "eng",
                            "IsExternal": True, "DisplayTitle": os.path.basename(srt), "srt": srt})
        self.items[iid] = {"Id": iid, "IsFolder": False, "Path": path, "RunTimeTicks": int(duration * TICKS),
                           "MediaSources": [{"Id": iid, "Path": path, "Size": os.path.getsize(path),
                                             "Container": os.path.splitext(name)[1][1:], "MediaStreams": streams}],
                           "Trickplay": {iid: {str(w): {"Width": w, "Height": w * 9 // 16, "TileWidth": COLS,
                                                        "TileHeight": ROWS, "Interval": INTERVAL_MS,
                                                        "ThumbnailCount": max(1, int(duration * 1000 // INTERVAL_MS))}
                                               for w in THUMB_WIDTHS}},
                           "PartId": str(int(iid[:12], 16)),
                           "ImageTags": {"Primary": iid[:8]}, **fields}

    def children(self, parent):
        return [i for i in self.items.values() if i["parent"] == parent]


def probe_duration(path):
    try:
        out = subprocess.run(["ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path],
                             capture_output=True, text=True, timeout=30).stdout.strip()
        return float(out)
    except (ValueError, OSError, subprocess.SubprocessError):
        return 0.0


class State:
    def __init__(self, args):
        self.args = args
        self.server_id = ident("server", args.name)
        self.library = Library(args.folder)
        self.tokens = {}          # token -> user name
        self.quick = {}           # secret -> polls so far
        self.pins = {}            # Plex PIN id -> polls so far
        self.user_data = {}       # item id -> {"PlaybackPositionTicks", "Played"}
        self.reports = []         # (kind, body) as they came
        self.images = tempfile.mkdtemp(prefix="mediaserver-")
        self.lock = threading.Lock()

    def user(self):
        return {"Id": ident("user", self.args.user), "Name": self.args.user, "ServerId": self.server_id}

    def login(self):
        token = secrets.token_hex(16)
        self.tokens[token] = self.args.user
        return {"User": self.user(), "AccessToken": token, "ServerId": self.server_id}

    def public(self, item):
        out = json.loads(json.dumps({k: v for k, v in item.items() if k != "parent"}))
        out["ServerId"] = self.server_id
        data = self.user_data.get(item["Id"], {})
        out["UserData"] = {"Played": data.get("Played", False), "PlaybackPositionTicks": data.get("PlaybackPositionTicks", 0)}
        if item.get("parent"):
            out["ParentId"] = item["parent"]
        for src in out.get("MediaSources", []):
            src["MediaStreams"] = [{k: v for k, v in s.items() if k != "srt"} for s in src["MediaStreams"]]
        return out


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state: State = None

    def log_message(self, fmt, *args):
        pass

    # --- plumbing ---
    def send_json(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_empty(self, code):
        self.send_response(code)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            return {}

    def token(self, query):
        auth = self.headers.get("Authorization") or self.headers.get("X-Emby-Authorization") or ""
        m = re.search(r'Token="([^"]*)"', auth)
        return (m.group(1) if m else None) or self.headers.get("X-Emby-Token") or query.get("api_key", [None])[0]

    def send_file(self, path, content_type):
        size = os.path.getsize(path)
        start, end = 0, size - 1
        rng = self.headers.get("Range")
        if rng:
            m = re.match(r"bytes=(\d*)-(\d*)", rng)
            if not m or (m.group(1) == "" and m.group(2) == ""):
                return self.send_empty(416)
            if m.group(1) == "":
                start = max(0, size - int(m.group(2)))
            else:
                start = int(m.group(1))
                end = min(end, int(m.group(2))) if m.group(2) else end
            if start >= size or start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        else:
            self.send_response(200)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk:
                    break
                try:
                    self.wfile.write(chunk)
                except (BrokenPipeError, ConnectionResetError):
                    return
                left -= len(chunk)

    def made(self, name, args):
        """An image made once with ffmpeg into the state's folder."""
        out = os.path.join(self.state.images, name)
        with self.state.lock:
            if not os.path.isfile(out):
                subprocess.run(["ffmpeg", "-y", "-v", "error", *args, out], timeout=120)
        return out if os.path.isfile(out) else None

    # --- requests ---
    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urllib.parse.urlparse(self.path)
        q = urllib.parse.parse_qs(url.query)
        p = url.path.rstrip("/")
        st = self.state
        lib = st.library
        if p == "/System/Info/Public":
            return self.send_json({"ServerName": st.args.name, "Version": "10.9.0", "Id": st.server_id,
                                   "LocalAddress": "http://127.0.0.1:%d" % st.args.port})
        if p == "/Users/AuthenticateByName" and method == "POST":
            b = self.body()
            if b.get("Username") == st.args.user and b.get("Pw") == st.args.password:
                return self.send_json(st.login())
            return self.send_empty(401)
        if p == "/QuickConnect/Enabled":
            return self.send_json(True)
        if p == "/QuickConnect/Initiate" and method == "POST":
            secret = secrets.token_hex(16)
            st.quick[secret] = 0
            return self.send_json({"Secret": secret, "Code": "%06d" % (int(secret[:6], 16) % 1000000), "Authenticated": False})
        if p == "/QuickConnect/Connect":
            secret = q.get("secret", [""])[0]
            if secret not in st.quick:
                return self.send_empty(404)
            st.quick[secret] += 1
            return self.send_json({"Secret": secret, "Authenticated": st.quick[secret] >= st.args.quick_polls})
        if p == "/Users/AuthenticateWithQuickConnect" and method == "POST":
            secret = self.body().get("Secret")
            if st.quick.get(secret, 0) >= st.args.quick_polls:
                del st.quick[secret]
                return self.send_json(st.login())
            return self.send_empty(401)
        if p == "/api/v2/pins" and method == "POST":
            pid = len(st.pins) + 1
            st.pins[pid] = 0
            return self.send_json({"id": pid, "code": "%04X" % (int(ident("pin", str(pid))[:4], 16)), "authToken": None})
        m = re.fullmatch(r"/api/v2/pins/(\d+)", p)
        if m and int(m.group(1)) in st.pins:
            pid = int(m.group(1))
            st.pins[pid] += 1
            token = st.login()["AccessToken"] if st.pins[pid] >= st.args.quick_polls else None
            return self.send_json({"id": pid, "authToken": token})
        token = self.token(q) or self.headers.get("X-Plex-Token") or q.get("X-Plex-Token", [None])[0]
        if token not in st.tokens:
            return self.send_empty(401)
        if p == "/api/v2/user":
            return self.send_json({"username": st.args.user})
        if p == "/api/v2/resources":
            return self.send_json([{"name": st.args.name, "clientIdentifier": st.server_id, "provides": "server",
                                    "accessToken": token,
                                    "connections": [{"uri": "http://127.0.0.1:%d" % st.args.port, "local": True}]}])
        if p == "/Sessions/Logout" and method == "POST":
            st.tokens.pop(token, None)
            return self.send_empty(204)
        if p == "/Users/Me":
            return self.send_json(st.user())
        if p == "/UserViews":
            return self.send_json({"Items": [st.public(lib.items[lib.lib_id])], "TotalRecordCount": 1})
        if p == "/Items" or p == "/Items/Latest" or p == "/UserItems/Resume":
            return self.send_json(self.items(p, q))
        m = re.fullmatch(r"/Items/(\w+)", p)
        if m and m.group(1) in lib.items:
            return self.send_json(st.public(lib.items[m.group(1)]))
        m = re.fullmatch(r"/Videos/(\w+)/stream(\.\w+)?", p)
        if m and m.group(1) in lib.items and "Path" in lib.items[m.group(1)]:
            return self.send_file(lib.items[m.group(1)]["Path"], "video/x-matroska")
        m = re.fullmatch(r"/Videos/(\w+)/(\w+)/Subtitles/(\d+)/\d+/Stream\.(\w+)", p)
        if m and m.group(1) in lib.items:
            return self.send_subtitle(m.group(1), int(m.group(3)))
        m = re.fullmatch(r"/Items/(\w+)/Images/Primary", p)
        if m and m.group(1) in lib.items:
            return self.send_poster(lib.items[m.group(1)])
        m = re.fullmatch(r"/Videos/(\w+)/Trickplay/(\d+)/(\d+)\.jpg", p)
        if m and "Path" in lib.items.get(m.group(1), {}) and int(m.group(2)) in THUMB_WIDTHS:
            item = lib.items[m.group(1)]
            width, sheet = int(m.group(2)), int(m.group(3))
            start = sheet * COLS * ROWS * INTERVAL_MS / 1000
            out = self.made("trick-%s-%d-%d.jpg" % (item["Id"], width, sheet), [
                "-ss", str(start), "-i", item["Path"], "-frames:v", "1", "-vf",
                "fps=1000/%d,scale=%d:%d,tile=%dx%d" % (INTERVAL_MS, width, width * 9 // 16, COLS, ROWS)])
            return self.send_file(out, "image/jpeg") if out else self.send_empty(404)
        if p in ("/Sessions/Playing", "/Sessions/Playing/Progress", "/Sessions/Playing/Stopped") and method == "POST":
            b = self.body()
            st.reports.append((p.rsplit("/", 1)[-1], b))
            data = st.user_data.setdefault(b.get("ItemId", ""), {})
            data["PlaybackPositionTicks"] = int(b.get("PositionTicks") or 0)
            return self.send_empty(204)
        m = re.fullmatch(r"/UserPlayedItems/(\w+)", p)
        if m and method in ("POST", "DELETE"):
            st.user_data.setdefault(m.group(1), {})["Played"] = method == "POST"
            st.reports.append(("Played", {"ItemId": m.group(1)}))
            return self.send_json({"Played": method == "POST"})
        if p == "/Reports":
            return self.send_json([{"Kind": k, **b} for k, b in st.reports])
        if p.startswith("/library/") or p.startswith("/hubs/") or p.startswith("/:/"):
            return self.plex(p, q)
        return self.send_empty(404)

    # --- the same library as a Plex Media Server (JSON) ---
    def plex_item(self, item):
        st = self.state
        out = {"ratingKey": item["Id"], "key": "/library/metadata/%s" % item["Id"], "title": item["Name"],
               "type": {"Movie": "movie", "Series": "show", "Season": "season", "Episode": "episode"}.get(item["Type"], "folder"),
               "thumb": "/library/metadata/%s/thumb" % item["Id"]}
        if "ProductionYear" in item:
            out["year"] = item["ProductionYear"]
        if item["Type"] == "Season":
            out.update(index=item["IndexNumber"], parentTitle=item["SeriesName"], parentRatingKey=item["SeriesId"])
        if item["Type"] == "Episode":
            out.update(index=item["IndexNumber"], parentIndex=item["ParentIndexNumber"], grandparentTitle=item["SeriesName"],
                       grandparentRatingKey=item["SeriesId"], parentRatingKey=item["SeasonId"])
        if "Path" in item:
            src = item["MediaSources"][0]
            streams = [{"id": "%s-%d" % (item["Id"], s["Index"]), "streamType": 3, "codec": s["Codec"], "languageCode": s["Language"],
                        "displayTitle": s["DisplayTitle"], "key": "/library/streams/%s-%d" % (item["Id"], s["Index"])}
                       for s in src["MediaStreams"] if s["Type"] == "Subtitle"]
            name = os.path.basename(item["Path"])
            out["duration"] = item["RunTimeTicks"] // 10_000
            out["Media"] = [{"Part": [{"id": item["PartId"], "key": "/library/parts/%s/%s" % (item["PartId"], urllib.parse.quote(name)),
                                       "file": item["Path"], "size": src["Size"], "Stream": streams}]}]
            data = st.user_data.get(item["Id"], {})
            if data.get("PlaybackPositionTicks"):
                out["viewOffset"] = data["PlaybackPositionTicks"] // 10_000
            if data.get("Played"):
                out["viewCount"] = 1
        return out

    def plex(self, p, q):
        st = self.state
        lib = st.library
        def container(items):
            return self.send_json({"MediaContainer": {"size": len(items), "Metadata": [self.plex_item(i) for i in items]}})
        if p == "/library/sections":
            return self.send_json({"MediaContainer": {"Directory": [{"key": lib.lib_id, "title": "Media", "type": "movie"}]}})
        m = re.fullmatch(r"/library/sections/(\w+)/all", p)
        if m:
            kinds = {"1": "Movie", "2": "Series", "4": "Episode"}
            if "type" in q:
                return container([i for i in lib.items.values() if i["Type"] == kinds.get(q["type"][0])])
            return container(lib.children(m.group(1)))
        m = re.fullmatch(r"/library/metadata/(\w+)/children", p)
        if m:
            return container(sorted(lib.children(m.group(1)), key=lambda i: i.get("IndexNumber") or 0))
        m = re.fullmatch(r"/library/metadata/(\w+)/thumb", p)
        if m and m.group(1) in lib.items:
            return self.send_poster(lib.items[m.group(1)])
        m = re.fullmatch(r"/library/metadata/(\w+)", p)
        if m and m.group(1) in lib.items:
            return container([lib.items[m.group(1)]])
        m = re.fullmatch(r"/library/parts/(\d+)/(indexes(?:/sd/(\d+))?|[^/]+)", p)
        part = m and next((i for i in lib.items.values() if i.get("PartId") == m.group(1)), None)
        if part and m.group(2) == "indexes":
            return self.send_json({"MediaContainer": {"Index": [{"id": "sd"}]}})
        if part and m.group(3):
            # The preview frame of the interval the time falls in, as Plex's stored index holds them.
            ms = int(m.group(3)) // INTERVAL_MS * INTERVAL_MS
            out = self.made("preview-%s-%d.jpg" % (part["Id"], ms), [
                "-ss", str(ms / 1000), "-i", part["Path"], "-frames:v", "1", "-vf", "scale=320:180"])
            return self.send_file(out, "image/jpeg") if out else self.send_empty(404)
        if part:
            return self.send_file(part["Path"], "video/x-matroska")
        m = re.fullmatch(r"/library/streams/(\w+)-(\d+)", p)
        if m and m.group(1) in lib.items:
            return self.send_subtitle(m.group(1), int(m.group(2)))
        if p == "/hubs/search":
            term = q.get("query", [""])[0].lower()
            found = [i for i in lib.items.values() if term in i["Name"].lower() and i["Type"] in ("Movie", "Series", "Episode")]
            return self.send_json({"MediaContainer": {"Hub": [{"type": "mixed", "Metadata": [self.plex_item(i) for i in found]}]}})
        if p == "/library/recentlyAdded":
            return container([i for i in lib.items.values() if i["Type"] in ("Movie", "Episode")])
        if p == "/hubs/continueWatching/items":
            return container([i for i in lib.items.values() if "Path" in i
                              and st.user_data.get(i["Id"], {}).get("PlaybackPositionTicks", 0) > 0 and not st.user_data[i["Id"]].get("Played")])
        if p == "/:/timeline":
            rk = q.get("ratingKey", [""])[0]
            st.reports.append(("Timeline-" + q.get("state", [""])[0], {"ItemId": rk}))
            st.user_data.setdefault(rk, {})["PlaybackPositionTicks"] = int(q.get("time", ["0"])[0]) * 10_000
            return self.send_empty(200)
        if p == "/:/scrobble":
            rk = q.get("key", [""])[0]
            st.user_data.setdefault(rk, {})["Played"] = True
            st.reports.append(("Played", {"ItemId": rk}))
            return self.send_empty(200)
        return self.send_empty(404)

    def send_subtitle(self, item_id, index):
        for s in self.state.library.items[item_id]["MediaSources"][0]["MediaStreams"]:
            if s["Index"] == index and "srt" in s:
                return self.send_file(s["srt"], "text/plain; charset=utf-8")
        return self.send_empty(404)

    def send_poster(self, item):
        path = item.get("Path") or next((c["Path"] for c in self.files_under(item["Id"])), None)
        out = path and self.made("poster-%s.jpg" % item["Id"], ["-ss", "1", "-i", path, "-frames:v", "1", "-vf", "scale=480:-2"])
        return self.send_file(out, "image/jpeg") if out else self.send_empty(404)

    def files_under(self, parent):
        out = []
        for c in self.state.library.children(parent):
            out += [c] if "Path" in c else self.files_under(c["Id"])
        return out

    def items(self, p, q):
        st = self.state
        lib = st.library
        found = list(lib.items.values())
        if p == "/UserItems/Resume":
            found = [i for i in found if "Path" in i and st.user_data.get(i["Id"], {}).get("PlaybackPositionTicks", 0) > 0
                     and not st.user_data[i["Id"]].get("Played")]
        elif p == "/Items/Latest":
            found = [i for i in found if i["Type"] in ("Movie", "Episode")]
        else:
            if "ParentId" in q:
                found = lib.children(q["ParentId"][0])
            if "SearchTerm" in q:
                term = q["SearchTerm"][0].lower()
                found = [i for i in found if term in i["Name"].lower() and i["Type"] != "CollectionFolder"]
            if "Ids" in q:
                ids = q["Ids"][0].split(",")
                found = [i for i in found if i["Id"] in ids]
            if "IncludeItemTypes" in q:
                kinds = q["IncludeItemTypes"][0].split(",")
                found = [i for i in found if i["Type"] in kinds]
            if "NameStartsWith" in q or "Path" in q:
                pass
        found.sort(key=lambda i: (i.get("ParentIndexNumber") or 0, i.get("IndexNumber") or 0, i["Name"]))
        limit = int(q.get("Limit", [len(found)])[0])
        out = [st.public(i) for i in found[:limit]]
        return out if p == "/Items/Latest" else {"Items": out, "TotalRecordCount": len(found)}


def discovery(state, port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    while True:
        data, peer = sock.recvfrom(1024)
        if b"who is JellyfinServer" in data:
            answer = {"Address": "http://127.0.0.1:%d" % state.args.port, "Id": state.server_id, "Name": state.args.name}
            sock.sendto(json.dumps(answer).encode(), peer)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("folder")
    ap.add_argument("--port", type=int, default=8096)
    ap.add_argument("--discovery-port", type=int, default=0, help="UDP port for LAN discovery; 0: none")
    ap.add_argument("--user", default="ann")
    ap.add_argument("--password", default="pw")
    ap.add_argument("--name", default="Stand-in media server")
    ap.add_argument("--quick-polls", type=int, default=3, help="polls before Quick Connect is approved")
    args = ap.parse_args()
    Handler.state = State(args)
    if args.discovery_port:
        threading.Thread(target=discovery, args=(Handler.state, args.discovery_port), daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
