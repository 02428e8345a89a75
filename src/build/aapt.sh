#!/usr/bin/env bash
# generate-sources: unpacks target/aar's AARs (classes into target/classes, res fixed for Debian's aapt),
# then one aapt call writes R for every package and the resource apk that test_config.properties names.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$PWD/target CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$CAP/res") pkgs=com.getcapacitor.android
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
    d=$T/aars/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then
        [ -f "$d/res/values/values.xml" ] && sed -i -e 's#<attr name="android:lStar"/>##g' \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' "$d/res/values/values.xml"
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$CAP/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$pkgs" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=tz.co.vitaraafya.app
PROPS
