"""Stand-in for the IPTV provider a user types in (an Xtream Codes panel), on the plain HTTP port.

It serves, from stubs/data/iptv/provider.json:
  - /player_api.php?username&password[&action=...]: the account (user_info, server_info) and the
    actions get_live_categories, get_vod_categories, get_series_categories, get_live_streams,
    get_vod_streams, get_series (optional category_id), get_series_info&series_id,
    get_vod_info&vod_id, get_simple_data_table&stream_id (a guide made around the current time,
    titles and descriptions in Base64, ended programmes inside the archive window marked has_archive);
  - /get.php?username&password&type=m3u_plus|m3u&output=ts|m3u8: the same catalog as an M3U playlist;
  - /playlists/<name>.m3u: plain M3U files from stubs/data/iptv/playlists/ ({base} is this server);
  - streams /live/U/P/ID.ts|.m3u8, /movie/U/P/ID.ext, /series/U/P/ID.ext,
    /timeshift/U/P/minutes/yyyy-MM-dd:HH-mm/ID.ts|.m3u8, /trailers/ID.ext, images /images/kind/ID.png;
  - the redirects listed in the data file (a load balancer's 302, keeping the query).
The valid account is demo / demo-pass (lapsed / lapsed-pass has expired); wrong credentials get
{"user_info":{"auth":0}} from the API and 401 elsewhere, as a panel answers.
Media are small generated files ExoPlayer opens without a codec: progressive URLs answer PCM WAV
(audio/wav, whatever the extension says) but .mkv ones, which answer the Matroska file of
media_tracks.py (two audio and two subtitle tracks); .m3u8 URLs answer HLS media playlists whose segments are
fragmented MP4 carrying PCM ('sowt'), live (a sliding window) or, for timeshift, the whole programme.
"""
import base64
import datetime
import json
import os
import re
import struct
import time
import zlib
from urllib.parse import urlencode

import media_tracks
from server import DATA, STATE, Response, built_file

HOSTS = [""]
IPTV = os.path.join(DATA, "iptv")
RATE = media_tracks.RATE
CHUNK = 800  # PCM frames per fMP4 sample (0.1 s)


def catalog():
    with open(os.path.join(IPTV, "provider.json")) as handle:
        return json.load(handle)


def base_url(request):
    return "http://" + (request.headers.get("Host") or "127.0.0.1:8080")


def zone(data):
    try:
        from zoneinfo import ZoneInfo
        return data["server"]["timezone"], ZoneInfo(data["server"]["timezone"])
    except Exception:  # no time zone database: report UTC
        return "UTC", datetime.timezone.utc


def user(data, name, password):
    return next((u for u in data["users"] if u["username"] == name and u["password"] == password), None)


def active(account):
    return account is not None and account["status"] == "Active"


def expiry(account):
    return int(time.time()) + account["exp_days"] * 86400


# ---- Xtream API ----------------------------------------------------------------------------

def account_info(request, data, account):
    if account is None:
        return {"user_info": {"auth": 0}}
    name, tz = zone(data)
    now = int(time.time())
    host, _, port = base_url(request)[7:].partition(":")
    return {
        "user_info": {
            "username": account["username"], "password": account["password"], "message": "", "auth": 1,
            "status": account["status"], "exp_date": str(expiry(account)), "is_trial": "0", "active_cons": "0",
            "created_at": str(now - 200 * 86400), "max_connections": str(account["max_connections"]),
            "allowed_output_formats": ["m3u8", "ts"],
        },
        "server_info": {
            "url": host, "port": port or "80", "https_port": "443", "server_protocol": "http", "rtmp_port": "0",
            "timezone": name, "timestamp_now": now,
            "time_now": datetime.datetime.fromtimestamp(now, tz).strftime("%Y-%m-%d %H:%M:%S"),
        },
    }


def image(request, kind, ident):
    return "%s/images/%s/%s.png" % (base_url(request), kind, ident)


