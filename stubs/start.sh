#!/usr/bin/env bash
# Starts the program: builds it, starts the document service stand-in on 127.0.0.1:$PORT
# (default 8080), then the applet in the example host under Xvfb. The host reads one JavaScript
# call per line from standard input (see README.md). Usage: bash stubs/start.sh [ID ...]
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
PORT=${PORT:-8080}
java -cp "$CP" docservice.DocumentServiceStub "$PORT" &
SERVICE=$!
trap 'kill $SERVICE' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do sleep 0.2; done
xvfb-run -a java -cp "$CP" -Dhost.codebase=http://127.0.0.1:$PORT/ host.ExampleHost "$@"
