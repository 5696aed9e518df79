#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs that maven-dependency-plugin copied into
# target/aars onto the classpath, compiles their res/ with the app's by Debian's aapt into
# target/resources.ap_ with R classes for every package, and tells Robolectric where these are.
set -euo pipefail
root=$(pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
rm -rf "$t/aar" && mkdir "$t/aar"
res=() packages=()
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    [ -e "$t/aars/main/$name.aar" ] || out=$t/test-classes
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 10 knows API 29: drop API 31+ values and drawables, write <id> as <item type="id">, and keep
        # core's android:lStar as a local attribute so R.styleable keeps its name.
        find "$dir/res" -maxdepth 1 -type d -regex '.*/\(values\|drawable\)-.*v3[1-9].*' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.quanelio.spotprisen
EOF
