#!/usr/bin/env bash
# Compiles the app's resources (plus every AAR's res/) with aapt v1 against framework-res.apk.
# Writes R.java (app package + every library package that has resources) and a resource apk
# (resources.arsc + compiled res/ + assets/ + binary manifest) that Robolectric loads.
#
# usage: aapt.sh <build-dir> <manifest> <app-res-dir> <app-assets-dir> <framework-res.apk> <aar-list-file> [<test-aar-list-file>]
#   <aar-list-file>: ':'-separated .aar paths (dependency:build-classpath output), in Maven's
#   resolution order (consumers before their dependencies => earlier wins on overlaps).
#   Every listed AAR is unpacked to <build-dir>/aar/<artifactId>-<version>/ (test AARs to <build-dir>/aar-test/);
#   dependency:unpack-dependencies cannot do it ("No such archiver: 'aar'").
set -euo pipefail
BUILD=$1 MANIFEST=$2 RES=$3 ASSETS=$4 FRAMEWORK=$5 AARLIST=$6 TESTAARLIST=${7:-}
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
GEN=$BUILD/generated-sources/aapt
APK=$BUILD/resources.ap_

# AARs built by newer AGP use things aapt v1 / API-29 framework-res reject; rewrite the unpacked copy:
#  <id name="x"/>                        -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format="..." name="android:x"/> -> <attr name="android:x"/>    ("Attribute "android:x" has already been defined")
#  "@id/x" in a layout             -> "@+id/x"   ("No resource found" when x is declared later)
#  android:lStar (API 31, androidx.core >= 1.7) is dropped ("unable to find attribute android:lStar");
#  R.styleable.ColorStateListItem_android_lStar is then aliased to app:lStar after aapt (see the end).
normalize() { # <unpacked-aar-dir>
  local f
  for f in "$1"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      "$f"
  done
  # aapt v1 wants @+id/x where a layout names x before declaring it
  grep -rl '"@id/' "$1/res" 2>/dev/null | xargs -r sed -i -e 's#"@id/#"@+id/#g' || true
  grep -rl 'android:lStar' "$1/res" 2>/dev/null | xargs -r sed -i -E \
    -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's# android:lStar="[^"]*"##g' || true
}

unpack() { # <list-file> <dest-root>
  local list=$1 root=$2 aar dir
  IFS=':' read -r -a files < "$list" || true
  for aar in "${files[@]}"; do
    [ -n "$aar" ] || continue
    dir=$root/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      (cd "$dir" && "$JAR" xf "$aar")
      normalize "$dir"
    fi
  done
}
unpack "$AARLIST" "$BUILD/aar"
[ -z "$TESTAARLIST" ] || unpack "$TESTAARLIST" "$BUILD/aar-test"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
res_args=(-S "$RES")
pkgs=()
IFS=':' read -r -a aars < "$AARLIST" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$BUILD/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] || { echo "not unpacked: $dir" >&2; exit 1; }
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library whose classes reference its own R has a non-empty R.txt
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" = "$app_pkg" ] || [[ " ${pkgs[*]} " == *" $pkg "* ]] || pkgs+=("$pkg")
  fi
done
extra=$(IFS=':'; echo "${pkgs[*]}")

asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

# framework-res (API 29) has no "microphone" service type (API 30): aapt links a copy without it;
# Robolectric reads the manifest itself
mkdir -p "$BUILD/aapt-manifest"
sed -e 's# android:foregroundServiceType="microphone"##' "$MANIFEST" > "$BUILD/aapt-manifest/AndroidManifest.xml"
MANIFEST=$BUILD/aapt-manifest/AndroidManifest.xml

rm -rf "$GEN" && mkdir -p "$GEN"
(set -x; aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F "$APK")

# androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar
grep -rl 'int ColorStateListItem_lStar' "$GEN" | xargs -r sed -i -E \
  's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' || true
