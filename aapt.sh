#!/bin/sh
# Unpacks the support library AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes) and makes R.java and the resource package with Debian's aapt.
set -e
cd target/aar
res= pkgs=
for a in *.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  # unzip exits 11 when a jar has no META-INF to leave out.
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d ../classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  [ -d "$d/res" ] && res="$res -S target/aar/$d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
