#!/usr/bin/env bash
# Unpacks the AARs listed in $1 (classes into target/classes, res into target/aar/<name>), then
# runs Debian's aapt once to make R for the app and every library package and to pack the
# resources and assets that Robolectric loads. Arguments: aars.txt, project dir, build dir, package.
set -euo pipefail
list=$1; base=$2; out=$3; pkg=$4
stamp=$out/aapt.stamp
if [ -f "$stamp" ] && cmp -s "$list" "$out/aars.stamp" \
   && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null)" ]; then
  echo "aapt: up to date"; exit 0
fi
rm -rf "$out/aar" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res"); packages=()
IFS=: read -r -a aars < "$list" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$out/aar/$name
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages+=("$p")
  if [ -d "$dir/res" ]; then
    # AAPT1 rejects three things that AAPT2 accepts; patch the unpacked copies.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' \
      -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A "$base/src/main/assets" --custom-package "$pkg" --extra-packages "$extra" \
  -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
cp "$list" "$out/aars.stamp"; touch "$stamp"
