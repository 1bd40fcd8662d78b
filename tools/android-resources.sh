#!/bin/bash
# Compiles the app's Android resources with Debian's aapt: unpacks the classes of every AAR
# dependency into target/classes, makes R classes for the app, the SDK and each AAR package,
# and writes the resource package and the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
res_args=()
packages=com.sybemex.forecastsdk
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $target/classes
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $target/classes
    done
    if [ -d "$aar/res" ]; then
        # aapt v1 takes ids in values files only as <item type="id">.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$aar/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I $framework --extra-packages "$packages" \
    -J $target/generated-sources/r -F $target/resources.ap_

cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.bradanor.mobilemet
PROPS
