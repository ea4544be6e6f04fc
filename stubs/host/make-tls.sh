#!/usr/bin/env bash
# Makes the local server's self-signed certificate (for the app's fixed https hosts) and the
# trust store the start and the tests trust it with: target/tls/server.p12 and target/tls/trust.jks.
set -euo pipefail
d=${1:-target}/tls
[ -f "$d/trust.jks" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=dns:api.ixtaren.com,dns:ixtaren.com,dns:picasaweb.google.com,dns:localhost,ip:127.0.0.1" \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$d/server.p12" -storepass changeit -file "$d/server.crt"
keytool -importcert -noprompt -alias server -file "$d/server.crt" -keystore "$d/trust.jks" \
  -storetype JKS -storepass changeit
