#!/usr/bin/env python3
"""Stand-in for the app's backend (the real server can't be had): pairing,
per-device inboxes, check-in/alert/wellness/media fan-out, trial state and an
unpaid checkout. State is in memory.

Usage:
  python3 stubs/imok_stub.py --port 8765              # serve on 127.0.0.1:8765 until killed
  python3 stubs/imok_stub.py --port 8765 -- CMD ARGS  # serve while CMD runs, exit with CMD's code
      e.g. python3 stubs/imok_stub.py --port 8765 -- mvn -B test
Options: --host (default 127.0.0.1), --verbose (log each request to stderr).
"""
import argparse, html, json, secrets, socket, subprocess, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# ---- configuration ---------------------------------------------------------
TRIAL_DAYS = 14
DAY_MS = 86_400_000
PRICES = {"monthly": {"id": "price_monthly", "display": "$4.99 / month"},
          "yearly": {"id": "price_yearly", "display": "$39.99 / year"}}
WELCOME = {"id": "welcome", "title": "Welcome to I'm OK",
           "body": "Check in once a day so the people who love you know you're OK."}
MAX_WAIT_S = 60  # longest inbox long-poll honoured
CHURCH_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def need(ok, status, message):
    """Raises ApiError(status, message) unless ok."""
    if not ok:
        raise ApiError(status, message)


def now_ms(): return int(time.time() * 1000)
def is_num(x): return isinstance(x, (int, float)) and not isinstance(x, bool)
def mean(xs): return sum(xs) / len(xs) if xs else None
def text(x): return x.strip() if isinstance(x, str) else ""
def disp(u): return u["name"] or "Someone"
def fresh(taken, make):  # a new random code not in taken
    code = make()
    while code in taken:
        code = make()
    return code


