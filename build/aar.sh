#!/usr/bin/env bash
# Run by the build (pom.xml, phase generate-sources) from the project folder. Puts the classes of the
# AARs that target/aar/ holds on the class paths (main ones into target/classes, test-only ones into
# target/test-classes), links the app's resources with the AARs' ones by Debian's aapt (R.java for the
# app and each library package, and the resources APK) and writes Robolectric's test config.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x" "$t/r.new"
res=() pkgs=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/x/$(basename "$aar" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir.tmp" && unzip -qo "$aar" -d "$dir.tmp" && mv "$dir.tmp" "$dir"; }
    out=$t/test-classes
    if [ -e "$t/aar/main/$name.aar" ]; then
        out=$t/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -e "$out/.aar-$name" ]; then
        unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' && touch "$out/.aar-$name"
    fi
done
rm -rf "$t/r.new" && mkdir -p "$t/r.new"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J "$t/r.new" -F "$t/resources.ap_"
# Only changed R files are copied, so that an unchanged build does not recompile.
(cd "$t/r.new" && find . -name R.java) | while read -r f; do
    cmp -s "$t/r.new/$f" "$t/generated-sources/r/$f" || install -D -m 644 "$t/r.new/$f" "$t/generated-sources/r/$f"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fenvevio.ostkokikokicilik
CONF
