#!/usr/bin/env python3
"""A stand-in for the MyAnimeList and AniList web services, for runs and tests on this machine.

Each service gets its own port on 127.0.0.1 and answers only the calls the program makes, from
a small catalogue (stubs/anime-catalog.json: anime with ids for both services, titles, episode
counts, seasons and relations, and users with their lists). The lists are kept in memory, one per
user and service, and start again from the catalogue at each start or reset.

MyAnimeList (the program's authUrl is http://127.0.0.1:MAL_PORT, its apiUrl that plus /v2):
  GET  /v1/oauth2/authorize   approves at once: 302 to redirect_uri?code=...&state=...
  POST /v1/oauth2/token       authorization_code (PKCE plain: code_verifier must be the
                              code_challenge) and refresh_token (tokens rotate)
  GET  /v2/users/@me, /v2/anime?q=, /v2/anime/{id}, /v2/users/@me/animelist?status=
  PATCH, DELETE /v2/anime/{id}/my_list_status
  Public reads take X-MAL-CLIENT-ID or a Bearer token; the rest a Bearer token.

AniList (authUrl http://127.0.0.1:ANILIST_PORT, graphqlUrl the same address):
  GET  /api/v2/oauth/authorize?client_id=...&response_type=token   approves at once: 302 to
       --anilist-redirect with #access_token=...&token_type=Bearer&expires_in=...
  POST /   GraphQL, told apart by operation name (or else root field): Viewer, Page media
           search, Media(id) with mediaListEntry, MediaListCollection(userId, status),
           SaveMediaListEntry, DeleteMediaListEntry. Arguments are read from the variables.

The client ids asked for are --mal-client-id (default mal-stand-in) and --anilist-client-id
(default 4242). A wrong or expired token gets 401. On either port:
  POST /_control/fail    {"status": 429, "count": 1, "match": "text"}  the next count calls
                         (whose path, or GraphQL operation, holds match) answer that status
  POST /_control/expire  {"in": 0, "refresh": false}  access tokens expire in that many
                         seconds; with refresh, MyAnimeList's refresh tokens stop working too
  POST /_control/user    {"name": "bob"}  the user whom the next sign-ins approve
  POST /_control/reset   lists back to the catalogue; tokens, codes and failures dropped
  GET  /_control/state   the lists, token count, pending failures and sign-in user

    python3 stubs/animelists.py --mal-port 8701 --anilist-port 8702 --catalog stubs/anime-catalog.json

A port of 0 takes a free one; the addresses are printed as "mal http://127.0.0.1:N" and
"anilist http://127.0.0.1:M". A service whose port is not given is not started.
"""
import argparse
import copy
import json
import os
import re
import secrets
import threading
import time
import urllib.parse
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAL_STATUSES = ("watching", "completed", "on_hold", "dropped", "plan_to_watch")
ANILIST_OF = {"watching": "CURRENT", "completed": "COMPLETED", "on_hold": "PAUSED",
              "dropped": "DROPPED", "plan_to_watch": "PLANNING"}
NEUTRAL_OF = {v: k for k, v in ANILIST_OF.items()}
MAL_AIRING = {"finished": "finished_airing", "airing": "currently_airing", "upcoming": "not_yet_aired"}
ANILIST_AIRING = {"finished": "FINISHED", "airing": "RELEASING", "upcoming": "NOT_YET_RELEASED"}
MAL_RELATION = {"parent": "parent_story"}


def words(text):
    return re.sub(r"[^\w]+", " ", (text or "").lower()).split()


