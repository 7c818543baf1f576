#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, puts their
# classes on the class path, and makes the R classes and the resource apk with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
t="$top/target"
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  mkdir -p "$out"
  for aar in "$t/aar-$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir="$t/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
  done
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$t/aar/glide-4.16.0/res" --extra-packages com.bumptech.glide \
  -A src/main/assets -A "$t/aar/android-device-names-2.1.1/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/h5game.apk"
