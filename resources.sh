#!/bin/bash
# Build step run by Maven before compiling: puts the classes of the AAR dependencies on the class
# paths (test-scope ones in target/test-classes), makes R and the resource apk with Debian's aapt,
# and writes the test_config.properties that tells Robolectric where they are.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/*/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in aar/test/*) out=test-classes ;; *) out=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $out = classes ] && [ -d "$dir/res" ] || continue
    # aapt1 reads ids only in the <item type="id"> form
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.solmera.levelup\n' \
    "$PWD/resources.ap_" "$manifest" > test-classes/com/android/tools/test_config.properties
