#!/usr/bin/env python3
"""A stand-in for the OpenSubtitles and Subdl subtitle search services, for runs and tests on this machine.

It answers from a folder of subtitle files, read again at each call. A file's name gives what it
is for: "Title words[ S01E02][.hi].LANG.srt" (LANG two or three letters; without it the file is
English, and ".hi" marks it for the hearing impaired). A file matches a search when every word of
the search is among the title's words (case and punctuation aside), its language is asked for,
and its S01E02, if it has one, fits the season and episode asked for. It matches by hash when the
folder's "hashes.txt" has a line "HASH FILE_NAME" (the 16 hex digits of the OpenSubtitles hash of
the video the file belongs to; "#" starts a comment); a hash match needs no title match.

OpenSubtitles (the program's opensubtitles.url is http://127.0.0.1:PORT), with the Api-Key header
equal to --api-key (else 403):
  POST /api/v1/login       {"username", "password"}: {"token", "user", ...} for a --user NAME:PASSWORD,
                           else 401 {"message": "Error, invalid username/password"}
  GET  /api/v1/subtitles   ?query, languages (comma-separated), moviehash, season_number,
                           episode_number: {"data": [{"id", "attributes": {"release", "language",
                           "download_count", "hearing_impaired", "moviehash_match", "files":
                           [{"file_id", "file_name"}]}}], ...}
  POST /api/v1/download    {"file_id"}: {"link", "file_name", ...}; a Bearer token must be one it gave
  GET  /download/ID/NAME   the file's bytes (the link; no key needed)

Subdl (subdl.url and subdl.downloadUrl are http://127.0.0.1:SUBDL_PORT), when --subdl-port is given,
with api_key equal to --subdl-api-key (else 403 {"status": false, "error"}):
  GET  /api/v1/subtitles   ?film_name or file_name, languages (e.g. EN), season_number,
                           episode_number: {"status": true, "results", "subtitles": [{"release_name",
                           "name", "language", "url": "/subtitle/ID.zip", "hi", ...}]}
  GET  /subtitle/ID.zip    a zip holding the file

    python3 stubs/subtitles.py --port 8711 --subdl-port 8712 --api-key os-key --subdl-api-key subdl-key \\
        --user ann:pw SUBS_DIR

It listens on 127.0.0.1 only and prints one "listening on ..." line a port when ready.
"""
import argparse
import io
import json
import os
import re
import secrets
import threading
import urllib.parse
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SUBTITLE_TYPES = {".srt", ".ass", ".ssa", ".vtt", ".sub"}
LANG_NAMES = {"en": "english", "fr": "french", "de": "german", "es": "spanish", "pt": "portuguese", "it": "italian", "ja": "japanese"}


def words(text):
    return re.findall(r"[a-z0-9]+", (text or "").lower())


class Library:
    """The folder's subtitle files, as the searches see them."""

    def __init__(self, folder):
        self.folder = folder

    def files(self):
        hashes = {}
        index = os.path.join(self.folder, "hashes.txt")
        if os.path.isfile(index):
            with open(index, encoding="utf-8") as f:
                for line in f:
                    line = line.split("#", 1)[0].strip()
                    if line:
                        h, _, name = line.partition(" ")
                        hashes.setdefault(name.strip(), set()).add(h.lower())
        out = []
        for name in sorted(os.listdir(self.folder)):
            stem, ext = os.path.splitext(name)
            if ext.lower() not in SUBTITLE_TYPES or not os.path.isfile(os.path.join(self.folder, name)):
                continue
            lang = "en"
            m = re.search(r"\.([A-Za-z]{2,3})$", stem)
            if m:
                lang, stem = m.group(1).lower(), stem[:m.start()]
            hi = stem.lower().endswith(".hi")
            if hi:
                stem = stem[:-3]
            season = episode = None
            m = re.search(r"[ ._-]*S(\d+)E(\d+)", stem, re.I)
            title = stem
            if m:
                season, episode, title = int(m.group(1)), int(m.group(2)), stem[:m.start()]
            out.append({"id": zlib.crc32(name.encode()) & 0x7FFFFFFF, "name": name, "release": os.path.splitext(name)[0],
                        "title": words(title), "lang": lang, "hi": hi, "season": season, "episode": episode,
                        "hashes": hashes.get(name, set())})
        return out

    def find(self, query=None, langs=None, movie_hash=None, season=None, episode=None):
        """(file, hash matched) for each file that fits."""
        found = []
        want = words(query)
        for f in self.files():
            if langs and f["lang"] not in langs:
                continue
            by_hash = bool(movie_hash) and movie_hash.lower() in f["hashes"]
            by_name = bool(want) and all(w in f["title"] for w in want)
            if not (by_hash or by_name):
                continue
            if not by_hash and f["season"] is not None and (
                    (season is not None and season != f["season"]) or (episode is not None and episode != f["episode"])):
                continue
            found.append((f, by_hash))
        return found

    def get(self, file_id):
        return next((f for f in self.files() if f["id"] == file_id), None)

    def read(self, f):
        with open(os.path.join(self.folder, f["name"]), "rb") as fh:
            return fh.read()


class State:
    def __init__(self, args):
        self.args = args
        self.library = Library(args.folder)
        self.users = dict(u.split(":", 1) for u in args.user)
        self.tokens = {}
        self.downloads = {}
        self.lock = threading.Lock()