def iso(epoch):
    return datetime.fromtimestamp(epoch, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S+00:00")


def fuzzy(date):
    """ "2021-04" gives {year: 2021, month: 4, day: null}; no date gives all three null."""
    parts = [int(p) if p.isdigit() else None for p in (date or "").split("-")] + [None] * 3
    return {"year": parts[0], "month": parts[1], "day": parts[2]}


def from_fuzzy(value):
    if not isinstance(value, dict) or not value.get("year"):
        return None
    return "-".join("%02d" % value[k] if k != "year" else str(value[k])
                    for k in ("year", "month", "day") if value.get(k))


class Service:
    """One service's users, lists, tokens and pending failures, all in memory."""

    def __init__(self, name, catalogue, args):
        self.name = name
        self.args = args
        self.anime = catalogue["anime"]
        self.by_key = {a["key"]: a for a in self.anime}
        self.users = catalogue["users"]
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with self.lock:
            self.entry_ids = iter(range(900001, 10 ** 9))
            self.lists = {}
            for user in self.users:
                self.lists[user["name"]] = {k: self.entry(v) for k, v in copy.deepcopy(user.get("list", {})).items()}
            self.tokens, self.refresh_tokens, self.codes, self.failures = {}, {}, {}, []
            self.login = self.users[0]["name"]

    def entry(self, fields):
        now = time.time()
        return {"id": next(self.entry_ids), "status": fields.get("status", "plan_to_watch"),
                "progress": fields.get("progress", 0), "score": fields.get("score", 0),
                "rewatching": fields.get("rewatching", False), "repeat": fields.get("repeat", 0),
                "started": fields.get("started"), "finished": fields.get("finished"),
                "created": now, "updated": now}

    def user(self, name):
        return next(u for u in self.users if u["name"] == name)

    def issue(self, seconds, user):
        token = secrets.token_urlsafe(32)
        self.tokens[token] = {"user": user, "expires": time.time() + seconds}
        return token

    def token_user(self, token):
        """The user of a live access token; None for a wrong or expired one."""
        with self.lock:
            t = self.tokens.get(token)
            return t["user"] if t and t["expires"] > time.time() else None

    def take_failure(self, what):
        with self.lock:
            for f in self.failures:
                if f["count"] > 0 and f.get("match", "") in what:
                    f["count"] -= 1
                    return f["status"]
        return None

    def control(self, handler, path):
        body = handler.body_json() or {}
        with self.lock:
            if path == "/_control/fail":
                self.failures.append({"status": int(body.get("status", 500)), "count": int(body.get("count", 1)),
                                      "match": body.get("match", "")})
            elif path == "/_control/expire":
                at = time.time() + float(body.get("in", 0))
                for t in self.tokens.values():
                    t["expires"] = min(t["expires"], at)
                if body.get("refresh"):
                    self.refresh_tokens.clear()
            elif path == "/_control/user":
                if not any(u["name"] == body.get("name") for u in self.users):
                    return handler.send_json(400, {"error": "no such user"})
                self.login = body["name"]
            elif path == "/_control/reset":
                self.reset()
            elif path != "/_control/state":
                return handler.send_json(404, {"error": "not_found"})
            self.failures = [f for f in self.failures if f["count"] > 0]
            return handler.send_json(200, {"lists": self.lists, "tokens": len(self.tokens),
                                           "failures": self.failures, "user": self.login})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    service = None

    def log_message(self, fmt, *args):
        pass

    def split(self):
        url = urllib.parse.urlsplit(self.path)
        return url.path, urllib.parse.parse_qs(url.query)

    def body(self):
        return self.raw

    def body_json(self):
        try:
            return json.loads(self.body() or b"null")
        except ValueError:
            return None

    def send(self, status, data, kind, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj, headers=()):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8", headers)

    def redirect(self, location):
        self.send(302, b"", "text/plain", [("Location", location)])

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else None

    def failed(self, what):
        """Answers an injected failure, if one is due for what; True when it did."""
        status = self.service.take_failure(what)
        if status is None:
            return False
        headers = [("Retry-After", "1")] if status == 429 else []
        self.send_json(status, self.failure_body(status), headers)
        return True

    def dispatch(self, method):
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n else b""
        path, q = self.split()
        try:
            if path.startswith("/_control/"):
                return self.service.control(self, path)
            method(path, q)
        except Exception as e:  # a slip here answers 500 instead of dropping the connection
            self.send_json(500, {"error": "stand-in failed: %r" % e})

    def do_GET(self):
        self.dispatch(self.get)

    def do_POST(self):
        self.dispatch(self.post)

    def do_PATCH(self):
        self.dispatch(lambda path, q: self.list_edit(path, delete=False))

    def do_DELETE(self):
        self.dispatch(lambda path, q: self.list_edit(path, delete=True))

    def list_edit(self, path, delete):
        self.send_json(405, {"error": "method not allowed"})


class MalHandler(Handler):
    def failure_body(self, status):
        return {"error": "stand_in_failure", "message": "answered %d as told" % status}

    def unauthorized(self):
        self.send_json(401, {"error": "invalid_token"}, [("WWW-Authenticate", 'Bearer error="invalid_token"')])

    def caller(self, public):
        """The signed-in user (a name), "" for a public read with the client id, or None after answering 401."""
        token = self.bearer()
        if token is not None:
            user = self.service.token_user(token)
            if user is None:
                self.unauthorized()
            return user
        if public and self.headers.get("X-MAL-CLIENT-ID") == self.service.args.mal_client_id:
            return ""
        self.send_json(401, {"error": "invalid_client" if public else "invalid_token"})
        return None

    def get(self, path, q):
        s = self.service
        if path == "/v1/oauth2/authorize":
            return self.authorize(q)
        if self.failed(path):
            return
        m = re.fullmatch(r"/v2/anime/(\d+)", path)
        if path in ("/v2/anime", "/v2/users/@me", "/v2/users/@me/animelist") or m:
            user = self.caller(public=path == "/v2/anime" or m is not None)
            if user is None:
                return
            fields = set(re.sub(r"\{[^}]*\}", "", q.get("fields", [""])[0]).split(","))
            with s.lock:
                if m:
                    a = next((a for a in s.anime if a["mal_id"] == int(m.group(1))), None)
                    if a is None:
                        return self.send_json(404, {"error": "not_found", "message": ""})
                    return self.send_json(200, self.node(a, fields, user))
                if path == "/v2/anime":
                    query = words(q.get("q", [""])[0])
                    if len(" ".join(query)) < 3:
                        return self.send_json(400, {"error": "bad_request", "message": "invalid q"})
                    found = [a for a in s.anime if matches(a, query)]
                    limit = int(q.get("limit", ["100"])[0])
                    return self.send_json(200, {"data": [{"node": self.node(a, fields, user)} for a in found[:limit]],
                                                "paging": {}})
                if path == "/v2/users/@me":
                    u = s.user(user)
                    me = {"id": u["mal_id"], "name": u["name"], "joined_at": "2020-01-01T00:00:00+00:00"}
                    if "picture" in fields and u.get("picture"):
                        me["picture"] = u["picture"]
                    return self.send_json(200, me)
                status = q.get("status", [None])[0]
                if status is not None and status not in MAL_STATUSES:
                    return self.send_json(400, {"error": "bad_request", "message": "invalid status"})
                entries = [(s.by_key[k], e) for k, e in s.lists[user].items() if status in (None, e["status"])]
                entries.sort(key=lambda ke: -ke[1]["updated"])
                limit = int(q.get("limit", ["100"])[0])
                return self.send_json(200, {"data": [{"node": self.node(a, fields, None), "list_status": self.list_status(e)}
                                                     for a, e in entries[:limit]], "paging": {}})
        self.send_json(404, {"error": "not_found", "message": ""})

    def authorize(self, q):
        s, one = self.service, (lambda k: q.get(k, [None])[0])
        if one("client_id") != s.args.mal_client_id:
            return self.send_json(400, {"error": "invalid_client"})
        if one("response_type") != "code" or not one("redirect_uri") or one("code_challenge_method") not in (None, "plain"):
            return self.send_json(400, {"error": "invalid_request"})
        with s.lock:
            code = secrets.token_urlsafe(24)
            s.codes[code] = {"user": s.login, "challenge": one("code_challenge"), "redirect": one("redirect_uri")}
        back = {"code": code, **({"state": one("state")} if one("state") is not None else {})}
        uri = one("redirect_uri")
        self.redirect(uri + ("&" if "?" in uri else "?") + urllib.parse.urlencode(back))

    def post(self, path, q):
        if path != "/v1/oauth2/token":
            return self.send_json(404, {"error": "not_found"})
        form = {k: v[0] for k, v in urllib.parse.parse_qs(self.body().decode()).items()}
        if self.failed(path):
            return
        s = self.service
        if form.get("client_id") != s.args.mal_client_id:
            return self.send_json(401, {"error": "invalid_client"})
        with s.lock:
            grant = form.get("grant_type")
            if grant == "authorization_code":
                c = s.codes.pop(form.get("code"), None)
                if c is None or c["challenge"] != form.get("code_verifier") or c["redirect"] != form.get("redirect_uri"):
                    return self.send_json(400, {"error": "invalid_grant"})
                user = c["user"]
            elif grant == "refresh_token":
                user = s.refresh_tokens.pop(form.get("refresh_token"), None)
                if user is None:
                    return self.send_json(400, {"error": "invalid_grant"})
            else:
                return self.send_json(400, {"error": "unsupported_grant_type"})
            access = s.issue(s.args.mal_expires_in, user)
            refresh = secrets.token_urlsafe(32)
            s.refresh_tokens[refresh] = user
        self.send_json(200, {"token_type": "Bearer", "expires_in": s.args.mal_expires_in,
                             "access_token": access, "refresh_token": refresh})

    def list_edit(self, path, delete):
        form = {} if delete else {k: v[0] for k, v in urllib.parse.parse_qs(self.body().decode()).items()}
        m = re.fullmatch(r"/v2/anime/(\d+)/my_list_status", path)
        if not m:
            return self.send_json(404, {"error": "not_found"})
        if self.failed(path):
            return
        user = self.caller(public=False)
        if user is None:
            return
        s = self.service
        with s.lock:
            a = next((a for a in s.anime if a["mal_id"] == int(m.group(1))), None)
            if a is None:
                return self.send_json(404, {"error": "not_found"})
            entries = s.lists[user]
            if delete:
                if entries.pop(a["key"], None) is None:
                    return self.send_json(404, {"error": "not_found"})
                return self.send_json(200, [])
            if "status" in form and form["status"] not in MAL_STATUSES:
                return self.send_json(400, {"error": "bad_request", "message": "invalid status"})
            e = entries.get(a["key"]) or s.entry({})
            for name, key, kind in (("status", "status", str), ("score", "score", int),
                                    ("num_watched_episodes", "progress", int), ("num_times_rewatched", "repeat", int),
                                    ("start_date", "started", str), ("finish_date", "finished", str)):
                if name in form:
                    e[key] = kind(form[name]) if form[name] != "" else None
            if "is_rewatching" in form:
                e["rewatching"] = form["is_rewatching"].lower() in ("true", "1")
            e["updated"] = time.time()
            entries[a["key"]] = e
            self.send_json(200, self.list_status(e))

    def list_status(self, e):
        out = {"status": e["status"], "score": e["score"] or 0, "num_episodes_watched": e["progress"] or 0,
               "is_rewatching": bool(e["rewatching"]), "num_times_rewatched": e["repeat"] or 0,
               "updated_at": iso(e["updated"])}
        out.update({k: e[v] for k, v in (("start_date", "started"), ("finish_date", "finished")) if e[v]})
        return out

    def node(self, a, fields, user):
        s = self.service
        full = {"id": a["mal_id"], "title": a["title"],
                "alternative_titles": {"synonyms": a["synonyms"], "en": a["en"] or "", "ja": a["ja"] or ""},
                "start_date": a["start_date"], "end_date": a["end_date"], "media_type": a["format"].lower(),
                "num_episodes": a["episodes"] or 0, "status": MAL_AIRING[a["status"]], "mean": a["score"],
                "start_season": {"year": a["year"], "season": a["season"]} if a["season"] else None,
                "related_anime": [{"node": {"id": s.by_key[r["key"]]["mal_id"], "title": s.by_key[r["key"]]["title"]},
                                   "relation_type": MAL_RELATION.get(r["type"], r["type"]),
                                   "relation_type_formatted": r["type"].replace("_", " ").title()}
                                  for r in a["relations"]]}
        if user and a["key"] in s.lists[user]:
            full["my_list_status"] = self.list_status(s.lists[user][a["key"]])
        keep = {"id", "title", "main_picture"} | fields
        return {k: v for k, v in full.items() if k in keep and v is not None}


def titles(a):
    return [t for t in [a["title"], a["en"], a["ja"]] + a["synonyms"] if t]


def matches(a, query):
    """Every word of the query is part of the anime's titles."""
    text = " ".join(" ".join(words(t)) for t in titles(a))
    return all(w in text for w in query)


class AniListHandler(Handler):
    def failure_body(self, status):
        return {"errors": [{"message": "answered %d as told" % status, "status": status}], "data": None}

    def error(self, status, message, data=None):
        self.send_json(status, {"errors": [{"message": message, "status": status}], "data": data})

    def get(self, path, q):
        s, one = self.service, (lambda k: q.get(k, [None])[0])
        if path != "/api/v2/oauth/authorize":
            return self.send_json(404, {"error": "not_found"})
        if one("client_id") != s.args.anilist_client_id or one("response_type") != "token":
            return self.send_json(400, {"error": "invalid_client" if one("response_type") == "token" else "unsupported_response_type"})
        with s.lock:
            token = s.issue(s.args.anilist_expires_in, s.login)
        fragment = urllib.parse.urlencode({"access_token": token, "token_type": "Bearer",
                                           "expires_in": s.args.anilist_expires_in})
        self.redirect(s.args.anilist_redirect + "#" + fragment)

    def post(self, path, q):
        request = self.body_json()
        if not isinstance(request, dict) or not isinstance(request.get("query"), str):
            return self.error(400, "Invalid query")
        text, variables = request["query"], request.get("variables") or {}
        if isinstance(variables, str):
            variables = json.loads(variables or "{}")
        op = operation(text)
        if self.failed(op):
            return
        s = self.service
        token, user = self.bearer(), None
        if token is not None:
            user = s.token_user(token)
            if user is None:
                return self.error(401, "Invalid token")
        with s.lock:
            if op == "Viewer":
                if user is None:
                    return self.error(401, "Unauthorized.")
                u = s.user(user)
                return self.send_json(200, {"data": {"Viewer": {"id": u["anilist_id"], "name": u["name"],
                                                                "avatar": {"large": u.get("picture"), "medium": None}}}})
            if op == "Page":
                query = words(variables.get("search") or next((v for v in variables.values() if isinstance(v, str)), ""))
                found = [a for a in s.anime if matches(a, query)]
                per_page = min(int(variables.get("perPage") or 50), 50)
                return self.send_json(200, {"data": {"Page": {
                    "pageInfo": {"total": len(found), "perPage": per_page, "currentPage": 1, "hasNextPage": len(found) > per_page},
                    "media": [self.media(a, user) for a in found[:per_page]]}}})
            if op == "Media":
                key = "idMal" if "idMal" in variables else "id"
                a = next((a for a in s.anime if a["anilist_id" if key == "id" else "mal_id"] == variables.get(key)), None)
                if a is None:
                    return self.error(404, "Not Found.", {"Media": None})
                return self.send_json(200, {"data": {"Media": self.media(a, user)}})
            if op == "MediaListCollection":
                owner = next((u for u in s.users if u["anilist_id"] == variables.get("userId")
                              or u["name"] == variables.get("userName")), None)
                if owner is None:
                    return self.error(404, "User not found", {"MediaListCollection": None})
                groups = {}
                for k, e in s.lists[owner["name"]].items():
                    status = self.status(e)
                    if variables.get("status") in (None, status):
                        entry = dict(self.list_entry(k, e), media=self.media(s.by_key[k], None))
                        groups.setdefault(status, []).append(entry)
                lists = [{"name": NEUTRAL_OF.get(st, "watching").replace("_", " ").title() if st != "REPEATING" else "Rewatching",
                          "status": st, "isCustomList": False, "entries": es} for st, es in groups.items()]
                return self.send_json(200, {"data": {"MediaListCollection": {
                    "lists": lists, "user": {"id": owner["anilist_id"], "name": owner["name"]}, "hasNextChunk": False}}})
            if op in ("SaveMediaListEntry", "DeleteMediaListEntry") and user is None:
                return self.error(401, "Unauthorized.", {op: None})
            if op == "SaveMediaListEntry":
                return self.save(user, variables)
            if op == "DeleteMediaListEntry":
                entries = s.lists[user]
                k = next((k for k, e in entries.items() if e["id"] == variables.get("id")), None)
                if k is None:
                    return self.error(404, "Not Found.", {op: None})
                del entries[k]
                return self.send_json(200, {"data": {op: {"deleted": True}}})
        self.error(400, "Unknown operation %s" % op)

    def save(self, user, v):
        s = self.service
        entries = s.lists[user]
        if "mediaId" in v:
            a = next((a for a in s.anime if a["anilist_id"] == v["mediaId"]), None)
        else:
            a = next((s.by_key[k] for k, e in entries.items() if e["id"] == v.get("id")), None)
        if a is None:
            return self.error(404, "Not Found.", {"SaveMediaListEntry": None})
        status = v.get("status")
        if status is not None and status not in NEUTRAL_OF and status != "REPEATING":
            return self.error(400, "Validation error: status", {"SaveMediaListEntry": None})
        e = entries.get(a["key"]) or s.entry({"status": "watching"})
        if status is not None:
            e["status"], e["rewatching"] = NEUTRAL_OF.get(status, "watching"), status == "REPEATING"
        for name, key in (("progress", "progress"), ("repeat", "repeat"), ("score", "score")):
            if v.get(name) is not None:
                e[key] = v[name]
        for name, key in (("startedAt", "started"), ("completedAt", "finished")):
            if name in v:
                e[key] = from_fuzzy(v[name])
        e["updated"] = time.time()
        entries[a["key"]] = e
        self.send_json(200, {"data": {"SaveMediaListEntry": self.list_entry(a["key"], e)}})

    def status(self, e):
        return "REPEATING" if e["status"] == "watching" and e["rewatching"] else ANILIST_OF[e["status"]]

    def list_entry(self, key, e):
        return {"id": e["id"], "mediaId": self.service.by_key[key]["anilist_id"], "status": self.status(e),
                "progress": e["progress"], "repeat": e["repeat"], "score": e["score"], "notes": None,
                "startedAt": fuzzy(e["started"]), "completedAt": fuzzy(e["finished"]),
                "updatedAt": int(e["updated"]), "createdAt": int(e["created"])}

    def media(self, a, user):
        s = self.service
        e = s.lists[user].get(a["key"]) if user else None
        return {"id": a["anilist_id"], "idMal": a["mal_id"], "type": "ANIME",
                "title": {"romaji": a["title"], "english": a["en"], "native": a["ja"], "userPreferred": a["title"]},
                "synonyms": a["synonyms"], "format": a["format"], "status": ANILIST_AIRING[a["status"]],
                "episodes": a["episodes"], "season": a["season"].upper() if a["season"] else None,
                "seasonYear": a["year"], "startDate": fuzzy(a["start_date"]), "endDate": fuzzy(a["end_date"]),
                "averageScore": int(a["score"] * 10) if a["score"] else None, "coverImage": None,
                "relations": {"edges": [{"relationType": r["type"].upper(),
                                         "node": {"id": s.by_key[r["key"]]["anilist_id"],
                                                  "title": {"romaji": s.by_key[r["key"]]["title"]}}}
                                        for r in a["relations"]]},
                "mediaListEntry": self.list_entry(a["key"], e) if e else None}


ROOTS = ("Viewer", "MediaListCollection", "SaveMediaListEntry", "DeleteMediaListEntry", "Page", "Media")


def operation(text):
    """The root field the query asks for: by operation name, or else by the first root field named."""
    m = re.match(r"\s*(?:query|mutation)\s+(\w+)", text)
    name = m.group(1) if m else ""
    if name in ROOTS:
        return name
    if name in ("Search", "SearchMedia"):
        return "Page"
    body = text[text.find("{") + 1:]
    found = [(m.start(), r) for r in ROOTS for m in [re.search(r"\b%s\s*[({]" % r, body)] if m]
    return min(found)[1] if found else name


def serve(name, port, handler, service):
    handler.service = service
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("%s http://127.0.0.1:%d" % (name, server.server_address[1]), flush=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--mal-port", type=int, help="MyAnimeList's port; 0: a free one")
    ap.add_argument("--anilist-port", type=int, help="AniList's port; 0: a free one")
    ap.add_argument("--catalog", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "anime-catalog.json"))
    ap.add_argument("--mal-client-id", default="mal-stand-in")
    ap.add_argument("--anilist-client-id", default="4242")
    ap.add_argument("--anilist-redirect", default="http://127.0.0.1:47822/")
    ap.add_argument("--mal-expires-in", type=int, default=3600, help="seconds")
    ap.add_argument("--anilist-expires-in", type=int, default=31536000, help="seconds")
    args = ap.parse_args()
    if args.mal_port is None and args.anilist_port is None:
        ap.error("give --mal-port, --anilist-port or both")
    with open(args.catalog, encoding="utf-8") as f:
        catalogue = json.load(f)
    if args.mal_port is not None:
        serve("mal", args.mal_port, type("Mal", (MalHandler,), {}), Service("mal", catalogue, args))
    if args.anilist_port is not None:
        serve("anilist", args.anilist_port, type("AniList", (AniListHandler,), {}), Service("anilist", catalogue, args))
    threading.Event().wait()


if __name__ == "__main__":
    main()
