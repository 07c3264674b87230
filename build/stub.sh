#!/usr/bin/env bash
# Starts the stub server (stubs/server/Stub.java) as its own process for the tests and the start
# command, and waits until it serves. It writes target/stub/hosts and target/stub/truststore.p12,
# which surefire's argLine hands to the test JVM, and stops by itself when this build (the calling
# Maven JVM, $PPID) ends. Usage: stub.sh JAVA_HOME
set -euo pipefail
out=target/stub
rm -rf "$out"
mkdir -p "$out"
"$1/bin/java" stubs/server/Stub.java stubs/server/files "$out" "$PPID" </dev/null >"$out/server.log" 2>&1 &
for _ in $(seq 600); do
    [ -f "$out/ready" ] && exit 0
    kill -0 $! 2>/dev/null || break
    sleep 0.1
done
cat "$out/server.log" >&2
exit 1
