#!/usr/bin/env bash
# Starts the app as Android would (MainActivity from the manifest's launcher entry) under
# Robolectric, with the stand-in servers of stubs/ running on this machine; presses the D-pad keys
# given (KeyEvent names without KEYCODE_), then prints the text on screen. Where Robolectric can
# draw (x86_64) it also writes a screenshot to target/screen.png.
# Usage: bash start.sh [KEY ...]      e.g. bash start.sh DPAD_DOWN DPAD_CENTER
set -euo pipefail
cd "$(dirname "$0")"
keys=$(IFS=,; echo "$*")
graphics=""
if [ "$(uname -m)" = x86_64 ]; then graphics="-Drobolectric.graphicsMode=NATIVE"; fi
rm -f target/screen.txt target/screen.png
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dapp.args="$graphics -Dapp.keys=$keys"
cat target/screen.txt
if [ -f target/screen.png ]; then echo "Screenshot: target/screen.png"; fi
