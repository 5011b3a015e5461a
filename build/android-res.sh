#!/bin/bash
# Unpacks the AAR/apklib libraries onto the class path and runs Debian's aapt to make R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
# Up to date when nothing it reads changed since the last run.
[ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/libs -newer $T/resources.ap_ | head -1)" ] && exit 0
rm -rf $T/aar $T/generated-sources/r $T/generated-sources/libs
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/libs/com/viewpagerindicator
RES=() PKGS=()
for f in $T/libs/*.aar $T/libs/*.apklib; do
  d=$T/aar/$(basename "$f"); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case "$f" in
    *androidx.test*) unzip -qo "$d/classes.jar" -d $T/test-classes ;;
    *.aar) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes ;;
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
