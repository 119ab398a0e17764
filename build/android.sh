#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars
# (classes onto the class path, resources for aapt), packs the downloader toolkit stand-in from
# stubs/toolkit into the assets, and compiles the resources with aapt into R.java and a resource
# apk that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

# AARs: classes.jar into the output folders (compile ones into classes, test ones into test-classes)
resdirs=() packages=()
for scope in aars test-aars; do
  out=$t/classes; [ "$scope" = test-aars ] && out=$t/test-classes
  for aar in "$t/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    [ "$scope" = aars ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    hasres=false
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); hasres=true; fi
    # an R for each library package that has resources or whose classes use their own R
    if $hasres || { [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -aq "${pkg//.//}/R\\$"; }; then
      packages+=("$pkg")
    fi
  done
done

# Downloader toolkit stand-in: the decompressor and the xz-compressed zip of common/bin/*
cp "$base/stubs/toolkit/dec" "$t/assets/dec"
rm -f "$t/bootstrap.zip"
(cd "$base/stubs/toolkit" && zip -qrX "$t/bootstrap.zip" common)
xz -c "$t/bootstrap.zip" > "$t/assets/bootstrap.zip.xz"

# Resources: the app's first, so they win over the libraries'
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$t/assets" \
  -J "$t/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
