#!/usr/bin/env python3
"""Stand-in for the camera vendor's cloud server (accounts, device lists, public cameras, alarm-push
settings, the version check) and for the sending side of its push server.

Python 3 stdlib only, data in memory, on 127.0.0.1:8765. The app's bodies and replies are
ProtocolUtil's encoding: RC4 with the key, then Base64 (key "jaldezo_cloud"; get_version.php uses
"<RC4_KEY>"). Replies are JSON objects with "re" (1 = done). /pushreg.php and /alarm.php take plain
JSON. Codes of the account calls: 1 done, 2 wrong password, 3 unknown account, 4 already logged in
(sign.php) or account taken (reg.php), 5 wrong answer, 6 account neither mobile number nor e-mail,
7 password not 6 to 12 characters. Device calls follow the app's add_device_result and
edit_device_result arrays: 3 unknown account, 4 unknown device, 6 bad or listed device number,
7/8 name taken.
"""
import base64, json, re, subprocess, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEY, VERSION_KEY = "jaldezo_cloud", "<RC4_KEY>"
MOBILE, EMAIL = re.compile(r"^1[3-9]\d{9}$"), re.compile(r"^[\w.+-]+@[\w-]+(\.[\w-]+)+$")
GID, HOSTPORT = re.compile(r"^[A-Za-z0-9]{6,20}$"), re.compile(r"^[\w.-]+:\d{1,5}$")
LATEST = {"appname": "AVS Eye", "version": "1.0", "buildtime": "1", "url": "http://127.0.0.1:8765/avseye-1.0.apk"}


def rc4(data, key):
    k, s, j = key.encode(), list(range(256)), 0
    for i in range(256):
        j = (j + s[i] + k[i % len(k)]) & 0xff
        s[i], s[j] = s[j], s[i]
    out, i, j = bytearray(), 0, 0
    for b in data:
        i = (i + 1) & 0xff
        j = (j + s[i]) & 0xff
        s[i], s[j] = s[j], s[i]
        out.append(b ^ s[(s[i] + s[j]) & 0xff])
    return bytes(out)


def encode(obj, key=KEY):
    return base64.b64encode(rc4(json.dumps(obj).encode(), key)).decode()


def decode(text, key=KEY):
    return json.loads(rc4(base64.b64decode(text.strip(), validate=True), key).decode())


def device(did, devno, name, user, pwd, chanums, pushflag, gidtype="1"):
    return {"did": did, "devno": devno, "devname": name, "devuser": user, "devpwd": pwd, "chanums": chanums,
            "chaname": "", "pushflag": pushflag, "gwflag": "0", "storagerid": "", "recflag": "0",
            "gidtype": gidtype, "talkflag": "1", "shareflag": "0", "comid": "1", "dn": "", "status": 0}


lock = threading.Lock()
next_id = [100]
accounts = {"13800000000": {"up": "123456", "qu": "Your first pet?", "an": "rex", "email": "", "session": None,
                            "dlist": [device("1", "AVS0000001", "Front door", "admin", "123456", "4", "1"),
                                      device("2", "AVS0000002", "Garage", "admin", "888888", "1", "0")],
                            "clist": []}}
vlist = [{"rid": "3", "devno": "AVS0000003", "devuser": "admin", "devpwd": "123456", "devname": "Town square",
          "chanums": "9", "chaname": "", "typeid": "1", "contentid": "1", "gidtype": "1",
          "description": "The town square, day and night", "activities": "", "devplace": "Town square",
          "devgps": "39.123001,116.000312", "imgurl": "", "showflag": "1", "chano": "0"}]
push_tokens = {}  # token -> [{"devno", "devname", "comid", "flag"}]


def new_id():
    next_id[0] += 1
    return str(next_id[0])


def valid_devno(dev, gidtype):
    return bool(dev) and bool((HOSTPORT if gidtype == "2" else GID).match(dev))


def account_call(q, need_pwd=None):
    """The account q["ua"] names, or an error reply: 3 unknown, 2 wrong password (q[need_pwd])."""
    acc = accounts.get(q.get("ua") or "")
    if acc is None:
        return None, {"re": 3}
    if need_pwd and q.get(need_pwd) != acc["up"]:
        return None, {"re": 2}
    return acc, None


