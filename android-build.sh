#!/usr/bin/env bash
# Android build step that Maven runs before compiling: puts the classes of the AARs in target/aar
# (and of the test AARs in target/test-aar) on the class path, makes the resource APK and the R
# classes of Capacitor and the libraries with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
for a in $t/aar/*.aar $t/test-aar/*.aar; do
  d=${a%.aar} out=$t/classes v=${a%.aar}/res/values/values.xml
  [[ $a == */test-aar/* ]] && out=$t/test-classes
  rm -rf $d && unzip -q $a -d $d && mkdir -p $out
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml)
  # aapt1 against the API-29 framework knows neither <id name=".."/> nor android:lStar (API 31).
  [ -f $v ] && sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $v
  [ -d $d/res ] && res+=(-S $d/res)
done
# Nor android:foregroundServiceType="specialUse" (API 34): aapt and Robolectric read a copy without it.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
mkdir -p $t/gen
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets --extra-packages $pkgs -J $t/gen -F $t/resources.ap_
# The tracked R.java stays the app's R.
rm $t/gen/cz/brivalin/dispecink/R.java
mkdir -p $t/test-classes/com/android/tools
printf '%s\n' "android_merged_manifest=$PWD/$t/AndroidManifest.xml" \
  "android_resource_apk=$PWD/$t/resources.ap_" android_custom_package=cz.brivalin.dispecink \
  > $t/test-classes/com/android/tools/test_config.properties
