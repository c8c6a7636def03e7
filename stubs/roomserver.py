#!/usr/bin/env python3
"""Stand-in for a Syncplay room server that speaks the room extension (the "yarmiplay" Hello
feature), for runs and tests of MeldeRia.

The Syncplay part is enough for viewers to share a room: Hello, Set (room, file, ready, playlist,
playlist index), State with position, pause and ping, List, Chat. No TLS: a TLS request is
answered "false". The extension part, sent only to clients after this server's Hello:

- device approval: the Hello's feature carries this server's id and a challenge; the client
  answers with its device name, public key (X.509, Ed25519) and its signature over
  "SERVER_ID\\nCHALLENGE". A key in the --devices file is approved at once; a new one is asked
  about on this console ("approve? ..." on stdout, "y" or "n" on stdin), and an approved key is
  added to the file. A refused device gets --refuse-message.
- the session: {"baseUrl", "authorization"} for the HTTP side.
- the room's relay files: what the viewers share ("share"), with the growing-media fields; the
  bytes are asked of a sharer ("upload" with an offset) and PUT to /yarmiplay/files/ID?offset=N.
- over HTTP: GET /yarmiplay/files/ID with Range, and /yarmiplay/files/ID/segments?from=N for a
  file still being written (its keyframes found with Debian's ffprobe).
- voice, for approved devices: the room's "voice" (again on each room change); "voiceJoin" is
  answered with "voiceJoined" (participant c<N>, a token and a fresh AES-256 key), "voiceLeave"
  with "voiceClosed" (reason "left"; "room" on a room change); "voicePeers" goes to the room on
  each change and "voiceActivity" to the others in voice. YV1 packets come and go inside the
  Syncplay connection (byte 0x1E, a 2-byte big-endian length, the packet, between the JSON lines):
  each is opened with its sender's key (a tampered one is dropped) and sealed again for each other
  listener in the room with theirs, sender = N, the sequence counting that sender's audio only;
  a keepalive is answered. It needs Python's cryptography (Debian's python3-cryptography) for
  AES-GCM; without it the room's voice says it is unavailable.

Further parts of the extension add a handler to EXTENSION_HANDLERS and, for HTTP, a route to
ROUTES.

    python3 stubs/roomserver.py --port 8999 --http-port 8998 --devices devices.txt

It listens on 127.0.0.1 only.
"""
import argparse
import asyncio
import base64
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import tempfile
import time
import urllib.parse

try:
    from cryptography.exceptions import InvalidTag
    from cryptography.hazmat.primitives.ciphers.aead import AESGCM
except ImportError:
    AESGCM = None

HOST = "127.0.0.1"
FEATURE = "yarmiplay"
MESSAGE = "Yarmiplay"
STATE_INTERVAL = 1.0
SEGMENT_SECONDS = 1.0
WAIT_SECONDS = 30.0
VOICE_PATH = "/yarmiplay/voice"
MUX_RECORD = 0x1E
YV1 = struct.Struct(">2sBB8sQII12s")    # magic, version, type, token, sender, sequence, timestamp, nonce
AUDIO, KEEPALIVE = 1, 2


# --- Ed25519 signature check (RFC 8032, section 6) ---

