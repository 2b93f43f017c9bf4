#!/usr/bin/env python3
# Stand-in for the app's servers (the *.example hosts and www.velrano.com), which can't be had here.
"""A forward proxy on 127.0.0.1 that answers every URL the app calls from the files in data/.

    python3 stubs/server/server.py [--port N] [--port-file F] [--state DIR] [--data DIR]

Port 0 (the default) picks a free port; the port is printed and written to --port-file. The state folder
(default: <tmp>/wmapp-stub-server) gets a throwaway CA (ca.pem, ca.key), the certificate for the https
hosts (cert.pem, key.pem), truststore.p12 (password "changeit") holding the CA, and what the app posts:
registration.log, setting.log, posts.log and RealtimePost/upload/. Plain http comes as absolute-URI
requests; https comes through CONNECT, which is answered and then served here with that certificate.
Times in data/ are offsets from now, so every day has its latest data: series.csv says, per series, how
often a date list gets a new time (step_min), how late it comes (lag_min), how far back (keep_min) and ahead
(ahead_min) of the newest time tiles exist, and at what step (tile_step_min). SIGTERM stops it.
"""
import argparse, base64, csv, datetime as dt, json, math, os, re, signal, ssl, subprocess, sys, tempfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TLS_HOSTS = ("feed.example", "weather-posts.example")
EPOCH = dt.datetime(2000, 1, 1)
WF = "/wmo_data/google_map/weather_forecasting"
MT = "/wmo_data/google_map/mtsat_retrievals/new_mtsat"
NOT_FOUND = (404, "text/plain; charset=utf-8", b"Not Found")
DATA = STATE = None
POSTS, SEEN = [], {}  # posts sent to post.php; what setting.php and registration_user.php got


def data_path(*parts):
    return os.path.join(DATA, *parts)


def read_csv(name):
    with open(data_path(name), newline="", encoding="utf-8") as f:
        return list(csv.DictReader(f))


def read_text(name):
    with open(data_path(name), encoding="utf-8") as f:
        return f.read().strip()


def text(s):
    return 200, "text/plain; charset=utf-8", s.encode("utf-8")


def as_json(o):
    return 200, "application/json; charset=utf-8", json.dumps(o, ensure_ascii=False).encode("utf-8")


def file_answer(path, ctype):
    if not os.path.isfile(path):
        return NOT_FOUND
    with open(path, "rb") as f:
        return 200, ctype, f.read()


# --- time series: what a date list announces and which tiles exist -------------------------------

