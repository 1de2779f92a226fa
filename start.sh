#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator's window against the server stand-in (stubs/server),
# which it reaches as its HTTP proxy. PORT picks the stand-in's port (default 8089).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8089}
[ -f target/test-classes/javax/microedition/lcdui/StringItem.class ] || mvn -q -B test-compile
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
java -cp "target/test-classes:$CP" StellaServer "$PORT" &
trap 'kill $!' EXIT
java -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
	-cp "target/test-classes:$CP:target/classes" org.microemu.app.Main StellaMobile