P = 2 ** 255 - 19
Q = 2 ** 252 + 27742317777372353535851937790883648493
D = -121665 * pow(121666, P - 2, P) % P
SQRT_M1 = pow(2, (P - 1) // 4, P)


def _add(a, b):
    x = (a[1] - a[0]) * (b[1] - b[0]) % P
    y = (a[1] + a[0]) * (b[1] + b[0]) % P
    c, d = 2 * a[3] * b[3] * D % P, 2 * a[2] * b[2] % P
    e, f, g, h = y - x, d - c, d + c, y + x
    return e * f, g * h, f * g, e * h


def _mul(s, pt):
    acc = (0, 1, 1, 0)
    while s > 0:
        if s & 1:
            acc = _add(acc, pt)
        pt = _add(pt, pt)
        s >>= 1
    return acc


def _equal(a, b):
    return (a[0] * b[2] - b[0] * a[2]) % P == 0 and (a[1] * b[2] - b[1] * a[2]) % P == 0


def _x(y, sign):
    if y >= P:
        return None
    x2 = (y * y - 1) * pow(D * y * y + 1, P - 2, P)
    if x2 == 0:
        return None if sign else 0
    x = pow(x2, (P + 3) // 8, P)
    if (x * x - x2) % P != 0:
        x = x * SQRT_M1 % P
    if (x * x - x2) % P != 0:
        return None
    return P - x if (x & 1) != sign else x


def _point(raw):
    y = int.from_bytes(raw, "little")
    sign, y = y >> 255, y & ((1 << 255) - 1)
    x = _x(y, sign)
    return None if x is None else (x, y, 1, x * y % P)


GY = 4 * pow(5, P - 2, P) % P
G = (_x(GY, 0), GY, 1, _x(GY, 0) * GY % P)


def ed25519_verify(public, message, signature):
    if len(public) != 32 or len(signature) != 64:
        return False
    a, r = _point(public), _point(signature[:32])
    s = int.from_bytes(signature[32:], "little")
    if a is None or r is None or s >= Q:
        return False
    h = int.from_bytes(hashlib.sha512(signature[:32] + public + message).digest(), "little") % Q
    return _equal(_mul(s, G), _add(r, _mul(h, a)))


# --- Shared files ---

class Shared:
    """A file viewers offer: its bytes as far as they came, in a sparse file."""

    def __init__(self, file_id, info, folder):
        self.id = file_id
        self.name = info["name"]
        self.size = int(info.get("size") or 0)
        self.quick_hash = info.get("quickHash", "")
        self.media = info.get("media")
        self.seeders = []
        self.path = os.path.join(folder, file_id)
        open(self.path, "wb").close()
        self.spans = []          # received [start, end) ranges, merged
        self.cursor = None       # where the running upload is
        self.asked = 0.0         # when a sharer was last asked
        self.changed = asyncio.Condition()
        self.index = (-1, [])    # (bytes indexed, segments)

    def growing(self):
        return bool(self.media and self.media.get("growing"))

    def length(self):
        return int(self.media.get("length") or 0) if self.media else self.size

    def describe(self):
        d = {"name": self.name, "size": self.size, "quickHash": self.quick_hash, "fileId": self.id,
             "seeders": [c.name for c in self.seeders]}
        if self.media:
            d["media"] = self.media
        return d

    def covered_to(self, pos):
        for s, e in self.spans:
            if s <= pos < e:
                return e
        return None

    def prefix(self):
        return self.spans[0][1] if self.spans and self.spans[0][0] == 0 else 0

    async def put(self, offset, data):
        with open(self.path, "r+b") as f:
            f.seek(offset)
            f.write(data)
        spans = sorted(self.spans + [(offset, offset + len(data))])
        merged = []
        for s, e in spans:
            if merged and s <= merged[-1][1]:
                merged[-1] = (merged[-1][0], max(merged[-1][1], e))
            else:
                merged.append((s, e))
        self.spans = merged
        self.cursor = offset + len(data)
        self.asked = time.time()
        async with self.changed:
            self.changed.notify_all()

    def ask(self, offset):
        """Asks a sharer for the bytes from offset, unless the running upload gets there soon."""
        moving = self.cursor is not None and self.cursor <= offset < self.cursor + 8 * 1048576
        if moving and time.time() - self.asked < 5:
            return
        if self.seeders:
            self.cursor = offset
            self.asked = time.time()
            self.seeders[0].extension({"upload": {"fileId": self.id, "offset": offset}})

    def final(self):
        return not self.growing() and self.prefix() >= self.length() > 0


# --- The Syncplay side ---

class Room:
    def __init__(self, name):
        self.name = name
        self.users = {}
        self.playlist = []
        self.index = None
        self.position = 0.0
        self.paused = True
        self.updated = time.time()
        self.set_by = None
        self.shared = {}         # fileId -> Shared

    def now(self):
        # As Debian's syncplay-server: once the room's clock is over a second old, the room is where
        # its slowest viewer with a file is, so the others are rewound to a late one.
        watchers = [u for u in self.users.values() if u.file and u.updated is not None]
        if watchers and time.time() - self.updated > 1:
            slowest = min(watchers, key=Conn.now)
            self.position, self.updated, self.set_by = slowest.now(), time.time(), slowest.name
            return self.position
        return self.position + (0 if self.paused else time.time() - self.updated)

    def set(self, position, paused, by):
        self.position, self.paused, self.updated, self.set_by = position, paused, time.time(), by
        for user in self.users.values():
            user.position, user.updated = position, self.updated


class Server:
    def __init__(self, args):
        self.args = args
        self.rooms = {}
        self.sessions = {}       # token -> Conn
        self.folder = tempfile.mkdtemp(prefix="roomserver-")
        self.devices = set()
        self.refused = set()
        self.pending = []        # (Conn, key) waiting for the host
        self.seats = 0           # voice participants so far, for their numbers
        if args.devices and os.path.exists(args.devices):
            with open(args.devices) as f:
                self.devices = {line.split()[0] for line in f if line.strip()}

    def room(self, name):
        return self.rooms.setdefault(name, Room(name))

    def leave(self, conn):
        room = conn.room
        if room is None:
            return
        room.users.pop(conn.name, None)
        for shared in list(room.shared.values()):
            if conn in shared.seeders:
                shared.seeders.remove(conn)
            if not shared.seeders:
                del room.shared[shared.id]
        for other in room.users.values():
            other.send({"Set": {"user": {conn.name: {"room": {"name": room.name}, "event": {"left": True}}}}})
        self.relay_changed(room)
        if conn.voice:
            conn.voice = None
            conn.extension({"voiceClosed": {"reason": "room", "message": "Left the room"}})
            self.voice_changed(room)
        conn.room = None

    def join(self, conn, name):
        self.leave(conn)
        room = self.room(name)
        conn.room = room
        room.users[conn.name] = conn
        for other in room.users.values():
            if other is not conn:
                other.send({"Set": {"user": {conn.name: {"room": {"name": name}, "event": {"joined": True}}}}})
        conn.send({"Set": {"playlistChange": {"user": None, "files": room.playlist}}})
        if room.index is not None:
            conn.send({"Set": {"playlistIndex": {"user": None, "index": room.index}}})
        if conn.session:
            conn.extension({"relayFiles": [s.describe() for s in room.shared.values()]})
            announce_voice(conn)

    def relay_changed(self, room):
        files = [s.describe() for s in room.shared.values()]
        for user in room.users.values():
            if user.session:
                user.extension({"relayFiles": files})

    def voice_changed(self, room):
        peers = voice_peers(room)
        for user in room.users.values():
            if user.session:
                user.extension({"voicePeers": peers})

    def list_for(self, conn):
        out = {}
        for room in self.rooms.values():
            for user in room.users.values():
                out.setdefault(room.name, {})[user.name] = {
                    "position": 0, "file": user.file or {}, "controller": False,
                    "isReady": user.ready, "features": {}}
        return out

    def free_name(self, name):
        taken = {u for r in self.rooms.values() for u in r.users}
        while name in taken:
            name += "_"
        return name


class Conn:
    def __init__(self, server, reader, writer):
        self.server, self.reader, self.writer = server, reader, writer
        self.name = None
        self.room = None
        self.file = None
        self.ready = None
        self.session = None
        self.challenge = base64.b64encode(secrets.token_bytes(24)).decode()
        self.server_ignoring = 0
        self.client_ignoring = 0
        self.client_latency = None
        self.position = 0.0
        self.updated = None      # when this viewer last told its position
        self.voice = None        # Seat while in the room's voice

    def now(self):
        return self.position + (0 if self.room.paused else time.time() - self.updated)

    def send(self, message):
        try:
            self.writer.write((json.dumps(message) + "\r\n").encode())
        except Exception:
            pass

    def extension(self, body):
        self.send({MESSAGE: body})

    def send_packet(self, packet):
        try:
            self.writer.write(bytes([MUX_RECORD, len(packet) >> 8, len(packet) & 0xFF]) + packet)
        except Exception:
            pass

    def send_state(self, doseek=False, forced=False):
        room = self.room
        if room is None:
            return
        ping = {"latencyCalculation": time.time(), "serverRtt": 0}
        if self.client_latency:
            # The client's stamp comes back with the time it was held here added, as Debian's server
            # does, so the client's round trip leaves out the wait for this tick.
            ping["clientLatencyCalculation"] = self.client_latency + time.time() - self.latency_at
            self.client_latency = None
        state = {"ping": ping, "playstate": {"position": room.now(), "paused": room.paused, "doSeek": doseek,
                                             "setBy": room.set_by}}
        if forced:
            self.server_ignoring += 1
        if self.server_ignoring or self.client_ignoring:
            state["ignoringOnTheFly"] = {}
            if self.server_ignoring:
                state["ignoringOnTheFly"]["server"] = self.server_ignoring
            if self.client_ignoring:
                state["ignoringOnTheFly"]["client"] = self.client_ignoring
                self.client_ignoring = 0
        if self.server_ignoring == 0 or forced:
            self.send({"State": state})

    async def serve(self):
        ticker = asyncio.create_task(self.tick())
        try:
            while True:
                first = await self.reader.read(1)
                if not first:
                    break
                if first[0] == MUX_RECORD:
                    size = int.from_bytes(await self.reader.readexactly(2), "big")
                    on_packet(self, await self.reader.readexactly(size))
                    await self.writer.drain()
                    continue
                line = first + await self.reader.readline()
                if not line.strip():
                    continue
                for command, body in json.loads(line).items():
                    self.handle(command, body)
                await self.writer.drain()
        except (ConnectionError, ValueError, asyncio.IncompleteReadError):
            pass
        finally:
            ticker.cancel()
            self.server.leave(self)
            if self.session:
                self.server.sessions.pop(self.session, None)
            self.writer.close()

    async def tick(self):
        while True:
            await asyncio.sleep(STATE_INTERVAL)
            if self.name:
                self.send_state()

    def handle(self, command, body):
        if command == "TLS":
            self.send({"TLS": {"startTLS": "false"}})
        elif command == "Hello":
            self.hello(body)
        elif self.name is None:
            self.send({"Error": {"message": "Not logged in"}})
        elif command == "Set":
            for key, value in body.items():
                self.set(key, value)
        elif command == "List":
            self.send({"List": self.server.list_for(self)})
        elif command == "State":
            self.state(body)
        elif command == "Chat":
            for user in self.room.users.values():
                user.send({"Chat": {"username": self.name, "message": body}})
        elif command == MESSAGE:
            for key, value in body.items():
                handler = EXTENSION_HANDLERS.get(key)
                if handler:
                    handler(self, value)

    def hello(self, body):
        s = self.server
        if s.args.password and body.get("password") != hashlib.md5(s.args.password.encode()).hexdigest():
            self.send({"Error": {"message": "Wrong password supplied"}})
            return
        self.name = s.free_name(body.get("username") or "viewer")
        room = (body.get("room") or {}).get("name") or "default"
        features = {"isolateRooms": False, "readiness": True, "managedRooms": False, "chat": True,
                    FEATURE: {"version": 1, "serverId": s.args.server_id, "challenge": self.challenge}}
        self.send({"Hello": {"username": self.name, "room": {"name": room}, "version": body.get("version", "1.2.255"),
                             "realversion": "1.6.9", "motd": "", "features": features}})
        s.join(self, room)

    def set(self, key, value):
        room = self.room
        if key == "room":
            self.server.join(self, value.get("name") or "default")
        elif key == "file":
            self.file = value
            for user in room.users.values():
                user.send({"Set": {"user": {self.name: {"room": {"name": room.name}, "file": value}}}})
        elif key == "ready":
            self.ready = bool(value.get("isReady"))
            for user in room.users.values():
                user.send({"Set": {"ready": {"username": self.name, "isReady": self.ready,
                                             "manuallyInitiated": value.get("manuallyInitiated", False)}}})
        elif key == "playlistChange":
            room.playlist = list(value.get("files") or [])
            for user in room.users.values():
                user.send({"Set": {"playlistChange": {"user": self.name, "files": room.playlist}}})
        elif key == "playlistIndex":
            room.index = value.get("index")
            room.set(0.0, room.paused, self.name)
            for user in room.users.values():
                user.send({"Set": {"playlistIndex": {"user": self.name, "index": room.index}}})

    def state(self, body):
        ignore = body.get("ignoringOnTheFly") or {}
        if "server" in ignore and ignore["server"] == self.server_ignoring:
            self.server_ignoring = 0
        if "client" in ignore:
            self.client_ignoring = ignore["client"]
        ping = body.get("ping") or {}
        self.client_latency, self.latency_at = ping.get("clientLatencyCalculation"), time.time()
        play = body.get("playstate")
        if play is None or self.server_ignoring:
            return
        room = self.room
        paused = play.get("paused")
        changed = paused is not None and paused != room.paused
        self.position, self.updated = float(play.get("position") or 0), time.time()
        if play.get("doSeek") or changed:
            room.set(self.position, room.paused if paused is None else paused, self.name)
            for user in room.users.values():
                user.send_state(doseek=bool(play.get("doSeek")), forced=True)


# --- Extension messages from clients ---

def on_device(conn, body):
    s = conn.server
    try:
        encoded = base64.b64decode(body.get("publicKey", ""))
        signature = base64.b64decode(body.get("signature", ""))
    except ValueError:
        encoded, signature = b"", b""
    key = base64.b64encode(encoded).decode()
    message = ("%s\n%s" % (s.args.server_id, conn.challenge)).encode()
    if not ed25519_verify(encoded[-32:], message, signature):
        conn.extension({"approval": {"state": "refused", "message": "This device's signature does not check out"}})
    elif key in s.devices:
        start_session(conn)
    elif key in s.refused:
        conn.extension({"approval": {"state": "refused", "message": s.args.refuse_message}})
    else:
        conn.extension({"approval": {"state": "pending", "message": "Waiting for the host to approve this device"}})
        s.pending.append((conn, key))
        fingerprint = hashlib.sha256(encoded).hexdigest()[:16]
        print("approve? device %s of %s, key %s [y/n]" % (json.dumps(body.get("name", "")), conn.name, fingerprint),
              flush=True)


def answer(s, yes):
    if not s.pending:
        return
    conn, key = s.pending.pop(0)
    if yes:
        s.devices.add(key)
        if s.args.devices:
            with open(s.args.devices, "a") as f:
                f.write(key + "\n")
        start_session(conn)
    else:
        s.refused.add(key)
        conn.extension({"approval": {"state": "refused", "message": s.args.refuse_message}})
    print("approved" if yes else "refused", flush=True)


def start_session(conn):
    s = conn.server
    conn.session = secrets.token_hex(16)
    s.sessions[conn.session] = conn
    conn.extension({"session": {"baseUrl": "http://%s:%d" % (HOST, s.args.http_port),
                                "authorization": "Bearer " + conn.session}})
    if conn.room:
        conn.extension({"relayFiles": [x.describe() for x in conn.room.shared.values()]})
        announce_voice(conn)


def on_share(conn, body):
    room = conn.room
    if not conn.session or room is None:
        return
    offered = body.get("files") or []
    for shared in list(room.shared.values()):
        if conn in shared.seeders and not any(f.get("quickHash") == shared.quick_hash for f in offered):
            shared.seeders.remove(conn)
            if not shared.seeders:
                del room.shared[shared.id]
    for info in offered:
        found = next((x for x in room.shared.values() if x.quick_hash == info.get("quickHash")
                      and x.size == int(info.get("size") or 0)), None)
        if found is None:
            found = Shared(secrets.token_hex(8), info, conn.server.folder)
            room.shared[found.id] = found
        if conn not in found.seeders:
            found.seeders.append(conn)
        found.media = info.get("media")
    conn.server.relay_changed(room)
    # A file still being written is taken in as it grows, so its segments can be indexed.
    for found in room.shared.values():
        if conn in found.seeders and found.growing() and found.cursor is None:
            found.ask(found.prefix())


# --- Voice ---

class Seat:
    """One viewer in the room's voice: number N (participant "cN"), token and key."""

    def __init__(self, number, mux):
        self.number = number
        self.token = secrets.token_bytes(8)
        self.key = AESGCM.generate_key(256)
        self.mux = mux
        self.sequence = 0        # this sender's audio packets, so listeners see no gap for a keepalive

    def seal(self, kind, sender, sequence, timestamp, plain):
        nonce = secrets.token_bytes(12)
        header = YV1.pack(b"YV", 1, kind, self.token, sender, sequence & 0xFFFFFFFF, timestamp, nonce)
        return header + AESGCM(self.key).encrypt(nonce, plain, header)

    def open(self, packet):
        """(type, timestamp, plain) of a packet sealed with this seat's key and token, else None."""
        if not 56 <= len(packet) <= 1200:
            return None
        magic, version, kind, token, _, _, timestamp, nonce = YV1.unpack_from(packet)
        if magic != b"YV" or version != 1 or token != self.token:
            return None
        try:
            return kind, timestamp, AESGCM(self.key).decrypt(nonce, packet[YV1.size:], packet[:YV1.size])
        except InvalidTag:
            return None


def voice_peers(room):
    return [{"participantId": "c%d" % u.voice.number, "username": u.name} for u in room.users.values() if u.voice]


def announce_voice(conn):
    missing = None if AESGCM else "Voice needs Python's cryptography on the server (python3-cryptography)"
    conn.extension({"voice": {"available": missing is None, "version": 1, "transport": "yv1-syncplay",
                              "usesSyncplayMux": True, "port": conn.server.args.port, "fingerprint": "",
                              "wsPath": VOICE_PATH, "disabledMessage": missing}})
    conn.extension({"voicePeers": voice_peers(conn.room)})


def on_voice_join(conn, body):
    s, room = conn.server, conn.room
    if not conn.session or room is None:
        return
    if AESGCM is None:
        conn.extension({"voiceClosed": {"reason": "disabled", "message": "Voice is not available on this server"}})
        return
    if body.get("version") != 1:
        conn.extension({"voiceClosed": {"reason": "version", "message": "This server speaks voice version 1"}})
        return
    s.seats += 1
    conn.voice = Seat(s.seats, bool(body.get("usesSyncplayMux")))
    conn.extension({"voiceJoined": {
        "participantId": "c%d" % conn.voice.number, "token": conn.voice.token.hex(),
        "key": base64.b64encode(conn.voice.key).decode(), "usesSyncplayMux": True, "port": s.args.port,
        "udpPort": 0, "tcpPort": 0, "fingerprint": "", "wsPath": VOICE_PATH, "maxBitrate": 64000, "fec": True,
        "dtx": False, "clockRate": 48000, "channels": 1, "ptimeMs": 20, "provider": ""}})
    s.voice_changed(room)


def on_voice_leave(conn, body):
    if conn.voice is None:
        return
    conn.voice = None
    conn.extension({"voiceClosed": {"reason": "left", "message": "Left voice"}})
    conn.server.voice_changed(conn.room)


def on_voice_activity(conn, body):
    if conn.voice is None:
        return
    activity = {"voiceActivity": {"participantId": "c%d" % conn.voice.number, "speaking": bool(body.get("speaking"))}}
    for user in conn.room.users.values():
        if user.voice and user is not conn:
            user.extension(activity)


def on_packet(conn, packet):
    """A YV1 packet from the Syncplay connection: audio goes to the room's other listeners."""
    seat = conn.voice
    opened = seat.open(packet) if seat and seat.mux else None
    if opened is None:
        return
    kind, timestamp, plain = opened
    if kind == KEEPALIVE:
        conn.send_packet(seat.seal(KEEPALIVE, 0, 0, timestamp, plain))
    elif kind == AUDIO and plain:
        seat.sequence += 1
        for user in conn.room.users.values():
            if user is not conn and user.voice and user.voice.mux:
                user.send_packet(user.voice.seal(AUDIO, seat.number, seat.sequence, timestamp, plain))


EXTENSION_HANDLERS = {"device": on_device, "share": on_share, "voiceJoin": on_voice_join,
                      "voiceLeave": on_voice_leave, "voiceActivity": on_voice_activity}


# --- HTTP side ---

def find_shared(s, file_id):
    for room in s.rooms.values():
        if file_id in room.shared:
            return room.shared[file_id]
    return None


async def respond(writer, code, reason, headers=None, body=b""):
    head = "HTTP/1.1 %d %s\r\nContent-Length: %d\r\nConnection: close\r\n" % (code, reason, len(body))
    for k, v in (headers or {}).items():
        head += "%s: %s\r\n" % (k, v)
    writer.write(head.encode() + b"\r\n" + body)
    await writer.drain()


async def get_file(s, writer, shared, headers, query):
    rng = re.match(r"bytes=(\d+)-(\d*)$", headers.get("range", ""))
    start = int(rng.group(1)) if rng else 0
    if shared.growing() or not shared.size:
        # A file still being written: what has come from the start, or a wait for it.
        deadline = time.time() + 5
        while shared.covered_to(start) is None and time.time() < deadline:
            shared.ask(start)
            async with shared.changed:
                try:
                    await asyncio.wait_for(shared.changed.wait(), 1)
                except asyncio.TimeoutError:
                    pass
        end_cap = shared.covered_to(start)
        if end_cap is None:
            return await respond(writer, 416, "Range Not Satisfiable", {"Content-Range": "bytes */*"})
        end = min(end_cap, int(rng.group(2)) + 1) if rng and rng.group(2) else end_cap
        total = "*"
    else:
        if start >= shared.size:
            return await respond(writer, 416, "Range Not Satisfiable", {"Content-Range": "bytes */%d" % shared.size})
        end = min(shared.size, int(rng.group(2)) + 1) if rng and rng.group(2) else shared.size
        total = shared.size
    head = "HTTP/1.1 %s\r\nContent-Length: %d\r\nAccept-Ranges: bytes\r\nConnection: close\r\n" % (
        "206 Partial Content" if rng else "200 OK", end - start)
    if rng:
        head += "Content-Range: bytes %d-%d/%s\r\n" % (start, end - 1, total)
    writer.write((head + "\r\n").encode())
    pos = start
    with open(shared.path, "rb") as f:
        while pos < end:
            have = shared.covered_to(pos)
            if have is None:
                shared.ask(pos)
                async with shared.changed:
                    await asyncio.wait_for(shared.changed.wait_for(lambda: shared.covered_to(pos) is not None),
                                           WAIT_SECONDS)
                continue
            f.seek(pos)
            chunk = f.read(min(have, end, pos + 65536) - pos)
            writer.write(chunk)
            await writer.drain()
            pos += len(chunk)
            if s.args.rate:
                await asyncio.sleep(len(chunk) / s.args.rate)


async def get_segments(s, writer, shared, headers, query):
    first = int(query.get("from", ["0"])[0])
    prefix = shared.prefix()
    if shared.index[0] != prefix:
        shared.index = (prefix, await index_segments(shared.path, prefix, shared.final()))
    body = {"from": first, "segments": shared.index[1][first:], "growing": not shared.final(),
            "length": prefix}
    await respond(writer, 200, "OK", {"Content-Type": "application/json"}, json.dumps(body).encode())


async def index_segments(path, length, final):
    """[offset, length, seconds] pieces between keyframes at least SEGMENT_SECONDS apart."""
    proc = await asyncio.create_subprocess_exec(
        "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "packet=pts_time,pos,flags",
        "-of", "csv=p=0", path, stdout=asyncio.subprocess.PIPE, stderr=asyncio.subprocess.DEVNULL)
    out, _ = await proc.communicate()
    packets = []
    for line in out.decode().splitlines():
        parts = line.split(",")
        try:
            packets.append((float(parts[0]), int(parts[1]), "K" in parts[2]))
        except (ValueError, IndexError):
            continue
    cuts = []
    for t, pos, key in packets:
        if key and pos < length and (not cuts or t - cuts[-1][0] >= SEGMENT_SECONDS):
            cuts.append((t, pos))
    if not cuts:
        return []
    cuts[0] = (cuts[0][0], 0)
    segments = [[a[1], b[1] - a[1], round(b[0] - a[0], 3)] for a, b in zip(cuts, cuts[1:])]
    if final:
        times = sorted(t for t, _, _ in packets)
        step = (times[-1] - times[0]) / max(1, len(times) - 1)
        segments.append([cuts[-1][1], length - cuts[-1][1], round(times[-1] + step - cuts[-1][0], 3)])
    return segments


async def put_file(s, writer, shared, headers, query, body, conn):
    if conn not in shared.seeders:
        return await respond(writer, 403, "Forbidden")
    await shared.put(int(query.get("offset", ["0"])[0]), body)
    await respond(writer, 204, "No Content")


ROUTES = [
    ("GET", re.compile(r"/yarmiplay/files/([0-9a-f]+)$"), get_file),
    ("GET", re.compile(r"/yarmiplay/files/([0-9a-f]+)/segments$"), get_segments),
    ("PUT", re.compile(r"/yarmiplay/files/([0-9a-f]+)$"), put_file),
]


async def http(s, reader, writer):
    try:
        request = (await reader.readline()).decode().split()
        headers = {}
        while True:
            line = (await reader.readline()).decode().strip()
            if not line:
                break
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        body = await reader.readexactly(int(headers.get("content-length", "0")))
        method, target = request[0], urllib.parse.urlsplit(request[1])
        query = urllib.parse.parse_qs(target.query)
        token = headers.get("authorization", "")[len("Bearer "):]
        conn = s.sessions.get(token)
        for verb, pattern, handler in ROUTES:
            m = pattern.match(target.path)
            if verb != method or not m:
                continue
            shared = find_shared(s, m.group(1))
            if conn is None:
                return await respond(writer, 401, "Unauthorized")
            if shared is None or conn.room is None or shared.id not in conn.room.shared:
                return await respond(writer, 404, "Not Found")
            if method == "PUT":
                return await handler(s, writer, shared, headers, query, body, conn)
            return await handler(s, writer, shared, headers, query)
        await respond(writer, 404, "Not Found")
    except (ConnectionError, asyncio.IncompleteReadError, asyncio.TimeoutError, IndexError):
        pass
    finally:
        writer.close()


async def console(s):
    loop = asyncio.get_running_loop()
    while True:
        line = await loop.run_in_executor(None, sys.stdin.readline)
        if not line:
            return
        if line.strip().lower() in ("y", "yes", "n", "no"):
            answer(s, line.strip().lower().startswith("y"))


async def main():
    p = argparse.ArgumentParser(description="Stand-in Syncplay room server with the room extension")
    p.add_argument("--port", type=int, default=8999, help="the Syncplay port")
    p.add_argument("--http-port", type=int, default=8998, help="the extension's HTTP port")
    p.add_argument("--server-id", default="stand-in", help="the id devices keep their key for")
    p.add_argument("--devices", help="file of approved device keys, one a line; approvals are added")
    p.add_argument("--password", help="the server password")
    p.add_argument("--refuse-message", default="The host did not approve this device")
    p.add_argument("--rate", type=int, default=0, help="bytes per second for relayed files (0: no limit)")
    args = p.parse_args()
    s = Server(args)
    syncplay = await asyncio.start_server(lambda r, w: Conn(s, r, w).serve(), HOST, args.port)
    web = await asyncio.start_server(lambda r, w: http(s, r, w), HOST, args.http_port)
    print("listening on %s:%d (Syncplay) and %s:%d (HTTP)" % (HOST, args.port, HOST, args.http_port), flush=True)
    asyncio.create_task(console(s))
    async with syncplay, web:
        await asyncio.gather(syncplay.serve_forever(), web.serve_forever())


if __name__ == "__main__":
    try:
        asyncio.run(main())
    except KeyboardInterrupt:
        pass