def sign(q):
    acc, err = account_call(q, "up")
    if err:
        return dict(err, dlist=[], clist=[])
    if acc["session"] and acc["session"]["token"] != q.get("token"):
        return {"re": 4, "dlist": [], "clist": []}
    acc["session"] = {"token": q.get("token"), "stoken": q.get("stoken")}
    return {"re": 1, "dlist": acc["dlist"], "clist": acc["clist"]}


def reg(q):
    ua, up = q.get("ua") or "", q.get("up") or ""
    if not (MOBILE.match(ua) or EMAIL.match(ua)):
        return {"re": 6}
    if not 6 <= len(up) <= 12:
        return {"re": 7}
    if ua in accounts:
        return {"re": 4}
    accounts[ua] = {"up": up, "qu": q.get("securityQu") or "", "an": q.get("securityAn") or "",
                    "email": ua if EMAIL.match(ua) else "", "session": None, "dlist": [], "clist": []}
    return {"re": 1}


def quit_(q):
    acc = accounts.get(q.get("ua") or "")
    if acc:
        acc["session"] = None
    return {"re": 1}  # logging out is done whether or not the account was online


def useronline(q):
    acc, err = account_call(q)
    if err:
        return err
    return {"re": 1 if acc["session"] and acc["session"]["stoken"] == q.get("stoken") else 0}


def uinfoedit(q):
    acc, err = account_call(q, "userpwd0")
    if err:
        return err
    if not 6 <= len(q.get("userpwd") or "") <= 12:
        return {"re": 7}
    acc["up"] = q["userpwd"]
    return {"re": 1}


def getpwd_m(q):
    acc, err = account_call(q)
    if err:
        return err
    if not MOBILE.match(q["ua"]):
        return {"re": 6}
    return {"re": 1, "up": acc["up"]}  # a real server sends it by SMS; this one answers it


def getpwd_e(q):
    acc, err = account_call(q)
    if err:
        return err
    return {"re": 1 if acc["email"] else 6}  # no mail leaves this machine


def get_question(q):
    acc, err = account_call(q)
    if err:
        return err
    return {"re": 1, "info": {"securityQu": acc["qu"]}}


def get_answer(q):
    acc, err = account_call(q)
    if err:
        return err
    if not acc["an"] or (q.get("securityAn") or "").strip().lower() != acc["an"].strip().lower():
        return {"re": 5}
    return {"re": 1, "up": acc["up"]}


def edit_security(q):
    acc, err = account_call(q, "up")
    if err:
        return err
    if not (q.get("securityQu") or "").strip() or not (q.get("securityAn") or "").strip():
        return {"re": 5}
    acc["qu"], acc["an"] = q["securityQu"].strip(), q["securityAn"].strip()
    return {"re": 1}


def devadd(q):
    acc, err = account_call(q)
    if err:
        return err
    dev, name = q.get("dev") or "", q.get("dname") or ""
    if not valid_devno(dev, q.get("gidtype")):
        return {"re": 4}
    if any(d["devno"] == dev for d in acc["dlist"]):
        return {"re": 6}
    if any(d["devname"] == name for d in acc["dlist"]):
        return {"re": 8}
    d = device(new_id(), dev, name, q.get("duser") or "", q.get("dpwd") or "", q.get("dchanums") or "1",
               q.get("pushflag") or "0", q.get("gidtype") or "1")
    d["chaname"] = q.get("chaname") or ""
    acc["dlist"].append(d)
    return {"re": 1, "devid": d["did"], "comid": d["comid"]}


def devedit(q):
    acc, err = account_call(q)
    if err:
        return err
    d = next((d for d in acc["dlist"] if d["did"] == q.get("did")), None)
    if d is None:
        return {"re": 4}
    dev, name = q.get("dev") or "", q.get("dname") or ""
    if not valid_devno(dev, q.get("gidtype")) or any(o is not d and o["devno"] == dev for o in acc["dlist"]):
        return {"re": 6}
    if any(o is not d and o["devname"] == name for o in acc["dlist"]):
        return {"re": 7}
    d.update(devno=dev, devname=name, devuser=q.get("duser") or "", devpwd=q.get("dpwd") or "",
             chanums=q.get("dchanums") or d["chanums"], pushflag=q.get("pushflag") or d["pushflag"],
             gidtype=q.get("gidtype") or d["gidtype"], chaname=q.get("chaname") or "")
    return {"re": 1}


