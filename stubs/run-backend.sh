#!/bin/bash
# Starts the backend stand-in in the foreground: prosody (stubs/prosody) + HTTP API + systemack XMPP client
# (stubs/backend, compiled by `mvn test-compile` into target/test-classes). Settings: see README.md, "Backend stand-in"
# (LK_HTTP_PORT, LK_XMPP_PORT, LK_XMPP_DOMAIN, LK_DATA, LK_VERIFY). Stop with Ctrl-C / SIGTERM (prosody stops too).
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
[ -d target/test-classes/stub/backend ] || mvn -q -f "$ROOT/pom.xml" test-compile
CP=target/backend.classpath
[ -s "$CP" ] || mvn -q -f "$ROOT/pom.xml" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$CP"
exec java -Djava.awt.headless=true -Dlk.prosody.dir="$ROOT/stubs/prosody" \
  -cp "target/test-classes:$(cat "$CP")" stub.backend.Backend
