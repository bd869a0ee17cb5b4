#!/usr/bin/env bash
# Links the app's resources with the libraries' (unpacked AARs) by Debian's aapt:
# writes target/resources.ap_ (the resource package Robolectric loads), the R classes of the app's
# and the libraries' packages, and Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$base/build/libraries/target/aars
t=${1:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"

# android:lStar (API 31) is missing from the framework of API 29 that Debian ships: a second include names it.
if [ ! -f "$t/lstar.apk" ]; then
  rm -rf "$t/lstar" && mkdir -p "$t/lstar/res/values"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$t/lstar/AndroidManifest.xml"
  printf '<resources>\n<attr name="lStar" format="float"/>\n<public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n' > "$t/lstar/res/values/attrs.xml"
  aapt package -x -f -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$fw" -F "$t/lstar.apk" >/dev/null
fi

python3 "$base/build/libres.py" "$aars" "$t/libres"
libs=() pkgs=(rf.taxisoft.driver.android_base rf.taxisoft.driver.android.core one.sozv.chatkit)
for d in "$aars"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  lib=$t/libres/$(basename "$d")
  if [ -d "$lib" ]; then libs+=(-S "$lib"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libs[@]}" \
  -I "$fw" -I "$t/lstar.apk" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2> "$t/aapt.log" || { grep -v 'warning' "$t/aapt.log" | head -50 >&2; exit 1; }

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=rf.taxisoft.driver.android_base
PROPS