def devdel(q):
    acc, err = account_call(q)
    if err:
        return err
    left = [d for d in acc["dlist"] if d["devno"] != q.get("devno")]
    if len(left) == len(acc["dlist"]):
        return {"re": 4}
    acc["dlist"] = left
    return {"re": 1}


def setpush(q):
    acc, err = account_call(q)
    if err:
        return dict(err, repush=0)
    flags = {d.get("devno"): d.get("flag") for d in q.get("dlist") or []}
    for d in acc["dlist"]:
        if flags.get(d["devno"]) in ("0", "1"):
            d["pushflag"] = flags[d["devno"]]
    return {"re": 1, "repush": 1}


def get_version(q):
    newer = q.get("appname") == LATEST["appname"] and q.get("buildtime", "").isdigit() \
        and int(q["buildtime"]) < int(LATEST["buildtime"])
    return dict(LATEST, re=1) if newer else {"re": 0}


def pushreg(q):
    token, devices = q.get("token"), q.get("devices")
    if not isinstance(token, str) or not token or not isinstance(devices, list) \
            or not all(isinstance(d, dict) and d.get("devno") for d in devices):
        return {"re": 0}
    push_tokens[token] = [{k: str(d.get(k) or "") for k in ("devno", "devname", "comid", "flag")} for d in devices]
    return {"re": 1}


def alarm(q):
    """Publishes once to each token holding gid with its flag on: logged-in accounts' tokens and pushreg's."""
    gid, sent = q.get("gid"), 0
    to = {a["session"]["token"]: d["devname"] for a in accounts.values() if a["session"] and a["session"]["token"]
          for d in a["dlist"] if d["devno"] == gid and d["pushflag"] == "1"}
    to.update((t, d["devname"]) for t, ds in push_tokens.items() for d in ds if d["devno"] == gid and d["flag"] == "1")
    for token, devname in to.items():
        msg = {"gid": gid, "devname": devname, "channel": str(q.get("channel", "0")),
               "time": time.strftime("%Y-%m-%d %H:%M:%S"), "type": q.get("type"), "info": q.get("info")}
        r = subprocess.run(["mosquitto_pub", "-h", "127.0.0.1", "-p", "1883", "-t", token, "-m", json.dumps(msg)])
        sent += r.returncode == 0
    return {"re": 1, "sent": sent}


ROUTES = {"sign.php": sign, "reg.php": reg, "quit.php": quit_, "useronline.php": useronline,
          "uinfoedit.php": uinfoedit, "getpwd_m.php": getpwd_m, "getpwd_e.php": getpwd_e,
          "getSecurityQu.php": get_question, "getpwd_security.php": get_answer, "editSecurity.php": edit_security,
          "devadd.php": devadd, "devedit.php": devedit, "devdel.php": devdel,
          "vlist.php": lambda q: {"re": 1, "vlist": vlist}, "setpush.php": setpush, "get_version.php": get_version}
PLAIN = {"pushreg.php": pushreg, "alarm.php": alarm}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        name = self.path.split("?")[0].lstrip("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        key = VERSION_KEY if name == "get_version.php" else KEY
        try:
            q = json.loads(body) if name in PLAIN else decode(body, key)
            if not isinstance(q, dict):
                raise ValueError("not a JSON object")
        except Exception:
            q = None
        if name not in ROUTES and name not in PLAIN:
            return self.answer(404, "no such call")
        if q is None:
            return self.answer(200, json.dumps({"re": 0})) if name in PLAIN else self.answer(400, "not encoded")
        with lock:
            reply = (PLAIN.get(name) or ROUTES[name])(q)
        self.answer(200, json.dumps(reply) if name in PLAIN else encode(reply, key))

    def answer(self, status, text):
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8765), Handler).serve_forever()
