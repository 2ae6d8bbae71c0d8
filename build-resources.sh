#!/usr/bin/env bash
# Android's own build does this part: with Debian's aapt2 it makes R and the resource package (target/app.ap_)
# from src/main/res, src/main/assets and the libraries' AARs, and puts the AARs' classes on the class path.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/res $t/generated-sources/r
mkdir -p $t/aar-x $t/res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
links=() packages=()
for aar in $t/aar/*.aar $t/test-aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$t/classes
    case "$aar" in $t/test-aar/*) classes=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $classes -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $t/res/"$name".zip
        links+=(-R $t/res/"$name".zip)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link --warn-manifest-validation -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${links[@]}" -R $t/res/app.zip -A src/main/assets \
    --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $t/app.ap_
# Robolectric finds the app through this file
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=ru.welnerio.virtperson
PROPS
