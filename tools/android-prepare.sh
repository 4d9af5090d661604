#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, links the
# app's resources with the AARs' resources through aapt (writing R.java) and writes Robolectric's
# test_config.properties. Arguments: the build directory, framework-res.apk.
set -e
T="$1"; FW="$2"; B="$(cd "$(dirname "$0")/.." && pwd)"
X="$T/aars-x"; mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
unpack() { # aar, classes dir
  local n; n=$(basename "$1" .aar)
  if [ ! -f "$X/$n/.done" ]; then
    rm -rf "$X/$n"; mkdir -p "$X/$n"; unzip -qo "$1" -d "$X/$n"
    if [ -d "$X/$n/res" ]; then
      find "$X/$n/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e \
        's/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
         s/(<declare-styleable\b.*?<\/declare-styleable>)/my $s=$1; $s=~s{(<attr\s+name="android:[^"]+")\s+format="[^"]*"}{$1}g; $s=~s{<attr\s+format="[^"]*"\s+(name="android:)}{<attr $1}g; $s/gse'
    fi
    touch "$X/$n/.done"
  fi
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
RES=(); PKGS="com.calneno.common:com.calneno.order.photo:org.apache.cordova.ex"
for a in "$T"/aars/*.aar; do
  unpack "$a" "$T/classes"
  n=$(basename "$a" .aar)
  if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then
    RES+=(-S "$X/$n/res")
    p=$(grep -o 'package="[^"]*"' "$X/$n/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    PKGS="$PKGS:$p"
  fi
done
for a in "$T"/aars-test/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FW" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"
# the first commit ships com.velbelix.badgetab.R itself
rm -rf "$T/generated-sources/r/com/velbelix"
cat > "$T/test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.zentafen.m
P
