"""Stand-in media with several tracks, for the player's audio and subtitle choices: the IPTV
provider stand-in (iptv_provider.py) answers its .mkv streams with this Matroska file.

It holds two PCM audio tracks (English, a 440 Hz tone; German, 660 Hz) and two SubRip subtitle
tracks (English, French) whose cues come from stubs/data/media_tracks/<language>.srt, with
cues for seeking. PCM and SubRip need no codec, so ExoPlayer plays it under Robolectric.
"""
import array
import math
import os
import re
import struct

from server import DATA, STATE, built_file

RATE = 8000
AUDIO = [("eng", 440), ("ger", 660)]
SUBTITLES = ["eng", "fre"]


def element(ident, payload):
    size = len(payload)
    return ident + bytes([0x01]) + size.to_bytes(7, "big") + payload


def uint(ident, value):
    return element(ident, value.to_bytes(max(1, (value.bit_length() + 7) // 8), "big"))


def tone(hz, first, frames):
    samples = array.array("h", (int(3000 * math.sin(2 * math.pi * hz * (first + i) / RATE)) for i in range(frames)))
    if struct.pack("=h", 1) != struct.pack("<h", 1):
        samples.byteswap()
    return samples.tobytes()


def cues_of(language):
    with open(os.path.join(DATA, "media_tracks", "%s.srt" % language), encoding="utf-8") as handle:
        blocks = handle.read().strip().split("\n\n")
    stamp = lambda text: sum(int(part) * unit for part, unit in zip(re.split("[:,]", text.strip()), (3600000, 60000, 1000, 1)))
    for block in blocks:
        lines = block.splitlines()
        start, end = lines[1].split("-->")
        yield stamp(start), stamp(end), "\n".join(lines[2:])


def block(track, relative, payload, flags):
    return bytes([0x80 | track]) + struct.pack(">hB", relative, flags) + payload


def matroska(seconds):
    header = element(b"\x1a\x45\xdf\xa3", uint(b"\x42\x86", 1) + uint(b"\x42\xf7", 1) + uint(b"\x42\xf2", 4) +
                     uint(b"\x42\xf3", 8) + element(b"\x42\x82", b"matroska") + uint(b"\x42\x87", 4) + uint(b"\x42\x85", 2))
    info = element(b"\x15\x49\xa9\x66", uint(b"\x2a\xd7\xb1", 1000000) + element(b"\x44\x89", struct.pack(">d", seconds * 1000.0)) +
                   element(b"\x4d\x80", b"stubs/media_tracks.py") + element(b"\x57\x41", b"stubs/media_tracks.py"))
    entries = b""
    for number, (language, _) in enumerate(AUDIO, 1):
        audio = element(b"\xe1", element(b"\xb5", struct.pack(">d", RATE)) + uint(b"\x9f", 1) + uint(b"\x62\x64", 16))
        entries += element(b"\xae", uint(b"\xd7", number) + uint(b"\x73\xc5", number) + uint(b"\x83", 2) + uint(b"\x88", int(number == 1)) +
                           element(b"\x22\xb5\x9c", language.encode()) + element(b"\x86", b"A_PCM/INT/LIT") + audio)
    for number, language in enumerate(SUBTITLES, len(AUDIO) + 1):
        entries += element(b"\xae", uint(b"\xd7", number) + uint(b"\x73\xc5", number) + uint(b"\x83", 0x11) + uint(b"\x88", 0) +
                           element(b"\x22\xb5\x9c", language.encode()) + element(b"\x86", b"S_TEXT/UTF8"))
    tracks = element(b"\x16\x54\xae\x6b", entries)
    subtitles = {language: list(cues_of(language)) for language in SUBTITLES}
    clusters = []
    for second in range(seconds):
        body = uint(b"\xe7", second * 1000)
        for tenth in range(10):
            for number, (_, hz) in enumerate(AUDIO, 1):
                body += element(b"\xa3", block(number, tenth * 100, tone(hz, (second * 10 + tenth) * RATE // 10, RATE // 10), 0x80))
        for number, language in enumerate(SUBTITLES, len(AUDIO) + 1):
            for start, end, text in subtitles[language]:
                if start // 1000 == second:
                    body += element(b"\xa0", element(b"\xa1", block(number, start - second * 1000, text.encode(), 0)) + uint(b"\x9b", end - start))
        clusters.append(element(b"\x1f\x43\xb6\x75", body))

    def cue_index(offset):
        points, position = b"", offset
        for second, cluster in enumerate(clusters):
            points += element(b"\xbb", uint(b"\xb3", second * 1000) + element(b"\xb7", uint(b"\xf7", 1) + element(b"\xf1", position.to_bytes(8, "big"))))
            position += len(cluster)
        return element(b"\x1c\x53\xbb\x6b", points)

    # The cluster positions count from the segment's content, which the cues precede; the cue
    # index's own size does not depend on the positions, which take eight bytes each.
    before = len(info) + len(tracks)
    cues = cue_index(before + len(cue_index(0)))
    return header + element(b"\x18\x53\x80\x67", info + tracks + cues + b"".join(clusters))


def mkv(request, seconds):
    stamp = max(os.path.getmtime(os.path.join(DATA, "media_tracks", "%s.srt" % language)) for language in SUBTITLES)
    path = os.path.join(STATE, "iptv", "tracks-%d-%d.mkv" % (seconds, stamp))
    return built_file(request, path, "video/x-matroska", lambda: matroska(seconds))
