#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and links the app's
# resources with theirs in one aapt call, which also writes R for the app and each library.
# Usage: aapt-link.sh TARGET_DIR FRAMEWORK_RES_APK ARTIFACT_ID
set -eu
target=$1 framework=$2 name=$3
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/aapt" "$target/$name.ap_"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
res_args=() packages=()
# Unzips classes into a class folder; exit 11 (nothing matched, an empty jar) is no failure.
unzip_classes() { unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
for aar in "$target"/aars/all/*.aar; do
  base=$(basename "$aar" .aar)
  dir=$unpacked/$base
  unzip -q -o "$aar" -d "$dir"
  # Test-only AARs go to the test class path, the others to the main one.
  out=$target/classes
  [ -f "$target/aars/main/$base.aar" ] || out=$target/test-classes
  [ -f "$dir/classes.jar" ] && unzip_classes "$dir/classes.jar" "$out"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip_classes "$jar" "$out"; done
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 does not take <id name="…"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/aapt" -F "$target/$name.ap_" 2>&1 \
  | grep -v 'nothing matches overlay file' || true
[ -f "$target/$name.ap_" ]
