#!/usr/bin/env bash
# Does what Gradle's Android plugin would: unpacks the AARs that Maven copied, makes R for the app and for
# every library with one aapt run, and writes Robolectric's test_config.properties.
set -euo pipefail
T="$1"; BASE="$2"
AARS="$T/aars"; OUT="$T/aar-x"; RES="$T/aar-res"; GEN="$T/generated-sources/r"
STAMP="$OUT/.unpacked"
fresh=1
if [ -f "$STAMP" ] && [ -z "$(find "$AARS" -newer "$STAMP" -name '*.aar')" ] && [ -d "$T/classes/androidx" ]; then fresh=0; fi
if [ $fresh = 1 ]; then rm -rf "$OUT" "$RES"; fi
rm -rf "$GEN"; mkdir -p "$OUT" "$RES" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
packages=()
resargs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar); dir="$OUT/$name"
  if [ $fresh = 1 ]; then
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$RES/$name"
    grep -rl '<id name=' "$RES/$name" | xargs -r sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' || true
    grep -rl 'android:lStar' "$RES/$name" | xargs -r sed -i '/android:lStar/d' || true
  fi
  fi
  if [ -d "$RES/$name" ]; then
    resargs+=(-S "$RES/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
touch "$STAMP"
mkdir -p "$T/merged"
sed 's|</application>|<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>|' \
  "$BASE/src/main/AndroidManifest.xml" > "$T/merged/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$GEN" -M "$T/merged/AndroidManifest.xml" -S "$BASE/src/main/res" "${resargs[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/merged/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ellania
P
