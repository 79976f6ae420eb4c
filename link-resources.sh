#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the class paths (androidx.test ones on the test class path
# only) and links the app's resources with theirs through aapt, writing R for the app and for
# each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes
res_args=()
packages=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    case "$(basename "$aar")" in
        androidx.test*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F target/resources.ap_
