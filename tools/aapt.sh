#!/bin/bash
# Called by Maven (generate-sources) after maven-dependency-plugin copied every AAR
# to target/aars/*.aar. Unzips each AAR, puts its classes.jar (and libs/*.jar) into
# target/classes, links the app's res/ with every AAR's res/ via aapt, producing
# R.java for the app and every library package plus target/resources.ap_.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
res=() pkgs=()
rm -rf "$T/generated-sources/r" "$T/merged-assets" "$T/aar"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/merged-assets" "$T/aar"
cp -r src/main/assets/. "$T/merged-assets/"
cp stubs/assets/ffmpeg "$T/merged-assets/ffmpeg"
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  -A "$T/merged-assets" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
