#!/usr/bin/env bash
# Starts the app's XMPP server (prosody) in the background unless port 5222 already answers,
# then waits until it does. Data and log go to target/xmpp.
set -euo pipefail
cd "$(dirname "$0")/.."
port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
port_open && exit 0
data="$PWD/target/xmpp"
mkdir -p "$data"
sed "s|DATA_DIR|$data|g" xmpp/prosody.cfg.lua > "$data/prosody.cfg.lua"
nohup prosody --config "$data/prosody.cfg.lua" > "$data/stdout.log" 2>&1 &
for _ in $(seq 1 50); do
    port_open && exit 0
    sleep 0.2
done
echo "prosody did not start; see $data" >&2
exit 1
