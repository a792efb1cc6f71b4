#!/usr/bin/env bash
# The start: builds the app, then runs com.prideren.Start (the host's part, under Robolectric).
# Usage: bash build/start.sh [script-file]   (without a file the script is read from standard input)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt < /dev/null >&2
script=()
[ $# -gt 0 ] && script=("-Dstart.script=$1")
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" -Dfile.encoding=UTF-8 \
    --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -Djdk.net.hosts.file=src/test/resources/hosts \
    -Djavax.net.ssl.trustStore=target/push-tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Dlocalserver.keystore=target/push-tls/server.p12 -Dstart.data=target/start-data "${script[@]}" \
    org.junit.runner.JUnitCore com.prideren.Start
