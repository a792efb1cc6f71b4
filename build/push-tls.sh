#!/usr/bin/env bash
# Makes, once, the key and certificate of the local push server (names of shakesdk's Api) and a
# trust store holding that certificate, which the tests and the start give the JVM.
set -euo pipefail
dir="$(cd "$(dirname "$0")/.." && pwd)/target/push-tls"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias push -keyalg RSA -keysize 2048 -validity 3650 -dname CN=apitest.vendor.example \
    -ext SAN=dns:apitest.vendor.example,dns:mc.vendor.example -keystore "$dir/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
keytool -exportcert -alias push -keystore "$dir/server.p12" -storepass changeit -file "$dir/push.cer"
keytool -importcert -noprompt -alias push -file "$dir/push.cer" -keystore "$dir/truststore.p12" -storetype PKCS12 \
    -storepass changeit
