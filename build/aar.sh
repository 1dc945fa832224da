#!/usr/bin/env bash
# Run by the build in generate-sources, after copy-dependencies has put the AARs in target/aar.
# Maven puts no AAR on a class path, so this unpacks each one, puts the classes of its classes.jar
# on the class path (target/classes; target/test-classes for the test-only androidx.test ones) and
# links all their resources with this module's through Debian's aapt: the R classes go to
# target/generated-sources/r, the resource APK to target/resources.ap_, and Robolectric finds
# both through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    classes=target/classes
    case "$(basename "$aar")" in androidx.test.*) classes=target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    # The support classes read their own R classes, so each AAR's package gets one.
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.qq.e.union.tools
PROPERTIES
