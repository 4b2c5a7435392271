#!/usr/bin/env bash
# Runs the example host (stubs/) with a settings file and SQL files, beside the recording endpoint
# (stubs/) on http://localhost:8099/. Usage: example/run.sh SETTINGS.properties FILE.sql...
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" com.zaldarex.vie.comms.recording.RecordingEndpoint 8099 &
ENDPOINT=$!
trap 'kill $ENDPOINT 2>/dev/null' EXIT
sleep 1
java -Dderby.stream.error.file=target/derby.log -cp "$CP" com.zaldarex.vie.host.ExampleHost "$@"
sleep 1
