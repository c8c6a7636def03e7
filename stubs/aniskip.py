#!/usr/bin/env python3
"""A stand-in for the AniSkip API (v2 skip times), for runs and tests on this machine.

It answers only the call the program makes, from a data file of skip times given on the command
line (JSON: MyAnimeList id -> episode -> list of {"type": "op"|"ed", "start", "end",
"episodeLength"}, times in seconds):

  GET /v2/skip-times/{malId}/{episode}?types[]=op&types[]=ed&episodeLength=N
      200 {"found": true, "results": [{"interval": {"startTime", "endTime"}, "skipType",
      "skipId", "episodeLength"}], "message": "Successfully found skip times", "statusCode": 200}
      with the episode's times of the asked types; 404 {"found": false, ...} when it has none.

The file is read again at each call, so a test can change it while the stand-in runs. It listens
on 127.0.0.1 only; a port of 0 takes a free one, and the address is printed as
"aniskip http://127.0.0.1:N":

    python3 stubs/aniskip.py --port 8703 --times skip-times.json
"""
import argparse
import json
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def handler_for(times_path):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            parts = url.path.strip("/").split("/")
            if len(parts) != 4 or parts[:2] != ["v2", "skip-times"]:
                return self.answer(404, {"message": "Not found", "statusCode": 404})
            mal_id, episode = parts[2], parts[3]
            types = parse_qs(url.query).get("types[]", ["op", "ed"])
            with open(times_path, encoding="utf-8") as f:
                known = json.load(f).get(mal_id, {}).get(episode, [])
            results = [{
                "interval": {"startTime": t["start"], "endTime": t["end"]},
                "skipType": t["type"],
                "skipId": str(uuid.uuid5(uuid.NAMESPACE_URL, "%s/%s/%s" % (mal_id, episode, t["type"]))),
                "episodeLength": t.get("episodeLength", 0),
            } for t in known if t["type"] in types]
            if not results:
                return self.answer(404, {"found": False, "results": [], "message": "No skip times found",
                                         "statusCode": 404})
            self.answer(200, {"found": True, "results": results, "message": "Successfully found skip times",
                              "statusCode": 200})

        def answer(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0, help="0: a free one")
    ap.add_argument("--times", required=True, help="the JSON file of skip times")
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(args.times))
    print("aniskip http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
