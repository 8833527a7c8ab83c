#!/usr/bin/env bash
# Starts the stand-in servers and waits until they answer: a throwaway PostgreSQL cluster on
# 127.0.0.1:5433 (made fresh each time) and server.js (parse-server and the config server) on
# localhost:1337. "stubs/start.sh stop" stops both; "stubs/start.sh CMD..." runs CMD between
# start and stop and exits with its status. Run as root: postgres runs as its own user.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${STUBS_DATA:-/tmp/shotous-stubs}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)

stop() {
  [ -f "$data/server.pid" ] && kill "$(cat "$data/server.pid")" 2>/dev/null || true
  [ -d "$data/pg" ] && runuser -u postgres -- "$pgbin/pg_ctl" -D "$data/pg" -m fast stop >/dev/null 2>&1 || true
  rm -f "$data/server.pid"
}

stop
[ "${1:-}" = stop ] && exit 0

rm -rf "$data"
mkdir -p "$data"
chown postgres "$data"
runuser -u postgres -- "$pgbin/initdb" -D "$data/pg" -A trust -U postgres >/dev/null
runuser -u postgres -- "$pgbin/pg_ctl" -D "$data/pg" -l "$data/pg.log" -w \
  -o "-h 127.0.0.1 -p 5433 -k $data" start >/dev/null

[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
# parse-server keeps its files and logs under the working folder.
(cd "$data" && exec nohup node "$here/server.js" > "$data/server.log" 2>&1) &
echo $! > "$data/server.pid"

for _ in $(seq 60); do
  if curl -sf http://localhost:1337/parse/health >/dev/null; then
    echo "stand-ins are up (log: $data/server.log)"
    [ $# -eq 0 ] && exit 0
    set +e
    "$@"
    rc=$?
    stop
    exit $rc
  fi
  sleep 1
done
cat "$data/server.log" >&2
exit 1
