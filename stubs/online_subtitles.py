"""Stand-in for the online subtitle service behind the device backend
(device-api.example/device-api/online-subtitles/<action>, handed here by device_backend.py).

It searches the .srt files of stubs/data/subtitles/ (named "<title>.<language>.srt") for every word
of the query and answers {"results": [{"ticket", "name", "language"}]}; a ticket is bound to the
device that searched, and downloading it answers {"srt": <the file's text>}. Errors come as
{"error": code}: query_too_short (under 3 characters), rate_limited (over 10 searches a minute),
download_quota_exceeded (over 20 downloads a day), provider_unavailable (no subtitle folder).
"""
import hashlib
import os
import re
import time

from server import DATA, Response

FOLDER = os.path.join(DATA, "subtitles")
SEARCHES_PER_MINUTE = 10
DOWNLOADS_PER_DAY = 20
SEARCHES = {}   # device id -> times of its recent searches
DOWNLOADS = {}  # (device id, day) -> downloads that day


def words(text):
    return re.findall(r"[a-z0-9]+", text.lower())


def ticket(device, file_name):
    return hashlib.sha256(("%s/%s" % (device["device_id"], file_name)).encode("utf-8")).hexdigest()[:24]


def subtitle_files():
    return sorted(name for name in os.listdir(FOLDER) if name.lower().endswith(".srt"))


def search(body, device):
    query = str(body.get("query", "")).strip()
    if len(query) < 3:
        return Response(400, {"error": "query_too_short"})
    now = time.time()
    recent = [at for at in SEARCHES.get(device["device_id"], []) if now - at < 60]
    if len(recent) >= SEARCHES_PER_MINUTE:
        return Response(429, {"error": "rate_limited"})
    SEARCHES[device["device_id"]] = recent + [now]
    wanted = set(words(query))
    results = []
    for name in subtitle_files():
        title, _, language = name[:-4].rpartition(".")
        if wanted <= set(words(title or language)):
            results.append({"ticket": ticket(device, name), "name": title or language, "language": language if title else ""})
    return Response(200, {"results": results})


def download(body, device):
    wanted = str(body.get("ticket", ""))
    name = next((name for name in subtitle_files() if ticket(device, name) == wanted), None)
    if name is None:
        return Response(404, {"error": "not_found"})
    day = (device["device_id"], time.strftime("%Y-%m-%d", time.gmtime()))
    if DOWNLOADS.get(day, 0) >= DOWNLOADS_PER_DAY:
        return Response(429, {"error": "download_quota_exceeded"})
    DOWNLOADS[day] = DOWNLOADS.get(day, 0) + 1
    with open(os.path.join(FOLDER, name), encoding="utf-8") as handle:
        return Response(200, {"srt": handle.read()})


def handle(action, body, device):
    if not os.path.isdir(FOLDER):
        return Response(503, {"error": "provider_unavailable"})
    if action == "search":
        return search(body, device)
    if action == "download":
        return download(body, device)
    return Response(404, {"error": "unknown_action"})
