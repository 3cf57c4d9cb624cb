#!/usr/bin/env bash
# Test host build: compiles the stand-in engine (stubs/edex.c) for this machine into the host's
# engine asset dexsky.dba, packs the host's manifest and assets with aapt, and points Robolectric at
# them; takes the classes of androidx.test's monitor out of its aar. Usage: stubs/build-host.sh JAVA_HOME TARGET_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
jdk=$1 target=$2
mkdir -p "$target/host/assets" "$target/test-classes/com/android/tools"
cp "$root"/src/test/host/assets/* "$target/host/assets/"
(cd "$target/androidx-test-monitor" && "$jdk/bin/jar" xf monitor.aar classes.jar)
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$root/stubs/edex.c" \
    -o "$target/host/assets/dexsky.dba" -lpthread
aapt package -f -M "$root/src/test/host/AndroidManifest.xml" -A "$target/host/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/host/host.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/test/host/AndroidManifest.xml
android_resource_apk=$target/host/host.apk
PROPS
