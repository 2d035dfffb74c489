"""Stand-in for the device backend (the licence server) at device-service.example and
device-api.example: it registers devices and answers their status, but never activates one.

Every device stays "inactive": activation, transfer, redeem, reseller codes and recovery of an
earlier installation are refused. Devices live in stubs/state/devices.json; the playlists a device
is assigned come from stubs/data/device_playlists.json (by MAC, "*" for every device).
"""
import json
import os
import secrets
import threading
import uuid

from server import DATA, STATE, Response

HOSTS = ["device-service.example", "device-api.example"]
LOCK = threading.Lock()
DEVICES = os.path.join(STATE, "devices.json")
RESTORE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"


def load_devices():
    try:
        with open(DEVICES) as handle:
            return json.load(handle)
    except (OSError, ValueError):
        return {}


def save_devices(devices):
    with open(DEVICES, "w") as handle:
        json.dump(devices, handle, indent=1)


def refusal(status, error, code=None):
    body = {"error": error}
    if code:
        body["error_code"] = code
    return Response(status, body)


def status_body(device):
    return {
        "status": "inactive", "expires": "", "mac": device["mac"], "device_key": device["device_key"],
        "restore_key": device["restore_key"], "content_scope": device["device_id"],
    }


def authorised(devices, body):
    device = devices.get(str(body.get("device_id", "")))
    if device is None or not secrets.compare_digest(device["token"], str(body.get("token", ""))):
        return None
    return device


def register(body):
    if body.get("legacy_recovery"):
        return refusal(403, "Recovery of an earlier installation is not available for this device", "RECOVERY_REFUSED")
    devices = load_devices()
    device_id = str(body.get("device_id") or uuid.uuid4())
    try:
        uuid.UUID(device_id)
    except ValueError:
        return refusal(400, "Invalid device id")
    known = devices.get(device_id)
    if known is not None and not secrets.compare_digest(known["token"], str(body.get("token", ""))):
        return refusal(409, "Device id already registered")
    mac = str(body.get("mac") or "").upper() or ":".join("%02X" % secrets.randbelow(256) for _ in range(6))
    device = known or {
        "device_id": device_id,
        "token": str(body.get("token") or secrets.token_hex(32)),
        "mac": mac,
        "device_key": "%06d" % secrets.randbelow(1000000),
        "restore_key": "".join(secrets.choice(RESTORE_ALPHABET) for _ in range(8)),
        "presence": 0,
    }
    devices[device_id] = device
    save_devices(devices)
    return Response(200, dict(status_body(device), device_id=device_id, device_token=device["token"]))


def assigned_playlists(device):
    try:
        with open(os.path.join(DATA, "device_playlists.json")) as handle:
            table = json.load(handle)
    except (OSError, ValueError):
        return []
    return table.get(device["mac"], table.get("*", []))


def handle(request):
    if request.method != "POST" or not request.path.startswith("/device-api/"):
        return refusal(404, "Not found")
    action = request.path[len("/device-api/"):]
    body = request.json()
    if not isinstance(body, dict):
        return refusal(400, "Invalid JSON")
    with LOCK:
        if action == "register":
            return register(body)
        devices = load_devices()
        device = authorised(devices, body)
        if device is None:
            return refusal(401, "Device not registered", "DEVICE_NOT_FOUND")
        if action in ("status", "heartbeat"):
            reply = status_body(device)
            if action == "heartbeat" and body.get("online"):
                device["presence"] = device.get("presence", 0) + 1
                reply["presence_stamp"] = "%s-%d" % (device["device_id"][:8], device["presence"])
                save_devices(devices)
            return Response(200, reply)
        if action == "playlists":
            return Response(200, assigned_playlists(device))
        if action == "sources-backup":
            device["sources_backup"] = body.get("playlists", [])
            save_devices(devices)
            return Response(200, {"success": True, "snapshot_hash": body.get("snapshot_hash", "")})
        if action == "state-backup":
            device["state_backup"] = {"scope": body.get("state_scope"), "raw": body.get("state_raw")}
            save_devices(devices)
            return Response(200, {"success": True, "state_hash": body.get("state_hash", "")})
        if action.startswith("online-subtitles/"):
            import online_subtitles
            return online_subtitles.handle(action[len("online-subtitles/"):], body, device)
        if action == "redeem":
            return refusal(403, "Activation codes are not accepted for this device", "CODE_REFUSED")
        if action == "reseller-transfer-code":
            return refusal(403, "Reseller transfer codes are not available for this device", "RESELLER_REFUSED")
        if action == "transfer":
            return refusal(403, "Transfer refused", "TRANSFER_REFUSED")
    return refusal(404, "Unknown action")
