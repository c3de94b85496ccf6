#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aar, puts their classes in target/classes,
# and links the app's resources with theirs through Debian's aapt: R.java for the app and each
# AAR package, and the resource package Robolectric reads.
# Called by the build (pom.xml) with the target directory as its only argument.
set -euo pipefail
target=$(cd "$1" && pwd)
top=$(pwd)
res_args=()
packages=()
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
    done
    [ -d "$dir/res" ] || continue
    # Debian's aapt reads no <id name="x"/> in a values file.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # src/main/java holds androidx.cardview's R.java itself.
    [ "$package" = androidx.cardview ] || packages+=("$package")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$top/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/silencelaunch.ap_"
