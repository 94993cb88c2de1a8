#!/bin/sh
# Stand-in for the update server: starts the local HTTPS file server serve.py on 127.0.0.1.
# Usage: start.sh [OUT_DIR (default target/stub-server)] [PORT (default 8443)] [PROXY_PORT (none by default)]
# It serves with the self-signed certificate cert.pem/key.pem of this folder (localhost and 127.0.0.1) and makes the
# trust store OUT_DIR/truststore.p12 (password changeit) with the JDK's keytool. Point the program at it with
#   -Dupdate.server=https://127.0.0.1:PORT -Djavax.net.ssl.trustStore=OUT_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/stub-server}
mkdir -p "$out"
cat "$here/key.pem" "$here/cert.pem" > "$out/server.pem"
if [ ! -f "$out/truststore.p12" ]; then
    "${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -importcert -noprompt -alias update-server -file "$here/cert.pem" \
        -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
exec python3 "$here/serve.py" "$out" "${2:-8443}" $3
