#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied into target/libs, compiles the viewpagerindicator
# apklib's source with the app, and links every resource with aapt into R and target/resources.apk,
# which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
T=target
rm -rf $T/aar $T/apklib $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
res=(-S src/main/res)
pkgs=()
for f in $T/libs/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  unzip -q -o "$f" -d "$d"
  case $n in
    monitor-*|espresso-*) unzip -qq -o "$d/classes.jar" -d $T/test-classes; continue;;
  esac
  unzip -qq -o "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

unzip -q -o $T/libs/library-*.apklib -d $T/apklib -x 'libs/*'
# Its IcsLinearLayout hides a method that android-all declares protected.
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
  $T/apklib/src/com/viewpagerindicator/IcsLinearLayout.java
res+=(-S $T/apklib/res)
pkgs+=(com.viewpagerindicator)

cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.ralnoro.app
PROPS
