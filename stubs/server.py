#!/usr/bin/env python3
"""Stand-in for the outside servers the app talks to, used by tests and the start example.

The app reaches it as an HTTP proxy (JVM flags -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18777),
so requests arrive as absolute request lines; plain paths are routed by their Host header.
It answers, by host:
  crawl-server.example      the app's crawl server back end: JSON API, /files/ downloads,
                            GET /__requests (every request received), POST /__reset
  www.cas.cn, www.*.cas.cn  the CAS institute directory and the institutes' notice pages
  sep.ucas.ac.cn            the UCAS SEP site (login, app store, jump to the course system)
  jwjz.ucas.ac.cn           the UCAS course system (menu, selected courses, evaluation forms)
State is loaded from stubs/data/*.json at start (and on /__reset) and kept in memory only.

Run: python3 stubs/server.py [--port 18777]
"""
import argparse
import copy
import hashlib
import json
import math
import mimetypes
import os
import re
import secrets
import sys
import threading
import traceback
from datetime import date, datetime, timedelta
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
CRAWL, SEP, JWJZ, CAS = "crawl-server.example", "sep.ucas.ac.cn", "jwjz.ucas.ac.cn", "www.cas.cn"
DAYS = ["星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"]
LOCK = threading.RLock()
S = {}


def load():
    def rd(name):
        with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
            return json.load(f)
    cas = rd("cas.json")
    for inst in cas["institutes"].values():
        items = [{"id": 101 + i, "date": d, "title": t, "paras": p} for i, (d, t, p) in enumerate(inst["notices"])]
        inst["items"] = sorted(items, key=lambda n: n["date"], reverse=True)
    users = {a["userName"]: dict(a, stars={}, evals={}) for a in rd("accounts.json")["accounts"]}
    with LOCK:
        S.clear()
        S.update(campus=rd("campus.json"), cas=cas, users=users, log=[], appkeys={}, sessions={}, identities={},
                 catalog={c["classNO"]: c for c in rd("catalog.json")["courses"]},
                 site={c["courseID"]: c for c in rd("coursesite.json")["courses"]})


# ---------- helpers ----------

def jr(obj, status=200, headers=()):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode(), list(headers)


def hr(text, status=200, headers=()):
    return status, "text/html; charset=utf-8", text.encode(), list(headers)


def redirect(url, headers=()):
    return 302, "text/html; charset=utf-8", b"", [("Location", url)] + list(headers)


def not_found(what="页面不存在"):
    return hr(page("404", f"<h1>404</h1><p>{escape(what)}</p>"), 404)


def page(title, body, head=""):
    return (f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{escape(title)}</title>{head}</head>'
            f'<body>{body}</body></html>')


def err(msg):
    return {"Status": "ERROR", "Report": msg}


def weeks_of(spec):
    out = []
    for part in str(spec).replace("、", ",").split(","):
        a, _, b = part.strip().partition("-")
        if a:
            out += range(int(a), int(b or a) + 1)
    return out


def clash(c1, c2):
    if not set(weeks_of(c1["weeks"])) & set(weeks_of(c2["weeks"])):
        return None
    for s in c1["slots"]:
        for t in c2["slots"]:
            if s["weekday"] == t["weekday"] and set(s["lesson"]) & set(t["lesson"]):
                return s["weekday"]
    return None


