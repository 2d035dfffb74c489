"""Stand-in for the home screen's outside services, answering from stubs/data/home/:
  - service.example, the app-update service: GET /device-api/app-updates?package=P gives the
    manifest of P's releases ({"apk": {versionCode, versionName, packageName, url, sha256, notes,
    notes_i18n}}; {} when none), GET /device-api/app-updates/files/<file> the release's APK. The APK
    is a real one the stand-in builds from app_updates.json when it starts: a manifest-only package
    made with aapt, signed with jarsigner by a release key it keeps in stubs/state/home/
    (keytool); the manifest names its SHA-256.
  - photon.komoot.io, the city search: GET /api/?q=&limit= gives a GeoJSON FeatureCollection of
    the places in cities.json whose name starts with the query (case-insensitive).
  - api.met.no, the forecast: GET /weatherapi/locationforecast/2.0/compact?lat=&lon= gives the
    compact forecast of forecasts.json's place at those coordinates (to 4 decimals), its hourly
    steps timed from the current hour; 403 without a User-Agent, 404 for a place it has no data for.
"""
import datetime
import hashlib
import json
import os
import subprocess
import tempfile
import threading

from server import DATA, STATE, Response, file_response

HOSTS = ["service.example", "photon.komoot.io", "api.met.no"]
HOME = os.path.join(DATA, "home")
BUILT = os.path.join(STATE, "home")
KEYSTORE = os.path.join(BUILT, "update-signing.p12")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LOCK = threading.Lock()
APKS = {}  # file name -> path of the built APK, or the error that stopped its build


def data(name):
    with open(os.path.join(HOME, name)) as handle:
        return json.load(handle)


# ---- app updates ------------------------------------------------------------------------------

def run(*command):
    subprocess.run(command, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE, timeout=120)


def build_apk(package, release):
    """A real, minimal APK: the manifest with the release's package and version, signed (JAR
    signature) by the stand-in's release key."""
    target = os.path.join(BUILT, release["file"])
    spec = json.dumps([package, release["versionCode"], release["versionName"]])
    if os.path.isfile(target) and os.path.isfile(target + ".spec") and open(target + ".spec").read() == spec:
        return target
    if not os.path.isfile(KEYSTORE):
        run("keytool", "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", "changeit",
            "-keypass", "changeit", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
            "-dname", "CN=Stand-in release key")
    with tempfile.TemporaryDirectory() as work:
        manifest = os.path.join(work, "AndroidManifest.xml")
        with open(manifest, "w") as handle:
            handle.write(
                '<?xml version="1.0" encoding="utf-8"?>\n'
                '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"'
                ' android:versionCode="%d" android:versionName="%s">\n'
                '  <uses-sdk android:minSdkVersion="23"/>\n'
                '  <application android:hasCode="false"/>\n'
                '</manifest>\n' % (package, release["versionCode"], release["versionName"]))
        unsigned = os.path.join(work, "unsigned.apk")
        run("aapt", "package", "-f", "-M", manifest, "-I", FRAMEWORK, "-F", unsigned)
        run("jarsigner", "-keystore", KEYSTORE, "-storepass", "changeit", "-sigalg", "SHA256withRSA",
            "-digestalg", "SHA-256", unsigned, "release")
        os.replace(unsigned, target)
    with open(target + ".spec", "w") as handle:
        handle.write(spec)
    return target


def build_all():
    """Runs with LOCK taken at start-up, so update requests wait until the releases are built."""
    try:
        os.makedirs(BUILT, exist_ok=True)
        for package, channels in data("app_updates.json")["packages"].items():
            release = channels.get("apk")
            if release:
                try:
                    APKS[release["file"]] = build_apk(package, release)
                except (OSError, subprocess.SubprocessError) as error:
                    APKS[release["file"]] = error
    finally:
        LOCK.release()


def sha256(path):
    digest = hashlib.sha256()
    with open(path, "rb") as handle:
        for block in iter(lambda: handle.read(65536), b""):
            digest.update(block)
    return digest.hexdigest()


