#!/bin/sh
# The Android part of the Maven build (see ../shared/android-build.md):
#   main: unpack the aars that Maven copied into <target>/aars/main, put their classes in
#         <target>/classes, and let Debian's aapt make their R classes, the app's R and the
#         resource apk from their res folders and src/main.
#   test: put the classes of the test-only aars in <target>/test-classes and tell Robolectric
#         where the resource apk and the manifest are.
set -e
mode=$1
target=$2
manifest=src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar, $2 = class folder
    dir=$target/aar/$(basename "$1" .aar)
    rm -rf "$dir"
    mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    fi
}

if [ "$mode" = main ]; then
    res=""
    packages=""
    for aar in "$target"/aars/main/*.aar; do
        unpack "$aar" "$target/classes"
        dir=$target/aar/$(basename "$aar" .aar)
        if [ -n "$(find "$dir/res" -name '*.xml' 2>/dev/null | head -n 1)" ]; then
            # Debian's aapt knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res="$res -S $dir/res"
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages="$packages${packages:+:}$package"
        fi
    done
    [ -d src/main/res ] && res="-S src/main/res $res"
    rm -rf "$target/generated-sources/r"
    mkdir -p "$target/generated-sources/r"
    # shellcheck disable=SC2086
    aapt package -f -m --auto-add-overlay -M "$manifest" $res -I "$framework" \
        -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.apk"
else
    for aar in "$target"/aars/test/*.aar; do
        [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
    done
    config=$target/test-classes/com/android/tools
    mkdir -p "$config"
    {
        echo "android_resource_apk=$target/resources.apk"
        echo "android_merged_manifest=$(pwd)/$manifest"
        echo "android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)"
    } > "$config/test_config.properties"
fi
