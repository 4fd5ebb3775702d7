#!/bin/sh
# Stops the servers stubs/start-servers.sh started, by the process ids they recorded.
cd "$(dirname "$0")/.."
OUT=$(pwd)/target/stub-servers
for f in "$OUT/accountapi.pid" "$OUT/prosody-data/prosody.pid"; do
  if [ -f "$f" ]; then kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; fi
done
exit 0
