#!/usr/bin/env bash
# Unpacks the support AARs (classes.jar onto the class path via target/classes, res/ for aapt) and runs Debian's
# aapt: R classes for the app and appcompat into target/generated-sources/r, resources apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar/$name" && mkdir -p "$T/aar/$name"
    unzip -qo "$aar" -d "$T/aar/$name"
    [ -f "$T/aar/$name/classes.jar" ] && unzip -qo "$T/aar/$name/classes.jar" -d $T/classes
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar/appcompat-v7/res \
    --extra-packages android.support.v7.appcompat \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.apk
