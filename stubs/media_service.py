"""Stand-in for the tutorials service at media-service.example: the list of tutorial videos per
language (stubs/data/a/tutorials.json: language code -> [{title, topic}]) and the videos themselves
at /tutorial-video/<topic>/<language>. The videos are short PCM WAV files (stubs/data/a/tutorials/
<topic>.wav), which ExoPlayer plays under Robolectric without a codec; a language lists a topic only
when it has a video for it.
"""
import json
import os

from server import DATA, Response, file_response

HOSTS = ["media-service.example"]


def tutorials(language):
    with open(os.path.join(DATA, "a", "tutorials.json")) as handle:
        return json.load(handle).get(language, [])


def handle(request):
    if request.method not in ("GET", "HEAD"):
        return Response(405, {"error": "method_not_allowed"})
    if request.path == "/tutorials.json":
        language = request.arg("language", "en")
        return Response(200, [{"title": item["title"], "url": "/tutorial-video/%s/%s" % (item["topic"], language)}
                              for item in tutorials(language)])
    parts = request.path.strip("/").split("/")
    if len(parts) == 3 and parts[0] == "tutorial-video":
        topic, language = parts[1], parts[2]
        if any(item["topic"] == topic for item in tutorials(language)):
            return file_response(request, os.path.join(DATA, "a", "tutorials", topic + ".wav"), "audio/wav")
    return Response(404, {"error": "not_found"})
