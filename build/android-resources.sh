#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by pom.xml after the AARs are copied under target/aars/:
#  1. each AAR's classes.jar (and libs/*.jar) onto the class path: main AARs into target/classes,
#     test-only AARs into target/test-classes;
#  2. one aapt run (Debian's, Android 10's) makes the app's R, every library's R and the resource APK;
#  3. Robolectric is told where the manifest and the resource APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar-dir out-dir
  [ -f "$1/.unpacked" ] && return 0
  unzip -qo "${1%/}.aar" -d "$1"
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*'
  done
  touch "$1/.unpacked"
}
mkdir -p "$t/classes" "$t/test-classes"
for aar in "$t"/aars/main/*.aar; do unpack_classes "${aar%.aar}" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do [ -f "$aar" ] && unpack_classes "${aar%.aar}" "$t/test-classes"; done

# Library resources, in a copy that Android 10's aapt reads.
lib_res=$t/aapt/res
rm -rf "$lib_res"; mkdir -p "$lib_res"
res_args=() packages=()
for aar in "$t"/aars/main/*.aar; do
  aar=${aar%.aar} name=$(basename "${aar%.aar}")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$lib_res/$name"
    res_args+=(-S "$lib_res/$name")
  fi
done
find "$lib_res" -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e '/<attr name="android:lStar"\s*\/>/d' {} +

# The manifest that aapt compiles into the resource APK, which Robolectric reads: the app's, less
# android:dataExtractionRules (API 31; Android 10's framework lacks it), merged with what
# ui-test-manifest declares (ComponentActivity, the host of Compose tests).
sed -e '/android:dataExtractionRules=/d' \
  -e 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"

gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m -J "$gen" -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -F "$t/resources.ap_"

config=$t/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$t/aapt/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.syteren.wallet
PROPS