def current_week():
    t = S["campus"]["term"]
    start = date.fromisoformat(t["start"]) if "start" in t else date.today() - timedelta(days=t["startDaysAgo"])
    return max(1, (date.today() - start).days // 7 + 1)


def can_select(u):
    return bool(S["campus"]["selectOpen"] and u.get("selectAccess", True))


def by_sid(sid):
    return next((c for c in S["catalog"].values() if c["sid"] == str(sid)), None)


def visible_site(u):
    return [c for c in S["site"].values()
            if c.get("classNO") in u["current"] or c["courseID"] in u.get("pastSiteCourses", [])]


def new_session(user, auth):
    token = secrets.token_hex(16).upper()
    S["sessions"][token] = {"user": user, "auth": auth}
    return token


def sepuser(u):
    return hashlib.md5(u["userName"].encode()).hexdigest()[:20]


def size_bytes(size):
    num, unit = size.split()
    return int(round(float(num) * {"B": 1, "KB": 1024, "MB": 1024 ** 2, "GB": 1024 ** 3}[unit]))


def fmt_size(n):
    return f"{n / 1024 ** 2:.1f} MB" if n >= 1024 ** 2 else f"{n / 1024:.1f} KB" if n >= 1024 else f"{n} B"


def file_bytes(sc, node):
    if "text" in node:
        return node["text"].encode()
    seed = f"{sc['title']} / {node['file']}\n".encode()
    n = size_bytes(node["size"])
    return (seed * (n // len(seed) + 1))[:n]


def find_file(nodes, fid):
    for n in nodes:
        hit = find_file(n["items"], fid) if "folder" in n else n if n["id"] == fid else None
        if hit:
            return hit
    return None


def serve_file(req):
    parts = req.path.split("/")
    if len(parts) < 4:
        return not_found()
    cid, fid = parts[2], parts[3]
    with LOCK:
        sess = None
        for name in ("JSESSIONID", "ASP.NET_SessionId"):
            s = S["sessions"].get(req.cookies.get(name, ""))
            if s and s["auth"]:
                sess = s
                break
        if not sess:
            return 403, "text/plain; charset=utf-8", "403 需要有效的JSESSIONID".encode(), []
        sc = next((c for c in visible_site(S["users"][sess["user"]]) if c["courseID"] == cid), None)
        if not sc:
            return 403, "text/plain; charset=utf-8", "403 无权访问该课程".encode(), []
        node = find_file(sc.get("resources", []), fid)
        if not node:
            return not_found("文件不存在")
        data = file_bytes(sc, node)
    ctype = mimetypes.guess_type(node["file"])[0] or "application/octet-stream"
    return 200, ctype, data, [("Content-Disposition", "attachment; filename*=UTF-8''" + quote(node["file"]))]


# ---------- crawl-server.example ----------

API = {}


def api(path):
    def deco(fn):
        API[path] = fn
        return fn
    return deco


def crawl(req):
    p = req.path
    if p == "/__requests":
        with LOCK:
            log = [e for e in S["log"] if not req.query.get("host") or e["host"] == req.query["host"]]
            return jr(log)
    if p == "/__reset":
        if req.method != "POST":
            return jr(err("use POST"), 405)
        load()
        return jr({"Status": "OK"})
    if req.host in ("127.0.0.1", "localhost"):
        return not_found()
    if p.startswith("/files/"):
        return serve_file(req)
    if p == "/share":
        return hr(page("国宝助手", "<h1>国宝助手</h1><p>课表、成绩、讲座、课件，一个应用全搞定。</p>"))
    if req.method != "POST":
        return jr(err("only POST is supported"), 405)
    b = req.body if isinstance(req.body, dict) else {}
    with LOCK:
        if p == "/login":
            return jr(api_login(b))
        if p not in API:
            return jr(err("no such endpoint: " + p), 404)
        u = S["users"].get(S["appkeys"].get(str(b.get("appKey", ""))))
        if not u:
            return jr(err("appKey无效或已过期，请重新登录"))
        return jr(API[p](u, b))


def api_login(b):
    name, pwd = str(b.get("userName", "")).strip(), b.get("pwd")
    if not name or pwd is None:
        return err("缺少用户名或密码")
    u = S["users"].get(name)
    if not u:
        return err("用户不存在：" + name)
    if u["pwd"] != pwd:
        return err("密码错误")
    key = secrets.token_hex(16)
    S["appkeys"][key] = name
    return {"Status": "OK", "appKey": key, "name": u["name"], "college": u["college"]}


@api("/course/coursetable")
def api_table(u, b):
    table = {}
    for cno in u["current"]:
        c = S["catalog"][cno]
        for s in c["slots"]:
            table.setdefault(s["weekday"], []).append({
                "classNO": cno, "className": c["className"], "weeks": ",".join(map(str, weeks_of(c["weeks"]))),
                "lesson": s["lesson"], "location": s["location"],
                "courseDetail": {"classPeriod": c["classPeriod"], "isDegrCourse": "是" if cno in u["degree"] else "否",
                                 "classCredit": c["classCredit"], "examMethod": c["examMethod"],
                                 "teacherName": c["teacherName"]}})
    return {"Status": "OK", "currentWeek": str(current_week()), "currentTerm": S["campus"]["term"]["name"],
            "courseTable": {d: sorted(table[d], key=lambda e: e["lesson"][0]) for d in DAYS if d in table}}


@api("/score")
def api_score(u, b):
    return {"Status": "OK", "Scores": u["scores"]}


@api("/lecture")
def api_lecture(u, b):
    out = []
    for lec in sorted(S["campus"]["lectures"], key=lambda x: x["dayOffset"]):
        e = {k: v for k, v in lec.items() if k != "dayOffset"}
        e["date"] = (date.today() + timedelta(days=lec["dayOffset"])).isoformat()
        out.append(e)
    return {"Status": "OK", "lectures": out}


@api("/notice")
def api_notice(u, b):
    msgs = list(S["campus"]["notices"])
    pending = [c for c in u["current"] if c not in u["evaluated"]]
    if pending:
        msgs.insert(0, f"你还有{len(pending)}门课程未评教，可在“一键评教”中完成")
    return {"Status": "OK", "notices": [{"notice": m} for m in msgs]}


@api("/evaluation")
def api_evaluation(u, b):
    pending = [c for c in u["current"] if c not in u["evaluated"]]
    u["evaluated"] += pending
    return {"Status": "OK", "Number": str(len(pending)), "courses": [S["catalog"][c]["className"] for c in pending]}


@api("/course/stars")
def api_stars(u, b):
    cid = str(b.get("courseID", "")).strip()
    try:
        idx = int(b.get("support_index"))
    except (TypeError, ValueError):
        idx = 0
    if not 1 <= idx <= 5:
        return err("support_index必须是1到5的整数")
    known = ({s["course"] for s in u["scores"]} | set(u["current"]) | {c["courseID"] for c in visible_site(u)}
             | {S["catalog"][c]["className"] for c in u["current"]})
    if cid not in known:
        return err("未找到该课程：" + cid)
    if cid in u["stars"]:
        return {"Status": "OK", "isSuccess": "no", "Report": f"已评价过该课程（{u['stars'][cid]}颗星）"}
    u["stars"][cid] = idx
    return {"Status": "OK", "isSuccess": "yes"}


@api("/course")
def api_courses(u, b):
    return {"Status": "OK", "courses": [{"courseID": c["courseID"], "semester": c["semester"], "title": c["title"]}
                                        for c in visible_site(u)]}


def site_api(fn):
    def wrapper(u, b):
        cid = str(b.get("courseID", "")).strip()
        sc = next((c for c in visible_site(u) if c["courseID"] == cid), None)
        if not sc:
            return err("课程不存在或未加入该课程网站：" + cid)
        return dict({"Status": "OK", "courseID": cid}, **fn(u, sc))
    return wrapper


@api("/course/announcements")
@site_api
def api_announcements(u, sc):
    return {"announcements": sc.get("announcements", [])}


@api("/course/homework")
@site_api
def api_homework(u, sc):
    now, out = datetime.now().strftime("%Y-%m-%d %H:%M"), []
    for h in sc.get("homeworks", []):
        status = ("已提交 " + h["submitted"] if h.get("submitted")
                  else "已截止 未提交" if now > h["endTime"] else "未提交 截止" + h["endTime"])
        out.append({"title": h["title"], "text": h["text"], "startTime": h["startTime"], "endTime": h["endTime"],
                    "status": status})
    return {"homeworks": out}


@api("/course/resources")
@site_api
def api_resources(u, sc):
    def conv(n):
        if "folder" in n:
            return {"is_folder": "yes", "filename": n["folder"], "subfiles": [conv(x) for x in n["items"]]}
        return {"is_folder": "no", "filename": n["file"], "size": n.get("size") or fmt_size(len(file_bytes(sc, n))),
                "time": n["time"], "url": f"http://{CRAWL}/files/{sc['courseID']}/{n['id']}"}
    return {"cookies": {"JSESSIONID": new_session(u["userName"], True), "sepuser": sepuser(u)},
            "resources": [conv(n) for n in sc.get("resources", [])]}


@api("/courseselect")
def api_colleges(u, b):
    if not can_select(u):
        return {"Status": "OK", "isAccess": "no", "colleges": []}
    return {"Status": "OK", "isAccess": "yes", "colleges": S["campus"]["colleges"]}


def course_info(u, c):
    return {"item_value": c["sid"], "course_period": c["classPeriod"], "course_current": str(c["enrolled"]),
            "course_name": c["className"],
            "course_time": [{"week": c["weeks"], "time": f"{s['weekday']}第{'。'.join(map(str, s['lesson']))}节 ",
                             "location": s["location"]} for s in c["slots"]],
            "course_no": c["classNO"], "degree_value": c["sid"], "degree_name": "did_" + c["sid"],
            "course_teachmethod": c["teachMethod"], "course_teacher": c["teacherName"],
            "degree_disabled": "no" if c["degreeAllowed"] else "yes", "course_limited": str(c["limit"]),
            "item_disabled": "yes" if c["enrolled"] >= c["limit"] or c["classNO"] in u["current"] else "no",
            "course_attr": c["attr"], "course_credit": c["classCredit"], "course_exammethod": c["examMethod"]}


@api("/courseselect/info")
def api_select_info(u, b):
    if not can_select(u):
        return err("当前不在选课时间")
    labels = b.get("collegelabels")
    if not isinstance(labels, list) or not labels:
        return err("请至少选择一个学院")
    labels = set(map(str, labels))
    return {"Status": "OK", "courseinfo": [course_info(u, c) for c in S["catalog"].values()
                                           if c["collegeLabel"] in labels]}


@api("/courseselect/submit")
def api_select_submit(u, b):
    if not can_select(u):
        return err("当前不在选课时间")
    items = b.get("itemlabels")
    items = [items] if isinstance(items, str) else items
    if not isinstance(items, list) or not items:
        return err("没有选择任何课程")
    items = list(dict.fromkeys(map(str, items)))
    degree = b.get("degreelabels") or {}
    if not isinstance(degree, dict):
        return err("degreelabels格式错误")
    problems, chosen, deg = [], [], []
    for sid in items:
        c = by_sid(sid)
        if not c:
            problems.append(f"课程{sid}不存在")
        elif c["classNO"] in u["current"]:
            problems.append(f"{c['className']}已选过")
        elif c["enrolled"] >= c["limit"]:
            problems.append(f"{c['className']}人数已满")
        else:
            other = next((o for o in [S["catalog"][x] for x in u["current"]] + chosen if clash(c, o)), None)
            if other:
                problems.append(f"{c['className']}与{other['className']}上课时间冲突（{clash(c, other)}）")
            else:
                chosen.append(c)
    for k, v in degree.items():
        c = by_sid(k[4:]) if k.startswith("did_") else None
        if not c or c["sid"] not in items or str(v) != c["sid"]:
            problems.append(f"学位课标记无效：{k}={v}")
        elif not c["degreeAllowed"]:
            problems.append(f"{c['className']}不能选为学位课")
        else:
            deg.append(c["classNO"])
    if problems:
        return {"Status": "OK", "isSuccess": "no", "Report": "；".join(problems)}
    for c in chosen:
        u["current"].append(c["classNO"])
        c["enrolled"] += 1
    u["degree"] += [d for d in deg if d not in u["degree"]]
    return {"Status": "OK", "isSuccess": "yes", "Report": f"选课成功：{len(chosen)}门",
            "selected": [{"course_no": c["classNO"], "course_name": c["className"],
                          "isDegree": "yes" if c["classNO"] in deg else "no"} for c in chosen]}


@api("/courseselect/delete")
def api_select_delete(u, b):
    if not can_select(u):
        return err("当前不在选课时间")
    cid = str(b.get("courseID", "")).strip()
    c = S["catalog"].get(cid) or by_sid(cid)
    if not c or c["classNO"] not in u["current"]:
        return err("未选该课程：" + cid)
    u["current"].remove(c["classNO"])
    c["enrolled"] = max(0, c["enrolled"] - 1)
    if c["classNO"] in u["degree"]:
        u["degree"].remove(c["classNO"])
    return {"Status": "OK", "isSuccess": "yes", "Report": "退课成功：" + c["className"]}


# ---------- sep.ucas.ac.cn ----------

def sep_login_page(msg=""):
    return page("SEP 登录", f'<div class="error">{escape(msg)}</div>'
                '<form id="sepLoginForm" action="/slogin" method="post">'
                '<input type="text" name="userName" placeholder="邮箱"><input type="password" name="pwd">'
                '<input type="hidden" name="sb" value="sb"><button type="submit">登录</button></form>')


def sep(req):
    p = req.path
    if p.startswith("/files/"):
        return serve_file(req)
    with LOCK:
        sid = req.cookies.get("JSESSIONID", "")
        sess = S["sessions"].get(sid)
        if p in ("/", "/slogin"):
            hdrs = []
            if not sess:
                sid = new_session(None, False)
                sess = S["sessions"][sid]
                hdrs.append(("Set-Cookie", f"JSESSIONID={sid}; Path=/; HttpOnly"))
            if req.method != "POST":
                return hr(sep_login_page(), 200, hdrs)
            f = req.body if isinstance(req.body, dict) else {}
            u = S["users"].get(str(f.get("userName", "")).strip())
            if not u or f.get("pwd") != u["pwd"]:
                return hr(sep_login_page("用户名或密码错误"), 200, hdrs)
            sess.update(user=u["userName"], auth=True)
            return redirect(f"http://{SEP}/appStore", hdrs + [("Set-Cookie", f"sepuser={sepuser(u)}; Path=/")])
        if not sess or not sess["auth"]:
            return redirect(f"http://{SEP}/slogin")
        u = S["users"][sess["user"]]
        if p == "/appStore":
            apps = [("/portal/site/16/800", "课程网站"), ("/portal/site/226/821", "选课系统"), ("/portal/site/94/735", "成绩查询")]
            menu = "".join(f'<li><a href="{h}" title="{t}">{t}</a></li>' for h, t in apps)
            return hr(page("应用商店", f'<div class="bss-header">欢迎您，{escape(u["name"])}（{u["studentNo"]}）</div>'
                                      f'<div class="bss-menu"><ul>{menu}</ul></div>'))
        if p == "/portal/site/226/821":
            token = secrets.token_hex(12)
            S["identities"][token] = u["userName"]
            url = f"http://{JWJZ}/Login.aspx?Identity={token}&roleId=xs"
            head = (f'<noscript><meta http-equiv="refresh" content="0;url={escape(url)}"></noscript>'
                    f'<script>window.location.href="{url}";</script>')
            return hr(page("正在进入选课系统", "<p>正在跳转到选课系统……</p>", head))
        if p == "/logout":
            sess.update(auth=False, user=None)
            return redirect(f"http://{SEP}/slogin")
    return not_found()


# ---------- jwjz.ucas.ac.cn ----------

BASE = "/Student/DeskTopModules/"
MENU = [("m1", "本学期课表", "Course/CourseList.aspx"), ("m2", "选课", "Course/SelectCourse.aspx?term=20261"),
        ("m3", "教学评估", "Evaluate/EvaluateCourseList.aspx?term=20261&type=1")]
QUESTIONS = ["教师备课充分，讲授清晰", "课程内容充实，信息量大", "教师重视与学生交流", "作业与考核安排合理", "总体评价"]


def viewstate(u, cno):
    return hashlib.sha1(f"{u['userName']}|{cno}".encode()).hexdigest()


def jwjz(req):
    p = req.path
    if p.startswith("/files/"):
        return serve_file(req)
    with LOCK:
        sid = req.cookies.get("ASP.NET_SessionId", "")
        sess = S["sessions"].get(sid)
        if p == "/Login.aspx":
            token = req.query.get("Identity", "")
            who = S["identities"].get(token)
            form = ('<form method="post"><input name="userName"><input type="password" name="pwd">'
                    '<input type="hidden" name="sb" value="sb"><input type="submit" value="登录"></form>')
            if req.method != "POST":
                if not who:
                    return hr(page("登录失败", "<p>Identity无效或已过期，请从SEP重新进入</p>"), 403)
                sid = new_session(who, False)
                return hr(page("选课系统登录", form), 200, [("Set-Cookie", f"ASP.NET_SessionId={sid}; path=/; HttpOnly")])
            hdrs = []
            if not sess:
                sid = new_session(None, False)
                sess = S["sessions"][sid]
                hdrs.append(("Set-Cookie", f"ASP.NET_SessionId={sid}; path=/; HttpOnly"))
            f = req.body if isinstance(req.body, dict) else {}
            u = S["users"].get(str(f.get("userName", "")).strip())
            if (not u or f.get("pwd") != u["pwd"] or sess["user"] not in (None, u["userName"])
                    or (token and who != u["userName"])):
                return hr(page("登录失败", "<p>用户名或密码错误</p>" + form), 200, hdrs)
            sess.update(user=u["userName"], auth=True)
            S["identities"].pop(token, None)
            return redirect(f"http://{JWJZ}{BASE}TopHead.aspx", hdrs)
        if not sess or not sess["auth"]:
            return hr(page("会话已失效", "<p>请从SEP重新进入选课系统</p>"), 403)
        u = S["users"][sess["user"]]
        cat = S["catalog"]
        if p == BASE + "TopHead.aspx":
            lis = "".join(f'<li><a href="javascript:void(0)" onclick="ShowPage(&quot;{m}&quot;,&quot;{t}&quot;,'
                          f'&quot;{escape(url)}&quot;,&quot;main&quot;)">{t}</a></li>' for m, t, url in MENU)
            return hr(page("选课系统", f'<div class="top">{escape(u["name"])}，欢迎使用选课系统</div>'
                                      f'<div class="Menubox"><ul>{lis}</ul></div>'))
        if p == BASE + "Course/CourseList.aspx":
            rows = ""
            for i, cno in enumerate(u["current"], start=2):
                c, ctl = cat[cno], f"CourseList__ctl{i}_"
                rows += (f'<tr><td><a id="{ctl}CodeLink" href="CourseTime.aspx?id={cno}">{cno}</a></td>'
                         f'<td><a id="{ctl}lblCrossCourse">{c["sid"]}</a></td>'
                         f'<td><a id="{ctl}NameLink" href="CourseTime.aspx?id={cno}">{escape(c["className"])}</a></td>'
                         f'<td>{c["classCredit"]}</td><td>{escape(c["teacherName"])}</td></tr>')
            return hr(page("本学期课表", '<table id="CourseList"><tr><td>课程编码</td><td>原始班号</td><td>课程名称</td>'
                                        f'<td>学分</td><td>主讲教师</td></tr>{rows}</table>'))
        if p == BASE + "Course/CourseTime.aspx":
            c = cat.get(req.query.get("id", ""))
            if not c:
                return not_found("课程不存在")
            rows = "".join(f'<tr><td width="300">{s["weekday"]}第{s["lesson"][0]}-{s["lesson"][-1]}节</td>'
                           f'<td width="300">{escape(s["location"])}</td></tr>' for s in c["slots"])
            return hr(page("上课时间地点", f'<h3>{escape(c["className"])}</h3><table>{rows}'
                                         f'<tr><td width="400">上课周次</td><td width="400">{c["weeks"]}</td></tr></table>'))
        if p == BASE + "Course/SelectCourse.aspx":
            state = "开放" if can_select(u) else "未开放"
            return hr(page("选课", f"<p>选课系统当前{state}，共{len(cat)}门课程。</p>"))
        if p == BASE + "Evaluate/EvaluateCourseList.aspx":
            rows = ""
            for cno in u["current"]:
                done = cno in u["evaluated"]
                rows += (f'<tr><td>{cno}</td><td>{escape(cat[cno]["className"])}</td><td>{"已评估" if done else "未评估"}</td>'
                         f'<td><a href="EvaluateCourse.aspx?id={cno}&amp;type={2 if done else 1}">'
                         f'{"修改评估" if done else "评估"}</a></td></tr>')
            return hr(page("教学评估", f'<table id="EvaluateList">{rows}</table>'))
        if p == BASE + "Evaluate/EvaluateCourse.aspx":
            cno = req.query.get("id", "")
            if cno not in u["current"]:
                return not_found("未选该课程")
            if req.method == "POST":
                return evaluate_submit(u, cno, req.body if isinstance(req.body, dict) else {})
            radios = "".join(f'<p>{q}</p>' + "".join(
                f'<input type="radio" name="item{k}" value="{v}"{" checked" if v == 5 else ""}>{v}'
                for v in range(5, 0, -1)) for k, q in enumerate(QUESTIONS, start=1))
            form = (f'<form name="Form1" method="post" action="./EvaluateCourse.aspx?id={cno}&amp;'
                    f'type={req.query.get("type", "1")}" id="Form1">'
                    f'<input type="hidden" name="__VIEWSTATE" value="{viewstate(u, cno)}">'
                    f'<input type="hidden" name="courseId" value="{cno}">{radios}'
                    '<p>优点</p><textarea name="tbMerit"></textarea><p>不足</p><textarea name="tbFlaw"></textarea>'
                    '<input type="submit" name="btnSubmit" value="提交"></form>')
            return hr(page("课程评估", f'<h3>{escape(cat[cno]["className"])}</h3>{form}'))
    return not_found()


def evaluate_submit(u, cno, f):
    problems = []
    if f.get("__VIEWSTATE") != viewstate(u, cno):
        problems.append("__VIEWSTATE无效")
    scores = {}
    for k in range(1, len(QUESTIONS) + 1):
        v = str(f.get(f"item{k}", ""))
        if v not in ("1", "2", "3", "4", "5"):
            problems.append(f"item{k}未填写")
        scores[f"item{k}"] = v
    for k in ("tbMerit", "tbFlaw"):
        if not str(f.get(k, "")).strip():
            problems.append(k + "不能为空")
    if problems:
        return hr(page("评估失败", "<p>评估失败：" + escape("；".join(problems)) + "</p>"), 400)
    if cno not in u["evaluated"]:
        u["evaluated"].append(cno)
    u["evals"][cno] = dict(scores, tbMerit=f["tbMerit"], tbFlaw=f["tbFlaw"])
    return hr(page("评估成功", f"<p>{escape(S['catalog'][cno]['className'])}评估提交成功</p>"))


# ---------- www.cas.cn and the institutes ----------

def cas_directory(req):
    if req.path == "/":
        return hr(page("中国科学院", '<a href="http://www.cas.cn/zz/">组织机构</a>'))
    if req.path not in ("/zz", "/zz/index.html"):
        return not_found()
    d = S["cas"]["directory"]

    def links(lst):
        return "".join(f'<li><a href="{url}" target="_blank">{escape(name)}</a></li>' for name, url in lst)
    return hr(page("组织机构", '<div class="nav"><a href="http://www.cas.cn/">首页</a>'
                             '<a href="http://www.cas.cn/zz/">组织机构</a></div>'
                             f'<div id="twoo_con1"><h3>北京地区</h3><ul>{links(d["beijing"])}</ul></div>'
                             f'<div id="twoo_con2"><h3>京外地区</h3><ul>{links(d["outside"])}</ul></div>'))


def institute(req, host):
    inst, p, size = S["cas"]["institutes"][host], req.path, S["cas"]["pageSize"]
    items = inst["items"]
    pages = max(1, math.ceil(len(items) / size))
    if p in ("/", "/index.html"):
        tz = f'<a href="{inst["tzgg"]}">通知公告</a>' if inst["tzgg"] else ""
        return hr(page(inst["name"], f'<h1>{inst["name"]}</h1><div class="nav"><a href="./xwdt/">新闻动态</a>'
                                     f'{tz}<a href="./kyjz/">科研进展</a></div>'))
    if not inst["tzgg"]:
        return not_found()
    m = re.fullmatch(r"/tzgg(?:/index(?:_([1-9]\d*))?\.html)?", p)
    if m:
        n = int(m.group(1) or 0)
        if n >= pages:
            return not_found()
        lis = "".join(f'<li><span>{x["date"]}</span><a href="./{x["date"][:7].replace("-", "")}/'
                      f't{x["date"].replace("-", "")}_{x["id"]}.html" target="_blank" title="{escape(x["title"])}">'
                      f'{escape(x["title"])}</a></li>' for x in items[n * size:(n + 1) * size])
        pager = "".join(f'<a href="{"index.html" if i == 0 else f"index_{i}.html"}">{i + 1}</a>' for i in range(pages))
        return hr(page("通知公告", f'<h2>通知公告</h2><ul class="list">{lis}</ul>'
                                   f'<div class="pager">共{pages}页 {pager}</div>'))
    m = re.fullmatch(r"/tzgg/(\d{6})/t(\d{8})_(\d+)\.html", p)
    x = m and next((x for x in items if x["id"] == int(m.group(3)) and x["date"].replace("-", "") == m.group(2)
                    and m.group(2).startswith(m.group(1))), None)
    if not x:
        return not_found()
    paras = "".join(f"<p>{escape(t)}</p>" for t in x["paras"])
    return hr(page(x["title"], f'<h2>{escape(x["title"])}</h2><div class="info">发布时间：{x["date"]}　来源：'
                               f'{inst["name"]}</div><div class="TRS_Editor">{paras}</div>'))


# ---------- HTTP plumbing ----------

def norm_path(path):
    segs = []
    for s in path.split("/"):
        if s == "..":
            segs = segs[:-1]
        elif s not in ("", "."):
            segs.append(s)
    return "/" + "/".join(segs)


def parse_body(raw, ctype):
    text = raw.decode("utf-8", "replace")
    if not text.strip():
        return {}
    if "json" in ctype or text.lstrip()[0] in "{[":
        try:
            return json.loads(text)
        except ValueError:
            pass
    if "x-www-form-urlencoded" in ctype or "=" in text:
        return {k: v[0] if len(v) == 1 else v for k, v in parse_qs(text, keep_blank_values=True).items()}
    return text


class Req:
    pass


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "UcaserStub/1.0"
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s\n" % (fmt % args))

    def read_raw(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            raw = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if not n:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return raw
                raw += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def dispatch(self):
        u = urlsplit(self.path)
        req = Req()
        req.method, req.url = self.command, self.path
        req.host = (u.hostname if u.scheme else self.headers.get("Host", "").split(":")[0]).lower()
        req.path = norm_path(u.path)
        req.query = parse_body(u.query.encode(), "x-www-form-urlencoded") if u.query else {}
        req.body = parse_body(self.read_raw(), self.headers.get("Content-Type", ""))
        req.cookies = {}
        for part in self.headers.get("Cookie", "").split(";"):
            k, eq, v = part.strip().partition("=")
            if eq:
                req.cookies[k] = v
        entry = {"method": req.method, "host": req.host, "path": req.path, "query": req.query, "body": req.body,
                 "url": req.url, "time": datetime.now().isoformat(timespec="milliseconds")}
        if not req.path.startswith("/__"):
            with LOCK:
                S["log"].append(entry)
        try:
            if req.host in (CRAWL, "127.0.0.1", "localhost"):
                resp = crawl(req)
            elif req.host == SEP:
                resp = sep(req)
            elif req.host == JWJZ:
                resp = jwjz(req)
            elif req.host == CAS:
                resp = cas_directory(req)
            elif req.host in S["cas"]["institutes"]:
                resp = institute(req, req.host)
            else:
                resp = 502, "text/plain; charset=utf-8", f"stub server does not serve host {req.host!r}".encode(), []
        except Exception:
            traceback.print_exc()
            resp = 500, "text/plain; charset=utf-8", traceback.format_exc().encode(), []
        entry["status"] = resp[0]
        self.send(*resp)

    def send(self, status, ctype, body, headers):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = dispatch

    def do_CONNECT(self):
        self.send(405, "text/plain; charset=utf-8", b"CONNECT (https) is not supported by the stub", [])
        self.close_connection = True


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=18777)
    ap.add_argument("--verbose", action="store_true", help="log every request to stderr")
    args = ap.parse_args()
    load()
    Handler.verbose = args.verbose
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stub server listening on 127.0.0.1:{args.port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
