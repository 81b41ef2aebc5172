#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and links all
# resources with Debian's aapt 1 into target/resources.ap_ and the R classes under
# target/generated-sources/r. Called by Maven (pom.xml) in generate-sources.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/assets $t/generated-sources/r
mkdir -p $t/aars $t/assets $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # androidx.test AARs come with Robolectric and belong to the tests alone.
  case "$aar" in */androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt 1 reads neither <id name=.../> nor core's android:lStar attribute (API 31).
sed -i 's#<id name=#<item type="id" name=#g' $t/aars/*/res/values/values.xml
sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $t/aars/androidx.core.core/res/values/values.xml
cp -r $cap/assets/. src/main/assets/. $t/assets/
IFS=: extra="${pkgs[*]}:com.getcapacitor.android"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