def series(name, now):
    """(newest, oldest, last, tile_step, step) of a series in data/series.csv, for the current time."""
    s = next(r for r in read_csv("series.csv") if r["series"] == name)
    step, minutes = int(s["step_min"]), int((now - EPOCH).total_seconds() // 60) - int(s["lag_min"])
    newest = EPOCH + dt.timedelta(minutes=minutes - minutes % step)
    return (newest, newest - dt.timedelta(minutes=int(s["keep_min"])),
            newest + dt.timedelta(minutes=int(s["ahead_min"])), int(s["tile_step_min"]), step)


def announced(name, now):
    newest, oldest, _, _, step = series(name, now)
    times = []
    while newest >= oldest:
        times.append(newest)
        newest -= dt.timedelta(minutes=step)
    return times


def available(name, t, now):
    _, oldest, last, tile_step, _ = series(name, now)
    return oldest <= t <= last and int((t - EPOCH).total_seconds() // 60) % tile_step == 0


def stamp(s, fmt):
    try:
        return dt.datetime.strptime(s, fmt)
    except ValueError:
        return None


def tile(name, layer, when, fmt, i, j, rows, cols, now):
    t = stamp(when, fmt)
    if t is None or not (1 <= int(i) <= rows and 1 <= int(j) <= cols) or not available(name, t, now):
        return NOT_FOUND
    return file_answer(data_path("tiles", layer + ".png"), "image/png")


# --- places: summary tables, the overview, a post's province --------------------------------------

def nearest(lat, lon):
    def dist(p):
        dy, dx = float(p["latitude"]) - lat, (float(p["longitude"]) - lon) * math.cos(math.radians(lat))
        return dy * dy + dx * dx
    return min(read_csv("places.csv"), key=dist)


def find_place(country, key):
    rows = [p for p in read_csv("places.csv") if p["country"] == country]
    if key == "0":  # nothing picked yet: the country's first (default) place
        return rows[0] if rows else None
    return next((p for p in rows if p["key"] == key), None)


def weather_row(p, t):
    """One table row for place p at time t: its base values with a daily cycle and a day-to-day swing."""
    day = (zlib.crc32((p["country"] + p["key"] + t.strftime("%Y%m%d")).encode()) % 100) / 100 - 0.5
    cycle = math.cos(2 * math.pi * (t.hour - 15) / 24)
    num = lambda v: "%.2f" % v
    return {"DAY": t.strftime("%Y%m%d"), "TIME": t.strftime("%H:00"),
            "TEMP": num(float(p["temp"]) + 4 * cycle + 2 * day),
            "HUMIDTTY": num(min(100, max(5, float(p["humidity"]) - 12 * cycle + 10 * day))),
            "WINDSPEED": num(max(0, float(p["wind"]) + 1.5 * cycle + 2 * day)),
            "AVGRAIN": num(max(0, float(p["rain"]) * (1 + 2 * day) * (1 if t.hour >= 12 else 0.5))),
            "RAINAREA": num(min(100, max(0, float(p["rainarea"]) * (1 + 2 * day))))}


def summary_table(p, day, now):
    if p is None or day is None or not available("summary", day, now):
        return as_json([])
    step = series("summary", now)[3]
    return as_json([weather_row(p, day + dt.timedelta(minutes=m)) for m in range(0, 1440, step)])


def to_float(s, default):
    try:
        return float(s)
    except (TypeError, ValueError):
        return default


# --- handlers: (match, params, now) -> (status, content type, body) -----------------------------

def date_list(m, q, now):
    return text("".join(t.strftime("%Y%m%d%H") + "\n" for t in announced(m[1], now)))


def last_file(m, q, now):
    return text("new_rr_%s_1_1.png\n" % series("mtsat", now)[0].strftime("%Y%m%d%H%M"))


def cyclone_gif(m, q, now):
    t = stamp(m[1], "%Y%m%d%H%M")
    if t is None or not available("mtsat", t, now):
        return NOT_FOUND
    return file_answer(data_path("gif", "cyclone.gif"), "image/gif")


def cyclones(m, q, now):
    out = []
    for c in read_csv("cyclones.csv"):
        if c["list"] != ("historic" if m[1] else "ongoing"):
            continue
        t = (now - dt.timedelta(hours=float(c["hours_ago"]))).replace(minute=0, second=0, microsecond=0)
        row = {k: c[k] for k in ("stormType", "stormName", "stormSpeedE", "latitude", "longitude", "windE", "gustsE")}
        out.append(dict(row, dateE=t.strftime("%Y%m%d"), timeE=t.strftime("%H%M")))
    return as_json(out)


def quakes(m, q, now):
    hours, lo, hi = to_float(q.get("hour"), 24), to_float(q.get("magnitudeMin"), 0), to_float(q.get("magnitudeMax"), 10)
    utc, out = dt.datetime.now(dt.timezone.utc), []
    for e in sorted(read_csv("quakes.csv"), key=lambda e: float(e["hours_ago"])):
        if float(e["hours_ago"]) <= hours and lo <= float(e["magnitude"]) <= hi:
            t = utc - dt.timedelta(hours=float(e["hours_ago"]))
            out.append({"place": e["place"], "deep": e["depth"], "magnitude": e["magnitude"], "latitude": e["latitude"],
                        "longitude": e["longitude"], "date": t.strftime("%Y-%m-%d"), "time": t.strftime("%H:%M:%S")})
    return as_json(out)


def feed(m, q, now):
    out = []
    for f in read_csv("feed.csv"):
        files = f["files"].split()
        if f["type"] == "video":
            out.append({"type": "video", "created_time": f["created_time"], "message": f["message"],
                        "link": f["link"], "source": files[0]})
            continue
        media = [{"media": {"image": {"src": u}}} for u in files]
        att = dict(media[0], type="photo", url=f["link"]) if f["type"] == "photo" else \
            {"type": "album", "url": f["link"], "subattachments": {"data": media}}
        out.append({"type": "photo", "created_time": f["created_time"], "message": f["message"],
                    "attachments": {"data": [att]}})
    out = [{k: v for k, v in p.items() if k != "message" or v} for p in out]  # a post without a message has no "message" field, as on the page API
    return as_json({"data": out})


def table_select(m, q, now):
    day = stamp("%s-%s-%s" % (q.get("year"), q.get("month"), q.get("day")), "%Y-%m-%d")
    return summary_table(find_place(q.get("country", ""), q.get("provice", "0")), day, now)


def table_default(m, q, now):
    country, key = ("austria", "0") if m[1] == "Europe" else ("", q.get("province", "0"))
    return summary_table(find_place(country, key), now.replace(hour=0, minute=0, second=0, microsecond=0), now)


def place_name(m, q, now):
    p = nearest(to_float(q.get("latitude"), 13.75), to_float(q.get("longitude"), 100.5))
    c = next(c for c in read_csv("countries.csv") if c["country"] == p["country"])
    th = q.get("lang") == "TH"
    return text("%s:%s" % (p["name_th"] if th else p["name_en"], c["name_th"] if th else c["name_en"]))


def sum_page(m, q, now):
    p = nearest(to_float(q.get("latitude"), 13.75), to_float(q.get("longitude"), 100.5))
    start = now.replace(minute=0, second=0, microsecond=0)
    return as_json([weather_row(p, start + dt.timedelta(hours=3 * i)) for i in range(8)])


def log_state(name, q, now):
    SEEN.setdefault(name, []).append(dict(q, received=now.isoformat(timespec="seconds")))
    with open(os.path.join(STATE, name + ".log"), "a", encoding="utf-8") as f:
        f.write(json.dumps(SEEN[name][-1], ensure_ascii=False) + "\n")


def store(m, q, now):
    log_state(m[1], q, now)
    return text("SUCCESS")


def new_post(m, q, now):
    key = re.sub(r"[^A-Za-z0-9_-]", "_", q.get("idFirebase", "")) or "post%d" % len(POSTS)
    image = q.get("imageString", "null")
    path = "null"
    if image not in ("", "null"):
        path = "upload/%s.jpg" % key
        os.makedirs(os.path.join(STATE, "RealtimePost", "upload"), exist_ok=True)
        with open(os.path.join(STATE, "RealtimePost", path), "wb") as f:
            f.write(base64.b64decode(image))
    lat, lon = to_float(q.get("latitude"), None), to_float(q.get("longitude"), None)
    place = nearest(lat, lon) if lat is not None and lon is not None else {"post": ""}
    post = {"id_facebook": q.get("idFacebook", ""), "name_facebook": q.get("nameFacebook", ""),
            "description": q.get("description", ""), "id_firebase": q.get("idFirebase", ""),
            "latitude": q.get("latitude", ""), "longitude": q.get("longitude", ""),
            "status": q.get("status", ""), "image_path": path, "province": place["post"]}
    POSTS.append(dict(post, time=now))
    log_state("posts", dict(post, imageString="(%d characters)" % len(image)), now)
    return text("SUCCESS")


def posts(m, q, now):
    """The posts of the asked hour (by default the newest post's hour), oldest first."""
    seeds = [dict(p, time=now - dt.timedelta(minutes=float(p.pop("minutes_ago")))) for p in read_csv("posts.csv")]
    province = q.get("province", "all")
    rows = sorted((p for p in seeds + POSTS if province == "all" or p["province"] == province),
                  key=lambda p: p["time"])
    hour = lambda p: p["time"].strftime("%d%m%Y%H")
    want = q.get("date") or (hour(rows[-1]) if rows else "")
    return as_json([dict({k: v for k, v in p.items() if k != "time"}, date=hour(p)) for p in rows if hour(p) == want])


def post_image(m, q, now):
    if ".." in m[1]:
        return NOT_FOUND
    ctype = {"png": "image/png", "gif": "image/gif"}.get(m[1].rsplit(".", 1)[-1], "image/jpeg")
    for root in (STATE, DATA):
        answer = file_answer(os.path.join(root, "RealtimePost", m[1]), ctype)
        if answer[0] == 200:
            return answer
    return NOT_FOUND


def fixed(name):
    return lambda m, q, now: text(read_text(name))


ROUTES = [  # (hosts, path pattern, handler)
    ("forecast-service.example", WF + r"/messages/Androidversion2\.txt", fixed("version.txt")),
    ("forecast-service.example", WF + r"/messages/android/en_message\.txt", fixed("announcement.txt")),
    ("www.appserver.example", r"/app/News_Picture/PictureList\.txt", fixed("PictureList.txt")),
    ("www.appserver.example", r"/app/Feed/getFeed\.php", feed),
    ("www.appserver.example", r"/app/Feed/photo/(\w+\.png)",
     lambda m, q, now: file_answer(data_path("feed", m[1]), "image/png")),
    ("forecast.example", WF + r"/dbs/(db_list)", date_list),
    ("www.forecast-host.example", WF + r"/dbs/(db_list_d1_long)", date_list),
    ("forecast-host.example", WF + r"/dbs/(db_list_europe)", date_list),
    ("www.forecast.example www.skyportal.example", WF + r"/(\w+)/\1_(\d{10})00_(\d+)_(\d+)\.png",
     lambda m, q, now: tile("db_list", m[1], m[2], "%Y%m%d%H", m[3], m[4], 3, 5, now)),
    ("www.forecast-host.example", WF + r"/longterm_se_new/(\w+)/\1_(\d{10})00_(\d+)_(\d+)\.png",
     lambda m, q, now: tile("db_list_d1_long", m[1], m[2], "%Y%m%d%H", m[3], m[4], 3, 5, now)),
    ("www.forecast-host.example", WF + r"/europe/(\w+)/\1_(\d{10})00_(\d+)_(\d+)\.png",
     lambda m, q, now: tile("db_list_europe", m[1], m[2], "%Y%m%d%H", m[3], m[4], 4, 8, now)),
    ("satdata.example www.skyportal.example", MT + r"/checkLastFile\.php", last_file),
    ("satdata.example www.skyportal.example www.weatherdata.example",
     MT + r"/(new_)?(rr|tb|vis)/(?:new_)?\2_(\d{12})_(\d+)_(\d+)\.png",
     lambda m, q, now: tile("mtsat", m[2], m[3], "%Y%m%d%H%M", m[4], m[5], 6 if m[1] else 12, 6 if m[1] else 12, now)),
    ("weather-maps.example", r"/wmo_data/google_map/amp_retrievals/amp_list",
     lambda m, q, now: text(series("amp", now)[0].strftime("%Y%m%d") + "\n")),
    ("weather-maps.example", r"/wmo_data/google_map/amp_retrievals/(rr|int_rnw|int_snow|int_graupel)/N1[89]_(\d{8})_(\d+)_(\d+)\.png",
     lambda m, q, now: tile("amp", m[1], m[2], "%Y%m%d", m[3], m[4], 12, 24, now)),
    ("www.weatherdata.example", r"/Capturez/createGIF/lastfile\.txt",
     lambda m, q, now: text(series("mtsat", now)[0].strftime("%Y%m%d%H%M"))),
    ("www.weatherdata.example", r"/Capturez/createGIF/Image/(\d+)\.gif", cyclone_gif),
    ("www.weather-portal.example", r"/WMApp/StromService/getValueStromJson(_History)?\.php", cyclones),
    ("quakes.example", r"/app/EarthquakeList/eq_service\.php", quakes),
    ("quake-data.example", r"/EarthquakeList/eq_service\.php", quakes),
    ("www.forecast-service.example", r"/WMApp/ServiceTable/getValueTableDefault()\.php", table_default),
    ("forecast-host.example", r"/WMApp/ServiceTable/getValueTableDefault(Europe)\.php", table_default),
    ("forecast-service.example forecast-host.example", r"/WMApp/ServiceTable/getValueTableSelectAll\.php", table_select),
    ("skyportal.example", r"/WMApp/ServiceTable/getCP\.php", place_name),
    ("skyportal.example", r"/WMApp/ServiceTable/getValueSumPage\.php", sum_page),
    ("wmapp.example", r"/WMApp/gcm_server/(registration)_user\.php", store),
    ("forecast.example notify-host.example", r"/WMApp/Notification/android/(setting)\.php", store),
    ("www.weather-portal.example", r"/WMApp/RealtimePost/post\.php", new_post),
    ("feed.example weather-posts.example", r"/app/RealtimePost/getTest\.php", posts),
    ("www.weather-portal.example www.velrano.com", r"/WMApp/RealtimePost/((?:images|upload)/[\w.-]+)", post_image),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def do_CONNECT(self):
        host = self.path.rsplit(":", 1)[0]
        if host not in TLS_HOSTS:
            self.close_connection = True
            return self.answer(*NOT_FOUND, log="CONNECT " + self.path)
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        try:
            tunnel = self.server.tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write("CONNECT %s: TLS failed: %s\n" % (self.path, e))
            return
        try:
            Handler(tunnel, self.client_address, self.server)  # serves the requests inside the tunnel
        finally:
            tunnel.close()

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def dispatch(self):
        url = urlsplit(self.path)
        https = isinstance(self.connection, ssl.SSLSocket)
        host = (url.hostname or self.headers.get("Host", "")).split(":")[0].lower()
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if "x-www-form-urlencoded" in self.headers.get("Content-Type", ""):
            q.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
        answer = NOT_FOUND
        for hosts, pattern, handler in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if host in hosts.split() and match:
                answer = handler(match, q, dt.datetime.now())
                break
        self.answer(*answer, log="%s %s://%s%s" % (self.command, "https" if https else "http", host, url.path))

    def answer(self, status, ctype, body, log):
        sys.stderr.write("%s -> %d\n" % (log, status))
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        self.wfile.write(body)

    def log_request(self, code="-", size="-"):
        pass  # answer() logs each request


def make_certificates(state):
    """A throwaway CA, a certificate for the https hosts signed by it, and a PKCS12 trust store with the CA."""
    p = lambda name: os.path.join(state, name)
    run = lambda *cmd: subprocess.run(cmd, check=True, capture_output=True)
    if not os.path.exists(p("ca.pem")):
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", p("ca.key"), "-out", p("ca.pem"),
            "-days", "3650", "-subj", "/CN=WMApp stand-in CA", "-addext", "basicConstraints=critical,CA:TRUE",
            "-addext", "keyUsage=critical,keyCertSign,cRLSign")
        for name in ("cert.pem", "truststore.p12"):
            if os.path.exists(p(name)):
                os.remove(p(name))
    if not os.path.exists(p("cert.pem")):
        with open(p("cert.ext"), "w") as f:
            f.write("subjectAltName=" + ",".join("DNS:" + h for h in TLS_HOSTS) +
                    "\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n")
        run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", p("key.pem"), "-out", p("cert.csr"),
            "-subj", "/CN=" + TLS_HOSTS[0])
        run("openssl", "x509", "-req", "-in", p("cert.csr"), "-CA", p("ca.pem"), "-CAkey", p("ca.key"),
            "-CAcreateserial", "-out", p("cert.pem"), "-days", "825", "-extfile", p("cert.ext"))
        for name in ("cert.csr", "cert.ext"):
            os.remove(p(name))
    if not os.path.exists(p("truststore.p12")):
        run("keytool", "-importcert", "-noprompt", "-alias", "wmapp-ca", "-file", p("ca.pem"),
            "-keystore", p("truststore.p12"), "-storetype", "PKCS12", "-storepass", "changeit")


def main():
    global DATA, STATE
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the app's servers, as a forward proxy on 127.0.0.1.")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--port-file", help="file to write the port to once listening")
    ap.add_argument("--state", default=os.path.join(tempfile.gettempdir(), "wmapp-stub-server"),
                    help="folder for the CA, certificate, trust store and what the app posts")
    ap.add_argument("--data", default=os.path.join(here, "data"), help="folder of the data files")
    args = ap.parse_args()
    DATA, STATE = os.path.abspath(args.data), os.path.abspath(args.state)
    os.makedirs(STATE, exist_ok=True)
    make_certificates(STATE)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    server.tls.load_cert_chain(os.path.join(STATE, "cert.pem"), os.path.join(STATE, "key.pem"))
    port = server.server_address[1]
    if args.port_file:
        with open(args.port_file + ".tmp", "w") as f:
            f.write("%d\n" % port)
        os.replace(args.port_file + ".tmp", args.port_file)
    print("stand-in server listening on 127.0.0.1:%d (state in %s)" % (port, STATE), flush=True)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
