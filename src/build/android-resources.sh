#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes (the
# class path of javac, the tests and Robolectric), their res/ to aapt, which makes R for the app
# and for each library that reads its own R, and packs the resources that Robolectric loads.
set -e
cd "$(dirname "$0")/../.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar
res=""
packages=""
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "${packages#:}"
