#!/usr/bin/env bash
# Starts the app under Robolectric (MyApplication, MainActivity -> FlutterViewActivity with its
# plugins), then reads the Dart console from standard input: see README, "Start".
# Build directory: $BUILD_DIR, else target/.
set -euo pipefail
cd "$(dirname "$0")/.."
build=${BUILD_DIR:-$PWD/target}
repo=${MAVEN_REPO:-$HOME/.m2/repository}
# Offline when everything is in the local repository; online on the first run.
mvn -q -o test-compile -Dbuild.dir="$build" -Dmaven.repo.local="$repo" >&2 \
    || mvn -q test-compile -Dbuild.dir="$build" -Dmaven.repo.local="$repo" >&2
exec java --add-opens=java.base/java.io=ALL-UNNAMED -cp "$build/test-classes:$build/classes:$(cat "$build/classpath.txt")" \
    -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file="$PWD/src/test/resources/hosts" \
    -Dmaven.repo.local="$repo" \
    org.junit.runner.JUnitCore com.renrorel.va.securities.AppStart
