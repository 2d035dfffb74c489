#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run in generate-sources, argument: the target folder):
# 1. gathers the sources to compile: src/main/java less the paths listed in build/not-compiled.txt;
# 2. unpacks the AARs' classes into the class folders (test-only AARs into test-classes);
# 3. builds the resource table with Debian's aapt, generates the libraries' R classes, and fails
#    when the table's ids disagree with the committed com/cymevia/player/R.java;
# 4. writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

# 1. Sources
rm -rf "$target/compiled-sources"
mkdir -p "$target/compiled-sources"
cp -r "$base/src/main/java/." "$target/compiled-sources/"
{ grep -v '^\s*\(#\|$\)' "$base/build/not-compiled.txt" || true; } | while read -r path; do
    rm -f "$target/compiled-sources/$path"
done

# 2. AARs
unpack() { # aar folder, class folder
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar/$name"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            touch "$dir"
        fi
        mkdir -p "$2"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
        # aapt v1 reads neither <id name="x"/> in values nor API 31's android:lStar.
        if [ -d "$dir/res" ]; then
            { grep -rl '<id name=\|android:lStar' "$dir/res" || true; } | while read -r f; do
                sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                       -e 's|<id name="\([^"]*\)">\s*</id>|<item type="id" name="\1"/>|g' \
                       -e 's|android:lStar="[^"]*"||g' "$f"
                sed -i -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' "$f"
            done
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
mkdir -p "$target/aars/test-only"
rm -f "$target/aars/test-only/"*.aar
for aar in "$target/aars/test/"*.aar; do
    [ -e "$aar" ] || continue
    [ -e "$target/aars/main/$(basename "$aar")" ] || cp -p "$aar" "$target/aars/test-only/"
done
unpack "$target/aars/test-only" "$target/test-classes"

# 3. Resources
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
args=(-S "$base/src/main/res")
packages=()
for aar in "$target/aars/main/"*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
    -I "$framework" --min-sdk-version 23 --target-sdk-version 35 \
    -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra" >/dev/null
generated="$gen/com/cymevia/player/R.java"
committed="$base/src/main/java/com/cymevia/player/R.java"
ids() { # class.name=id for every id in an R.java
    awk '/class [a-z_]+ /{for(i=1;i<=NF;i++) if($i=="class") cls=$(i+1)}
         /int [A-Za-z0-9_]+ *= *0x/{match($0,/int [A-Za-z0-9_]+/); n=substr($0,RSTART+4,RLENGTH-4);
            match($0,/0x[0-9a-fA-F]+/); print cls"."n"="tolower(substr($0,RSTART,RLENGTH))}' "$1" | sort
}
missing=$(comm -23 <(ids "$committed") <(ids "$generated"))
if [ -n "$missing" ]; then
    echo "R.java and the resource table disagree (pin the ids in res/values/public.xml):" >&2
    echo "$missing" >&2
    exit 1
fi
rm -f "$generated"

# 4. Robolectric
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cymevia.player
PROPS
