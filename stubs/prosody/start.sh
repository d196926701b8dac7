#!/bin/bash
# Stand-in XMPP server for tests: starts Debian's prosody on loopback with a throw-away data dir,
# configured by prosody.cfg.lua beside this script (domain $LK_XMPP_DOMAIN, default "localhost").
# Usage: start.sh DATADIR PORT [user:password ...]   (accounts are created first)
# Prints the prosody pid on stdout and returns once the port accepts connections.
set -e
export LK_XMPP_DATA=$1 LK_XMPP_PORT=$2 LK_XMPP_DOMAIN=${LK_XMPP_DOMAIN:-localhost}
shift 2
CFG=$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua
mkdir -p "$LK_XMPP_DATA"
for acct in "$@"; do
  prosodyctl --config "$CFG" register "${acct%%:*}" "$LK_XMPP_DOMAIN" "${acct#*:}" >/dev/null
done
prosody --config "$CFG" -F >/dev/null 2>&1 &
PID=$!
i=0
until (exec 3<>/dev/tcp/127.0.0.1/$LK_XMPP_PORT) 2>/dev/null; do
  i=$((i+1)); { [ $i -gt 100 ] || ! kill -0 $PID 2>/dev/null; } && { kill $PID 2>/dev/null; echo "prosody did not start" >&2; exit 1; }
  sleep 0.1
done
echo $PID
