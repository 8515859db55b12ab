#!/usr/bin/env bash
# Android resources for the build, with Debian's aapt (v1): puts each AAR's classes.jar into
# target/classes, then compiles src/main/res with the AARs' res into R classes (the project's and
# each AAR package's) and target/resources.ap_, which Robolectric loads in the tests.
# Arguments (for the example app): another manifest and output file.
set -euo pipefail
cd "$(dirname "$0")/.."
manifest=${1:-src/main/AndroidManifest.xml}; out=${2:-target/resources.ap_}
gen=target/generated-sources/r
rm -rf "$gen" target/aars target/aar-res
mkdir -p "$gen" target/classes target/aars target/aar-res
res=(); pkgs=()
for f in target/aar-files/*.aar; do
  name=$(basename "$f" .aar); d=target/aars/$name
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d target/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "target/aar-res/$name"
    # aapt v1 rejects <id name="x"/>
    find "target/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    res+=(-S "target/aar-res/$name")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M "$manifest" \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out"
