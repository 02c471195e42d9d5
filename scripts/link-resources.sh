#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go to
# target/classes (test-only ones to target/test-classes), and their resources are linked with
# src/main/res by Debian's aapt, which writes R for our package and each library's, and the
# resource apk that Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, classes folder
    local dir="$T/aar/unpacked/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt (v1) rejects <id name="x"/> and a format on an android: attr
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
link() { aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "$@"; }
link -m "${res_args[@]}" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The tests' apk adds the host's settings in src/test/res, every id of the main apk kept by a
# public declaration, so that the R classes hold for both.
mkdir -p "$T/aar/public/values"
{
    echo '<resources>'
    aapt dump resources "$T/resources.ap_" | sed -n -E 's#^ +spec resource (0x[0-9a-f]+) [^:]+:([a-z]+)/([^:]+):.*#\2 \3 \1#p' |
        awk '{ if ($1 == "id") printf "<item type=\"id\" name=\"%s\"/>\n", $2
               printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }'
    echo '</resources>'
} > "$T/aar/public/values/public.xml"
link "${res_args[@]}" -S src/test/res -S "$T/aar/public" -F "$T/test-resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/test-resources.ap_
android_custom_package=com.callaro.gppwebview
EOF
