#!/usr/bin/env bash
# Starts the program: the HTTP stand-in of stubs/ on 127.0.0.1:$PROXY_PORT (8765 by default), then
# the MIDlet in MicroEmulator's window, its HTTP sent through the stand-in as the JVM's proxy and
# its sound through stubs/asound.conf. With --headless it runs without a window. A folder in
# $ANSWERS is served before stubs/www (stubs/adclient: the ad server's answer for the ad client).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
PORT=${PROXY_PORT:-8765}
java -cp "$CP" standin.HttpStandIn "$PORT" $ANSWERS stubs/www &
trap 'kill $!' EXIT
MAIN=org.microemu.app.Main
[ "$1" = --headless ] && MAIN=org.microemu.app.Headless
ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf java -Dhttp.proxyHost=127.0.0.1 \
    -Dhttp.proxyPort="$PORT" -cp "$CP" $MAIN --rms file --quit unnamed.MIDletEntry
