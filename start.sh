#!/usr/bin/env bash
# Starts the vendor API stand-in, launches the app under Robolectric (example/StartApp.kt) against
# it, which writes target/start.png, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
python3 stubs/server.py --port 0 > target/stand-in.log &
server=$!
trap 'kill $server' EXIT
until grep -q listening target/stand-in.log 2>/dev/null; do sleep 0.1; done
mvn -B -q test -Dtest.sources=example -Dtest=StartApp -Dqcheckv.server="$(head -1 target/stand-in.log | sed 's/listening on //')"
echo "screen: target/start.png"