def update_manifest(request):
    channels = data("app_updates.json")["packages"].get(request.arg("package"), {})
    manifest = {}
    with LOCK:
        for channel, release in channels.items():
            entry = {"versionCode": release["versionCode"], "versionName": release["versionName"],
                     "packageName": request.arg("package"), "notes": release.get("notes", ""),
                     "notes_i18n": release.get("notes_i18n", {})}
            if channel == "apk":
                built = APKS.get(release["file"])
                if not isinstance(built, str):
                    return Response(503, {"error": "release not built: %s" % built})
                entry["url"] = "https://%s/device-api/app-updates/files/%s" % (request.host, release["file"])
                entry["sha256"] = sha256(built)
            else:
                entry["url"] = release["url"]
            manifest[channel] = entry
    return Response(200, manifest)


def update_file(request, name):
    with LOCK:
        built = APKS.get(name)
    if not isinstance(built, str):
        return Response(404, {"error": "not_found"})
    return file_response(request, built, "application/vnd.android.package-archive")


# ---- weather ----------------------------------------------------------------------------------

def cities(request):
    query = request.arg("q").strip().lower()
    limit = int(request.arg("limit", "10") or 10)
    if not query:
        return Response(400, {"message": "missing search term 'q'"})
    features = [{
        "type": "Feature",
        "geometry": {"type": "Point", "coordinates": [city["lon"], city["lat"]]},
        "properties": {"name": city["name"], "state": city["state"], "country": city["country"],
                       "osm_key": "place", "osm_value": "city", "type": "city"},
    } for city in data("cities.json") if city["name"].lower().startswith(query)]
    return Response(200, {"type": "FeatureCollection", "features": features[:limit]})


def forecast(request):
    if not request.headers.get("User-Agent"):
        return Response(403, {"error": "a User-Agent is required"})
    try:
        lat, lon = round(float(request.arg("lat")), 4), round(float(request.arg("lon")), 4)
    except ValueError:
        return Response(400, {"error": "lat and lon are required"})
    place = next((p for p in data("forecasts.json")["places"] if round(p["lat"], 4) == lat and round(p["lon"], 4) == lon), None)
    if place is None:
        return Response(404, {"error": "no forecast for this place"})
    hour = datetime.datetime.now(datetime.timezone.utc).replace(minute=0, second=0, microsecond=0)
    series = []
    for index, step in enumerate(place["steps"]):
        entry = {"time": (hour + datetime.timedelta(hours=index)).strftime("%Y-%m-%dT%H:%M:%SZ"),
                 "data": {"instant": {"details": {"air_temperature": step["temperature"]}}}}
        if step.get("symbol_1h"):
            entry["data"]["next_1_hours"] = {"summary": {"symbol_code": step["symbol_1h"]}}
        if step.get("symbol_6h"):
            entry["data"]["next_6_hours"] = {"summary": {"symbol_code": step["symbol_6h"]}}
        series.append(entry)
    return Response(200, {
        "type": "Feature",
        "geometry": {"type": "Point", "coordinates": [lon, lat, place["altitude"]]},
        "properties": {"meta": {"updated_at": hour.strftime("%Y-%m-%dT%H:%M:%SZ"), "units": {"air_temperature": "celsius"}},
                       "timeseries": series},
    })


def handle(request):
    if request.method != "GET":
        return Response(405, {"error": "method not allowed"})
    if request.host == "service.example":
        if request.path == "/device-api/app-updates":
            return update_manifest(request)
        if request.path.startswith("/device-api/app-updates/files/"):
            return update_file(request, request.path.rsplit("/", 1)[1])
    elif request.host == "photon.komoot.io" and request.path == "/api/":
        return cities(request)
    elif request.host == "api.met.no" and request.path == "/weatherapi/locationforecast/2.0/compact":
        return forecast(request)
    return Response(404, {"error": "not_found"})


LOCK.acquire()
threading.Thread(target=build_all, daemon=True).start()