def number(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


class Handler(BaseHTTPRequestHandler):
    state = None
    subdl = False
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, status, body, ctype, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def route(self, method):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        if self.subdl:
            return self.subdl_route(method, url.path, q)
        st = self.state
        if method == "GET" and url.path.startswith("/download/"):
            f = st.library.get(number(url.path.split("/")[2]))
            if not f:
                return self.send_json(404, {"message": "Not found"})
            return self.send(200, st.library.read(f), "application/x-subrip")
        if self.headers.get("Api-Key") != st.args.api_key:
            return self.send_json(403, {"message": "You cannot consume this service"})
        if method == "POST" and url.path == "/api/v1/login":
            b = self.body()
            if st.users.get(b.get("username")) != b.get("password") or b.get("username") not in st.users:
                return self.send_json(401, {"message": "Error, invalid username/password", "status": 401})
            token = secrets.token_hex(16)
            with st.lock:
                st.tokens[token] = b["username"]
            return self.send_json(200, {"user": {"allowed_downloads": 100, "level": "Sub leecher", "user_id": len(st.tokens),
                                                 "ext_installed": False, "vip": False},
                                        "base_url": "127.0.0.1:%d" % self.server.server_address[1], "token": token, "status": 200})
        if method == "GET" and url.path == "/api/v1/subtitles":
            langs = {x.strip().lower() for x in q.get("languages", "").split(",") if x.strip()}
            found = st.library.find(q.get("query"), langs, q.get("moviehash"), number(q.get("season_number")),
                                    number(q.get("episode_number")))
            data = [{"id": str(f["id"]), "type": "subtitle", "attributes": {
                "subtitle_id": str(f["id"]), "language": f["lang"], "download_count": st.downloads.get(f["id"], 0),
                "hearing_impaired": f["hi"], "moviehash_match": by_hash, "release": f["release"],
                "files": [{"file_id": f["id"], "cd_number": 1, "file_name": f["name"]}]}} for f, by_hash in found]
            return self.send_json(200, {"total_pages": 1, "total_count": len(data), "per_page": 60, "page": 1, "data": data})
        if method == "POST" and url.path == "/api/v1/download":
            auth = self.headers.get("Authorization", "")
            if auth.startswith("Bearer ") and auth[7:].strip() not in st.tokens:
                return self.send_json(401, {"message": "Invalid token"})
            f = st.library.get(number(self.body().get("file_id")))
            if not f:
                return self.send_json(404, {"message": "Invalid file_id"})
            with st.lock:
                st.downloads[f["id"]] = st.downloads.get(f["id"], 0) + 1
            link = "http://127.0.0.1:%d/download/%d/%s" % (self.server.server_address[1], f["id"], urllib.parse.quote(f["name"]))
            return self.send_json(200, {"link": link, "file_name": f["name"], "requests": 1, "remaining": 99,
                                        "message": "", "reset_time": "", "reset_time_utc": ""})
        return self.send_json(404, {"message": "Not found"})

    def subdl_route(self, method, path, q):
        st = self.state
        m = re.fullmatch(r"/subtitle/(\d+)\.zip", path)
        if method == "GET" and m:
            f = st.library.get(int(m.group(1)))
            if not f:
                return self.send_json(404, {"status": False, "error": "Not found"})
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w") as z:
                z.writestr(f["name"], st.library.read(f))
            return self.send(200, buf.getvalue(), "application/zip")
        if method == "GET" and path == "/api/v1/subtitles":
            if q.get("api_key") != st.args.subdl_api_key:
                return self.send_json(403, {"status": False, "error": "Invalid API key"})
            langs = {x.strip().lower() for x in q.get("languages", "").split(",") if x.strip()}
            query = q.get("film_name") or os.path.splitext(q.get("file_name", ""))[0]
            found = st.library.find(query, langs, None, number(q.get("season_number")), number(q.get("episode_number")))
            if not found:
                return self.send_json(200, {"status": False, "error": "Can't find movie or tv"})
            subs = [{"release_name": f["release"], "name": "SUBDL::" + f["release"] + ".zip", "lang": LANG_NAMES.get(f["lang"], f["lang"]),
                     "author": "stand-in", "url": "/subtitle/%d.zip" % f["id"], "subtitlePage": "", "season": f["season"],
                     "episode": f["episode"], "language": f["lang"].upper(), "hi": f["hi"], "episode_from": f["episode"],
                     "episode_end": f["episode"], "full_season": False} for f, _ in found]
            first = found[0][0]
            return self.send_json(200, {"status": True, "results": [{"sd_id": first["id"], "type": "tv" if first["season"] else "movie",
                                                                     "name": " ".join(first["title"]), "imdb_id": None, "tmdb_id": None,
                                                                     "first_air_date": None, "year": None}],
                                        "subtitles": subs})
        return self.send_json(404, {"status": False, "error": "Not found"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("folder")
    ap.add_argument("--port", type=int, default=8711)
    ap.add_argument("--subdl-port", type=int, default=0, help="port of the Subdl-style service; 0: none")
    ap.add_argument("--api-key", default="os-key")
    ap.add_argument("--subdl-api-key", default="subdl-key")
    ap.add_argument("--user", action="append", default=[], help="NAME:PASSWORD, repeatable")
    args = ap.parse_args()
    Handler.state = State(args)
    servers = [ThreadingHTTPServer(("127.0.0.1", args.port), Handler)]
    if args.subdl_port:
        subdl = type("SubdlHandler", (Handler,), {"subdl": True})
        servers.append(ThreadingHTTPServer(("127.0.0.1", args.subdl_port), subdl))
    for s in servers:
        print("listening on 127.0.0.1:%d" % s.server_address[1], flush=True)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
