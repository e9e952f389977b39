#!/usr/bin/env bash
# Starts the app under Robolectric with the game's backend and the Qiniu service stand-ins, hands it
# the game's calls (one per argument, see stubs/servers/stubs/AppStart.java) and prints the JS the
# app evaluated, one per line. Usage: bash stubs/start.sh 'call1' 'call2' ...
cd "$(dirname "$0")/.." || exit 1
calls=$(printf '%s\n' "$@")
# jansi.noreset: no ANSI reset codes from Maven after the printed JS
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djansi.noreset=true"
exec mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls"
