#!/usr/bin/env python3
"""Stand-in servers for the outside services the app calls, run on this machine.

This is not the real backend: it is a small replacement for tries and tests. One process serves
  - HTTPS on 127.0.0.1:443 for the fixed host names the app calls (device backend, app updates,
    tutorials, weather), picked by the Host header; the JVM reaches them through stubs/hosts
    (-Djdk.net.hosts.file) and trusts stubs/tls/truststore.p12;
  - HTTP on 127.0.0.1:8080 for the IPTV provider a user types in (http://127.0.0.1:8080).
Each service is a module beside this file with HOSTS (host names it answers; "" for the plain HTTP
port) and handle(request) -> Response. State that a service keeps lives in stubs/state/ (not tracked).

Usage: python3 stubs/server.py [--address 127.0.0.1] [--https-port 443] [--http-port 8080]
(Another loopback address lets two checkouts run their stand-ins side by side; their hosts file
must then name that address.)
"""
import argparse
import importlib
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
STATE = os.path.join(HERE, "state")
SERVICES = ["device_backend", "iptv_provider", "home_services", "media_service"]


class Request:
    def __init__(self, method, host, path, query, headers, body):
        self.method, self.host, self.path, self.query, self.headers, self.body = method, host, path, query, headers, body

    def arg(self, name, default=""):
        return self.query.get(name, [default])[0]

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8") or "{}")
        except ValueError:
            return None


class Response:
    def __init__(self, status=200, body=b"", content_type="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.status, self.body, self.content_type, self.headers = status, body, content_type, headers or {}


def file_response(request, path, content_type):
    """Serves a data file, honouring a single byte range as media players ask for one."""
    if not os.path.isfile(path):
        return Response(404, {"error": "not_found"})
    with open(path, "rb") as handle:
        data = handle.read()
    ranged = request.headers.get("Range", "")
    if ranged.startswith("bytes="):
        first, _, last = ranged[6:].split(",")[0].partition("-")
        start = int(first) if first else max(0, len(data) - int(last))
        end = int(last) if first and last else len(data) - 1
        if start >= len(data):
            return Response(416, b"", content_type, {"Content-Range": "bytes */%d" % len(data)})
        end = min(end, len(data) - 1)
        return Response(206, data[start:end + 1], content_type,
                        {"Content-Range": "bytes %d-%d/%d" % (start, end, len(data)), "Accept-Ranges": "bytes"})
    return Response(200, data, content_type, {"Accept-Ranges": "bytes"})


def built_file(request, path, content_type, build):
    """Serves the media file at path (under STATE), writing build()'s bytes there first when it is missing."""
    if not os.path.isfile(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path + ".tmp", "wb") as handle:
            handle.write(build())
        os.replace(path + ".tmp", path)
    return file_response(request, path, content_type)


def load_services():
    sys.path.insert(0, HERE)
    routes = {}
    for name in SERVICES:
        try:
            module = importlib.import_module(name)
        except ModuleNotFoundError as error:
            if error.name != name:
                raise
            continue
        for host in module.HOSTS:
            routes[host] = module.handle
    return routes


def make_handler(routes, secure):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            if os.environ.get("STUBS_LOG"):
                sys.stderr.write("%s %s\n" % (self.headers.get("Host", ""), fmt % args))

        def serve(self):
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length) if length else b""
            host = (self.headers.get("Host") or "").split(":")[0].lower() if secure else ""
            parts = urlsplit(self.path)
            handle = routes.get(host)
            if handle is None:
                response = Response(404, {"error": "unknown_host"})
            else:
                try:
                    response = handle(Request(self.command, host, parts.path, parse_qs(parts.query), self.headers, body))
                except Exception as error:  # a fault in a stand-in answers 500, as a server would
                    response = Response(500, {"error": "server_error", "detail": str(error)})
            self.send_response(response.status)
            self.send_header("Content-Type", response.content_type)
            self.send_header("Content-Length", str(len(response.body)))
            for key, value in response.headers.items():
                self.send_header(key, value)
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(response.body)

        do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = serve

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--address", default=os.environ.get("STUBS_ADDRESS", "127.0.0.1"))
    parser.add_argument("--https-port", type=int, default=int(os.environ.get("STUBS_HTTPS_PORT", 443)))
    parser.add_argument("--http-port", type=int, default=int(os.environ.get("STUBS_HTTP_PORT", 8080)))
    options = parser.parse_args()
    os.environ["STUBS_ADDRESS"] = options.address
    os.makedirs(STATE, exist_ok=True)
    routes = load_services()
    secure = ThreadingHTTPServer((options.address, options.https_port), make_handler(routes, True))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "tls", "stub-cert.pem"), os.path.join(HERE, "tls", "stub-key.pem"))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    plain = ThreadingHTTPServer((options.address, options.http_port), make_handler(routes, False))
    for server in (secure, plain):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stubs: https on %s:%d, http on %s:%d" % (options.address, options.https_port, options.address, options.http_port), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
