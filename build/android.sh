#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars, puts their classes on the
# class paths and has Debian's aapt make R (the app's and every library's) and the resource apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-aar-classes/com/android/tools $T/generated-sources/r
res_args=()
packages=()
for kind in main test; do
    [ -d $T/aars/$kind ] || continue
    while IFS= read -r aar; do
        rel=${aar#$T/aars/$kind/}
        dir=$T/aar/$kind/${rel//\//_}
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        out=$T/classes
        [ $kind = test ] && out=$T/test-aar-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ $kind = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done < <(find $T/aars/$kind -name '*.aar' | sort)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-aar-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
PROPS
