"""Stand-in for the device backend (the licence server) at device-service.example and
device-api.example: it registers devices and answers their status, but never activates one.

Every device stays "inactive": activation, transfer, redeem, reseller codes and recovery of an
earlier installation are refused (each with the error the app maps). Devices live in
stubs/state/devices.json. What the panel assigns a device comes from stubs/data/a/device_playlists.json,
by MAC ("*" for every other device): "playlists" (the panel's list, answered to the playlists action)
and "content" (sources moved to the device at a content epoch, sent with its status until the device
reports that epoch). "{provider}" in a URL is the IPTV provider stand-in on this machine.
"""
import hashlib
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


def content_scope(device):
    # The scope the device's saved state is backed up under: 64 hex characters, fixed per device.
    return hashlib.sha256(("scope:" + device["device_id"]).encode()).hexdigest()


def assignment(device):
    """The device's entry of the data file, with the provider's address put into its URLs."""
    try:
        with open(os.path.join(DATA, "a", "device_playlists.json")) as handle:
            text = handle.read()
    except OSError:
        return {}
    provider = "http://%s:8080" % os.environ.get("STUBS_ADDRESS", "127.0.0.1")
    table = json.loads(text.replace("{provider}", provider))
    return table.get(device["mac"], table.get("*", {}))


def status_body(device, request=None):
    body = {
        "status": "inactive", "expires": "", "activated_at": "", "mac": device["mac"],
        "device_key": device["device_key"], "restore_key": device["restore_key"],
        "content_scope": content_scope(device), "recovery_bound": bool(device.get("recovery_binding")),
    }
    content = assignment(device).get("content")
    try:
        known_epoch = int((request or {}).get("content_epoch") or 0)
    except (TypeError, ValueError):
        known_epoch = 0
    if content and content["epoch"] > known_epoch:
        body.update(playlists=content["sources"], content_epoch=content["epoch"], content_reason=content.get("reason", ""))
    return body


def authorised(devices, body):
    device = devices.get(str(body.get("device_id", "")))
    if device is None or not secrets.compare_digest(device["token"], str(body.get("token", ""))):
        return None
    return device


def recover(devices, legacy):
    """Registration with an earlier installation's MAC, Device Key and Restore Key: refused."""
    mac = str(legacy.get("mac", "")).strip().upper()
    device_key = str(legacy.get("device_key", "")).strip()
    restore_key = str(legacy.get("restore_key", "")).strip().upper()
    for device in devices.values():
        if device["mac"] == mac and device["device_key"] == device_key and device["restore_key"] == restore_key:
            return refusal(403, "This installation has no activation to recover", "RECOVERY_REFUSED")
    return refusal(404, "No earlier installation matches these details", "RECOVERY_NOT_FOUND")


def register(body):
    devices = load_devices()
    if isinstance(body.get("legacy_recovery"), dict):
        return recover(devices, body["legacy_recovery"])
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
    if body.get("recovery_binding"):
        device["recovery_binding"] = str(body["recovery_binding"])
    devices[device_id] = device
    save_devices(devices)
    return Response(200, dict(status_body(device, body), device_id=device_id, device_token=device["token"]))


def transfer(devices, device, body):
    """Moving an activation from the device that holds a Restore Key: refused, as no device here is active."""
    restore_key = str(body.get("restore_key", "")).strip().upper()
    if not body.get("request_id"):
        return refusal(400, "Missing request id")
    source = next((other for other in devices.values() if other["restore_key"] == restore_key), None)
    source_mac = str(body.get("source_mac", "")).strip().upper()
    if source is None or (source_mac and source["mac"] != source_mac):
        return refusal(400, "Unknown Restore Key", "INVALID_RESTORE_KEY")
    if source["device_id"] == device["device_id"]:
        return refusal(409, "The Restore Key belongs to this device", "TRANSFER_CONFLICT")
    return refusal(403, "The device of this Restore Key has no activation to transfer", "SOURCE_NOT_ACTIVE")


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
            reply = status_body(device, body)
            if action == "heartbeat" and "online" in body:
                device["online"] = bool(body["online"])
                if device["online"]:
                    device["presence"] = device.get("presence", 0) + 1
                    reply["presence_stamp"] = "%s-%d" % (device["device_id"][:8], device["presence"])
                save_devices(devices)
            return Response(200, reply)
        if action == "playlists":
            return Response(200, assignment(device).get("playlists", []))
        if action == "sources-backup":
            device["sources_backup"] = body.get("playlists", [])
            save_devices(devices)
            return Response(200, {"success": True, "snapshot_hash": body.get("snapshot_hash", "")})
        if action == "state-backup":
            if body.get("state_scope") != content_scope(device):
                return refusal(409, "State scope does not belong to this device", "SCOPE_MISMATCH")
            raw = str(body.get("state_raw", ""))
            if hashlib.sha256(raw.encode()).hexdigest() != body.get("state_hash"):
                return refusal(400, "State hash does not match", "STATE_HASH_MISMATCH")
            device["state_backup"] = {"scope": body["state_scope"], "raw": raw}
            save_devices(devices)
            return Response(200, {"success": True, "state_hash": body["state_hash"]})
        if action.startswith("online-subtitles/"):
            import online_subtitles
            return online_subtitles.handle(action[len("online-subtitles/"):], body, device)
        if action == "redeem":
            return refusal(403, "Activation codes are not accepted for this device", "CODE_REFUSED")
        if action == "reseller-transfer-code":
            return refusal(403, "Reseller transfer codes are only issued to activated devices", "RESELLER_REFUSED")
        if action == "transfer":
            return transfer(devices, device, body)
    return refusal(404, "Unknown action")