def live_entry(request, item):
    return dict({k: item[k] for k in ("num", "name", "stream_id", "epg_channel_id", "added", "category_id",
                                      "tv_archive", "tv_archive_duration")},
                stream_type="live", stream_icon=image(request, "live", item["stream_id"]), custom_sid="",
                direct_source="")


def vod_entry(request, item):
    return dict({k: item[k] for k in ("num", "name", "stream_id", "rating", "rating_5based", "added",
                                      "category_id", "container_extension")},
                stream_type="movie", stream_icon=image(request, "movie", item["stream_id"]), custom_sid="",
                direct_source="")


def series_entry(request, item):
    return dict({k: item[k] for k in ("num", "name", "series_id", "category_id", "rating", "rating_5based",
                                      "last_modified", "plot", "genre", "releaseDate", "director", "cast",
                                      "youtube_trailer", "episode_run_time")},
                cover=image(request, "series", item["series_id"]),
                backdrop_path=[image(request, "series", item["series_id"])])


def vod_info(request, data, vod_id):
    item = next((v for v in data["vod"] if str(v["stream_id"]) == vod_id), None)
    if item is None:
        return []
    info = {k: (v.replace("{base}", base_url(request)) if isinstance(v, str) else v) for k, v in item["info"].items()}
    cover = image(request, "movie", item["stream_id"])
    info.update(name=item["name"], cover_big=cover, movie_image=cover, backdrop_path=[cover], rating=item["rating"],
                description=info["plot"], actors=info["cast"])
    return {"info": info, "movie_data": {k: item[k] for k in ("stream_id", "name", "added", "category_id",
                                                             "container_extension")}}


def series_info(request, data, series_id):
    item = next((s for s in data["series"] if str(s["series_id"]) == series_id), None)
    if item is None:
        return {"seasons": [], "info": [], "episodes": []}
    cover = image(request, "series", item["series_id"])
    episodes = {}
    for season, rows in item["seasons"].items():
        episodes[season] = [{
            "id": str(row["id"]), "episode_num": row["episode_num"], "title": row["title"],
            "container_extension": row["container_extension"], "season": int(season), "custom_sid": "",
            "added": item["last_modified"], "direct_source": "",
            "info": {"movie_image": image(request, "series", row["id"]), "plot": row["plot"],
                     "duration_secs": row["duration_secs"],
                     "duration": time.strftime("%H:%M:%S", time.gmtime(row["duration_secs"]))},
        } for row in rows]
    seasons = [{"season_number": int(s), "name": "Season %s" % s, "episode_count": len(rows), "cover": cover}
               for s, rows in item["seasons"].items()]
    info = dict(series_entry(request, item), cover=cover)
    return {"seasons": seasons, "info": info, "episodes": episodes}


