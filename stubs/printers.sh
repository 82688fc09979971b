#!/usr/bin/env bash
# Stand-in for the real label printers (Zebra/Argox on USB or the network):
# a local CUPS with raw queues whose socket:// devices are socat listeners
# that append every byte they receive to a file. That file is the "printer".
# Idempotent: re-run it any time (e.g. after cupsd or socat were killed).
# Usage: [GPP_PRINTER_OUT=/dir] bash stubs/printers.sh
set -euo pipefail
OUT=$(realpath -m "${GPP_PRINTER_OUT:-/var/tmp/gpp-printers}")
QUEUES=("GPP-Label-1:9101" "GPP-Label-2:9102")

missing=()
for p in cups cups-bsd socat; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
fi

# No systemd here: cupsd daemonizes itself.
if ! lpstat -r 2>/dev/null | grep -q 'is running'; then
  pgrep -x -r R,S,D cupsd >/dev/null || cupsd   # a killed one may linger as a zombie
  for _ in $(seq 50); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 0.2; done
  lpstat -r | grep -q 'is running' || { echo "cupsd did not start" >&2; exit 1; }
fi

mkdir -p "$OUT"
for q in "${QUEUES[@]}"; do
  name=${q%%:*} port=${q##*:}
  # Raw queue (no driver): CUPS 2.4 warns that raw is deprecated but still passes bytes unchanged.
  if ! lpstat -v "$name" 2>/dev/null | grep -q "socket://127.0.0.1:$port"; then
    lpadmin -p "$name" -v "socket://127.0.0.1:$port" -m raw -E 2> >(grep -v deprecated >&2)
  fi
  cupsenable "$name"; cupsaccept "$name"
  touch "$OUT/$name.prn"
  if ! pgrep -f "^socat -u TCP-LISTEN:$port,.*OPEN:$OUT/$name.prn," >/dev/null; then
    # a listener of ours writing to another folder (other GPP_PRINTER_OUT) gives way
    pkill -f "^socat -u TCP-LISTEN:$port," && sleep 0.3 || true
    ss -Hltn "sport = :$port" | grep -q . && { echo "port $port is taken" >&2; exit 1; }
    setsid nohup socat -u "TCP-LISTEN:$port,bind=127.0.0.1,reuseaddr,fork" \
      "OPEN:$OUT/$name.prn,creat,append" </dev/null >/dev/null 2>&1 &
  fi
done
for _ in $(seq 25); do
  n=0; for q in "${QUEUES[@]}"; do ss -Hltn "sport = :${q##*:}" | grep -q . && n=$((n+1)); done
  [ "$n" -eq ${#QUEUES[@]} ] && break; sleep 0.2
done
[ "$n" -eq ${#QUEUES[@]} ] || { echo "a socat listener did not start" >&2; exit 1; }

for q in "${QUEUES[@]}"; do
  echo "${q%%:*}  socket://127.0.0.1:${q##*:}  ->  $OUT/${q%%:*}.prn"
done
