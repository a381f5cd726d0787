#!/usr/bin/env bash
# Stands in for the store's server: prepares target/stub/ (self-signed cert+key, truststore.p12
# with password "changeit", JDK hosts file), then runs the stub server around CMD.
# Usage: bash stubs/serve.sh [CMD ARGS...]  (no CMD: run the server in the foreground)
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=$ROOT/target/stub
NAMES="api.example catalog.example appstore-api.example backend.example api.appstore.example server.appstore.example appstore.example localhost"
mkdir -p "$D" || exit 1
if [ ! -s "$D/cert.pem" ] || [ ! -s "$D/key.pem" ]; then
  SAN=$(printf 'DNS:%s,' $NAMES)IP:127.0.0.1
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.example -addext "subjectAltName=$SAN" \
    -keyout "$D/key.pem" -out "$D/cert.pem" 2>/dev/null || { echo "serve.sh: openssl failed" >&2; exit 1; }
  rm -f "$D/truststore.p12"
fi
if [ ! -s "$D/truststore.p12" ]; then
  keytool -importcert -storetype PKCS12 -noprompt -alias stub-server -file "$D/cert.pem" \
    -keystore "$D/truststore.p12" -storepass changeit >/dev/null 2>&1 || { echo "serve.sh: keytool failed" >&2; exit 1; }
fi
[ -s "$D/hosts" ] || echo "127.0.0.1 $NAMES" > "$D/hosts"

SERVER=(python3 "$ROOT/stubs/server/server.py" "$D/cert.pem" "$D/key.pem")
[ $# -eq 0 ] && exec "${SERVER[@]}"

up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
PID=
if ! up; then
  "${SERVER[@]}" >"$D/server.log" 2>&1 &
  PID=$!
  trap 'kill "$PID" 2>/dev/null; wait "$PID" 2>/dev/null' EXIT
  for _ in $(seq 100); do
    up && break
    kill -0 "$PID" 2>/dev/null || { cat "$D/server.log" >&2; exit 1; }
    sleep 0.1
  done
  up || { echo "serve.sh: server did not start, see $D/server.log" >&2; exit 1; }
fi
"$@"
exit $?
