#!/usr/bin/env bash
# ./run.sh test   builds the app and runs all tests
# ./run.sh start  builds the app and starts it under Robolectric (screen in target/screen.png)
# Both install Debian's aapt, android-framework-res and prosody when missing and start the XMPP
# server (xmpp/start.sh).
set -euo pipefail
cd "$(dirname "$0")"
missing=""
command -v aapt > /dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v prosody > /dev/null || missing="$missing prosody"
if [ -n "$missing" ]; then
    apt-get update -q
    apt-get install -y -q $missing
fi
bash xmpp/start.sh
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: ./run.sh [test|start]" >&2; exit 2 ;;
esac
