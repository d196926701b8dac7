#!/bin/bash
# The start command (not part of the app): runs the app under Robolectric, its host here, against the backend
# stand-in (stubs/backend + prosody, started in the same JVM on free loopback ports), from the launcher through
# registration to the home screen, printing each screen; pictures of the screens go to target/screens/.
# The runner is src/test/java/com/telbeto/veritak/StartApp.java (not run by the normal `mvn test`).
# Extra arguments go to mvn. Ends by itself at the home screen; Ctrl-C stops it earlier (prosody stops too).
set -e
cd "$(dirname "$0")/.."
rm -rf target/screens
exec mvn -B -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false -Dmaven.test.redirectTestOutputToFile=false "$@"
