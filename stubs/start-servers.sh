#!/bin/sh
# Starts what the runs and tests need, on loopback, from the repository root:
#  - a fresh certificate for the account API stand-in, and a trust store holding it
#    (target/stub-servers/server.p12, target/stub-servers/truststore.p12, password changeit);
#  - prosody (XMPP, 127.0.0.1:5222, upload on :5280) with stubs/prosody/prosody.cfg.lua, as the
#    prosody user, data in target/stub-servers/prosody-data (wiped at each start);
#  - the account API stand-in on https://127.0.0.1:${QTM_API_PORT:-8443}/qtm/v3/mobile/index_new.php/
#    with a copy of stubs/accountapi/users.txt; it registers each user on prosody with the chat
#    password the app derives.
# The JVM that runs the app needs:
#   -Djavax.net.ssl.trustStore=target/stub-servers/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djavax.net.ssl.trustStoreType=PKCS12
# stubs/stop-servers.sh stops both.
set -eu
cd "$(dirname "$0")/.."
ROOT=$(pwd)
OUT=$ROOT/target/stub-servers
PORT=${QTM_API_PORT:-8443}
CFG=$ROOT/stubs/prosody/prosody.cfg.lua
export QTM_PROSODY_DATA=$OUT/prosody-data

sh "$ROOT/stubs/stop-servers.sh" >/dev/null 2>&1 || true
mkdir -p "$OUT"

# certificate and trust store
rm -f "$OUT/server.p12" "$OUT/server.crt" "$OUT/truststore.p12"
keytool -genkeypair -alias accountapi -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$OUT/server.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias accountapi -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias accountapi -file "$OUT/server.crt" -keystore "$OUT/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1

# prosody
rm -rf "$QTM_PROSODY_DATA"
mkdir -p "$QTM_PROSODY_DATA/certs"
chown -R prosody:prosody "$QTM_PROSODY_DATA"
su -s /bin/sh prosody -c "QTM_PROSODY_DATA='$QTM_PROSODY_DATA' exec prosody --config '$CFG'" > "$OUT/prosody.log" 2>&1 &
i=0
until grep -q "Activated service 'c2s' on" "$OUT/prosody.log" 2>/dev/null; do
  i=$((i+1)); [ $i -le 100 ] || { echo "prosody did not start:"; cat "$OUT/prosody.log"; exit 1; }; sleep 0.1
done

# account API stand-in
cp "$ROOT/stubs/accountapi/users.txt" "$OUT/users.txt"
rm -f "$OUT/feedback.txt"
java -Dprosody.config="$CFG" "$ROOT/stubs/accountapi/AccountApiServer.java" "$PORT" "$OUT/users.txt" "$OUT/server.p12" \
  > "$OUT/accountapi.log" 2>&1 &
echo $! > "$OUT/accountapi.pid"
i=0
until grep -q "account API on" "$OUT/accountapi.log" 2>/dev/null; do
  i=$((i+1)); [ $i -le 300 ] || { echo "account API did not start:"; cat "$OUT/accountapi.log"; exit 1; }; sleep 0.1
done
echo "prosody on 127.0.0.1:5222 (log $OUT/prosody.log)"
echo "account API on https://127.0.0.1:$PORT/qtm/v3/mobile/index_new.php/ (log $OUT/accountapi.log)"
echo "JVM: -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
