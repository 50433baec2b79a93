#!/usr/bin/env python3
"""Stand-in for the three servers the app talks to, which can't be had here: the weather API
(data/2.5/weather, data/2.5/forecast, data/2.5/forecast/daily), the location lookup behind LocationApi
(cell, wifi) and the widget store (weather/widgets, weather/widget/{echelon}, weather/widget/recommend).

Usage: python3 stubs/server.py PORT [DATA.json]   (data: stubs/data.json by default)

Listens on 127.0.0.1:PORT and answers both direct requests and plain HTTP proxy requests (an absolute
URL in the request line), so the app keeps its own URLs and the JVM's http.proxyHost/http.proxyPort
point them here. Only the path counts, not the host.
"""
import json
import math
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ECHELONS = ("firstEchelon", "secondEchelon", "thirdEchelon")
DATA = {}
REPORTS = {}  # echelon -> set of installation ids


class HttpError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def convert(celsius, units):
    """Temperatures are kept in Celsius and returned in the unit asked for."""
    if units == "metric":
        return round(celsius, 2)
    if units == "imperial":
        return round(celsius * 9 / 5 + 32, 2)
    return round(celsius + 273.15, 2)  # standard: Kelvin


def conditions(weather):
    wid, main, description, icon = weather
    return [{"id": wid, "main": main, "description": description, "icon": icon}]


def station(q):
    if "APPID" not in q:
        raise HttpError(401, {"cod": 401, "message": "Invalid API key."})
    if "q" in q:
        parts = [p.strip().lower() for p in q["q"].split(",")]
        for s in DATA["stations"]:
            if s["city"].lower() == parts[0] and (len(parts) == 1 or s["country"].lower() == parts[1]):
                return s
        raise HttpError(404, {"cod": "404", "message": "city not found"})
    try:
        lat, lon = float(q["lat"]), float(q["lon"])
    except (KeyError, ValueError):
        raise HttpError(400, {"cod": "400", "message": "Nothing to geocode"})
    return min(DATA["stations"], key=lambda s: math.hypot(s["lat"] - lat, (s["lon"] - lon) * math.cos(math.radians(lat))))


def count(q, entries):
    return entries[:int(q["cnt"])] if "cnt" in q else entries


def weather(q):
    s, units = station(q), q.get("units", "standard")
    return {"coord": {"lat": s["lat"], "lon": s["lon"]}, "weather": conditions(s["current"]["weather"]),
            "main": {"temp": convert(s["current"]["temp"], units)}, "dt": int(time.time()),
            "sys": {"country": s["country"]}, "name": s["city"], "cod": 200}


def hourly(q):
    s, units = station(q), q.get("units", "standard")
    start = int(time.time()) // 3600 * 3600
    entries = [{"dt": start + i * 3 * 3600, "main": {"temp": convert(h["temp"], units)},
                "weather": conditions(h["weather"]),
                "dt_txt": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(start + i * 3 * 3600))}
               for i, h in enumerate(s["hourly"])]
    entries = count(q, entries)
    return {"cod": "200", "cnt": len(entries), "list": entries, "city": {"name": s["city"], "country": s["country"]}}


def daily(q):
    s, units = station(q), q.get("units", "standard")
    noon = int(time.time()) // 86400 * 86400 + 12 * 3600  # today, 12:00 UTC
    entries = [{"dt": noon + i * 86400, "temp": {"min": convert(d["min"], units), "max": convert(d["max"], units)},
                "weather": conditions(d["weather"])} for i, d in enumerate(s["daily"])]
    entries = count(q, entries)
    return {"cod": "200", "cnt": len(entries), "list": entries, "city": {"name": s["city"], "country": s["country"]}}


def located(found, q):
    if "v" not in q:
        raise HttpError(400, {"success": False, "message": "api version missing"})
    if found is None:
        raise HttpError(404, {"success": False, "message": "not found"})
    return {"success": True, "data": {"lat": found["lat"], "lng": found["lng"], "accuracy": found["accuracy"]}}


def cell(q):
    key = [q.get(k) for k in ("mcc", "mnc", "lac", "cid")]
    return located(next((c for c in DATA["cells"] if [str(c[k]) for k in ("mcc", "mnc", "lac", "cid")] == key), None), q)


def wifi(q):
    bssid = q.get("bssid", "").lower()
    return located(next((w for w in DATA["wifi"] if w["bssid"].lower() == bssid), None), q)


def widgets(q):
    found = [w for w in DATA["widgets"] if w["category"] == q.get("category_id")]
    skip, limit = int(q.get("skip", 0)), int(q.get("limit", len(found)))
    return found[skip:skip + limit]


def report(echelon, q):
    if echelon not in ECHELONS or "installationId" not in q:
        raise HttpError(400, {"message": "unknown echelon or no installationId"})
    REPORTS.setdefault(echelon, set()).add(q["installationId"])
    return {"mark": echelon, "data": [w for w in DATA["widgets"] if w["echelon"] == echelon]}


def recommend(q):
    return [{k: w[k] for k in ("package", "title", "image", "download_url")}
            for w in DATA["widgets"] if w["package"] != q.get("package")]


GET_ROUTES = {"/data/2.5/weather": weather, "/data/2.5/forecast": hourly, "/data/2.5/forecast/daily": daily,
              "/cell": cell, "/wifi": wifi, "/weather/widgets": widgets, "/weather/widget/recommend": recommend}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, method):
        url = urlsplit(self.path)  # an absolute URL when asked as a proxy
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if method == "GET" and url.path in GET_ROUTES:
                status, body = 200, GET_ROUTES[url.path](q)
            elif method == "POST" and url.path.startswith("/weather/widget/"):
                status, body = 200, report(url.path.rsplit("/", 1)[1], q)
            else:
                status, body = 404, {"message": "no such path"}
        except HttpError as e:
            status, body = e.status, e.body
        except ValueError:
            status, body = 400, {"message": "bad parameter"}
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")


def main():
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
    with open(path) as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"stand-in listening on 127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