# ---- state -----------------------------------------------------------------
class State:
    """All state; every access happens while holding self.cond."""

    def __init__(self):
        self.cond = threading.Condition()
        self.users = {}         # userId -> user dict (see user())
        self.codes = {}         # pair code -> userId
        self.queues = {}        # deviceToken -> [event]
        self.device_owner = {}  # deviceToken -> userId
        self.wellness = set()   # pending wellness requests: (asker, target)
        self.prefs = {}         # (userId, contactUserId) -> noNewsIsGoodNews
        self.alerts = {}        # alert id -> {"userId", "alert", "status": open|answered|expired}
        self.checkouts = {}     # session id -> {"userId", "priceId", "plan", "display"}
        self.broadcasts = [dict(WELCOME)]
        self.churches = {}      # code -> name

    def user(self, uid, name=None):
        need(text(uid), 400, "userId is required.")
        u = self.users.get(uid)
        if u is None:
            u = self.users[uid] = {
                "id": uid, "name": "", "code": None, "devices": [], "backlog": [], "contacts": set(),
                "pending": None, "last_connect": None, "scores": [], "last_checkin_ms": 0,
                "checked_in_at": 0, "trial_start": None, "platform": None, "paid": False,
                "seen": set(), "church": None, "media": {}}
        if text(name):
            u["name"] = text(name)
        return u

    def push(self, uid, event):
        u = self.user(uid)
        for token in u["devices"]:
            self.queues[token].append(dict(event))
        if not u["devices"]:
            u["backlog"].append(dict(event))
        self.cond.notify_all()

    def fan_out(self, u, event):
        """Pushes event to every linked contact of u; returns how many."""
        for c in sorted(u["contacts"]):
            self.push(c, event)
        return len(u["contacts"])

    def attach(self, uid, token):
        """Registers deviceToken for uid (moving it off any earlier owner)."""
        u = self.user(uid)
        need(text(token), 400, "deviceToken is required.")
        owner = self.device_owner.get(token)
        if owner != uid:
            if owner is not None:
                self.users[owner]["devices"].remove(token)
            self.device_owner[token], self.queues[token] = uid, []
            u["devices"].append(token)
        if u["backlog"]:
            self.queues[token].extend(u["backlog"])
            u["backlog"] = []
            self.cond.notify_all()

    def code_for(self, u):
        if u["code"] is None:
            need(len(self.codes) < 10_000, 503, "All pairing codes are in use.")
            code = fresh(self.codes, lambda: f"{secrets.randbelow(10_000):04d}")
            self.codes[code], u["code"] = u["id"], code
        return u["code"]

    def expire(self, aid):
        with self.cond:  # re-entrant: also called from a request that holds the lock
            a = self.alerts.get(aid)
            if a and a["status"] == "open":
                a["status"] = "expired"
                self.push(a["userId"], {"type": "emergency_alert_expired", "alertId": aid})

    def sub_state(self, u):
        now = now_ms()
        ends = (u["trial_start"] if u["trial_start"] is not None else now) + TRIAL_DAYS * DAY_MS
        if u["paid"]:
            return {"state": "active", "days_left": 0, "days_overdue": 0, "trial_ends_at": ends}
        if now < ends:
            return {"state": "trial", "days_left": -(-(ends - now) // DAY_MS), "days_overdue": 0,
                    "trial_ends_at": ends}
        return {"state": "expired", "days_left": 0, "days_overdue": (now - ends) // DAY_MS,
                "trial_ends_at": ends}


# ---- routes ----------------------------------------------------------------
ROUTES = []  # (method, [segments], fn); "<x>" segments are captured and passed as arguments


def route(method, pattern):
    def deco(fn):
        ROUTES.append((method, pattern.strip("/").split("/"), fn))
        return fn
    return deco


def match(method, parts):
    for m, pat, fn in ROUTES:
        if m == method and len(pat) == len(parts) and all(
                p.startswith("<") or p == s for p, s in zip(pat, parts)):
            return fn, [s for p, s in zip(pat, parts) if p.startswith("<")]
    raise ApiError(404, f"No such endpoint: {method} /{'/'.join(parts)}")


@route("POST", "/api/devices/register")
def devices_register(st, r):
    b = r.json()
    st.attach(b.get("userId"), b.get("deviceToken"))
    return {"ok": True}

@route("GET", "/api/devices/inbox")
def devices_inbox(st, r):
    token = r.q("deviceToken")
    try:
        wait = min(max(float(r.q("wait") or 0), 0.0), MAX_WAIT_S)
    except ValueError:
        raise ApiError(400, "wait must be a number of seconds.")
    st.attach(r.q("userId"), token)
    if wait > 0:  # Condition.wait releases the lock while waiting
        st.cond.wait_for(lambda: st.queues.get(token), timeout=wait)
    events, st.queues[token] = st.queues.get(token) or [], []
    return {"events": events}

@route("POST", "/api/pair/code")
def pair_code(st, r):
    b, uid, u = r.body_user(st)
    return {"code": st.code_for(u)}

def waiting_message(other):
    return f"Waiting for {other['name'] or 'your loved one'} to enter your code"

@route("POST", "/api/pair/connect")
def pair_connect(st, r):
    b, uid, me = r.body_user(st)
    mine = st.code_for(me)
    my_code, their = text(str(b.get("myCode") or "")), text(str(b.get("theirCode") or ""))
    need(not my_code or my_code == mine, 400, "myCode is not your code.")
    fail = {"linked": False, "waiting": False, "message": None, "contactName": "", "contactUserId": ""}
    if their == mine:
        return {**fail, "error": "That's your own code."}
    bid = st.codes.get(their)
    if bid is None:
        return {**fail, "error": "No one has that code."}
    other = st.users[bid]
    me["last_connect"] = bid
    if other["pending"] != uid and bid not in me["contacts"]:
        me["pending"] = bid
        return {"linked": False, "waiting": True, "message": waiting_message(other),
                "contactName": "", "contactUserId": "", "error": None}
    me["contacts"].add(bid)
    other["contacts"].add(uid)
    if me["pending"] == bid:
        me["pending"] = None
    if other["pending"] == uid:
        other["pending"] = None
    name = disp(me)
    st.push(bid, {"type": "link_accepted", "senderName": name, "fromUserId": uid,
                  "title": f"You're connected with {name}",
                  "body": f"{name} entered your code. You'll now see each other's check-ins."})
    return {"linked": True, "waiting": False, "contactName": other["name"], "contactUserId": bid,
            "message": None, "error": None}

@route("GET", "/api/pair/status")
def pair_status(st, r):
    u = st.user(r.q("userId"))
    t = u["last_connect"]
    if t and t in u["contacts"]:
        return {"linked": True, "waiting": False, "contactName": st.users[t]["name"], "contactUserId": t}
    if t and u["pending"] == t:
        return {"linked": False, "waiting": True, "message": waiting_message(st.users[t]),
                "contactName": "", "contactUserId": ""}
    return {"linked": False, "waiting": False}

@route("POST", "/api/checkins")
def checkins(st, r):
    b, uid, u = r.body_user(st)
    conf, last, name = b.get("confidence"), b.get("lastCheckInMs"), disp(u)
    need(conf is None or is_num(conf), 400, "confidence must be a number or null.")
    ev = {"type": "check_in", "senderName": name, "checkInSource": text(b.get("type")) or "manual",
          "title": f"{name} checked in", "body": f"{name} is OK"}
    if conf is not None:
        ev["confidenceScore"] = conf
    u["checked_in_at"] = now_ms()
    u["last_checkin_ms"] = last if is_num(last) and last > 0 else u["checked_in_at"]
    return {"ok": True, "delivered": st.fan_out(u, ev)}

@route("POST", "/api/alerts")
def alerts(st, r):
    b, uid, u = r.body_user(st)
    ids = b.get("contactIds")
    ids = sorted(u["contacts"]) if ids is None else ids  # no list at all: every linked contact
    need(isinstance(ids, list), 400, "contactIds must be a list.")
    name, lat, lng = disp(u), b.get("latitude"), b.get("longitude")
    ev = {"type": "manual_sos", "senderName": name, "fromUserId": uid, "title": f"{name} needs help!",
          "body": text(b.get("locationSentence")) or f"{name} sent an emergency alert. Please check on them."}
    if is_num(lat) and is_num(lng):
        ev["location"] = json.dumps({"latitude": lat, "longitude": lng})
    targets = [c for c in dict.fromkeys(ids) if isinstance(c, str) and c in u["contacts"]]
    for c in targets:
        st.push(c, ev)
    return {"ok": True, "delivered": len(targets)}

@route("POST", "/api/confidence")
def confidence(st, r):
    b, uid, u = r.body_user(st)
    score, label, last = b.get("score"), text(b.get("comparisonLabel")), b.get("lastCheckInMs")
    need(is_num(score), 400, "score must be a number.")
    baseline = mean([s for s, _ in u["scores"]])
    u["scores"].append((score, label))
    last = last if is_num(last) and last > 0 else u["last_checkin_ms"]
    for asker in sorted(a for a, t in st.wellness if t == uid):
        ev = {"type": "check_in", "checkInSource": "wellness_response", "fromUserId": uid,
              "senderName": disp(u), "confidenceScore": score}
        if baseline is not None:
            ev["baselineConfidenceScore"] = baseline
        if label:
            ev["baselineLabel"] = label
        if last:
            ev["lastManualCheckIn"] = last / 1000
        st.push(asker, ev)
        st.wellness.discard((asker, uid))
    return {"ok": True}

@route("POST", "/api/wellness/request")
def wellness_request(st, r):
    b, uid, u = r.body_user(st)
    cid = b.get("contactUserId")
    need(isinstance(cid, str) and cid in u["contacts"], 403, "You're not linked with that person.")
    st.wellness.add((uid, cid))
    st.push(cid, {"type": "confidence_refresh_request", "fromUserId": uid, "senderName": disp(u)})
    scores = st.users[cid]["scores"]
    return {"sent": True, "score": scores[-1][0] if scores else None,
            "baselineScore": mean([s for s, _ in scores[:-1]]),
            "baselineLabel": (scores[-1][1] or None) if scores else None}

@route("POST", "/api/wellness/decline")
def wellness_decline(st, r):
    b, uid, u = r.body_user(st)
    askers = sorted(a for a, t in st.wellness if t == uid)
    for a in askers:
        st.push(a, {"type": "wellness_disallowed", "senderName": disp(u), "fromUserId": uid})
        st.wellness.discard((a, uid))
    return {"ok": True, "declined": len(askers)}

@route("POST", "/api/notify-preference")
def notify_preference(st, r):
    b, uid, u = r.body_user(st)
    cid, value = text(b.get("contactUserId")), b.get("noNewsIsGoodNews")
    need(cid and isinstance(value, bool), 400, "contactUserId and a true/false noNewsIsGoodNews are required.")
    st.prefs[(uid, cid)] = value
    return {"ok": True, "noNewsIsGoodNews": value}

@route("POST", "/api/media")
def media_upload(st, r):
    uid, kind = r.q("userId"), r.q("mediaType") or "audio"
    u = st.user(uid, r.q("userName"))
    need(r.raw, 400, "The upload is empty.")
    u["media"][kind] = r.raw
    ev = {"type": "media_checkin", "senderName": disp(u), "fromUserId": uid, "mediaType": kind}
    return {"ok": True, "delivered": st.fan_out(u, ev)}

@route("GET", "/api/media/<userId>")
def media_download(st, r, uid):
    u, requester = st.user(uid), r.q("requester")
    need(requester == uid or requester in u["contacts"], 403, "You're not linked with that person.")
    data = u["media"].get(r.q("type") or "audio")
    need(data is not None, 404, "No media of that type.")
    return 200, "application/octet-stream", data

@route("POST", "/api/emergency-alerts")
def emergency_create(st, r):
    b, uid, u = r.body_user(st)
    secs = b.get("expiresInSeconds")
    secs = 300 if secs is None else secs
    need(is_num(secs) and secs > 0, 400, "expiresInSeconds must be a positive number.")
    message, created = text(b.get("message")) or "Please let us know you're OK.", now_ms()
    alert = {"id": uuid.uuid4().hex, "message": message, "createdAt": created,
             "expiresAt": created + int(secs * 1000)}
    st.alerts[alert["id"]] = {"userId": uid, "alert": alert, "status": "open"}
    st.push(uid, {"type": "emergency_alert", "alert": json.dumps(alert), "title": "Are you OK?", "body": message})
    timer = threading.Timer(secs, st.expire, args=(alert["id"],))
    timer.daemon = True
    timer.start()
    return alert

@route("POST", "/api/emergency-alerts/<id>/respond")
def emergency_respond(st, r, aid):
    b, a = r.json(), st.alerts.get(aid)
    need(a is not None, 404, "No such alert.")
    need(b.get("userId") in (None, "", a["userId"]), 403, "That alert was sent to someone else.")
    need(isinstance(b.get("ok"), bool), 400, "ok must be true or false.")
    if now_ms() >= a["alert"]["expiresAt"]:
        st.expire(aid)  # its timer may not have fired yet
    need(a["status"] == "open", 409, f"That alert was already {a['status']}.")
    a["status"] = "answered"
    uid = a["userId"]
    u = st.user(uid, b.get("userName"))
    name = disp(u)
    if b["ok"]:
        ev = {"type": "check_in", "checkInSource": "alert_response", "senderName": name,
              "title": f"{name} is OK", "body": f"{name} answered an alert: OK"}
    else:
        ev = {"type": "manual_sos", "senderName": name, "fromUserId": uid,
              "title": f"{name} needs help!", "body": f"{name} answered an alert: NOT OK"}
    st.fan_out(u, ev)
    return {"ok": True}

@route("POST", "/api/subscriptions/trial/start")
def trial_start(st, r):
    b, uid, u = r.body_user(st)
    if u["trial_start"] is None:
        u["trial_start"], u["platform"] = now_ms(), b.get("platform")
    return st.sub_state(u)

@route("GET", "/api/subscriptions/state/<userId>")
def subscription_state(st, r, uid):
    return st.sub_state(st.user(uid))

@route("GET", "/api/subscriptions/prices")
def prices(st, r):
    return {k: dict(v) for k, v in PRICES.items()}

@route("POST", "/api/subscriptions/checkout")
def checkout(st, r):
    b, uid, u = r.body_user(st)
    key = next((k for k, p in PRICES.items() if p["id"] == b.get("priceId")), None)
    need(key is not None, 400, "Unknown priceId.")
    sid = secrets.token_hex(8)
    st.checkouts[sid] = {"userId": uid, "priceId": PRICES[key]["id"], "plan": text(b.get("plan")) or key,
                         "display": PRICES[key]["display"]}
    return {"url": f"http://{r.host}/checkout/{sid}"}

@route("GET", "/checkout/<id>")
def checkout_page(st, r, sid):
    s = st.checkouts.get(sid)
    need(s is not None, 404, "No such checkout session.")
    msg = html.escape(f"Checkout {s['plan']} for {s['display']}. This stand-in takes no payment.")
    return 200, "text/html; charset=utf-8", f"<!doctype html><title>Checkout</title><p>{msg}</p>".encode()

@route("POST", "/test/subscriptions/paid")  # test hook, never called by the app
def test_paid(st, r):
    b, uid, u = r.body_user(st)
    u["paid"] = True
    return st.sub_state(u)

@route("POST", "/test/trial/start")  # test hook, never called by the app
def test_trial_start(st, r):
    b, uid, u = r.body_user(st)
    need(is_num(b.get("startedAt")), 400, "startedAt must be epoch milliseconds.")
    u["trial_start"] = int(b["startedAt"])
    return st.sub_state(u)

@route("POST", "/api/broadcasts")  # admin
def broadcast_add(st, r):
    b = r.json()
    title, body = text(b.get("title")), text(b.get("body"))
    need(title and body, 400, "title and body are required.")
    st.broadcasts.append({"id": secrets.token_hex(6), "title": title, "body": body})
    return dict(st.broadcasts[-1])

@route("GET", "/api/broadcasts")
def broadcast_list(st, r):
    seen = st.user(r.q("userId"))["seen"] if r.q("userId") else set()
    return {"broadcasts": [dict(x) for x in st.broadcasts if x["id"] not in seen]}

@route("POST", "/api/broadcasts/seen")
def broadcast_seen(st, r):
    b, uid, u = r.body_user(st)
    need(any(x["id"] == b.get("id") for x in st.broadcasts), 404, "No such broadcast.")
    u["seen"].add(b["id"])
    return {"ok": True}

@route("POST", "/api/churches")  # admin
def church_add(st, r):
    name = text(r.json().get("name"))
    need(name, 400, "name is required.")
    code = fresh(st.churches, lambda: "".join(secrets.choice(CHURCH_ALPHABET) for _ in range(6)))
    st.churches[code] = name
    return {"code": code, "name": name}

@route("POST", "/api/church/link")
def church_link(st, r):
    b, uid, u = r.body_user(st)
    code = text(b.get("code")).upper()
    need(code in st.churches, 404, "No church has that code.")
    u["church"] = code
    return {"name": st.churches[code]}


# ---- HTTP plumbing ---------------------------------------------------------
class Req:
    def __init__(self, raw, query, host):
        self.raw, self.query, self.host = raw, query, host

    def q(self, name):
        return self.query.get(name, [""])[0]

    def json(self):
        try:
            body = json.loads(self.raw.decode("utf-8")) if self.raw.strip() else {}
        except ValueError:  # includes UnicodeDecodeError
            raise ApiError(400, "The request body is not valid JSON.")
        need(isinstance(body, dict), 400, "The request body must be a JSON object.")
        return body

    def body_user(self, st):
        """(body, userId, user) for the usual {userId, userName?, ...} JSON body."""
        b = self.json()
        return b, b.get("userId"), st.user(b.get("userId"), b.get("userName"))


class Handler(BaseHTTPRequestHandler):
    server_version = "ImOkStub/1.0"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("imok_stub: " + fmt % args + "\n")

    def do_GET(self): self.serve("GET")
    def do_POST(self): self.serve("POST")

    def serve(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        try:
            fn, args = match(method, [p for p in url.path.split("/") if p])
            with self.server.state.cond:
                result = fn(self.server.state, Req(raw, parse_qs(url.query), host), *args)
        except ApiError as e:
            result = (e.status, {"error": e.message})
        except Exception as e:  # a bug in the stand-in: say so rather than hang up
            result = (500, {"error": f"Internal error: {e!r}"})
        status, ctype, data = 200, "application/json", result
        if isinstance(result, tuple):
            status, ctype, data = result if len(result) == 3 else (result[0], ctype, result[1])
        if ctype == "application/json":
            data = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def make_server(host, port, verbose=False):
    srv = ThreadingHTTPServer((host, port), Handler)
    srv.daemon_threads = True
    srv.state, srv.verbose = State(), verbose
    return srv


def wait_until_up(host, port, timeout=10.0):
    deadline = time.monotonic() + timeout
    while True:
        try:
            socket.create_connection(("127.0.0.1" if host in ("", "0.0.0.0") else host, port), 1).close()
            return
        except OSError:
            if time.monotonic() > deadline:
                raise
            time.sleep(0.05)


def main(argv=None):
    argv, cmd = list(sys.argv[1:] if argv is None else argv), []
    if "--" in argv:
        i = argv.index("--")
        argv, cmd = argv[:i], argv[i + 1:]
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--verbose", action="store_true", help="log each request to stderr")
    a = p.parse_args(argv)
    srv = make_server(a.host, a.port, a.verbose)
    if not cmd:
        try:
            srv.serve_forever()
        except KeyboardInterrupt:
            pass
        finally:
            srv.server_close()
        return 0
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    try:
        wait_until_up(a.host, srv.server_address[1])
        rc = subprocess.call(cmd)
    except FileNotFoundError:
        print(f"imok_stub: command not found: {cmd[0]}", file=sys.stderr)
        rc = 127
    except KeyboardInterrupt:
        rc = 130
    finally:
        srv.shutdown()
        srv.server_close()
    return rc


if __name__ == "__main__":
    sys.exit(main())
