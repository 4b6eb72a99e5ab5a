#!/bin/sh
# Unpacks the support AARs onto the class path and makes R and the resource apk with Debian's aapt.
# Called by the pom: build-resources.sh <build dir> <framework-res.apk>
set -e
B="$1"
FW="$2"
cd "$(dirname "$0")"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes" "$B/gen"
RES=""
PKGS=""
for kind in aars test-aars; do
  for f in "$B/$kind"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    d="$B/aar/$n"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$f" -d "$d"; }
    out="$B/classes"
    [ "$kind" = test-aars ] && out="$B/test-classes"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    if [ "$kind" = aars ]; then
      [ -d "$d/res" ] && RES="$RES -S $d/res"
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      PKGS="$PKGS${PKGS:+:}$p"
    fi
  done
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FW" -J "$B/gen" --extra-packages "$PKGS" -F "$B/resources.ap_"
