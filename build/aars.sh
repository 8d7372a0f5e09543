#!/usr/bin/env bash
# Opens the AARs that Maven copied (it puts none on a class path) and runs Debian's aapt:
# main AARs' classes go to target/classes, test-only AARs' classes to target/test-classes;
# the app's and the libraries' R classes go to target/generated-sources/r, and the resource
# apk that Robolectric reads to target/resources.ap_.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
open="$target/aars/open"
rm -rf "$open" "$target/generated-sources/r"
mkdir -p "$open" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir="$open/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  unzip -qq -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2's <id name="..."/> is <item type="id" name="..."/> for Debian's aapt.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  name="$(basename "$aar")"
  [ -e "$target/aars/main/$name" ] && continue
  dir="$open/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  unzip -qq -o "$dir/classes.jar" -d "$target/test-classes"
done
# The jars' manifests are not the app's.
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