def guide(data, stream_id):
    item = next((s for s in data["live"] if str(s["stream_id"]) == stream_id), None)
    if item is None:
        return {"epg_listings": []}
    _, tz = zone(data)
    now = int(time.time())
    slot = 1800
    first = now // slot * slot - 48 * slot
    rows = []
    for index in range(72):
        start, stop = first + index * slot, first + (index + 1) * slot
        title, description = data["programmes"][(start // slot + item["stream_id"]) % len(data["programmes"])]
        archived = item["tv_archive"] == 1 and stop <= now and start >= now - item["tv_archive_duration"] * 86400
        local = lambda t: datetime.datetime.fromtimestamp(t, tz).strftime("%Y-%m-%d %H:%M:%S")
        rows.append({
            "id": str(start // slot), "epg_id": item["epg_channel_id"], "channel_id": item["epg_channel_id"],
            "title": base64.b64encode(title.encode()).decode(), "lang": "en",
            "description": base64.b64encode(description.encode()).decode(),
            "start": local(start), "end": local(stop), "start_timestamp": str(start), "stop_timestamp": str(stop),
            "now_playing": 1 if start <= now < stop else 0, "has_archive": 1 if archived else 0,
        })
    return {"epg_listings": rows}


def player_api(request, data):
    account = user(data, request.arg("username"), request.arg("password"))
    action = request.arg("action")
    if not action:
        return Response(200, account_info(request, data, account))
    if not active(account):
        return Response(200, {"user_info": {"auth": 0}})
    in_category = lambda rows: [r for r in rows if not request.arg("category_id") or r["category_id"] == request.arg("category_id")]
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        section = action[4:-len("_categories")]
        return Response(200, [dict(c, parent_id=0) for c in data[section + "_categories"]])
    if action == "get_live_streams":
        return Response(200, [live_entry(request, i) for i in in_category(data["live"])])
    if action == "get_vod_streams":
        return Response(200, [vod_entry(request, i) for i in in_category(data["vod"])])
    if action == "get_series":
        return Response(200, [series_entry(request, i) for i in in_category(data["series"])])
    if action == "get_vod_info":
        return Response(200, vod_info(request, data, request.arg("vod_id")))
    if action == "get_series_info":
        return Response(200, series_info(request, data, request.arg("series_id")))
    if action == "get_simple_data_table":
        return Response(200, guide(data, request.arg("stream_id")))
    return Response(200, [])


# ---- M3U -----------------------------------------------------------------------------------

def m3u(request, data):
    account = user(data, request.arg("username"), request.arg("password"))
    if not active(account):
        return Response(401, b"", "text/plain")
    plus = request.arg("type", "m3u") == "m3u_plus"
    live_ext = "m3u8" if request.arg("output") in ("m3u8", "hls") else "ts"
    base = base_url(request)
    credentials = "%s/%s" % (account["username"], account["password"])
    names = lambda key: {c["category_id"]: c["category_name"] for c in data[key]}
    lines = ["#EXTM3U"]

    def entry(attributes, name, url):
        attrs = "".join(' %s="%s"' % (k, v) for k, v in attributes if v != "")
        lines.append("#EXTINF:-1%s,%s" % (attrs if plus else "", name))
        lines.append(url)

    groups = names("live_categories")
    for item in data["live"]:
        archive = item["tv_archive"] == 1 and item["tv_archive_duration"] > 0
        entry([("tvg-id", item["epg_channel_id"]), ("tvg-name", item["name"]),
               ("tvg-logo", image(request, "live", item["stream_id"])), ("tvg-chno", item["num"]),
               ("group-title", groups[item["category_id"]]), ("catchup", "xc" if archive else ""),
               ("catchup-days", item["tv_archive_duration"] if archive else "")],
              item["name"], "%s/live/%s/%s.%s" % (base, credentials, item["stream_id"], live_ext))
    groups = names("vod_categories")
    for item in data["vod"]:
        entry([("tvg-id", ""), ("tvg-name", item["name"]), ("tvg-logo", image(request, "movie", item["stream_id"])),
               ("group-title", groups[item["category_id"]])],
              item["name"], "%s/movie/%s/%s.%s" % (base, credentials, item["stream_id"], item["container_extension"]))
    groups = names("series_categories")
    for item in data["series"]:
        for season, rows in item["seasons"].items():
            for row in rows:
                name = "%s S%02d E%02d" % (item["name"], int(season), row["episode_num"])
                entry([("tvg-id", ""), ("tvg-name", name), ("tvg-logo", image(request, "series", item["series_id"])),
                       ("group-title", groups[item["category_id"]])],
                      name, "%s/series/%s/%s.%s" % (base, credentials, row["id"], row["container_extension"]))
    return Response(200, "\n".join(lines) + "\n", "audio/x-mpegurl",
                    {"Content-Disposition": 'attachment; filename="tv_channels_%s.m3u"' % account["username"]})


def plain_playlist(request, name):
    path = os.path.join(IPTV, "playlists", name)
    if not re.fullmatch(r"[A-Za-z0-9_-]+\.m3u8?", name) or not os.path.isfile(path):
        return Response(404, b"Not Found", "text/plain")
    with open(path) as handle:
        return Response(200, handle.read().replace("{base}", base_url(request)), "audio/x-mpegurl")


# ---- media ---------------------------------------------------------------------------------

def pcm(first_frame, frames):
    return media_tracks.tone(440, first_frame, frames)


def wav(request, data):
    seconds = data["server"]["media_seconds"]

    def build():
        body = pcm(0, RATE * seconds)
        return (b"RIFF" + struct.pack("<I", 36 + len(body)) + b"WAVEfmt " +
                struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16) + b"data" + struct.pack("<I", len(body)) + body)
    return built_file(request, os.path.join(STATE, "iptv", "tone-%d.wav" % seconds), "audio/wav", build)


def box(kind, *payload):
    body = b"".join(payload)
    return struct.pack(">I4s", 8 + len(body), kind) + body


def full_box(kind, version, flags, *payload):
    return box(kind, struct.pack(">I", version << 24 | flags), *payload)


def init_segment():
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    sound = box(b"sowt", b"\0" * 6, struct.pack(">HHHIHHHHI", 1, 0, 0, 0, 1, 16, 0, 0, RATE << 16))
    table = box(b"stbl", full_box(b"stsd", 0, 0, struct.pack(">I", 1), sound),
                *(full_box(kind, 0, 0, struct.pack(">I", 0)) for kind in (b"stts", b"stsc", b"stco")),
                full_box(b"stsz", 0, 0, struct.pack(">II", 0, 0)))
    media = box(b"mdia", full_box(b"mdhd", 0, 0, struct.pack(">IIIIHH", 0, 0, RATE, 0, 0x55C4, 0)),
                full_box(b"hdlr", 0, 0, struct.pack(">I4s12s", 0, b"soun", b""), b"Sound\0"),
                box(b"minf", full_box(b"smhd", 0, 0, struct.pack(">I", 0)),
                    box(b"dinf", full_box(b"dref", 0, 0, struct.pack(">I", 1), full_box(b"url ", 0, 1))), table))
    track = box(b"trak", full_box(b"tkhd", 0, 3, struct.pack(">IIIII8xHHHH", 0, 0, 1, 0, 0, 0, 0, 0x100, 0), matrix,
                                  struct.pack(">II", 0, 0)), media)
    movie = box(b"moov", full_box(b"mvhd", 0, 0, struct.pack(">IIIIIH10x", 0, 0, 1000, 0, 0x10000, 0x100), matrix,
                                  b"\0" * 24, struct.pack(">I", 2)),
                track, box(b"mvex", full_box(b"trex", 0, 0, struct.pack(">IIIII", 1, 1, 0, 0, 0))))
    return box(b"ftyp", b"iso6", struct.pack(">I", 0), b"iso6cmfc") + movie


def media_segment(sequence, seconds):
    frames = RATE * seconds
    header = lambda offset: box(b"moof", full_box(b"mfhd", 0, 0, struct.pack(">I", sequence + 1)), box(
        b"traf", full_box(b"tfhd", 0, 0x020018, struct.pack(">III", 1, CHUNK, CHUNK * 2)),
        full_box(b"tfdt", 1, 0, struct.pack(">Q", sequence * frames)),
        full_box(b"trun", 0, 1, struct.pack(">Ii", frames // CHUNK, offset))))
    fragment = header(len(header(0)) + 8)
    return fragment + box(b"mdat", pcm(sequence * frames, frames))


def hls(data, segments_path, first, count, ended):
    seconds = data["server"]["hls_segment_seconds"]
    lines = ["#EXTM3U", "#EXT-X-VERSION:7", "#EXT-X-TARGETDURATION:%d" % seconds, "#EXT-X-MEDIA-SEQUENCE:%d" % first,
             '#EXT-X-MAP:URI="/hls/init.mp4"']
    if ended:
        lines.insert(2, "#EXT-X-PLAYLIST-TYPE:VOD")
    for sequence in range(first, first + count):
        lines += ["#EXTINF:%d.000," % seconds, "%s/%d.m4s" % (segments_path, sequence)]
    if ended:
        lines.append("#EXT-X-ENDLIST")
    return Response(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")


def stream(request, data, kind, name, password, file_name, extra=()):
    account = user(data, name, password)
    if not active(account):
        return Response(401, b"", "text/plain")
    ident, _, extension = file_name.partition(".")
    if kind in ("live", "timeshift"):
        item = next((s for s in data["live"] if str(s["stream_id"]) == ident), None)
    elif kind == "movie":
        item = next((v for v in data["vod"] if str(v["stream_id"]) == ident), None)
    else:
        item = next((e for s in data["series"] for rows in s["seasons"].values() for e in rows if str(e["id"]) == ident), None)
    if item is None:
        return Response(404, b"", "text/plain")
    seconds = data["server"]["hls_segment_seconds"]
    if kind == "timeshift":
        minutes, stamp = extra
        _, tz = zone(data)
        try:
            start = int(datetime.datetime.strptime(stamp, "%Y-%m-%d:%H-%M").replace(tzinfo=tz).timestamp())
        except ValueError:
            return Response(400, b"", "text/plain")
        now = int(time.time())
        if item["tv_archive"] != 1 or start < now - item["tv_archive_duration"] * 86400 - 60 or start + int(minutes) * 60 > now + 60:
            return Response(404, b"", "text/plain")
        if extension == "m3u8":
            return hls(data, "/hls/%s/%s/%s" % (name, password, ident), 0, int(minutes) * 60 // seconds, True)
    elif kind == "live" and extension == "m3u8":
        return hls(data, "/hls/%s/%s/%s" % (name, password, ident), int(time.time()) // seconds - 6, 6, False)
    if extension == "mkv":
        return media_tracks.mkv(request, data["server"]["media_seconds"])
    return wav(request, data)


def png(kind, ident):
    width, height = (16, 16) if kind == "live" else (16, 24)
    colour = zlib.crc32(("%s/%s" % (kind, ident)).encode()).to_bytes(4, "big")[:3]
    chunk = lambda tag, body: struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body))
    rows = b"".join(b"\0" + colour * width for _ in range(height))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def handle(request):
    data = catalog()
    path = request.path
    if path in data["redirects"]:
        query = urlencode(request.query, doseq=True)
        return Response(302, b"", "text/plain", {"Location": data["redirects"][path] + ("?" + query if query else "")})
    if path == "/player_api.php":
        return player_api(request, data)
    if path == "/get.php":
        return m3u(request, data)
    parts = path.strip("/").split("/")
    if parts[0] == "playlists" and len(parts) == 2:
        return plain_playlist(request, parts[1])
    if parts[0] in ("live", "movie", "series") and len(parts) == 4:
        return stream(request, data, parts[0], parts[1], parts[2], parts[3])
    if parts[0] == "timeshift" and len(parts) == 6 and parts[3].isdigit():
        return stream(request, data, "timeshift", parts[1], parts[2], parts[5], (parts[3], parts[4]))
    if path == "/hls/init.mp4":
        return Response(200, init_segment(), "video/mp4")
    if parts[0] == "hls" and len(parts) == 5 and re.fullmatch(r"[0-9]{1,12}\.m4s", parts[4]):
        if not active(user(data, parts[1], parts[2])):
            return Response(401, b"", "text/plain")
        return Response(200, media_segment(int(parts[4][:-4]), data["server"]["hls_segment_seconds"]), "video/mp4")
    if parts[0] == "trailers" and len(parts) == 2 and any(str(v["stream_id"]) == parts[1].partition(".")[0] for v in data["vod"]):
        return wav(request, data)
    if parts[0] == "images" and len(parts) == 3 and re.fullmatch(r"(live|movie|series)", parts[1]) and re.fullmatch(r"[0-9]{1,12}\.png", parts[2]):
        return Response(200, png(parts[1], parts[2][:-4]), "image/png")
    return Response(404, b"Not Found", "text/plain")
