#!/usr/bin/env bash
# Android build steps that Maven lacks, run by the pom in generate-sources:
# the classes of each unpacked AAR onto the class path, R and the resources apk by Debian's aapt,
# the AIDL interfaces by Debian's aidl, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl
res=() packages=()
for file in $T/aars/*.aar; do
  aar=$T/aar/$(basename "$file" .aar)
  mkdir -p "$aar" && unzip -o -q "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -o -q "$aar/classes.jar" -d $T/classes
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -o -q "$jar" -d $T/classes; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl $(find src/main/aidl -name '*.aidl')
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.jalvivo.l2etv
PROPS
