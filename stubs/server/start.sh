#!/bin/sh
# Stand-in for the update server: starts the local HTTPS file server serve.py on 127.0.0.1.
# Usage: start.sh [OUT_DIR (default target/stub-server)] [PORT (default 8443)]
# The first time it makes OUT_DIR/server.pem (self-signed, for localhost and 127.0.0.1) and the trust store
# OUT_DIR/truststore.p12 (password changeit). Point the program at it with
#   -Dupdate.server=https://127.0.0.1:PORT -Djavax.net.ssl.trustStore=OUT_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/stub-server}
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
    cat "$out/key.pem" "$out/cert.pem" > "$out/server.pem"
    keytool -importcert -noprompt -alias update-server -file "$out/cert.pem" -keystore "$out/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
exec python3 "$here/serve.py" "$out" "${2:-8443}"
