#!/usr/bin/env bash
# Starts the device stand-in (stubs/Device.kt) with the services stand-in (stubs/StandInServer.kt): builds the app
# and the stand-ins without running the tests, then runs the real app under Robolectric, driven by remote keys typed
# on standard input. PORT=N puts the services stand-in on port N (default: a free one).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
mvn -B -q -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/device.classpath -Dmdep.includeScope=test >&2
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false -Dellania.port="${PORT:-0}" \
  -cp "target/test-classes:target/classes:$(cat target/device.classpath)" com.ellania.stubs.DeviceKt
