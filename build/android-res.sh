#!/bin/bash
# Unpacks the AAR/apklib libraries onto the class path and runs Debian's aapt to make R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r $T/generated-sources/libs
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/libs/com/viewpagerindicator
RES=() PKGS=()
for f in $T/libs/*.aar $T/libs/*.apklib; do
  d=$T/aar/$(basename "$f"); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case "$f" in
    *androidx.test*) unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' ;;
    *.aar) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' ;;
    *.apklib) cp "$d"/src/com/viewpagerindicator/{PageIndicator,CirclePageIndicator}.java $T/generated-sources/libs/com/viewpagerindicator/ ;;
  esac
  case "$f" in *androidx.test*) continue ;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ -A src/main/assets
