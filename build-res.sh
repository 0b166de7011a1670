#!/usr/bin/env bash
# Unpacks the AARs, compiles all resources for Robolectric and R for javac.
set -e
cd target
mkdir -p classes gen
for a in dependency/*.aar; do
  unzip -qo "$a" -d "${a%.aar}"
  unzip -qo "${a%.aar}/classes.jar" -d classes
done
extra=$(for d in dependency/*/; do
  [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"
done | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res \
  $(printf -- '-S %s ' dependency/*/res) --extra-packages "$extra" -J gen -F resources.ap_
javac --release 8 -nowarn -d classes $(find gen -name R.java)
