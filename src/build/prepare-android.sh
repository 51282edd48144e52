#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test} into the class
# folders, compiles the app's and the libraries' resources with Debian's aapt into one binary
# resource apk plus the libraries' R classes, and writes the test_config.properties that
# Robolectric reads. Usage: prepare-android.sh <target dir> <project dir>
set -euo pipefail
B="$1"; S="$2"
FW=/usr/share/android-framework-res/framework-res.apk
X="$B/aar-x"; GEN="$B/generated-sources/aapt"
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$B/classes" "$B/test-classes/com/android/tools" "$B/assets"
RES=(); PKGS=()
for scope in main test; do
  dest="$B/classes"; [ "$scope" = test ] && dest="$B/test-classes"
  for aar in "$B/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    n=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$B/aar/main/$n.aar" ] && continue
    mkdir -p "$X/$n"; unzip -q -o "$aar" -d "$X/$n"
    [ -f "$X/$n/classes.jar" ] && unzip -q -o "$X/$n/classes.jar" -d "$dest"
    for j in "$X/$n"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
    pkg=$(tr '\n' ' ' < "$X/$n/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then RES+=(-S "$X/$n/res"); fi
    if [ -s "$X/$n/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  done
done
# Debian's aapt is version 1: it reads <id name="x"/> only as <item type="id" name="x"/>.
find "$X" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# framework-res.apk is API 29 and has no android:lStar (API 31), which androidx.core's color
# state list attributes name; aapt cannot link it, so those lines are left out.
grep -rlZ 'android:lStar' "$X" --include='*.xml' | xargs -0 -r sed -i '/android:lStar/d'
# android:dataExtractionRules (API 31) is missing there too: aapt gets the manifest without it, while
# Robolectric reads the full manifest (test_config.properties below).
mkdir -p "$B/aapt-manifest"; sed -E 's/android:dataExtractionRules="[^"]*"//' "$S/src/main/AndroidManifest.xml" > "$B/aapt-manifest/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/aapt-manifest/AndroidManifest.xml" -S "$S/src/main/res" "${RES[@]}" \
  -I "$FW" --extra-packages "$EXTRA" -J "$GEN" -F "$B/resources.ap_"
# The app keeps its committed R.java, whose ids res/values/public.xml pins.
rm -f "$GEN/com/example/autoftpuploader/R.java"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$S/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.example.autoftpuploader
PROPS
