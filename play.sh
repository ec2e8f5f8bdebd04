#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window at 240x320.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target/emulator
exec java -cp target/emulator/microemulator-2.0.4.jar:target/game.jar org.microemu.app.Main \
    --resizableDevice 240 320 --propertiesjad src/main/manifest/MANIFEST.MF ExtendTorpedoMidlet
