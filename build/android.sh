#!/usr/bin/env bash
# Maven runs this at generate-sources with the target folder as its argument. Maven puts no AAR on
# a class path, so each AAR that the dependency plugin copied is unpacked here: its classes.jar
# into the classes (test AARs into the test classes), its res/ to aapt. One aapt call writes R for
# this app and each AAR's package, and the resource package that Robolectric loads.
set -euo pipefail
target=$1
res=()
packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ "$(dirname "$aar")" = "$target/aar-test" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
        continue
    fi
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.pub.isvdev.myvipplus
PROPERTIES
