#!/bin/bash
# Runs Example.java with the default settings against openssl s_server; arguments go to java.
set -eu
project=$(cd "$(dirname "$0")/.." && pwd)
dir=$(mktemp -d)
server=
trap 'rm -rf "$dir"; kill $server 2>/dev/null || true' EXIT
cd "$dir"
mkdir certs
store() { keytool -storetype JKS -storepass password "$@" 2>/dev/null; }
store -genkeypair -keystore certs/keystore.jks -keypass password -alias localhost -dname CN=localhost -keyalg RSA
store -exportcert -rfc -keystore certs/keystore.jks -alias localhost -file client.pem
openssl req -x509 -newkey rsa:2048 -nodes -keyout server.key -out server.pem -subj /CN=server -days 1 2>/dev/null
store -importcert -noprompt -keystore certs/truststore.jks -alias server -file server.pem
openssl s_server -accept 127.0.0.1:0 -naccept 1 -rev -cert server.pem -key server.key -Verify 1 -CAfile client.pem \
	>server.log 2>&1 &
server=$!
until port=$(grep -o 'ACCEPT 127.0.0.1:[0-9]*' server.log | cut -d: -f2) && [ -n "$port" ]; do kill -0 $server; sleep 0.1; done
java "$@" -cp "$project/target/classes" "$project/example/Example.java" 127.0.0.1 "$port"
wait $server
grep 'Peer certificate' server.log | sed 's/^/server saw /'
