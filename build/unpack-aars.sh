#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven resolves AARs but puts none on a class path, so
# this unpacks each AAR's classes.jar into target/classes (test-only AARs into target/test-classes)
# and links the app's resources with the main AARs' resources into target/resources.ap_, which
# Robolectric loads, and their R classes into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    main=$t/aar/main/$name.aar
    # A main AAR turns up among the test ones too; it is unpacked once, as a main one.
    [[ $aar == */test/* && -e $main ]] && continue
    dir=$t/aar/x/$name
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$t/test-classes
    [[ $aar == "$main" ]] && out=$t/classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [[ $aar == "$main" ]] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt (v1) can't read aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r"
# The project's own R.java files are the ones compiled, as they are.
rm -f "$t/generated-sources/r/space/calvirex/kiosk/R.java" "$t/generated-sources/r/androidx/fragment/R.java"
